/*
 * Each test starts its own server with the workspace folder as working directory and closes it
 * through try-with-resources. The first test builds jetty.jks with certificates for Shop's host,
 * for a host no project serves and for one already expired, then checks how port 80 redirects or
 * explains each host; the second runs without any keystore.
 */
package com.teldevan.jettyconnector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The default configuration: projects on 443, the Redirector on port 80 and behind them. */
class HttpsTest {
	static final String SHOP = "shop.dev.devhost.example";

	@Test
	void redirectorSendsCertifiedHostsToHttpsAndTellsWhatIsMissing() throws Exception {
		try (Harness server = new Harness().shopAndCore("secure")) {
			server.certificate(SHOP, "").certificate("none.dev.devhost.example", "");
			// -startdate -3d with -validity 1 gives a certificate whose validity ended two days
			// before the test.
			server.certificate("old.dev.devhost.example", " -startdate -3d -validity 1");
			server.start(server.ws);
			String redirect = "Location: https://shop.dev.devhost.example/a.html";
			// The redirect keeps the query string and is given before any context has been added.
			assertTrue(server.get(80, SHOP, "/a.html?x=1").contains(redirect + "?x=1"));
			server.send("addContext:Shop;Core", "Adding context:Core");
			assertTrue(server.get(80, SHOP, "/a.html").contains(redirect));
			assertTrue(server.get(443, SHOP, "/a.html").endsWith("hello"));
			String none = server.get(443, "none.dev.devhost.example", "/a.html");
			// A host with a certificate but no context gets a 404 that names the host.
			assertTrue(none.startsWith("HTTP/1.1 404") && none.endsWith("No context handles none.dev.devhost.example"), none);
			assertTrue(server.get(80, "old.dev.devhost.example", "/").contains("<p>certificate found, but expired</p>"));
			assertTrue(server.get(80, "new.dev.devhost.example", "/").contains("<p>new.dev.devhost.example not found in keystore</p>"));
		}
	}

	/** Without a keystore the projects are served on port 80 too, beside the Redirector. */
	@Test
	void withoutKeystoreTheRedirectorPageShowsHowToAddOne() throws Exception {
		try (Harness server = new Harness().project("Shop", "").write("Shop/WebContent/a.html", "hello")) {
			String page = server.start(server.ws).get(80, SHOP, "/");
			assertTrue(page.contains("<p>keystore not found</p>") && page.contains("-alias shop.dev.devhost.example"), page);
			assertTrue(page.contains(server.ws + "/jetty.jks\" -storepass KEYSTORE_PASSWORD"), page);
			server.send("addContext:Shop", "Adding context:Shop");
			assertTrue(server.get(80, SHOP, "/a.html").endsWith("hello"));
		}
	}
}
