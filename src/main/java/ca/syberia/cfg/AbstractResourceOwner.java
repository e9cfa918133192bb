/*
 * Default owner behaviour on top of AbstractResource: it always reports being an owner with
 * children, offers no template, returns -1 as its type index and ignores cross proposals. Each
 * constructor forwards to AbstractResource, with the label defaulting to null. The registry is
 * fetched through the instrument's config service on every call.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.templates.TemplatedEntry;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.Label;
import ca.syberia.util.GlobalServiceLocator;

public abstract class AbstractResourceOwner extends AbstractResource
    implements ResourceOwner
{
    /** -- CONSTRUCTORS -- */
    public AbstractResourceOwner( NmxField uri )
    {
        this( uri , null );
    }

    public AbstractResourceOwner( InstrumentId id , NmxField uri )
    {
        this( id , uri , null );
    }

    public AbstractResourceOwner( NmxField uri , Label label )
    {
        super( uri , label );
    }

    public AbstractResourceOwner( InstrumentId id , NmxField uri , Label label )
    {
        super( id , uri , label );
    }

    protected ConfigServiceLocator getConfigServiceLocator()
    {
        // The cast throws ClassCastException if the global locator is not a ConfigServiceLocator.
        return (ConfigServiceLocator)GlobalServiceLocator.getServiceLocator();
    }

    protected InstrumentResourceRegistry getResourceRegistry()
    {
        return getConfigService().getResourceRegistry();
    }

    public boolean hasChildren()
    {
        return true;
    }

    public void addCrossProposals( ResourceInfo proposal ) throws ValidationException
    {}

    public int getTypeIndex()
    {
        return -1;
    }

    public boolean isOwner()
    {
        return true;
    }

    /* most owners do not support a template */
    public boolean hasTemplate()
    {
        return false;
    }

    public boolean isBasedOnTemplate()
    {
        return false;
    }

    public TemplatedEntry addTemplatedEntry( NmxField templateEntryToCopy )
        throws UnsupportedOperationException
    {
        // Since hasTemplate is false here, this always throws; a subclass that only overrides
        // hasTemplate to return true gets null back.
        if ( !hasTemplate() )
            throw new UnsupportedOperationException( "Cannot copy: " + templateEntryToCopy );

        return null;
    }

    public ConfigResponse deleteTemplatedEntry( NmxField entryToDelete )
        throws UnsupportedOperationException
    {
        // Same rule as copying: throws unless hasTemplate is true, and otherwise returns null
        // unless overridden.
        if ( !hasTemplate() )
            throw new UnsupportedOperationException();

        return null;
    }
}
