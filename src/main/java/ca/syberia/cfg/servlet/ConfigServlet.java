package ca.syberia.cfg.servlet;

/**
 * Servlet allowing access to instrument configuration.
 * 
 * @see AbstractConfigServlet
 */
public class ConfigServlet extends AbstractConfigServlet
{	
	
}
