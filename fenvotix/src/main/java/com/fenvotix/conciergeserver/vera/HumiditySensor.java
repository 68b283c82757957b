/*
 * A sensor type with no behaviour of its own beyond Sensor and Device.
 */
package com.fenvotix.conciergeserver.vera;

import org.json.JSONObject;

public class HumiditySensor extends Sensor {
	private static final long serialVersionUID = 1L;

	public HumiditySensor(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

}
