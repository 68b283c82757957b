/*
 * Starts a VeraStub on a free port and gives it the plug-in version, server and startup code, then
 * serves ConciergeServer on two free ports and logs in with a Direct credential whose name is the
 * stub's address and whose password is its port. Start then waits until /Query?Discovered lists
 * the serial, so every test finds the channel ready. Tests call the HTTP endpoints and poll the
 * stub's recorded actions through Wait. The fixed name order is relied on: ConfigurationCalls adds
 * user u1 before CustomizeRoundTrip uses it, and the PIN 4321 that CustomizeRoundTrip saves is the
 * one EveryAction expects in the disarm. Clean runs both before and after the class.
 */
package com.fenvotix.conciergeserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.vera.VeraStub;

// Logins, the configuration and customization calls, voice actions, smart home SYNC, dialog entities and static files
// through the server's container, with a Direct login to the Vera stand-in on a free port
@FixMethodOrder(MethodSorters.NAME_ASCENDING)	// in this order: ConfigurationCalls adds user u1, CustomizeRoundTrip a PIN and a status text
public class ConciergeServerTest {
	/**
	 * The serial the tests address this Vera by; the Vera's own serial, 35101234, appears in the
	 * /Query?Cloud reply.
	 */
	private static final String SERIAL = "ct-35101234";
	private static final String SW = "urn:upnp-org:serviceId:SwitchPower1";
	/**
	 * The quote and backslash must be escaped in the replies; ConfigurationCalls checks that the
	 * password comes back unchanged.
	 */
	private static final String PW = "p\"w\\";	// the page password, quoted in the replies
	private static VeraStub sVera;
	private static int sPort;

	@BeforeClass
	public static void Start() throws Exception {
		Clean();
		CSProperties.setStringProperty("Host", "127.0.0.1");
		CSProperties.setStringProperty("BroadlinkAddress", "127.0.0.1");
		System.setProperty("vera.wait", "300");
		sVera = VeraStub.start(0, -1);
		// the plug-in is in place already (VeraSoftwareUpgradeTest covers its upload), so the channel goes on to lu_status2 at once
		sVera.set(1, "urn:rts-services-com:serviceId:vcs", "Version", ConciergeServer.sVersion);
		sVera.set(1, "urn:rts-services-com:serviceId:vcs", "Server", "127.0.0.1");
		Fetch("http://127.0.0.1:" + sVera.mHttpPort + "/port_3480/data_request?id=lu_action&action=ModifyUserData&inUserData="
				+ Enc("{\"StartupCode\":\"require('ConciergeServer')\"}"));
		int https;
		// Two ServerSockets on port 0 supply two free ports; they close at the end of the try, so
		// Serve can bind them.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			sPort = a.getLocalPort();
			https = b.getLocalPort();
		}
		ConciergeServer.Serve(https, sPort);
		VeraService.Get().Start();
		// A Direct credential carries the host as its Name and the stub's HTTP port as its
		// Password.
		Get("/Update?Password=" + Enc(PW) + "&UpdateData=" + Enc("[{\"Name\":\"127.0.0.1\",\"Password\":\"" + sVera.mHttpPort + "\",\"Type\":\"Direct\"}]"));
		Wait(() -> Get("/Query?Discovered"), SERIAL);
	}

	@AfterClass
	public static void Stop() throws Exception {
		VeraService.Get().Stop();
		sVera.stop();
		Clean();
	}

	private static void Clean() {
		// Matches ConciergeServer.properties, ConciergeServer.log, every VeraDatabase- cache file
		// and note.txt in the working directory.
		for (File f : new File(".").listFiles())
			if (f.getName().matches("ConciergeServer\\.(properties|log)|VeraDatabase-.*|note\\.txt"))
				f.delete();
	}

	private static String Enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static HttpURLConnection Open(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + sPort + path).openConnection();
	}

	private static String Fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream is = c.getInputStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		}
	}

	private static String Get(String path) throws Exception {
		return Fetch("http://127.0.0.1:" + sPort + path);
	}

	private static String Action(String user, String action, String params) throws Exception {
		return Get("/Action?Serial=" + SERIAL + "&User=" + user + "&Action=" + action + "&Parameters=" + Enc(params));
	}

	// What the customization page posts when a user's changes are saved
	private static void Customize(JSONObject c) throws Exception {
		// The JSON is posted as the request body; getResponseCode sends it and reads the status.
		HttpURLConnection con = Open("/Customize?Serial=" + SERIAL);
		con.setDoOutput(true);
		con.getOutputStream().write(c.toString().getBytes("UTF-8"));
		assertEquals(200, con.getResponseCode());
	}

	private static String Sync(String user) throws Exception {
		return Get("/SmartHome?Serial=" + SERIAL + "&User=" + user + "&Intent=SYNC");
	}

	/**
	 * Calls get up to 100 times at 100 ms until its result contains text, and uses the last result
	 * as the failure message.
	 */
	private static void Wait(Callable<String> get, String text) throws Exception {
		String last = "";
		for (int i = 0; i < 100 && !last.contains(text); i++, Thread.sleep(100))
			last = get.call();
		assertTrue(last, last.contains(text));
	}

	@Test
	public void ChannelFollowsTheVera() throws Exception {
		String status = "{\"MyStatus\":[\"Switch:Living Room Lamp\"],\"MyRoom\":[]}";
		assertEquals("Living Room Lamp is off", Action("", "StatusAction", status));
		assertTrue(Get("/Query?Discovered").contains("\"IPAddress\": \"127.0.0.1:" + sVera.mHttpPort + "\""));
		// The Vera's state changes only in the stub; Poke prompts the server to pick it up, and
		// Wait allows for the delay.
		sVera.set(2, SW, "Status", "1");
		VeraService.Poke();
		Wait(() -> Action("", "StatusAction", status), "Living Room Lamp is on");
	}

	@Test
	public void StaticFilesAndLog() throws Exception {
		Files.write(Paths.get("note.txt"), "hello".getBytes());
		assertEquals("hello", Get("/note.txt"));
		// Naming the log file lets it be fetched as a static file containing the marker just
		// logged.
		ConciergeServer.sLogFile = "ConciergeServer.log";
		PersistLog.i("Test", "marker");
		assertTrue(Get("/ConciergeServer.log").contains("I:Test:marker"));
		assertEquals(404, Open("/nothing.txt").getResponseCode());
		// An unknown file gives 404, while a speech request with an unknown key gives 500.
		assertEquals(500, Open("/speech?key=none").getResponseCode());
	}

	@Test
	public void ConfigurationCalls() throws Exception {
		assertTrue(Get("/").contains("/Query?Config"));
		// without the page password the logins and settings are neither read nor changed
		for (String refused : new String[] { "/Query?Cloud=", "/Query?Cloud2=" + Enc("{\"u2\":\"two@example.com\"}"), "/UpdateAutoUpdate?AutoRestartTime=4:44", "/UpdateSoftware", "/Update?UpdateData=[]" })
			assertEquals(refused, 403, Open(refused).getResponseCode());
		JSONObject config = new JSONObject(Get("/Query?Config&Password=" + Enc(PW)));
		assertTrue(!config.getBoolean("PWRequired") && config.getString("PW").equals(PW) && config.getJSONArray("Credentials").getJSONObject(0).getString("Type").equals("Direct"));
		// A wrong password still gets a config reply, which reports that a password is required.
		assertTrue(Get("/Query?Config&Password=wrong").contains("\"PWRequired\": true"));
		assertTrue(Get("/Query?Cloud=&Password=" + Enc(PW)).contains("\"SerialNumber\": \"35101234\", \"VeraAccount\": \"127.0.0.1\", \"AccessToken\": \"" + sVera.mHttpPort + "\", \"LoginMode\": \"Direct\""));
		// Saves the user mapping for u1; /Query?Custom then lists u1 but not u2, whose earlier
		// request was refused.
		assertEquals("\"OK\"", Get("/Query?Cloud2=" + Enc("{\"u1\":\"one@example.com\"}") + "&Password=" + Enc(PW)));
		String custom = Get("/Query?Custom=" + SERIAL);
		assertTrue(custom.contains("\"User\":\"one@example.com\"") && !custom.contains("two@example.com"));
		assertEquals("OK", Get("/UpdateAutoUpdate?AutoRestart=on&AutoRestartTime=3:15&Password=" + Enc(PW)));
		assertEquals("3:15", CSProperties.getStringProperty("RestartTime"));
		assertEquals("OK", Get("/UpdateSoftware?Password=" + Enc(PW)));
		assertEquals("{\"Result\":\"Invalid\"}", Get("/License?Serial=" + SERIAL + "&License=0123-4567"));
	}

	@Test
	public void CustomizeRoundTrip() throws Exception {
		// An empty Update applies the changes to the default user, the first Users entry; later
		// "u1" targets that user, who is then at index 1.
		JSONObject c = new JSONObject(Get("/Query?Custom=" + SERIAL)).put("Update", "");
		JSONObject user = c.getJSONArray("Users").getJSONObject(0);	// the default user
		for (Object d : user.getJSONArray("Devices")) {
			JSONObject dev = (JSONObject) d;
			// Ignore is set to true only for Living Room Lamp and to false for every other device,
			// so SYNC must drop -Switch-2.
			dev.put("Ignore", dev.getString("Name").equals("Living Room Lamp"));
			if (dev.getString("Name").equals("Kitchen Light"))
				dev.getJSONArray("Aliases").put("cooking light");
		}
		for (Object o : user.getJSONArray("Status"))
			if (((JSONObject) o).getString("Class").equals("Switch"))
				((JSONObject) o).put("Current", "{Name} shows {Status|0:dark;1:light}");
		user.getJSONObject("Codes").put("9", "4321");
		// An empty answer and one containing ";" and ":" are saved, to check below that they come
		// back unchanged.
		user.getJSONObject("Questions").put("Pet", "").put("Door", "a;b:c");
		Customize(c);
		String sync = Sync("");
		assertFalse(sync.contains("-Switch-2\""));
		assertTrue(sync.contains("\"nicknames\":[\"cooking light\"]"));
		// a user with nothing of its own falls back to the default user
		assertFalse(Sync("u1").contains("-Switch-2\""));
		assertEquals("Living Room Lamp shows light", Action("u1", "StatusAction", "{\"MyStatus\":[\"Switch:Living Room Lamp\"],\"MyRoom\":[]}"));
		// a disarm sends the user's own PIN, and the default user's while the user has none
		Callable<String> last = () -> sVera.actions().isEmpty() ? "" : sVera.actions().get(sVera.actions().size() - 1);
		String disarm = "{\"MyPartition\":\"Partition:House Alarm\",\"CmdPartition\":\"Disarm\"}";
		Action("u1", "PartitionAction", disarm);
		Wait(last, "State=Disarmed&PINCode=4321");
		c = new JSONObject(Get("/Query?Custom=" + SERIAL)).put("Update", "u1");
		JSONObject questions = c.getJSONArray("Users").getJSONObject(0).getJSONObject("Questions");
		assertTrue(questions.toString(), questions.getString("Pet").isEmpty() && questions.getString("Door").equals("a;b:c"));
		c.getJSONArray("Users").getJSONObject(1).getJSONObject("Codes").put("9", "5678");
		Customize(c);
		Action("u1", "PartitionAction", disarm);
		Wait(last, "State=Disarmed&PINCode=5678");
	}

	@Test
	public void EveryAction() throws Exception {
		String[][] cases = {
				{ "SwitchAction", "{\"MySwitch\":[\"Switch:Living Room Lamp\"],\"MyRoom\":[],\"CmdSwitch\":\"Off\"}", "DeviceNum=2&serviceId=" + SW + "&action=SetTarget&newTargetValue=0" },
				// the multi-switch itself has no Status, only its buttons
				{ "SwitchAction", "{\"MySwitch\":[\"MultiSwitch:Porch Switches\"],\"MyRoom\":[],\"CmdSwitch\":\"Flip\"}", "DeviceNum=10&serviceId=urn:dcineco-com:serviceId:MSwitch1&action=SetStatus0&newStatus0=0" },
				{ "DimmerAction", "{\"MyDimmer\":[\"all\"],\"MyRoom\":[\"Room:Kitchen\"],\"DimmerLevel\":\"Low\"}", "DeviceNum=3&serviceId=urn:upnp-org:serviceId:Dimming1&action=SetLoadLevelTarget&newLoadlevelTarget=33" },
				{ "EnableAction", "{\"MyEnable\":[\"SecuritySensor:Hall Motion\"],\"MyRoom\":[],\"CmdEnable\":\"Arm\"}", "DeviceNum=8&serviceId=urn:micasaverde-com:serviceId:SecuritySensor1&action=SetArmed&newArmedValue=1" },
				{ "LockAction", "{\"MyLock\":[\"all\"],\"CmdLock\":\"Unlock\"}", "DeviceNum=5&serviceId=urn:micasaverde-com:serviceId:DoorLock1&action=SetTarget&newTargetValue=0" },
				{ "PartitionAction", "{\"MyPartition\":\"Partition:House Alarm\",\"CmdPartition\":\"Disarm\"}", "action=RequestArmMode&State=Disarmed&PINCode=4321" },
				{ "SceneAction", "{\"MyScene\":\"Scene:Movie Time\"}", "action=RunScene&SceneNum=2" },
				{ "ThermostatAction", "{\"MyThermostat\":\"Thermostat:Hall Thermostat\",\"CmdThermostat\":\"FanOn\"}", "DeviceNum=6&serviceId=urn:upnp-org:serviceId:HVAC_FanOperatingMode1&action=SetMode&NewMode=ContinuousOn" },
				{ "AnnounceAction", "{\"MyGoogleHome\":[\"all\"],\"Text\":\"Hi\"}", "" } };	// no cast device here: CloudJobsTest announces
		// Counting the actions first lets Wait search only those this test adds.
		int from = sVera.actions().size();
		for (String[] c : cases)
			assertEquals(c[0], "", Action("", c[0], c[1]));
		for (String[] c : cases)
			Wait(() -> String.join("\n", sVera.actions().subList(from, sVera.actions().size())), c[2]);
		// After FanOn, ActiveAction lists Hall Thermostat as active.
		assertTrue(Action("", "ActiveAction", "{}").contains("thermostats is active:Hall Thermostat."));
	}

	@Test
	public void SmartHomeSync() throws Exception {
		String sync = Sync("");
		assertTrue(sync, sync.contains("{\"id\":\"" + SERIAL + "-Dimmer-3\",\"type\":\"action.devices.types.LIGHT\""));
		assertTrue(sync, sync.contains("{\"id\":\"" + SERIAL + "-Lock-5\",\"type\":\"action.devices.types.LOCK\""));
		assertTrue(sync, sync.contains("{\"id\":\"" + SERIAL + "-Scene-2\",\"type\":\"action.devices.types.SCENE\""));
	}

	@Test
	public void PayloadAndRemote() throws Exception {
		HttpURLConnection c = Open("/Payload?Serial=" + SERIAL);
		// The PayloadID header must equal the DataVersion stored for the Direct connection.
		assertEquals(CSProperties.getStringProperty("Direct-35101234-DataVersion"), c.getHeaderField("PayloadID"));
		assertTrue(new String(c.getInputStream().readAllBytes()).contains("{\"name\":\"MyThermostat\",\"entries\":[{\"value\":\"Thermostat:Hall Thermostat\""));
		// After a folder is saved, /Remote?Remote=TV returns its command names as entity values
		// such as "RemoteCommand:Power".
		Get("/Broadlink?Cmd=Save&Folders=" + Enc("[{\"Name\":\"TV\",\"Commands\":[{\"Name\":\"Power\",\"Type\":\"IR\",\"Code\":\"2600\"}]}]"));
		assertEquals("[{\"name\":\"MyRemoteCommand\",\"entries\":[{\"value\":\"RemoteCommand:Power\",\"synonyms\":[\"Power\"]}]}]", Get("/Remote?Remote=TV"));
	}
}
