/*
 * Splits a logic device into a parent plus one child per key in its Actions variable. Each child
 * is named the parent's name, a space, and the key. Children hand every property except Name to
 * the parent. SceneCmd on a child runs its action on the parent's device, but only when the first
 * arg equals the child's full name.
 */
package com.fenvotix.conciergeserver.vera;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PLEG extends Device {
	private static final long serialVersionUID = 1L;
	private static String DeviceCmdA = "lu_action&DeviceNum=%d&serviceId=urn:rts-services-com:serviceId:ProgramLogicEG&action=SetArmed&newArmedValue=%s";
	private static String ActionCmd = "lu_action&serviceId=urn:rts-services-com:serviceId:ProgramLogicC&action=RunAction&DeviceNum=%d&actionName=%s";
	public PLEG mParent;
	
	public PLEG(String _Connection, JSONObject Data) {
		super(_Connection, Data);
	}

	@Override
	public List<Base> ObsToRegister() {
		List<Base> result = super.ObsToRegister();
		JSONObject pso = new JSONObject();
		pso.put("id", 0);
		JSONArray states =  new JSONArray();
		pso.put("states",states);
		String actions = GetProperty("Actions");
		// With a null Actions value, only the parent is registered.
		if (actions == null)
			return result;
		// Double quotes are turned into dashes first, so the single quotes can then become JSON
		// double quotes and the text can be parsed as an object.
		actions = actions.replaceAll("\"", "-");
		actions = actions.replaceAll("'", "\"");
		JSONObject Actions = new JSONObject(actions);
		Iterator<?> Keys = Actions.keys();
		while(Keys.hasNext()) {
			String key = (String)Keys.next();
			// This key is skipped, so it never becomes a child.
			if (!key.equals("lua_OutputVariableNames")) {
				pso.put("name",mName + " " + key);
				PLEG pleg = new PLEG(mConnection, pso);
				pleg.mParent = this;
				result.add(pleg);
			}
		}
		return result;
	}

	@Override
	public String GetProperty(String Property) {
		String result = "";
		if (mParent == null) {
			result = super.GetProperty(Property);
		} else if (Property.equals("Name")) {
			result = mName;
		} else {
			result = mParent.GetProperty(Property);
		}
		return result;
	}
	
	public void ArmCmd(List<Object> args) {
		String v = (String) args.get(0);
		String Cmd = String.format(DeviceCmdA, mID, v);
		Send(mConnection, Cmd);
	}

	public void SceneCmd(List<Object> args) {
		if (mParent != null) {
			String an = (String) args.get(0);
			if (mName.equals(an)) {
				// Recovers the action name by cutting off the parent's name and the joining space.
				// For example, parent "Logic" and child "Logic Away" give "Away".
				String Action = mName.substring(mParent.mName.length()+1);
				String Cmd = String.format(ActionCmd, mParent.mID, Action);
				Send(mConnection, Cmd);
			}
		}
	}
}
