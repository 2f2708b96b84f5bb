/*
 * Launches the Jetty server as a separate Java process and hands the server adapter a socket
 * connected back to it. launch() opens a listening socket and starts the JVM with the bundled
 * Jetty classpath, passing the workspace path and the redirector WAR path as arguments. It then
 * waits for the process to connect. A watchdog thread closes the listening socket after five
 * seconds, so the wait cannot hang. Any failure, including that timeout, is rethrown as a
 * CoreException.
 */
package com.teldevan.jettyconnector;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.wst.server.core.ServerUtil;
import org.osgi.framework.FrameworkUtil;

public class ConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {

	private ServerBehaviour server=null;

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		try {
			// Opened before the JVM starts, so the listener is already bound when the child
			// process connects.
			final ServerSocket socketServer = new ServerSocket(50741); // listens for the launched server's connection
			try {
				VMRunnerConfiguration runConfig = new VMRunnerConfiguration("com.teldevan.jettyconnector.JettyServer", getJettyClasspath()); //$NON-NLS-1$
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				String workspacePath = workspace.getRoot().getLocation().toString();
				// The WAR is resolved against the bundle root and converted to a file URL, so it
				// can be passed as a filesystem path.
				URL fileURL = FileLocator.toFileURL(new URL(FrameworkUtil.getBundle(this.getClass()).getEntry("/"), "content/Redirector-0.1.war"));
			
				// The file URL turned into the local path, for the server's second argument.
				runConfig.setProgramArguments(new String[] { workspacePath, URIUtil.toFile(URIUtil.toURI(fileURL)).getAbsolutePath() });
				
				IVMRunner runner = getVMRunner(configuration, mode);
				runner.run(runConfig, launch, monitor);
				// The ServerBehaviour adapter of the server behind this launch configuration
				// receives the accepted socket below.
				server = (ServerBehaviour) ServerUtil.getServer(configuration).loadAdapter(ServerBehaviour.class, null);
				Thread thread = new Thread() {
				    public void run() {
				        try {
				            Thread.sleep(5000); // Wait 5 seconds for socket connection or timeout
				            socketServer.close(); // Closing will cause the accept to exit
				        } catch (InterruptedException e) {
				        } catch (Exception e) {
				            e.printStackTrace();
				        }
				    }
				};
				thread.start();
				Socket socket = socketServer.accept(); // Blocks until a connection is made or the timeout closes the socket
				// Interrupting makes the watchdog's sleep throw InterruptedException, so it exits
				// without closing; the finally block closes the listener instead. If the timeout
				// fired first, accept() throws and the outer catch reports it.
				thread.interrupt();
				server.start(socket, mode);
			} finally {
				if (!socketServer.isClosed()) socketServer.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new CoreException(new Status(IStatus.ERROR, "com.teldevan.jetty", e.toString(), e));
		}
	}

	/**
	 * Jar names, relative to the plug-in's lib folder, that form the server's classpath together
	 * with the plug-in's own code.
	 */
	private static String [] libraries=new String [] {
			"asm-6.0.jar",
			"javax.annotation-api-1.2.jar",
			"jetty-annotations-9.4.8.v20171121.jar",
			"jetty-http-9.4.8.v20171121.jar",
			"jetty-io-9.4.8.v20171121.jar",
			"jetty-plus-9.4.8.v20171121.jar",
			"jetty-security-9.4.8.v20171121.jar",
			"jetty-server-9.4.8.v20171121.jar",
			"jetty-servlet-9.4.8.v20171121.jar",
			"jetty-util-9.4.8.v20171121.jar",
			"jetty-webapp-9.4.8.v20171121.jar",
			"jetty-xml-9.4.8.v20171121.jar",
			"org.eclipse.jdt.ecj-3.12.3.jar",
			"org.eclipse.jetty.apache-jsp-9.4.8.v20171121.jar",
			"org.mortbay.jasper.apache-el-8.5.23.jar",
			"org.mortbay.jasper.apache-jsp-8.5.23.jar",
			"servlet-api-3.1.jar",
			"websocket-api-9.4.8.v20171121.jar",
			"websocket-common-9.4.8.v20171121.jar",
			"websocket-server-9.4.8.v20171121.jar",
			"websocket-servlet-9.4.8.v20171121.jar",
			"minimal-json-0.9.5.jar"
	};

	/**
	 * Builds the child JVM's classpath from the location this class was loaded from. A location
	 * ending in "JettyServerPlugin/" is used as an unpacked project, taking its bin folder and lib
	 * jars directly. Otherwise the plug-in location itself is used, and each jar is resolved
	 * through FileLocator to a local path; jars that fail to resolve are skipped. The HashSet
	 * drops duplicates but does not keep the listed order.
	 */
	private String[] getJettyClasspath() throws CoreException {
		Set<String> finalPaths=new HashSet<>();
		String jarPath = ConfigurationDelegate.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		if(jarPath.endsWith("JettyServerPlugin/")) {
			// development environment using binaries
			finalPaths.add(jarPath+"bin");
			for(String lib : libraries) {
				finalPaths.add(jarPath+"lib/"+lib);
			}
		}
		else {
			finalPaths.add(jarPath);
	
			URL installURL = FrameworkUtil.getBundle(this.getClass()).getEntry("/");
			
			for(String lib : libraries) {
				try {
					URL fileURL = FileLocator.toFileURL(new URL(installURL, "lib/"+lib));
					finalPaths.add(fileURL.getPath());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		return finalPaths.toArray(new String[0]);
	}

}
