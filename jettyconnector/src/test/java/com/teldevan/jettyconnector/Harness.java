package com.teldevan.jettyconnector;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.*;
import javax.tools.ToolProvider;

/**
 * Starts the server program as the plug-in launches it, plays the IDE's side of port 50741, and
 * makes the workspace it serves.
 */
class Harness implements AutoCloseable {
	/**
	 * The server program runs from the build output, including its lib jars and content files.
	 */
	static final Path BUNDLE = Paths.get("target/classes").toAbsolutePath();
	static final String JAVA_BIN = System.getProperty("java.home") + "/bin/";
	final Path ws;
	final Path log;
	Process process;
	Socket ide;
	BufferedReader fromServer;

	Harness() throws Exception {
		ws = Files.createTempDirectory("ws");
		// The console log sits next to the workspace folder as ws + ".log", not inside it.
		log = Paths.get(ws + ".log");
	}

	Harness write(String path, String content) throws Exception {
		Path file = ws.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(UTF_8));
		return this;
	}

	/** A project whose .classpath holds the given entries, with WebContent/WEB-INF/web.xml. */
	Harness project(String name, String entries) throws Exception {
		write(name + "/.classpath", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n\t<classpathentry kind=\"src\" path=\"src\"/>\n"
			+ entries + "\t<classpathentry kind=\"output\" path=\"bin\"/>\n</classpath>\n");
		return write(name + "/WebContent/WEB-INF/web.xml", "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"/>");
	}

	/** Compiles one class for Java 8 into the project's bin, against the servlet API and Core. */
	Harness compile(String project, String className, String source) throws Exception {
		String path = project + "/src/" + className + ".java";
		write(path, source);
		// Core/bin is on the classpath so Shop's servlet can call c.Core. shopAndCore compiles
		// Core first.
		String classpath = BUNDLE + "/lib/servlet-api-3.1.jar" + File.pathSeparator + ws + "/Core/bin";
		assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", classpath, "-d", ws + "/" + project + "/bin", ws + "/" + path) == 0);
		return this;
	}

	/**
	 * Core (core.html, class c.Core) and Shop, which reference each other: a.html, b.jsp, and servlet
	 * /s that writes to System.out, logs through JettyServer.logLine and answers the text.
	 */
	Harness shopAndCore(String text) throws Exception {
		// Core and Shop name each other as source entries, "/Shop" and "/Core".
		project("Core", "\t<classpathentry kind=\"src\" path=\"/Shop\"/>\n").write("Core/WebContent/core.html", "core page");
		compile("Core", "c/Core", "package c; public class Core { public static String text() { return \"core\"; } }");
		project("Shop", "\t<classpathentry kind=\"src\" path=\"/Core\"/>\n").write("Shop/WebContent/a.html", "hello").write("Shop/WebContent/b.jsp", "<%= 6 * 7 %>");
		return servlet(text);
	}

	Harness servlet(String text) throws Exception {
		return compile("Shop", "s/S", "package s; @javax.servlet.annotation.WebServlet(\"/s\") public class S extends javax.servlet.http.HttpServlet {"
			+ " protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
			+ " System.out.println(\"stray\"); try { Class.forName(\"com.teldevan.jettyconnector.JettyServer\").getMethod(\"logLine\", int.class, String.class)"
			+ ".invoke(null, Integer.parseInt(r.getHeader(\"teldevan.jettybrowserextension.requestid\")), \"logged\"); } catch (Exception e) { }"
			+ " r.getWriter().print(\"" + text + ":\" + c.Core.text()); } }");
	}

	/** Adds a certificate for the host to the workspace's jetty.jks; extra holds more keytool options. */
	Harness certificate(String host, String extra) throws Exception {
		// This is the same password the server uses, so it can open the keystore.
		String password = JettyServer.keystorePassword;
		String command = JAVA_BIN + "keytool -genkeypair -keyalg RSA -alias " + host + " -dname CN=" + host + " -keystore " + ws + "/jetty.jks";
		// The command is split on spaces, so host and extra must not contain any.
		assertTrue(new ProcessBuilder((command + " -storepass " + password + " -keypass " + password + extra).split(" ")).inheritIO().start().waitFor() == 0);
		return this;
	}

	/** Starts JettyServer in workDir and takes its connection to the IDE. */
	Harness start(Path workDir) throws Exception {
		// The listener is opened before the launch because the server connects to 50741 as it
		// starts. accept gives up after 60 s.
		try (ServerSocket listener = new ServerSocket(50741)) {
			listener.setSoTimeout(60000);
			// stdout and stderr are merged into the log file that send and await poll.
			process = new ProcessBuilder(JAVA_BIN + "java", "-cp", BUNDLE + File.pathSeparator + BUNDLE + "/lib/*", "com.teldevan.jettyconnector.JettyServer",
				ws.toString(), BUNDLE + "/content/Redirector-0.1.war").directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
			ide = listener.accept();
		}
		fromServer = new BufferedReader(new InputStreamReader(ide.getInputStream(), UTF_8));
		return this;
	}

	String log() throws Exception {
		return new String(Files.readAllBytes(log), UTF_8);
	}

	/** Sends a command line as the IDE does and waits until the server's console shows done once more. */
	void send(String command, String done) throws Exception {
		// done is used as a regex. Example: a log containing it once splits into 2 parts. Counting
		// before sending keeps an earlier occurrence from passing as the answer.
		int before = log().split(done, -1).length;
		ide.getOutputStream().write((command + "\r\n").getBytes(UTF_8));
		await(done, before);
	}

	/** Waits until the server's console shows text at least times times. */
	void await(String text, int times) throws Exception {
		// Polls at most 600 × 100 ms = 60 s.
		for (int i = 0; i < 600 && log().split(text, -1).length <= times; i++) {
			Thread.sleep(100);
		}
		assertTrue(log().split(text, -1).length > times, text);
	}

	/** The whole answer of a GET to 127.0.0.1 (TLS with SNI on 443) with the given Host header. */
	String get(int port, String host, String path) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		if (port == 443) {
			TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
			trust.init(KeyStore.getInstance(ws.resolve("jetty.jks").toFile(), JettyServer.keystorePassword.toCharArray()));
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			// SNI carries the host so the server can pick the matching certificate. Only
			// certificates in jetty.jks are trusted.
			SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			parameters.setServerNames(List.of(new SNIHostName(host)));
			ssl.setSSLParameters(parameters);
			socket = ssl;
		}
		try (Socket open = socket) {
			// HTTP/1.0 makes the server close the connection after the answer, which lets
			// readAllBytes return.
			open.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes(UTF_8));
			return new String(open.getInputStream().readAllBytes(), UTF_8);
		}
	}

	/** Closes the IDE's connection and waits for the server program to exit. */
	boolean stop() throws Exception {
		if (ide != null) {
			ide.close();
		}
		// Closing the IDE connection lets the server program exit, which is awaited for up to 30
		// s.
		return process == null || process.waitFor(30, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws Exception {
		if (!stop()) {
			// If the program has not exited by then, it is killed.
			process.destroyForcibly().waitFor();
		}
	}
}
