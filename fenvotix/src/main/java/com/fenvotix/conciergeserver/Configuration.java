/*
 * Answers the HTTP commands of the configuration page. It routes each request by its path: it
 * serves the page, saves the auto-restart and auto-update settings, answers JSON queries, replaces
 * the controller logins or records a license. Most commands that read or change settings first
 * call PasswordOK, which writes its own 403 reply on a mismatch, so the caller only returns.
 * Replies are built by string concatenation and sent through StaticFiles.Reply. The static
 * sRestart flag starts true and is cleared by the first Discovered or Config query, so at most one
 * discovery reply per process reports a restart.
 */
package com.fenvotix.conciergeserver;

import com.fenvotix.broadlink.Broadlink;
import com.fenvotix.veraconnect.VeraConnection;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.http.Path;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.parse.PathParser;

import su.litvak.chromecast.api.v2.ChromeCast;

public class Configuration {
	private static String TAG = "Configuration";
	/**
	 * The epoch date stands in when a controller has no last-update time, so every discovery entry
	 * still gets a formatted date.
	 */
	static private Date sOldDate = new Date(0);
	static private DateFormat sDF = DateFormat.getDateTimeInstance();
	static private boolean sRestart = true;

	/**
	 * Returns true for every path handled here, even when the password check failed and a 403 was
	 * written, and false for unknown paths. A /Query with no recognised key also returns true but
	 * sends no reply.
	 */
	public static boolean ValidCmd(Request req, Response resp) throws Exception {
		boolean result = false;
		Path path = req.getPath();
		String pathName = path.getPath();
		Query q = req.getQuery();
		if (pathName.equals("/")) {
			Path p = new PathParser("/Config.html");
			StaticFiles.FileRequest(p, req, resp);
			result = true;
		} else if (pathName.equals("/UpdateAutoUpdate")) {
			result = true;
			// result is already true, so a rejected password still counts as handled.
			if (!PasswordOK(q, "Password", resp)) return result;
			String AutoRestart = q.get("AutoRestart");
			String RestartTime = q.get("AutoRestartTime");

			// The checkbox rule applies: any value, even an empty one, saves "true", and only a
			// missing parameter saves "false".
			CSProperties.setStringProperty("AutoRestart", AutoRestart == null ? "false" : "true");
			CSProperties.setStringProperty("RestartTime", RestartTime);
			StaticFiles.Reply(resp, ByteBuffer.wrap("OK".getBytes()), "txt");
			RestartManager rm = RestartManager.Get();
			// Rescheduling happens after the reply, so the new restart time takes effect without
			// another request.
			rm.Schedule();
		} else if (pathName.equals("/UpdateSoftware")) {
			result = true;
			if (!PasswordOK(q, "Password", resp)) return result;
			String AutoUpdate = q.get("AutoUpdate");
			String NewVersion = q.get("NewVersion");

			CSProperties.setStringProperty("AutoUpdate", AutoUpdate == null ? "false" : "true");
			StaticFiles.Reply(resp, ByteBuffer.wrap("OK".getBytes()), "txt");
			UpdateManager um = UpdateManager.Get();
			// NewVersion is passed as received and is null when the parameter is absent.
			um.Check(NewVersion);
		} else if (pathName.equals("/Query")) {
			result = true;
			// Keys are tested in this order and the first match wins. Config has no password check
			// here because ReplyWithConfig checks the password itself and sends less data on a
			// mismatch.
			if (q.containsKey("Config")) {
				ReplyWithConfig(req, resp);
			} else if (q.containsKey("Discovered")) {
				ReplyWithDiscovery(resp);
			} else if (q.containsKey("Cloud")) {
				if (PasswordOK(q, "Password", resp)) ReplyWithCloud(resp);
			} else if (q.containsKey("Cloud2")) {
				// The CORS headers are set before the password check, so a 403 reply also carries
				// them.
				resp.setValue("Access-Control-Allow-Origin", "*");
				resp.setValue("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
				if (!PasswordOK(q, "Password", resp)) return result;
				String users = q.get("Cloud2");
				// The parameter is a JSON object of name-to-string pairs. For example,
				// {"a":"x","b":"y"} becomes a two-entry map that replaces the whole stored Users
				// property.
				JSONObject u = new JSONObject(users);
				Iterator<String> keys = u.keys();
				Map<String, String> um = new HashMap<String, String>();
				while (keys.hasNext()) {
					String key = keys.next();
					String val = u.getString(key);
					um.put(key, val);
				}
				
				CSProperties.setObjectProperty("Users", um);
				StaticFiles.Reply(resp, ByteBuffer.wrap("\"OK\"".getBytes()), "json");
				return result;
			} else if (q.containsKey("Custom")) {
				String Serial = q.get("Custom");
				Customization.ReplyWithCustom(Serial, resp);
			}
		} else if (pathName.equals("/Update")) {
			// Password is the new page password; CurrentPassword the one set now
			if (!PasswordOK(q, "CurrentPassword", resp)) return true;
			// The old credentials are cleared first, so the submitted array becomes the complete
			// new list.
			VeraConnection vc = VeraConnection.Get();
			vc.ClearCredentials();
			String json = q.get("UpdateData");
			String ReqPassword = q.get("Password");
			CSProperties.setStringProperty("ReqPassword", ReqPassword);
			JSONArray Users = new JSONArray(json);
			for (int i = 0; i < Users.length(); i++) {
				JSONObject o = Users.getJSONObject(i);
				String Name = o.getString("Name");
				String Password = o.getString("Password");
				String Type = o.getString("Type");
				// Any type longer than "UI6+" marks a case-sensitive user name
				boolean CaseSensitive = Type.startsWith("UI6") && Type.length() > 4;
				if (Type.startsWith("UI6"))
					Type = "UI6";
				vc.AddCredential(Type, Name, Password, CaseSensitive);
			}
			// The service is stopped before the database is cleared and then started again, so the
			// controllers are loaded afresh with the new credentials.
			VeraService vs = VeraService.Get();
			vs.Stop();
			VeraDatabase.Clear();
			vs.Start();
			// The zero-second meta refresh sends the browser back to the configuration page.
			StaticFiles.Reply(resp, ByteBuffer.wrap("<html><head><meta http-equiv=\"refresh\" content=\"0; url=/\"></head></html>".getBytes()), "html");
			result = true;
		} else if (pathName.equals("/License")) {
			String Serial = q.get("Serial");
			String License = q.get("License");
			FakeMD5Password md5 = new FakeMD5Password();
			boolean validated = md5.Verify("VeraConcierge", Serial, License);
			if (validated) {
				for (VeraDatabase db : VeraDatabase.Get()) {
					// The serial is the connection string without its first four characters. The
					// license is saved only for a serial that matches a known controller, yet the
					// reply still says Validated when none matches.
					String _Serial = db.mConnection.substring(4);
					if (_Serial.equals(Serial)) {
						CSProperties.setStringProperty(Serial+"-License", License);
					}
				}
			}
			String Result = String.format("{\"Result\":\"%s\"}", validated ? "Validated" : "Invalid");
			StaticFiles.Reply(resp, ByteBuffer.wrap(Result.getBytes()), "json");
			result = true;
		}
		return result;
	}

	private static void ReplyWithDiscovery(Response resp) throws Exception {
		// sRestart is read into this reply and then cleared, so a later discovery reports false.
		String ln = String.format("{\"Restart\": %s, \"IP\":\"%s\", \"JVM\":\"%s\", \"Veras\": [", sRestart ? "true" : "false", ConciergeServer.sHost, System.getProperty("java.version"));
		sRestart = false;
		boolean first = true;
		for (VeraDatabase db : VeraDatabase.Get()) {
			String Serial = db.mConnection.substring(4);
			String vln = String.format("{\"Name\": \"%s\", \"IPAddress\": \"%s\", \"SerialNumber\": \"%s\", \"LastUpdate\": \"%s\", \"License\": \"%s\"}", 
					CSProperties.getStringProperty(db.mConnection+"-Name", ""),
					CheckConnection(db.mLastConnection), 
					Serial, 
					sDF.format(db.mLastUpdate != null ? db.mLastUpdate : sOldDate),
					CSProperties.getStringProperty(Serial+"-License", ""));

			// A separator goes before every element except the first, which gives valid JSON
			// arrays, including empty ones.
			if (!first) ln += ", ";
			first = false;
			ln += vln;
		}
		first = true;
		ln += "], \"CastDevices\": [";
		for (ChromeCast cc : ConciergeServer.CastDevices()) {
			String cln = String.format("{\"Name\": \"%s\", \"IPAddress\": \"%s\"}", cc.getDisplayName(), cc.getAddress());
			if (!first) ln += ", ";
			first = false;
			ln += cln;			
		}
		ln += "] }";
		StaticFiles.Reply(resp, ByteBuffer.wrap(ln.getBytes()), "json");
	}
	private static String CheckNull(String str) { return str != null ? str : ""; }
	// The page password (empty until one is set) must come with each call that reads or changes the logins or settings
	private static boolean PasswordOK(Query q, String Key, Response resp) throws Exception {
		// Both sides default to "", so while no page password is set, a request without the
		// parameter passes.
		if (CSProperties.getStringProperty("ReqPassword", "").equals(CheckNull(q.get(Key))))
			return true;
		resp.setStatus(org.simpleframework.http.Status.FORBIDDEN);
		StaticFiles.Reply(resp, ByteBuffer.wrap("{\"PWRequired\": true}".getBytes()), "json");
		return false;
	}
	// Strips the scheme and path from a connection URL, leaving the host part
	public static String CheckConnection(String con){
		con = CheckNull(con);	
		con = con.replaceAll("^.+//", "");
		con = con.replaceAll("/.+", "");
		return con;
	}
	private static void ReplyWithConfig(Request req, Response resp) throws Exception {
		sRestart = false;
		Query q = req.getQuery();
		String pw = q.get("Password");
		String reqpw = CSProperties.getStringProperty("ReqPassword", "");
		// The Broadlink setup runs on every config query, and its result is inserted unquoted into
		// both reply forms, so it must already be valid JSON.
		String BLInfo = Broadlink.Get().Setup();
		String ln;
		// Unlike PasswordOK, a missing Password parameter never matches here, even when no page
		// password is set.
		if (reqpw.equals(pw)) {
			ln = "{\"PWRequired\": false, \"PW\": " + JSONObject.quote(reqpw) + ", \"Credentials\": [";
			UpdateManager um = UpdateManager.Get();
			JSONArray vos = um.AllUpdates();

			VeraConnection vc = VeraConnection.Get();
			boolean first = true;

			List<VeraConnection.Credentials> credentials = vc.GetCredentials();
			for (VeraConnection.Credentials c : credentials) {
				// This reverses the mapping in /Update: the case flag gives
				// "UI6+CaseSensitiveUserName", "UI6" gives "UI6+", and other types are echoed as
				// stored.
				String type = "UI6+";
				if (c.mCase) type = "UI6+CaseSensitiveUserName";
				else if (!c.mType.equals("UI6")) type = c.mType;

				if (!first) ln += ", ";
				first = false;
				ln += String.format("{\"Name\": %s, \"Password\": %s, \"Type\": \"%s\"}", JSONObject.quote(c.mName), JSONObject.quote(c.GetPassword()), type);
			}
			// Settings never saved are reported with their defaults: "false", "2:30" and "en".
			ln += String.format("], \"Version\": \"%s\", \"AutoUpdate\": %s, \"NewVersions\": %s, \"AutoRestart\": %s, \"AutoRestartTime\": \"%s\", \"Lang\":\"%s\", \"BLInfo\":%s}", 
					ConciergeServer.sVersion, 
					CSProperties.getStringProperty("AutoUpdate", "false"), 
					vos.toString(), 
					CSProperties.getStringProperty("AutoRestart", "false"), 
					CSProperties.getStringProperty("RestartTime", "2:30"), 
					CSProperties.getStringProperty("Language", "en"),
					BLInfo);

		} else {
			ln = String.format("{\"PWRequired\": true,  \"BLInfo\":%s}", BLInfo);
		}
		StaticFiles.Reply(resp, ByteBuffer.wrap(ln.getBytes()), "json");
	}
	private static void ReplyWithCloud(Response resp) throws Exception {
		resp.setValue("Access-Control-Allow-Origin", "*");
		resp.setValue("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
		String ln = "[";
		boolean first = true;
		for (VeraDatabase db : VeraDatabase.Get()) {
			// Builds one entry per known controller, using the credentials that VeraConnection
			// holds for that connection.
			VeraConnection.Credentials c = VeraConnection.Get().GetVeraCredentials(db.mConnection);
			String type = "UI6+";
			if (c.mCase) type = "UI6+CaseSensitiveUserName";
			else if (!c.mType.equals("UI6")) type = c.mType;

			String Identifier = CSProperties.getStringProperty(db.mConnection+"-Name", "");
			// Here the serial comes from VeraConnection.GetVeraID rather than from the substring
			// used in discovery.
			String SerialNumber = VeraConnection.GetVeraID(db.mConnection);
			String License = CSProperties.getStringProperty(SerialNumber+"-License", "");
			
			if (!first) ln += ", ";
			first = false;
			ln += String.format("{\"Identifier\":  \"%s\", \"SerialNumber\": \"%s\", \"VeraAccount\": %s, \"AccessToken\": %s, \"LoginMode\": \"%s\", \"License\": \"%s\"}", Identifier, SerialNumber, JSONObject.quote(c.mName), JSONObject.quote(c.mPassword), type, License);
		}
		ln += "]";
		StaticFiles.Reply(resp, ByteBuffer.wrap(ln.getBytes()), "json");
	}
}
