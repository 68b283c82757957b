/*
 * Builds a Trigger action request from this device's id and sends it; no state is read or changed.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class CombinationSwitch extends Device {
	private static final long serialVersionUID = 1L;
	private static String DeviceCmd = "lu_action&DeviceNum=%d&serviceId=urn:futzle-com:serviceId:CombinationSwitch1&action=Trigger";

	public CombinationSwitch(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	/**
	 * The args list is not read, so the same request goes out on every call.
	 */
	public void TriggerCmd(List<Object> args) {
		String Cmd = String.format(DeviceCmd, mID);
		Send(mConnection, Cmd);
	}

}
