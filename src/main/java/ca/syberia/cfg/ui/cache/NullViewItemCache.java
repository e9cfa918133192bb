/*
 * Supplies an item view cache with no data: each object-returning getter gives null, including
 * permissions and valid values, the type is TYPE_UNKNOWN, and the item counts as literal and not
 * modifiable.
 */
package ca.syberia.cfg.ui.cache;

import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.field.NmxField;

import java.util.Collection;
import java.util.List;

public class NullViewItemCache implements ViewItemCache
{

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
   public Collection<NmxField> getPermissions()
   {
      // Callers get null here, not an empty collection.
      return null;
   }

   @Override
   public NmxField getResourceModel()
   {
      return null;
   }

   @Override
   public String getComment()
   {
      return null;
   }

   @Override
   public String getMaxLength()
   {
      return null;
   }

   @Override
   public int getType()
   {
      return TYPE_UNKNOWN;
   }

   @Override
   public NmxField getUnits()
   {
      return null;
   }

   @Override
   public List<NmxField[]> getValidValues(ConfigurationRdfModelReadOnly rdf)
   {
      return null;
   }

   @Override
   public boolean isLiteral()
   {
      return true;
   }

   @Override
   public boolean isModifiable()
   {
      return false;
   }

}
