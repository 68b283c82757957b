/*
 * Virtual switch that sends VSwitch1 SetTarget commands and reports its on/off state from the
 * Status property.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class VirtualSwitch extends Switch {

	private static final long serialVersionUID = 1L;
	
	private static String DeviceCmd = 
			"lu_action"+"&"+
					"DeviceNum=%d"+"&"+
					"serviceId=urn:upnp-org:serviceId:VSwitch1"+"&"+
					"action=SetTarget"+"&"+
					"newTargetValue=%s"
					;
	

	public VirtualSwitch(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	@Override
	public void SwitchCmd(List<Object> args) {
		// 0 for off 1 for on
		String value = (String)args.get(0);
		String Cmd = String.format(DeviceCmd, mID, value);
		Send(mConnection, Cmd);
	}
	
	@Override
	public void ToggleCmd(List<Object> args) {
		Send(mConnection, "");
		String cv = GetProperty("Status");
		// Inserts the opposite of the current Status at index 0, so args must be modifiable;
		// Status "0" gives "1", any other value gives "0".
		args.add(0, (cv.equals("0") ? "1" : "0"));
		SwitchCmd(args);
	}

	
	@Override
	public String SHStatus() {
		String cv = GetProperty("Status");
		// on is false only when Status is exactly "0".
		return String.format(
				"{\"online\": true, \"on\": %s}",
				(cv.equals("0") ? "false" : "true")
				);
	}
}
