/*
 * A power switch: SwitchCmd sets the target from the first arg, ToggleCmd inverts the current
 * Status, and SHStatus reports it.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class Switch extends Device {
	private static final long serialVersionUID = 1L;
	private static String DeviceCmd = "lu_action&DeviceNum=%d&serviceId=urn:upnp-org:serviceId:SwitchPower1&action=SetTarget&newTargetValue=%s";

	public Switch(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}
	
	public void SwitchCmd(List<Object> args) {
		String v = (String) args.get(0);
		String Cmd = String.format(DeviceCmd, mID, v);
		Send(mConnection, Cmd);
	}

	public void ToggleCmd(List<Object> args) {
		// Wait until pending commands are sent before reading the current state
		Send(mConnection, "");
		// The empty Send above blocks until the connection has no queued commands, so those
		// commands go out before Status is read.
		String cv = GetProperty("Status");
		// "0" becomes "1" and anything else becomes "0". Putting it at index 0 makes it the value
		// SwitchCmd reads.
		args.add(0, cv.equals("0") ? "1" : "0");
		SwitchCmd(args);
	}

	@Override
	public String SHStatus() {
		String cv = GetProperty("Status");
		String ol = GetProperty("CommFailure");
		// Any Status other than "0" is on. A CommFailure of "1" means offline, and a missing
		// CommFailure means online.
		return String.format("{\"online\": %s, \"on\": %s}", ol == null ? "true" : ol.equals("1") ? "false" : "true",
				cv.equals("0") ? "false" : "true");
	}
}
