/*
 * A resource owner whose resources always start with a template owner. addResources is final: it
 * first builds the template owner through the subclass hook and adds it as a resource group, then
 * calls addOtherResources for anything else. getTemplate, getTemplateOwnerUri and the entries
 * validators all read that template owner, so they need addResources to have run first.
 */
package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.templates.ResourceLibrary;
import ca.syberia.cfg.templates.Template;
import ca.syberia.cfg.templates.TemplateOwner;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

public abstract class AbstractResourceLibrary<F extends ResourceOwnerFactory> extends ResourceOwnerLocal<F> implements
        ResourceLibrary {
    /**
     * Null until addResources runs; methods that dereference it throw NullPointerException before
     * then.
     */
    private AbstractTemplateOwner<F> m_templateOwner;

    protected AbstractResourceLibrary(NmxField uri, NmxField type, int typeIndex, Label label) {
        super(uri, type, typeIndex, label);
    }

    protected AbstractResourceLibrary(InstrumentId id, NmxField uri, NmxField type, int typeIndex, Label label) {
        super(id, uri, type, typeIndex, label);
    }

    protected abstract AbstractTemplateOwner<F> createTemplateOwner(F factory);

    protected TemplateOwner getTemplateOwner() {
        return m_templateOwner;
    }

    protected Template getTemplate() {
        return m_templateOwner.getTemplate();
    }

    @Override
    protected final void addResources(F factory) {
        addTemplateOwner(factory);
        addOtherResources(factory);
    }

    protected void addOtherResources(F factory) {
    }

    private void addTemplateOwner(F factory) {
        m_templateOwner = createTemplateOwner(factory);
        addResourceGroup(m_templateOwner);
    }

    protected ValidValuesList getEntriesValidator(NmxField relativeUri) {
        return getEntriesValidator(getInstrumentId(), relativeUri);
    }

    protected ValidValuesList getEntriesValidator(InstrumentId id, NmxField relativeUri) {
        // The template owner's URI is passed as the only element of the URI array given to the
        // list.
        return new ValidValuesList(id, relativeUri, new NmxField[] { getTemplateOwnerUri() });
    }

    @Override
    public NmxField getTemplateOwnerUri() {
        return m_templateOwner.getUri();
    }

    @Override
    public InstrumentConfigService getConfigService() {
        return super.getConfigService();
    }
}
