/*
 * Exercises the /Broadlink web commands end to end: a BroadlinkStub answers as the device while a
 * ConciergeServer container is served on a free local port, and each test sends HTTP GETs and
 * checks both the JSON-quoted reply and the codes the stub recorded. Start must run first; it
 * points BroadlinkAddress at loopback, starts the stub and the server, and runs one Rediscover
 * whose reply the discovery test reads. The stub, server and properties are shared by all tests,
 * so tests that check sent codes look only at what their own request added. Stop sets the three
 * Broadlink properties back to null.
 */
package com.fenvotix.broadlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvotix.conciergeserver.CSProperties;
import com.fenvotix.conciergeserver.ConciergeServer;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.connect.SocketConnection;

import stubs.broadlink.BroadlinkStub;

// The /Broadlink commands through the server's container (BroadlinkWeb) and Broadlink,
// against the Broadlink RM device stand-in on UDP 127.0.0.1:80
public class BroadlinkTest {
	/**
	 * Hex code strings that the stub returns as the learned code and that Send and SendCode must
	 * pass on unchanged; the tests compare them only as text.
	 */
	private static final String IR = "26001a001d1d3a1d1d1d1d3a3a1d1d1d0d05";
	private static final String ON = "b2000c0011223344";
	private static final String OFF = "b2000c0055667788";
	/**
	 * One folder "TV" with two RF commands, in the JSON form that Save stores as is in
	 * BroadlinkFolders and that SendCode looks command names up in.
	 */
	private static final String FOLDERS = "[{\"Name\":\"TV\",\"Commands\":[{\"Name\":\"On\",\"Type\":\"RF\",\"Code\":\"" + ON
			+ "\"},{\"Name\":\"Off\",\"Type\":\"RF\",\"Code\":\"" + OFF + "\"}]}]";
	private static BroadlinkStub sDevice;
	private static SocketConnection sServer;
	private static String sBase;
	/**
	 * Reply to the single Rediscover in Start, kept so the discovery test can check it without
	 * discovering again.
	 */
	private static String sDiscovered;

	@BeforeClass
	public static void Start() throws Exception {
		CSProperties.setStringProperty("BroadlinkAddress", "127.0.0.1");
		sDevice = new BroadlinkStub();
		sDevice.start();
		sServer = new SocketConnection(new ContainerServer(new ConciergeServer(), 4));
		// Binding port 0 lets the system pick a free port; the address returned by connect
		// supplies that port for sBase.
		sBase = "http://127.0.0.1:" + ((InetSocketAddress) sServer.connect(new InetSocketAddress("127.0.0.1", 0))).getPort();
		sDiscovered = Get("/Broadlink?Cmd=Rediscover");
	}

	@AfterClass
	public static void Stop() throws Exception {
		sServer.close();
		sDevice.stop();
		// Covers the address set in Start and the devices and folders the tests write through the
		// server.
		for (String key : new String[] { "BroadlinkAddress", "BroadlinkDevices", "BroadlinkFolders" })
			CSProperties.setStringProperty(key, null);
	}

	private static String Get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(sBase + path).openConnection();
		// Sixty seconds leaves room for a LearnNext that waits for a code before it answers.
		c.setReadTimeout(60000);
		// The path is the assertion message, so a failure names the request that failed.
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream is = c.getInputStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		}
	}

	private static String Cmd(String cmd) throws Exception {
		// %20 encodes the space in "RM 2", the device name that discovery reports.
		return Get("/Broadlink?Device=RM%202&Cmd=" + cmd);
	}

	private static String Code(String json) {
		// Parses the reply into a BLCommand and flattens it, giving for example "IR:New IR Code:"
		// followed by the IR hex.
		Broadlink.BLCommand c = new Gson().fromJson(json, Broadlink.BLCommand.class);
		return c.Type + ":" + c.Name + ":" + c.Code;
	}

	@Test
	public void RediscoverFindsTheDeviceAndConfigCarriesIt() throws Exception {
		String device = "{\"Devices\":[{\"Name\":\"RM 2\",\"Host\":\"127.0.0.1\",\"Mac\":\"02:00:00:b1:0a:01\",\"Type\":10002}]";
		// startsWith is used because the expected text stops after the device entry and the reply
		// goes on past it.
		assertTrue(sDiscovered, sDiscovered.startsWith(device));
		String config = Get("/Query?Config=&Password=wrong");
		// The wrong password still gives a config reply, and it carries the same device list under
		// BLInfo.
		assertTrue(config, config.contains("\"BLInfo\":" + device));
	}

	@Test
	public void LearnIRGivesTheCode() throws Exception {
		sDevice.setCode(IR);
		assertEquals("\"Use RM 2 to learn IR code\"", Cmd("LearnIR"));
		assertEquals("IR:New IR Code:" + IR, Code(Cmd("LearnNext")));
	}

	@Test
	public void LearnRFStepsToTheCode() throws Exception {
		sDevice.setCode(ON);
		// RF learning takes several steps: each LearnNext moves the prompt on, and only the third
		// returns the code.
		assertTrue(Cmd("LearnRF").startsWith("\"Starting RF Scan"));
		assertTrue(Cmd("LearnNext").startsWith("\"Keep holding"));
		assertTrue(Cmd("LearnNext").startsWith("\"Press the RF button"));
		assertEquals("RF:New RF Code:" + ON, Code(Cmd("LearnNext")));
	}

	@Test
	public void LearnNextWithNothingLearnedFails() throws Exception { // BroadlinkWeb waits 20 s for a code
		sDevice.setCode(null);
		Cmd("LearnIR");
		// With no code to return, the first LearnNext gives an empty string and the second reports
		// the failure.
		assertEquals("\"\"", Cmd("LearnNext"));
		assertEquals("\"Done!<br>Failed to Learn Code\"", Cmd("LearnNext"));
	}

	@Test
	public void SaveKeepsFoldersAndRemoteListsTheirCommands() throws Exception {
		assertEquals("\"OK\"", Cmd("Save&Folders=" + URLEncoder.encode(FOLDERS, "UTF-8")));
		assertEquals(FOLDERS, CSProperties.getStringProperty("BroadlinkFolders"));
		String remote = Get("/Remote?Remote=TV");
		assertTrue(remote, remote.contains("\"On\"") && remote.contains("\"Off\""));
	}

	@Test
	public void SendCodeSendsTheFolderCommandsInOrder() throws Exception {
		CSProperties.setStringProperty("BroadlinkFolders", FOLDERS);
		// The count taken before the request lets the check below look only at what this request
		// sent, in the order Off then On.
		int sent = sDevice.getReceived().size();
		assertEquals("\"OK\"", Cmd("SendCode&Folder=TV&Command=Off,On"));
		List<String> received = sDevice.getReceived();
		assertEquals(Arrays.asList(OFF, ON), received.subList(sent, received.size()));
	}

	@Test
	public void SendSendsTheCode() throws Exception {
		String code = "{\"Name\":\"New IR Code\",\"Type\":\"IR\",\"Code\":\"" + IR + "\"}";
		assertEquals("\"OK\"", Cmd("Send&Code=" + URLEncoder.encode(code, "UTF-8")));
		List<String> received = sDevice.getReceived();
		assertEquals(IR, received.get(received.size() - 1));
	}

	@Test
	public void DeviceThatDoesNotAnswerFailsThenWorksAgain() throws Exception {
		CSProperties.setStringProperty("BroadlinkFolders", FOLDERS);
		assertEquals("\"OK\"", Cmd("SendCode&Folder=TV&Command=On"));
		// With the stub stopped the send fails; finally starts a new stub even when the assertion
		// fails, so later tests still have a device.
		sDevice.stop();
		try {
			assertEquals("\"Failed to send\"", Cmd("SendCode&Folder=TV&Command=On"));
		} finally {
			sDevice = new BroadlinkStub();
			sDevice.start();
		}
		assertEquals("\"OK\"", Cmd("SendCode&Folder=TV&Command=On"));
		// The new stub's list holds only this one ON, so exactly one send reached it after
		// recovery.
		assertEquals(Arrays.asList(ON), sDevice.getReceived());
	}
}
