package ca.syberia.cfg;

/**
 * A data bean holding the result of a request (apply, commit).
 * The ConfigController returns these.
 *
 * @see ConfigController
 */
public class ConfigActionResponse
{
   private String m_message;
   private boolean m_success;

   public ConfigActionResponse(String message, boolean success)
   {
      setMessage(message);
      setSuccess(success);
   }

   public void setSuccess(boolean success)
   {
      m_success = success;
   }

   public void setMessage(String message)
   {
      m_message = message;
   }

   public boolean getSuccess()
   {
      return m_success;
   }

   public String getMessage()
   {
      return m_message;
   }
}
