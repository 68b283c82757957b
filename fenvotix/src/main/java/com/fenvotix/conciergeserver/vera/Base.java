package com.fenvotix.conciergeserver.vera;

import com.fenvotix.conciergeserver.VeraService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Base implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String SPLIT_WORDS = "\\s+";
	private static Pattern sSplitParts = Pattern.compile(SPLIT_WORDS);
	public String mName; // device name from the hal.
	public String mMatchName; // lower-case name with the parts joined by single spaces
	public String[] mMatchNameParts;
	public int mID; // device id
	public int mRoom; // room id
	public String mConnection; // connection id

	/**
	 * A missing "name" or "id" gives "" or 0 rather than an exception.
	 */
	public Base(String _Connection, JSONObject Data) {
		mConnection = _Connection;
		mName = Data.has("name") ? Data.getString("name") : "";
		mID = Data.has("id") ? Data.getInt("id") : 0;

	}

	/**
	 * Registers just this object; subclasses with subdevices append to this list.
	 */
	public List<Base> ObsToRegister() {
		List<Base> result = new ArrayList<Base>();
		result.add(this);
		return result;
	}

	/**
	 * Built on the first call and then cached, together with mMatchNameParts. Example: "  Kitchen
	 * Light " gives "kitchen light" with parts ["kitchen", "light"].
	 */
	public String MatchName() {
		if (mMatchName == null) {
			mMatchName = mName.toLowerCase(Locale.US).trim();
			mMatchNameParts = sSplitParts.split(mMatchName);
			// Cleared so the loop below starts the joined name from the first part.
			mMatchName = null;
			for (int i = 0; i < mMatchNameParts.length; i++) {
				if (mMatchName == null) {
					mMatchName = mMatchNameParts[i];
				} else {
					mMatchName +=" " + mMatchNameParts[i];
				}
			}
		}
		return mMatchName;
	}

	public String SHStatus() {
		return "{\"online\": true}";
	}

	public static void Send(String _Connection, String cmd) {
		try {
			VeraService.VeraChannel vc = VeraService.Get(_Connection);
			vc.SendCmd(cmd);
			// if this is a blank cmd then it is just being sent to indicate the
			// start
			// and end of a group of commands. If it has a queue of commands wait
			// for it to close and send those commands before sending the next
			if (cmd.equals("")) {
				while (vc.CmdsToSend())
					Thread.sleep(300);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
