package com.fenvotix.veraconnect.access;

import com.fenvotix.conciergeserver.PersistLog;

import java.net.HttpURLConnection;
import java.util.Date;

// Tries the local address first, then the remote addresses in order.
//   A remote address that succeeds is moved to the front of the list.

public class LocalRemoteManager
{
	private static final String TAG = "VeraConnect.LocalRemoteManager";
	
	public static final String LOCAL_ACCESS = "-LocalAccess";
	public static final String PRIMARY_ACCESS = "-PrimaryAccess";
	public static final String SECONDARY_ACCESS = "-SecondaryAccess";
	/**
	 * Shared reset stamp. When it is not older than an instance's mResetTime, that instance starts
	 * again from the local address.
	 */
	private static long sResetTime;

	interface URLRequestCB
	{
		String URLRequest(String BaseURL, String CommandURL);
		HttpURLConnection URLConnection(String BaseURL, String CommandURL);
		boolean GetLocalOnly();  // when set, remote addresses are skipped in URLRequest
	}

	private URLRequestCB mURLRequest;
	private String mLocalAddress;
	private String [] mRemoteAddress;
	private int mLastBase = -1;
	private long mResetTime; // last time this instance reset

	LocalRemoteManager(URLRequestCB _URLRequestCB, final String _LocalAddress, final String...  _RemoteAddress)
	{
		mURLRequest = _URLRequestCB;
		mLocalAddress = _LocalAddress;
		mRemoteAddress = _RemoteAddress;
		mResetTime = 0;
	}

	public String URLRequest(String CommandURL)
	{
		String result = null;
		// Both stamps start at 0, so the first call always resets. Later calls reset only once
		// sResetTime has moved past mResetTime.
		if (sResetTime >= mResetTime)
		{
			mLastBase = -1;
			mResetTime = new Date().getTime();
		}
		// Starts at the last working choice, so a failed local address is not retried until a
		// reset.
		for(int i = mLastBase; i<mRemoteAddress.length; i++)
		{
			String CurrentBaseURL = (i < 0 ? mLocalAddress : mRemoteAddress[i]);
			// In local-only mode only i = -1, the local address, is tried.
			if ((i >= 0) && mURLRequest.GetLocalOnly())
				continue;
			if ((CurrentBaseURL == null) || (CurrentBaseURL.length() == 0))
			{
				PersistLog.i(TAG, "No Local Access");
				continue;
			}
			
			result = mURLRequest.URLRequest(CurrentBaseURL, CommandURL);
			if (result != null)
			{
				mLastBase = i;
				// A remote that answers moves to slot 0 so the next call starts there. Example:
				// [A,B,C] with C answering becomes [C,B,A], mLastBase 0.
				if (i > 0)
				{
					String t = mRemoteAddress[0];
					mRemoteAddress[0] = CurrentBaseURL;
					mRemoteAddress[i] = t;
					mLastBase = 0;
				}
				break;
			}
			PersistLog.i(TAG, "URLRequest: Failed for Choice:" + i);
			// A reset during the search starts the whole search again.
			if (sResetTime >= mResetTime)
			{
				PersistLog.i(TAG, "Network Status Changed Recurse");
				result = URLRequest(CommandURL);
				break;
			}
		}
		if (result == null)
			PersistLog.w(TAG, "URLRequest: Failed for all BaseURLs");
		return result;	
	}
	
	String LastConnection()
	{
		if (mLastBase < 0)
			return mLocalAddress;
		if (mLastBase == mRemoteAddress.length)
			return "Failed";
		return mRemoteAddress[mLastBase];
	}
	
	public HttpURLConnection URLConnection(String CommandURL)
	{
		HttpURLConnection result = null;
		if (sResetTime >= mResetTime)
		{
			mLastBase = -1;
			mResetTime = new Date().getTime();
		}
		// Same search order and promotion as URLRequest.
		for(int i = mLastBase; i<mRemoteAddress.length; i++)
		{
			String CurrentBaseURL = (i < 0 ? mLocalAddress : mRemoteAddress[i]);
			result = mURLRequest.URLConnection(CurrentBaseURL, CommandURL);
			if (result != null)
			{
				mLastBase = i;
				if (i > 0)
				{
					String t = mRemoteAddress[0];
					mRemoteAddress[0] = CurrentBaseURL;
					mRemoteAddress[i] = t;
					mLastBase = 0;
				}
				break;
			}
			PersistLog.i(TAG, "URLConnection: Failed for Choice:" + i);
			if (sResetTime >= mResetTime)
			{
				PersistLog.i(TAG, "Network Status Changed Recurse");
				result = URLConnection(CommandURL);
				break;
			}
		}
		if (result == null)
			PersistLog.w(TAG, "URLConnection: Failed for all BaseURLs");
		return result;	
	}
}
