/*
 * Brings a gateway in line with this server. From a channel's user data it reads the Version and
 * Server variables of the first device and the startup Lua. It acts only when the host or version
 * differs, or when the startup code lacks the ConciergeServer require. It then uploads the bundled
 * ConciergeServer.lua resource, sets both variables on device 1, and rewrites the startup code,
 * either by a SOAP ModifyUserData POST or by an lu_action request depending on the build version.
 * The channel, and with it the VeraAccess used for requests, is looked up when the object is
 * built, so it must already be registered in VeraService.
 */
package com.fenvotix.conciergeserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Upload the Concierge software to the Vera
 *
 */
public class VeraSoftwareUpgrade
{
    private static String TAG = "VeraUpgrade";
    private static String LuaRequire = "ConciergeServer";
    private static String LuaFile = LuaRequire + ".lua";
    private static String sVCSService = "urn:rts-services-com:serviceId:vcs";
    private static String sGWService = "urn:micasaverde-com:serviceId:HomeAutomationGateway1";
    /**
     * JSON template for ModifyUserData with empty collections and the startup code as its only
     * content. The %s must receive text already escaped for a JSON string.
     */
    private static String sUpdateUserData = "{\"devices\":{},\"scenes\":{},\"sections\":{},\"InstalledPlugins2\":{},\"rooms\":{},\"InstalledPlugins\":{},\"PluginSettings\":{},\"users\":{},\"StartupCode\": \"%s\"}";

    private static String sSoapEnvelope = "<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "  <s:Body>" +
            "    <u:ModifyUserData xmlns:u=\"urn:schemas-micasaverde-org:service:HomeAutomationGateway:1\">" +
            "      <inUserData>%s</inUserData>" +
            "      <DataFormat>json</DataFormat>" +
            "    </u:ModifyUserData>" +
            "  </s:Body>" +
            "</s:Envelope>";

    /**
     * Connect and read timeouts in milliseconds, used only for the SOAP POST.
     */
    private static int sConnectionTimeout = 20000;
    private static int sReadTimeout = 30000;

    private String mConnection;
    private String mBuildVersion = "";
    private String mVersionFound = "";
    private String mServerHostFound = "";
    private String mLUAFound = "";
    private boolean mLUAEncoded = false;
    private VeraService.VeraChannel mVeraChannel;

    public VeraSoftwareUpgrade(String connection)
    {
        mConnection = connection;
        mVeraChannel = VeraService.Get(mConnection);
    }

    /**
     * Any exception from the check, the upload or the requests is logged here and ends the
     * upgrade, so it never propagates into the channel thread.
     */
    public void Upgrade(JSONObject data)
    {
        try
        {
            if (ShouldUpdate(data))
            {
                UpLoadFile();
                SetVersionAndAddress();
            }
        } catch (Exception e)
        {
            PersistLog.e(TAG, "Upgrade:" + mConnection, e);
            e.printStackTrace();
        }
    }

    private boolean ShouldUpdate(JSONObject data)
    {
        if (data != null)
        {
            mBuildVersion = data.getString("BuildVersion");
            JSONArray devs = data.getJSONArray("devices");
            // Only the first device's states are read. A missing BuildVersion, devices array or
            // states array throws out to Upgrade, which logs it and skips the upgrade.
            JSONObject dev = devs.getJSONObject(0); // VeraConciergeService
            JSONArray states = dev.getJSONArray("states");
            int i;

            for (i = 0; i < states.length(); i++)
            {
                JSONObject state = states.getJSONObject(i);
                if (state.getString("service").equals(sVCSService))
                {
                    String var = state.getString("variable");
                    String val = state.getString("value");
                    if (var.equals("Version"))
                        mVersionFound = val;
                    else if (var.equals("Server"))
                        mServerHostFound = val;
                }
            }
            PersistLog.i(TAG, "ShouldUpdate:" + mConnection + ";Vera-Host:" + mServerHostFound + ";Vera-Version:" + mVersionFound);
            try
            {
                // The encoded_lua key only needs to be present to mark the code as Base64. The
                // flag is kept so the rewrite can encode the code the same way.
                if (data.has("StartupCode"))
                {
                    mLUAFound = data.getString("StartupCode");
                    mLUAEncoded = data.has("encoded_lua");
                    if (mLUAEncoded)
                        mLUAFound = new String(Base64.getDecoder().decode(mLUAFound));
                }
                // Skips the update only when host and version both match this server and the
                // startup code already mentions ConciergeServer. An exception here is logged and
                // falls through to an update.
                if ((ConciergeServer.sHost.equals(mServerHostFound)) && (ConciergeServer.sVersion.equals(mVersionFound)) && (mLUAFound.indexOf(LuaRequire) >= 0))
                    return false;
            } catch (Exception e)
            {
                PersistLog.e(TAG, "Should Update:" + mConnection, e);
            }
        } else
        {
            // Null data, as passed from Init, never triggers an update.
            return false;
        }

        return true;
    }

    private void UpLoadFile() throws Exception
    {
        // The buffer doubles whenever a read fills the remaining space. A 3000-byte resource reads
        // 2048 bytes, the buffer grows to 4096 with pos 2048, and the next read adds 952, making
        // pos 3000. The read after that returns -1 and ends the loop.
        ByteBuffer bb = ByteBuffer.allocate(2048);
        InputStream istream = getClass().getResourceAsStream("/" + LuaFile);
        int pos = 0;
        int sz;
        while ((sz = istream.read(bb.array(), pos, (bb.capacity() - pos))) > 0)
        {
            if (sz == (bb.capacity() - pos))
            {
                ByteBuffer nbb = ByteBuffer.allocate(bb.capacity() * 2);
                System.arraycopy(bb.array(), 0, nbb.array(), 0, bb.capacity());
                pos = bb.capacity();
                bb = nbb;
            } else
            {
                pos += sz;
            }
        }
        istream.close();
        // Limits the buffer to the bytes actually read so only those are uploaded.
        bb.limit(pos);

        Map<String, String> props = new HashMap<String, String>();
        props.put("restart_lua", "0");
        Map<String, FileUpload.FileInfo> files = new HashMap<String, FileUpload.FileInfo>();
        FileUpload.FileInfo fi = new FileUpload.FileInfo();
        fi.FileName = LuaFile;
        fi.Data = bb;
        files.put("upnp_file_1", fi);
        FileUpload fu = new FileUpload(mVeraChannel.mVeraAccess.LastConnection() + "/cgi-bin/cmh/upload_upnp_file.sh", null, props, files);
        fu.Upload();
    }

    private void SetVersionAndAddress() throws Exception
    {
        // Version is set before Server, and both answers are only logged.
        String cmd = "/port_3480/data_request?id=variableset&DeviceNum=1&serviceId=" + sVCSService + "&Variable=";
        String cmd2 = cmd + "Version&Value=" + ConciergeServer.sVersion;
        String res = mVeraChannel.mVeraAccess.FetchURL(cmd2);
        PersistLog.v(TAG, "SetVersionAndAddress:" + mConnection + ";" + cmd2 + " Result:" + res);
        cmd2 = cmd + "Server&Value=" + ConciergeServer.sHost;
        res = mVeraChannel.mVeraAccess.FetchURL(cmd2);
        PersistLog.v(TAG, "SetVersionAndAddress:" + mConnection + ";" + cmd2 + " Result:" + res);
        // Prepends the require line when it is missing, so empty startup code becomes
        // require("ConciergeServer") followed by a newline.
        if (mLUAFound.indexOf(LuaRequire) < 0)
        {
            mLUAFound = "require(\"" + LuaRequire + "\")\n" + mLUAFound;
            PersistLog.i(TAG, "SetVersionAndAddress:Update StartupLUA:" + mConnection);
        }
        // indexOf must be greater than 0, so "1.5" has to appear after the first character. A
        // build version like "*1.5.408*" takes the SOAP path, while "1.5.408" takes the lu_action
        // path.
        if (mBuildVersion.indexOf("1.5") > 0)
        {
            // Backslashes are doubled before quotes are escaped so the added backslashes are not
            // escaped again, which makes the code a valid JSON string.
            mLUAFound = mLUAFound.replace("\\", "\\\\").replaceAll("\"", "\\\\\"");
            String json = String.format(sUpdateUserData, mLUAFound);
            // XML-escapes the JSON so it can sit inside inUserData. The & goes first so the
            // entities added afterwards are not escaped twice.
            json = json.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;");
            String envelope = String.format(sSoapEnvelope, json);
            byte[] data = envelope.getBytes();

            VeraDatabase db = VeraDatabase.Get(mConnection);
            // Without a database entry for the connection, the startup code is not sent. The SOAP
            // response code is only logged.
            if (db != null)
            {
                String LastConnect = db.mLastConnection;
                URL _URL = new URL(LastConnect + "/port_49451/upnp/control/hag");
                HttpURLConnection con = (HttpURLConnection) _URL.openConnection();

                con.setRequestMethod("POST");
                con.setConnectTimeout(sConnectionTimeout);
                con.setReadTimeout(sReadTimeout);
                con.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                con.setRequestProperty("Content-Length", "" + data.length);
                con.setRequestProperty("MIME-Version", "1.0");
                con.setRequestProperty("SOAPACTION", "\"urn:schemas-micasaverde-org:service:HomeAutomationGateway:1#ModifyUserData\"");
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                os.write(data);
                os.flush();
                int rc = con.getResponseCode();
                con.disconnect();
                PersistLog.v(TAG, "SetVersionAndAddress:" + mConnection + " UpdateURL:" + LastConnect + " Result:" + rc);
            }
        } else
        {
            // Code that arrived Base64-encoded is sent back encoded. Plain code is JSON-escaped,
            // newlines included, and the whole JSON is URL-encoded as the inUserData parameter.
            if (mLUAEncoded)
                mLUAFound = Base64.getEncoder().encodeToString(mLUAFound.getBytes());
            else
                mLUAFound = mLUAFound.replace("\\", "\\\\").replaceAll("[\"]", "\\\\\"").replaceAll("[\n]", "\\\\n");
            String json = URLEncoder.encode(String.format(sUpdateUserData, mLUAFound), "UTF-8");
            cmd = "/port_3480/data_request?id=lu_action&serviceId=" + sGWService + "&output=json&action=ModifyUserData&DataFormat=json&inUserData=" + json;
            res = mVeraChannel.mVeraAccess.FetchURL(cmd);
            PersistLog.v(TAG, "SetVersionAndAddress:" + mConnection + " " + cmd + " Result:" + res);
        }
        // Holds the calling channel thread for 30 seconds before Upgrade returns.
        Thread.sleep(30000);
    }
}
