/*
 * Window covering driven as a dimmable load: numeric levels go to Dimming1 SetLoadLevelTarget,
 * other words become WindowCovering1 action names, and status is read back from LoadLevelStatus.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class WindowCovering extends Device {

	private static final long serialVersionUID = 1L;
	
	private static String DeviceCmd = 
			"lu_action"+"&"+
					"DeviceNum=%d"+"&"+
					"serviceId=urn:upnp-org:serviceId:Dimming1"+"&"+
					"action=SetLoadLevelTarget"+"&"+
					"newLoadlevelTarget=%s"
					;
	
	private static String ActionCmd = 
			"lu_action"+"&"+
			"DeviceNum=%d"+"&"+
			"serviceId=urn:upnp-org:serviceId:WindowCovering1"+"&"+
			"action=%s"
			;
	
	public WindowCovering(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	public void SwitchCmd(List<Object> args) {
		String value = (String)args.get(0);
		String Cmd = String.format(DeviceCmd, mID, value);
		Send(mConnection, Cmd);
	}
	
	public void ToggleCmd(List<Object> args) {
		Send(mConnection, "");
		String cv = GetProperty("Status");
		// Status "0" toggles to "1", anything else to "0"; the new value is inserted at index 0,
		// so args must be modifiable.
		args.add(0, (cv.equals("0") ? "1" : "0"));
		SwitchCmd(args);
	}
	
	public void DimCmd(List<Object> args) {
		String value = (String)args.get(0);
		if ( value.equals("Open") ) {
			value = "100";
		} else if ( value.equals("Close") ) {
			value = "0";
		}
		String Cmd = null;
		// Only all-digit values count as levels, so "Open" becomes "100"; anything else, such as
		// "Stop", is sent as action=Stop.
		if ( value.matches("\\d+")) {
			Cmd = String.format(DeviceCmd, mID, value);
		} else {
			Cmd = String.format(ActionCmd, mID, value);
		}
		Send(mConnection, Cmd);
	}
	
	@Override
	public String SHStatus() {
		//"on": true,
		//"brightness": x,
		String cv = GetProperty("LoadLevelStatus");
		// LoadLevelStatus must be an integer string or parseInt throws; on is false only for
		// exactly "0".
		int val = Integer.parseInt(cv);
		return String.format(
				"{\"online\": true, \"on\": %s, \"brightness\": %d}",
				(cv.equals("0") ? "false" : "true"),
				val
				);
	}

}
