package ca.syberia.cfg.servlet;

/**
 * Servlet allowing access to instrument configuration for the Configuration UI.
 * 
 * @see AbstractConfigServlet
 * @see ConfigServlet
 */
public class ConfigUiServlet extends AbstractConfigServlet
{	
	
}
