/*
 * A scene run by its id through the gateway's RunScene action; it takes its room from the JSON, or
 * 0 when the room is absent.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class Scene extends Base {
	private static final long serialVersionUID = 1L;
	private static String SceneCmd = "lu_action&serviceId=urn:micasaverde-com:serviceId:HomeAutomationGateway1&action=RunScene&SceneNum=%d";

	public Scene(String _Connection, JSONObject Data) {
		super(_Connection, Data);
		mRoom = 0;
		if (Data.has("room")) {
			mRoom = Data.getInt("room");
		}
	}

	/**
	 * The args list is not read; each call runs the scene again.
	 */
	public void SceneCmd(List<Object> args) {
		String Cmd = String.format(SceneCmd, mID);
		Send(mConnection, Cmd);
	}
	
	public void Help(List<Object> args) {
		// We don't send any responses back to the concierge
	}

}
