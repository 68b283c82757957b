/*
 * Logs in to the MiOS account once, using a SHA-1 hash of the user name, the password and a fixed
 * salt, and keeps the identity and its signature. Those values get one session token per server,
 * cached in mTokens, which Fetch sends as MMSSession. GetVeraIDs lists the account's devices as
 * "UI6-" plus PK_Device and resets their cached access URLs in CSProperties. UI6VeraAccess looks
 * up the relay URL when none is cached and hands the local and relay bases to LocalRemoteManager,
 * which calls back URLRequest and URLConnection. A failed fetch clears the stored relay URL and
 * all tokens.
 */
package com.fenvotix.veraconnect.access;

import com.fenvotix.conciergeserver.CSProperties;
import com.fenvotix.conciergeserver.PersistLog;
import com.fenvotix.veraconnect.VeraConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

//==========================================================
// Gateway to Veras of a UI6/UI7 MiOS account
public class UI6Gateway extends VeraGateway
{
	private static final String TAG = "VeraConnect.UI6Gateway";
	private static final String sAuthURL = "https://vera-us-oem-autha11.mios.com";
	private static final String sLogin = "/autha/auth/username/%s?SHA1Password=%s&PK_Oem=1";
	private static final String sSalt = "oZ7QE6LcLJp6fiWzdqZc";
	private static final String sSession = "/info/session/token";
	private static final String sDevices = "/account/account/account/%s/devices";
	private static final String sDevice = "/device/device/device/%s";
	private static final String sLocalURL = "http://%s";
	private static final String sRelayURL = "https://%s/relay/relay/relay/device/%s";

	private String mIdentity;
	private String mIdentitySignature;
	private String mServerAccount;
	private String mPKAccount;
	/**
	 * A ConcurrentHashMap, because UI6VeraAccess clears it without holding the gateway lock.
	 */
	private Map<String, String> mTokens = new ConcurrentHashMap<String, String>();	// session token per server

	public UI6Gateway(VeraConnection _VeraConnection, VeraConnection.Credentials _Credentials)
	{
		super(_VeraConnection, _Credentials);
	}

	// Log in to the account once; false when the account server refuses
	private synchronized boolean Login()
	{
		if (mIdentity != null)
			return true;
		try
		{
			// Lower-casing uses Locale.US, so the hash does not change with the machine's default
			// locale.
			String User = mCredentials.mCase ? mCredentials.mName : mCredentials.mName.toLowerCase(Locale.US);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			String Hex = "";
			// The hash covers the UTF-8 bytes of user, password and salt; each byte is written as
			// two lowercase hex digits, 40 characters in all.
			for (byte b : md.digest((User + mCredentials.GetPassword() + sSalt).getBytes("UTF-8")))
				Hex += String.format("%02x", b);
			JSONObject o = FromString(URLRequest(String.format(sLogin, User, Hex), null, sAuthURL));
			// A null result counts as a refusal and leaves every field unset, so the next call
			// tries again.
			if (o == null)
			{
				PersistLog.w(TAG, "Login: refused for " + User);
				return false;
			}
			// Identity is Base64-encoded JSON. PK_Account is read from the decoded form, while the
			// encoded form is kept for the MMSAuth header.
			JSONObject id = new JSONObject(new String(Base64.getDecoder().decode(o.getString("Identity")), "UTF-8"));
			mPKAccount = "" + id.get("PK_Account");
			mServerAccount = o.getString("Server_Account");
			mIdentitySignature = o.getString("IdentitySignature");
			// mIdentity is set last, so a failure part way through leaves login unfinished and
			// retried.
			mIdentity = o.getString("Identity");
			return true;
		}
		catch (Exception e)
		{
			PersistLog.e(TAG, "Login", e);
			return false;
		}
	}

	// Session token for one server, fetched once
	private synchronized String Session(String Server)
	{
		String token = mTokens.get(Server);
		// A login is tried only when this server has no cached token.
		if ((token == null) && Login())
		{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("MMSAuth", mIdentity);
			headers.put("MMSAuthSig", mIdentitySignature);
			token = URLRequest(sSession, headers, "https://" + Server);
			// A null token is not cached, so the next call asks again. Trimming keeps surrounding
			// whitespace out of the MMSSession header.
			if (token != null)
			{
				token = token.trim();
				mTokens.put(Server, token);
			}
		}
		return token;
	}

	// GET on a MiOS server with the session header of that server
	private JSONObject Fetch(String Server, String CommandURL)
	{
		String token = Session(Server);
		// Without a token no request is made.
		if (token == null)
			return null;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("MMSSession", token);
		return FromString(URLRequest(CommandURL, headers, "https://" + Server));
	}

	@Override
	public List<String> GetVeraIDs()
	{
		List<String> result = null;
		// Gives null, not an empty list, when login or the device fetch fails.
		if (!Login())
			return result;
		JSONObject o = Fetch(mServerAccount, String.format(sDevices, mPKAccount));
		if (o != null)
		{
			try
			{
				// The list is made before the loop, so an exception part way through returns the
				// IDs added so far.
				result = new ArrayList<String>();
				JSONArray u = o.getJSONArray("Devices");
				for (int i = 0; i < u.length(); i++)
				{
					JSONObject vo = u.getJSONObject(i);
					String AP = "" + vo.get("PK_Device");
					String VeraID = "UI6-" + AP;
					result.add(VeraID);
					// clear cached access urls
					CSProperties.setStringProperty(VeraID + LocalRemoteManager.PRIMARY_ACCESS, "");
					CSProperties.setStringProperty(VeraID + LocalRemoteManager.SECONDARY_ACCESS, "");
					String lip = vo.optString("InternalIP", "");
					CSProperties.setStringProperty(VeraID + LocalRemoteManager.LOCAL_ACCESS, lip.length() > 0 ? String.format(sLocalURL, lip) : "");
					CSProperties.setStringProperty(VeraID + "-Name", vo.optString("Name", AP));
				}
			}
			catch (Exception e)
			{
				PersistLog.e(TAG, "GetVeraIDs", e);
			}
		}
		return result;
	}

	//---------------------------------------------------------
	// Access to one Vera of the account: local address first, then the relay server
	class UI6VeraAccess implements VeraAccess, LocalRemoteManager.URLRequestCB
	{
		private LocalRemoteManager mLocalRemoteManager;
		private String mVeraID;
		private String mLocalAccess;
		private String mPrimaryAccess;

		public UI6VeraAccess(final String _VeraID)
		{
			mVeraID = _VeraID;
			mLocalAccess = CSProperties.getStringProperty(mVeraID + LocalRemoteManager.LOCAL_ACCESS, "");
			mPrimaryAccess = CSProperties.getStringProperty(mVeraID + LocalRemoteManager.PRIMARY_ACCESS, "");
			String PKDevice = VeraConnection.GetVeraID(mVeraID);
			// The relay server is looked up only when no primary URL is cached. If login fails,
			// the empty URL goes on to LocalRemoteManager.
			if ((mPrimaryAccess.length() == 0) && Login())
			{
				// Which server keeps this Vera
				JSONObject o = Fetch(mServerAccount, String.format(sDevices, mPKAccount));
				try
				{
					// A null answer becomes an empty array, so the loop is skipped.
					JSONArray u = (o == null) ? new JSONArray() : o.getJSONArray("Devices");
					for (int i = 0; i < u.length(); i++)
					{
						JSONObject vo = u.getJSONObject(i);
						if (!PKDevice.equals("" + vo.get("PK_Device")))
							continue;
						// Device details come from the device's own Server_Device, with that
						// server's session token.
						JSONObject info = Fetch(vo.getString("Server_Device"), String.format(sDevice, PKDevice));
						if (info == null)
							break;
						PersistLog.w(TAG, "UI6VeraAccess: Setting Connection Info:" + mVeraID);
						mPrimaryAccess = String.format(sRelayURL, info.getString("Server_Relay"), PKDevice);
						CSProperties.setStringProperty(mVeraID + LocalRemoteManager.PRIMARY_ACCESS, mPrimaryAccess);
						String lip = info.optString("InternalIP", "");
						// The cached local URL is kept when the device reports no InternalIP.
						if (lip.length() > 0)
						{
							mLocalAccess = String.format(sLocalURL, lip);
							CSProperties.setStringProperty(mVeraID + LocalRemoteManager.LOCAL_ACCESS, mLocalAccess);
						}
						CSProperties.setStringProperty(mVeraID + "-Name", vo.optString("Name", PKDevice));
						break;
					}
				}
				catch (Exception e)
				{
					PersistLog.e(TAG, "UI6VeraAccess", e);
				}
			}
			// The manager is built in every case, even with empty URLs.
			mLocalRemoteManager = new LocalRemoteManager(this, mLocalAccess, mPrimaryAccess);
		}

		@Override
		public boolean GetLocalOnly()
		{
			return mLocalOnly;
		}

		// The relay wants the session token of the relay server
		private Map<String, String> Headers(String BaseURL)
		{
			Map<String, String> headers = null;
			// Only https bases get a token, fetched for the relay host. The local http base gets
			// null headers.
			if (BaseURL.startsWith("https:"))
			{
				try
				{
					String token = Session(new URL(BaseURL).getHost());
					if (token != null)
					{
						headers = new HashMap<String, String>();
						headers.put("MMSSession", token);
					}
				}
				catch (Exception e)
				{
					PersistLog.e(TAG, "Headers", e);
				}
			}
			return headers;
		}

		// callback entry (from LocalRemoteManager)
		@Override
		public String URLRequest(String BaseURL, String CommandURL)
		{
			// This calls the static VeraGateway.URLRequest, not this method.
			return VeraGateway.URLRequest(CommandURL, Headers(BaseURL), BaseURL);
		}

		// callback entry (from LocalRemoteManager)
		@Override
		public HttpURLConnection URLConnection(String BaseURL, String CommandURL)
		{
			return VeraGateway.URLConnection(CommandURL, Headers(BaseURL), BaseURL);
		}

		@Override
		public String FetchURL(String URL)
		{
			String result = mLocalRemoteManager.URLRequest(URL);
			if (result == null)
			{
				//unable to talk to Vera.  Reconnect next time
				PersistLog.w(TAG, "FetchURL: Resetting Connection Info:" + mVeraID);
				// Only the stored URL is cleared; a UI6VeraAccess made later for this ID looks it
				// up again. Clearing mTokens makes Session fetch new tokens for every server.
				CSProperties.setStringProperty(mVeraID + LocalRemoteManager.PRIMARY_ACCESS, "");
				mTokens.clear();
			}
			return result;
		}

		@Override
		public JSONObject FetchJSONURL(String URL)
		{
			return FromString(FetchURL(URL));
		}

		@Override
		public HttpURLConnection FetchConnectionURL(String URL)
		{
			HttpURLConnection result = mLocalRemoteManager.URLConnection(URL);
			if (result == null)
			{
				PersistLog.w(TAG, "FetchConnectionURL: Resetting Connection Info:" + mVeraID);
				// Same reset as in FetchURL, for a failed connection.
				CSProperties.setStringProperty(mVeraID + LocalRemoteManager.PRIMARY_ACCESS, "");
				mTokens.clear();
			}
			return result;
		}

		@Override
		public String LastConnection()
		{
			return mLocalRemoteManager.LastConnection();
		}
	}

	@Override
	public VeraAccess GetVeraAccess(final String VeraID)
	{
		// A new access is built on each call, so each call reads CSProperties again and may log in
		// or fetch over the network.
		return new UI6VeraAccess(VeraID);
	}
}
