/*
 * Holds an enumerated set of allowed field values, built either from constructor arguments and
 * addValue calls or from a configuration RDF model in init. When built from the model, init also
 * fixes the list's order from the view's sort order or its ordered view parts. The allowed set is
 * the stored list plus the parts of each part owner, read from the config service's RDF every time
 * getValidValues runs, and isValid tests membership in that set. addMetadata and addViewRdf write
 * the list, its owners and its ordering back out as triples. proposeChanges stages a candidate
 * list from a change model for verify to check.
 */
package ca.syberia.cfg.validate;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.Resource;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.TokenConstants;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ValidValuesList extends AbstractRdfDefinedValidator
{
    /**
     * setSortOrder accepts only these four tokens and throws for any other field.
     */
    private static final NmxField[] VALID_SORT_ORDERS = new NmxField[]{ ConfigSchema.SORTORDER_ASCII_FORWARD,
            ConfigSchema.SORTORDER_ASCII_REVERSE,
            ConfigSchema.SORTORDER_NUMERIC_FORWARD,
            ConfigSchema.SORTORDER_NUMERIC_REVERSE,
    };
    
    /**
     * init may swap in a list taken from the model; setListItems stores a copy, so addValue can
     * always add to the current list.
     */
    private List<NmxField> m_listItems = new ArrayList<NmxField>();
    /**
     * Resources whose RDF parts are appended to the allowed values; addPartOwner and addPartOwners
     * add without checking, so duplicates are kept.
     */
    private final List<NmxField> m_partOwners = new ArrayList<NmxField>();
    /**
     * Set by proposeChanges only when the change model names a value that is not already listed;
     * verify treats null as no proposal.
     */
    private List<NmxField> m_proposedListItems =  null;
    
    /**
     * Null means the view order comes from ordered parts rather than from a sort token.
     */
    private NmxField m_sortOrder = null;
    
    /**
     * Every constructor runs init(null), which only marks the validator unmodifiable, so the list
     * starts empty until addValue fills it.
     */
    public ValidValuesList( NmxField validatorResourceUri )
    {
        super( validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_VALIDVALUES );
        init( null );
    }
    
    /**
     * Part owners are added before init, and with a null model init never touches them, so they
     * stay the only owners.
     */
    public ValidValuesList( NmxField relativeValidatorResourceUri, NmxField[] partOwners )
    {
        super( relativeValidatorResourceUri, ConfigSchema.TYPE_VALIDATOR_VALIDVALUES );
        addPartOwners( partOwners );
        init( null );
    }
    
    public ValidValuesList( InstrumentId instrumentId, NmxField relativeValidatorResourceUri, NmxField[] partOwners )
    {
        super( instrumentId, relativeValidatorResourceUri, ConfigSchema.TYPE_VALIDATOR_VALIDVALUES );
        addPartOwners( partOwners );
        init( null );
    }

    /**
     * Creates a validValuesList from the RDF model.
     */
    public ValidValuesList( ConfigurationRdfModelReadOnly rdf, NmxField validatorResourceUri )
    {
        super( validatorResourceUri, ConfigSchema.TYPE_VALIDATOR_VALIDVALUES );
        init( rdf );
    }
    
    /**
     * Null clears the order. Otherwise the method does a linear equals search over
     * VALID_SORT_ORDERS and throws IllegalArgumentException with the token's string when nothing
     * matches.
     */
    public final void setSortOrder( NmxField sortOrder )
    {
        if( sortOrder == null )
        {
            m_sortOrder = null;
            return;
        }

        boolean valid = false;
        for( int i = 0; !valid && i < VALID_SORT_ORDERS.length; i++ )
        {
            valid = VALID_SORT_ORDERS[i].equals( sortOrder );
        }

        if( valid )
        {
            m_sortOrder = sortOrder;
        }
        else
        {
            throw new IllegalArgumentException( sortOrder.getString() );
        }
    }
    
    public NmxField getSortOrder()
    {
        return m_sortOrder;
    }
    
    private void init( ConfigurationRdfModelReadOnly rdf )
    {
        // The validator is left unmodifiable whether or not a model is given.
        super.setModifiable( false );
        if( rdf != null )
        {
            NmxField label = rdf.getLabelField( getUri() );
            setLabel( label );
            final List<NmxField> validValues = rdf.getValidValues( getUri() );
            // A validator with no validValue triples gets an empty list and no sort order or
            // owners, so ValidatorFactory.load returns null for it.
            if( validValues == null )
            {
                final List<NmxField> emptyList = Collections.emptyList();
                setListItems( emptyList );
                return;
            }
            
            // The sort order is read from the validator's view resource, not from the validator
            // itself.
            NmxField sortOrder = rdf.getSortOrder( getViewUri() );
            if( sortOrder == null )
            {
                // No sort order: take the order from the validator's view parts
                Collection<NmxField> viewsForModel = rdf.getViewsForModel( getUri() );
                // With no view for this validator, the model's validValue order is kept as
                // returned.
                if( viewsForModel == null || viewsForModel.size() < 1 )
                {
                    setListItems( validValues );
                    return;
                }
                // When several views exist, only the first one returned is used.
                final NmxField validatorView = viewsForModel.iterator().next();
                Collection<NmxField> validValueViews = rdf.getOrderedParts( validatorView );
                // An empty value list, or a view without ordered parts, logs a warning and falls
                // back to the model's order.
                if( validValues.isEmpty() || validValueViews.isEmpty() )
                {
                    Log.warning( this, 21, "Invalid Valid Values template" );
                    setListItems( validValues );
                    return;
                }
                else
                {
                    // The list is rebuilt from the view's ordered parts, one entry per part. Each
                    // part maps to its model resource, or stays as the view itself when it has
                    // none. For example, parts [v1, v2], where v1 models a and v2 models nothing,
                    // give [a, v2], and values with no part are dropped.
                    final NmxField[] sortedValidValues = new NmxField[validValueViews.size()];
                    int i = 0;
                    for( NmxField validValueView : validValueViews )
                    {
                        NmxField validValue = rdf.getModelForView( validValueView );
                        if( validValue == null )
                        {
                            validValue = validValueView;
                        }
                        sortedValidValues[i] = validValue;
                        i++;
                    }
                    setListItems( Arrays.asList( sortedValidValues ) );
                }
            }
            else
            {
                // With a sort order present, the model's values are kept in model order and the
                // stored validValuePartOwner triples become owners; only this branch reads owners
                // from the model.
                setListItems( validValues );
                
                Collection<NmxField> valuePartOwners = rdf.getObjectsWithSubjectPredicate( getUri(),
                        ConfigSchema.TERMS_VALIDVALUEPARTOWNER );
                m_partOwners.addAll( valuePartOwners );
                setSortOrder( sortOrder );
            }
        }
    }
    
    /**
     * Appends only when the value is absent, so the list stays free of duplicates and keeps
     * insertion order; contains compares with equals.
     */
    public void addValue( NmxField value )
    {
        if( ! getListItems().contains( value ) )
        {
            getListItems().add( value );
        }
    }

    /**
     * Same rule as the other overload, keyed by the resource's URI.
     */
    public void addValue( Resource resource )
    {
        List<NmxField> listItems = getListItems(); 
        if( ! listItems.contains( resource.getUri() ) )
        {
            listItems.add( resource.getUri() );
        }
    }
    
    public void addPartOwner( NmxField owner )
    {
        m_partOwners.add( owner );
    }

    public final void addPartOwners( NmxField... owners )
    {
        m_partOwners.addAll( Arrays.asList( owners ) );
    }


    private List<NmxField> getPartOwners()
    {
        return m_partOwners;
    }

    @Override
    public boolean isValid( NmxField value )
    {
        // A blank token is valid only when there are no valid values at all. value must not be
        // null, because equals is called on it whenever it is not in the list.
        return getValidValues().contains( value )
                || (value.equals( TokenConstants.BLANK_TOKEN ) && getValidValues().size() == 0);
    }

    /**
     * Writes one validValue triple per stored item, marked literal or not by isValueLiteral, and
     * one validValuePartOwner triple per owner. Parts contributed by owners are not written.
     */
    @Override
    public void addMetadata( ConfigurationRdfModel triples )
    {
        super.addMetadata( triples );
        for( NmxField listItem : getListItems() )
        {
            triples.addTriple( getUri(), ConfigSchema.TERMS_VALIDVALUE, listItem, isValueLiteral() );
        }
        for( NmxField partOwner : getPartOwners() )
        {
            triples.addTriple( getUri(), ConfigSchema.TERMS_VALIDVALUEPARTOWNER, partOwner, false );
        }
    }
    
    /**
     * Copies the change model's validValue objects for this validator. It returns false when there
     * are none, or when every one is already listed, and any earlier proposal stays in place. If
     * even one value is new, the whole copy becomes the proposal and the method returns true. For
     * example, with [a, b] listed, changes naming a and c propose both a and c.
     */
    public boolean proposeChanges( ConfigurationRdfModel changes )
    {
        final List<NmxField> validValues = new ArrayList<NmxField>( changes.getObjectsWithSubjectPredicate( getUri(),
                ConfigSchema.TERMS_VALIDVALUE ) );
        if( validValues.size() < 1 )
        {
            return false;
        }

        boolean changed = false;
        final Collection<NmxField> listItems = getListItems();
        for( NmxField value : validValues )
        {
            if( !listItems.contains( value ) )
            {
                changed = true;
                break;
            }
        }
        
        if( changed )
        {
            m_proposedListItems = validValues;
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * First throws unless the validator is modifiable, then throws if proposeChanges has not
     * stored a proposal.
     */
    public void verify() throws ValidationException
    {
        verifyChangable();
        
        if( m_proposedListItems == null )
        {
            throw new ValidationException( null, "Cannot validate: no valid values specified" );
        }
    }

    private void verifyChangable() throws ValidationException
    {
        if( ! isModifiable() )
        {
            throw new ValidationException( getLabelString(), "Valid values list is read only" ); 
        }
    }

    /**
     * The copy detaches the stored list from the caller's list, so later changes to either one do
     * not reach the other.
     */
    private void setListItems( List<NmxField> values )
    {
        m_listItems = new ArrayList<NmxField>( values );
    }

    private List<NmxField> getListItems()
    {
        return m_listItems;
    }

    /**
     * Without owners this returns the stored list itself, so changes to it change the validator.
     * With owners it builds a new list of stored items followed by each owner's parts, re-reading
     * the RDF on every call. For example, items [a] and one owner with parts [p, q] give [a, p,
     * q].
     */
    public List<NmxField> getValidValues()
    {
        if( getPartOwners().size() < 1 )
        {
            return m_listItems;
        }

        final List<NmxField> result = new ArrayList<NmxField>();
        result.addAll( m_listItems );
        if( getPartOwners().size() > 0 )
        {
            result.addAll( getItemsOfPartOwners() );
        }
        return result;
    }

    /**
     * Parts are concatenated in owner order without removing duplicates, so an owner added twice
     * contributes its parts twice.
     */
    private List<NmxField> getItemsOfPartOwners()
    {
        final NmxRdfModelReadOnly rdf = getRdfForPartOwners();
        final List<NmxField> result = new ArrayList<NmxField>();
        for( NmxField partOwner : getPartOwners() )
        {
            final Collection<NmxField> parts = rdf.getParts( partOwner );
            result.addAll( parts );
        }
        return result;
    }

    private NmxRdfModelReadOnly getRdfForPartOwners()
    {
        return getConfigService().getRdf();
    }

    /**
     * Writes view triples only when the model has nothing yet for the view URI, so an existing
     * view is never overwritten.
     */
    @Override
    public void addViewRdf( ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView, int defaultOrder )
    {
        RdfModelReadOnly existing = rdf.getWithSubject( getViewUri() );
        if( existing == null || existing.size() < 1 )
        {
            rdf.setViewValidValues( getViewUri() );
            rdf.setModelForView( getViewUri(), getUri() );
            // A sort order stands in for explicit positions. Otherwise each stored item becomes an
            // ordered part at its list index, starting at 0, and owner parts are not included.
            if( getSortOrder() != null )
            {
                rdf.setSortOrder( getViewUri(), getSortOrder() );
            }
            else
            {
                int i = 0;
                for( Iterator<NmxField> it = getListItems().iterator(); it.hasNext(); i++ )
                {
                    NmxField next = it.next();
                    rdf.addOrderedPart( getViewUri(), next, i );
                }
            }
        }
    }
    
    @Override
    public String toString()
    {
        return getUri().toString();
    }
    
}
