/*
 * A switch that can also set a load level: DimCmd sends the first arg as the new level, and
 * SHStatus reports power and brightness.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class Dimmer extends Switch {
	private static final long serialVersionUID = 1L;
	private static String DeviceCmd = "lu_action&DeviceNum=%d&serviceId=urn:upnp-org:serviceId:Dimming1&action=SetLoadLevelTarget&newLoadlevelTarget=%s";

	public Dimmer(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	public void DimCmd(List<Object> args) {
		String v = (String) args.get(0);
		String Cmd = String.format(DeviceCmd, mID, v);
		Send(mConnection, Cmd);
	}

	@Override
	public String SHStatus() {
		// Any level other than "0" counts as on. A CommFailure of "1" means offline, and a missing
		// CommFailure means online. For example, a level of "40" gives on true and brightness 40.
		String cv = GetProperty("LoadLevelStatus");
		int val = Integer.parseInt(cv);
		String ol = GetProperty("CommFailure");
		return String.format("{\"online\": %s, \"on\": %s, \"brightness\": %d}",
				ol == null ? "true" : ol.equals("1") ? "false" : "true", cv.equals("0") ? "false" : "true", val);
	}
}
