/*
 * Thermostat device that turns control requests into lu_action command strings and reports its
 * state as JSON text. Each Set…Cmd method reads String arguments from the list, fills one of the
 * static templates with the device number mID and sends it over mConnection. SHStatus reads the
 * stored properties, converts Fahrenheit readings to Celsius and picks the JSON fields by the
 * current mode.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class Thermostat extends Device {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled in order with the device number, the setpoint service suffix (for example "Heat"
	 * gives TemperatureSetpoint1_Heat) and the new setpoint.
	 */
	private static String TempCmd = "lu_action"+"&"+"DeviceNum=%d"+"&"+
			"serviceId=urn:upnp-org:serviceId:TemperatureSetpoint1_%s"+"&"+
			"action=SetCurrentSetpoint"+"&"+
			"NewCurrentSetpoint=%s";
	private static String SetBackCmd = "lu_action"+"&"+"DeviceNum=%d"+"&"+
			"serviceId=urn:upnp-org:serviceId:SwitchPower1"+"&"+
			"action=SetTarget"+"&"+
			"newTargetValue=%s";
	private static String EnergyModeCmd = "lu_action"+"&"+"DeviceNum=%d"+"&"+
			"serviceId=urn:upnp-org:serviceId:HVAC_UserOperatingMode1"+"&"+
			"action=SetEnergyModeTarget"+"&"+
			"NewModeTarget=%s";
	private static String ModeCmd = "lu_action"+"&"+"DeviceNum=%d"+"&"+
			"serviceId=urn:upnp-org:serviceId:HVAC_UserOperatingMode1"+"&"+
			"action=SetModeTarget"+"&"+
			"NewModeTarget=%s";
	private static String FanModeCmd = "lu_action"+"&"+"DeviceNum=%d"+"&"+
			"serviceId=urn:upnp-org:serviceId:HVAC_FanOperatingMode1"+"&"+
			"action=SetMode"+"&"+
			"NewMode=%s";
	
	public Thermostat(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	/**
	 * Sends only when exactly two String arguments, setpoint id then value, are given; any other
	 * count does nothing.
	 */
	public void SetTempCmd(List<Object> args) {
		if ( args.size() == 2) {
			String setpointId = (String) args.get(0);
			String setpoint = (String) args.get(1);
			String Cmd = String.format(TempCmd, mID, setpointId, setpoint);
			Send(mConnection, Cmd);
		}
	}
	
	public void SetModeCmd(List<Object> args) {
		//Either Off, HeatOn, CoolOn or AutoChangeOver.
		String mode = (String) args.get(0);
		// The checks run one after another, but no mapped value equals a later key, so at most one
		// applies; an unlisted mode such as "Off" passes through unchanged.
		if ( mode.equals("heat")) {
			mode = "HeatOn";
		}
		if ( mode.equals("cool")) {
			mode = "CoolOn";
		}
		if ( mode.equals("off")) {
			mode = "Off";
		}
		if ( mode.equals("heatcool")) {
			mode = "AutoChangeOver";
		}
		String Cmd = String.format(ModeCmd, mID, mode);
		Send(mConnection, Cmd);
	}
	
	public void SetFanModeCmd(List<Object> args) {
		String mode = (String) args.get(0);
		String Cmd = String.format(FanModeCmd, mID, mode);
		Send(mConnection, Cmd);
	}
	
	public void SetEnergyModeCmd(List<Object> args) {
		String mode = (String) args.get(0);
		String Cmd = String.format(EnergyModeCmd, mID, mode);
		Send(mConnection, Cmd);
	}
	
	public void SetOccupiedCmd(List<Object> args) {
		String value = (String)args.get(0);
		String Cmd = String.format(SetBackCmd, mID, value);
		Send(mConnection, Cmd);
	}

	@Override
	public String SHStatus() {
		String result = null;
		// A CommFailure of "1" reports offline; a missing or any other value reports online.
		String ol = GetProperty("CommFailure");
		// F -> C
		String tmp = GetProperty("CurrentTemperature");
		float temp = FtoC(Float.parseFloat(tmp));
		tmp = GetProperty("Cool:CurrentSetpoint");
		float csp = FtoC(Float.parseFloat(tmp));
		tmp = GetProperty("Heat:CurrentSetpoint");
		float hsp = FtoC(Float.parseFloat(tmp));
		String mode = GetProperty("ModeStatus");
		// Heat reports the heat setpoint, cool the cool one, and heatcool both, heat as low and
		// cool as high; any other ModeStatus is reported as off with only the ambient temperature.
		if (mode.equals("HeatOn")) {
			mode = "heat";
			result = String
					.format("{\"online\": %s, \"thermostatMode\": \"%s\", \"thermostatTemperatureSetpoint\": %f,\"thermostatTemperatureAmbient\": %f }",
							(ol == null ? "true" : (ol.equals("1") ? "false"
									: "true")), mode, hsp, temp);
		} else if (mode.equals("CoolOn")) {
			mode = "cool";
			result = String
					.format("{\"online\": %s, \"thermostatMode\": \"%s\", \"thermostatTemperatureSetpoint\": %f,\"thermostatTemperatureAmbient\": %f }",
							("1".equals(ol) ? "false" : "true"), mode, csp, temp);
		} else if (mode.equals("AutoChangeOver")) {
			mode = "heatcool";
			result = String
					.format("{\"online\": %s, \"thermostatMode\": \"%s\", \"thermostatTemperatureSetpointLow\": %f, \"thermostatTemperatureSetpointHigh\": %f,\"thermostatTemperatureAmbient\": %f }",
							("1".equals(ol) ? "false" : "true"), mode, hsp, csp,
							temp);
		} else {
			mode = "off";
			result = String
					.format("{\"online\": %s, \"thermostatMode\": \"%s\", \"thermostatTemperatureAmbient\": %f }",
							("1".equals(ol) ? "false" : "true"), mode, temp);
		}

		return result;
	}
	
	public static float CtoF(float celsius) {
		return (celsius * 1.8f) + 32f;
		
	}
	
	public static float FtoC(float fahrenheit) {
		// For example 68 F gives (68 - 32) * 5/9 = 20 C, and CtoF(20) gives 20 * 1.8 + 32 = 68.
		return ( fahrenheit - 32f) * ( 5f / 9f);
		
	}
}
