package com.fenvotix.conciergeserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.connect.SocketConnection;

// The configuration and customization pages and the announcements' image: the server's container answers its page routes with the pages the jar ships
public class PagesTest {
	private static SocketConnection sServer;
	private static String sBase;

	@BeforeClass
	public static void Start() throws Exception {
		// The container is served on its own, with two threads. No Vera service is started.
		sServer = new SocketConnection(new ContainerServer(new ConciergeServer(), 2));
		// Port 0 lets the system pick a free port, and the bound address gives it back.
		sBase = "http://127.0.0.1:" + ((InetSocketAddress) sServer.connect(new InetSocketAddress("127.0.0.1", 0))).getPort();
	}

	@AfterClass
	public static void Stop() throws Exception {
		sServer.close();
	}

	/**
	 * This fails unless the answer is 200 with exactly this Content-Type, so a type that carries a
	 * charset would not match.
	 */
	private static byte[] Get(String path, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(sBase + path).openConnection();
		assertEquals(path, 200, c.getResponseCode());
		assertEquals(path, type, c.getContentType());
		try (InputStream is = c.getInputStream()) {
			return is.readAllBytes();
		}
	}

	@Test
	public void PageRoutesAnswer() throws Exception {
		assertTrue(new String(Get("/", "text/html")).contains("/Query?Config=&Password="));
		// the page's form of the call: the query parser drops "Config" without "=" when more follows
		assertTrue(new String(Get("/Query?Config=&Password=", "application/json")).contains("\"PWRequired\""));
		assertTrue(new String(Get("/Custom?Serial=ct-35101234", "text/html")).contains("/Customize?Serial="));
		byte[] png = Get("/VeraAlerts.png", "image/png");
		// Bytes 1 to 3 of the PNG signature spell "PNG".
		assertEquals("PNG", new String(png, 1, 3));
	}
}
