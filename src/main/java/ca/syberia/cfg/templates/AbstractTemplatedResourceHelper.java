package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ResourceInfoReadOnly;
import ca.syberia.cfg.notification.ResourceValueObserver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfModelReadOnly;

import java.util.Collection;

/**
 * A TemplatedResourceHelper helps give access to resources that are part of the
 * template. This class is used for entry objects or other template-based
 * objects.
 */
public abstract class AbstractTemplatedResourceHelper extends AbstractResourceHelper implements
        TemplatedResourceHelper {
    /**
     * Decides where the model and the values come from; both always come from the same source.
     */
    private interface TemplatedResourceStrategy {
        ConfigurationRdfModelReadOnly getRdf();

        NmxField getValue(final NmxField resource);
    }

    private static final String IN = " in ";

    /**
     * By default both come from the instrument's config service, fetched on each call. A field
     * initializer runs before the constructor body, so getRdf() already works in the constructor.
     */
    private TemplatedResourceStrategy m_strategy = new TemplatedResourceStrategy() {
        @Override
        public ConfigurationRdfModelReadOnly getRdf() {
            return AbstractTemplatedResourceHelper.this.getConfigService().getRdf();
        }

        @Override
        public NmxField getValue(final NmxField resource) {
            return AbstractTemplatedResourceHelper.this.getConfigService().getValue(resource);
        }
    };

    /**
     * The URI of the entry that we are calculating resources for; it can be the
     * same as the base uri.
     */
    private final NmxField m_entry;

    /**
     * The type of the entry.
     */
    private NmxField m_type;

    /**
     * CTOR.
     * <p>
     * 
     * May be using the configService specified by instrumentId for the rdf
     * model and resource values. The implementer can override getRdf() and
     * getResourceValue(NmxField) to customize this.
     * 
     * @param owner
     * @param entry
     */
    public AbstractTemplatedResourceHelper(final InstrumentId owner, 
                                           final NmxField entry) {
        super(owner);
        // Every lookup starts from the entry, so a null entry is rejected.
        if (entry == null) {
            throw new IllegalArgumentException();
        }
        m_entry = entry;
        
        // The type is read once from the model in use at construction; setEntryRdf does not
        // refresh it.
        m_type = getRdf().getType(m_entry);
    }

    @Override
    protected ConfigurationRdfModelReadOnly getRdf() {
        return m_strategy.getRdf();
    }
    
    @Override
    public void setEntryRdf(final RdfModelReadOnly rdf) {
        // From here on, the model and the values both come from the given model. Observers still
        // register with the config service.
        final ConfigurationRdfModelReadOnly model = new ResourceInfoReadOnly(rdf);
        m_strategy = new TemplatedResourceStrategy() {
            @Override
            public ConfigurationRdfModelReadOnly getRdf() {
                return model;
            }

            @Override
            public NmxField getValue(final NmxField resource) {
                return model.getValue(resource);
            }
        };
    }

    public NmxField getEntry() {
        return m_entry;
    }

    public NmxField getType() {
        return m_type;
    }

    public void registerObserver(final ResourceValueObserver observer) {
        // Observers are keyed by the entry uri.
        getConfigService().addAsynchronousAcceptObserver(m_entry, observer);
    }

    public void unregisterObserver(final ResourceValueObserver observer) {
        getConfigService().removeObserver(m_entry, observer);
    }

    @Override
    protected NmxField getResourceValue(final NmxField parentType,
                                        final NmxField otherType) {
        final NmxField resource = getResource(parentType, otherType);
        // A missing resource gives null without a value lookup. Otherwise the call goes through
        // getResourceValue(resource), so overrides apply.
        return resource == null ? null : getResourceValue(resource);
    }

    /**
     * Returns the value for the specified resource.
     * 
     * @param resource
     */
    protected NmxField getResourceValue(final NmxField resource) {
        return m_strategy.getValue(resource);
    }

    /**
     * Returns the value of the resource for the specified type, or null if no
     * such resource exists.
     * 
     * @param type
     */
    protected NmxField getResourceValueWithType(final NmxField type) {
        final NmxField resource = getResource(type);
        return resource == null ? null : getResourceValue(resource);
    }

    /**
     * Returns the resource for the specified type, by looking for the type
     * within the parts for this entry. If not found, then we look within the
     * parts for this entry, and for their parts, etc.
     * 
     * @param type
     * @return the resource, or null if we didn't find any resource whose
     *         parts-of resource is of a certain type.
     * @exception IllegalStateException if we find multiple parts of the
     *            specified type.
     */
    protected NmxField getResource(final NmxField type) {
        return getPartOfType(m_entry, type);
    }

    private NmxField getPartOfType(final NmxField resource,
                                   final NmxField type) {
        // Direct parts are checked first. Exactly one match is returned; several throw.
        final Collection<NmxField> parts = getRdf().getPartsOfType(resource, type);
        if (parts.isEmpty()) {
            // Only when no direct part matches is each part searched, depth first and in
            // collection order; the first hit wins.
            for (NmxField part : getRdf().getParts(resource)) {
                final NmxField partOfType = getPartOfType(part, type);
                if (partOfType != null) {
                    return partOfType;
                }
            }
            return null;
        } else if (parts.size() == 1) {
            return parts.iterator().next();
        } else {
            throw new IllegalStateException("Multiple parts of type: " + type + IN + resource);
        }
    }

    /**
     * Returns the resource for the specified parentType, type combination,
     * by looking for the parentType within the parts for this entry. If
     * parentType cannot be found, then we look within the parts for this entry,
     * and for their parts, etc., trying to find the parentType. Once we find a
     * parentType part, we look within its parts for the type part.
     * <p>
     * 
     * Therefore, when iterating down the level of parts, the parentType
     * specified is the container of the type.
     * 
     * @param parentType
     * @param type
     * @return the resource, or null if we didn't find any resource whose
     *         parts-of resource is of a certain type, or if multiple parts of
     *         the specified type were found.
     */
    protected NmxField getResource(final NmxField parentType,
                                   final NmxField type) {
        try {
            final NmxField resource;
            // If the entry itself has parentType, only its direct parts are searched.
            if (getType().equals(parentType)) {
                resource = getRdf().getPartOfType(m_entry, type);
            } else {
                resource = getPartOfType(m_entry, parentType, type);
            }

            return resource;
        } catch (MultipleValuesException e) {
            // multiple matching parts are treated as no match
            return null;
        } 
    }

    private NmxField getPartOfType(final NmxField resource,
                                   final NmxField parentType,
                                   final NmxField otherType) throws MultipleValuesException {
        final Collection<NmxField> parts = getRdf().getParts(resource);
        for (final NmxField part : parts) {
            // The first part of parentType decides. Its result is returned even if null, without
            // trying other parts of that type.
            if (getRdf().getType(part).equals(parentType)) {
                return getRdf().getPartOfType(part, otherType);
            }
        }

        // Deeper levels are searched only when no direct part has parentType.
        for (final NmxField part : parts) {
            final NmxField result = getPartOfType(part, parentType, otherType);
            if (result != null) {
                return result;
            }
        }

        return null;
    }
}
