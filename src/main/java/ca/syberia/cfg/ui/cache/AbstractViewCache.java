/*
 * Caches, per view resource, the values a configuration UI reads from a read-only RDF model: the
 * model behind the view, its labels with and without units, its comment and its permissions. The
 * constructor reads all of these once. When the model has a label reference, both labels are left
 * null and are recomputed from the rdf passed to each getter call instead. The static getLabel and
 * getComment helpers need no instance and are reused by subclasses.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;

import java.util.Collection;

public abstract class AbstractViewCache implements ViewCache
{
   /**
    * The result of getModelForView for the view, or the view itself when that is null.
    */
   private final NmxField m_resourceModel;
   private final String m_labelWithoutUnits;
   private final String m_label;
   private final Collection<NmxField> m_permissions;
   private final NmxField m_viewResource;
   private final String m_comment;

   public AbstractViewCache(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      m_viewResource = resource;
      m_resourceModel = getResourceModel(rdf, resource);
      // Labels are cached only when the model has no label reference; null here means the getters
      // compute the label from rdf on every call.
      if (rdf.hasLabelRef(m_resourceModel))
      {
         m_label = null;
         m_labelWithoutUnits = null;
      }
      else
      {
         m_label = getLabel(rdf, resource);
         m_labelWithoutUnits = rdf.getConfigLabel(resource);
      }
      m_permissions = rdf.getPermissions(resource);

      m_comment = getComment(rdf, resource);
   }

   protected final NmxField getViewResource()
   {
      return m_viewResource;
   }

   @Override
   public final String getLabel(ConfigurationRdfModelReadOnly rdf)
   {
      if (m_label == null)
         return getLabel(rdf, getViewResource());
      else
         return m_label;
   }

   @Override
   public final String getLabelWithoutUnits(ConfigurationRdfModelReadOnly rdf)
   {
      if (m_labelWithoutUnits == null)
         return rdf.getConfigLabel(getViewResource());
      else
         return m_labelWithoutUnits;
   }

   public static String getComment(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      NmxField comment = rdf.getCommentField(resource);
      // A missing comment field gives an empty string rather than null.
      return comment == null ? "" : comment.getString();
   }

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCache#getResourceModel()
    */
   @Override
   public final NmxField getResourceModel()
   {
      return m_resourceModel;
   }

   /* (non-Javadoc)
    * @see ca.syberia.cfg.ui.cache.ViewCache#getPermissions()
    */
   @Override
   public final Collection<NmxField> getPermissions()
   {
      return m_permissions;
   }

   private NmxField getResourceModel(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      NmxField model = rdf.getModelForView(resource);
      if (model == null)
         return resource;
      else
         return model;
   }
   
   @Override
   public String getComment()
   {
      return m_comment;
   }


   //TODO: seems to me the best place for this is LabelManager
   public static String getLabel(ConfigurationRdfModelReadOnly rdf, NmxField resource)
   {
      String label = rdf.getConfigLabel(resource);
      // A null label is returned unchanged, with no units added.
      if (label != null)
      {
         String unitsLabel = getUnitsLabelForResource(rdf, resource);
         //check if instrument units resource is for a table view, grab units from table model if necessary
         if ((unitsLabel == null) && rdf.isView(resource))
            unitsLabel = getUnitsLabelForResource(rdf, rdf.getModelForView(resource));

         if (unitsLabel != null)
         {
            // Example: label "Gain" with units "dB" gives "Gain [dB]".
            StringBuffer labelPlusUnits = new StringBuffer(label);
            labelPlusUnits.append(' '); //space
            labelPlusUnits.append('[');
            labelPlusUnits.append(unitsLabel);
            labelPlusUnits.append(']');
            label = labelPlusUnits.toString();
         }
      }
      return label;
   }

   private static String getUnitsLabelForResource(ConfigurationRdfModelReadOnly rdf, NmxField resourceUri)
   {
      NmxField unitsUri = rdf.getUnits(resourceUri);
      // The result may be null, which getLabel treats as having no units.
      return LabelManager.instance().getHtmlLabel(unitsUri, null);
   }
}
