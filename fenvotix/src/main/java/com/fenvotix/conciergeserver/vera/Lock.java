/*
 * A door lock: LockCmd sends the first arg as the new target value, and SHStatus reports the lock
 * state read from Status.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class Lock extends Device {
	private static final long serialVersionUID = 1L;
	private static String DeviceCmd = "lu_action&DeviceNum=%d&serviceId=urn:micasaverde-com:serviceId:DoorLock1&action=SetTarget&newTargetValue=%s";

	public Lock(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	public void LockCmd(List<Object> args) {
		String v = (String) args.get(0);
		String Cmd = String.format(DeviceCmd, mID, v);
		Send(mConnection, Cmd);
	}

	/**
	 * Any Status other than "0" reports locked. A CommFailure of "1" reports offline, and a
	 * missing CommFailure reports online.
	 */
	@Override
	public String SHStatus() {
		String cv = GetProperty("Status");
		String ol = GetProperty("CommFailure");
		return String.format("{\"online\": %s, \"lock\": %s}", ol == null ? "true" : ol.equals("1") ? "false" : "true",
				cv.equals("0") ? "false" : "true");
	}
}
