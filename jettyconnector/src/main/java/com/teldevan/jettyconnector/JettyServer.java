/*
 * Launches the embedded Jetty process. main reads the workspace path and an optional redirector
 * WAR from the arguments, applies the flags and virtual hosts from jetty.conf, and can swap
 * System.out and System.err for stack-tracing interceptors. It then builds an HTTP server on port
 * 80 and, only when workspace/jetty.jks exists, an HTTPS server on 443. Both servers serve one
 * mutable handler collection holding the extension context and the redirector web app, except that
 * with forced HTTPS port 80 gets the redirector alone. Static fields hold the shared state
 * (servers, flags, virtual hosts and a name-to-object registry) that the logging helpers and the
 * connector thread read.
 */
package com.teldevan.jettyconnector;

import com.teldevan.jettyconnector.browserextension.BrowserExtensionHandler;
import com.teldevan.jettyconnector.browserextension.BrowserExtensionServlet;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyServer {
	/**
	 * Process-wide counter seeded with 1. Because it is atomic, concurrent request threads can
	 * draw ids without locking.
	 */
	public final static AtomicLong requestCounter = new AtomicLong(1);

	
	public static Map<String, WebAppContext> contexts =new HashMap<String, WebAppContext>();

	
	/**
	 * Index 0 is the plain HTTP server on port 80. Index 1 is the HTTPS server on 443, which stays
	 * null when no keystore file exists.
	 */
	public static Server[] servers = new Server[2];
	private static HandlerCollection handlerCollection;

	public static String workspace;
	/**
	 * Used for both the keystore password and the key manager password of the HTTPS connector.
	 */
	public static String keystorePassword= "KEYSTORE_PASSWORD";
	public static WebAppContext redirectorcontext;
	
	
	/**
	 * Registry behind getInstance and storeInstance. A second store under the same name replaces
	 * the first, and an unknown name yields null.
	 */
	private static Map<String, Object> objects=new HashMap<String, Object>();
	
	public static PrintStream out;
	public static PrintStream err;
	/**
	 * When webExtensionLog is on, the line goes to the browser-extension channel keyed by request
	 * id. Otherwise it is printed to standard output.
	 */
	public static void logLine(int requestId, String line) {
		if (JettyServer.webExtensionLog) {
			BrowserExtensionHandler.logLine(requestId, line);
		}else {
			System.out.println(line);
		}
	}

	
	public static Object getInstance(String name) {
		return objects.get(name);
	}
	
	public static void storeInstance(String name, Object connection) {
		objects.put(name, connection);
	}
	
	/**
	 * Same routing as the request-id overload, but the extension channel is keyed by a context
	 * string.
	 */
	public static void logLine(String context, String line) {
		if (JettyServer.webExtensionLog) {
			BrowserExtensionHandler.logLine(context, line);
		}else {
			System.out.println(line);
		}
	}
	
	/**
	 * These three flags default to true, and parseConfig can only switch them off. main also
	 * clears forceHttps when no keystore exists.
	 */
	public static boolean webExtensionLog = true;
	public static boolean forceHttps = true;
	public static boolean stdRedirect = true;
	
	/**
	 * Filled by parseConfig, mapping each key from the virtualHosts config array to its list of
	 * host names.
	 */
	public static Map<String, List<String>> virtualHosts= new HashMap<String, List<String>>();
	private static Socket socket=null;
	/**
	 * A background thread waits for one connection on port 50741 and keeps that socket in the
	 * static field. It then writes one addContext:Server line, in the same command format that
	 * ServerBehaviour.changeContext sends. The listener is closed after the first client, so later
	 * clients are refused. main calls this only when no arguments were given.
	 */
	private static void initDebugServer() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					ServerSocket socketServer = new ServerSocket(50741);
					JettyServer.socket = socketServer.accept();
					JettyServer.socket.getOutputStream().write("addContext:Server\r\n".getBytes());
					socketServer.close();
				}catch(Exception exception) {
					exception.printStackTrace();
				}
			}
		};
		thread.start();
	}
	
	// Minden kozvetlen System.out/err irast jelez a hivasi verem kiirasaval.
	private static class Interceptor extends PrintStream {
		public Interceptor(OutputStream out) {
			super(out, true);
		}
		/**
		 * None of the write overrides call super, so the bytes are dropped and only the warning
		 * and the current stack trace reach JettyServer.err. That field holds the original
		 * System.err captured before the swap, so the warning itself is not intercepted again.
		 */
		@Override
		public void write(byte[] buf, int off, int len) {
			JettyServer.err.println("Warning! System write called!");
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			for(StackTraceElement ste : stackTrace)
			{
				JettyServer.err.println(ste);
			}
		}
		@Override
		public void write(int b) {
			JettyServer.err.println("Warning! System write called!");
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			for(StackTraceElement ste : stackTrace)
			{
				JettyServer.err.println(ste);
			}
		}
		@Override
		public void write(byte[] b) throws IOException {
			JettyServer.err.println("Warning! System write called!");
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			for(StackTraceElement ste : stackTrace)
			{
				JettyServer.err.println(ste);
			}
		}
	}
	/**
	 * Returns the file as UTF-8 text, or null when the file is absent or reading fails. A missing
	 * file is silent; other failures print a stack trace.
	 */
	private static String readFileContent(String path) {
		String content = null;
		try {
			byte[] encoded = Files.readAllBytes(Paths.get(path));
			content = new String(encoded, StandardCharsets.UTF_8);
		}catch(NoSuchFileException nosuchfileexception) {
		}catch(Exception exception) {
			exception.printStackTrace();
		}
		return content;
	}
	
	/**
	 * A missing config leaves every default in place. A flag is cleared only when its key is
	 * present and false, because an absent key counts as true. Each virtualHosts element is an
	 * object whose first key names the entry and whose array holds the host strings. For example,
	 * {"virtualHosts":[{"shop":["h1","h2"]}]} yields shop -> [h1, h2]; a repeated key replaces the
	 * earlier list.
	 */
	private static void parseConfig(String path) {
		String content = readFileContent(path);
		if (content==null) {
			return;
		}
		JsonObject json = Json.parse(content).asObject();
		if (!json.getBoolean("forceHttps", true)) {
			JettyServer.forceHttps = false;
			System.out.println("Setting forceHttps false!");
		}
		if (!json.getBoolean("webExtensionLog", true)) {
			JettyServer.webExtensionLog = false;
			System.out.println("Setting webExtensionLog false!");
		}
		if (!json.getBoolean("stdRedirect", true)) {
			JettyServer.stdRedirect = false;
			System.out.println("Setting stdRedirect false!");
		}
		if (json.get("virtualHosts")==null) {
			return;
		}
		for(int i = 0; i <json.get("virtualHosts").asArray().size(); i++){
			JsonObject host = json.get("virtualHosts").asArray().get(i).asObject();
			String key = host.names().get(0);
			List<String> hosts=new LinkedList<String>();
			for(int j = 0; j <host.get(key).asArray().size(); j++){
				String value = host.get(key).asArray().get(j).asString();
				System.out.println("Adding vhost:"+key+" as "+value);
				hosts.add(value);
			}
			JettyServer.virtualHosts.put(key, hosts);
		}
	}
	/**
	 * Argument 0 is the workspace directory and argument 1 an optional redirector WAR. With no
	 * arguments a fixed workspace is used, and the socket listener is started after the servers.
	 */
	public static void main(String[] args) {
		String redirectorwar = null;
		if (args.length < 1) {
			workspace = "c:/+Sample.Dev/Xjfw/project.server";
		}else {
			workspace = args[0];
			redirectorwar = args.length > 1 ? args[1] : null;
		}
		// The config is read before the streams are captured and before stdRedirect is checked,
		// since it can turn interception off.
		parseConfig(workspace+"/jetty.conf");
		// The original streams must be saved before System.setOut and setErr, so that the
		// interceptors and Jetty's logger still write to the real outputs.
		out = System.out;
		err = System.err;

		if (stdRedirect) {
			System.setOut(new Interceptor(System.out));
			System.setErr(new Interceptor(System.err));
			// Jetty's own log goes to the saved original stdout, so it bypasses the interceptor.
			StdErrLog log = new StdErrLog();
			log.setStdErrStream(JettyServer.out);
			Log.setLog(log);
		}
		
		servers[0] = new Server();
		ServerConnector connector = new ServerConnector(servers[0]);
		connector.setPort(80);
		servers[0].addConnector(connector);
		
		redirectorcontext = new WebAppContext();
		if (webExtensionLog)
			redirectorcontext.addFilter(EclipseConnector.RequestIdInserterFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Without a WAR argument, the redirector is assembled from the Redirector project next to
		// the workspace: its web.xml as descriptor, WebContent as resources and its compiled
		// classes on the extra classpath.
		if (redirectorwar==null) {
			redirectorcontext.setDescriptor(workspace+"/../workspace/Redirector/WebContent/WEB-INF/web.xml");
			redirectorcontext.setResourceBase(workspace+"/../workspace/Redirector/WebContent");
			redirectorcontext.setExtraClasspath(workspace+"/../workspace/Redirector/build/classes");
		}else{
			redirectorcontext.setWar(redirectorwar);
		}
		redirectorcontext.setContextPath("/");
		// Session cookies are turned off, and the default servlet is told not to use file-mapped
		// buffers.
		redirectorcontext.getSessionHandler().setUsingCookies(false);
		redirectorcontext.getInitParams().put("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
		
		// mutableWhenRunning is true, so handlers can still be added to the collection after the
		// servers have started.
		handlerCollection=new HandlerCollection(true);
		
		ServletContextHandler websocketcontext=new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		websocketcontext.setContextPath("/");
		ServletHolder holderEvents = new ServletHolder("ws-events", BrowserExtensionHandler.class);
		websocketcontext.setVirtualHosts(new String[] {"jettyconnector.dev.example"});
		websocketcontext.addServlet(holderEvents, "/websocket/*");
		websocketcontext.addServlet(new ServletHolder(BrowserExtensionServlet.class), "/*");
		handlerCollection.addHandler(websocketcontext);
		handlerCollection.addHandler(redirectorcontext);
		
		if (new File(workspace+"/jetty.jks").exists()){
			SslContextFactory sslcontextfactory = new SslContextFactory();
			sslcontextfactory.setKeyStorePath(workspace+"/jetty.jks");
			sslcontextfactory.setKeyStorePassword(keystorePassword);
			sslcontextfactory.setKeyManagerPassword(keystorePassword);

			
			servers[1] = new Server();
			ServerConnector sslconnector = new ServerConnector(servers[1], sslcontextfactory);
			sslconnector.setPort(443);
			servers[1].addConnector(sslconnector);
			
			
	        // Annotation scanning is inserted before the jetty-web.xml step in this server's
	        // configuration list, the same change that is made for servers[0] below.
	        Configuration.ClassList classlist = Configuration.ClassList.setServerDefault( servers[1] );
	        classlist.addBefore( "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", 
	                             "org.eclipse.jetty.annotations.AnnotationConfiguration" );
		}else {
			// Without a keystore there is no HTTPS server, so the projects are served on port 80.
			forceHttps = false;
		}
		// With forced HTTPS, port 80 serves only the redirector and the full handler collection
		// lives on 443. Otherwise both ports serve the same collection.
		if (forceHttps) {
			servers[0].setHandler(redirectorcontext);
			if (servers[1]!=null) {
				servers[1].setHandler(handlerCollection);
			}
		}else {
			servers[0].setHandler(handlerCollection);
			if (servers[1]!=null) {
				servers[1].setHandler(handlerCollection);
			}
		}
		
        Configuration.ClassList classlist = Configuration.ClassList.setServerDefault( servers[0] );
        classlist.addBefore( "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", 
                             "org.eclipse.jetty.annotations.AnnotationConfiguration" );
		
        try {
			// servers[1] starts first: its handler collection holds the redirector too, so the
			// redirector runs on servers[1]'s thread pool, which must already be running.
			if (servers[1]!=null) {
				servers[1].start();
			}
			servers[0].start();
			if (args.length < 1) {
				initDebugServer();
			}
			// The connector thread starts only after both servers are running.
			initEclipseConnector();
			// join blocks until the server stops. After that, or after any startup failure, the
			// process exits with -1.
			servers[0].join();
			if (servers[1]!=null) {
				servers[1].join();
			}
		} catch (Throwable t) {
			t.printStackTrace(JettyServer.err);
		}
		System.exit(-1);
	}
	private static void initEclipseConnector() {
		Thread eclipseConnector = new Thread(new EclipseConnector());
		eclipseConnector.start();
	}
}
