package com.fenvotix.conciergeserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvotix.conciergeserver.vera.Device;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

// Status texts of Status.config ({Variable}, {Variable|value:text;...}, {Variable|TimeStamp}) and Active.config expressions
public class StatusRulesTest {
	/**
	 * Builds one device in the shape of user data. svv holds service, variable and value triples,
	 * so its length must be a multiple of 3. Every device is in room 1, and ":1" is appended to
	 * its type.
	 */
	private static JSONObject Dev(int id, String name, String type, String... svv) {
		JSONArray states = new JSONArray();
		for (int i = 0; i < svv.length; i += 3)
			states.put(new JSONObject().put("service", svv[i]).put("variable", svv[i + 1]).put("value", svv[i + 2]));
		return new JSONObject().put("id", id).put("name", name).put("room", 1).put("device_type", type + ":1").put("states", states);
	}

	@After
	public void Clean() {
		// Removes the properties file so that no state reaches other tests.
		new File("ConciergeServer.properties").delete();
	}

	@Test
	public void StatusTextsAndActiveExpressions() {
		String u = "urn:schemas-upnp-org:device:", m = "urn:schemas-micasaverde-com:device:", s = "urn:upnp-org:serviceId:", sec = "urn:micasaverde-com:serviceId:SecuritySensor1";
		JSONArray devs = new JSONArray()
				.put(Dev(1, "Lamp", u + "BinaryLight", s + "SwitchPower1", "Status", "1"))
				.put(Dev(2, "Spot", u + "DimmableLight", s + "SwitchPower1", "Status", "0", s + "Dimming1", "LoadLevelStatus", "0"))
				.put(Dev(3, "Blind", m + "WindowCovering", s + "Dimming1", "LoadLevelStatus", "40"))
				.put(Dev(8, "Shade", m + "WindowCovering", s + "Dimming1", "Other", "1"))	// no value to compare
				.put(Dev(4, "Hall", m + "MotionSensor", sec, "Tripped", "1", sec, "Armed", "0", sec, "LastTrip", "1700000000"))
				.put(Dev(5, "Door", m + "DoorLock", "urn:micasaverde-com:serviceId:DoorLock1", "Status", "7"))
				.put(Dev(6, "Outside", m + "TemperatureSensor", s + "TemperatureSensor1", "Other", "1"))
				.put(Dev(7, "Hvac", u + "HVAC_ZoneThermostat", s + "HVAC_UserOperatingMode1", "ModeStatus", "HeatOn", s + "TemperatureSensor1", "CurrentTemperature", "68",
						s + "TemperatureSetpoint1_Heat", "CurrentSetpoint", "70", s + "TemperatureSetpoint1_Cool", "CurrentSetpoint", "76"));
		VeraDatabase.New("", "Direct-1", new JSONObject().put("devices", devs));
		VeraDatabase db = VeraDatabase.Get("Direct-1");
		Customization c = Customization.Get("", "ct-1");
		Status st = Status.Get();
		// LastTrip is in seconds: 1700000000 × 1000 gives ms. It is formatted with the default
		// locale and time zone, so the check holds wherever it runs.
		assertEquals("Hall sees motion, last tripped " + DateFormat.getDateTimeInstance().format(new Date(1700000000000L)), st.StatusMsg(c, db.mDeviceObjects.get(4)));
		assertEquals("Door is locked", st.StatusMsg(c, db.mDeviceObjects.get(5)));	// a value not listed takes the last text
		// A variable the device lacks shows as Problem:<variable>. Outside has no
		// CurrentTemperature.
		assertEquals("Outside is Problem:CurrentTemperature degrees", st.StatusMsg(c, db.mDeviceObjects.get(6)));
		// Every placeholder of the thermostat text reads a different service of device 7.
		assertEquals("Hvac is in heat mode at 68 degrees, heat set point 70, cool set point 76", st.StatusMsg(c, db.mDeviceObjects.get(7)));
		String active = st.ReportActive(c, db);
		// Each kind with active devices gives one sentence that lists their names. The grammar
		// comes from the rule text as it stands.
		assertTrue(active, active.contains("The following switches is active:Lamp."));
		assertTrue(active, active.contains("The following window coverings is active:Blind."));	// gt
		assertTrue(active, active.contains("The following thermostats is active:Hvac."));		// ne
		for (String quiet : new String[] { "Spot", "Hall", "Door", "Shade" })				// or, and, eq, gt
			assertFalse(active, active.contains(quiet));
	}
}
