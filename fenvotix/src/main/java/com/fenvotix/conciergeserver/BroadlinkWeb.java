/*
 * Serves HTTP requests on /Broadlink to learn, send and save IR and RF codes through the Broadlink
 * singleton. ValidCmd returns false for any other path or an unknown Cmd, so the caller can pass
 * the request on. Learning is a step machine held in static fields shared by all requests. LearnIR
 * or LearnRF resets it to step 0, and each LearnNext advances one step and calls NextLearn.
 * NextLearn issues numbered device requests and polls through GetCode or Look, which can block the
 * request for up to 20 seconds.
 */
package com.fenvotix.conciergeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenvotix.broadlink.Broadlink;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.List;

import org.simpleframework.http.Path;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class BroadlinkWeb {

	private static String TAG = "Broadlink";

  private static boolean sLearnIR = false;
	private static String sLearnDev;
	private static int sLearnStep;

	public static boolean ValidCmd(Request req, Response resp) throws Exception
	{
		Path path = req.getPath();      // Parse the path from the request
		String pathName = path.getPath();
		boolean result = pathName.equals("/Broadlink");
		if (result)
		{
      Query q = req.getQuery();
      String Cmd = q.get("Cmd");
			String Device = q.get("Device");
			if (Cmd.equals("LearnIR"))
			{
				sLearnIR = true;
				sLearnDev = Device;
				sLearnStep = 0;
				// Step 0 starts the scan and returns a prompt string encoded as JSON for the
				// client to show.
				String json = NextLearn();
				StaticFiles.Reply(resp, ByteBuffer.wrap(json.getBytes()), "json");
			}
			else if (Cmd.equals("LearnRF"))
			{
				sLearnIR = false;
				sLearnDev = Device;
				sLearnStep = 0;
				String json = NextLearn();
				StaticFiles.Reply(resp, ByteBuffer.wrap(json.getBytes()), "json");
			}
			else if (Cmd.equals("LearnNext"))
			{
				sLearnStep += 1;
				String json = NextLearn();
				// A timed-out GetCode yields null, which is replaced by an empty JSON string.
				if (json == null)
					json = "\"\"";
				StaticFiles.Reply(resp, ByteBuffer.wrap(json.getBytes()), "json");
			}
			else if (Cmd.equals("Send"))
			{
				String code = q.get("Code");
				Gson gson = new GsonBuilder().create();
				// Code holds a JSON BLCommand; only its Code field is sent to the device.
				Broadlink.BLCommand Code = gson.fromJson(code, Broadlink.BLCommand.class);
				Broadlink.Get().SendCode(Device, Code.Code);
				StaticFiles.Reply(resp, ByteBuffer.wrap("\"OK\"".getBytes()), "json");
			}
			else if (Cmd.equals("Save"))
			{
				String Folders = q.get("Folders");
				Type typeOfList = new TypeToken<List<Broadlink.BLFolder>>() {}.getType();
				Gson gson = new GsonBuilder().create();
				List<Broadlink.BLFolder> _Folders = gson.fromJson(Folders, typeOfList);
				Broadlink.Get().SaveFolders(_Folders);
				StaticFiles.Reply(resp, ByteBuffer.wrap("\"OK\"".getBytes()), "json");
			}
			else if (Cmd.equals("Rediscover"))
			{
				String json = Broadlink.Get().Rediscover();
				StaticFiles.Reply(resp, ByteBuffer.wrap(json.getBytes()), "json");
			}
			else if (Cmd.equals("SendCode"))
			{
				String Folder = q.get("Folder");
				String Command = q.get("Command");
				// Commands are sent in list order. With "A,B", replies "OK" then "err" give "err",
				// but an early "err" is kept even if later replies are "OK".
				String[] Cmds = Command.split(",");
				String res = "";
                for(String C: Cmds)
                {
									PersistLog.i(TAG, String.format("SendCode:%s:%s:%s",Device , Folder, C));
		                String r = Broadlink.Get().SendCode(Device , Folder, C);
		                if (res.equals("") || res.equals("\"OK\""))
		                	res = r; // the first failure is the answer
                }
				StaticFiles.Reply(resp, ByteBuffer.wrap(res.getBytes()), "json");
			}
			else
      {
        result = false;
      }
    }

		return result;
	}

	/**
	 * Steps past the last case fall through to the default empty JSON string.
	 */
	private static String NextLearn()
	{
		String json = "\"\"";
		if (sLearnIR)
		{
			switch (sLearnStep)
			{
				case 0: // Get IR scanner going
					Broadlink.Get().Request(sLearnDev, 3);
					json = String.format("\"Use %s to learn IR code\"", sLearnDev);
					break;

				// GetCode returns null after 20 seconds without data; the caller then sends the
				// client an empty string.
				case 1: // look for ir finished scan
          json = GetCode("IR",4);
					break;

				case 2:
					json = "\"Done!<br>Failed to Learn Code\"";
					break;
			}
		}
		else
		{
			switch (sLearnStep)
			{
				case 0: // Get RF scanner going
          json = String.format("\"Starting RF Scan on %s<br>Hold the RF button down firmly!\"", sLearnDev);
          Broadlink.Get().Request(sLearnDev, 25);
					break;

        case 1: // look for sync'd signal
          json = "\"Keep holding that  RF button down firmly!\"";
          // A failed Look sets the step to 3, so the next LearnNext lands on step 4 and reports
          // failure instead of scanning again.
          if (!Look(26))
          {
            sLearnStep = 3;
          }
          break;

				case 2: // look for manual begin
					json = "\"Press the RF button multiple times with a pause between presses!\"";
					if (!Look(27))
          {
            sLearnStep = 3;
          }
					break;

				case 3: // look for manual finished scan
					json = GetCode("RF",4);
					// Request 30 is issued only after a code has been read.
					if (json != null)
					{
						Broadlink.Get().Request(sLearnDev, 30);
					}
					break;

				case 4:
					json = "\"Done!<br>Failed to Learn Code\"";
					break;
			}
		}
		return json;
	}

  /**
   * Polls once a second for up to 20 seconds. The first four bytes are skipped and trailing zero
   * bytes are cut, so a payload of 12 00 34 00 00 after the header gives the code "120034",
   * keeping inner zeros.
   */
  private static String GetCode(String Type, int Cmd)
  {
    String result = null;
    long start = System.currentTimeMillis();
    while (((System.currentTimeMillis() - start) / 1000) < 20)
    {
      byte[] data = Broadlink.Get().Request(sLearnDev, Cmd);
      if (data != null)
      {
        StringBuilder sb = new StringBuilder((data.length-4)*2);
        int LastNonZero = 0;
        for(int i=4;i<data.length;i++)
        {
          if (data[i] != 0)
            LastNonZero = i+1;
        }
        for(int i=4;i<LastNonZero;i++)
          sb.append(String.format("%02x", data[i]));
        result = String.format("{\"Name\" : \"New %s Code\",\"Type\" : \"%s\",\"Code\" : \"%s\"}", Type, Type, sb.toString());
				PersistLog.i(TAG, "GetCode:"+sb.toString());
        break;
      }
      try { Thread.sleep(1000); } catch(Exception e) {}
    }
    return result;
  }

  /**
   * Polls once a second for up to 20 seconds and succeeds once byte 4 of the reply equals 1; it
   * logs byte 0 of each reply.
   */
  private static boolean Look(int Cmd)
  {
    boolean result = false;
    long start = System.currentTimeMillis();
    while (((System.currentTimeMillis() - start) / 1000) < 20)
    {
      byte[] data = Broadlink.Get().Request(sLearnDev, Cmd);
      if (data != null)
      {
				PersistLog.i(TAG, "Look:"+data[0]);
        if (data[4] == 1)
        {
          result = true;
          break;
        }
      }
      try { Thread.sleep(1000); } catch(Exception e) {}
    }
    return result;
  }

}
