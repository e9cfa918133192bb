/*
 * Provides a resource library whose entry listing, lookup, template access, entry copying and
 * deletion, and observer registration are all delegated to a template owner built by the subclass.
 * The owner is created only when addResources runs: createTemplateOwner builds it and it is
 * registered as a resource group before any other resources are added. The delegating methods
 * depend on that step having already happened.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.Label;

import java.util.Collection;

public abstract class AbstractResourceLibrary 
    extends ResourceOwnerLocal
    implements ResourceLibrary
{
    /**
     * Null until addResources runs, and every delegating method below dereferences it, so calling
     * one of them earlier throws a NullPointerException.
     */
    private AbstractTemplateOwner    m_templateOwner;
    
    protected AbstractResourceLibrary(NmxField uri, NmxField type,
        int typeIndex, Label label) 
    {
        super(uri, type, typeIndex, label);
    }


    protected abstract AbstractTemplateOwner createTemplateOwner(); 


    protected AbstractTemplateOwner getTemplateOwner() {
        return m_templateOwner;
    }


    /**
     * Initializes the resource with triples from an existing model. A class can
     * extend this method, to provide additional initialization to better reflect
     * the state of the class.
     */
    protected void initialize(ResourceInfo modelToAdd) 
        throws ValidationException
    {
        super.initialize(modelToAdd);

        // Runs after the base initialization so that anything cached is cleared once the new
        // triples are in place.
        dumpCache();
    }


    public Collection getEntries() {
        return m_templateOwner.getEntries();
    }

    
    public ResourceOwnerLocal getEntry(NmxField uri) {
        return m_templateOwner.getEntry(uri);
    }


    protected Template getTemplate() {
        return m_templateOwner.getTemplate();
    }

    public TemplatedEntry addTemplatedEntry(NmxField entryToCopy) {
        return m_templateOwner.addTemplatedEntry(entryToCopy);
    }


    public ConfigResponse deleteTemplatedEntry(NmxField entryToDelete) {
        return m_templateOwner.deleteTemplatedEntry(entryToDelete);
    }


    public void addObserver(TemplateOwnerObserver observer) {
        m_templateOwner.addObserver(observer);
    }

    
    /**
     * Final so subclasses cannot change the order: the template owner is created and registered
     * before addOtherResources runs, so subclass resources can already use getTemplateOwner.
     */
    protected final void addResources() {
        addTemplateOwner();
        addOtherResources();
    }

        
    /**
     * Hook for subclasses, empty by default.
     */
    protected void addOtherResources() {
    }


    private void addTemplateOwner() {
        m_templateOwner = createTemplateOwner();
        addResourceGroup(m_templateOwner);
    }
        

    protected ValidValuesList getEntriesValidator(NmxField relativeUri) {
        // Uses the instrument id from MyInstrumentId as the default.
        return getEntriesValidator(MyInstrumentId.get(), relativeUri);
    }


    /**
     * Returns a validator that validates the parts field to
     * allow only existing templated entries.
     */
    protected ValidValuesList getEntriesValidator(InstrumentId id, NmxField relativeUri) {
        // Passes the owner's URI as the only source of valid values, so accepted values are tied
        // to the entries that owner holds.
        return new ValidValuesList(id, relativeUri, new NmxField[] {getTemplateOwnerUri()});
    }


    protected NmxField getTemplateOwnerUri() {
        return m_templateOwner.getUri();
    }
}
