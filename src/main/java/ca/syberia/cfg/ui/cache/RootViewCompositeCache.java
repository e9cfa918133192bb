/*
 * Provides the cache for the root view titled "Configuration", whose children are the entry points
 * of all view gurus known to the global config service. It has no items, parent, template,
 * instrument or template-owner model. The entry point list is built once, in the superclass
 * constructor, with the entry of the guru for this computer's instrument placed first.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RootViewCompositeCache extends AbstractViewCompositeCache
{

   /**
    * The root resource; ViewCompositeCacheImpl.getTopViewUri also returns it when there is not
    * exactly one view guru.
    */
   public static final NmxField ROOT_VIEW = NmxFieldFactory.loadResource("ROOT");

   public RootViewCompositeCache(ConfigurationRdfModelReadOnly rdf)
   {
      super(rdf, ROOT_VIEW);
   }

   @Override
   protected InstrumentId getInstrumentId(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      return null;
   }

   @Override
   protected NmxField getModelForTemplateOwner(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      return null;
   }

   @Override
   protected NmxField getParent(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      // The root has no parent; since null is not cached, getParentOfView calls this on every
      // request.
      return null;
   }

   @Override
   protected String createTitle(ConfigurationRdfModelReadOnly rdf)
   {
      return "Configuration";
   }

   @Override
   protected List<NmxField> getViewComposites(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      // Called once during construction, so gurus added later are not listed.
      return getEntryPoints();
   }

   @Override
   protected List<NmxField> getViewItems(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      return Collections.emptyList();
   }

   @Override
   protected NmxField getViewTemplate(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      return null;
   }

   @Override
   protected boolean isViewTable(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      return false;
   }

   @Override
   protected boolean isViewTemplateOwner(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      return false;
   }

   private List<NmxField> getEntryPoints()
   {
      Collection<ViewGuru> viewGurus = ConfigServiceFinder.getGlobal().getViewGurus();
      //Ensure that entry point for the instrument on this computer is first in the list
      List<NmxField> result = new LinkedList<NmxField>();
      for (ViewGuru viewGuru : viewGurus)
      {
         // Example: gurus A, B, C with B matching MyInstrumentId give [B, A, C]; if several match,
         // the last one matched ends up first.
         if (viewGuru.getInstrumentId().equals(MyInstrumentId.get()))
            result.add(0, viewGuru.getEntryPoint());
         else
            result.add(viewGuru.getEntryPoint());
      }
      return result;
   }

}
