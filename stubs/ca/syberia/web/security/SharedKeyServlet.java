/*
 * Plain stand-in for the sign-in and permission service, not the real one.
 */
package ca.syberia.web.security;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the key endpoint: hands out no key, every request gets 404 with a plain message.
 */
public class SharedKeyServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;


  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    response.setContentType("text/plain");
    response.getWriter().print("No shared key is available from this server.\n");
  }
}
