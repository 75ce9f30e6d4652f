/*
 * Starts the application once per JVM for tests. The first port call replaces the copied webapp,
 * boots the server and starts Tomcat. Every request goes through port, so whichever test runs
 * first triggers the start.
 */
package dravedor.erp;

import dravedor.erp.framework.core.ErpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.catalina.startup.Tomcat;

/** Boots a copy of src/main/webapp once per JVM, on an in-memory H2 database and a free port, and calls it over HTTP. */
public final class TestServer {
	public static final File CONTAINER = new File("target/test-webapp").getAbsoluteFile();
	private static int port;

	public static synchronized int port() {
		// Zero means not started. synchronized lets only one of several concurrent first callers
		// do the start.
		if (port == 0) {
			try {
				FileUtils.deleteDirectory(CONTAINER);
				FileUtils.copyDirectory(new File("src/main/webapp"), CONTAINER);
				// Set before booting so the server reads it. DB_CLOSE_DELAY=-1 keeps the in-memory
				// database alive after its last connection closes.
				System.setProperty("dataArea.url", "jdbc:h2:mem:erp_test;DB_CLOSE_DELAY=-1");
				ErpServer.boot(CONTAINER.getPath());
				// Port 0 lets the system pick a free port, which is read back from the connector.
				Tomcat tomcat = ErpServer.startTomcat(0);
				port = tomcat.getConnector().getLocalPort();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return port;
	}

	/** An answer: status, body and the Set-Cookie header. */
	public static final class Answer {
		public final int status;
		public final String body;
		public final String cookie;

		Answer(int status, String body, String cookie) {
			this.status = status;
			this.body = body;
			this.cookie = cookie;
		}
	}

	public static Answer post(String path, String body, Map<String, String> headers) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
			connection.setRequestMethod("POST");
			headers.forEach(connection::setRequestProperty);
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// HttpURLConnection throws from getInputStream for error statuses, so those bodies
			// come from getErrorStream. That stream may be null, which gives an empty body.
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				return new Answer(status, in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8), connection.getHeaderField("Set-Cookie"));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Logs admin in and answers the session token. */
	public static String login() {
		String cookie = post("/service/UserSessionService/login", "[\"admin\",\"admin\",{\"browserInfo\":\"test\"},\"default\"]", Collections.emptyMap()).cookie;
		// Takes the text between the X-Access-Token= prefix and the first semicolon, e.g.
		// X-Access-Token=abc; Path=/ gives abc.
		return cookie.substring("X-Access-Token=".length(), cookie.indexOf(';'));
	}
}
