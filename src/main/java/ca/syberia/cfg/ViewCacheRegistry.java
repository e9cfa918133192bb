/*
 * Caches one ViewCache per view field and builds it on first request from the current RDF model.
 * The kind of cache is picked from the model. Entries stay until cleared one by one, per model, or
 * all at once, and the next request after clearing rebuilds them.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.ui.cache.RootViewCompositeCache;
import ca.syberia.cfg.ui.cache.ViewCache;
import ca.syberia.cfg.ui.cache.ViewCompositeCacheImpl;
import ca.syberia.cfg.ui.cache.ViewItemCacheImpl;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ViewCacheRegistry
{
    private final Map<NmxField, ViewCache> m_viewCaches = new HashMap<NmxField, ViewCache>();

    /**
     * Creates the cache only on a miss, stores it, and then reads it back from the map. A cleared
     * view is rebuilt from whatever model rdf returns at that time.
     */
    public ViewCache getViewCache(NmxField view, RdfGetter rdf)
    {
        if (!m_viewCaches.containsKey(view))
        {
            ViewCache cache = createViewCacheIfOwner(view, rdf);
            if (Log.isDebug())
            {
                Log.debug(this, 1, "Created view cache for " + view + " (" + cache + ")");
            }
            m_viewCaches.put(view, cache);
        }
        return m_viewCaches.get(view);
    }

    public void clearViewCaches()
    {
        m_viewCaches.clear();
    }

    void clearViewCaches(Collection<NmxField> views)
    {
        for (NmxField element : views)
        {
            clearViewCache(element);
        }
    }
    
    void clearViewCache(NmxField view)
    {
        m_viewCaches.remove(view);
    }

    /**
     * A null model does nothing. A model that is itself a view clears only its own entry. Any
     * other model clears each view the RDF lists for it.
     */
    protected void clearViewCacheForModel(NmxField model, RdfGetter rdfGetter)
    {
        if (model == null)
        {
            return;
        }

        ConfigurationRdfModelReadOnly rdf= rdfGetter.getRdf();
        if (rdf.isView(model))
        {
            clearViewCache(model);
        }
        else
        {
            Collection<NmxField> views = rdf.getViewsForModel(model);
            for (NmxField nmxField : views)
            {
                clearViewCache(nmxField);
            }
        }
    }

    /**
     * Checked in order: the root view gets a RootViewCompositeCache, a view composite or a view
     * with parts gets a ViewCompositeCacheImpl, and any other view gets a ViewItemCacheImpl.
     */
    private ViewCache createViewCacheIfOwner(NmxField view, RdfGetter rdfGetter)
    {
        ConfigurationRdfModelReadOnly rdf = rdfGetter.getRdf();
        if (RootViewCompositeCache.ROOT_VIEW.equals(view))
        {
            return new RootViewCompositeCache(rdf);
        }
        if (rdf.isViewComposite(view) || rdf.hasParts(view))
        {
            return new ViewCompositeCacheImpl(rdf, view);
        }
        return new ViewItemCacheImpl(rdf, view);
    }
}
