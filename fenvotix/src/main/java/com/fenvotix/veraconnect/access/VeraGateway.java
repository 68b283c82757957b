package com.fenvotix.veraconnect.access;

import com.fenvotix.conciergeserver.PersistLog;
import com.fenvotix.veraconnect.VeraConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//==========================================================
// Base of the gateways: how the Veras of one set of credentials are found and reached
public abstract class VeraGateway
{
	private static final String TAG = "VeraConnect.VeraGateway";
	/**
	 * Connect timeout is 15 s; the read timeout is separate.
	 */
	private static final int sConnectTimeout = 15000;
	private static final int sReadTimeout = 90000;	// lu_status2 may wait up to a minute for a change

	protected VeraConnection mVeraConnection;
	protected VeraConnection.Credentials mCredentials;
	/**
	 * When true, LocalRemoteManager.URLRequest skips the remote addresses.
	 */
	public boolean mLocalOnly;

	// Access to one Vera
	public interface VeraAccess
	{
		String FetchURL(String CommandURL);
		JSONObject FetchJSONURL(String CommandURL);
		HttpURLConnection FetchConnectionURL(String CommandURL);
		String LastConnection();
	}

	public VeraGateway(VeraConnection _VeraConnection, VeraConnection.Credentials _Credentials)
	{
		mVeraConnection = _VeraConnection;
		mCredentials = _Credentials;
	}

	public abstract List<String> GetVeraIDs();

	public abstract VeraAccess GetVeraAccess(String VeraID);

	// Fetch BaseURL + CommandURL as text, trying each base URL in turn; null when all fail
	public static String URLRequest(String CommandURL, Map<String, String> Headers, String... BaseURL)
	{
		HttpURLConnection con = URLConnection(CommandURL, Headers, BaseURL);
		if (con == null)
			return null;
		// The stream is closed after reading. A read failure gives null, like a failed connection.
		try (InputStream is = con.getInputStream())
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			is.transferTo(bos);
			return bos.toString("UTF-8");
		}
		catch (Exception e)
		{
			PersistLog.w(TAG, "URLRequest:" + con.getURL() + ":" + e);
			return null;
		}
	}

	// Open BaseURL + CommandURL, trying each base URL in turn; the first that answers 2xx, or null
	public static HttpURLConnection URLConnection(String CommandURL, Map<String, String> Headers, String... BaseURL)
	{
		for (String base : BaseURL)
		{
			// Null or empty bases are skipped, so a missing local or relay address just falls
			// through.
			if ((base == null) || (base.length() == 0))
				continue;
			try
			{
				HttpURLConnection con = (HttpURLConnection) new URL(base + CommandURL).openConnection();
				con.setConnectTimeout(sConnectTimeout);
				con.setReadTimeout(sReadTimeout);
				if (Headers != null)
					for (Map.Entry<String, String> h : Headers.entrySet())
						con.setRequestProperty(h.getKey(), h.getValue());
				// getResponseCode sends the request. A non-2xx reply is disconnected and the next
				// base is tried; an exception also moves on to the next base.
				int rc = con.getResponseCode();
				if ((rc >= 200) && (rc < 300))
					return con;
				PersistLog.w(TAG, "URLConnection:" + base + " Result:" + rc);
				con.disconnect();
			}
			catch (Exception e)
			{
				PersistLog.w(TAG, "URLConnection:" + base + ":" + e);
			}
		}
		return null;
	}

	// Parse a reply into a JSONObject; null when there is none or it is not JSON
	public static JSONObject FromString(String json)
	{
		if (json == null)
			return null;
		try
		{
			// Only a JSON object parses; an array or plain text gives null.
			return new JSONObject(json);
		}
		catch (Exception e)
		{
			PersistLog.w(TAG, "FromString:" + e);
			return null;
		}
	}

	// The other MiOS forward server of a remote URL: fwd1 <-> fwd2
	public static String AltServer(String URL)
	{
		// Swaps fwd1 for fwd2 if present, otherwise fwd2 for fwd1. A URL with neither comes back
		// unchanged.
		if (URL.contains("fwd1"))
			return URL.replace("fwd1", "fwd2");
		return URL.replace("fwd2", "fwd1");
	}
}
