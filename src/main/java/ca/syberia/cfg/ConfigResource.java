/*
 * Holds one configuration value with its metadata (type, label, comment, units, data type,
 * validator, permissions) and writes both into RDF triple bundles. A change takes two steps. First
 * a value is proposed, either from a ResourceInfo through propose or directly through
 * proposeValue. Then verify checks modifiability and the validator against the proposed-or-current
 * value, and accept moves the proposal into the current value. setValueIfValid and initialize run
 * verify and accept in one call. addRdf exports the resource, addViewRdf places it in a view
 * chosen by a ViewGuru, and internalize copies external triples onto its URI.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.Token;
import ca.syberia.meta.Label;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.security.Permission;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ConfigResource extends AbstractResource implements ValueResource {
    /**
     * Pending value. Null means no change is pending, and accept clears it after copying it into
     * m_value.
     */
    private NmxField m_proposedValue = null;
    /**
     * Filled lazily by getViewUri and never recomputed afterwards.
     */
    private NmxField m_viewUri;
    private Validator m_validator = null;
    private boolean m_isModifiable = true;
    private NmxField m_comment = null;
    private NmxField m_units = null;
    /**
     * Permission objects. addPermission turns each one into its own authorized-permission triple,
     * and permissions that are equal collapse into one entry.
     */
    private final HashSet m_authorizedPermissions = new HashSet();
    /**
     * Starts as BLANK_TOKEN rather than null, and accept only stores non-null proposals, so
     * proposeValue can call getValue().equals without a null check.
     */
    private NmxField m_value = Token.BLANK_TOKEN;
    private final NmxField m_type;
    /**
     * addMetadata writes this only when it is above zero, so the default -1 emits no type-index
     * triple.
     */
    private int m_index = -1;
    private final NmxField m_dataType;
    /**
     * Passed to ResourceInfo.setValue in addData. It is separate from isLiteral, which returns
     * true whatever this holds.
     */
    private final boolean m_valueLiteral;

    public ConfigResource(NmxField resourceUri, NmxField type, NmxField label, NmxField comment, NmxField units,
            Validator validator, NmxField defaultValue, boolean valueLiteral) {
        // Comment, units and validator are set before the default is applied, so validation of the
        // default sees them.
        this(resourceUri, type, valueLiteral, new Label(label));
        setComment(comment);
        setUnits(units);
        setValidator(validator);
        // The default is checked only now, against the validator just set.
        if (defaultValue != null) {
            try {
                setValueIfValid(defaultValue);
            } catch (ValidationException e) {
                // A rejected default is logged, not thrown. The value stays BLANK_TOKEN, and the
                // rejected default remains as the pending proposal because verify threw before
                // accept.
                Log.error(this, 2, "Default value for " + getLabelString() + " is not valid: " + defaultValue);
            }
        }
    }

    public ConfigResource(NmxField resourceUri, NmxField type, Validator validator, boolean valueLiteral) {
        this(resourceUri, type, validator, valueLiteral, null);
    }

    public ConfigResource(NmxField resourceUri, NmxField type, Validator validator, boolean valueLiteral, Label label) {
        this(resourceUri, type, validator, valueLiteral, label, null);
    }

    public ConfigResource(NmxField resourceUri, NmxField type, Validator validator, boolean valueLiteral, Label label,
            NmxField dataType) {
        // The validator is attached after construction, and no default value is checked on this
        // path.
        this(resourceUri, type, valueLiteral, label, dataType);
        setValidator(validator);
    }

    public ConfigResource(InstrumentId id, NmxField resourceUri, NmxField type, boolean valueLiteral) {
        this(id, resourceUri, type, valueLiteral, null);
    }

    public ConfigResource(NmxField resourceUri, NmxField type, boolean valueLiteral) {
        this(resourceUri, type, valueLiteral, null);
    }

    public ConfigResource(InstrumentId id, NmxField resourceUri, NmxField type, boolean valueLiteral, Label label) {
        this(id, resourceUri, type, valueLiteral, label, null);
    }

    public ConfigResource(NmxField resourceUri, NmxField type, boolean valueLiteral, Label label) {
        this(resourceUri, type, valueLiteral, label, null);
    }

    /**
     * Differs from the next constructor only in passing the InstrumentId to the base class.
     */
    public ConfigResource(InstrumentId id, NmxField resourceUri, NmxField type, boolean valueLiteral, Label label,
            NmxField dataType) {
        super(id, resourceUri, label);
        m_valueLiteral = valueLiteral;
        m_type = type;
        m_dataType = dataType;
    }

    public ConfigResource(NmxField resourceUri, NmxField type, boolean valueLiteral, Label label, NmxField dataType) {
        super(resourceUri, label);
        m_valueLiteral = valueLiteral;
        m_type = type;
        m_dataType = dataType;
    }

    /**
     * Same default handling as the first constructor, except that no validator has been set, so
     * checkValidity returns without checking.
     */
    public ConfigResource(NmxField resourceUri, NmxField type, NmxField defaultValue, boolean valueLiteral, Label label) {
        this(resourceUri, type, valueLiteral, label);
        if (defaultValue != null) {
            try {
                setValueIfValid(defaultValue);
            } catch (ValidationException e) {
                Log.error(this, 2,
                        "Default value for " + getLabelString() + " is not valid: " + defaultValue);
            }
        }
    }

    /**
     * A null input stays null. The BLANK_TOKEN instance, compared with == rather than equals, maps
     * to the instrument id itself. Any other URI is appended as a suffix to the id.
     */
    public static NmxField convertToDeviceSpecific(InstrumentId id, NmxField relativeUri) {
        if (relativeUri == null)
            return null;
        if (relativeUri == Token.BLANK_TOKEN)
            return id;
        return NmxFieldFactory.addSuffixToUri(id, relativeUri);
    }

    public NmxField getValue() {
        return m_value;
    }

    public boolean isValueLiteral() {
        return m_valueLiteral;
    }

    /**
     * If verify throws, the proposal stays pending and the current value is unchanged. Any
     * exception from accept is wrapped so callers see only ValidationException.
     */
    public void setValueIfValid(NmxField value) throws ValidationException {
        setProposed(value);
        verify();
        try {
            accept(null);
        } catch (Exception e) {
            throw new ValidationException("Error in accept", e);
        }
    }

    private void setValue(NmxField value) {
        // The base class is flagged as changed before the new value is stored.
        setChanged();
        m_value = value;
    }

    /**
     * Returns false and leaves the value untouched when nothing is pending. The messages list is
     * not read here.
     */
    public boolean accept(List messages) throws ValidationException {
        NmxField newValue = getProposed();
        if (newValue != null) {
            clearProposed();
            setValue(newValue);
            return true;
        }
        return false;
    }

    /**
     * The accepted value is already stored by accept, so there is nothing further to commit here.
     */
    public void commit(List messages) {
    }

    public void setProposed(NmxField proposedValue) {
        m_proposedValue = proposedValue;
    }

    public void clearProposed() {
        m_proposedValue = null;
    }

    public NmxField getProposed() {
        return m_proposedValue;
    }

    public boolean isModifiable() {
        return m_isModifiable;
    }

    public void setModifiable(boolean changeable) {
        m_isModifiable = changeable;
    }

    public boolean hasUnits() {
        // A null field and a zero-length field both count as no units, so addMetadata omits empty
        // unit strings.
        return m_units != null && m_units.length() > 0;
    }

    public void setUnits(NmxField units) {
        m_units = units;
    }

    public NmxField getUnits() {
        return m_units;
    }

    public boolean isLiteral() {
        return true;
    }

    /**
     * Looks up this resource's own URI in the incoming bundle, so values for other subjects are
     * ignored.
     */
    private boolean proposeChanges(ResourceInfo rdf) {
        NmxField newValue = rdf.getValue(getUri());
        return proposeValue(newValue);
    }

    /**
     * An absent value, or one equal to the current value, proposes nothing and returns false. For
     * example, with current "5", proposing "5" returns false and leaves any earlier proposal in
     * place.
     */
    public boolean proposeValue(NmxField newValue) {
        if (newValue != null && !getValue().equals(newValue)) {
            setProposed(newValue);
            return true;
        }
        return false;
    }

    public NmxField getType() {
        return m_type;
    }

    public void setIndex(int index) {
        m_index = index;
    }

    public int getTypeIndex() {
        return m_index;
    }

    public boolean hasDataType() {
        return getDataType() != null;
    }

    public final NmxField getDataType() {
        return m_dataType;
    }

    /**
     * Validation uses this, so a pending value is checked before it is accepted. With no pending
     * value, the stored value is rechecked.
     */
    public NmxField getProposedOrCurrentValue() {
        if (getProposed() != null)
            return getProposed();
        return getValue();
    }

    public void setValidator(Validator validator) {
        m_validator = validator;
    }

    public Validator getValidator() {
        return m_validator;
    }

    public boolean hasValidator() {
        return m_validator != null;
    }

    /**
     * Builds a fresh bundle holding only this resource's metadata, without its value.
     */
    public TriplesBundle getMetadata() {
        ResourceInfo result = new ResourceInfo(20);
        addMetadata(result);
        return result;
    }

    /**
     * Type and modifiable are always written. Every other entry is written only when present. The
     * validator is linked by URI and then appends its own metadata to the same bundle. Permissions
     * are added last.
     */
    public void addMetadata(ResourceInfo meta) {
        meta.setType(getUri(), getType());
        if (getTypeIndex() > 0)
            meta.setTypeIndex(getUri(), getTypeIndex());
        meta.setModifiable(getUri(), new NmxBoolean(isModifiable()));
        if (hasLabel())
            meta.setLabel(getUri(), getLabel());
        if (hasComment())
            meta.setComment(getUri(), getComment());
        if (hasUnits())
            meta.setUnits(getUri(), getUnits());
        if (hasDataType())
            meta.setDataType(getUri(), getDataType());
        if (hasValidator()) {
            meta.setValidator(getUri(), getValidator().getUri());
            getValidator().addMetadata(meta);
        }
        addPermission(meta);
    }

    public void addData(ResourceInfo data) {
        data.setValue(getUri(), getValue(), isValueLiteral());
    }

    private void addPermission(TriplesBundle meta) {
        Iterator i = m_authorizedPermissions.iterator();
        while (i.hasNext())
            meta.addTriple(new PrefixedTriple(getInstrumentId(), getUri(), ConfigSchema.TERMS_AUTHORIZEDPERMISSION,
                    NmxFieldFactory.load(((Permission) i.next()).getUri()), false));
    }

    /**
     * The part link to the parent is written only when a parent is given. Metadata is added before
     * the value.
     */
    public void addRdf(ResourceInfo rdf, NmxField parentResourceUri) {
        if (parentResourceUri != null)
            rdf.addPart(parentResourceUri, getUri());
        addMetadata(rdf);
        addData(rdf);
    }

    public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField defaultParentView) {
        // When the ViewGuru finds no parent view, nothing is added for this resource or its
        // validator.
        NmxField parentView = viewGuru.determineParentView(getType(), getTypeIndex(), getUri(), getViewUri(),
                defaultParentView);
        if (parentView != null) {
            NmxField viewItemUri = getViewUri();
            rdf.setViewItem(viewItemUri);
            int order = viewGuru.determineOrder(rdf, parentView, getUri(), getType(), viewItemUri, 0);
            rdf.addViewToComposite(parentView, viewItemUri, getUri(), order);
            Validator validator = getValidator();
            // The validator's view is attached to this item's view before the validator adds its
            // own view RDF under the same parent view.
            if (validator != null) {
                NmxField validatorView = validator.getViewUri();
                if (validatorView != null)
                    rdf.setValidatorView(viewItemUri, validatorView);
                validator.addViewRdf(rdf, viewGuru, parentView, 0);
            }
        }
    }

    /**
     * Unlike verify, this skips the modifiability check. It validates the pending or current value
     * and then accepts any pending proposal.
     */
    public void initialize() throws ValidationException {
        checkValidity();
        try {
            accept(null);
        } catch (Exception e) {
            throw new ValidationException("Error during accept", e);
        }
    }

    public void internalize(MetaBundle external, MetaBundle internal, NmxField ownerType, int ownerTypeIndex) {
        // Triples whose subject is exactly this URI are copied unchanged and end the search.
        TriplesBundle exactMatches = external.getWithSubject(getUri());
        if (exactMatches != null && exactMatches.size() > 0) {
            Iterator it = exactMatches.iterator();
            while (it.hasNext())
                internal.addTriple((Triple) it.next());
            return;
        }
        // Otherwise it gathers resources with the same type and index, narrowed to the given owner
        // type when one is supplied. Each of their triples is re-subjected onto this URI, so two
        // matching resources both contribute their triples.
        Collection equivalentResources;
        if (ownerType == null)
            equivalentResources = external.getResourcesOfType(getType(), getTypeIndex());
        else
            equivalentResources = external.getResources(ownerType, ownerTypeIndex, getType(), getTypeIndex());
        Iterator it = equivalentResources.iterator();
        while (it.hasNext()) {
            NmxField equivalentResource = (NmxField) it.next();
            Iterator triples = external.getWithSubject(equivalentResource).iterator();
            while (triples.hasNext()) {
                Triple triple = (Triple) triples.next();
                internal.addTriple(getUri(), triple.getPredicateField(), triple.getObjectField(), triple.isLiteral());
            }
        }
    }

    public boolean hasChildren() {
        return false;
    }

    public void addCrossProposals(ResourceInfo proposal) throws ValidationException {
    }

    public boolean propose(ResourceInfo proposal, List messages) throws ValidationException {
        // Any proposal from an earlier round is dropped first. verify runs only when
        // proposeChanges actually set a new proposal.
        clearProposed();
        if (proposeChanges(proposal)) {
            verify();
            return true;
        }
        return false;
    }

    public void verify() throws ValidationException {
        // A non-modifiable resource rejects only a proposal that differs from its current value. A
        // pending value equal to the current one passes on to validation.
        if (!isModifiable() && getProposed() != null && !getProposed().equals(getValue()))
            throw new ValidationException(getLabelString(), "Resource is not modifiable");
        checkValidity();
    }

    /**
     * With no validator every value passes. A ValidationException thrown without a label gets this
     * resource's label. A false result produces a generic invalid-value exception.
     */
    private void checkValidity() throws ValidationException {
        if (!hasValidator())
            return;
        boolean isAcceptable = false;
        try {
            isAcceptable = getValidator().isValid(getProposedOrCurrentValue());
        } catch (ValidationException e) {
            if (e.getResourceLabel() == null)
                e.setResourceLabel(getLabelString());
            throw e;
        }
        if (!isAcceptable)
            throw new ValidationException(getLabelString(),
                    "Invalid value " + getProposedOrCurrentValue());
    }

    public boolean hasComment() {
        return m_comment != null && m_comment.length() > 0;
    }

    public NmxField getComment() {
        return m_comment;
    }

    /**
     * Converts the string through NmxFieldFactory and stores it with the NmxField overload.
     */
    public void setComment(String aComment) {
        setComment(NmxFieldFactory.load(aComment));
    }

    public void setComment(NmxField aComment) {
        m_comment = aComment;
    }

    public void addAuthorizedPermission(Permission permission) {
        m_authorizedPermissions.add(permission);
    }

    public String toString() {
        return getUri() + ": " + getValue();
    }
    public boolean isOwner() {
        return false;
    }

    public boolean isBasedOnTemplate() {
        return false;
    }

    /**
     * Derived from the instrument id and the resource URI on first call, then returned from the
     * cache.
     */
    public NmxField getViewUri() {
        if (m_viewUri == null)
            m_viewUri = AbstractViewGuru.getViewUriForFullyQualified(getInstrumentId(), getUri());
        return m_viewUri;
    }
}
