/*
 * Models a resource whose type is the template-owner type and which refers to a template. It
 * builds its Template lazily from its own uri through the subclass factory method. When writing
 * its RDF, it marks its view composite as a template owner and links its uri to the model uri
 * given by the subclass.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * This abstract class is used to implement a resource that refers to a template.
 */
public abstract class AbstractTemplateOwner<F extends ResourceOwnerFactory> extends ResourceOwnerLocal<F> implements
        TemplateOwner {
    private Template m_template;

    /**
     * CTOR.
     * 
     * @param uri
     * @param label
     */
    protected AbstractTemplateOwner(final NmxField uri, final Label label) {
        // The owner is created with the template-owner type token and -1 passed through to the
        // superclass.
        super(uri, PredefinedTokens.NMX_TYPE_TEMPLATEOWNER, -1, label);
    }

    @Override
    protected void addResources(final F factory) {
    }

    /**
     * The template is built on the first call and the same instance is returned afterwards.
     */
    public final Template getTemplate() {
        if (m_template == null) {
            m_template = createTemplate(getUri());
        }
        return m_template;
    }

    protected abstract Template createTemplate(final NmxField uri);

    @Override
    protected void setViewComposite(final ConfigurationRdfModel rdf, final NmxField myViewUri) {
        rdf.setViewCompositeTemplateOwner(myViewUri);
    }

    protected abstract NmxField getTemplateModelUri();

    @Override
    protected void addMyFreshRdf(ConfigurationRdfModel rdf) {
        super.addMyFreshRdf(rdf);
        // The template link is added after the superclass has written this resource's own RDF.
        rdf.addTemplate(getUri(), getTemplateModelUri());
    }
}
