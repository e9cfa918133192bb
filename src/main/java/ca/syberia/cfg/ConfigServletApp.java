/*
 * Starts the configuration service and publishes it through the Jetty application base class.
 * startConfigService builds one global service and installs it with this process's instrument id
 * in GlobalServiceLocator. It then registers a single instrument service and initialises it. main
 * next starts HTTP, and only then calls initAfterSystemStartupComplete.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.generate.java.CachingJavaConfigurationGenerator;
import ca.syberia.cfg.saver.DefaultConfigSaver;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.web.JettyServletApp;

import java.io.File;

import org.mortbay.jetty.servlet.ServletHttpContext;

public class ConfigServletApp extends JettyServletApp {
	protected void addServlets(ServletHttpContext context) throws Exception {
		context.addServlet("ConfigServlet", "/config/*", "ca.syberia.cfg.servlet.ConfigServlet");
		context.addServlet("KeyServlet", "/key", "ca.syberia.web.security.SharedKeyServlet");
		context.addServlet("ActionServlet", "*.page", "ca.syberia.web.ActionServlet");
		context.addServlet("ca.syberia.pages.common.genericConfig_jsp", "/pages/common/genericConfig.jsp", "ca.syberia.pages.common.genericConfig_jsp");
	}

	/**
	 * Starts the configuration service and serves it over HTTP (port: setting config.port).
	 */
	public static void main(String[] args) throws Exception {
		GlobalConfigService global = startConfigService();
		ConfigServletApp app = new ConfigServletApp();
		app.start();
		global.initAfterSystemStartupComplete();
		System.out.println("Configuration served on port " + app.getPort());
	}

	/**
	 * Installs the service locator and starts the configuration service of this process's
	 * instrument (setting config.instrumentId), kept in the directory of setting config.dir.
	 */
	public static GlobalConfigService startConfigService() {
		// Without config.instrumentId set, the process runs as Network:Station01.
		InstrumentId id = InstrumentIdFactory.load(System.getProperty("config.instrumentId", "Network:Station01"));
		GlobalConfigServiceImpl global = new GlobalConfigServiceImpl();
		GlobalServiceLocator.setServiceLocator(new InternalConfigServiceLocator(id, global));
		File directory = new File(System.getProperty("config.dir", "config"));
		// Saved files go in config.dir, by default a config directory relative to the working
		// directory, under the name config.
		global.addConfigService(new InstrumentConfigServiceImpl<DefaultResourceOwnerFactory>(id,
				new CachingJavaConfigurationGenerator(new DefaultResourceOwnerFactory()),
				new DefaultConfigSaver(directory, "config"), new NullViewGuru(id)));
		global.init();
		return global;
	}
}
