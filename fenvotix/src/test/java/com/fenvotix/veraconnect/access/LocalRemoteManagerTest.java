package com.fenvotix.veraconnect.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

// The local address first, then the remote ones in turn; the remote that answered is tried first next time
public class LocalRemoteManagerTest {
	private final List<String> mCalls = new ArrayList<String>();
	private final Set<String> mUp = new HashSet<String>();
	private boolean mLocalOnly;

	private LocalRemoteManager Manager() {
		return new LocalRemoteManager(new LocalRemoteManager.URLRequestCB() {
			// Records each base URL tried and answers only for those in mUp. Null counts as no
			// answer.
			public String URLRequest(String BaseURL, String CommandURL) {
				mCalls.add(BaseURL);
				return mUp.contains(BaseURL) ? BaseURL + CommandURL : null;
			}

			public HttpURLConnection URLConnection(String BaseURL, String CommandURL) {
				return null;
			}

			public boolean GetLocalOnly() {
				return mLocalOnly;
			}
		}, "local", "r1", "r2");
	}

	@Test
	public void LocalFirstThenRemotesInTurn() {
		LocalRemoteManager m = Manager();
		mUp.add("r2");
		assertEquals("r2/x", m.URLRequest("/x"));
		assertEquals(Arrays.asList("local", "r1", "r2"), mCalls);
		assertEquals("r2", m.LastConnection());
		mCalls.clear();
		assertEquals("r2/y", m.URLRequest("/y"));
		// The remote that answered last is tried first, so local and r1 are not called.
		assertEquals(Arrays.asList("r2"), mCalls);
	}

	@Test
	public void LocalOnlySkipsTheRemotes() {
		mLocalOnly = true;
		mUp.add("r1");
		// With local only set, r1 is never tried although it is up. The failed local call gives
		// null.
		assertNull(Manager().URLRequest("/x"));
		assertEquals(Arrays.asList("local"), mCalls);
	}
}
