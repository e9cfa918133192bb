/*
 * Base class for configuration resources, built around one URI fixed at construction. The
 * constructor first asks the instrument's config service for a resource already known by that
 * name. Only if none is found does it check the name against URI standards and build a complete
 * URI from the instrument id. The instrument id comes from the first field of a MultiField, or
 * from the text before the first slash, otherwise from MyInstrumentId. Equality and hashing use
 * the URI alone. addMetadata writes the type, a positive type index, a non-empty label and a
 * non-empty comment into an RDF model.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.InstrumentResourceRegistry;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public abstract class AbstractResource implements Resource {
    private final InstrumentId   m_instrumentId;
    private final NmxField       m_uri;
    /**
     * Not final: the setLabel overloads replace it after construction.
     */
    private Label                m_label;
    private NmxField             m_comment = null;

    protected AbstractResource(NmxField relativeUri) {
        this(relativeUri, null);
    }

    protected AbstractResource(NmxField relativeUri, Label label) {
        this(getInstrumentId(relativeUri), relativeUri, label);
    }

    protected AbstractResource(InstrumentId id, NmxField resourceName, Label label) {
        m_instrumentId = id;
        // An existing resource registered under this name takes precedence over building a new
        // URI, so the standards check below runs only for unknown names.
        NmxField resource = getResourceByName(id, resourceName);
        if (resource == null) {
            String uriString = resourceName.getString();
            UriHelper.checkUriStandards(resourceName, uriString);
            resource = UriHelper.makeCompleteUri(id, resourceName);
        }
        m_uri = resource;
        m_label = label;
    }

    private NmxField getResourceByName(InstrumentId id, NmxField resourceName) {
        try {
            return ConfigServiceFinder.get(id).getResourceByName(resourceName);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public InstrumentId getInstrumentId() {
        return m_instrumentId;
    }

    @Override
    public void register() {
        getResourceRegistry().registerResource(this);
    }

    protected InstrumentResourceRegistry getResourceRegistry() {
        return getConfigService().getResourceRegistry();
    }

    protected InstrumentConfigService getConfigService() {
        return ConfigServiceFinder.get(getInstrumentId());
    }

    @Override
    public NmxField getUri() {
        return m_uri;
    }

    @Override
    public Label getLabel() {
        // Returns null for a label object whose text is null or empty, while getLabelString still
        // returns its toString whenever the object exists.
        if (hasLabel()) {
            return m_label;
        } else {
            return null;
        }
    }

    public String getLabelString() {
        if (m_label != null) {
            return m_label.toString();
        } else {
            return null;
        }
    }

    public boolean hasLabel() {
        // For example, a Label built from "" gives false, so addMetadata writes no label for it.
        return ((m_label != null) && (m_label.get() != null) && (m_label.get().length() > 0));
    }

    protected static NmxField getValidatorUri(NmxField uri) {
        return NmxFieldFactory.addSuffixToUri(uri, PredefinedTokens.SUFFIX_VALIDATOR);
    }

    public void setLabel(String label) {
        m_label = new Label(label);
    }

    public void setLabel(NmxField label) {
        setLabel(label, false);
    }

    public void setLabel(NmxField label, boolean isReference) {
        // A null field leaves the current label unchanged, unlike setLabel(String), which always
        // replaces it.
        if (label != null) {
            m_label = new Label(label, isReference);
        }
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Any Resource with an equal URI is equal, even one of a different class, which matches
        // hashCode using only the URI.
        return (obj != null) && (obj instanceof Resource) && ((Resource) obj).getUri().equals(getUri());
    }

    public boolean hasComment() {
        return (m_comment != null) && (m_comment.length() > 0);
    }

    public NmxField getComment() {
        return m_comment;
    }

    public void setComment(String aComment) {
        setComment(NmxString.get(aComment, null, true));
    }

    public void setComment(NmxField aComment) {
        m_comment = aComment;
    }

    protected void addMetadata(ConfigurationRdfModel rdf) {
        rdf.setType(getUri(), getType());
        // Only positive indexes are written; owners return -1, so no index is stored for them.
        if (getTypeIndex() > 0) {
            rdf.setTypeIndex(getUri(), getTypeIndex());
        }
        if (hasLabel()) {
            rdf.setLabel(getUri(), getLabel());
        }
        if (hasComment()) {
            rdf.setComment(getUri(), getComment());
        }
    }

    protected static InstrumentId getInstrumentId(NmxField relativeUri) {
        InstrumentId startingInstrumentId = getStartingInstrumentId(relativeUri);
        if (startingInstrumentId == null) {
            return MyInstrumentId.get();
        } else {
            return startingInstrumentId;
        }
    }

    private static InstrumentId getStartingInstrumentId(NmxField relativeUri) {
        if (relativeUri instanceof MultiField) {
            // Only the first field is examined; if it is not an InstrumentId, the result is null
            // and the default instrument is used.
            NmxField firstField = ((MultiField) relativeUri).getFields()[0];
            if (firstField instanceof InstrumentId) {
                return (InstrumentId) firstField;
            }
        } else {
            String path = relativeUri.toString();
            int slashIndex = path.indexOf('/');
            // A slash at index 0 or no slash at all gives no prefix. For "abc/x" the prefix "abc"
            // is loaded, and if loading throws, the default instrument is used.
            if (slashIndex > 0) {
                try {
                    return InstrumentIdFactory.load(path.substring(0, slashIndex));
                } catch (Exception e) {
                    // return null
                }
            }
        }
        return null;
    }
}
