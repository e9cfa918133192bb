package ca.syberia.cfg;

import ca.syberia.web.JettyServletApp;

import org.mortbay.jetty.servlet.ServletHttpContext;

public class ConfigServletApp extends JettyServletApp {
	protected void addServlets(ServletHttpContext context) throws Exception {
		context.addServlet("ConfigServlet", "/config/*", "ca.syberia.cfg.ConfigServlet");
		context.addServlet("KeyServlet", "/key", "ca.syberia.web.security.SharedKeyServlet");
		context.addServlet("ActionServlet", "*.page", "ca.syberia.web.ActionServlet");
		context.addServlet("ca.syberia.pages.common.genericConfig_jsp", "/pages/common/genericConfig.jsp", "ca.syberia.pages.common.genericConfig_jsp");
	}



}
