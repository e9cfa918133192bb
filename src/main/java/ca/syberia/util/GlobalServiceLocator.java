package ca.syberia.util;

/**
 * Process-wide holder of the installed service locator. Callers cast the result to the locator
 * interface they need; it is null until the start installs one.
 */
public final class GlobalServiceLocator
{
  private static volatile Object s_serviceLocator;


  private GlobalServiceLocator() {}


  /**
   * @return the installed service locator, or null if none is installed
   */
  public static Object getServiceLocator()
  {
    return s_serviceLocator;
  }


  /**
   * Installs the service locator (null removes it).
   */
  public static void setServiceLocator(Object serviceLocator)
  {
    s_serviceLocator = serviceLocator;
  }
}
