package ca.syberia.web;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers about the browser that sent a request.
 */
public final class BrowserUtilities
{
  /** Text the instrument's own browser puts in its User-Agent header. */
  private static final String TAURUS_BROWSER_MARK = "Taurus";


  private BrowserUtilities() {}


  /**
   * @return the User-Agent header of the request, or null
   */
  public static String getUserAgent(HttpServletRequest request)
  {
    return (request == null) ? null : request.getHeader("User-Agent");
  }


  /**
   * Detects the instrument's own browser: its User-Agent contains "Taurus" (case-sensitive).
   *
   * @param userAgent a User-Agent header, may be null (false)
   */
  public static boolean isTaurusBrowser(String userAgent)
  {
    return (userAgent != null) && userAgent.contains(TAURUS_BROWSER_MARK);
  }
}
