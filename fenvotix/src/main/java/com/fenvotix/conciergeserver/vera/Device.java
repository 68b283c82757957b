/*
 * Holds a device's state variables, grouped by service and then by variable name. They are filled
 * from the states array of the device's JSON and kept current by Update. GetProperty reads those
 * values, or the device name, and subclasses use it to build status replies and to toggle. The
 * handlers with empty bodies accept commands that need no action.
 */
package com.fenvotix.conciergeserver.vera;

import com.fenvotix.conciergeserver.PersistLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Base {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "HAL.Device";
	/**
	 * Maps service id to a map of variable name to value; a state with no service key is grouped
	 * under the empty string.
	 */
	private Map<String, Map<String, String>> mState;

	public Device(String _Connection, JSONObject Data) {
		super(_Connection, Data);
		mRoom = Data.has("room") ? Data.getInt("room") : 0;

		Map<String, String> svvals;
		mState = new HashMap<String, Map<String, String>>();

		JSONArray states = Data.has("states") ? Data.getJSONArray("states") : new JSONArray();

		for (int i = 0; i < states.length(); i++) {
			try {
				JSONObject so = states.getJSONObject(i);
				String sv = so.has("service") ? so.getString("service") : "";
				svvals = mState.get(sv);
				if (null == svvals) {
					svvals = new HashMap<String, String>();
					mState.put(sv, svvals);
				}
				// A bad variable or value entry is dropped, but its service map has already been
				// created by then.
				try {
					String svn = so.has("variable") ? so.getString("variable") : "";
					String svv = so.has("value") ? so.getString("value") : "";
					svvals.put(svn, svv);
				} catch (Exception e) {
					// Eat errors in the State Variable processing
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void Status(List<Object> args) {
		// We don't send any responses back to the concierge
	}

	/**
	 * Property is either a plain variable name or "service:variable". The service part matches any
	 * service id that contains it, and the first map holding the variable wins, in HashMap order.
	 * With no colon, the empty service part matches every service. If a matching service lacks the
	 * variable, the result is null. If no service matches at all, the result is an empty string.
	 */
	public String GetProperty(String Property) {
		String result = "";
		if (Property.equals("Name")) {
			result = mName;
		} else {
			String ServicePart = "";
			int i = Property.indexOf(":");
			if (i > 0) {
				ServicePart = Property.substring(0, i);
				Property = Property.substring(i + 1);
			}
			for (String Srv : mState.keySet()) {
				if (Srv.indexOf(ServicePart) >= 0) {
					result = mState.get(Srv).get(Property);
					if (result != null)
						break;
				}
			}
		}
		return result;
	}

	/**
	 * Writes values only into services already known from construction; entries for unknown
	 * services are logged and skipped. The count includes skipped and failed entries.
	 */
	public int Update(JSONArray states) {
		int cnt = 0;
		for (int j = 0; j < states.length(); j++) {
			JSONObject no = states.getJSONObject(j);
			try {
				// Eat the State var processing errors
				String sv = no.has("service") ? no.getString("service") : "";
				String svn = no.has("variable") ? no.getString("variable") : "";
				String svv = no.has("value") ? no.getString("value") : "";
				if (mState.containsKey(sv))
					mState.get(sv).put(svn, svv);
				else
					PersistLog.e(TAG, "Update:State Not Found");
			} catch (Exception e) {
				// Eat the processing errors
			}
			cnt++;
		}
		return cnt;
	}

	public void IgnoreCmd(List<Object> args) {
		// Just ignore this command
	}

	public void Help(List<Object> args) {
		// We don't send any responses back to the concierge
	}

}
