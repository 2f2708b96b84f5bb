/*
 * Plays the browser extension against one real server process started for the whole class, serving
 * Shop, Core and a project Bad whose servlet class cannot be loaded. Websocket sessions opened by
 * page register under a domain, and every text they get lands in the shared received queue as
 * "domain message"; tests poll that queue with a ten-second limit. Commands reach the server
 * through the Harness's IDE socket, and lines meant for the IDE are read back from fromServer.
 * HTTP checks go to port 80 through Harness.get with a chosen Host header.
 */
package com.teldevan.jettyconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.*;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The browser extension's side, played by a websocket client and HTTP requests. */
class BrowserExtensionTest {
	static final String EXTENSION = "jettyconnector.dev.example";
	/**
	 * Shared by all sessions and all tests; each entry is the session's domain, a space, then the
	 * message text.
	 */
	static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	static Harness server;
	static WebSocketClient client;

	@BeforeAll
	static void start() throws Exception {
		server = new Harness().shopAndCore("page").write("jetty.conf", "{\"forceHttps\": false, \"virtualHosts\": [{\"core\": [\"www.core.test\"]}]}");
		// Bad's web.xml loads servlet class no.Such at startup, so starting its context fails and
		// leaves the error log that failedContextStartIsLoggedWithLinks reads.
		server.project("Bad", "").write("Bad/WebContent/WEB-INF/web.xml", "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
			+ "<servlet><servlet-name>x</servlet-name><servlet-class>no.Such</servlet-class><load-on-startup>1</load-on-startup></servlet></web-app>");
		// The extension folder is the author's fixed path, relative to the working directory here.
		Path workDir = Files.createTempDirectory("work");
		Path content = Files.createDirectories(workDir.resolve("c:/+Dev.User/Xjfw-DevEnv/workspace/JettyServerPlugin/content"));
		for (String file : new String[] { "updates.json", "Redirector-0.1.war" }) {
			Files.copy(Harness.BUNDLE.resolve("content/" + file), content.resolve(file));
		}
		// Waits only for the console line about Bad, the last name in the command.
		server.start(workDir).send("addContext:Shop;Core;Bad", "Adding context:Bad");
		HttpClient http = new HttpClient();
		http.setSocketAddressResolver((host, port, promise) -> promise.succeeded(List.of(new InetSocketAddress("127.0.0.1", port))));
		http.start();
		client = new WebSocketClient(http);
		client.start();
	}

	@AfterAll
	static void close() throws Exception {
		client.stop();
		server.close();
	}

	static Session page(String domain) throws Exception {
		return client.connect(new WebSocketAdapter() {
			@Override
			public void onWebSocketText(String message) {
				received.add(domain + " " + message);
			}
		}, URI.create("ws://" + EXTENSION + "/websocket/?domain=" + domain)).get(10, TimeUnit.SECONDS);
	}

	/** Requests /s of Shop, whose servlet logs "logged" for the request, and gives the request id. */
	static String loggedRequest() throws Exception {
		String answer = server.get(80, "shop.dev.devhost.example", "/s");
		// The id is the text after the response header name up to the line end; for a header line
		// ending in "requestid: 7" followed by CRLF this gives "7".
		return answer.split("teldevan.jettybrowserextension.requestid: ")[1].split("\r\n")[0];
	}

	@Test
	void redeployAndReloadReachTheProjectsPages() throws Exception {
		page("shop.dev.devhost.example");
		page("www.core.test");
		// The first message polled must be the reload for Shop's page, not for the page registered
		// for Core's domain.
		server.send("redeployContext:Shop", "Redeploy context:Shop");
		assertEquals("shop.dev.devhost.example reload", received.poll(10, TimeUnit.SECONDS));
		server.send("reloadContext:Core", "Reload clients:Core");
		assertEquals("www.core.test reload", received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void getLogAnswersTheRequestsLog() throws Exception {
		String requestId = loggedRequest();
		page("log.dev.devhost.example").getRemote().sendString("getLog:" + requestId);
		assertEquals("log.dev.devhost.example [" + requestId + "]logged", received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void openFileGoesToTheIde() throws Exception {
		page("open.dev.devhost.example").getRemote().sendString("openFile:com.x.Foo:42");
		assertEquals("openFile:com.x.Foo:42", server.fromServer.readLine());
	}

	@Test
	void allMessagesOfAContext() throws Exception {
		String requestId = loggedRequest();
		assertTrue(server.get(80, EXTENSION, "/getAllMessages?context=shop").contains("[" + requestId + "]logged"));
	}

	@Test
	void failedContextStartIsLoggedWithLinks() throws Exception {
		String log = server.get(80, EXTENSION, "/getAllMessages?context=bad");
		assertTrue(log.contains("[0]MultiException[javax.servlet.UnavailableException: Class loading error for holder x"), log);
		assertTrue(log.contains("<BR>[0]&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\tat org.eclipse.jetty.servlet.ServletHandler.initialize(<a href='javascript:"
			+ "window.postMessage({\"open\":\"org.eclipse.jetty.servlet.ServletHandler:731\"}, \"*\");'>ServletHandler.java:731</a>)"), log);
	}

	@Test
	void extensionFiles() throws Exception {
		assertTrue(server.get(80, EXTENSION, "/updates.json").endsWith("\r\n\r\n{\"addons\":{}}\n"));
		assertTrue(server.get(80, EXTENSION, "/Redirector-0.1.war").contains("\r\n\r\nPK"));
		// A missing file and a path under content/ both get the fallback body ending in XXX.
		assertTrue(server.get(80, EXTENSION, "/missing.json").endsWith("XXX\n"));
		assertTrue(server.get(80, EXTENSION, "/content/updates.json").endsWith("XXX\n"));
	}
}
