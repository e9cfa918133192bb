/*
 * Builds a template owner whose entries are modelled by a Java-built resource owner, the template
 * creator, which the subclass supplies through createTemplateCreator during addResources. The
 * template, the template model URI, the fresh RDF and the view RDF are all derived from that
 * creator. Those calls therefore need addResources to have run first, because the creator field is
 * set only there. The template reports the base type and index given to the constructor, and
 * resource lists are sorted by NmxField natural order before fresh or view RDF is built.
 */
package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.ResourceOwner;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides a convenient way to implement a template in Java.
 * This class provides convenience methods that takes care
 * of creating a {@link Template} as well as implementing
 * the {@link #getTemplateModelUri()},
 * {@link #addMyFreshRdf(ConfigurationRdfModel)}, and
 * {@link #addResourcesFreshRdf(ConfigurationRdfModel, Collection)} methods.
 */
public abstract class JavaDefinedTemplateOwner<F extends ResourceOwnerFactory> extends AbstractLocalTemplateOwner<F>
{
    private final NmxField m_templateBaseType;
    private final int m_templateBaseTypeIndex;
    /**
     * Null until addResources runs.
     */
    private ResourceOwner m_templateCreator;
    
    // ------------------------------------------------------------------------
    protected JavaDefinedTemplateOwner(NmxField relativeUri, Label label,
        NmxField templateBaseType, int templateBaseTypeIndex)
    {
        super(relativeUri, label);
        m_templateBaseType = templateBaseType;
        m_templateBaseTypeIndex = templateBaseTypeIndex;
    }

    // ------------------------------------------------------------------------
    @Override
    protected void addResources(F factory)
    {
        super.addResources(factory);

        m_templateCreator = createTemplateCreator(factory);
    }

    // ------------------------------------------------------------------------
    public ResourceOwner getTemplateCreator()
    {
        return m_templateCreator;
    }

    // ------------------------------------------------------------------------
    protected abstract ResourceOwnerLocal<F> createTemplateCreator(F factory);

    // ------------------------------------------------------------------------
    @Override
    protected Template createTemplate(NmxField ownerUri)
    {
        // The anonymous template reads the base type and index through the owner's getters on each
        // call, so a subclass overriding those getters changes the template's answers.
        return new AbstractTemplate(getInstrumentId(),
            getTemplateCreator().getUri(), ownerUri)
        {
            public NmxField getBaseType()
            {
                return JavaDefinedTemplateOwner.this.getTemplateBaseType();
            }
            
            public int getBaseTypeIndex()
            {
                return JavaDefinedTemplateOwner.this.getTemplateBaseTypeIndex();
            }
        };
    }

    // ------------------------------------------------------------------------
    protected NmxField getTemplateBaseType()
    {
        return m_templateBaseType;
    }

    // ------------------------------------------------------------------------
    protected int getTemplateBaseTypeIndex()
    {
        return m_templateBaseTypeIndex;
    }

    // ------------------------------------------------------------------------
    @Override
    protected NmxField getTemplateModelUri()
    {
        return getTemplateCreator().getUri();
    }
    
    // ------------------------------------------------------------------------
    @Override
    protected void addMyFreshRdf(ConfigurationRdfModel rdf)
    {
        super.addMyFreshRdf(rdf);
        
        ResourceOwner template = getTemplateCreator();
        try
        {
            // The creator's RDF is added after the owner's own. Failures are logged and swallowed,
            // so the owner's RDF remains even when the template part is missing.
            template.addRdf(rdf, null);
        }
        catch (Exception e)
        {
            Log.error(this, 101, "Could not add template RDF", e);
        }
    }

    /**
     * Sorts the resources and then invokes super
     */
    // ------------------------------------------------------------------------
    @Override
    protected void addResourcesFreshRdf(ConfigurationRdfModel result, Collection<NmxField> resources)
    {
        // Sorts a copy, leaving the caller's collection untouched and giving a stable order by
        // NmxField's natural ordering.
        List<NmxField> sortedResources = new ArrayList<NmxField>(resources);
        Collections.sort(sortedResources);
        
        super.addResourcesFreshRdf(result, sortedResources);
    }
    
    /**
     * Sorts the resources and then invokes super
     */
    // ------------------------------------------------------------------------
    @Override
    protected void addResourcesViewRdf(ConfigurationRdfModel rdf,
        ViewGuru viewGuru, NmxField myViewUri, Collection<NmxField> resources)
    {
        List<NmxField> sortedResources = new ArrayList<NmxField>(resources);
        Collections.sort(sortedResources);
        
        super.addResourcesViewRdf(rdf, viewGuru, myViewUri, sortedResources);
    }

    /**
     * Adds the separate template's view's RDF to the view RDF.
     */
    // ------------------------------------------------------------------------
    @Override
    public void addViewRdf(ConfigurationRdfModel rdf,
        ViewGuru viewGuru, NmxField defaultParentView)
    {
        // The creator's view is added first, with no parent view, then linked as the template of
        // this owner's view, which is sorted ascending. Only then does super add the owner's own
        // view RDF.
        getTemplateCreator().addViewRdf(rdf, viewGuru, null);
        
        rdf.addTemplate(getViewUri(), getTemplateCreator().getViewUri());
        rdf.setSortOrder(getViewUri(), PredefinedTokens.NMX_SORTORDER_ASCII_FORWARD);
        
        super.addViewRdf(rdf, viewGuru, defaultParentView);
    }
}
