/*
 * Fetches a JSON list of published server versions and installs one of them. Get returns the
 * shared instance after refreshing that list on every call, and an unreachable list leaves it
 * empty. Check either takes the caller's version from the full list or, with AutoUpdate enabled,
 * the last newer version allowed for this edition, downloads its jar to new.jar and starts the
 * platform update script.
 */
package com.fenvotix.conciergeserver;

import com.fenvotix.veraconnect.access.VeraGateway;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager
{
	private static String TAG = "UpdateManager";

	private JSONArray mAvailableUpdates;

	static private UpdateManager sUpdateManager = null;

	static public UpdateManager Get()
	{
		if (sUpdateManager == null)
		{
			sUpdateManager = new UpdateManager();
		}
		sUpdateManager.Refresh();
		return sUpdateManager;
	}

	private void Refresh()
	{
		String json = VeraGateway.URLRequest("/updates-bucket.example/ConciergeServerVersions/Versions.json", null, "https://storage.googleapis.com");
		if (json != null)
		{
			mAvailableUpdates = new JSONArray(json);
		}
		else
		{
			mAvailableUpdates = new JSONArray();
		}
	}

	public JSONArray AllUpdates()
	{
		return mAvailableUpdates;
	}

	private JSONArray UpdateOptions()
	{
		JSONArray result = new JSONArray();
		
		int cv = VersionNumber(ConciergeServer.sVersion);
		// The edition is encoded in the minor number: an odd minor marks a commercial build, so
		// 2.15 is commercial and 2.14 is not.
		boolean isCommercial = ((cv%2) == 1);

		for (int i = 0; i < mAvailableUpdates.length(); i++)
		{
			JSONObject uo = mAvailableUpdates.getJSONObject(i);
			String version = uo.getString("Version");

			int uov = VersionNumber(version);

			boolean commercial = ((uov%2) == 1);
			// Only newer versions qualify; a commercial install is offered only commercial builds,
			// while a non-commercial one is offered every newer build.
			if (uov > cv)
			{
				if (isCommercial && commercial)
				{
					result.put(uo);
				}
				if (!isCommercial)
				{
					result.put(uo);
				}
			}
		}

		return result;
	}

	private int VersionNumber(String Version)
	{
		String[] vparts = Version.split("\\.");
		// Major and minor combine as major*1000+minor, so 2.15 becomes 2015; the ordering holds
		// while minor stays below 1000.
		return (Integer.parseInt(vparts[0])*1000)+Integer.parseInt(vparts[1]);
	}

	public void Check(String Version)
	{
		// Any value other than the literal false enables automatic updates.
		boolean Auto = !CSProperties.getStringProperty("AutoUpdate", "false").equals("false");

		if (Auto || (Version != null))
		{
			JSONArray options = Version == null?UpdateOptions():AllUpdates();

			if (options.length() > 0)
			{
				// Without an explicit version the last entry of the filtered list is chosen, so
				// the published order decides which build is installed.
				String versionToLoad = Version != null?Version:options.getJSONObject(options.length()-1).getString("Version");

				for (int i = 0; i < options.length(); i++)
				{
					if (options.getJSONObject(i).getString("Version").equals(versionToLoad))
					{
						String os=System.getProperty("os.name");
						PersistLog.v(TAG,"OS:"+os);
						try
						{
							HttpURLConnection con =  VeraGateway.URLConnection("/updates-bucket.example/ConciergeServerVersions/ConciergeServer.jar-"+versionToLoad, null, "https://storage.googleapis.com");
							if (con != null && con.getResponseCode() == HttpURLConnection.HTTP_OK)
							{
								// Starts at 2 MiB; a read that exactly fills the remaining space
								// copies everything into a buffer twice as large, e.g. 2 MiB then
								// 4 MiB, with size set to the old capacity.
								ByteBuffer bb = ByteBuffer.allocate(2*1024*1024);
								InputStream istream =  con.getInputStream();
								int size = 0;
								int sz;
								// Read the whole download, doubling the buffer whenever it fills up
								while ((sz = istream.read(bb.array(),size,bb.capacity()-size)) > 0)
								{
									if (sz < (bb.capacity()-size))
									{
										size += sz;
									}
									else
									{
										ByteBuffer data = ByteBuffer.allocate(bb.capacity()*2);
										System.arraycopy(bb.array(),0,data.array(),0,bb.capacity());
										size = bb.capacity();
										bb = data;
									}
								}
								istream.close();
								// The jar goes to new.jar in the working directory before the
								// script for the host OS starts; Mac shares the sh script with
								// Linux, and other systems only get the file.
								FileOutputStream fos = new FileOutputStream("new.jar");
								fos.write(bb.array(),0,size);
								fos.close();
								PersistLog.v(TAG,"OS:"+os);
								if (os.startsWith("Windows"))
								{
									UpdateWindows();
								}
								else if (os.startsWith("Mac"))
								{
									UpdateLinux();
								}
								else if (os.startsWith("Linux"))
								{
									UpdateLinux();
								}
							}
						}
						catch(Exception e)
						{
							PersistLog.e(TAG,"Check:"+versionToLoad,e);
						}
						// Stops after the first entry matching the chosen version, whether or not
						// the download succeeded.
						break;
					}
				}
			}
		}
	}

	private void UpdateWindows()
	{
		try
		{
			String[] cmd = new String[4];
			cmd[0] = "cmd";
			cmd[1] = "/c";
			cmd[2] = "start";
			cmd[3] = "update.bat";
			// cmd /c start launches update.bat as a separate process without waiting for it.
			Runtime.getRuntime().exec(cmd);
		}
		catch(Exception e)
		{
			PersistLog.e(TAG,"UpdateWindows",e);
		}
	}

	private void UpdateLinux()
	{
		try
		{
			String[] cmd = new String[2];
			cmd[0] = "/bin/sh";
			cmd[1] = "update.sh";
			// exec returns without waiting, so the script runs alongside this process.
			Runtime.getRuntime().exec(cmd);
		}
		catch(Exception e)
		{
			PersistLog.e(TAG,"UpdateLinux",e);
		}
	}

}
