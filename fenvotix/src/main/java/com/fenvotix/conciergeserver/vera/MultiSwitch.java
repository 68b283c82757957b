/*
 * Splits one multi-button device into a parent object plus one child object per button name. The
 * children hold no state of their own: GetProperty sends their reads to the parent, turning Status
 * into StatusN for button N. SwitchCmd sends the parent's device id together with the button
 * number. Only the parent's own name and state come from JSON.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiSwitch extends Switch {
	private static final long serialVersionUID = 1L;
	private static String DeviceCmd = "lu_action&DeviceNum=%d&serviceId=urn:dcineco-com:serviceId:MSwitch1&action=SetStatus%d&newStatus%d=%s";
	/**
	 * Null for the parent; set only on the button children built in ObsToRegister.
	 */
	public MultiSwitch mParent = null;
	/**
	 * Button number counted from 1; it stays 0 for the parent.
	 */
	public int mSubID = 0;

	public MultiSwitch(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}
	
	@Override
	public List<Base> ObsToRegister() {
		List<Base> result = super.ObsToRegister();

		JSONObject mso = new JSONObject();
		mso.put("id", 0);
		JSONArray states =  new JSONArray();
		mso.put("states",states);
		
		// Create multiple subdevices based on the number of BtnNames
		String btns = GetProperty("BtnNames");
		// BtnNames is read as a bracketed list of quoted names. The brackets are removed first,
		// then each name's quotes, by dropping the first and last characters. For example,
		// ["Fan","Lamp"] gives child Fan as button 1 and child Lamp as button 2.
		btns = btns.substring(1, btns.length() -1);
		String Names[] = btns.split(",");
		for (int i = 0; i < Names.length; i++) {
			String s = Names[i].substring(1, Names[i].length() -1);
			// The same JSON object is reused for every child; each child copies its name during
			// construction, so later edits leave earlier children unchanged.
			mso.put("name",s);
			MultiSwitch ms = new MultiSwitch(mConnection, mso);
			ms.mParent = this;
			ms.mSubID = i+1;
			result.add(ms);
		}
		return result;
	}
	
	@Override
	public String GetProperty(String Property) {
		String result = "";
		if (mParent == null) {
			result = super.GetProperty(Property);
		} else if (Property.equals("Status")) {
			Property += mSubID;
			result = mParent.GetProperty(Property);
		} else if (Property.equals("Name")) {
			
			result = mName;
		} else {
			result = mParent.GetProperty(Property);
		}
		return result;
	}
	
	@Override
	public void SwitchCmd(List<Object> args) {
		String v = (String) args.get(0);
		// Children address the parent's device id; the parent uses its own id with sub-id 0.
		int ID = mParent == null ? mID : mParent.mID;
		String Cmd = String.format(DeviceCmd, ID, mSubID, mSubID, v);
		Send(mConnection, Cmd);
	}

	@Override
	public void ToggleCmd(List<Object> args) {
		// Wait until pending commands are sent before reading the current state
		Send(mConnection, "");
		String cv = GetProperty("Status");	// null for the parent: only its buttons have a Status
		args.add(0, "0".equals(cv) ? "1" : "0");
		SwitchCmd(args);
	}

	@Override
	public String SHStatus() {
		String cv = GetProperty("Status");
		if (cv == null) return "{\"online\": true}";	// the parent: only its buttons have a Status
		return String.format("{\"online\": true, \"on\": %s}", cv.equals("0") ? "false" : "true");
	}
}
