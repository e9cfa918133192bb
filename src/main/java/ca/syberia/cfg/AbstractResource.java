package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

import java.util.List;
import java.util.Observable;

public abstract class AbstractResource extends Observable implements Resource
{
    private final InstrumentId m_instrumentId;
    private final NmxField m_uri;
    private Label m_label;

    /** -- CONSTRUCTORS -- */
    protected AbstractResource( NmxField relativeUri )
    {
        this( relativeUri , null );
    }

    protected AbstractResource( NmxField relativeUri , Label label )
    {
        this( MyInstrumentId.get(), relativeUri , label );
    }

    protected AbstractResource( InstrumentId id , NmxField relativeUri , Label label )
    {
        m_instrumentId = id;
        String uriString = relativeUri.getString();

        // A leading or trailing slash, as in "a/b/", only logs a warning and the URI is kept; an
        // empty URI skips the test, so charAt is never called on it.
        if( uriString.length() > 0 &&
           (uriString.charAt( 0              )=='/' ||
            uriString.charAt( uriString.length()-1 )=='/') )
            Log.warning( this,999,"URI does not match NMX Standards: "+relativeUri );

        NmxField completeUri = makeCompleteUri( id , relativeUri );
        m_uri = completeUri;
        m_label = label;
    }

    protected InstrumentId getInstrumentId()
    {
        return m_instrumentId;
    }

    /**
     * Accepts everything by default; subclasses add messages or throw to reject.
     */
    public void verify( List messages ) throws ValidationException
    {}

    protected InstrumentConfigService getConfigService()
    {
        return ConfigServiceFinder.get().getConfigService( getInstrumentId() );
    }

    private NmxField makeCompleteUri( InstrumentId id , NmxField relativeUri )
    {
        final NmxField completeUri;
        if( relativeUri.getString().startsWith( "http://" ) ||
            relativeUri.getString().startsWith( id.getString() ) )
        {
            completeUri = relativeUri;
        }
        else
            completeUri = NmxFieldFactory.addSuffixToUri( id , relativeUri );
        return completeUri;
    }

    public NmxField getUri()
    {
        return m_uri;
    }

    public Label getLabel()
    {
        // An empty or null label text makes this return null, while getLabelString still returns
        // the label object's toString.
        return hasLabel() ? m_label : null;
    }

    public String getLabelString()
    {
        return m_label != null ? m_label.toString() : null;
    }

    public boolean hasLabel()
    {
        return m_label != null && m_label.get() != null && m_label.get().length() > 0;
    }

    /** returns the uri of the validator for the given uri */
    protected static NmxField getValidatorUri( NmxField uri )
    {
        // The validator URI is the resource URI with the validator suffix added.
        return NmxFieldFactory.addSuffixToUri( uri , PredefinedTokens.SUFFIX_VALIDATOR );
    }

    public void setLabel( String label )
    {
        m_label = new Label( label );
    }

    public void setLabel( NmxField label )
    {
        setLabel( label , false );
    }

    public void setLabel( NmxField label , boolean isReference )
    {
        m_label = new Label( label , isReference );
    }
}
