/*
 * Plain stand-in for the sign-in and permission service, not the real one.
 */
package ca.syberia.web.security;

/**
 * Gives access to the user authorization model. Implemented by a service locator installed in
 * {@code ca.syberia.util.GlobalServiceLocator}.
 */
public interface SecurityLocator
{
  /**
   * @return the authorization model, or null when security is off (everything allowed)
   */
  UserAuthorization getUserAuthorization();
}
