/*
 * A common parent for the sensor types; it adds nothing to Device.
 */
package com.fenvotix.conciergeserver.vera;

import org.json.JSONObject;

public class Sensor extends Device {
	private static final long serialVersionUID = 1L;
	public Sensor(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}
}
