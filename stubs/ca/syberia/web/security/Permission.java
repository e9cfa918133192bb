/*
 * Plain stand-in for the sign-in and permission service, not the real one.
 */
package ca.syberia.web.security;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;

/**
 * A named permission identified by a resource URI. Instances are singletons, so identity equality
 * holds.
 */
public final class Permission
{
  /** Permission to change the configuration of the system. */
  public static final Permission CONFIGURE_SYSTEM = new Permission("http://nmx.ca/permission/configureSystem");

  private static final Permission[] ALL = { CONFIGURE_SYSTEM };

  private final NmxField m_uri;


  private Permission(String uri)
  {
    m_uri = NmxFieldFactory.loadResource(uri);
  }


  /**
   * @return the permission with that URI, or null if there is none
   */
  public static Permission getInstance(NmxField permissionUri)
  {
    if (permissionUri == null)
      return null;
    for (Permission permission : ALL)
    {
      if (permission.m_uri.getString().equals(permissionUri.getString()))
        return permission;
    }
    return null;
  }


  public NmxField getUri()
  {
    return m_uri;
  }


  @Override
  public String toString()
  {
    return m_uri.getString();
  }
}
