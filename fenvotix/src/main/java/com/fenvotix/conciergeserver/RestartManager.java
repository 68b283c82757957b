/*
 * Runs a daily job at a configured time that runs an update check and, when AutoRestart is
 * anything but "false", stops and starts the Vera service. Get lazily creates one shared instance,
 * and calling Schedule again cancels the pending task and reschedules with current properties on
 * the same daemon timer.
 */
package com.fenvotix.conciergeserver;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class RestartManager {
	private Timer 							mTimer;
	private TimerTask 						mTask;
	private static RestartManager 			sRestartManager;
	private static String TAG = "RestartManager";
	
	
	static public RestartManager Get() {
		if(sRestartManager == null) sRestartManager = new RestartManager();
		return sRestartManager;
	}
	public void Schedule() {
		if(mTimer == null) mTimer = new Timer("RestartTimer",true);
		if(mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		
		// Here's the new task
		mTask = new TimerTask() {
			@Override
			public void run() {
				PersistLog.v(TAG,"Run");
				// Run the update check
				UpdateManager um = UpdateManager.Get();
				um.Check(null);
				if(!CSProperties.getStringProperty("AutoRestart", "false").equals("false")) {
					VeraService vs = VeraService.Get();
					vs.Stop();
					vs.Start();
				}
			}
		};
		
		// Figure out the time
		// Default at 2:30 AM
		Calendar c = GregorianCalendar.getInstance();
		// Expects "H:MM" in 24-hour form; no colon throws ArrayIndexOutOfBoundsException,
		// non-digits throw NumberFormatException, and seconds keep their current value.
		String parts[] = CSProperties.getStringProperty("RestartTime", "2:30").split(":");
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
		
		// If the time is past, than use tomorrow
		if(c.getTime().before(new Date())) c.add(Calendar.DATE, 1);
		mTimer.scheduleAtFixedRate(mTask, c.getTime(), 24*60*60*1000);
	}
}
