/*
 * Supplies a composite view cache with no content: no composites, items, permissions, template or
 * instrument, the title "Unknown", and null for labels, comment and model. Its parent is the top
 * view, so moving up from it still reaches a real view.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NullViewCompositeCache implements ViewCompositeCache
{

   @Override
   public InstrumentId getInstrumentId(ConfigurationRdfModelReadOnly rdf)
   {
      return null;
   }

   @Override
   public NmxField getModelForTemplateOwner()
   {
      return null;
   }

   @Override
   public NmxField getParentOfView(ConfigurationRdfModelReadOnly rdf)
   {
      // The single entry point when exactly one view guru exists, otherwise the root view.
      return ViewCompositeCacheImpl.getTopViewUri();
   }

   @Override
   public String getTitle(ConfigurationRdfModelReadOnly rdf)
   {
      return "Unknown";
   }

   @Override
   public List<NmxField> getViewComposites()
   {
      return Collections.emptyList();
   }

   @Override
   public List<NmxField> getViewItems()
   {
      return Collections.emptyList();
   }

   @Override
   public NmxField getViewTemplate(ConfigurationRdfModelReadOnly rdf)
   {
      return null;
   }

   @Override
   public boolean isViewTable()
   {
      return false;
   }

   @Override
   public boolean isViewTemplateOwner()
   {
      return false;
   }

   @Override
   public String getLabel(ConfigurationRdfModelReadOnly rdf)
   {
      return null;
   }

   @Override
   public String getLabelWithoutUnits(ConfigurationRdfModelReadOnly rdf)
   {
      return null;
   }

   @Override
   public String getComment()
   {
      return null;
   }

   @Override
   public Collection<NmxField> getPermissions()
   {
      // Unlike NullViewItemCache, permissions here are an empty list rather than null.
      return Collections.emptyList();
   }

   @Override
   public NmxField getResourceModel()
   {
      return null;
   }

}
