package com.fenvotix.conciergeserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvotix.veraconnect.VeraConnection;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

import stubs.vera.VeraStub;

// Offline mode: a start with a user-data JSON file while the saved Direct login reaches no Vera
public class OfflineTest {
	/**
	 * These files are deleted before and after the run, so the start reads no saved login, no
	 * saved database and no older user-data file.
	 */
	private static final String[] FILES = { "ConciergeServer.properties", "VeraDatabase-Direct-35101234", "userdata.json" };

	@Test
	public void OfflineFromUserDataFile() throws Exception {
		for (String f : FILES)
			new File(f).delete();
		int http, https, none;
		// The ports come from sockets bound to port 0 and then closed. The third stays unused, so
		// the local login points at a port where no Vera answers.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
			http = a.getLocalPort();
			https = b.getLocalPort();
			none = c.getLocalPort();
		}
		try (InputStream is = VeraStub.class.getResourceAsStream("/user_data.json")) {	// saved as the Vera gives it
			// The Vera's user data is saved with DataVersion and LoadTime added. The loop below
			// waits for this connection's LoadTime property.
			Files.write(Paths.get("userdata.json"), new JSONObject(new String(is.readAllBytes())).put("DataVersion", 5).put("LoadTime", 7).toString().getBytes());
		}
		try {
			VeraConnection.Get().AddCredential(VeraConnection.LOCAL, "127.0.0.1", "" + none, false);
			ConciergeServer.sJsonFile = "userdata.json";
			ConciergeServer.Serve(https, http);
			VeraService.Get().Start();
			String base = "http://127.0.0.1:" + http;
			String found = "";
			// This polls up to 50 times, 100 ms apart (about 5 s), until LoadTime is set and
			// Discovered lists the serial.
			for (int i = 0; i < 50 && (CSProperties.getStringProperty("Direct-35101234-LoadTime") == null || !found.contains("ct-35101234")); i++, Thread.sleep(100))
				found = new String(new URL(base + "/Query?Discovered").openStream().readAllBytes());
			assertTrue(found, found.contains("\"SerialNumber\": \"ct-35101234\""));
			String params = URLEncoder.encode("{\"MyStatus\":[\"Lock:Front Door Lock\"],\"MyRoom\":[]}", "UTF-8");
			assertEquals("Front Door Lock is locked", new String(new URL(base + "/Action?Serial=ct-35101234&Action=StatusAction&Parameters=" + params).openStream().readAllBytes()));
			// the channel reads no status offline: Stop ends it at once all the same
			VeraService.Get().Stop();
			assertEquals(0, VeraService.ActiveVeraChannels());
		} finally {
			for (String f : FILES)
				new File(f).delete();
		}
	}
}
