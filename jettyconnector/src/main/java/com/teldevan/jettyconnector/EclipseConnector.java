/*
 * Connects to a local control socket and applies line commands to the running Jetty servers. Each
 * line holds one command and a semicolon-separated list of project names, which are added as web
 * contexts, removed, restarted, or named for a browser reload. Adding a context reads the
 * project's Eclipse .classpath to build its resource bases and extra classpath, records it in
 * JettyServer.contexts and places it before the redirector in the handler collection of server 1
 * when HTTPS is forced, otherwise server 0. With web extension logging on, a filter numbers each
 * request, sends the number in a response header and records the serving context in
 * requestIdContexts. When the stream ends or reading fails, the socket is closed, the servers are
 * stopped and the process exits with -1.
 */
package com.teldevan.jettyconnector;

import com.teldevan.jettyconnector.browserextension.BrowserExtensionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

public class EclipseConnector implements Runnable {
	
	/**
	 * Added only to contexts created while JettyServer.webExtensionLog is on; it maps each request
	 * number to a context name so the number in the response header can be traced back to a
	 * project.
	 */
	public static class RequestIdInserterFilter implements Filter {
		
		public void destroy() {}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			
			long requestId = JettyServer.requestCounter.getAndIncrement();
			String servername = ((HttpServletRequest) request).getServerName();
			String context = null;
			
			// Every virtual host entry is checked; if several contain the server name, the last
			// one visited in the map's key order wins.
			for (String k : JettyServer.virtualHosts.keySet()) {
				if (JettyServer.virtualHosts.get(k).contains(servername)) {
					context = k;
				}
			}
			
			// With no configured virtual host, "shop.dev.devhost.example" gives context "shop"; a
			// name without that suffix is the context itself.
			if (context == null) {
				context = servername.endsWith(".dev.devhost.example") ? servername.substring(0, servername.length() - ".dev.devhost.example".length()) : servername;
			}
			
			EclipseConnector.requestIdContexts.put(requestId, context);
			
			((HttpServletResponse) response).addHeader("teldevan.jettybrowserextension.requestid", requestId + "");
			// The header is added before the chain runs, so it is set before the servlet can
			// commit the response.
			chain.doFilter(request, response);
		}

		public void init(FilterConfig filterConfig) throws ServletException {}
		
	}
	
	/**
	 * Request number to context name, written from every request thread that passes the filter,
	 * hence a concurrent map.
	 */
	public static Map<Long, String> requestIdContexts = new ConcurrentHashMap<Long, String>();
	
	public static Socket socket = null;

	/**
	 * Blocks on readLine and finishes each command before reading the next; a null line, meaning
	 * the peer closed the stream, ends the loop and reaches the shutdown in finally.
	 */
	public void run() {
		try {
			// If nothing listens on this loopback port, the exception goes to the outer catch and
			// the finally block shuts the servers down.
			socket = new Socket("127.0.0.1", 50741);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line = in.readLine();
			while (line != null) {
				if (line.startsWith("addContext:")) {
					// For "addContext:shop;;blog;" the split gives "shop", "" and "blog" (trailing
					// empties are dropped), and the empty name is skipped.
					for (String contextName : line.substring("addContext:".length()).split(";")) {
						long startTime = System.nanoTime();
						if (!contextName.isEmpty()) {
							WebAppContext webappcontext = new WebAppContext();
							if (JettyServer.webExtensionLog) {
								webappcontext.addFilter(EclipseConnector.RequestIdInserterFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
							}
							webappcontext.setDescriptor(JettyServer.workspace + "/" + contextName + "/WebContent/WEB-INF/web.xml");
							// The project's own WebContent comes first, then the WebContent
							// folders of projects it references.
							ResourceCollection resourceCollection = new ResourceCollection(getProjectResources(contextName));
							webappcontext.setBaseResource(resourceCollection);
							webappcontext.setExtraClasspath(getProjectClasspath(contextName, new HashSet<String>()));
							// Every context uses "/", so contexts are told apart only by virtual
							// host.
							webappcontext.setContextPath("/");
							// Session ids are not sent as cookies.
							webappcontext.getSessionHandler().setUsingCookies(false);
							// Virtual host keys are looked up lowercased; with no entry, "Shop"
							// gets host "shop.dev.devhost.example", which the filter maps back to
							// "shop".
							if (JettyServer.virtualHosts.containsKey(contextName.toLowerCase())) {
								webappcontext.setVirtualHosts(JettyServer.virtualHosts.get(contextName.toLowerCase()).toArray(new String[0]));
							} else {
								webappcontext.setVirtualHosts(new String[] {contextName.toLowerCase() + ".dev.devhost.example"});
							}
							// Makes the default servlet read static files instead of
							// memory-mapping them.
							webappcontext.getInitParams().put("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
							webappcontext.setInitParameter("webappname", contextName);
							webappcontext.setInitParameter("configpath", JettyServer.workspace + "/" + contextName + "/configuration.properties");
							webappcontext.setInitParameter("configmode", "DEBUG");
							// Lets a failed start reach the catch below, which logs it for the browser.
							webappcontext.setThrowUnavailableOnStartupException(true);
							// Stored under the name exactly as sent, not lowercased, so remove and
							// redeploy must send the same spelling.
							JettyServer.contexts.put(contextName, webappcontext);
							// The redirector is removed and added back after the new context, so
							// it always stays last in the handler collection; the removal stops it,
							// so it is started again.
							if (JettyServer.forceHttps) {
								((HandlerCollection) JettyServer.servers[1].getHandler()).removeHandler(JettyServer.redirectorcontext);
								((HandlerCollection) JettyServer.servers[1].getHandler()).addHandler(webappcontext);
								((HandlerCollection) JettyServer.servers[1].getHandler()).addHandler(JettyServer.redirectorcontext);
							} else {
								((HandlerCollection) JettyServer.servers[0].getHandler()).removeHandler(JettyServer.redirectorcontext);
								((HandlerCollection) JettyServer.servers[0].getHandler()).addHandler(webappcontext);
								((HandlerCollection) JettyServer.servers[0].getHandler()).addHandler(JettyServer.redirectorcontext);
							}
							JettyServer.redirectorcontext.start();
							try {
								BrowserExtensionHandler.logLine(contextName.toLowerCase(), null);
								webappcontext.start();
							} catch (Throwable t) {
								if (JettyServer.webExtensionLog) {
									BrowserExtensionHandler.logContextStartThrowable(contextName.toLowerCase(), t);
								} else {
									t.printStackTrace(JettyServer.err);
								}
							}
							// Milliseconds come from integer division, e.g. 2,345,678 ns prints as
							// 2ms.
							long elapsedTime = System.nanoTime() - startTime;
							JettyServer.out.println("Adding context:" + contextName + "(" + elapsedTime + " ns)(" + (elapsedTime / 1000000) + "ms)");
						}
					}
				} else if (line.startsWith("removeContext:")) {
					// The context is taken out of the map and out of the handler collection of the
					// server picked by forceHttps, matching where add placed it.
					for (String contextName : line.substring("removeContext:".length()).split(";")) {
						if (!contextName.isEmpty()) {
							JettyServer.out.println("Removing context:" + contextName);
							if (JettyServer.forceHttps) {
								((HandlerCollection) JettyServer.servers[1].getHandler()).removeHandler(JettyServer.contexts.remove(contextName));
							} else {
								((HandlerCollection) JettyServer.servers[0].getHandler()).removeHandler(JettyServer.contexts.remove(contextName));
							}
						}
					}
				} else if (line.startsWith("redeployContext:")) {
					for (String contextName : line.substring("redeployContext:".length()).split(";")) {
						long startTime = System.nanoTime();
						if (!contextName.isEmpty()) {
							// A name that was never added skips the restart, but browsers are
							// still told to reload.
							WebAppContext webappcontext = JettyServer.contexts.get(contextName);
							if (webappcontext != null) {
								try {
									// Stop and start run on the same context object, so its
									// configuration from add is reused; a failure in either is
									// reported as on add.
									webappcontext.stop();
									BrowserExtensionHandler.logLine(contextName.toLowerCase(), null);
									webappcontext.start();
								} catch (Throwable t) {
									if (JettyServer.webExtensionLog) {
										BrowserExtensionHandler.logContextStartThrowable(contextName.toLowerCase(), t);
									} else {
										t.printStackTrace(JettyServer.err);
									}
								}
							}
							BrowserExtensionHandler.sendReload(contextName);
							long elapsedTime = System.nanoTime() - startTime;
							JettyServer.out.println("Redeploy context:" + contextName + "(" + elapsedTime + " ns)(" + (elapsedTime / 1000000) + "ms)");
						}
					}
				} else if (line.startsWith("reloadContext:")) {
					// Only notifies browsers; no context is touched.
					for (String contextName : line.substring("reloadContext:".length()).split(";")) {
						long startTime = System.nanoTime();
						if (!contextName.isEmpty()) {
							BrowserExtensionHandler.sendReload(contextName);
							long elapsedTime = System.nanoTime() - startTime;
							JettyServer.out.println("Reload clients:" + contextName + "(" + elapsedTime + " ns)(" + (elapsedTime / 1000000) + "ms)");
						}
					}
				} else {
					// Unknown lines are reported and reading continues.
					JettyServer.err.println("Unknown command:" + line);
				}
				line = in.readLine();
			}
		} catch (Throwable t) {
			// Any throwable from a command also ends the loop, e.g. a missing .classpath for an
			// added project, so the servers are shut down.
			t.printStackTrace(JettyServer.err);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace(JettyServer.err);
				}
			}
			try {
				// servers[0] is always stopped; servers[1] only when it exists.
				JettyServer.servers[0].stop();
				if (JettyServer.servers[1] != null) {
					JettyServer.servers[1].stop();
				}
				System.exit(-1);
			} catch (Exception e) {
				e.printStackTrace(JettyServer.err);
			}
		}
	}
	
	/**
	 * Returns the project's WebContent path first, then the WebContent of each project named by an
	 * absolute "src" entry, if that folder exists; referenced projects are not followed further.
	 */
	private static String[] getProjectResources(String contextName) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(JettyServer.workspace + "/" + contextName + "/.classpath"), "UTF-8"));
		List<String> result = new LinkedList<String>();
		result.add(JettyServer.workspace + "/" + contextName + "/WebContent");
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.contains("<classpathentry")) {
				// The offset 6 skips `path="`; for `<classpathentry kind="src" path="/core"/>`
				// this yields path "/core" and kind "src". Both attributes must be on the same
				// line as the tag.
				String path = line.substring(line.indexOf("path=") + 6);
				path = path.substring(0, path.indexOf('"'));
				String kind = line.substring(line.indexOf("kind=") + 6);
				kind = kind.substring(0, kind.indexOf('"'));
				if (kind.equals("src")) {
					if (path.startsWith("/")) {
						if (new File(JettyServer.workspace + "/" + path.substring(1) + "/WebContent").exists()) {
							result.add(JettyServer.workspace + "/" + path.substring(1) + "/WebContent");
						}
					}
				}
			}
		}
		reader.close();
		return result.toArray(new String[0]);
	}
	
	/**
	 * Builds a comma-separated classpath from "lib" and "output" entries. Absolute paths start at
	 * the workspace root, and relative ones at the project. Referenced projects are expanded
	 * recursively, each once, so projects that reference each other in a cycle end there.
	 */
	private static String getProjectClasspath(String contextName, Set<String> visited) throws Exception {
		visited.add(contextName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(JettyServer.workspace + "/" + contextName + "/.classpath"), "UTF-8"));
		String result = "";
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.contains("<classpathentry")) {
				String path = line.substring(line.indexOf("path=") + 6);
				path = path.substring(0, path.indexOf('"'));
				String kind = line.substring(line.indexOf("kind=") + 6);
				kind = kind.substring(0, kind.indexOf('"'));
				// In project "shop", output "bin" becomes "<workspace>/shop/bin", and lib
				// "/common/lib/x.jar" becomes "<workspace>/common/lib/x.jar".
				if (kind.equals("lib") || kind.equals("output")) {
					if (!result.isEmpty()) {
						result += ",";
					}
					if (path.startsWith("/")) {
						result += JettyServer.workspace + path;
					} else {
						result += JettyServer.workspace + "/" + contextName + "/" + path;
					}
				} else if (kind.equals("src")) {
					// Referenced projects contribute their own classpath
					if (path.startsWith("/") && !visited.contains(path.substring(1))) {
						if (!result.isEmpty()) {
							result += ",";
						}
						result += getProjectClasspath(path.substring(1), visited);
					}
				}
			}
		}
		reader.close();
		return result;
	}

}
