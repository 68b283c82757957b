/*
 * Runs a named voice action against home-automation objects held in a VeraDatabase and returns a
 * reply string. Process picks a handler by action name, and the handler reads its targets from
 * JSON parameters. Most handlers treat a target list holding only "all" as every non-ignored
 * device of the listed classes in the listed rooms. Any other list is read as "Type:Name" entries,
 * resolved through sTypes and the name-keyed lists in mVeraObjects. Commands are invoked by method
 * name through reflection with a List of string arguments, so every target class must have a
 * public method of that name taking a List. Status handlers build text, and command handlers
 * return an empty string.
 */
package com.fenvotix.conciergeserver;

import com.fenvotix.conciergeserver.vera.Base;
import com.fenvotix.conciergeserver.vera.Device;
import com.fenvotix.conciergeserver.vera.Partition;
import com.fenvotix.conciergeserver.vera.Room;
import com.fenvotix.conciergeserver.vera.Thermostat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import su.litvak.chromecast.api.v2.ChromeCast;

public class Actions  {

  /**
   * Class simple names matched exactly by the "all" branches; a class in two lists (Dimmer, PLTS,
   * PLEG) is chosen by each matching action.
   */
  private static String[] sDimmers = { "Dimmer", "WindowCovering" };
  private static String[] sSwitches = { "Switch", "Dimmer", "PLTS", "MultiSwitch", "VirtualSwitch" };
  private static String[] sEnables = { "DoorSensor", "PLTS", "PLEG", "SecuritySensor"  };
  private static String[] sScenes = { "Scene", "PLEG" };
  
  /**
   * Maps simple class name to class, filled once from VeraDatabase.sAllTypes; resolves the text
   * before ':' in a device ID. If two types share a simple name, the later one in sAllTypes wins.
   */
  static Map<String, Class<?>> sTypes = new HashMap<String, Class<?>>();
  
  static
  {
    for (Class<?> t: VeraDatabase.sAllTypes)
      sTypes.put(t.getSimpleName(), t);
  }

	/**
	 * An action name not listed below leaves the default "Received Request" as the reply;
	 * parameters must be a JSON object or the constructor throws before any dispatch.
	 */
	public static String Process(Customization custom, VeraDatabase db, String action, String parameters) throws Exception
	{
		String Reply = "Received Request";
		JSONObject params = new JSONObject(parameters);

		if (action.equals("ActiveAction"))
			Reply = ActiveCommand(custom, db, params);
		else if (action.equals("AnnounceAction"))
			Reply = AnnounceCommand(custom, db, params);
		else if (action.equals("DimmerAction"))
			Reply = DimmerCommand(custom, db, params);
		else if (action.equals("EnableAction"))
			Reply = EnableCommand(custom, db, params);
		else if (action.equals("LockAction"))
			Reply = LockCommand(custom, db, params);
		else if (action.equals("PartitionAction"))
			Reply = PartitionCommand(custom, db, params);
		else if (action.equals("SceneAction"))
			Reply = SceneCommand(custom, db, params);
		else if (action.equals("StatusAction"))
			Reply = StatusCommand(custom, db, params);
		else if (action.equals("SwitchAction"))
			Reply = SwitchCommand(custom, db, params);
		else if (action.equals("ThermostatAction"))
			Reply = ThermostatCommand(custom, db, params);

		return Reply;
	}

	private static String ActiveCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		return Status.Get().ReportActive(custom, db);
	}

	/**
	 * An empty MyGoogleHome array throws at get(0). For "all", the text is spoken on each known
	 * cast device by display name; otherwise the name after the first ':' of each entry is used,
	 * and entries with no colon or a leading colon are skipped.
	 */
	private static String AnnounceCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		String text = params.getString("Text");
		String lang = CSProperties.getStringProperty("Language", "en");
		JSONArray ghs = params.getJSONArray("MyGoogleHome");
		Object first = ghs.get(0);
		if ((ghs.length() == 1) && (first.equals("all")))
		{
			for (ChromeCast cc: ConciergeServer.CastDevices())
			{
				GoogleTTS.Say(cc.getDisplayName(), lang, text);
			}
		}
		else
		{
			for(int i=0;i<ghs.length();i++)
			{
				String DevID = ghs.getString(i);
				int pos = DevID.indexOf(":");
				if (pos > 0)
				{
					String name = DevID.substring(pos+1);
					GoogleTTS.Say(name, lang, text);
				}
			}
		}

		return "";
	}

	/**
	 * Named levels map to percentages, for example "Medium" to "66"; any other value such as "40"
	 * is passed to DimCmd unchanged.
	 */
	private static String DimmerCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		JSONArray devs = params.getJSONArray("MyDimmer");
		Object first = devs.get(0);
		JSONArray rms = params.getJSONArray("MyRoom");
		String level = params.getString("DimmerLevel");
		if (level.equals("High"))
			level = "100";
		if (level.equals("Medium"))
			level = "66";
		if (level.equals("Low"))
			level = "33";
		List<Object> args = new ArrayList<Object>();
		args.add(level);

		if ((devs.length() == 1) && (first.equals("all")))
		{
			for(int i=0;i<rms.length();i++)
			{
				// Drops the first five characters of each room entry; the rest must be a Room key,
				// otherwise get returns null and the chain throws.
				String rm = rms.getString(i).substring(5);
				Room r = (Room)db.mVeraObjects.get("Room").get(rm).get(0);
				// Every device is scanned once per room, so a device is commanded once for each
				// listed room it matches.
				for (Device d: db.mDeviceObjects.values())
				{
					String cls = d.getClass().getSimpleName();
					if (!custom.IgnoreAll(d))
					{
						for(int k=0;k<sDimmers.length;k++)
						{
							// Matching is by exact runtime simple name, so a subclass with a
							// different name is not dimmed.
							if (cls.equals(sDimmers[k]) && (d.mRoom == r.mRoom))
							{
								// getMethod looks up a public method, inherited ones included, on
								// the device's runtime class.
								Method m = d.getClass().getMethod("DimCmd", List.class);
								m.invoke(d, args);
							}
						}
					}
				}
			}
		}
		else
		{
			for(int i=0;i<devs.length();i++)
			{
				String DevID = devs.getString(i);
				int pos = DevID.indexOf(":");
				if (pos > 0)
				{
					// An unknown type prefix leaves c null, and an unknown name leaves dobjs null;
					// either one throws, and devices already commanded in this call keep their
					// state.
					Class<?> c = sTypes.get(DevID.substring(0, pos));
					String name = DevID.substring(pos+1);
					List<Base> dobjs = db.mVeraObjects.get(c.getSimpleName()).get(name);
					// Every object stored under the name gets the command, not just the first.
					for (Base b: dobjs)
					{
						Method m = c.getMethod("DimCmd", List.class);
						m.invoke(b, args);
					}
				}
			}
		}

		return "";
	}

	private static String EnableCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		JSONArray devs = params.getJSONArray("MyEnable");
		Object first = devs.get(0);
		JSONArray rms = params.getJSONArray("MyRoom");
		String cmd = params.getString("CmdEnable");
		List<Object> args = new ArrayList<Object>();
		// Only "Arm" sends "1"; every other value sends "0" to ArmCmd.
		args.add(cmd.equals("Arm") ? "1":"0");

		if ((devs.length() == 1) && (first.equals("all")))
		{
			for(int i=0;i<rms.length();i++)
			{
				String rm = rms.getString(i).substring(5);
				Room r = (Room)db.mVeraObjects.get("Room").get(rm).get(0);
				for (Device d: db.mDeviceObjects.values())
				{
					String cls = d.getClass().getSimpleName();
					if (!custom.IgnoreAll(d))
					{
						for(int k=0;k<sEnables.length;k++)
						{
							if (cls.equals(sEnables[k]) && (d.mRoom == r.mRoom))
							{
								Method m = d.getClass().getMethod("ArmCmd", List.class);
								m.invoke(d, args);
							}
						}
					}
				}
			}
		}
		else
		{
			for(int i=0;i<devs.length();i++)
			{
				String DevID = devs.getString(i);
				int pos = DevID.indexOf(":");
				if (pos > 0)
				{
					Class<?> c = sTypes.get(DevID.substring(0, pos));
					String name = DevID.substring(pos+1);
					List<Base> dobjs = db.mVeraObjects.get(c.getSimpleName()).get(name);
					for (Base b: dobjs)
					{
						Method m = c.getMethod("ArmCmd", List.class);
						m.invoke(b, args);
					}
				}
			}
		}

		return "";
	}

	private static String LockCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		JSONArray devs = params.getJSONArray("MyLock");
		Object first = devs.get(0);
		String cmd = params.getString("CmdLock");
		// "Lock" and "Unlock" become "1" and "0"; other values pass through as given.
		if (cmd.equals("Lock"))
			cmd = "1";
		if (cmd.equals("Unlock"))
			cmd = "0";
		List<Object> args = new ArrayList<Object>();
		args.add(cmd);

		// Unlike the other "all" branches, this one reads no room list and sends the command to
		// every non-ignored Lock.
		if ((devs.length() == 1) && (first.equals("all")))
		{
			for (Device d: db.mDeviceObjects.values())
			{
				String cls = d.getClass().getSimpleName();
				if (!custom.IgnoreAll(d) && cls.equals("Lock"))
				{
					Method m = d.getClass().getMethod("LockCmd", List.class);
					m.invoke(d, args);
				}
			}
		}
		else
		{
			for(int i=0;i<devs.length();i++)
			{
				String DevID = devs.getString(i);
				int pos = DevID.indexOf(":");
				if (pos > 0)
				{
					Class<?> c = sTypes.get(DevID.substring(0, pos));
					String name = DevID.substring(pos+1);
					List<Base> dobjs = db.mVeraObjects.get(c.getSimpleName()).get(name);
					for (Base b: dobjs)
					{
						Method m = c.getMethod("LockCmd", List.class);
						m.invoke(b, args);
					}
				}
			}
		}

		return "";
	}

	private static String PartitionCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		String result = "";
		String cmd = params.getString("CmdPartition");
		// Argument list is [command, pin]; slot 1 is filled with each partition's own pin code
		// before AlarmCmd.
		List<Object> args = new ArrayList<Object>();
		args.add(cmd);
		args.add("");
		String name = params.getString("MyPartition");
		if (name.equals("All"))
		{
			Map<String, List<Base>> obs = db.mVeraObjects.get("Partition");
			// Only the first Partition stored under each name is armed or disarmed, and ignored
			// partitions are skipped.
			for(List<Base> pos: (List<Base>[])obs.values().toArray(new List[] {}))
			{
				Partition po = (Partition)pos.get(0);
				if (!custom.IgnoreAll(po))
				{
					args.set(1, custom.PinCode(po));
					po.AlarmCmd(args);
				}
			}
		}
		else
		{
			// Drops the first ten characters of MyPartition; this named path does not consult
			// IgnoreAll.
			name = name.substring(10);
			Partition po = (Partition)db.mVeraObjects.get("Partition").get(name).get(0);
			args.set(1, custom.PinCode(po));
			po.AlarmCmd(args);
		}

		return result;
	}

	private static String SceneCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		String scene = params.getString("MyScene");
		// Keeps the text after the first ':'; with no colon, indexOf gives -1 and the whole string
		// is kept.
		scene = scene.substring(scene.indexOf(":")+1);
		List<Object> args = new ArrayList<Object>();
		args.add(scene);
		
		for(int k=0;k<sScenes.length;k++)
		{
			Map<String, List<Base>> obs = db.mVeraObjects.get(sScenes[k]);
			// A type with no stored objects has no map entry, so it is skipped.
			if (obs != null)
			{
				for (String name: obs.keySet())
				{
					Base b = obs.get(name).get(0);
					// Prefix match, so every object whose name starts the scene text fires:
					// "Scene:Movie Night" runs objects named "Movie" and "Movie Night".
					if (scene.startsWith(b.mName))
					{
						Method m = b.getClass().getMethod("SceneCmd", List.class);
						m.invoke(b, args);
					}
				}
			}
		}

		return "";
	}

	private static String StatusCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		String result = "";
		JSONArray devs = params.getJSONArray("MyStatus");
		Object first = devs.get(0);
		JSONArray rms = params.getJSONArray("MyRoom");

		if ((devs.length() == 1) && (first.equals("all")))
		{
			for(int i=0;i<rms.length();i++)
			{
				String rm = rms.getString(i).substring(5);
				Room r = (Room)db.mVeraObjects.get("Room").get(rm).get(0);
				for (Device d: db.mDeviceObjects.values())
				{
					if (!custom.IgnoreAll(d))
					{
						if (d.mRoom == r.mRoom)
						{
							// Messages are joined with ". ", for example "msg1. msg2", with no
							// separator before the first.
							if (result.length() > 0)
							result += ". ";
							result += Status.Get().StatusMsg(custom, d);
						}
					}
				}
			}
		}
		else
		{
			for(int i=0;i<devs.length();i++)
			{
				String DevID = devs.getString(i);
				int pos = DevID.indexOf(":");
				if (pos > 0)
				{
					Class<?> c = sTypes.get(DevID.substring(0, pos));
					String name = DevID.substring(pos+1);
					List<Base> dobjs = db.mVeraObjects.get(c.getSimpleName()).get(name);
					for (Base b: dobjs)
					{
						if (result.length() > 0)
							result += ". ";
						// Assumes every resolved object is a Device; other types throw a
						// ClassCastException.
						result += Status.Get().StatusMsg(custom, (Device)b);
					}
				}
			}
		}

		return result;
	}

	private static String SwitchCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		JSONArray devs = params.getJSONArray("MySwitch");
		Object first = devs.get(0);
		JSONArray rms = params.getJSONArray("MyRoom");
		String cmd = params.getString("CmdSwitch");
		List<Object> args = new ArrayList<Object>();
		// "Flip" sends an empty list to ToggleCmd; "On" sends "1" and any other value "0" to
		// SwitchCmd.
		if (!cmd.equals("Flip"))
			args.add(cmd.equals("On") ? "1":"0");

		if ((devs.length() == 1) && (first.equals("all")))
		{
			for(int i=0;i<rms.length();i++)
			{
				String rm = rms.getString(i).substring(5);
				Room r = (Room)db.mVeraObjects.get("Room").get(rm).get(0);
				for (Device d: db.mDeviceObjects.values())
				{
					String cls = d.getClass().getSimpleName();
					if (!custom.IgnoreAll(d))
					{
						for(int k=0;k<sSwitches.length;k++)
						{
							if (cls.equals(sSwitches[k]) && (d.mRoom == r.mRoom))
							{
								Method m = d.getClass().getMethod(cmd.equals("Flip") ? "ToggleCmd":"SwitchCmd", List.class);
								m.invoke(d, args);
							}
						}
					}
				}
			}
		}
		else
		{
			for(int i=0;i<devs.length();i++)
			{
				String DevID = devs.getString(i);
				int pos = DevID.indexOf(":");
				if (pos > 0)
				{
					Class<?> c = sTypes.get(DevID.substring(0, pos));
					String name = DevID.substring(pos+1);
					List<Base> dobjs = db.mVeraObjects.get(c.getSimpleName()).get(name);
					for (Base b: dobjs)
					{
						Method m = c.getMethod(cmd.equals("Flip") ? "ToggleCmd":"SwitchCmd", List.class);
						m.invoke(b, args);
					}
				}
			}
		}

		return "";
	}

	private static String ThermostatCommand(Customization custom, VeraDatabase db, JSONObject params) throws Exception
	{
		// Takes a single device ID, not an array; an ID with no colon or a leading colon does
		// nothing.
		String DevID = params.getString("MyThermostat");
		int pos = DevID.indexOf(":");
		if (pos > 0)
		{
			Class<?> c = sTypes.get(DevID.substring(0, pos));
			String name = DevID.substring(pos+1);
			List<Base> dobjs = db.mVeraObjects.get(c.getSimpleName()).get(name);
			for (Base b: dobjs)
			{
				// A fresh argument list per thermostat keeps one device's arguments from adding
				// onto the next.
				List<Object> args = new ArrayList<Object>();
				Thermostat d = (Thermostat)b;
				String cmd = params.getString("CmdThermostat");
				String SetPoint = params.has("SetPoint") ? params.getString("SetPoint") : null;
				// Set point commands without a SetPoint parameter do nothing; unrecognised
				// commands also fall through with no call.
				if (cmd.equals("HeatSetPoint"))
				{
					if (SetPoint != null)
					{
						args.add("Heat");
						args.add(SetPoint);
						d.SetTempCmd(args);
					}
				}
				else if (cmd.equals("CoolSetPoint"))
				{
					if (SetPoint != null)
					{
						args.add("Cool");
						args.add(SetPoint);
						d.SetTempCmd(args);
					}
				}
				else if (cmd.equals("FanOn"))
				{
					args.add("ContinuousOn");
					d.SetFanModeCmd(args);
				}
				else if (cmd.equals("FanAuto"))
				{
					args.add("Auto");
					d.SetFanModeCmd(args);
				}
				else if (cmd.equals("HeatMode"))
				{
					args.add("HeatOn");
					d.SetModeCmd(args);
				}
				else if (cmd.equals("CoolMode"))
				{
					args.add("CoolOn");
					d.SetModeCmd(args);
				}
				else if (cmd.equals("Auto"))
				{
					args.add("AutoChangeOver");
					d.SetModeCmd(args);
				}
				else if (cmd.equals("Off"))
				{
					args.add("Off");
					d.SetModeCmd(args);
				}
				else if (cmd.equals("Normal"))
				{
					args.add("Normal");
					d.SetEnergyModeCmd(args);
				}
				else if (cmd.equals("Energy"))
				{
					args.add("EnergySavingsMode");
					d.SetEnergyModeCmd(args);
				}
			}
		}

		return "";
	}

}
