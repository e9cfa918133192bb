package ca.syberia.cfg;

import ca.syberia.cfg.validate.BooleanValidator;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

/**
 * A resource (property), that is known to take a boolean value only.
 */
public class BooleanResource extends ConfigResource
{
   /**
    * Construct a boolean resource with default label.
    *
    * @param resourceUri the resource uri
    * @param type the type of resource
    *
    */
   public BooleanResource(NmxField resourceUri, NmxField type)
   {
      this(resourceUri, type, null);
   }

   /**
    * Construct a boolean resource with a specific label.
    *
    * @param resourceUri the resource uri
    * @param type the type of resource
    * @param userLabel a label chosen in this scheme
    * (a ca.syberia.meta.Label), or null.
    *
    */
   public BooleanResource(NmxField resourceUri, NmxField type, Label userLabel)
   {
      super(resourceUri, type, true, userLabel, NmxSchema.DATATYPE_BOOLEAN);

      setValidator(new BooleanValidator());

      // For a boolean, the default value always has to be set to something!
      setFalse();
   }

   /**
    * Set the value to a given true/false value.
    *
    * @param theValue the new value
    */
   public void setBooleanValue(boolean theValue)
   {
      if (theValue)
      {
         setTrue();
      }
      else
      {
         setFalse();
      }
   }

   public void setTrue()
   {
      try
      {
         setValueIfValid(NmxBoolean.TRUE);
      }
      catch (ValidationException e)
      {
         Log.error(this, 1, "Boolean validation exception (should never happen)");
      }
   }

   public void setFalse()
   {
      try
      {
         setValueIfValid(NmxBoolean.FALSE);
      }
      catch (ValidationException e)
      {
         Log.error(this, 2, "Boolean validation exception (should never happen)");
      }
   }

   /**
    * Get the boolean value of the current value of
    * this resource.
    *
    * @return the boolean value
    */
   public boolean getBooleanValue()
   {
      return Boolean.parseBoolean(getValue().getString());
   }
}
