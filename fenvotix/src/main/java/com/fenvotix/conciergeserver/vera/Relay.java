/*
 * A switch type that adds nothing to Switch's commands or status.
 */
package com.fenvotix.conciergeserver.vera;

import org.json.JSONObject;

public class Relay extends Switch {
	private static final long serialVersionUID = 1L;

	public Relay(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

}
