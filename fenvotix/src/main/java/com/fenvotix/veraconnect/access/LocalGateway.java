package com.fenvotix.veraconnect.access;

import com.fenvotix.veraconnect.VeraConnection;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//==========================================================
//_Gateway to local Vera system
public class LocalGateway extends VeraGateway implements VeraGateway.VeraAccess
{
	private String mBaseURL;
	
	public LocalGateway(VeraConnection _VeraConnection, VeraConnection.Credentials _Credentials)
	{
		super(_VeraConnection, _Credentials);
	}
	
	@Override
	public List<String> GetVeraIDs()
	{
		List<String>result = null;
		String AP = FetchURL("/port_3480/data_request?id=variableget&Variable=PK_AccessPoint");
		if (AP != null)
		{
			AP = AP.trim();
			result = new ArrayList<String>();
			result.add("Direct-" + AP);
		}
		return result;
	}

	@Override
	public VeraAccess GetVeraAccess(final String VeraID)
	{
		// The gateway is itself the access for any ID, so VeraID is not used.
		return this;
	}

	// Routine to fetch a URl and return a string response
	//	URL is composed of BaseURL, CommandURL, Authorization and Logging request
	public String FetchURL(String CommandURL)
	{
		if (mBaseURL == null)
			mBaseURL = "http://" + mCredentials.mName + ":" + mCredentials.GetPassword();
		return URLRequest(CommandURL, null, mBaseURL);
	}

	// Routine to fetch a URl and return a String
	//	URL is composed of BaseURL, CommandURL, Authorization and Logging request
	//	Parse the response text into a JSONObject
	public JSONObject FetchJSONURL(String CommandURL)
	{
		return FromString(FetchURL(CommandURL));
	}

	// Routine to fetch a URl and return a HttpURLConnection
	//	URL is composed of BaseURL, CommandURL, Authorization and Logging request
	public HttpURLConnection FetchConnectionURL(String CommandURL)
	{
		if (mBaseURL == null)
			mBaseURL = "http://" + mCredentials.mName + ":" + mCredentials.GetPassword();
		return URLConnection(CommandURL, null, mBaseURL);
	}

	// Returns the base URL in use, or null if nothing has been fetched yet
	public String LastConnection()
	{
		return mBaseURL;
	}

}
