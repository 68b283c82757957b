package com.fenvotix.conciergeserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.RequestWrapper;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.http.parse.QueryParser;
import org.simpleframework.transport.connect.SocketConnection;

import su.litvak.chromecast.api.v2.ChromeCast;
import su.litvak.chromecast.api.v2.ChromeCasts;

// The server: starts the Vera channels, the nightly restart and the web container
//   (HTTPS 8989 for the configuration pages, HTTP 8998 for the Vera plug-in and the cast devices)
public class ConciergeServer implements Container
{
	private static final String TAG = "ConciergeServer";
	private static final String sKeyStore = "ConciergeServer.p12";	// self-signed, made at first start
	private static final String sKeyPassword = "conciergeserver";

	public static String sVersion = "1.0";
	public static String sJsonFile;				// offline mode: user data from this file
	public static String sLogFile;				// set when running as a service
	public static String sHost = LocalAddress();	// this machine's address, as the Vera and the cast devices see it

	public static void main(String[] args) throws Exception
	{
		// "install" runs the installer and exits, and "service" logs to a file. Any argument
		// ending in .json is offline data, and the last such argument wins.
		for (String arg : args)
		{
			if (arg.equals("install"))
			{
				new InstallManager();
				return;
			}
			else if (arg.equals("service"))
				sLogFile = "ConciergeServer.log";
			else if (arg.endsWith(".json"))
				sJsonFile = arg;
		}
		PersistLog.i(TAG, "Start:" + sVersion + " Host:" + sHost + (sJsonFile != null ? " Offline:" + sJsonFile : ""));
		ChromeCasts.startDiscovery();
		VeraService.Get().Start();
		RestartManager.Get().Schedule();
		Serve(8989, 8998);
	}

	public static List<ChromeCast> CastDevices()
	{
		return ChromeCasts.get();
	}

	// Serve the container on HTTPS and HTTP
	public static void Serve(int HttpsPort, int HttpPort) throws Exception
	{
		ConciergeServer container = new ConciergeServer();
		// Both ports share one container instance, each through its own ContainerServer.
		new SocketConnection(new ContainerServer(container, 8)).connect(new InetSocketAddress(HttpPort));
		new SocketConnection(new ContainerServer(container, 8)).connect(new InetSocketAddress(HttpsPort), SSL());
	}

	@Override
	public void handle(Request request, Response resp)
	{
		// keys without a value ("/Query?Config&Password=") are keys all the same
		String target = request.getTarget();
		// Only the part after the first '?' is parsed, and no '?' gives an empty query. The regex
		// adds '=' to bare keys: "Config&Password=" becomes "Config=&Password=".
		final Query query = new QueryParser(target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1).replaceAll("(^|&)([^&=]+)(?=&|$)", "$1$2="));
		// Every handler sees the rewritten query rather than the one the framework parsed.
		Request req = new RequestWrapper(request)
		{
			@Override
			public Query getQuery()
			{
				return query;
			}
		};
		try
		{
			// The first handler that claims the path answers it, and the rest are skipped.
			// StaticFiles goes last because it serves whatever the others leave.
			if (!Configuration.ValidCmd(req, resp) && !Customization.ValidCmd(req, resp) && !BroadlinkWeb.ValidCmd(req, resp)
					&& !ValidCmd(req, resp) && !StaticFiles.ValidCmd(req, resp))
				PersistLog.w(TAG, "Not found:" + req.getTarget());
		}
		catch (FileNotFoundException e)
		{
			// No status is set here; the finally block turns an unwritten reply into 404.
			PersistLog.w(TAG, "Not found:" + req.getTarget());
		}
		catch (Exception e)
		{
			PersistLog.e(TAG, "handle:" + req.getTarget(), e);
			resp.setStatus(org.simpleframework.http.Status.INTERNAL_SERVER_ERROR);
		}
		finally
		{
			try
			{
				// nothing written: no such thing here
				if (!resp.isCommitted() && (resp.getCode() == 200))
					resp.setStatus(org.simpleframework.http.Status.NOT_FOUND);
				resp.close();
			}
			catch (Exception e)
			{
				PersistLog.e(TAG, "close", e);
			}
		}
	}

	// The paths the Vera plug-in (ConciergeServer.lua) and the cast devices call
	private static boolean ValidCmd(Request req, Response resp) throws Exception
	{
		String pathName = req.getPath().getPath();
		Query q = req.getQuery();
		String Serial = q.get("Serial");
		String User = (q.get("User") == null) ? "" : q.get("User");	// no user: the default one
		if (pathName.equals("/speech"))
			StaticFiles.Reply(resp, GoogleTTS.lookup(q.get("key")).mData, "mp3");
		else if (pathName.equals("/Action"))
			Reply(resp, Actions.Process(Customization.Get(User, Serial), Database(Serial), q.get("Action"), q.get("Parameters")), "txt");
		else if (pathName.equals("/SmartHome"))
		{
			SmartHome sh = new SmartHome(Serial, User);
			String Intent = q.get("Intent");
			// An unknown Intent writes nothing, so handle answers 404.
			if (Intent.equals("SYNC"))
				Reply(resp, sh.Sync(), "json");
			else if (Intent.equals("QUERY"))
				Reply(resp, sh.Query(q.get("Data")), "json");
			else if (Intent.equals("EXECUTE"))
				Reply(resp, sh.Execute(q.get("Data")), "json");
		}
		else if (pathName.equals("/Payload"))
		{
			PayLoadBuilder pb = new PayLoadBuilder();
			String json = pb.BuildVera(Serial, User);
			// The header is set before Reply writes the body.
			resp.setValue("PayloadID", pb.PayloadID());
			Reply(resp, json, "json");
		}
		else if (pathName.equals("/Remote"))
			Reply(resp, new PayLoadBuilder().BuildRemote(q.get("Remote")), "json");
		else
			return false;
		return true;
	}

	private static void Reply(Response resp, String text, String type) throws Exception
	{
		// Text replies from here are encoded as UTF-8.
		StaticFiles.Reply(resp, ByteBuffer.wrap(text.getBytes("UTF-8")), type);
	}

	// The database of the Vera with this serial (as the rest of the code names it: the connection without its prefix)
	private static VeraDatabase Database(String Serial)
	{
		for (VeraDatabase db : VeraDatabase.Get())
			if (db.mConnection.substring(4).equals(Serial))
				return db;
		// Reaches handle as an exception, which logs it and answers 500.
		throw new IllegalArgumentException("No Vera:" + Serial);
	}

	// HTTPS key: a self-signed keystore made once in the working folder with the JDK's keytool
	private static SSLContext SSL() throws Exception
	{
		File ks = new File(sKeyStore);
		if (!ks.exists())
		{
			PersistLog.i(TAG, "SSL:Making " + sKeyStore);
			// Uses keytool from the running JDK and blocks until it ends. The keystore is then
			// read with the same password.
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "conciergeserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=ConciergeServer", "-storetype", "PKCS12", "-keystore", sKeyStore,
					"-storepass", sKeyPassword, "-keypass", sKeyPassword).inheritIO().start().waitFor();
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(ks))
		{
			store.load(is, sKeyPassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, sKeyPassword.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		// Null trust managers and random source select the platform defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// CSProperties "Host", else the first IPv4 address of an interface that is up and not the loopback
	private static String LocalAddress()
	{
		String host = CSProperties.getStringProperty("Host");
		try
		{
			// The null check keeps the first match; interfaces and addresses are walked in the
			// order the platform returns them.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if ((host == null) && ni.isUp() && !a.isLoopbackAddress() && (a instanceof Inet4Address))
						host = a.getHostAddress();
		}
		catch (Exception e)
		{
			PersistLog.e(TAG, "LocalAddress", e);
		}
		return (host == null) ? "127.0.0.1" : host;
	}
}
