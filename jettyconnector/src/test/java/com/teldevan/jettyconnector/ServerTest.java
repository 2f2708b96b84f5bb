/*
 * Runs the server program through one ordered sequence on port 80 with forceHttps off: it adds the
 * Shop and Core contexts, redeploys Shop with a changed servlet, removes Shop, then closes the IDE
 * connection. The tests share one static Harness, so each relies on the contexts and process state
 * the previous test left. A final test starts its own server with webExtensionLog and stdRedirect
 * off and a virtual host for shop.
 */
package com.teldevan.jettyconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The server program on port 80 ("forceHttps": false): the IDE's commands, the shutdown, jetty.conf. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
	static final String SHOP = "shop.dev.devhost.example";
	/**
	 * Shared by tests 1 to 4, so running one of them alone or out of order breaks its
	 * expectations.
	 */
	static Harness server;

	@BeforeAll
	static void start() throws Exception {
		server = new Harness().shopAndCore("first").write("jetty.conf", "{\"forceHttps\": false}");
		server.start(server.ws);
		// Both contexts go in one command, and the expected reply names Core, the last of the two.
		server.send("addContext:Shop;Core", "Adding context:Core");
	}

	@AfterAll
	static void close() throws Exception {
		server.close();
	}

	@Test
	@Order(1)
	void addedProjectServesItsFilesClassesAndJsp() throws Exception {
		String page = server.get(80, SHOP, "/a.html");
		assertTrue(page.startsWith("HTTP/1.1 200") && page.endsWith("hello"), page);
		assertTrue(page.contains("teldevan.jettybrowserextension.requestid: "), page);
		assertTrue(server.get(80, SHOP, "/core.html").endsWith("core page"));
		// The reply joins the servlet's name with the Core part, so "first:core" shows Shop's
		// servlet reaching Core.
		assertTrue(server.get(80, SHOP, "/s").endsWith("first:core"));
		assertTrue(server.get(80, SHOP, "/b.jsp").trim().endsWith("42"));
		// stdRedirect is on: the servlet's System.out write is reported with its stack.
		assertTrue(server.log().contains("Warning! System write called!\njava.base/java.lang.Thread.getStackTrace"), server.log());
	}

	@Test
	@Order(2)
	void redeployedProjectAnswersWithItsNewClass() throws Exception {
		// Replaces the servlet with "second" so the redeploy can be seen in the reply to /s.
		server.servlet("second");
		server.send("redeployContext:Shop", "Redeploy context:Shop");
		assertTrue(server.get(80, SHOP, "/s").endsWith("second:core"));
	}

	@Test
	@Order(3)
	void removedProjectIsNoLongerServed() throws Exception {
		server.send("removeContext:Shop", "Removing context:Shop");
		// Pauses half a second after the removal reply before checking that Shop no longer serves.
		Thread.sleep(500);
		assertFalse(server.get(80, SHOP, "/a.html").endsWith("hello"));
		// Core must still answer on its own host after Shop is removed.
		assertTrue(server.get(80, "core.dev.devhost.example", "/core.html").endsWith("core page"));
	}

	@Test
	@Order(4)
	void closedIdeConnectionStopsTheProgram() throws Exception {
		assertTrue(server.stop());
		// Both conditions must hold: stop() returns true and the process exits with code 255.
		assertEquals(255, server.process.exitValue());
	}

	/** Runs after the shutdown, on a server of its own. */
	@Test
	@Order(5)
	void switchedOffFlagsAndVirtualHosts() throws Exception {
		try (Harness server = new Harness().shopAndCore("virtual")) {
			server.write("jetty.conf", "{\"forceHttps\": false, \"webExtensionLog\": false, \"stdRedirect\": false, \"virtualHosts\": [{\"shop\": [\"www.shop.test\"]}]}");
			server.start(server.ws).send("addContext:Shop", "Adding context:Shop");
			String page = server.get(80, "www.shop.test", "/s");
			assertTrue(page.endsWith("virtual:core"), page);
			assertFalse(page.contains("teldevan.jettybrowserextension.requestid"));
			// With a virtual host set for shop, the dev host name no longer serves Shop's page.
			assertFalse(server.get(80, "shop.dev.devhost.example", "/a.html").endsWith("hello"));
			// With stdRedirect off, the servlet's plain output line appears in the log without the
			// warning.
			assertTrue(server.log().contains("\nstray\n"));
			assertFalse(server.log().contains("Warning! System write called!"));
		}
	}
}
