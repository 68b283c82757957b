package com.fenvotix.broadlink;

import com.fenvotix.conciergeserver.CSProperties;
import com.fenvotix.conciergeserver.PersistLog;
import com.github.mob41.blapi.RM2Device;
import com.github.mob41.blapi.mac.Mac;
import com.github.mob41.blapi.pkt.BytePayload;
import com.github.mob41.blapi.pkt.CmdPacket;
import com.github.mob41.blapi.pkt.CmdPayload;
import com.github.mob41.blapi.pkt.Payload;
import com.github.mob41.blapi.pkt.auth.AES;
import com.github.mob41.blapi.pkt.auth.AuthCmdPayload;
import com.github.mob41.blapi.pkt.dis.DiscoveryPacket;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// Broadlink RM IR/RF remotes, over the mob41 broadlink-java-api: the devices found (kept in CSProperties
// "BroadlinkDevices"), the folders of learned commands ("BroadlinkFolders"), and the RM commands to a device.
public class Broadlink {

	private static String TAG = "Broadlink";
	private static final String DEVICES = "BroadlinkDevices";
	private static final String FOLDERS = "BroadlinkFolders";
	private static final int PORT = 80;			// the device's port
	private static final int TIMEOUT = 3000;	// ms to wait for discovery answers and for a command's reply

	/**
	 * Setup serialises this with Gson, so the field names become the JSON keys.
	 */
	public static class BLInfo {
		public List<BLDevice> Devices = new ArrayList<BLDevice>();
		public List<BLFolder> Folders = new ArrayList<BLFolder>();
	}
	public static class BLDevice {
		public String Name;
		public String Host;
		public String Mac;
		/**
		 * Read little-endian from bytes 0x34 and 0x35 of the discovery reply.
		 */
		public int Type;
	}
	public static class BLFolder {
		public String Name;
		public List<BLCommand> Commands = new ArrayList<BLCommand>();
	}
	public static class BLCommand {
		public String Name;
		public String Type;
		/**
		 * Hex, two characters per byte, as SendCode expects.
		 */
		public String Code;
	}

	/**
	 * Get is synchronized, so only one instance is ever made.
	 */
	private static Broadlink sBroadlink = null;
	/**
	 * Keyed by device name; used only under this instance's lock, from Rediscover and from Send
	 * through Connect.
	 */
	private Map<String, Session> mSessions = new HashMap<String, Session>();

	static public synchronized Broadlink Get()
	{
		if (sBroadlink == null)
		{
			sBroadlink = new Broadlink();
		}
		return sBroadlink;
	}

	/**
	 * Lists that were never stored stay empty, never null.
	 */
	public BLInfo Info()
	{
		BLInfo info = new BLInfo();
		List<BLDevice> devices = CSProperties.getObjectProperty(DEVICES, new TypeToken<List<BLDevice>>() {}.getType());
		if (devices != null)
			info.Devices = devices;
		List<BLFolder> folders = CSProperties.getObjectProperty(FOLDERS, new TypeToken<List<BLFolder>>() {}.getType());
		if (folders != null)
			info.Folders = folders;
		return info;
	}

	public String Setup()
	{
		return new Gson().toJson(Info());
	}

	/**
	 * Replaces the whole stored folder list.
	 */
	public void SaveFolders(List<BLFolder> Folders)
	{
		CSProperties.setObjectProperty(FOLDERS, Folders);
	}

	// Sends the discovery packet to the "BroadlinkAddress" setting (default the broadcast address) and keeps the RM devices that answer
	public synchronized String Rediscover()
	{
		// Names are handed out again below, so a session kept under a name could reach another
		// device; the next Send authenticates afresh.
		for (Session s : mSessions.values())
			s.mSocket.close();
		mSessions.clear();
		List<BLDevice> found = new ArrayList<BLDevice>();
		String address = CSProperties.getStringProperty("BroadlinkAddress");
		if (address == null || address.isEmpty())
			address = "255.255.255.255";
		try (DatagramSocket sock = new DatagramSocket())
		{
			sock.setBroadcast(true);
			InetAddress local;
			// The discovery packet needs a local address; loopback stands in when the host name
			// cannot be resolved.
			try { local = InetAddress.getLocalHost(); } catch (IOException e) { local = InetAddress.getLoopbackAddress(); }
			byte[] data = new DiscoveryPacket(local, sock.getLocalPort()).getData();
			sock.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), PORT));
			// One deadline for all answers, not a wait per answer.
			long end = System.currentTimeMillis() + TIMEOUT;
			byte[] buf = new byte[1024];
			while (System.currentTimeMillis() < end)
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				// At least 1 ms, since a timeout of 0 would make receive wait forever.
				sock.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				try { sock.receive(p); } catch (SocketTimeoutException e) { break; }
				// A shorter reply lacks the bytes read below, which reach 0x3f.
				if (p.getLength() < 0x40)
					continue;
				// Low byte first: 0x01 at 0x34 and 0x02 at 0x35 give 0x0201.
				short type = (short) ((buf[0x34] & 0xff) | (buf[0x35] & 0xff) << 8);
				byte[] mac = new byte[6];
				// The MAC sits reversed at 0x3a..0x3f: mac[0] is buf[0x3f], mac[5] is buf[0x3a].
				for (int i = 0; i < 6; i++)
					mac[i] = buf[0x3f - i];
				BLDevice d = new BLDevice();
				d.Host = p.getAddress().getHostAddress();
				d.Mac = new Mac(mac).getMacString();
				d.Type = type;
				// A type for which createInstance gives null is skipped.
				com.github.mob41.blapi.BLDevice dev = com.github.mob41.blapi.BLDevice.createInstance(type, d.Host, new Mac(mac));
				if (dev == null)
					continue;
				// Closed at once; it is needed only for its class and its description.
				dev.close();
				// Only RM2 devices are kept, and a second answer from a MAC already found is
				// dropped.
				boolean known = !(dev instanceof RM2Device);
				for (BLDevice f : found)
					known |= f.Mac.equals(d.Mac);
				if (known)
					continue;
				d.Name = dev.getDeviceDescription();
				// Names must be unique, since Find looks devices up by name: a second "X" becomes
				// "X 2", a third "X 3".
				for (int n = 2; Find(found, d.Name) != null; n++)
					d.Name = dev.getDeviceDescription() + " " + n;
				PersistLog.i(TAG, String.format("Found %s at %s (%s)", d.Name, d.Host, d.Mac));
				found.add(d);
			}
		}
		catch (Exception e)
		{
			// The devices found before a failure are still saved below, replacing the stored list
			// even when that is empty.
			PersistLog.e(TAG, "Rediscover", e);
		}
		CSProperties.setObjectProperty(DEVICES, found);
		return Setup();
	}

	// Sends the RM command to the device; gives the decrypted reply payload, or null when it fails or does not answer
	public byte[] Request(String Device, int Command)
	{
		// The command goes in the first byte, the other three are zero.
		return Send(Device, new byte[] { (byte) Command, 0, 0, 0 });
	}

	public boolean SendCode(String Device, String Code)
	{
		try
		{
			// Byte 0 is 2, bytes 1-3 stay 0, then one byte per two hex characters: "26001A" gives
			// {2,0,0,0,0x26,0x00,0x1A}. An odd trailing character is ignored.
			byte[] payload = new byte[4 + Code.length() / 2];
			payload[0] = 2;
			// Byte i comes from characters 2i-8 and 2i-7, so payload[4] is Code[0..1]. A non-hex
			// or null Code throws and is caught below as false.
			for (int i = 4; i < payload.length; i++)
				payload[i] = (byte) Integer.parseInt(Code.substring(2 * i - 8, 2 * i - 6), 16);
			return Send(Device, payload) != null;
		}
		catch (Exception e)
		{
			PersistLog.e(TAG, "SendCode " + Code, e);
			return false;
		}
	}

	/**
	 * Replies are JSON string literals. The first command of that name in any folder of that name
	 * is sent.
	 */
	public String SendCode(String Device, String Folder, String Command)
	{
		for (BLFolder f : Info().Folders)
		{
			if (f.Name.equals(Folder))
			{
				for (BLCommand c : f.Commands)
				{
					if (c.Name.equals(Command))
						return SendCode(Device, c.Code) ? "\"OK\"" : "\"Failed to send\"";
				}
			}
		}
		return "\"Unknown command\"";
	}

	/**
	 * Synchronized, so exchanges with all devices run one at a time and the session map and packet
	 * counters stay consistent.
	 */
	private synchronized byte[] Send(String Device, final byte[] Payload)
	{
		Session s = Connect(Device);
		if (s == null)
			return null;
		try
		{
			byte[] data = s.Exchange(new CmdPayload() {
				public byte getCommand() { return 0x6a; }
				public Payload getPayload() { return new BytePayload(Payload); }
			});
			if (data == null)
			{
				PersistLog.w(TAG, Device + " does not answer");
				// Dropping the session makes the next command authenticate again.
				mSessions.remove(Device).mSocket.close();
				return null;
			}
			byte[] r = s.Decrypt(data);
			if (r == null)	// an error code, as after the device restarted: the next command authenticates again
				mSessions.remove(Device).mSocket.close();
			return r;
		}
		catch (Exception e)
		{
			// On an exception the session is kept.
			PersistLog.e(TAG, "Request to " + Device, e);
			return null;
		}
	}

	// Auth with the device: it hands a device id and a key for the session's later packets
	private Session Connect(String Device)
	{
		// Called only from Send, under its lock.
		Session s = mSessions.get(Device);
		if (s != null)
			return s;
		BLDevice d = Find(Info().Devices, Device);
		if (d == null)
		{
			PersistLog.w(TAG, "Unknown device " + Device);
			return null;
		}
		try
		{
			// A new session starts with the initial key and an all-zero id, which the auth
			// exchange uses.
			s = new Session(InetAddress.getByName(d.Host), new Mac(d.Mac));
			byte[] r = s.Decrypt(s.Exchange(new AuthCmdPayload()));
			// Bytes 0-3 are the device id, bytes 4-19 the 16-byte key; the session is cached only
			// when both are present.
			if (r != null && r.length >= 20)
			{
				s.mId = Arrays.copyOfRange(r, 0, 4);
				s.mAes = new AES(com.github.mob41.blapi.BLDevice.INITIAL_IV, Arrays.copyOfRange(r, 4, 20));
				mSessions.put(Device, s);
				return s;
			}
			PersistLog.w(TAG, "No auth from " + Device + " at " + d.Host);
			// Each Session opens its own socket, so a failed one is closed here.
			s.mSocket.close();
		}
		catch (Exception e)
		{
			PersistLog.e(TAG, "Connect to " + Device, e);
			if (s != null)
				s.mSocket.close();
		}
		return null;
	}

	// A session with one device, over the mob41 packets (its BLDevice asks for this machine's host name on every command)
	private static class Session
	{
		InetAddress mHost;
		Mac mMac;
		/**
		 * Opened when the Session is built, which is why the constructor throws IOException.
		 */
		DatagramSocket mSocket = new DatagramSocket();
		AES mAes = new AES(com.github.mob41.blapi.BLDevice.INITIAL_IV, com.github.mob41.blapi.BLDevice.INITIAL_KEY);
		byte[] mId = new byte[4];
		/**
		 * Starts at a random value in 0..0xfffe and is raised before each packet.
		 */
		int mCount = new Random().nextInt(0xffff);

		Session(InetAddress Host, Mac Mac) throws IOException
		{
			mHost = Host;
			mMac = Mac;
		}

		// The reply packet, or null when the device does not answer
		byte[] Exchange(CmdPayload Payload) throws IOException
		{
			// Wraps at 16 bits: 0xffff becomes 0.
			mCount = (mCount + 1) & 0xffff;
			CmdPacket pkt = new CmdPacket(mMac, mCount, mId, mAes, Payload);
			byte[] data = com.github.mob41.blapi.BLDevice.sendPkt(mSocket, pkt, mHost, PORT, TIMEOUT, 4096).getData();
			// A reply shorter than 0x24 lacks the error code at 0x22-0x23 that Decrypt reads, so
			// it counts as no answer.
			return data.length < 0x24 ? null : data;
		}

		// The decrypted reply payload, or null when the reply carries an error code
		byte[] Decrypt(byte[] data) throws Exception
		{
			// The error code is little-endian; null data also gives null, so Connect can pass
			// Exchange's result straight in.
			if (data == null || ((data[0x22] & 0xff) | (data[0x23] & 0xff) << 8) != 0)
				return null;
			// the client drops the zero bytes the reply ends with: put them back to whole AES blocks
			int n = Math.max(0, data.length - 0x38);
			// Rounded up to whole 16-byte blocks: 20 bytes of payload give 32, the last 12 zero.
			byte[] enc = new byte[(n + 15) / 16 * 16];
			if (n > 0)
				System.arraycopy(data, 0x38, enc, 0, n);
			// A reply of 0x38 bytes or fewer gives an empty array, not null, and counts as
			// success.
			return enc.length == 0 ? enc : mAes.decrypt(enc);
		}
	}

	/**
	 * First device with that name, or null.
	 */
	private static BLDevice Find(List<BLDevice> Devices, String Name)
	{
		for (BLDevice d : Devices)
		{
			if (d.Name.equals(Name))
				return d;
		}
		return null;
	}
}
