/*
 * Entry point of the spawned JVM: starts an embedded Jetty server on the port given as the first
 * argument and blocks until the server stops. It serves the installer web application under
 * /echos-installer, static files from the repository's Packages directory under
 * /echos-template-packages, and from the base directory's echos-agent folder under
 * /echos-agent-packages. DefaultHandler is the fallback for everything else. All paths are built
 * from the current working directory, which must contain echos-installer.
 */
package com.melnenix.echos.launcher;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyRunner {

	public static void main(String[] args) {
	    System.out.print("Starting Jetty\n");
		String port = args[0];
		run(port);
	}

	public static void run(String port) {
	    
	    String currentDir =  new File(".").getAbsolutePath();
	    // For "/opt/app/." getFullPath keeps the trailing separator and gives "/opt/app/", so file
	    // names can be appended without another slash. Backslashes become forward slashes for
	    // Windows paths.
	    String currentPath = FilenameUtils.getFullPath(currentDir).replace('\\', '/');
	    System.setProperty("log4j.configuration","file:" + currentPath + "/echos-installer/log4j.properties");
	    
		try {
			Server server = new Server(Integer.parseInt(port));
			WebAppContext webapp = new WebAppContext();
			webapp.setContextPath("/echos-installer");
			webapp.setWar(currentPath + "echos-installer/echos-installer.war");

			ResourceHandler uploadResourceHandler = new ResourceHandler();
			String filePath = new File(Constants.ECHOS_REPOSITORY, "Packages").getAbsolutePath().replace('\\', '/');
			uploadResourceHandler.setResourceBase(filePath);
			ContextHandler uploadContextHandler = new ContextHandler("/echos-template-packages");
			uploadContextHandler.setHandler(uploadResourceHandler);
			
			ResourceHandler agentInstallerResourceHandler = new ResourceHandler();
			String agentInstallerFilePath = new File(Constants.ECHOS_BASE_DIR, "echos-agent").getAbsolutePath()
					.replace('\\', '/');
			agentInstallerResourceHandler.setResourceBase(agentInstallerFilePath);
			ContextHandler agentInstallerContextHandler = new ContextHandler("/echos-agent-packages");
			agentInstallerContextHandler.setHandler(agentInstallerResourceHandler);

			HandlerList handlers = new HandlerList();
			// HandlerList tries each handler in order until one handles the request. The webapp is
			// therefore tried first, and DefaultHandler answers anything left unhandled.
			handlers.setHandlers(new Handler[] { webapp, uploadContextHandler, agentInstallerContextHandler, new DefaultHandler() });
			server.setHandler(handlers);

			server.start();
			// join blocks until the server stops, which keeps this JVM alive.
			server.join();
		} catch (Exception e) {
		    System.out.print(e.getMessage());
			throw new RuntimeException(e);
		}
	}
}
