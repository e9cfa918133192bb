/*
 * Plain stand-in for the sign-in and permission service, not the real one.
 */
package ca.syberia.web.security;

import ca.syberia.field.NmxField;

import javax.servlet.http.HttpServletRequest;

/**
 * Answers whether a user holds a permission.
 */
public interface UserAuthorization
{
  /**
   * @param userId the user, null when nobody is signed in
   * @param permissionUri the URI of the permission
   */
  boolean userHasPermission(String userId, NmxField permissionUri);


  /**
   * @param request the request of the user
   */
  boolean userHasPermission(HttpServletRequest request, Permission permission);
}
