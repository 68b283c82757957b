package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONObject;

public class Room extends Base {
	private static final long serialVersionUID = 1L;
	public Room(String _Connection, JSONObject Data) {
		super(_Connection, Data);
		// A room's own room number is its id.
		mRoom = mID;
	}

	public void Help(List<Object> args) {
		// We don't send any responses back to the concierge
	}
}
