package ca.syberia.cfg.templates;

import ca.syberia.cfg.AbstractViewGuru;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxFieldHelper;
import ca.syberia.field.PredefinedTokens;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides basic template functionality.
 * <p>
 * 
 * The base uri 'is' the template. Basic parts of the template are the parts
 * of the base resource, and the views are any views that specify the base
 * resource as the model.
 * <p>
 * 
 * If the base uri is not absolute, the entry-uri for a resource is its
 * resource uri indexed like the owner uri.
 */
public abstract class AbstractTemplate implements Template {
    private final InstrumentId m_instrumentId;

    /**
     * The uri of the base template resource.
     */
    private final NmxField m_baseUri;
    /**
     * The entry for the base resource -uri.
     */
    private final NmxField m_baseEntryUri;

    private Map<NmxField, NmxField> m_templateViewToEntryViewMap;

    /**
     * CTOR.
     * 
     * @param id
     * @param baseUri the base resource-uri for this template
     * @param ownerUri which resource entry we're interested in. If baseUri
     *        is not absolute, then ownerUri must be indexed to the
     *        corresponding depth in order to get the uri for the other resource
     *        entries.
     */
    public AbstractTemplate(final InstrumentId id,
                            final NmxField baseUri,
                            final NmxField ownerUri) {
        m_instrumentId = id;
        m_baseUri = baseUri;
        // Computed once. For a relative, unindexed baseUri, ownerUri must not be null.
        m_baseEntryUri = getEntryUri(ownerUri, m_baseUri);
    }

    /**
     * Always -1 for this class.
     */
    public int getBaseTypeIndex() {
        return -1;
    }

    public NmxField getBaseUri() {
        return m_baseUri;
    }

    public NmxField getEntryUri(final int number) {
        // Each numbered entry is the base entry uri indexed with that number.
        return NmxFieldFactory.makeIndexed(m_baseEntryUri, number);
    }

    public NmxField getBaseEntryUri() {
        return m_baseEntryUri;
    }

    private NmxField getEntryUri(final NmxField parentEntryUri,
                                 final NmxField baseUri) {
        // An absolute base under an indexed parent gives the parent entry plus the last path
        // segment of the base. An absolute base under any other parent gives the parent plus
        // "entry". A relative, unindexed base under an indexed parent takes the parent's index.
        // Otherwise the base is used unchanged.
        NmxField uri = baseUri;
        if (NmxFieldHelper.isAbsolute(baseUri.toString())) {
            if (parentEntryUri != null && parentEntryUri.isIndexed()) { 
                // they must be indexed up to this depth
                final int lastSlash = baseUri.toString().lastIndexOf('/');
                uri = NmxFieldFactory.addSuffixToUri(parentEntryUri,
                        NmxFieldFactory.loadResource(baseUri.toString().substring(lastSlash + 1)));
            } else {
                uri = NmxFieldFactory.addSuffixToUri(parentEntryUri, PredefinedTokens.RESOURCE_ENTRY);
            }
        } else if (!baseUri.isIndexed() && parentEntryUri.isIndexed()) {
            final int index = parentEntryUri.getIndex();
            uri = NmxFieldFactory.makeIndexed(baseUri, index);
        }

        return uri;
    }

    /**
     * Returns the parts for the base resource
     * 
     * @param rdf
     * @return the resources which are part-of the base uri
     */
    public Collection<NmxField> getPartsOfBase(final ConfigurationRdfModelReadOnly rdf) {
        final NmxField baseResource = getBaseUri();
        if (baseResource == null) {
            // A null base gives null, not an empty collection.
            return null;
        }

        return getPartsOfResource(rdf, baseResource);
    }

    public Collection<NmxField> getPartsOfResource(final ConfigurationRdfModelReadOnly rdf,
                                                   final NmxField resource) {
        return rdf.getParts(resource);
    }

    public ViewMapping getViewMappingForResource(final ConfigurationRdfModelReadOnly rdf,
                                                 final NmxField templateResource,
                                                 final int number) {
        final NmxField parentView = getViewParentForTemplateResource(rdf, templateResource);
        if (parentView == null) {
            return null;
        }

        // This is the position of the template view inside its template parent view.
        final int viewOrder = getViewOrderForTemplateResource(rdf, templateResource);

        final NmxField entryParentView;
        // A parent view that is already indexed is used as is; otherwise it gets the entry number.
        if (parentView.isIndexed()) {
            entryParentView = parentView;
        } else {
            entryParentView = NmxFieldFactory.makeIndexed(parentView, number);
        }

        return new ViewMapping(entryParentView, viewOrder);
    }

    private int getViewOrderForTemplateResource(final ConfigurationRdfModelReadOnly rdf,
                                                final NmxField templateResource) {
        final NmxField templateViewParent = getViewParentForModel(rdf, templateResource);
        final NmxField templateView = getViewForModel(rdf, templateResource);

        return rdf.getOrderForPart(templateViewParent, templateView);
    }

    private NmxField getViewParentForTemplateResource(final ConfigurationRdfModelReadOnly rdf,
                                                      final NmxField templateResource) {
        // The map is built once, from the first model passed. Later calls with another model reuse
        // it.
        initViewMap(rdf);

        final NmxField templateViewParent = getViewParentForModel(rdf, templateResource);
        final NmxField entryViewParent = m_templateViewToEntryViewMap.get(templateViewParent);
        if (entryViewParent == null && !m_templateViewToEntryViewMap.containsKey(templateResource)) {
            // Parents not yet mapped are derived and cached by mapView.
            return mapView(rdf, templateViewParent);
        }

        return entryViewParent;
    }

    private NmxField mapView(final ConfigurationRdfModelReadOnly rdf, 
                             final NmxField templateView) {
        if (templateView == null) {
            return null;
        }

        // Results are cached per template view, so each view is derived once.
        NmxField entryParentView = m_templateViewToEntryViewMap.get(templateView);
        if (entryParentView == null) {
            String model = null;
            if (NmxFieldHelper.isAbsolute(templateView.toString())) {
                // For an absolute view, the entry view hangs off the base entry uri: the model's
                // last segment, then the default-view suffix. A relative view just gets the
                // suffix.
                model = rdf.getModelForView(templateView).toString(); 
                final int lastSlash = model.lastIndexOf('/');

                // the entry view hangs off the entry uri for the view's model
                final NmxField entryUri = NmxFieldFactory
                    .addSuffixToUri(getBaseEntryUri(),
                        NmxFieldFactory.loadResource(model.substring(lastSlash + 1)));
                entryParentView = NmxFieldFactory.addSuffixToUri(entryUri, PredefinedTokens.SUFFIX_DEFAULTVIEW);
            } else {
                entryParentView = NmxFieldFactory.addSuffixToUri(templateView, PredefinedTokens.SUFFIX_DEFAULTVIEW);
            }
            m_templateViewToEntryViewMap.put(templateView, entryParentView);
        }

        return entryParentView;
    }

    private void initViewMap(final ConfigurationRdfModelReadOnly rdf) {
        if (m_templateViewToEntryViewMap == null) {
            m_templateViewToEntryViewMap = new HashMap<NmxField, NmxField>();
            // The map is seeded with the base resource's own view, mapped to the entry view.
            mapRootViewComposite(rdf, m_templateViewToEntryViewMap);
        }
    }

    /**
     * Maps the base view composite
     * 
     * @param rdf
     * @param viewComposites
     */
    private void mapRootViewComposite(final ConfigurationRdfModelReadOnly rdf,
                                      final Map<NmxField, NmxField> viewComposites) {

        final NmxField result = getViewForModel(rdf, getBaseUri());
        if (result != null) {
            // This is skipped when the base has no view or several.
            viewComposites.put(result, getEntryView());
        }
    }

    private NmxField getEntryView() {
        // if the baseUri is fully qualified then the baseEntry will correctly
        // hold it's full name
        // if it is not fully qualified we need to append tag to it
        if (NmxFieldHelper.isAbsolute(getBaseUri().toString())) {
            return AbstractViewGuru.getViewUriForFullyQualified(m_instrumentId, getBaseEntryUri());
        } else {
            return AbstractViewGuru.getViewUriForFullyQualified(m_instrumentId, getBaseUri());
        }
    }

    private NmxField getViewForModel(final ConfigurationRdfModelReadOnly rdf,
                                     final NmxField modelResource) {
        final Collection<NmxField> viewsForModel = rdf.getViewsForModel(modelResource);
        if (viewsForModel == null) {
            return null;
        }

        // Only a single, unambiguous view counts; none or several give null.
        if (viewsForModel.size() == 1) {
            return viewsForModel.iterator().next();
        } else {
            return null;
        }
    }

    private NmxField getViewParentForModel(final ConfigurationRdfModelReadOnly rdf,
                                           final NmxField templateResource) {
        final NmxField view = getViewForModel(rdf, templateResource);
        if (view == null) {
            return null;
        }

        return getViewParentForView(rdf, view);
    }

    private NmxField getViewParentForView(final ConfigurationRdfModelReadOnly rdf,
                                          final NmxField viewResource) {
        final Collection<NmxField> parents = rdf.getParents(viewResource);
        // The first view-composite parent in the collection's order wins.
        for (final NmxField parent : parents) {
            if (rdf.isViewComposite(parent)) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Pairs the entry's parent view with the order of the view within it.
     */
    class ViewMapping {
        private NmxField m_parent;
        private int m_order;

        ViewMapping(final NmxField aParent, final int aOrder) {
            setParent(aParent);
            setOrder(aOrder);
        }

        @Override
        public String toString() {
            return getParent().toString() + " -- " + getOrder();
        }

        void setParent(final NmxField parent) {
            m_parent = parent;
        }

        NmxField getParent() {
            return m_parent;
        }

        void setOrder(final int order) {
            m_order = order;
        }

        int getOrder() {
            return m_order;
        }
    }

}
