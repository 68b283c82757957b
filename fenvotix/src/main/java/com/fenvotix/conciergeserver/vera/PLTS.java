/*
 * A logic device with armed and target values. ArmCmd and SwitchCmd each send the first arg.
 * ToggleCmd reads Status and sends its opposite. SHStatus reports on for any Status except "0".
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class PLTS extends Device {
	private static final long serialVersionUID = 1L;
	private static String DeviceCmdS = "lu_action&DeviceNum=%d&serviceId=urn:rts-services-com:serviceId:ProgramLogicTS&action=SetTarget&newTargetValue=%s";
	private static String DeviceCmdA = "lu_action&DeviceNum=%d&serviceId=urn:rts-services-com:serviceId:ProgramLogicTS&action=SetArmed&newArmedValue=%s";

	public PLTS(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	public void ArmCmd(List<Object> args) {
		String v = (String) args.get(0);
		String Cmd = String.format(DeviceCmdA, mID, v);
		Send(mConnection, Cmd);
	}
	
	public void SwitchCmd(List<Object> args) {
		String v = (String) args.get(0);
		String Cmd = String.format(DeviceCmdS, mID, v);
		Send(mConnection, Cmd);
	}

	public void ToggleCmd(List<Object> args) {
		// Wait until pending commands are sent before reading the current state
		Send(mConnection, "");
		// The empty Send above blocks until the connection reports no queued commands, so those
		// commands go out before Status is read.
		String cv = GetProperty("Status");
		// "0" becomes "1" and anything else becomes "0". Inserting at index 0 makes this the value
		// SwitchCmd reads.
		args.add(0, cv.equals("0") ? "1" : "0");
		SwitchCmd(args);
	}

	@Override
	public String SHStatus() {
		String cv = GetProperty("Status");
		return String.format("{\"online\": true, \"on\": %s}", cv.equals("0") ? "false" : "true");
	}
}
