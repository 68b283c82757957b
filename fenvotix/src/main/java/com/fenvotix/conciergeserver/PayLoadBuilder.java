/*
 * Builds JSON lists of named entities, each holding entries whose value is "Class:Name" and whose
 * synonyms start with the bare name, from Vera device tables, Chromecast devices and Broadlink IR
 * devices, folders and commands. BuildVera picks the Vera database whose connection string, after
 * its first four characters, equals the serial, and keeps it in a field that PayloadID reads, so
 * PayloadID needs a successful BuildVera first. Every entity gets a placeholder entry when empty,
 * so no list reaches Gson empty.
 */
package com.fenvotix.conciergeserver;

import com.google.gson.Gson;
import com.fenvotix.broadlink.Broadlink;
import com.fenvotix.conciergeserver.vera.Base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import su.litvak.chromecast.api.v2.ChromeCast;

public class PayLoadBuilder {
	
	/**
	 * The name gets a "My" prefix, so Entity("Lock") is named "MyLock".
	 */
	public static class Entity {
		public Entity(String _Name) {
			name = "My" + _Name;
			entries = new ArrayList<Entry>();
		}
		public String		name;
		public List<Entry>	entries;
	}
	public static class Entry {
		/**
		 * Entry("Lock","Front") gives value "Lock:Front" and synonyms ["Front"]; aliases may be
		 * appended later.
		 */
		public Entry(String _Class,String _Name) {
			value = _Class + ":" + _Name;
			synonyms = new ArrayList<String>();
			synonyms.add(_Name);
		}
		public String value;
		public List<String> synonyms;
	}
	
	private VeraDatabase 					mDatabase;
	private Entity							mVeras;
	
	public String BuildVera(String Serial,String User) {
		Customization c = Customization.Get(User,Serial);
		mVeras = new Entity("Vera");
		mDatabase = null;
		// Every database adds an entry to mVeras, matching or not; if serials repeat, the last
		// match wins.
		for(VeraDatabase db : VeraDatabase.Get()) {
			// See if this matches the serial
			String _Serial = db.mConnection.substring(4);
			if(Serial.equals(_Serial)) mDatabase = db;

			Entry entry = new Entry("Vera",CSProperties.getStringProperty(db.mConnection + "-Name",""));
			mVeras.entries.add(entry);
		}
		FillBlank(mVeras);
		// The check comes after mVeras is rebuilt, so a failed call still replaces mVeras and
		// leaves mDatabase null.
		if(mDatabase == null) throw new IllegalArgumentException("No Vera:" + Serial);
		
		List<Entity> entities = new ArrayList<Entity>();
		// Each string is an entity name followed by the device types that feed it; the first item
		// is also searched as a type, so "Scene,PLEG" builds MyScene from Scene and PLEG devices.
		String EntityNameSet[] = {
			"Dimmer,WindowCovering",
			"Enable,DoorSensor,PLTS,PLEG,SecuritySensor",
			"Lock",
			"Partition",
			"Room",
			"Scene,PLEG",
			"Status,Dimmer,DoorSensor,HumiditySensor,LightSensor,Lock,MultiSwitch,Partition,PLEG,PLTS,SecuritySensor,Relay,Switch,TemperatureSensor,Thermostat,VirtualSwitch,WindowCovering",
			"Switch,Relay,Dimmer,WindowCovering,MultiSwitch,PLTS,VirtualSwitch",
			"Thermostat",
		};
		for(String EntityNameParts : EntityNameSet) {
			String parts[] = EntityNameParts.split(",");
			String EntityName = parts[0];
			Entity entity = new Entity(EntityName);
			// A type can feed several entities (Dimmer feeds MyDimmer, MyStatus and MySwitch), so
			// one device can appear in each.
			for(String EntityType : parts) {
				// Devices of this type, keyed by name
				Map<String,List<Base>> devs = mDatabase.mVeraObjects.get(EntityType);
				if(devs == null) continue;
				for(String name : devs.keySet()) {
					// Only the first Base stored under a name decides ignoring and aliases.
					Base b = devs.get(name).get(0);
					Entry entry = new Entry(EntityType,name);
					// Make sure we are not to ignore
					if(c.Ignore(b)) {
						continue;
					}
					List<String> aliases = c.Aliases(b);
					if(aliases != null) entry.synonyms.addAll(aliases);
					entity.entries.add(entry);
				}
			}
			FillBlank(entity);
			entities.add(entity);
		}
		
		// Now for Google Home
		Entity entity = new Entity("GoogleHome");
		for(ChromeCast cc : ConciergeServer.CastDevices()) {
			Entry entry = new Entry("GoogleHome",cc.getDisplayName());
			entity.entries.add(entry);
		}
		
		FillBlank(entity);
		entities.add(entity);
		entities.add(mVeras);
		
		// And for IRDevices
		Broadlink.BLInfo info = Broadlink.Get().Info();
		entity = new Entity("IRDevice");
		for(Broadlink.BLDevice d : info.Devices) {
			Entry e = new Entry("IRDevice",d.Name);
			entity.entries.add(e);
		}
		FillBlank(entity);
		entities.add(entity);
		
		// And for Remotes
		entity = new Entity("Remote");
		for(Broadlink.BLFolder f : info.Folders) {
			Entry e = new Entry("Remote",f.Name);
			entity.entries.add(e);
		}
		FillBlank(entity);
		entities.add(entity);
		
		// Add schedules
		entity = new Entity("Schedule");
		FillBlank(entity);
		entities.add(entity);
		
		return new Gson().toJson(entities);
	}
	/**
	 * The placeholder uses the prefixed name, so an empty "MySchedule" gets value
	 * "MySchedule:No-MySchedule" with synonym "No-MySchedule".
	 */
	private void FillBlank(Entity entity) {
		if(entity.entries.size() == 0) {
			Entry entry = new Entry(entity.name,"No-" + entity.name);
			entity.entries.add(entry);
		}
	}

	
	/**
	 * Reads "<connection>-DataVersion", default "0", for the database chosen by the last
	 * BuildVera.
	 */
	public String PayloadID() {
		return CSProperties.getStringProperty(mDatabase.mConnection + "-DataVersion", "0");
	}
	/**
	 * Returns "" when no folder has this name; if several do, the JSON of the last is returned.
	 */
	public String BuildRemote(String Remote) {
		String Result = "";
		Broadlink.BLInfo info = Broadlink.Get().Info();
		// Find the remote
		for(Broadlink.BLFolder f : info.Folders) {
			if(f.Name.equals(Remote)) {
				List<Entity> entities = new ArrayList<Entity>();
				Entity remote = new Entity("RemoteCommand");
				for(Broadlink.BLCommand c : f.Commands) {
					Entry e = new Entry("RemoteCommand",c.Name);
					remote.entries.add(e);
				}
				FillBlank(remote);
				entities.add(remote);
				Result = new Gson().toJson(entities);
			}
		}
		return Result;
	}
}
