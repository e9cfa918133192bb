/*
 * Extends the view cache for composite views, which hold child composites and items. The
 * constructor fills the eagerly cached fields by calling abstract hooks, which run before any
 * subclass constructor body or field initialiser. Parent, template and instrument id are computed
 * on first request with the rdf passed in and then kept. A null result is not remembered, so that
 * hook runs again on the next call. The title follows the superclass label-reference rule.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.List;

public abstract class AbstractViewCompositeCache extends AbstractViewCache implements ViewCompositeCache
{
   //Cached values
   private final String m_title;
   private final List<NmxField> m_viewComposites;
   private final List<NmxField> m_viewItems;
   private final NmxField m_modelForTemplateOwner;
   private final boolean m_viewTemplateOwner;
   private final boolean m_viewTable;

   //Computed values
   private InstrumentId m_instrumentId;
   /**
    * Filled by getParentOfView on first use.
    */
   private NmxField m_parent;
   private NmxField m_viewTemplate;

   protected AbstractViewCompositeCache(ConfigurationRdfModelReadOnly rdf, NmxField view)
   {
      super(rdf, view);
      m_viewComposites = getViewComposites(rdf, view);
      // Items are cached before the title is created because createTitle may call getInstrumentId,
      // which can read getViewItems().
      m_viewItems = getViewItems(rdf, view);
      // With a label reference the title stays null and createTitle runs on every getTitle call,
      // matching how labels are handled.
      if (rdf.hasLabelRef(getResourceModel()))
            m_title = null;
      else
         m_title = createTitle(rdf);
      m_modelForTemplateOwner = getModelForTemplateOwner(rdf, view);
      m_viewTemplateOwner = isViewTemplateOwner(rdf, view);
      m_viewTable = isViewTable(rdf, view);
   }

   /**
    * The first six hooks run in the constructor; the last three run lazily from the public
    * getters.
    */
   protected abstract String createTitle(ConfigurationRdfModelReadOnly rdf);
   protected abstract List<NmxField> getViewComposites(ConfigurationRdfModelReadOnly rdf, NmxField resource);
   protected abstract List<NmxField> getViewItems(ConfigurationRdfModelReadOnly rdf, NmxField resource);
   protected abstract NmxField getModelForTemplateOwner(ConfigurationRdfModelReadOnly rdf, NmxField resource);
   protected abstract boolean isViewTemplateOwner(ConfigurationRdfModelReadOnly rdf, NmxField resource);
   protected abstract boolean isViewTable(ConfigurationRdfModelReadOnly rdf, NmxField resource);
   protected abstract NmxField getParent(ConfigurationRdfModelReadOnly rdf, NmxField resource);
   protected abstract NmxField getViewTemplate(ConfigurationRdfModelReadOnly rdf, NmxField resource);
   protected abstract InstrumentId getInstrumentId(ConfigurationRdfModelReadOnly rdf, NmxField resource);

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#getTitle(ca.syberia.cfg.ConfigurationRdfModelReadOnly)
    */
   @Override
   public String getTitle(ConfigurationRdfModelReadOnly rdf)
   {
      return m_title == null ? createTitle(rdf) : m_title;
   }

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#getModelForTemplateOwner()
    */
   @Override
   public NmxField getModelForTemplateOwner()
   {
      return m_modelForTemplateOwner;
   }


   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#getViewComposites()
    */
   @Override
   public List<NmxField> getViewComposites()
   {
      return m_viewComposites;
   }

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#getViewItems()
    */
   @Override
   public List<NmxField> getViewItems()
   {
      return m_viewItems;
   }

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#isViewTemplateOwner()
    */
   @Override
   public boolean isViewTemplateOwner()
   {
      return m_viewTemplateOwner;
   }

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#isViewTable()
    */
   @Override
   public boolean isViewTable()
   {
      return m_viewTable;
   }


   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#getParentOfView(ca.syberia.cfg.ConfigurationRdfModelReadOnly)
    */
    @Override
   public NmxField getParentOfView(ConfigurationRdfModelReadOnly rdf)
   {
      // A null parent is not cached, so getParent is called again on the next request.
      if (m_parent == null)
         m_parent = getParent(rdf, getViewResource());
      return m_parent;
   }

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#getViewTemplate(ca.syberia.cfg.ConfigurationRdfModelReadOnly)
    */
   @Override
   public NmxField getViewTemplate(ConfigurationRdfModelReadOnly rdf)
   {
      if (m_viewTemplate == null)
         m_viewTemplate = getViewTemplate(rdf, getViewResource());
      return m_viewTemplate;
   }

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCompositeCache#getInstrumentId(ca.syberia.cfg.ConfigurationRdfModelReadOnly)
    */
   @Override
   public InstrumentId getInstrumentId(ConfigurationRdfModelReadOnly rdf)
   {
      // As with the parent, a null instrument id is recomputed on every call.
      if (m_instrumentId == null)
         m_instrumentId = getInstrumentId(rdf, getViewResource());
      return m_instrumentId;
   }
}
