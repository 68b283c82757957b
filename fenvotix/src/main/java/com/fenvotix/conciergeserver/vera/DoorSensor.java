/*
 * A sensor that can be armed: ArmCmd puts the first arg into a SetArmed request for this device id
 * and sends it.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class DoorSensor extends Sensor {
	private static final long serialVersionUID = 1L;
	private static String DeviceCmd = "lu_action&DeviceNum=%d&serviceId=urn:micasaverde-com:serviceId:SecuritySensor1&action=SetArmed&newArmedValue=%s";

	public DoorSensor(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	public void ArmCmd(List<Object> args) {
		String v = (String) args.get(0);
		String Cmd = String.format(DeviceCmd, mID, v);
		Send(mConnection, Cmd);
	}
}
