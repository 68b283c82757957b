package com.fenvotix.veraconnect;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

// The saved logins and the Vera IDs found for each are read back at the next start
public class VeraConnectionTest {
	@Test
	public void LoginsAndVeraIDsSurviveARestart() {
		new File("ConciergeServer.properties").delete();
		try {
			// A new VeraConnection reads the saved properties, so the second instance stands for a
			// restart.
			VeraConnection vc = new VeraConnection();
			vc.AddCredential(VeraConnection.UI5, "home", "", false);	// an empty password ends the saved text
			vc.UpdateVeraIDs(vc.GetCredentials().get(0), Arrays.asList("UI5-35101234"));
			vc.UpdateCredential(0, VeraConnection.UI5, "house", "", false);
			VeraConnection restarted = new VeraConnection();
			// The update replaced the login in place: only the new name is listed, and the Vera ID
			// found earlier is kept.
			assertEquals("[UI5 - house]", restarted.GetCredentials().toString());
			assertEquals(Arrays.asList("UI5-35101234"), restarted.GetVeraIDs());
		} finally {
			new File("ConciergeServer.properties").delete();
		}
	}
}
