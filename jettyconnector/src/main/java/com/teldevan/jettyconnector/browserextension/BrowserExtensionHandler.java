/*
 * Runs the WebSocket endpoint for browser-extension connections and holds the shared log buffers.
 * Each connection gets one BrowserExtensionSocket, filed under a context name worked out from its
 * "domain" query parameter; sendReload pushes "reload" to every socket filed under a context. Two
 * static maps collect HTML log text, one per request id and one per context, with lines joined by
 * "<BR>". BrowserExtensionServlet and BrowserExtensionSocket read these maps.
 * logContextStartThrowable turns a stack trace into context log lines.
 */
package com.teldevan.jettyconnector.browserextension;

import com.teldevan.jettyconnector.JettyServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class BrowserExtensionHandler extends WebSocketServlet implements WebSocketCreator {
	
	/**
	 * Maps a context name to its open sockets; every read and write synchronizes on this map, and
	 * lists are created lazily in createWebSocket.
	 */
	private static Map<String, List<BrowserExtensionSocket> > sockets = new HashMap<String, List<BrowserExtensionSocket> >();
	
	/**
	 * Request id to accumulated HTML log text, with each line prefixed "[id]".
	 */
	public static Map<Long, String> messages = new ConcurrentHashMap<Long, String>();
	/**
	 * Context name to accumulated HTML log text, with each line prefixed "[0]"; a null value means
	 * the buffer was cleared.
	 */
	public static Map<String, String> contextMessages = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * The name is lowercased before lookup, and an unknown name does nothing; sockets whose send
	 * throws WebSocketException are collected and removed after the loop, because removing during
	 * the for-each would throw ConcurrentModificationException.
	 */
	public static void sendReload(String name) throws Exception {
		synchronized (sockets) {
			List<BrowserExtensionSocket> websockets = sockets.get(name.toLowerCase());
			if (websockets != null) {
				List<BrowserExtensionSocket> removeWebsockets = new LinkedList<BrowserExtensionSocket>();
				for (BrowserExtensionSocket websocket: websockets) {
					try {
						websocket.session.getRemote().sendString("reload");
					} catch (WebSocketException e) {
						removeWebsockets.add(websocket);
					}
				}
				if (removeWebsockets.size() > 0) {
					for (BrowserExtensionSocket websocket: removeWebsockets) {
						websockets.remove(websocket);
					}
				}
			}
		}
	}
	
	public void configure(WebSocketServletFactory factory) {
		// Registers this object as creator, so createWebSocket runs for every upgrade request.
		factory.setCreator(this);
    }
	
	@Override
	public Object createWebSocket(ServletUpgradeRequest request, ServletUpgradeResponse response) {
		// The domain becomes the first virtual-host context whose host collection contains it; if
		// none does, the ".dev.devhost.example" suffix is stripped, so "shop.dev.devhost.example"
		// becomes "shop", and any other domain is used verbatim.
		String requestDomain = request.getParameterMap().get("domain").get(0);
		Set<String> virtualContexts = JettyServer.virtualHosts.keySet();
		boolean found = false;
		for (String context: virtualContexts) {
			if (JettyServer.virtualHosts.get(context).contains(requestDomain)) {
				requestDomain = context;
				found = true;
				break;
			}
		}
		if (!found && requestDomain.endsWith(".dev.devhost.example"))
			requestDomain = requestDomain.substring(0, requestDomain.length() - ".dev.devhost.example".length());
		BrowserExtensionSocket socket = new BrowserExtensionSocket();
		// Gets or creates the list for the context and stores it back, so later sendReload calls
		// reach this socket.
		synchronized (sockets) {
			List<BrowserExtensionSocket> websockets = sockets.get(requestDomain);
			if (websockets == null) {
				websockets = new LinkedList<BrowserExtensionSocket>();
			}
			websockets.add(socket);
			sockets.put(requestDomain, websockets);
		}
		return socket;
	}
	
	/**
	 * Appends to the request's buffer; for id 5, lines "a" then "b" give "[5]a<BR>[5]b".
	 */
	public static void logLine(long requestId, String line) {
		String message = messages.get(requestId);
		if (message == null) {
			message = "[" + requestId + "]" + line;
		} else {
			message += "<BR>[" + requestId + "]" + line;
		}
		messages.put(requestId, message);
	}
	
	public static void logLine(String context, String line) {
		String message = contextMessages.get(context);
		// A null line clears the context's buffer instead of appending.
		if (line == null) {
			if (message != null)
				contextMessages.put(context, null);
			return;
		}
		if (message == null) {
			message = "[0]" + line;
		} else {
			message += "<BR>[0]" + line;
		}
		contextMessages.put(context, message);
	}
	
	public static void logContextStartThrowable(String context, Throwable e) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		// Splits on both CRLF and LF line ends.
		String[] lines = stringWriter.toString().split("\r?\n");
		for (String line: lines) {
			if (line.trim().startsWith("at ")) {
				// For the frame "\tat com.x.Foo.bar(Foo.java:12)": fileName is "Foo.java:12"
				// (trailing ")" dropped), fileClass is the text from index 4, past the
				// four-character "\tat " prefix, up to the last '.', giving "com.x.Foo", and
				// lineNumber is "12".
				int fileNameStart = line.indexOf("(") + 1;
				String fileName = line.substring(fileNameStart, line.length() - 1);
				String fileClass = line
					.substring(0, fileNameStart)
					.substring(4, line.substring(0, fileNameStart).lastIndexOf('.'));
				String lineNumber = fileName.substring(fileName.indexOf(":") + 1);
				// The link posts {"open":"com.x.Foo:12"} to the page's window through
				// window.postMessage.
				logLine(context, "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
					+ line.substring(0, fileNameStart)
					+ "<a href='javascript:window.postMessage({\"open\":\"" + fileClass + ":" + lineNumber + "\"}, \"*\");'>"
					+ fileName + "</a>)");
			} else
				logLine(context, line);
			// Logging stops after the first Jetty frame, which is itself logged, so the container
			// frames below it are left out.
			if (line.trim().startsWith("at org.eclipse.jetty"))
				break;
		}
	}
}
