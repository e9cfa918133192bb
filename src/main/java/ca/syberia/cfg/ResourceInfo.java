package ca.syberia.cfg;

import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.TriplesObserver;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

import java.util.Collection;

/**
 * Provides management of extra Resource information:<br>
 * - label<br>
 * - permission - the resource which can read/modify<br>
 * - parent type
 */
public class ResourceInfo extends ResourceInfoReadOnly
        implements ConfigurationRdfModel {

    private RdfModel m_dataTriples;

    /**
     * default constructor
     */
    public ResourceInfo() {
        this(100);
    }

    /**
     *
     * @param size The expected number of triples to reserve space for
     */
    public ResourceInfo( int size ) {
        // The base class gets a new NmxRdfModel sized for the expected triple count; getDelegate()
        // relies on it being an NmxRdfModel.
        super(RdfModelFactory.loadNmxRdfModel(size));
        // Registering itself as observer routes every add or remove on the delegate through
        // tripleAdded/tripleRemoved, which keep m_dataTriples in step.
        addTriplesObserver(this);
        // Value triples are mirrored into this separate model; it starts empty, so only value
        // triples added after this point reach it.
        m_dataTriples = RdfModelFactory.load(50);
        changedMetadata();
    }

    /**
     * Initializes from existing triples
     *
     * @param triples  initial directives; an empty model is used if null
     * @see RdfModelReadOnly#getTriples()
     */
    public ResourceInfo(final Collection<Triple> triples) {
        // m_dataTriples is left null here, so getDataTriples() builds it from the base class on
        // first call.
        super(triples == null
                ? RdfModelFactory.loadNmxRdfModel(100)
                : RdfModelFactory.loadNmxRdfModel(triples));
        addTriplesObserver(this);
        changedMetadata();
    }

    public ResourceInfo( final RdfModel triples ) {
        // The model is wrapped as an NmxRdfModel and handed to the NmxRdfModel constructor, so
        // this path leaves m_dataTriples null and skips changedMetadata().
        this(triples == null
                ?RdfModelFactory.loadNmxRdfModel(100)
                :RdfModelFactory.loadNmxRdfModel(triples));
    }

    public ResourceInfo( final NmxRdfModel triples ) {
        // The given model is used as the delegate itself, so later changes through this object are
        // visible to other holders of that model.
        super(triples == null
                ? RdfModelFactory.loadNmxRdfModel(100)
                : triples);
        addTriplesObserver(this);
    }

    /**
     * Private copy constructor-- use "copy()" method to get new instance
     *
     * @param that
     * @see #copy()
     */
    private ResourceInfo( ResourceInfo that ) {
        super(that);
        // The data-triple mirror is copied so that the copy and the original do not change each
        // other's mirror; a null mirror stays null and is rebuilt lazily.
        if( that.m_dataTriples != null )
            m_dataTriples = that.m_dataTriples.copy();
        // The copy registers itself on its own delegate so its mirror follows its own changes.
        addTriplesObserver(this);
    }

    @Override
    public ResourceInfo copy() {
        return new ResourceInfo(this);
    }

    @Override
    protected NmxRdfModel getDelegate() {
        // Every delegating method below depends on this cast.
        return (NmxRdfModel) super.getDelegate();
    }

    /**
     * Sets the type of data which the resource has.
     *
     * @param resourceUri
     * @param typeUri the data type which resourceUri represents
     */
    @Override
    public void setDataType( NmxField resourceUri, NmxField typeUri ) {
        NmxField currentType = getDataType(resourceUri);
        this.update(resourceUri, NmxSchema.TERMS_DATATYPE, currentType, typeUri,
                false);
    }

    /**
     * Sets the units in which a resource is measured. Units is only allowed to have a
     * single corresponding value so existing units will be replaced.
     * @param resourceUri
     * @param unitsUri The units in which resourceUri is measured
     */
    @Override
    public void setUnits( NmxField resourceUri, NmxField unitsUri ) {
        NmxField currentUnits = this.getUnits(resourceUri);
        this.update(resourceUri, NmxSchema.TERMS_UNITS, currentUnits, unitsUri, false);
    }

    /**
     * Adds a permission to a resource. A permission is the resource which
     * client can read/write to modify the resource.
     *
     * @param resourceUri
     * @param permissionUri the permission which is required to access the resource
     */
    @Override
    public void addPermission( NmxField resourceUri, NmxField permissionUri ) {
        // Permissions are added, never replaced, so a resource can hold several.
        Triple permTriple = createTriple(resourceUri, ConfigSchema.TERMS_AUTHORIZEDPERMISSION, permissionUri, false);
        addNewTriple(permTriple);
    }

    /**
     * sets a view as a composite page. Previous state type is ignored.
     * @param view
     */
    @Override
    public void setViewComposite(NmxField view) {
        setType(view, ConfigSchema.TYPE_VIEW_COMPOSITE);
    }

    /**
     * sets a view as a item. Previous state type is ignored.
     * @param view
     */
    @Override
    public void setViewItem(NmxField view) {
        setType(view, ConfigSchema.TYPE_VIEW_ITEM);
    }

    /**
     * sets a view composite table. Previous state type is ignored.
     * @param view
     */
    @Override
    public void setViewCompositeTable( NmxField view ) {
        setType(view, ConfigSchema.TYPE_VIEW_COMPOSITE_TABLE);
    }

    /**
     * sets a view composite template owner. Previous state type is ignored.
     * @param view
     */
    @Override
    public void setViewCompositeTemplateOwner( NmxField view ) {
        setType(view, ConfigSchema.TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER);
    }

    /**
     * sets a view valid values. Previous state type is ignored.
     * @param view
     */
    @Override
    public void setViewValidValues( NmxField view ) {
        setType(view, ConfigSchema.TYPE_VIEW_VALIDVALUES);
    }

    /**
     * set the validator_view to a view.
     */
    @Override
    public void setValidatorView( NmxField resource, NmxField validValuesView ) {
        // Added directly, not through update(), so an existing validator view is kept alongside
        // the new one.
        getDelegate().addTriple(
                createTriple(resource, ConfigSchema.TERMS_VALIDATOR_VIEW,
                        validValuesView, false) );
    }

    /**
     * set the sort order for the resource within its parent
     *
     * @param sortOrder can't be null
     */
    @Override
    public void setSortOrder( NmxField resourceUri, NmxField sortOrder ) {
        NmxField currentSortOrder = getSortOrder(resourceUri);
        update(resourceUri, ConfigSchema.TERMS_SORTORDER, currentSortOrder,
                sortOrder, false);
    }

    /**
     * add a new view to a composite view.
     * @param composite the composite view
     * @param childView the new child view
     * @param model the model of the child view
     * @param index the index of the child view in the composite view
     */
    @Override
    public void addViewToComposite(NmxField composite, NmxField childView, NmxField model, int index)
    {
        // The part is placed first and the model linked afterwards; if placement fails with a
        // SchemaException, addOrderedPart moves on to the next index.
        addOrderedPart(composite, childView, index);
        setModelForView( childView, model );
    }

    /**
     * add the label information.
     * @param resourceUri
     * @param newLabel
     * @return old label value or null if there is none.
     */
    @Override
    public NmxField setLabel(NmxField resourceUri, Label newLabel) {
        return setLabel( resourceUri, newLabel.get(), newLabel.isReference() );
    }

    @Override
    public NmxField setLabel( NmxField resourceUri, NmxField newLabel ) {
        return setLabel( resourceUri, newLabel, false );
    }

    @Override
    public NmxField setLabel(
            NmxField resourceUri,
			NmxField newLabel,
			boolean isReference
	) {
        // A null label is ignored: nothing changes and null is returned, the same as "no previous
        // label".
        if( newLabel == null ) return null;
        // not sure what to do with label reference for the old one
        NmxField oldLabel = getDelegate().setLabel(resourceUri, newLabel, isReference);
        // Nothing else happens when the label is unchanged.
        if( oldLabel == null || !oldLabel.equals(newLabel) ) {
            if( isReference ) {
                // Only a reference label marks the metadata as changed.
                this.changedMetadata();
            }
            // A label that already existed is also rewritten as a Label triple under this model's
            // prefix; a first label needs no rewrite.
            if( oldLabel != null )
                updateTriple(new Label(newLabel, isReference).getTriple(getPrefix(), resourceUri));
        }
        return oldLabel;
    }

    /**
     * Sets the minimum value which the resource is allows to have.
     *
     * @param resourceUri
     * @param minValue
     */
    @Override
    public void setMinValue(NmxField resourceUri, NmxField minValue) {
        NmxField currentMin = getMinimumValue(resourceUri);
        this.update(resourceUri, RdfSchema.XSD_MINIMUM, currentMin, minValue, true);
    }

    /**
     * Sets the maximum value which the resource is allows to have.
     *
     * @param resourceUri
     * @param maxValue
     */
    @Override
    public void setMaxValue(NmxField resourceUri, NmxField maxValue) {
        NmxField currentMax = getMaximumValue(resourceUri);
        this.update(resourceUri, RdfSchema.XSD_MAXIMUM, currentMax, maxValue, true);
    }

    /**
     * set the comment
     * @param resourceUri the subject to add the comment to
     * @param comment the comment to add to resource URI
     */
    @Override
    public void setComment(final NmxField resourceUri, final NmxField comment) {
        NmxField currentComment = getCommentField(resourceUri);
        this.update(resourceUri, RdfSchema.RDF_COMMENT, currentComment, comment, true);
    }

    /**
     * set whether modifiable (true means that it can be modified post-setup)
     * @param resourceUri
     * @param modifiable
     */
    @Override
    public void setModifiable(final NmxField resourceUri, boolean modifiable) {
        setModifiable(resourceUri, NmxBoolean.get(modifiable));
    }

    /**
     * Note that modifiables can have multiple values
     * @param resourceUri
     * @param modObject any modifiable value
     */
    @Override
    public void setModifiable(final NmxField resourceUri, NmxField modObject) {
        // If the lookup throws, currentMod stays null, so update() adds another modifiable triple
        // instead of replacing one.
        NmxField currentMod = null;
        try {
            // Modifiable may hold several values, so one of them is taken as the current value to
            // replace.
            currentMod = this.getSingleObjectEvenIfMultiple(resourceUri,
                    NmxSchema.TERMS_MODIFIABLE);
        } catch( Exception e ) {
        }
        this.update(resourceUri, NmxSchema.TERMS_MODIFIABLE, currentMod, modObject, true);
    }

    /**
     *
     * @param resource
     * @param validator
     * @return previous validator if set
     */
    @Override
    public NmxField setValidator( NmxField resource, NmxField validator ) {
        // The old validator is read before update() so the caller gets the value that was
        // replaced.
        NmxField oldValidator = this.getSingleObject(resource, ConfigSchema.TERMS_VALIDATOR);
        update(resource, ConfigSchema.TERMS_VALIDATOR, oldValidator, validator, false);
        return oldValidator;
    }

    /**
     * A maximum of maxItems is allowed for a view or composite type.
     *
     * @param resourceUri
     * @param maxItems a negative number means there is no limit
     */
    @Override
    public void setMaxEntries(NmxField resourceUri, int maxItems) {
        // Any negative count, for example -1, stores the NMX_INFINITE marker as a resource instead
        // of a number literal.
        if (maxItems < 0) {
            setMaxEntriesInfinite( resourceUri );
        } else {
            NmxField currentVal = this.getMaxEntries(resourceUri);
            // 0 and positive counts are stored as number literals, for example 5 becomes NmxNumber
            // 5.
            this.update(resourceUri, ConfigSchema.TERMS_MAXENTRIES, currentVal,
                    NmxNumber.get(maxItems), true);
        }
    }

    @Override
    public void setMaxEntriesInfinite( NmxField resourceUri ) {
        NmxField currentVal = this.getMaxEntries(resourceUri);
        this.update(resourceUri, ConfigSchema.TERMS_MAXENTRIES, currentVal,
                ConfigSchema.NMX_INFINITE, false);
    }

    /**
     * A minimum of minItems is expected for a view or composite type.
     *
     * @param resourceUri
     * @param minItems
     */
    @Override
    public void setMinEntries(NmxField resourceUri, int minItems) {
        NmxField currentVal = this.getMinEntries(resourceUri);
        this.update(resourceUri, ConfigSchema.TERMS_MINENTRIES, currentVal,
                NmxNumber.get(minItems), true);
    }

    /**
     * @param resourceUri e.g. a setpoint view which has a viewed valid values.
     * @param validValuesUri e.g. a validator_validvalues
     */
    @Override
    public void setValidValuesListForResource( NmxField resourceUri, NmxField validValuesUri ) {
        // The valid-values node is typed first; because null is passed as the current value, each
        // call adds another validvalue triple instead of replacing one.
        setType( validValuesUri, ConfigSchema.TYPE_VALIDATOR_VALIDVALUES );
        update(resourceUri, ConfigSchema.TERMS_VALIDVALUE, null, validValuesUri, false);
    }

    /**
     * File: Sets the template which the sib owner is to use
     * List: Sets the item template for the list
     * @param templateOwner
     * @param templateUri
     */
    @Override
    public void addTemplate(NmxField templateOwner, NmxField templateUri) {
        // Templates are added, never replaced, so an owner can list several.
        getDelegate().addTriple(createTriple(templateOwner, ConfigSchema.TERMS_TEMPLATE, templateUri, false));
    }

    /**
     * Groups are used to encapsulate and address extra information which isn't
     * directly related to the tree structure.
     * @param groupUri the group URI
     */
    @Override
    public void createGroup(NmxField groupUri) {
        Triple newTriple = createTriple(groupUri, RdfSchema.RDF_TYPE, NmxSchema.TYPE_GROUP, false);
        addNewTriple(newTriple);
    }

    @Override
    public void addPart(NmxField parent, NmxField part) {
        getDelegate().addPart(parent, part);
    }

    /**
     *
     * @param parentUri
     * @param resourceUri
     * @return true if resource removed
     */
    @Override
    public boolean removePart(NmxField parentUri, NmxField resourceUri) {
        try {
            // A part that is not found returns false.
            if( ! getDelegate().removePart(parentUri, resourceUri) )
                return false;
        } catch( SchemaException e ) {
            // A SchemaException is logged and reported as false, like a part that is missing.
            Log.warning(this, 22, "Could not remove part: "+resourceUri, e);
            return false;
        }
        return true;
    }

    @Override
    public void addOrderedPart(NmxField parent, NmxField part, int orderIndex) {
        try {
            getDelegate().addOrderedPart(parent, part, orderIndex);
        } catch( SchemaException e ) {
            Log.warning(this, 30, "Cannot add ordered part " + part + " to "+parent+": " + e.getMessage());
            // A rejected index is logged and tried again one slot later, until the delegate
            // accepts a position.
            addOrderedPart( parent, part, orderIndex+1 );
        }
    }

    /**
     * Callers pass the value they just read as currentObject: null means add, anything else means
     * replace.
     */
    void update(
        NmxField resource,
	    NmxField property,
	    NmxField currentObject,
	    final NmxField object,
	    boolean isLiteral)
    {
        // Setters reach this method with their value, so passing null to any of them throws here.
        if( object == null ) throw new IllegalArgumentException(
                "Can't set a null RDF value" );
        // An unchanged value is a no-op, so observers get no event.
        if( currentObject != null && currentObject.equals(object) ) return;
        final Triple newTriple = createTriple(resource, property, object, isLiteral);

        if( currentObject == null ) {
            addNewTriple(newTriple);
        } else
            updateTriple(newTriple);
    }

    private void addNewTriple( Triple newTriple ) {
        addTriple(newTriple);
    }

    @Override
    public void setModelForView( NmxField view, NmxField model) {
        NmxField currentModel = getModelForView(view);
        update( view, NmxSchema.TERMS_MODEL, currentModel, model, false );
    }

    @Override
    public void tripleAdded(Triple triple) {
        // The delegate sees the change before the mirror and before changed() fires, so listeners
        // read the updated state.
        getDelegate().tripleAdded(triple);
        // Only value triples are mirrored; a null mirror is skipped and built later from the base
        // class.
        if( m_dataTriples != null && triple.isValueTriple() )
            m_dataTriples.addTriple(triple);
        changed(triple);
    }

    @Override
    public void tripleRemoved(Triple triple) {
        getDelegate().tripleRemoved(triple);
        if( m_dataTriples != null && triple.isValueTriple() )
            m_dataTriples.removeTriple(triple);
        changed(triple);
    }

    @Override
    public RdfModel getDataTriples() {
        if (m_dataTriples == null) {
            // Built once on first request and reused afterwards.
            m_dataTriples = super.getDataTriples();
        }
        return m_dataTriples;
    }

    @Override
    public boolean updateTriple(Triple newTriple) {
        return this.getDelegate().updateTriple(newTriple);
    }

    @Override
    public void addPart(NmxField parent, NmxField part, Triple.ObjectType objectType) {
        this.getDelegate().addPart(parent, part, objectType);
    }

    @Override
    public Triple addTriple(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral) {
        return this.getDelegate(
        ).addTriple(subject, predicate, object, isLiteral);
    }

    @Override
    public Triple addTriple( NmxField subject, NmxField predicate, NmxField object, Triple.ObjectType objectType ) {
        return this.getDelegate().addTriple(subject, predicate, object, objectType);
    }

    @Override
    public boolean addTriple(Triple triple) {
        return this.getDelegate().addTriple(triple);
    }

	@Override
	public boolean overlayTriples( Iterable<Triple> triples ) throws MultipleValuesException {
		return this.getDelegate().overlayTriples( triples );
	}

	@Override
	public boolean underlayTriples( Iterable<Triple> triples ) throws MultipleValuesException {
		return this.getDelegate().underlayTriples( triples );
	}

    @Override
    public boolean addTriples(Iterable<Triple> triples) {
        return this.getDelegate().addTriples(triples);
    }

    public boolean addTriples(RdfModelReadOnly triples) {
        return getDelegate().addTriples(triples);
    }

    @Override
    final public void addTriplesObserver(TriplesObserver observer) {
        getDelegate().addTriplesObserver(observer);
    }


    public Triple createTriple(NmxField subject, NmxField predicate,
            NmxField object, boolean isLiteral) {
        return TripleFactory.triple(subject, predicate, object, isLiteral);
    }

    @Override
    public Collection<Triple> removeSubject(NmxField subject) {
        // Every subject of a removed triple is also cleared from the data mirror.
        Collection<Triple> removed = this.getDelegate().removeSubject(subject);
        if (m_dataTriples != null) {
            for (Triple triple : removed) {
                m_dataTriples.removeSubject(triple.getSubjectField());
            }
        }
        return removed;
    }

    @Override
    public Collection<Triple> removeDocument(NmxField resource) {
        Collection<Triple> removed = this.getDelegate().removeDocument(resource);
        if( m_dataTriples != null ) {
            // Triples whose object is the removed resource are skipped, so subjects that only
            // point at it keep their data.
            for( Triple triple : removed )
				if( ! triple.getObjectField().equals(resource) )
					m_dataTriples.removeSubject(triple.getSubjectField());
			// Data values stored directly under the removed resource are cleared as well.
			m_dataTriples.removeSubject(resource); // if data-val refers to config
        }
        return removed;
    }

    @Override
    public boolean removeTriple(Triple triple) {
        return this.getDelegate().removeTriple(triple);
    }

    @Override
    public boolean removeTriples(Iterable<Triple> triples) {
        return this.getDelegate().removeTriples(triples);
    }


    @Override
    public NmxField setLabel(NmxField resource, String label) {
        return this.getDelegate().setLabel(resource, label);
    }

    @Override
    public void setSubClassOf(NmxField type, NmxField parentType) {
       this.getDelegate().setSubClassOf(type, parentType);
    }


    @Override
    public NmxField setType(NmxField resource, NmxField type) {
        return this.getDelegate().setType(resource, type);
    }

    /**
     * Note: sets to smart value
     * @param resource
     * @param typeIndex
     * @return
     */
    @Override
    public NmxField setTypeIndex(NmxField resource, int typeIndex) {
        return this.getDelegate().setTypeIndex(resource, typeIndex);
    }

    @Override
    public NmxField setValue(NmxField resource, NmxField value, boolean isLiteral) {
        return this.getDelegate().setValue(resource, value,
                isLiteral);
    }

    @Override
    public NmxField setValue(NmxField resource, NmxField value) {
        // Resources marked always-literal have their value stored as a literal whatever the caller
        // passes.
        if( this.isValueAlwaysLiteral(resource) ) {
            // then the value is never a reference
            return this.setValue(resource, value, true);
        }
        return this.getDelegate().setValue(resource, value);
    }

    @Override public Triple setObject(
        NmxField subject, NmxField predicate, NmxField object, boolean isLiteral
    ) {
        return this.getDelegate().setObject(
                subject, predicate, object, isLiteral);
    }

    /**
     * finds subject/predicate and replaces it, or creates new triple.
     * @param resourceUri
     * @param value
     * @return old value
     */
    @Override
    public NmxField updateValue(NmxField resourceUri, NmxField value) {
        return getDelegate().updateValue(resourceUri, value);
    }

    @Override
    public NmxField getPrefix() {
        return this.getDelegate().getPrefix();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash both come from the delegate, so two instances over equal models
        // compare equal.
        return getDelegate().equals(obj);
    }

    @Override
    public int hashCode() {
        return getDelegate().hashCode();
    }

    @Override
    public RdfModelReadOnly getCachable() {
        return getDelegate().getCachable();
    }

	@Override
	public void setValueAlwaysLiteral( NmxField resourceUri, boolean isValueAlwaysLiteral ) {
		// Stored as a boolean literal through addTriple, so an existing flag is not replaced.
		addTriple( resourceUri, ConfigSchema.TERMS_VALUE_ALWAYS_LITERAL, NmxBoolean.get( isValueAlwaysLiteral ), true );
	}
}
