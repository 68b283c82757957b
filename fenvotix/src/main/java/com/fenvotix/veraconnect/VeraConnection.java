/*
 * Keeps the Vera login credentials and the Vera IDs tied to each, persisted through CSProperties,
 * and builds gateways to reach a given Vera. All credentials live in one property as repeated
 * type;;;name:::T/F;;;password fields. The IDs of each credential are stored under a property
 * keyed by its toString, "Type - Name", joined by ;;;. The constructor of the shared instance
 * returned by Get loads the credentials, then rebuilds the ID map that GetVeraAccess uses to pick
 * credentials and a gateway type.
 */
package com.fenvotix.veraconnect;

import com.fenvotix.conciergeserver.CSProperties;
import com.fenvotix.conciergeserver.PersistLog;
import com.fenvotix.veraconnect.access.LocalGateway;
import com.fenvotix.veraconnect.access.UI5Gateway;
import com.fenvotix.veraconnect.access.UI6Gateway;
import com.fenvotix.veraconnect.access.VeraGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VeraConnection {
	private static VeraConnection sVeraConnection = null;
	private static final String TAG = "VeraConnect.VeraConnection";
	//Types of credentials
	public static final String UI5 = "UI5";
	public static final String UI6 = "UI6";
	public static final String LOCAL = "Direct";
	
	private static final String CREDENTIALS = "Credentials";
	private static final String DELIMITER = ";;;";
	private static final String CASE_DELIMITER = ":::";
	
	/**
	 * Creates the instance on the first call; later calls return the same one.
	 */
	public static VeraConnection Get() { 
		if ( sVeraConnection == null) {
			sVeraConnection = new VeraConnection();
		}
		
		return sVeraConnection;
	}
	
	public class Credentials {
		public String mType;
		public String mName;
		public String mPassword;
		public Boolean mCase;
		
		Credentials(String _Type, String _Name, String _Password, Boolean _Case) {
			mType = _Type;
			mName = _Name;
			mPassword = _Password;
			mCase = _Case;
		}
		
		public String toString() {
			return mType + " - " + mName;
		}
		
		public String GetPassword() {
			return mPassword;
		}
	}
	
	private List<Credentials> mCredentials = new ArrayList<Credentials>();
	private List<String> mVeraIDs;
	private Map<String, Credentials> mVeraIDToCredentials;
	
	VeraConnection() {
		String s = CSProperties.getStringProperty(CREDENTIALS, "");
		if ( s.length() > 0) {
			// Entries come in groups of three: type, name with case flag, and password; for
			// example "UI5;;;user:::T;;;pw" gives one credential with case set.
			String[] ss = s.split(DELIMITER, -1);	// keeps an empty last password
			for ( int i = 0; i < ss.length; i+= 3) {
				//Get username and case check.
				String Name = ss[i+1];
				Boolean Case = false;
				String[] parts = Name.split(CASE_DELIMITER);
				// A name without exactly one ::: separator is kept whole, and the case flag stays
				// false.
				if ( parts.length == 2) {
					Name = parts[0];
					if ( parts[1].equals("T")) {
						Case = true;
					}
				}
				
				mCredentials.add(new Credentials(ss[i],Name, ss[i+2], Case));
			}
		}
		//fill in vera id map
		GetVeraIDs();
	}
	
	public void AddCredential(String Type, String UserName, String Password, Boolean _Case) {
		Credentials c  = new Credentials(Type, UserName, Password, _Case);
		mCredentials.add(c);
		SaveCredentials();
		PersistLog.i(TAG, "AddCredential:" + c.toString());
	}
	
	public void RemoveCredential(int _Index) {
		Credentials c = mCredentials.get(_Index);
		PersistLog.i(TAG, "RemoveCredential:" + c.toString());
		// Clears the stored Vera IDs under this credential's key before the credential is dropped.
		CSProperties.setStringProperty(c.toString(), "");
		mCredentials.remove(_Index);
		SaveCredentials();
	}
	
	public void ClearCredentials() {
		PersistLog.i(TAG, "ClearCredentials");
		for ( Credentials c : mCredentials) {
			CSProperties.setStringProperty(c.toString(), "");
		}
		mCredentials.clear();
		SaveCredentials();
	}
	
	public void UpdateCredential(int _Index, String Type, String UserName, String Password, Boolean _Case) {
		Credentials c = mCredentials.get(_Index);
		// The IDs must be read before type and name change, because toString, and so the property
		// key, changes with them; they are then moved to the new key.
		String ids = CSProperties.getStringProperty(c.toString(), "");	// the Vera IDs are kept under the type and name
		CSProperties.setStringProperty(c.toString(), "");
		c.mType = Type;
		c.mName = UserName;
		c.mPassword = Password;
		c.mCase = _Case;
		CSProperties.setStringProperty(c.toString(), ids);
		SaveCredentials();
		PersistLog.i(TAG, "UpdateCredential:" + c.toString());
	}
	
	private void SaveCredentials() {
		String s = "";
		for ( Credentials c : mCredentials) {
			if (s.length() > 0) {
				s += DELIMITER;
			}
			 // Writes the same three-field layout the constructor reads, with the case flag
			 // appended to the name as :::T or :::F.
			 s += c.mType + DELIMITER + c.mName + CASE_DELIMITER + (c.mCase ? "T" : "F")+
					 DELIMITER + c.mPassword;
		}
		CSProperties.setStringProperty(CREDENTIALS, s);
	}
	
	//Get VeraIDs from credentials
	public List<String> GetVeraIDs() {
		// Both the list and the map are rebuilt from scratch; an ID stored under two credentials
		// appears twice in the list and maps to the later credential.
		mVeraIDs = new ArrayList<String>();
		mVeraIDToCredentials = new HashMap<String, Credentials>();
		for ( Credentials c : mCredentials) {
			String vi = CSProperties.getStringProperty(c.toString(), "");
			if ( vi.length() > 0) {
				String[] vis = vi.split(DELIMITER);
				for ( int i = 0; i < vis.length; i++) {
					mVeraIDs.add(vis[i]);
					mVeraIDToCredentials.put(vis[i], c);
					PersistLog.v(TAG, "GetVeraIDs:" + vis[i]);
				}
			}
		}
		return mVeraIDs;
	}
	
	//Get Vera ID from a connection id
	public static String GetVeraID(String ConnectionID) {
		String result = "";
		//Find number at end of string
		Pattern p = Pattern.compile("[\\d]+$");
		Matcher m = p.matcher(ConnectionID);
		if (m.find()) {
		 result = m.group();
		}
		return result;
	}
	
	//Update vera ids for certain credentials
	public void UpdateVeraIDs(Credentials _Credentials, List<String> IDs) {
		String s = "";
		//loop through list of ids
		for ( String ID : IDs) {
			if (s.length() != 0) {
				s += DELIMITER;
			}
			s += ID;
			// Map entries are added for the new IDs, but mVeraIDs is refreshed only by the next
			// GetVeraIDs call.
			mVeraIDToCredentials.put(ID, _Credentials);
		}
		
		CSProperties.setStringProperty(_Credentials.toString(), s);
		PersistLog.i(TAG, "UpdateVeraIDs:" + _Credentials.toString() + ":" + s);
	}
	
	public VeraGateway GetVeraGateway(Credentials _Credentials) {
		VeraGateway result = null;
		// Returns null for null credentials or for a type other than UI5, UI6 and Direct.
		if ( _Credentials != null) {
			if (_Credentials.mType.equals(UI5)) {
				result = new UI5Gateway(this, _Credentials);
			}else if (_Credentials.mType.equals(UI6)) {
				result = new UI6Gateway(this, _Credentials);
			}else if (_Credentials.mType.equals(LOCAL)) {
				result = new LocalGateway(this, _Credentials);
			}
		}
		
		return result;
	}
	
	public Credentials GetVeraCredentials(String VeraID) {
		return mVeraIDToCredentials.get(VeraID);
		
	}
	
	//Get Access for a VeraID
	public VeraGateway.VeraAccess GetVeraAccess(String VeraID) {
		PersistLog.v(TAG, "GetVeraAccess:" + VeraID);
		
		VeraGateway.VeraAccess result = null;
		//Restrict the gateway to local access
		VeraGateway g = GetVeraGateway(mVeraIDToCredentials.get(VeraID));
		if ( g != null) {
			// The flag is set before the gateway is asked for access, restricting it to local
			// access; an unmapped VeraID gives null.
			g.mLocalOnly = true;
			result = g.GetVeraAccess(VeraID);
		}
		return result;
	}
	
	public List<Credentials> GetCredentials() {
		// Returns the live list, not a copy.
		return mCredentials;
	}
}
