package com.fenvotix.veraconnect.access;

import com.fenvotix.conciergeserver.CSProperties;
import com.fenvotix.conciergeserver.PersistLog;
import com.fenvotix.veraconnect.VeraConnection;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//==========================================================
// Gateway to Remote Vera Systems
public class UI5Gateway extends VeraGateway
{
	private static final String TAG = "VeraConnect.UI5Gateway";
	private static final String sRequest = "/locator_json.php?username=";
	private static final String sAuthURL1 = "https://sta1.mios.com";
	private static final String sAuthURL2 = "https://sta2.mios.com";
	
	public UI5Gateway(VeraConnection _VeraConnection, VeraConnection.Credentials _Credentials)
	{
		super(_VeraConnection, _Credentials);
	}
	
	@Override
	public List<String> GetVeraIDs()
	{
		List<String> result = null;
		String json = URLRequest(sRequest + mCredentials.mName, null, sAuthURL1, sAuthURL2);

		JSONObject o = FromString(json);
		if (o!= null)
		{
			try
			{
				// The list is created before parsing. If a later unit throws, the IDs added so far
				// are still returned. Unparseable JSON returns null instead.
				result = new ArrayList<String>();
				JSONArray u = o.getJSONArray("units");
				if (u != null)
				{
					for(int i = 0; i < u.length(); i++)
					{
						JSONObject vo = u.getJSONObject(i);
						if (vo == null)
							continue;
						String AP = vo.getString("serialNumber");
						if (AP != null)
						{
							String VeraID = "UI5-" + AP;
							result.add(VeraID);
							// clear cached access urls
							CSProperties.setStringProperty(VeraID		+ LocalRemoteManager.PRIMARY_ACCESS, "");	// last primary url
							CSProperties.setStringProperty(VeraID		+ LocalRemoteManager.SECONDARY_ACCESS, "");// last secondary url
							CSProperties.setStringProperty(VeraID		+ LocalRemoteManager.LOCAL_ACCESS, "");	//local gateway url
							String Name = vo.getString("name");
							// The serial stands in as the display name when none is given.
							if (Name == null)
								Name = AP;
							CSProperties.setStringProperty(VeraID + "-Name", Name);
						}
					}
					return result;
				} 
			}
			catch(Exception e)
			{
				PersistLog.e(TAG, "GetVeraIDs", e);
			}
		}
		return result;
	}

	//---------------------------------------------------------
	// This class handles Vera deviceID specific access
	//	Access goes via the local Vera system where possible
	//	For the remote case we have either primary or secondary access
	// methods. This instance will try each in the order they came here before declaring comms to be down.
	class UI5VeraAccess implements VeraAccess, LocalRemoteManager.URLRequestCB
	{
		private static final String sLocalURL = "http://%s";
		private static final String sPrimaryURL = "https://%s/%s/%s/%s";
		
		private LocalRemoteManager mLocalRemoteManager;
		private String mVeraID; 
		private String mLocalAccess;
		private String mPrimaryAccess;		//saved last know values
		private String mSecondaryAccess;
		
		@Override
		public boolean GetLocalOnly()
		{
			return mLocalOnly;
		}

		public UI5VeraAccess(final String _VeraID)
		{
			mVeraID = _VeraID;
			mLocalAccess = CSProperties.getStringProperty(mVeraID	+ LocalRemoteManager.LOCAL_ACCESS, "");
			mPrimaryAccess = CSProperties.getStringProperty(mVeraID	+ LocalRemoteManager.PRIMARY_ACCESS, "");
			mSecondaryAccess = CSProperties.getStringProperty(mVeraID + LocalRemoteManager.SECONDARY_ACCESS, "");

			String VeraSerial = VeraConnection.GetVeraID(mVeraID);
			// The locator is queried only when no primary address is cached. GetVeraIDs and failed
			// fetches clear that cache, so the next access object built for this unit looks it up
			// again.
			if (mPrimaryAccess.length() == 0)
			{
				String json = VeraGateway.URLRequest(sRequest + mCredentials.mName, null, sAuthURL1, sAuthURL2);
				JSONObject o = FromString(json);
				if (o != null)
				{
					try
					{
						JSONArray u = o.getJSONArray("units");
						if (u != null)
						{
							for(int i = 0; i < u.length(); i++)
							{
								JSONObject vo = u.getJSONObject(i);
								if (vo == null)
									continue;
								String AP = vo.getString("serialNumber");
								// In org.json, getString throws when the key is absent. So a unit
								// without "serialNumber" ends the scan through the catch, and
								// later units are never compared.
								if (AP.equals(VeraSerial))
								{
									PersistLog.w(TAG, "UI5VeraAccess: Setting Connection Info:" + mVeraID);
									mPrimaryAccess = String.format(sPrimaryURL, vo.getString("active_server"), mCredentials.mName, mCredentials.GetPassword(), AP);
									mSecondaryAccess = AltServer(mPrimaryAccess);
									CSProperties.setStringProperty(mVeraID		+ LocalRemoteManager.PRIMARY_ACCESS, mPrimaryAccess);
									CSProperties.setStringProperty(mVeraID		+ LocalRemoteManager.SECONDARY_ACCESS, mSecondaryAccess);
									String lip = (String)vo.get("ipAddress");
									// With no IP address reported, the local address keeps the
									// value loaded from properties, which may be empty.
									if ((lip != null) && (lip.length() > 0))
									{
										mLocalAccess = String.format(sLocalURL, lip);
										CSProperties.setStringProperty(mVeraID		+ LocalRemoteManager.LOCAL_ACCESS, mLocalAccess);
									}
									String Name = vo.getString("name");
									if (Name == null)
										Name = AP;
									CSProperties.setStringProperty(mVeraID + "-Name", Name);
									break;				
								}
							}		
						}
					}
					catch(Exception e)
					{
						PersistLog.e(TAG, "UI5VeraAccess", e);
					}
				}
			}
			// When the lookup failed or found no matching serial, the remote addresses passed here
			// are empty strings.
			mLocalRemoteManager = new LocalRemoteManager(this, mLocalAccess, mPrimaryAccess, mSecondaryAccess);
		}

		// callback entry (from LocalRemoteManager) for UI5 containging the UI5 url modifications
		@Override
		public String URLRequest(String BaseURL, String CommandURL)
		{
			// Only https base URLs, meaning the primary and secondary remote addresses, have
			// "/port_3480" removed from the command. The plain http local address keeps it.
			if (BaseURL.startsWith("https:"))
				CommandURL = CommandURL.replace("/port_3480", "");
			return VeraGateway.URLRequest(CommandURL,null, BaseURL);
		}
		// callback entry (from LocalRemoteManager) for UI5 containging the UI5 url modifications
		@Override
		public HttpURLConnection URLConnection(String BaseURL, String CommandURL)
		{
			if (BaseURL.startsWith("https:"))
				CommandURL = CommandURL.replace("/port_3480", "");
			return VeraGateway.URLConnection(CommandURL,null, BaseURL);
		}
		
		// Routine to fetch a URL via the local, primary or secondary address.
		//   On failure the cached remote addresses are cleared.
		@Override
		public String FetchURL(String URL)
		{
			String result = mLocalRemoteManager.URLRequest(URL);
			if (result == null)
			{
				//unable to talk to Vera.  Reconnect
				PersistLog.w(TAG, "FetchURL: Resetting Connection Info:" + mVeraID);
				// Only the stored remote addresses are cleared; the local address is kept. This
				// instance keeps its current addresses, and a newly built access object
				// re-resolves them.
				CSProperties.setStringProperty(mVeraID		+ LocalRemoteManager.PRIMARY_ACCESS, "");
				CSProperties.setStringProperty(mVeraID		+ LocalRemoteManager.SECONDARY_ACCESS, "");
			}
			return result;
		}

		// Routine to fetch a URl and return a JSONObject
		//	URL is composed of BaseURL, CommandURL, Authorization and Logging request
		//	Parse the response text into a JSONObject
		@Override
		public JSONObject FetchJSONURL(String URL)
		{
			return FromString(FetchURL(URL));
		}

		// Routine to fetch a URl and return a HttpURLConnection
		//	URL is composed of BaseURL, CommandURL, Authorization and Logging request
		@Override
		public HttpURLConnection FetchConnectionURL(String URL)
		{
			HttpURLConnection result = mLocalRemoteManager.URLConnection(URL);
			if (result == null)
			{
				//unable to talk to Vera.  Reconnect
				PersistLog.w(TAG, "FetchConnectionURL: Resetting Connection Info:" + mVeraID);
				CSProperties.setStringProperty(mVeraID		+ LocalRemoteManager.PRIMARY_ACCESS, "");
				CSProperties.setStringProperty(mVeraID		+ LocalRemoteManager.SECONDARY_ACCESS, "");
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
		return new UI5VeraAccess(VeraID);
	}
}
