/*
 * Serves smart-home sync, execute and query requests for one controller serial, and runs a
 * background poller. Sync walks the device database by class and emits JSON device records with
 * type, traits, nicknames and a composite id. Execute and Query take base64 JSON, split those ids
 * back into serial, type and device id, then find the matching objects and either run commands
 * through reflection or collect status JSON. StartPoll starts a daemon timer: a watchdog task
 * fills a shared static queue, and a self-rescheduling task sends one poll command per tick,
 * spaced so the queue drains within one watchdog period.
 */
package com.fenvotix.conciergeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvotix.conciergeserver.vera.Base;
import com.fenvotix.conciergeserver.vera.Device;
import com.fenvotix.conciergeserver.vera.MultiSwitch;
import com.fenvotix.conciergeserver.vera.PLEG;
import com.fenvotix.conciergeserver.vera.Thermostat;
import com.fenvotix.veraconnect.VeraConnection;
import com.fenvotix.veraconnect.access.VeraGateway;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.bind.DatatypeConverter;

public class SmartHome
{
	private static String TAG = SmartHome.class.getSimpleName();
	
	/**
	 * Inclusive setpoint bounds checked by validTemp before the value is converted with
	 * Thermostat.CtoF.
	 */
	static final float sTempMax = 35;
	static final float sTempMin = 10;
	/**
	 * Twenty minutes (1,200,000 ms). DoPoll runs at this fixed rate, first after one full period.
	 */
	private static final long sWatchdogInterval = 20 * 60 * 1000;
	/**
	 * Gap between single poll commands. It starts at one minute and DoPoll rewrites it whenever
	 * the queue is non-empty.
	 */
	private static long sNextPollItemInterval = 60 * 1000;
	private static final String sCmd = "lu_action&DeviceNum=%d&serviceId=urn:micasaverde-com:serviceId:HaDevice1&action=Poll";
	private static Timer sTimer;
	
	static class SYNC_DEVICE_NAME 
	{
		String name;
		List<String> nicknames;
	}
	static class SYNC_DEVICE 
	{
		/**
		 * Maps the class name to an output type and trait list. An unlisted class leaves type
		 * null, traits empty and attributes null, and only Scene and Thermostat get attributes.
		 */
		public SYNC_DEVICE(String deviceType, String Name)
		{
			// name is already non-null here because field initializers run before the constructor
			// body.
			name.name = Name;
			traits = new ArrayList<String>();
			if (deviceType.equals("Switch"))
			{
				type = "action.devices.types.SWITCH";
				traits.add("action.devices.traits.OnOff");
			}
			else if (deviceType.equals("Light"))
			{
				type = "action.devices.types.LIGHT";
				traits.add("action.devices.traits.OnOff");
				traits.add("action.devices.traits.Brightness");
			}
			else if (deviceType.equals("Lock"))
			{
				type = "action.devices.types.LOCK";
				traits.add("action.devices.traits.LockUnlock");
			}
			else if (deviceType.equals("Scene"))
			{
				type = "action.devices.types.SCENE";
				traits.add("action.devices.traits.Scene");
				attributes = (JsonObject) new JsonParser().parse("{\"sceneReversible\": false}");
			}
			else if (deviceType.equals("Thermostat"))
			{
				type = "action.devices.types.THERMOSTAT";
				traits.add("action.devices.traits.TemperatureSetting");
				attributes = (JsonObject) new JsonParser().parse("{\"availableThermostatModes\": \"off,heat,cool,heatcool\",  \"thermostatTemperatureUnit\":\"F\"}");
			}
		}
		public void addNickNames(List<String> aliases)
		{
			// Replaces any earlier nickname list with a fresh list holding the given aliases.
			name.nicknames = new ArrayList<String>();
			name.nicknames.addAll(aliases);
		}
		public void Identifier(String Serial, String Type, String _id, String StructureHint, String RoomHint)
		{
			// For example, serial 5000123, type Dimmer and id 17 give 5000123-Dimmer-17. Execute
			// and Query split on '-', so serial and type must hold no dash, while the id part may
			// (parent-sub for MultiSwitch).
			id = String.format("%s-%s-%s", Serial, Type, _id);
			structureHint = StructureHint;
			roomHint = RoomHint;
		}
		public String id;
		public String type;
		public SYNC_DEVICE_NAME name = new SYNC_DEVICE_NAME();
		public List<String> traits;
		public boolean willReportState;
		public String roomHint;
		public String structureHint;
		public JsonObject attributes;
	}
	static class EXECUTE_STATUS 
	{
		/**
		 * One entry of the Execute reply, grouping every requested id that ended with the same
		 * status.
		 */
		public EXECUTE_STATUS(String _status)
		{
			status = _status;
			ids = new ArrayList<String>();
		}
		public List<String> ids;
		public String status;
	}

	private static class PollItem
	{
		/**
		 * Constructing an item enqueues it on sPollQueue, so StartPoll must have created the queue
		 * first.
		 */
		public PollItem(VeraService.VeraChannel _vc, Device _d)
		{
			vc = _vc;
			d = _d;
			sPollQueue.add(this);
		}
		VeraService.VeraChannel vc;
		Device d;
	}
	
	static class PollTask extends TimerTask
	{
		public void run() 
		{
			DoPoll();
		}
	}
	static class PollItemTask extends TimerTask
	{
		public void run() 
		{
			// Sends at most one poll per tick, then always reschedules itself with the current
			// interval. The chain therefore keeps running on an empty queue and picks up interval
			// changes made by DoPoll.
			if (!sPollQueue.isEmpty()) 
			{
				PollItem i = sPollQueue.remove(0);
				i.vc.SendCmd(String.format(sCmd, i.d.mID));
			}
			sTimer.schedule(new PollItemTask(), sNextPollItemInterval);
		}
	}
	private static List<PollItem> sPollQueue;
	public static void StartPoll()
	{
		// The queue survives a stop/start cycle. Only the timer is recreated, because a cancelled
		// Timer accepts no new tasks.
		if (sPollQueue == null) sPollQueue = new ArrayList<PollItem>();
		// Daemon thread, so the timer does not keep the JVM alive.
		sTimer = new Timer("OfflineTimer", true);
		sTimer.scheduleAtFixedRate(new PollTask(), sWatchdogInterval, sWatchdogInterval);
		sTimer.schedule(new PollItemTask(), sNextPollItemInterval);
	}
	public static void StopPoll()
	{
		// Needs a prior StartPoll, since both fields are only created there.
		sPollQueue.clear();
		sTimer.cancel();
	}
	/**
	 * Walks every credential's gateways and their connection ids, and queues each listed device
	 * class object that is neither ignored nor flagged with a failure, then resizes the send
	 * interval.
	 */
	private static void DoPoll()
	{
		String[] PollSet = { "Dimmer", "Switch", "Thermostat", "Lock" };

		VeraConnection vcon = VeraConnection.Get();
		for (VeraConnection.Credentials c : vcon.GetCredentials())
		{
			VeraGateway vg = vcon.GetVeraGateway(c);
			vg.mLocalOnly = true;
			List<String> vids = vg.GetVeraIDs();
			if (vids != null)
			{
				for (String s : vids)
				{
					// Drops the first four characters of the connection id to get the serial, the
					// same trim the constructor applies to mConnection.
					String Serial = s.substring(4);
					// Polling stays on only when the property is exactly "false" or absent; any
					// other value, e.g. "true", skips this serial.
					if (CSProperties.getStringProperty(Serial + "-DisablePolling", "false").equals("false"))
					{						
						VeraService.VeraChannel vc = VeraService.Get(s);
						if (vc != null)
						{
							VeraDatabase db = VeraDatabase.Get(s);
							Customization cust = Customization.Get("", Serial);
							for (int i = 0; i < PollSet.length; i++)
							{
								String DeviceClass = PollSet[i];
								Map<String, List<Base>> devs = db.mVeraObjects.get(DeviceClass);
								if (devs != null)
								{
									for (String name : devs.keySet())
									{
										// Only the first object stored under each name is
										// considered.
										Device d = (Device)devs.get(name).get(0);
										if (!cust.Ignore(d))
										{
											String commFailure = d.GetProperty("CommFailure");
											// Queues only devices whose CommFailure is exactly
											// "0". A missing property or any other value is
											// skipped.
											if ((commFailure != null) && commFailure.equals("0")) new PollItem(vc, d);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Spreads the queue over one watchdog period. With 9 queued items the interval becomes
		// 1,200,000 / 10 = 120,000 ms, and an empty queue keeps the previous interval.
		if (!sPollQueue.isEmpty())
		{
			int c = sPollQueue.size();
			sNextPollItemInterval = sWatchdogInterval / (c + 1);
		}
	}
	private VeraDatabase mDatabase;
	private Customization mCustomization;
	private String mSerial;
	private String mVeraName;
	/**
	 * Picks the database whose connection id, minus its first four characters, equals Serial. If
	 * none matches, mDatabase stays null, and a null User leaves mCustomization null.
	 */
	public SmartHome(String Serial, String User)
	{
		if (User != null) mCustomization = Customization.Get(User, Serial);
		mSerial = Serial;
    	for (VeraDatabase db: VeraDatabase.Get())
	    {
	    	String _Serial = db.mConnection.substring(4);
	    	if (Serial.equals(_Serial))
	    	{
	    		mDatabase = db;
	    		// Used as the structure hint for every device in Sync.
	    		mVeraName = CSProperties.getStringProperty(db.mConnection + "-Name", "");
	    	}
	    }
	}
	public String Sync()
	{
		// Each group lists raw database types, and its first entry is the class given to
		// SYNC_DEVICE. A Dimmer is reported as a Light and a PLEG as a Scene, while the id keeps
		// the raw type.
		String[] DeviceEqualitySet = {"Light,Dimmer,WindowCovering", "Switch,Relay,MultiSwitch,PLTS,VirtualSwitch","Thermostat" ,"Scene,PLEG", "Lock"};
		List<SYNC_DEVICE> sdevices = new ArrayList<SYNC_DEVICE>();
    	if (mDatabase != null)
    	{
    		// Room id to room name. A device whose room is not listed gets a null roomHint, which
    		// Gson leaves out by default.
    		Map<Integer,String> RoomMap = new HashMap<Integer,String>();
    		Map<String, List<Base>> rooms = mDatabase.mVeraObjects.get("Room"); 
    		for (String room : rooms.keySet())
			{
        		Base b = rooms.get(room).get(0);
        		RoomMap.put(b.mID, room);
			}
    		for (String DeviceEqualityParts : DeviceEqualitySet)
    		{
    			String [] parts = DeviceEqualityParts.split(",");
    			String DeviceClass = parts[0];
    			for (String DeviceType : parts)
    			{
    				Map<String, List<Base>> devs = mDatabase.mVeraObjects.get(DeviceType);
    				if (devs != null)
    				{
    					for (String name : devs.keySet())
    					{
            				Base b = devs.get(name).get(0);
            				if (!mCustomization.Ignore(b))
            				{
	    						SYNC_DEVICE sd = new SYNC_DEVICE(DeviceClass, name);
	    						List<String> aliases = mCustomization.Aliases(b);
	    						if (aliases != null) sd.addNickNames(aliases);
	    						sd.Identifier(mSerial, DeviceType, Customization.IDFromDev(b), mVeraName, RoomMap.get(b.mRoom));
	    						sdevices.add(sd);
            				}
        				}
    				}
    			}
    		}
    	}
    	// Without a matching database this is an empty JSON array.
    	return new Gson().toJson(sdevices);
	}
	
	public String Execute(String data)
	{
        byte []buff = DatatypeConverter.parseBase64Binary(data);
        String json = new String(buff);
        PersistLog.i(TAG, "Execute:Request:" + json);
        
		JsonObject jo = (JsonObject) new JsonParser().parse(json);
    	JsonArray ids = jo.get("ids").getAsJsonArray();
    	JsonArray actions = jo.get("actions").getAsJsonArray();
    	Map<String,EXECUTE_STATUS> results = new HashMap<String, EXECUTE_STATUS>();
   		for (int i = 0; i < ids.size(); i++) 
    	{
   			// Stays ERROR when no object of the named type matches the id.
   			String stat = "ERROR";
    		String id = ids.get(i).getAsString();
    		// Example: 5000123-MultiSwitch-12-3 gives did 12 and pid -3, which become did 12-3 and
    		// pid 3. A plain 5000123-Dimmer-17 leaves pid empty and did 17.
    		String []parts = id.split("-");
    		String did = parts[2];
    		String pid = id.substring(parts[0].length()+parts[1].length()+parts[2].length()+2);
    		if (pid.length() > 0)
    		{
    			did += pid;
    			pid = pid.substring(1);
    		}
    		Map<String, List<Base>> options = mDatabase.mVeraObjects.get(parts[1]);
	        for (List<Base> opts : options.values())
	        {
	        	for (Base b : opts)
	        	{
					// Objects with mID 0 of type MultiSwitch or PLEG match by parent id plus sub
					// id or name, the dashed form rebuilt above.
					String _id = "" + b.mID; 
	        		if (parts[1].equals("MultiSwitch") && (b.mID == 0))
	        		{
	        			MultiSwitch ms = (MultiSwitch)b;
	        			_id = ms.mParent.mID + "-" + ms.mSubID;
	        		}
	        		if (parts[1].equals("PLEG") && (b.mID == 0))
	        		{
	        			PLEG pleg = (PLEG)b;
	        			_id = pleg.mParent.mID + "-" + pleg.mName;
	        		}
        			// If several objects match, the status of the last one is kept.
        			if (_id.equals(did)) stat = DeviceAction(b, actions, pid);
	        	}
	        }
    		// Groups ids by status, so the reply is an array of {ids, status} objects, one per
    		// distinct status.
    		EXECUTE_STATUS es = results.get(stat);
    		if (es == null)
    		{
    			es = new EXECUTE_STATUS(stat);
    			results.put(stat, es);
    		}
    		es.ids.add(id);
    	}
        String result = new Gson().toJson(results.values());
        PersistLog.i(TAG, "Execute:Result:" + result);
        return result;
	}

	/**
	 * Applies every action in order to one object. It returns SUCCESS unless a branch sets ERROR
	 * or an exception occurs (missing method, wrong cast, absent parameter). A later success does
	 * not clear an earlier ERROR, and commands already sent stay sent.
	 */
	private String DeviceAction(Base b, JsonArray actions, String pid)
	{
		String result = "SUCCESS";
		try
		{
			for (int i = 0; i < actions.size(); i++)
	    	{
    			List<Object> args = new ArrayList<Object>();
	    		JsonObject action = actions.get(i).getAsJsonObject();
	    		String command = action.get("command").getAsString();
	    		JsonObject params = action.get("params").getAsJsonObject();
	    		if (command.equals("action.devices.commands.OnOff"))
	    		{
	    			boolean state = params.get("on").getAsBoolean();
	    			args.add(state ? "1":"0");
					// getMethod finds only public methods, so a type without SwitchCmd throws and
					// the catch turns this into ERROR.
					Method m = b.getClass().getMethod("SwitchCmd", List.class);
					m.invoke(b, args);
	    		}
	    		else if (command.equals("action.devices.commands.BrightnessAbsolute"))
	    		{
	    			int level = params.get("brightness").getAsInt();
	    			args.add("" + level);
					Method m = b.getClass().getMethod("DimCmd", List.class);
					m.invoke(b, args);
	    		}
	    		else if (command.equals("action.devices.commands.ActivateScene")) 
	    		{
	    			args.add(pid);
					Method m = b.getClass().getMethod("SceneCmd", List.class);
					m.invoke(b, args);
	    		}
	    		else if (command.equals("action.devices.commands.ThermostatTemperatureSetpoint")) 
	    		{
	    			Thermostat d = (Thermostat)b;
	    			String mode = d.GetProperty("ModeStatus");
	    			// Any mode other than HeatOn targets the cool setpoint.
	    			args.add(mode.equals("HeatOn") ? "Heat" : "Cool");
    				float sp = params.get("thermostatTemperatureSetpoint").getAsFloat();
    				// An out-of-range value such as 40 sends nothing and marks the result ERROR.
    				if (validTemp(sp)) 
    				{
		    			args.add("" + Thermostat.CtoF(sp));
		    			d.SetTempCmd(args);
    				}
    				else result = "ERROR";
	    		}
	    		else if (command.equals("action.devices.commands.ThermostatTemperatureSetRange")) 
	    		{
	    			Thermostat d = (Thermostat)b;
    				// The high bound sets the cool setpoint and the low bound the heat setpoint.
    				// Each is checked on its own, so one may be applied while the other fails.
    				float sp = params.get("thermostatTemperatureSetpointHigh").getAsFloat();
    				if (validTemp(sp)) 
    				{
		    			args.add("Cool");
		    			args.add("" + Thermostat.CtoF(sp));
		    			d.SetTempCmd(args);
    				}
    				else result = "ERROR";
    				// args is reused, so the cool values must be cleared before the heat command
    				// is built.
    				args.clear();
    				sp = params.get("thermostatTemperatureSetpointLow").getAsFloat();
    				if (validTemp(sp)) 
    				{
		    			args.add("Heat");
		    			args.add("" + Thermostat.CtoF(sp));
		    			d.SetTempCmd(args);
    				}
    				else result = "ERROR";
	    		}
	    		else if (command.equals("action.devices.commands.ThermostatSetMode")) 
	    		{
	    			Thermostat d = (Thermostat)b;
    				String mode = params.get("thermostatMode").getAsString();
    				args.add(mode);
	    			d.SetModeCmd(args);
	    		}
	    		else if (command.equals("action.devices.commands.LockUnlock"))
	    		{
	    			boolean state = params.get("lock").getAsBoolean();
    				
	    			// Unlock requests are answered with ERROR and never sent. Only lock=true
	    			// reaches LockCmd, with "1".
	    			if (!state) 
	    			{
	    				result = "ERROR";
	    			}
	    			else
	    			{
		    			args.add(state ? "1":"0");
						Method m = b.getClass().getMethod("LockCmd", List.class);
						m.invoke(b, args);
	    			}
	    		}
	    		else result = "ERROR";
	    	}
	    	return result;
		}
		catch (Exception e)
		{
			result = "ERROR";
			PersistLog.e(TAG, "DeviceAction", e);
		}
		return result;
	}
	private boolean validTemp(float sp)
	{
		// Bounds are inclusive, so 10 and 35 both pass.
		if ((sp >= sTempMin) && (sp <= sTempMax)) return true;
		return false;
	}
	
    /**
     * Sends an empty request on the database connection first, then decodes a base64 JSON array of
     * ids. A type without a public SHStatus makes getMethod throw, and that exception reaches the
     * caller. Objects whose status is null are left out, so unmatched ids are absent from the
     * reply.
     */
    public String Query(String data) throws Exception
    {
		Base.Send(mDatabase.mConnection, "");
        byte []buff = DatatypeConverter.parseBase64Binary(data);
        String json = new String(buff);
        PersistLog.i(TAG, "Query:Request:" + json);
    	JsonArray ids = (JsonArray) new JsonParser().parse(json);
    	Map<String,JsonObject> results = new HashMap<String, JsonObject>();
    	for (int i = 0; i < ids.size(); i++) 
    	{
    		String id = ids.get(i).getAsString();
    		String []parts = id.split("-");
    		// Everything after serial and type is compared with Customization.IDFromDev. For
    		// 5000123-Dimmer-17 that is 17, and a dashed tail such as 12-3 stays whole.
    		String did = id.substring(parts[0].length()+parts[1].length()+2);
    		Map<String, List<Base>> options = mDatabase.mVeraObjects.get(parts[1]);
	        for (List<Base> opts : options.values())
		   	{
	        	for (Base b : opts)
	        	{
	        		if (Customization.IDFromDev(b).equals(did))
	        		{
						Method m = b.getClass().getMethod("SHStatus");
						if (m != null)
						{
							json = (String) m.invoke(b);
							if (json != null)
							{
					    		JsonObject jo = (JsonObject)new JsonParser().parse(json);
					    		results.put(id, jo);
							}
						}
	        		}
	        	}
		   	}
    	}
        // JSON object keyed by each full requested id.
        String result =  new Gson().toJson(results);
        PersistLog.i(TAG, "Query:Result:" + result);
        return result;
    }
}
