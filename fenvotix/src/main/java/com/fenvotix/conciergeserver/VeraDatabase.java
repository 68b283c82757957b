/*
 * Keeps one in-memory index of home-automation objects per connection key, built from a JSON
 * snapshot, refreshed from device state arrays, and saved to or restored from a local file by Java
 * serialization. New builds an instance: the constructor runs LoadData, which turns device, scene
 * and room JSON into objects through a table of type strings mapped to classes. RecordObject files
 * each object by class name and by display name, and builds a token-to-name map. Candidates later
 * looks objects up by class and name tokens, with an optional room filter. Each static entry point
 * shares one lazily created static map keyed by connection.
 */
package com.fenvotix.conciergeserver;

import com.fenvotix.conciergeserver.vera.Base;
import com.fenvotix.conciergeserver.vera.CombinationSwitch;
import com.fenvotix.conciergeserver.vera.Device;
import com.fenvotix.conciergeserver.vera.Dimmer;
import com.fenvotix.conciergeserver.vera.DoorSensor;
import com.fenvotix.conciergeserver.vera.HumiditySensor;
import com.fenvotix.conciergeserver.vera.LightSensor;
import com.fenvotix.conciergeserver.vera.Lock;
import com.fenvotix.conciergeserver.vera.MultiSwitch;
import com.fenvotix.conciergeserver.vera.PLEG;
import com.fenvotix.conciergeserver.vera.PLTS;
import com.fenvotix.conciergeserver.vera.Partition;
import com.fenvotix.conciergeserver.vera.Relay;
import com.fenvotix.conciergeserver.vera.Room;
import com.fenvotix.conciergeserver.vera.Scene;
import com.fenvotix.conciergeserver.vera.SecuritySensor;
import com.fenvotix.conciergeserver.vera.Switch;
import com.fenvotix.conciergeserver.vera.TemperatureSensor;
import com.fenvotix.conciergeserver.vera.Thermostat;
import com.fenvotix.conciergeserver.vera.VirtualSwitch;
import com.fenvotix.conciergeserver.vera.WindowCovering;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VeraDatabase implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "VeraDatabase";
	/**
	 * Keyed by connection string. It is static, so it is not part of any serialized instance;
	 * Restore puts entries back into it.
	 */
	private static Map<String,VeraDatabase> sVeraDataBases;
	public Map<String,List<String>>	mVeraNameWords;	// Map of VeraObject Name -> Words List. One to One.
	public Map<String,String>		mTokenToNameMap;// Map of Words -> VeraObject Name. Many to One.
	/**
	 * Outer keys are runtime simple class names such as "Room". Inner lists are never empty,
	 * because RecordObject creates a list and adds to it in the same step.
	 */
	public Map<String,Map<String,List<Base>>>	mVeraObjects;  	// Map of VeraObject Class -> Map of VeraObject Names -> List of VeraObjects. Many to One.
	public String mConnection;
	public String mLastConnection;
	public Date mLastUpdate;
	/**
	 * Keyed by device id so that Update can reach each device straight from the id in the incoming
	 * JSON.
	 */
	public Map<Integer,Device> mDeviceObjects;
	
	/**
	 * Callers never get null here, because the map is created on first use.
	 */
	public static Collection<VeraDatabase> Get() {
		if(sVeraDataBases == null)
			sVeraDataBases = new HashMap<String,VeraDatabase>();
		return sVeraDataBases.values();
	}
	
	public static void Clear() {
		if(sVeraDataBases != null) {
			sVeraDataBases.clear(); 
		}
	}
	
	/**
	 * Replaces any database already stored under the same connection key. The constructor catches
	 * its own exceptions, so a database that failed partway through loading is still registered.
	 */
	public static void New(String lastConnection,String _Connection,JSONObject _Data) {
		if(sVeraDataBases == null)
			sVeraDataBases = new HashMap<String,VeraDatabase>();
		VeraDatabase _VeraDatabase = new VeraDatabase(_Connection,_Data);
		_VeraDatabase.mLastConnection = lastConnection;
		sVeraDataBases.put(_Connection, _VeraDatabase);
	}
	
	public static VeraDatabase Get(String Request) {
		if(sVeraDataBases == null)
			sVeraDataBases = new HashMap<String,VeraDatabase>();
		
		VeraDatabase result = null;
		if(Request != null)
			result = sVeraDataBases.get(Request);
		// Reached when Request is null or unknown. In that case another registered database is
		// returned, or null if the map is empty.
		if(result == null) {
			String[] Names = new String[0];
			if(Names.length > 0){
				String sn = Names[0];
				String[] snp = sn.split("RTS");
				result = sVeraDataBases.get(snp[0]);
			}else{
				// No match: fall back to the first known database
				for(VeraDatabase vdb : sVeraDataBases.values()) {
					if(result == null) {
						result = vdb;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Adds up the change counts returned by each Device.Update. For example, two known devices
	 * reporting 1 and 2 changes return 3. Entries without "states", and ids not in mDeviceObjects,
	 * add nothing. Because Get falls back when the key is unknown, the update can land in a
	 * different registered database.
	 */
	public static int Update(String lastConnection,String _Connection, JSONArray devs) {
		VeraDatabase _VeraDatabase = Get(_Connection);
		int cnt = 0;
		if(_VeraDatabase != null) {
			for(int i = 0; i < devs.length(); i++) {
				JSONObject devo = devs.getJSONObject(i);
				if(devo.has("states")) {
					JSONArray states = devo.getJSONArray("states");
					int id = devo.getInt("id");
					Device o = _VeraDatabase.mDeviceObjects.get(id);
					if(o != null) {
						cnt += o.Update(states);
					}
				}
			}
			// mLastUpdate moves only when something changed, but mLastConnection is refreshed on
			// every call that finds a database.
			if(cnt > 0) {
				_VeraDatabase.mLastUpdate = new Date();
			}
			_VeraDatabase.mLastConnection = lastConnection;
		}
		
		return cnt;
	}
	
	public static void Save(VeraService service,String _Connection) {
		VeraDatabase _VeraDataBase = Get(_Connection);
		if(_VeraDataBase != null) {
			_VeraDataBase.save();
		}
	}
	
	/**
	 * Reads the file that save writes for this key from the working directory and replaces any
	 * entry under that key. A missing file is logged separately and returns false. Any other read
	 * or cast error also returns false.
	 */
	public static boolean Restore(VeraService service,String _Connection) {
		boolean result;
		if(sVeraDataBases == null)
			sVeraDataBases = new HashMap<String,VeraDatabase>();
		result = false;
		PersistLog.i(TAG,"Restore:"+_Connection);
		String Filename = "VeraDatabase-" + _Connection;
		try (FileInputStream fis = new FileInputStream(Filename); ObjectInputStream ois = new ObjectInputStream(fis)) {
			VeraDatabase _VeraDatabase = (VeraDatabase)ois.readObject();
			sVeraDataBases.put(_Connection,_VeraDatabase);
			// Set to the restore time, not to the time stored in the file.
			_VeraDatabase.mLastUpdate = new Date();
			result = true;
		}catch(FileNotFoundException e){
			PersistLog.e(TAG,"Restore: File Not Found for:" + _Connection);
			
		}catch(Exception e){
			PersistLog.e(TAG,"Restore:",e);		
		}
		return result;
	}

	private VeraDatabase(String _Connection,JSONObject _Data) {
		PersistLog.i(TAG,"New");
		mConnection = _Connection;
		try {
			mVeraObjects = new HashMap<String,Map<String,List<Base>>>();
			mTokenToNameMap = new HashMap<String,String>();
			mDeviceObjects = new HashMap<Integer,Device>();
			LoadData(_Data);
			mLastUpdate = new Date();
		} catch(Exception e) {
			PersistLog.e(TAG,"New:",e);
			e.printStackTrace();
		}
	}
	

	/**
	 * Devices, scenes and rooms load in that order. The room check afterwards runs only once every
	 * room from the JSON has been recorded.
	 */
	private void LoadData(JSONObject Data) {
		LoadDevices(Data,"devices");
		LoadOther(Data,"scenes",Scene.class);
		LoadOther(Data,"rooms",Room.class);
		
		// Creating the "Room" entry here means Candidates and other lookups see a room map even
		// when the JSON had no rooms.
		Map <String,List<Base>> rms = mVeraObjects.get("Room");
		if(rms == null) {
			rms = new HashMap<String,List<Base>>();
			mVeraObjects.put("Room", rms);
		}
		boolean Found = false;
		for(List<Base> rns :  rms.values()) {
			for(Base rm : rns) {
				if(rm.mID == 0) {
					Found = true;
				}
			}
		}
		// Make sure a room with id 0 exists for unassigned objects
		if(!Found) {
			JSONObject nrm = new JSONObject();
			nrm.put("name", "No Room");
			nrm.put("id", 0);
			Base o = new Room(mConnection,nrm);
			RecordObject(o);
		}
	}

	private void LoadDevices(JSONObject Data,String field) {
		PersistLog.v(TAG,"Load:"+field);
		if(Data.has(field)) {
			JSONArray obs = Data.getJSONArray(field);
			for(int j = 0; j < obs.length(); j++) {
				JSONObject obj = obs.getJSONObject(j);
				String dt = obj.has("device_type") ?  obj.getString("device_type") : "";
				// Every MSwitch variant is cut down to one prefix so that a single sClassMap key
				// covers them all.
				if(dt.startsWith("urn:schemas-dcineco-com:device:MSwitch"))
					dt =  "urn:schemas-dcineco-com:device:MSwitch";
				Class<?> _Class = sClassMap.get(dt);
				// Device types not listed in sClassMap are skipped without being logged.
				if(_Class != null) {
					Base o = CreateObject(_Class,obj);
					RecordObject(o);
					// The cast assumes every class in sClassMap builds a Device subtype.
					if(o != null)
						mDeviceObjects.put(o.mID, (Device)o);
				}
			}
		}
	}

	private void LoadOther(JSONObject Data,String field,Class<?> _Class) {
		PersistLog.v(TAG,"Load:"+field);
		if(Data.has(field)) {
			JSONArray obs = Data.getJSONArray(field);
			for(int j = 0; j < obs.length(); j++) {
				JSONObject obj = obs.getJSONObject(j);
				// Scenes that carry "notification_only" are left out. Rooms are never filtered.
				if((_Class != Scene.class) || (!obj.has("notification_only"))) {
					Base o = CreateObject(_Class,obj);
					RecordObject(o);
				}
			}
		}
	}
	
	/**
	 * All objects from ObsToRegister are filed under the class name of obj, each under its own
	 * mName. An object whose name is already present joins that name's list.
	 */
	private void RecordObject(Base obj) {
		if(obj != null) {
			Class<?> c = obj.getClass();
			String n = c.getSimpleName();
			Map<String,List<Base>> cos;
			List<Base> dos;
			if(mVeraObjects.containsKey(n)) {
				cos = mVeraObjects.get(n);
			} else {
				cos = new HashMap<String,List<Base>>();
				mVeraObjects.put(n,cos);
			}
			for(Base bo : obj.ObsToRegister()) {
				if(mVeraObjects.get(n).containsKey(bo.mName)) {
					dos = mVeraObjects.get(obj.getClass().getSimpleName()).get(bo.mName);
				}else{
					dos =  new ArrayList<Base>();
					mVeraObjects.get(obj.getClass().getSimpleName()).put(bo.mName,dos);
				}
				dos.add(bo);
				String s = bo.MatchName();
				if(s != null) {
					// If two objects share a match token, the later one overwrites the earlier
					// one, so the token points to the last name recorded.
					mTokenToNameMap.put(s, bo.mName);
				}
			}
		}
	}

	/**
	 * Needs a public constructor taking (String, JSONObject), because getConstructor only finds
	 * public ones. On any failure it returns null, which RecordObject and LoadDevices then ignore.
	 */
	private Base CreateObject(Class<?> _Class,JSONObject Data) {
		Base result = null;
		try {
			Class<?>[] types = new Class<?>[2];
			types[0] = String.class;
			types[1] = JSONObject.class;
			Constructor<?> c = _Class.getConstructor(types);
			result = (Base)c.newInstance(mConnection,Data);
		} catch (NoSuchMethodException e) {
			// Lists the class's public methods in the log to help find the missing constructor.
			for(Method m : _Class.getMethods()) {
				PersistLog.v(TAG,"Class:" + _Class.getName() + ":" + m.getName());
			}
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Writes the whole object graph, so every object it reaches must be Serializable or the write
	 * fails. A failure is only logged.
	 */
	private void save() {
		PersistLog.i(TAG,"Save");
		String Filename = "VeraDatabase-" + mConnection;
		try (FileOutputStream fos = new FileOutputStream(Filename); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(this);
		} catch(Exception e) {
			PersistLog.e(TAG,"Save:" + e);
			e.printStackTrace();
		}
	}

	static public Class<?>[] sAllTypes = new Class<?>[] {
		CombinationSwitch.class,
		Dimmer.class,
		DoorSensor.class,
		HumiditySensor.class,
		LightSensor.class,
		Lock.class,
		MultiSwitch.class,
		Partition.class,
		PLEG.class,
		PLTS.class,
		Relay.class,
		Room.class,
		Scene.class,
		SecuritySensor.class,
		Switch.class,
		TemperatureSensor.class,
		Thermostat.class,
		VirtualSwitch.class,
		WindowCovering.class
	};
	
	/**
	 * Filled by the static block below, so it is ready before any instance loads devices. Several
	 * type strings can share a class; for example, three dimmable-light types all map to Dimmer.
	 */
	static public Map<String,Class<?>> sClassMap = new HashMap<String,Class<?>>();
	
	static {
		// Combination Switch
		sClassMap.put("urn:schemas-micasaverde-com:device:ZWaveNetwork:1", Device.class);
		sClassMap.put("urn:schemas-futzle-com:device:CombinationSwitch:1", CombinationSwitch.class);
		// Dimmer
		sClassMap.put("urn:schemas-upnp-org:device:DimmableLight:1",Dimmer.class);
		sClassMap.put("urn:schemas-upnp-org:device:DimmableRGBLight:1",Dimmer.class);
		sClassMap.put("urn:schemas-upnp-org:device:DimmableRGBLight:2",Dimmer.class);
		// Humidity Sensor
		sClassMap.put("urn:schemas-micasaverde-com:device:HumiditySensor:1",HumiditySensor.class);
		// Light 
		sClassMap.put("urn:schemas-micasaverde-com:device:LightSensor:1",LightSensor.class);
		// Lock
		sClassMap.put("urn:schemas-micasaverde-com:device:DoorLock:1",Lock.class);
		// ProgramLogic
		sClassMap.put("urn:schemas-rts-services-com:device:ProgramLogicTS:1", PLTS.class);
		sClassMap.put("urn:schemas-rts-services-com:device:ProgramLogicEG:1", PLEG.class);
		// Motion
		sClassMap.put("urn:schemas-micasaverde-com:device:MotionSensor:1",SecuritySensor.class);
		// Security
		sClassMap.put("urn:schemas-micasaverde-com:device:DoorSensor:1",DoorSensor.class);
		// Switch
		sClassMap.put("urn:schemas-upnp-org:device:BinaryLight:1",Switch.class);	// standard
		// This Relay type string maps to Switch, while the other Relay type string below maps to
		// Relay.
		sClassMap.put("urn:schemas-upnp-org:device:Relay:1",Switch.class);			// extensions
		// Temperature
		sClassMap.put("urn:schemas-micasaverde-com:device:TemperatureSensor:1",TemperatureSensor.class);
		// Thermostat 
		sClassMap.put("urn:schemas-upnp-org:device:HVAC_ZoneThermostat:1",Thermostat.class); 
		// Virtual Switch
		sClassMap.put("urn:schemas-upnp-org:device:VSwitch:1",VirtualSwitch.class);					// standard
		// Window Covering
		sClassMap.put("urn:schemas-micasaverde-com:device:WindowCovering:1",WindowCovering.class);	// standard																						
		// This key has no version suffix, because LoadDevices cuts MSwitch types down to this
		// prefix before the lookup.
		sClassMap.put("urn:schemas-dcineco-com:device:MSwitch",MultiSwitch.class); 	// Multi-Room Switch
		sClassMap.put("urn:schemas-micasaverde-com:device:AlarmPartition:2", Partition.class);
		
		sClassMap.put("urn:schemas-micasaverde-com:device:Relay:1",Relay.class);

	}
	
	/**
	 * Returns null instead of an empty list when nothing matches, including when _Class has no
	 * entry. Each name is tested using the match parts of the first object in its list.
	 */
	public List<Base> Candidates(Boolean _WildCard,String _Class,List<String>_Tokens, List<Base> _Rooms) {
		List<Base> Results = null;
		Map<String,List<Base>> _Candidates = mVeraObjects.getOrDefault(_Class, new HashMap<String,List<Base>>());
		Results = new ArrayList<Base>();
		for(String k : _Candidates.keySet()) {
			boolean Found = true;
			Base co;
			List<Base> cos = _Candidates.get(k);
			co = cos.get(0);
			// In wildcard mode every token must equal some part, in any order. With parts
			// [kitchen, light], the tokens [light] match but [light, fan] do not.
			if(_WildCard) {
				for(String s1 : _Tokens) {
					boolean Match = false;
					// An object with fewer parts than tokens is rejected without scanning its
					// parts.
					if(co.mMatchNameParts.length >= _Tokens.size())
					{
						for(int i = 0; Found && i < co.mMatchNameParts.length; i++) {
							String s2 = co.mMatchNameParts[i];
							if(s2.equals(s1)){
								Match = true;
								break;
							}
						}
					}
					if(!Match) {
						Found = false;
						break;
					}
				}
			} else {
				// In exact mode the token count must equal the part count and the tokens must
				// match position by position, so [light, kitchen] fails against [kitchen, light].
				Found = (_Tokens.size() == co.mMatchNameParts.length);
				if(Found) {
					for(int i = 0; Found && i < co.mMatchNameParts.length; i++) {
						String s1 = co.mMatchNameParts[i];
						String s2 = _Tokens.get(i);
						if(!s1.equals(s2)){
							Found = false;
						}
					}
				}
			}
			if(Found) {
				for(Base co2 : cos) {
					if(_Rooms == null) {
						Results.add(co2);
					} else for(Base ro : _Rooms) {
						if(ro.mRoom == co2.mRoom) {
							Results.add(co2);
						}
					}
				}
				
			}
		}
		if(Results != null) {
			if(Results.size() == 0) {
				Results = null;
			}
		}
		PersistLog.i(TAG,"Candidates:"
				+ " WildCard:" + _WildCard
				+ " Class:" + _Class
				+ (_Rooms == null ? "" : " Rooms:"  + _Rooms.size())
				+ " Found:" + (Results == null ? 0 : Results.size())
				);
		return Results;
	}
}
