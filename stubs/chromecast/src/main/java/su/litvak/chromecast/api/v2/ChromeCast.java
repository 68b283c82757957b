// Stand-in for the Chromecast Java API library (su.litvak.chromecast.api.v2), which no registry serves.
// A device named by ChromeCasts' system property. Like a cast device, the media receiver it runs fetches each
// queued media URL over HTTP (loopback addresses only); what it got is saved to "cast-<name>-<n>.<ext>" in
// the folder of the system property "chromecast.dir" (default the working folder) and listed by getFetchedFiles().
package su.litvak.chromecast.api.v2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChromeCast {
	private static final List<File> sFetched = new ArrayList<File>();

	private final String mName;
	private final ExecutorService mExecutor;
	private boolean mConnected;
	private String mAppId;
	private String mSessionId;
	private Thread mPlayer;
	private int mMediaSessionId;
	private volatile MediaInfo mCurrent;
	private volatile int mCurrentItemId;
	private volatile String mPlayerState;
	private int mCount;

	ChromeCast(final String name) {
		mName = name;
		mExecutor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "ChromeCast-" + name);
			t.setDaemon(true);
			return t;
		});
	}

	// Files fetched by all devices so far, oldest first
	public static List<File> getFetchedFiles() {
		synchronized (sFetched) {
			return new ArrayList<File>(sFetched);
		}
	}

	public String getDisplayName() {
		return mName;
	}

	public String getAddress() {
		// In this stub the address is always the loopback address, whatever device name was given,
		// unlike the library, whose getAddress gives the address the device was created with.
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}

	public synchronized void connect() {
		// This stub only sets a flag, unlike the library's connect, which opens a network
		// connection to the device.
		mConnected = true;
	}

	public synchronized void disconnect() {
		mConnected = false;
	}

	public synchronized JSONObject getStatus() throws IOException {
		CheckConnected();
		JSONArray apps = new JSONArray();
		if (mAppId != null) {
			apps.put(new JSONObject().put("appId", mAppId).put("sessionId", mSessionId));
		}
		return new JSONObject().put("applications", apps);
	}

	// The running application, or null when the device is idle
	public synchronized JSONObject getRunningApp() throws IOException {
		JSONArray apps = getStatus().getJSONArray("applications");
		return apps.length() > 0 ? apps.getJSONObject(0) : null;
	}

	public synchronized JSONObject launchApp(String appId) throws IOException {
		CheckConnected();
		StopPlayer();
		mAppId = appId;
		mSessionId = UUID.randomUUID().toString();
		return getStatus();
	}

	public synchronized void stopApp() throws IOException {
		CheckConnected();
		StopPlayer();
		mAppId = null;
		mSessionId = null;
	}

	// The media player's status, or null when it has nothing (left) to play
	public synchronized JSONObject getMediaStatus() throws IOException {
		CheckConnected();
		MediaInfo current = mCurrent;
		if (mPlayer == null || !mPlayer.isAlive() || current == null) {
			return null;
		}
		return new JSONObject()
				.put("mediaSessionId", mMediaSessionId)
				.put("playerState", mPlayerState)
				.put("currentItemId", mCurrentItemId)
				.put("media", new JSONObject().put("contentId", current.media.url).put("contentType", current.media.contentType));
	}

	public synchronized void queue(List<MediaInfo> items) throws IOException {
		CheckConnected();
		if (mAppId == null) {
			throw new IOException("No application running on " + mName);
		}
		StopPlayer();
		final List<MediaInfo> queued = new ArrayList<MediaInfo>(items);
		mMediaSessionId++;
		mCurrent = queued.isEmpty() ? null : queued.get(0);
		mCurrentItemId = 1;
		mPlayerState = "BUFFERING";
		mPlayer = new Thread(() -> Play(queued), "ChromeCast-" + mName + "-player");
		mPlayer.setDaemon(true);
		mPlayer.start();
	}

	private void CheckConnected() throws IOException {
		if (!mConnected) {
			throw new IOException("Not connected to " + mName);
		}
	}

	private void StopPlayer() {
		if (mPlayer != null) {
			mPlayer.interrupt();
			mPlayer = null;
		}
	}

	private void Play(List<MediaInfo> items) {
		for (int i = 0; i < items.size() && !Thread.currentThread().isInterrupted(); i++) {
			mCurrent = items.get(i);
			mCurrentItemId = i + 1;
			mPlayerState = "BUFFERING";
			try {
				Fetch(items.get(i).media);
				mPlayerState = "PLAYING";
			} catch (IOException e) {
				System.err.println("ChromeCast " + mName + ": cannot load " + items.get(i).media.url + ": " + e);
			}
		}
	}

	private void Fetch(Media media) throws IOException {
		URL url = new URL(media.url);
		if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
			throw new IOException("not a loopback address");
		}
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setInstanceFollowRedirects(false);
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + con.getResponseCode());
		}
		File file;
		synchronized (this) {
			mCount++;
			file = new File(System.getProperty("chromecast.dir", System.getProperty("user.dir")),
					"cast-" + mName.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + mCount
					+ ("audio/mpeg".equals(media.contentType) ? ".mp3" : ".bin"));
		}
		try (InputStream in = con.getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			con.disconnect();
		}
		synchronized (sFetched) {
			sFetched.add(file);
		}
	}
}
