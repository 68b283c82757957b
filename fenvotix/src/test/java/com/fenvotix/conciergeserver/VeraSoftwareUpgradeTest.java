package com.fenvotix.conciergeserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvotix.veraconnect.VeraConnection;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubs.vera.VeraStub;

// A first connection to a Vera without the plug-in uploads ConciergeServer.lua, sets Version and Server
// and adds the require to the startup code; once the Vera holds all that, the upgrade is not done again
public class VeraSoftwareUpgradeTest {
	private static final String CONNECTION = "Direct-35101234";	// the stand-in's PK_AccessPoint

	@Test
	public void UpgradesOnlyWhenNotUpToDate() throws Exception {
		VeraStub vera = VeraStub.start(0, -1);
		// Seeds startup code without the require, so the first connection must add it. The escaped
		// \\d arrives as a literal backslash-d, and the check below expects it kept unchanged.
		new URL("http://127.0.0.1:" + vera.mHttpPort + "/port_3480/data_request?id=lu_action&action=ModifyUserData&inUserData="
				+ URLEncoder.encode("{\"StartupCode\":\"-- Startup Lua \\\\d\\n\"}", "UTF-8")).openStream().close();
		VeraConnection vc = VeraConnection.Get();
		vc.ClearCredentials();
		// With no saved DataVersion, nothing left by an earlier run decides what is read.
		CSProperties.setStringProperty(CONNECTION + "-DataVersion", null);
		vc.AddCredential(VeraConnection.LOCAL, "127.0.0.1", "" + vera.mHttpPort, false);
		VeraService.Get().Start();
		try {
			long end = System.currentTimeMillis() + 20000;
			// Polls every 200 ms until at least two ModifyUserData actions are recorded or 20 s
			// pass.
			while (vera.actions().stream().filter(a -> a.contains("ModifyUserData")).count() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(200);
			byte[] lua;
			try (InputStream is = getClass().getResourceAsStream("/ConciergeServer.lua")) {
				lua = is.readAllBytes();
			}
			// The upload must match the bundled lua byte for byte.
			assertArrayEquals(lua, vera.upload("ConciergeServer.lua"));
			String actions = vera.actions().toString();
			assertTrue(actions, actions.contains("Variable=Version&Value=" + ConciergeServer.sVersion));
			assertTrue(actions, actions.contains("Variable=Server&Value=" + ConciergeServer.sHost));

			// The next connection reads what the Vera now holds: up to date, nothing is sent
			JSONObject data;
			try (InputStream is = new URL("http://127.0.0.1:" + vera.mHttpPort + "/port_3480/data_request?id=user_data2&output_format=json").openStream()) {
				data = new JSONObject(new String(is.readAllBytes()));
			}
			assertEquals("require(\"ConciergeServer\")\n-- Startup Lua \\d\n", data.getString("StartupCode"));
			List<String> before = vera.actions();
			// Run on what the Vera now holds, the upgrade must send nothing, so the action list
			// stays the same.
			new VeraSoftwareUpgrade(CONNECTION).Upgrade(data);
			assertEquals(before, vera.actions());
		} finally {
			// the channel waits 30 s after an upgrade: wake it so that it stops now
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals(CONNECTION))
					t.interrupt();
			vc.ClearCredentials();
			VeraService.Get().Stop();
			VeraDatabase.Clear();
			// The saved database file is removed so the next run starts without it.
			new File("VeraDatabase-" + CONNECTION).delete();
			CSProperties.setStringProperty(CONNECTION + "-DataVersion", null);
			vera.stop();
		}
	}
}
