package com.teldevan.jettyconnector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** jetty.conf switches forceHttps, webExtensionLog and stdRedirect off and sets virtual hosts. */
class ConfigurationTest {

	@Test
	void switchedOffFlagsAndVirtualHosts() throws Exception {
		try (Harness server = new Harness().shopAndCore("virtual")) {
			server.write("jetty.conf", "{\"forceHttps\": false, \"webExtensionLog\": false, \"stdRedirect\": false, \"virtualHosts\": [{\"shop\": [\"www.shop.test\"]}]}");
			server.start(server.ws).send("addContext:Shop", "Adding context:Shop");
			String page = server.get(80, "www.shop.test", "/s");
			assertTrue(page.endsWith("virtual:core"), page);
			assertFalse(page.contains("teldevan.jettybrowserextension.requestid"));
			assertFalse(server.get(80, "shop.dev.devhost.example", "/a.html").endsWith("hello"));
			assertTrue(server.log().contains("\nstray\n"));
			assertFalse(server.log().contains("Warning! System write called!"));
		}
	}
}
