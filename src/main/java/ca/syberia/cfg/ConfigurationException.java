/*
 * A checked exception that can carry the label of the configuration resource it concerns, along
 * with the usual message and cause.
 */
package ca.syberia.cfg;

public class ConfigurationException extends Exception
{
  /**
   * This stays null unless one of the two label-taking constructors runs or a subclass calls
   * setResourceLabel().
   */
  private String m_resourceLabel = null;
    
  
  public ConfigurationException()
  {
  }
  
  
  public ConfigurationException(String message)
  {
    super(message);
  }
  
  
  public ConfigurationException(String resourceLabel, String message)
  {
    // The call chains through the message-only constructor first, and only then is the label set.
    this(message);
    setResourceLabel(resourceLabel);
  }
  
  
  public ConfigurationException(String resourceLabel, String message, Throwable cause)
  {
    this(message, cause);
    setResourceLabel(resourceLabel);
  }
  
  
  public ConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  
  public ConfigurationException(Throwable cause)
  {
    super(cause);
  }
  
  
  protected void setResourceLabel(String resourceLabel)
  {
    m_resourceLabel = resourceLabel;
  }
  
  
  protected String getResourceLabel()
  {
    return m_resourceLabel;
  }
}
