package com.evvino.aeolus.test;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.io.FileUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web application (src/main/webapp with its web.xml) once per JVM in an embedded
 * Jetty 9.4 on a free loopback port, as `mvn jetty:run` does, and stops it when the JVM exits. It
 * runs on a copy of the webapp in {@link #WEBAPP}, with the pages that only the tests use
 * (src/test/webapp) beside its own, so that what the program writes there (the designer's views and
 * forms) stays out of the source tree.
 */
public final class WebAppServer {

	private static Server server;

	private static String base;

	/** The copy of src/main/webapp that the program runs on. */
	public static final File WEBAPP = new File("target/test-webapp");

	private WebAppServer() {
	}

	/**
	 * @return the server's root URL, e.g. http://127.0.0.1:PORT (context path "/")
	 */
	public static synchronized String base() {
		if (base == null) {
			try {
				start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return base;
	}

	private static void start() throws Exception {
		FileUtils.deleteDirectory(WEBAPP);
		FileUtils.copyDirectory(new File("src/main/webapp"), WEBAPP);
		FileUtils.copyDirectory(new File("src/test/webapp"), WEBAPP);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(WEBAPP.getAbsolutePath());
		context.setDescriptor(new File(WEBAPP, "WEB-INF/web.xml").getAbsolutePath());
		context.setClassLoader(new ClassesFirstLoader(findClassesDir(), WebAppServer.class.getClassLoader()));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				// the JVM is exiting anyway
			}
		}));
	}

	private static URL findClassesDir() throws Exception {
		return WebAppServer.class.getClassLoader().getResource("aeolus-config.xml").toURI().resolve(".").toURL();
	}

	/**
	 * The webapp's loader: classes come from the test JVM's loader (so tests and the program share
	 * one copy), but the classpath root and the packages that the action scanner asks for are those
	 * of the main classes folder, as in WEB-INF/classes.
	 */
	private static final class ClassesFirstLoader extends URLClassLoader {

		ClassesFirstLoader(URL classes, ClassLoader parent) {
			super(new URL[] { classes }, parent);
		}

		@Override
		public URL getResource(String name) {
			if ("".equals(name)) {
				return findResource(name);
			}
			return super.getResource(name);
		}

		@Override
		public Enumeration<URL> getResources(String name) throws IOException {
			// the action scanner looks up the packages: only WEB-INF/classes holds the program's
			if (name.startsWith("com/evvino")) {
				return findResources(name);
			}
			return super.getResources(name);
		}
	}
}
