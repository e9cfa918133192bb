package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

/**
 * Extends AbstractTemplateOwner for using a local template (i.e. a template
 * defined with the same entry-uri as the owner).
 */
public abstract class AbstractLocalTemplateOwner<F extends ResourceOwnerFactory> extends AbstractTemplateOwner<F> {
    private int m_maxEntries;
    private int m_minEntries;

    /**
     * CTOR.
     * 
     * @param relativeUri
     * @param label
     */
    public AbstractLocalTemplateOwner(final NmxField relativeUri,
                                      final Label label) {
        super(relativeUri, label);
        // -1 marks max-entries as unspecified; min-entries starts at 0.
        m_maxEntries = -1;
        m_minEntries = 0;
    }

    @Override
    protected void addMyFreshRdf(final ConfigurationRdfModel rdf) {
        // The superclass RDF goes in first; these properties are then attached to the same uri.
        super.addMyFreshRdf(rdf);

        // Both values are written on every call, including -1 for an unspecified maximum.
        rdf.setMaxEntries(getUri(), getMaxEntries());
        rdf.setMinEntries(getUri(), getMinEntries());
    }

    /**
     * Sets the "max-entries" property for this entry. This property is only
     * relevant if it is an indexed entry.
     * 
     * @param maxEntries
     */
    public void setMaxEntries(final int maxEntries) {
        m_maxEntries = maxEntries;
    }

    /**
     * Returns the "max-entries" property for this entry. A negative value means
     * it is not specified.
     */
    public int getMaxEntries() {
        return m_maxEntries;
    }

    /**
     * Sets the "min-entries" property for this entry. This property is only
     * relevant if it is an indexed entry. Defaults to 0.
     * 
     * @param min
     */
    public void setMinEntries(final int min) {
        m_minEntries = min;
    }

    /**
     * Returns the "min-entries"property for this entry. A negative value means
     * it is not specified.
     */
    public int getMinEntries() {
        return m_minEntries;
    }
}
