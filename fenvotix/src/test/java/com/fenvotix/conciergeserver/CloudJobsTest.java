/*
 * Serves the ConciergeServer container on port 8998 against a VeraStub bound to ports 80 and 443,
 * with system properties that point the update bucket, the wait and the cast devices at a
 * temporary directory; when those ports cannot be bound, Assume skips the class. Start gives the
 * Vera the plug-in version, server and startup code, logs out and starts cast discovery and the
 * Vera service. After logs out following each test, so every test logs in for itself. Commands
 * reach the Vera and the cast devices asynchronously, so tests poll the stub's actions or the
 * fetched files. Stop deletes the temp directory and restores the properties, properties file and
 * version.
 */
package com.fenvotix.conciergeserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.fenvotix.veraconnect.VeraConnection;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.connect.SocketConnection;

import stubs.vera.VeraStub;
import su.litvak.chromecast.api.v2.ChromeCast;
import su.litvak.chromecast.api.v2.ChromeCasts;

// What reaches the outside servers (stubs/vera in-process on 80/443 under the code's own host names, the cast
// stand-in), through the server's container as the page and the Vera plug-in call it: UI5/UI6 logins, SmartHome
// QUERY/EXECUTE, announcements, software update and the nightly task
public class CloudJobsTest {
	/**
	 * SERIAL is the serial the stub's Vera reports, VCS the plug-in service whose Version and
	 * Server variables Start sets, and BASE the server address on the port bound in Start.
	 */
	private static final String SERIAL = "35101234", VCS = "urn:rts-services-com:serviceId:vcs", BASE = "http://127.0.0.1:8998";
	/**
	 * The real version, kept so Stop can restore it after tests overwrite sVersion.
	 */
	private static final String VERSION = ConciergeServer.sVersion;
	private static VeraStub sVera;
	private static SocketConnection sServer;
	private static Path sDir;	// the update bucket and what the cast devices fetched
	/**
	 * Evaluated when the class loads, before any test writes properties, so Stop deletes the file
	 * only when this run created it.
	 */
	private static boolean sHadProperties = new File("ConciergeServer.properties").exists();

	@BeforeClass
	public static void Start() throws Exception {
		sDir = Files.createTempDirectory("cloudjobs");
		// The bucket lists versions 0.9, 1.1 and 1.2, and each jar file holds "jar <version>", so
		// a test can tell which version was downloaded from the file's contents.
		Path b = Files.createDirectories(sDir.resolve("updates-bucket.example/ConciergeServerVersions"));
		Files.writeString(b.resolve("Versions.json"), "[{\"Version\":\"0.9\"},{\"Version\":\"1.1\"},{\"Version\":\"1.2\"}]");
		for (String v : new String[] { "0.9", "1.1", "1.2" })
			Files.writeString(b.resolve("ConciergeServer.jar-" + v), "jar " + v);
		// Set before anything is started, so the server, the Vera service and the cast library
		// find them when they start.
		System.setProperty("vera.bucket", sDir.toString());
		System.setProperty("vera.wait", "500");
		System.setProperty("chromecast.devices", "Kitchen,Living Room");
		System.setProperty("chromecast.dir", sDir.toString());
		// Version 1.0 equals the plug-in Version given to the Vera below; the update tests pick
		// their expected jars relative to it.
		ConciergeServer.sHost = "127.0.0.1";	// told to the Vera and put in the speech URLs
		ConciergeServer.sVersion = "1.0";
		try {
			sVera = VeraStub.start(80, 443);
			sServer = new SocketConnection(new ContainerServer(new ConciergeServer(), 4));
			// A fixed port rather than a free one, because the speech URLs name 8998.
			sServer.connect(new InetSocketAddress(8998));	// the port of the speech URLs
		} catch (BindException e) {	// @AfterClass stops what started
			// Assume turns a bind failure into skipped tests rather than failed ones.
			Assume.assumeNoException("cannot serve 80/443/8998 (taken by a stand-in or server started by hand?)", e);
		}
		// the Vera already runs this plug-in version: no upgrade (and its 30 s pause) on connecting
		sVera.set(1, VCS, "Version", "1.0");
		// Matches sHost, so the Vera already names this server.
		sVera.set(1, VCS, "Server", "127.0.0.1");
		// Writes a startup code that loads the plug-in into the stub's user data, as on a Vera
		// where the plug-in is already installed.
		Get("http://127.0.0.1/port_3480/data_request?id=lu_action&action=ModifyUserData&inUserData=" + Enc("{\"StartupCode\":\"require(\\\"ConciergeServer\\\")\"}"));
		Logout();	// nothing left from an earlier run
		ChromeCasts.startDiscovery();	// as main starts: cast discovery, the Vera service
		VeraService.Get().Start();
	}

	@AfterClass
	public static void Stop() throws Exception {
		if (sServer != null)
			sServer.close();
		if (sVera != null)
			sVera.stop();
		// Reverse order deletes every file before its directory, so each directory is empty when
		// its turn comes.
		Files.walk(sDir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		for (String k : new String[] { "AutoUpdate", "AutoRestart", "RestartTime", "ReqPassword" })
			CSProperties.setStringProperty(k, null);
		if (!sHadProperties)
			new File("ConciergeServer.properties").delete();
		ConciergeServer.sVersion = VERSION;
	}

	@After
	public void After() {
		Logout();
	}

	/**
	 * Returns to a state with no login: credentials cleared, channels stopped if any run, the
	 * database cache and per-serial DataVersion properties dropped so the next login reads the
	 * Vera again, the files the update and speech tests write removed, and sVersion put back to
	 * 1.0.
	 */
	private static void Logout() {
		VeraConnection.Get().ClearCredentials();
		if (VeraService.ActiveVeraChannels() > 0)
			VeraService.Get().Stop();
		VeraDatabase.Clear();
		for (String c : new String[] { "UI5-", "UI6-" }) {
			new File("VeraDatabase-" + c + SERIAL).delete();
			CSProperties.setStringProperty(c + SERIAL + "-DataVersion", null);
		}
		for (String f : new String[] { "new.jar", "update.sh", "updated", "speech-0.mp3", "speech-1.mp3" })
			new File(f).delete();
		ConciergeServer.sVersion = "1.0";
	}

	private static String Enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static byte[] Get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream is = c.getInputStream()) {
			return is.readAllBytes();
		}
	}

	// The configuration page's /Update with one credential; the server reconnects and reads the Vera
	private static VeraDatabase Login(String Type, String Name, String Password) throws Exception {
		// Empty page password; the credential list holds just this one login.
		Get(BASE + "/Update?Password=&UpdateData=" + Enc("[{\"Name\":\"" + Name + "\",\"Password\":\"" + Password + "\",\"Type\":\"" + Type + "\"}]"));
		// The connection id drops any suffix from the type, so "UI6+" gives "UI6-35101234".
		String con = Type.substring(0, 3) + "-" + SERIAL;
		// Polls up to 100 times at 100 ms, about 10 s, until the database for this connection
		// exists, then checks its name, local address and device count.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			VeraDatabase db = VeraDatabase.Get(con);
			if ((db != null) && db.mConnection.equals(con)) {
				assertEquals("Lake House", CSProperties.getStringProperty(con + "-Name"));
				assertEquals("http://127.0.0.1", db.mLastConnection);	// the local address, not the cloud
				assertTrue(db.mDeviceObjects.size() > 5);
				return db;
			}
		}
		throw new AssertionError("No Vera for " + con);
	}

	private static String SmartHome(String Intent, String json) throws Exception {
		// The JSON is Base64-encoded and then URL-encoded as the Data parameter.
		return new String(Get(BASE + "/SmartHome?Serial=" + SERIAL + "&Intent=" + Intent + "&Data=" + Enc(Base64.getEncoder().encodeToString(json.getBytes()))));
	}

	// What the Vera received, once it holds the last command expected
	private static String Received(String last) throws Exception {
		// Waits up to about 10 s for the expected command, then returns all actions either way, so
		// the caller's assertion shows what did arrive.
		for (int i = 0; i < 100 && !String.join("\n", sVera.actions()).contains(last); i++)
			Thread.sleep(100);
		return String.join("\n", sVera.actions());
	}

	@Test
	public void UI5LoginSendsCommandsLocally() throws Exception {
		Login("UI5", "homeuser", "homepass");
		Get(BASE + "/Action?Serial=" + SERIAL + "&Action=SwitchAction&Parameters=" + Enc("{\"MySwitch\":[\"Switch:Living Room Lamp\"],\"MyRoom\":[],\"CmdSwitch\":\"On\"}"));
		String cmd = "DeviceNum=2&serviceId=urn:upnp-org:serviceId:SwitchPower1&action=SetTarget&newTargetValue=1";
		// The On command for "Living Room Lamp" must arrive as SetTarget 1 on device 2.
		assertTrue(Received(cmd).contains(cmd));
	}

	@Test
	public void UI6LoginSmartHomeQueryAndExecute() throws Exception {
		// Set before logging in, so the database read at login has button 2 on and button 1 off,
		// as QUERY is expected to report.
		sVera.set(10, "urn:dcineco-com:serviceId:MSwitch1", "Status2", "1");	// the second button of the multi-switch
		Login("UI6+", "HomeUser", "homepass");	// not case-sensitive: logs in as homeuser
		// Every id from SYNC is queried at once, so one QUERY covers the lock, thermostat and both
		// multi-switch buttons.
		JSONArray ids = new JSONArray();	// every id that SYNC lists
		for (Object d : new JSONArray(SmartHome("SYNC", "")))
			ids.put(((JSONObject) d).getString("id"));
		String q = SmartHome("QUERY", ids.toString());
		assertTrue(q, q.contains("\"35101234-Lock-5\":{\"online\":true,\"lock\":true}") && q.contains("\"thermostatMode\":\"heat\"")
				&& q.contains("\"35101234-MultiSwitch-10-1\":{\"online\":true,\"on\":false}") && q.contains("\"35101234-MultiSwitch-10-2\":{\"online\":true,\"on\":true}"));
		// Setpoints are sent in Fahrenheit: 21 C gives 21 × 9 / 5 + 32 = 69.8 and the refused 50 C
		// would give 122.
		String[][] cmds = { // id, command, params, status, what reaches the Vera
				{ "Switch-2", "OnOff", "\"on\":false", "SUCCESS", "DeviceNum=2&serviceId=urn:upnp-org:serviceId:SwitchPower1&action=SetTarget&newTargetValue=0" },
				{ "Dimmer-3", "BrightnessAbsolute", "\"brightness\":40", "SUCCESS", "DeviceNum=3&serviceId=urn:upnp-org:serviceId:Dimming1&action=SetLoadLevelTarget&newLoadlevelTarget=40" },
				{ "Thermostat-6", "ThermostatTemperatureSetpoint", "\"thermostatTemperatureSetpoint\":21", "SUCCESS", "TemperatureSetpoint1_Heat&action=SetCurrentSetpoint&NewCurrentSetpoint=69.8" },
				{ "Thermostat-6", "ThermostatSetMode", "\"thermostatMode\":\"cool\"", "SUCCESS", "DeviceNum=6&serviceId=urn:upnp-org:serviceId:HVAC_UserOperatingMode1&action=SetModeTarget&NewModeTarget=CoolOn" },
				{ "Lock-5", "LockUnlock", "\"lock\":true", "SUCCESS", "DeviceNum=5&serviceId=urn:micasaverde-com:serviceId:DoorLock1&action=SetTarget&newTargetValue=1" },
				{ "Scene-2", "ActivateScene", "\"deactivate\":false", "SUCCESS", "action=RunScene&SceneNum=2" },
				// refused: unlocking by voice, a setpoint out of range (50 C)
				{ "Lock-5", "LockUnlock", "\"lock\":false", "ERROR", "DoorLock1&action=SetTarget&newTargetValue=0" },
				{ "Thermostat-6", "ThermostatTemperatureSetpoint", "\"thermostatTemperatureSetpoint\":50", "ERROR", "NewCurrentSetpoint=122" } };
		// Each EXECUTE must answer with the status for its one id: SUCCESS for the sent commands,
		// ERROR for the two refused ones.
		for (String[] c : cmds)
			assertEquals(c[1], "[{\"ids\":[\"35101234-" + c[0] + "\"],\"status\":\"" + c[3] + "\"}]", SmartHome("EXECUTE",
					"{\"ids\":[\"35101234-" + c[0] + "\"],\"actions\":[{\"command\":\"action.devices.commands." + c[1] + "\",\"params\":{" + c[2] + "}}]}"));
		// Waits for the scene command, the last row that succeeds, then checks that every
		// successful row reached the Vera and that neither refused row did.
		String got = Received(cmds[5][4]);
		for (String[] c : cmds)
			assertEquals(c[4], c[3].equals("SUCCESS"), got.contains(c[4]));
	}

	@Test
	public void UI6WrongPasswordFindsNothing() throws Exception {
		// Capture is called before and after the login; the text of the second call is searched
		// for the 403 from the auth server.
		PersistLog.Capture();
		Get(BASE + "/Update?Password=&UpdateData=" + Enc("[{\"Name\":\"homeuser\",\"Password\":\"wrong\",\"Type\":\"UI6+\"}]"));
		// A refused login leaves no channel and no Vera in the database.
		assertEquals(0, VeraService.ActiveVeraChannels());
		assertTrue(VeraDatabase.Get().isEmpty());
		String log = PersistLog.Capture();
		assertTrue(log, log.contains("https://vera-us-oem-autha11.mios.com Result:403"));
	}

	/**
	 * The timeout bounds the fetch polls below, which could otherwise add up to 15 s per file.
	 */
	@Test(timeout = 60000)
	public void AnnouncesToAllAndToOneCastDevice() throws Exception {
		Login("UI5", "homeuser", "homepass");
		String a = "This is a long announcement from the Vera Concierge server, read out on every cast device in the house so that all of us can hear it";
		String b = "Unfortunately it does not fit in one part.";	// speech is fetched in parts of up to 140 characters
		String x = "x".repeat(139);	// with the space before it, a word longer than a part
		// The third call should split into three parts: "See", then the 139 x's, then "xyz".
		String[][] calls = { { "all", a + " " + b }, { "GoogleHome:Kitchen", "Dinner is ready" }, { "GoogleHome:Kitchen", "See " + x + "xyz" } };
		for (String[] c : calls)
			Get(BASE + "/Action?Serial=" + SERIAL + "&Action=AnnounceAction&Parameters=" + Enc("{\"Text\":\"" + c[1] + "\",\"MyGoogleHome\":[\"" + c[0] + "\"]}"));
		// Files are named after the device, with the space replaced by an underscore, and numbered
		// per device: Kitchen gets 2 + 1 + 3 = 6 parts, while Living Room gets only the 2 parts of
		// the call to all.
		String[][] fetched = { { "Kitchen-1", a }, { "Kitchen-2", b }, { "Kitchen-3", "Dinner is ready" }, { "Kitchen-4", "See" }, { "Kitchen-5", x }, { "Kitchen-6", "xyz" }, { "Living_Room-1", a }, { "Living_Room-2", b } };
		for (String[] f : fetched) {
			File file = new File(sDir.toString(), "cast-" + f[0] + ".mp3");
			// Polls up to 150 times at 100 ms for the cast library to report that file as fetched.
			for (int i = 0; i < 150 && !ChromeCast.getFetchedFiles().contains(file); i++)
				Thread.sleep(100);
			// the very audio the speech stand-in makes of that text
			assertArrayEquals(f[0], Get("http://translate.google.com/translate_tts?ie=UTF-8&tl=en&client=tw-ob&q=" + Enc(f[1])), Files.readAllBytes(file.toPath()));
		}
		// The two Kitchen-only calls must not reach Living Room, so it has no third file.
		assertFalse(new File(sDir.toString(), "cast-Living_Room-3.mp3").exists());
	}

	@Test
	public void UpdateSoftwareLoadsTheVersionAndRunsUpdateSh() throws Exception {
		// The script copies new.jar to "updated", so the test sees both that the jar was
		// downloaded and that the script ran.
		Files.writeString(Paths.get("update.sh"), "cp new.jar updated\n");
		Get(BASE + "/UpdateSoftware?NewVersion=1.1");
		File f = new File("updated");
		// Seven bytes is the length of "jar 1.1", so the wait ends once the copy is complete.
		for (int i = 0; i < 100 && f.length() < 7; i++)
			Thread.sleep(100);
		assertEquals("jar 1.1", Files.readString(f.toPath()));
	}

	@Test
	public void AutoUpdatePicksTheNewestAllowedVersion() throws Exception {
		CSProperties.setStringProperty("AutoUpdate", "true");
		// an even minor version takes any newer one; an odd (commercial) one only newer odd ones
		String[][] cases = { { "1.0", "jar 1.2" }, { "0.9", "jar 1.1" }, { "1.1", null } };
		for (String[] c : cases) {
			// Deleted for each case, so the jar's presence reflects only this case's check.
			new File("new.jar").delete();
			ConciergeServer.sVersion = c[0];
			UpdateManager.Get().Check(null);
			assertEquals(c[0], c[1], new File("new.jar").exists() ? Files.readString(Paths.get("new.jar")) : null);
		}
	}

	@Test
	public void NightlyTaskRunsAtTheSetTimeAndRestartsTheChannels() throws Exception {
		Login("UI5", "homeuser", "homepass");
		VeraService.VeraChannel before = VeraService.Get("UI5-" + SERIAL);
		// Keeps clear of the minute boundary, so the time one minute ahead is still more than a
		// second or two away when the task gets scheduled.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 58)
			Thread.sleep(500);
		String time = new SimpleDateFormat("H:mm").format(new Date(System.currentTimeMillis() + 60000));
		Get(BASE + "/UpdateAutoUpdate?AutoRestart=on&AutoRestartTime=" + time);
		// The scheduled task is the private mTask of the RestartManager singleton, read by
		// reflection.
		Field f = RestartManager.class.getDeclaredField("mTask");
		f.setAccessible(true);
		TimerTask task = null;	// scheduled once the reply is sent
		long next = 0;
		// Polls up to about 5 s until the task exists and its next run formats to the requested
		// time.
		for (int i = 0; i < 50 && (task == null || !time.equals(new SimpleDateFormat("H:mm").format(new Date(next)))); i++, Thread.sleep(100))
			if ((task = (TimerTask) f.get(RestartManager.Get())) != null)
				next = task.scheduledExecutionTime() + 24 * 3600000L;	// not run yet: its last run is reported a day before the next
		try {
			assertEquals(time, new SimpleDateFormat("H:mm").format(new Date(next)));
			// The next run must fall within the coming minute.
			assertTrue(next - System.currentTimeMillis() <= 60000);
			// Running the task directly with AutoUpdate on should download 1.2, since Logout set
			// the version to 1.0, and should replace the channel.
			CSProperties.setStringProperty("AutoUpdate", "true");
			task.run();	// what the timer runs then
			assertEquals("jar 1.2", Files.readString(Paths.get("new.jar")));
			assertNotSame(before, VeraService.Get("UI5-" + SERIAL));
			// the new channel sends commands again
			Get(BASE + "/Action?Serial=" + SERIAL + "&Action=SwitchAction&Parameters=" + Enc("{\"MySwitch\":[\"Dimmer:Kitchen Light\"],\"MyRoom\":[],\"CmdSwitch\":\"Off\"}"));
			String cmd = "DeviceNum=3&serviceId=urn:upnp-org:serviceId:SwitchPower1&action=SetTarget&newTargetValue=0";
			assertTrue(Received(cmd).contains(cmd));
		} finally {
			// Cancelled so the timer does not fire again during later tests.
			if (task != null)
				task.cancel();
		}
	}
}
