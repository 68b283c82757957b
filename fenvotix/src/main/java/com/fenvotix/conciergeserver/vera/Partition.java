/*
 * An alarm partition: AlarmCmd arms it when the first arg is "Arm" and otherwise disarms it with a
 * PIN code.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class Partition extends Device {
	private static final long serialVersionUID = 1L;
	private static String DeviceArmCmd = "lu_action&DeviceNum=%d&serviceId=urn:micasaverde-com:serviceId:AlarmPartition2&action=RequestQuickArmMode&State=Armed";
	private static String DeviceDisarmCmd = "lu_action&DeviceNum=%d&serviceId=urn:micasaverde-com:serviceId:AlarmPartition2&action=RequestArmMode&State=Disarmed&PINCode=%s";

	public Partition(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	public void AlarmCmd(List<Object> args) {
		String arg = (String) args.get(0);
		String Cmd = "";
		if (arg.equals("Arm")) {
			Cmd = String.format(DeviceArmCmd, mID);
		} else {
			String code = (String) args.get(1);
			Cmd = String.format(DeviceDisarmCmd, mID, code);
		}
		Send(mConnection, Cmd);
	}
}
