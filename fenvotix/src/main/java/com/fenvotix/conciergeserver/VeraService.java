/*
 * Keeps one worker thread per Vera gateway ID, and each worker mirrors that gateway's user data
 * and status into VeraDatabase and forwards queued commands to it. Start asks the gateway of each
 * stored credential for its IDs, or derives a single ID from the offline JSON file. It then
 * registers and starts a VeraChannel for every ID not yet in the shared static map, and each
 * channel thread removes itself from that map when it ends. Stop sets the channels' stop flags,
 * wakes them with an empty command and waits for the map to drain. A daemon watchdog reruns Start
 * whenever the service should be running but the map is empty, and Get() must run before
 * Get(String) and Poke because it creates the map.
 */
package com.fenvotix.conciergeserver;

import com.fenvotix.veraconnect.VeraConnection;
import com.fenvotix.veraconnect.access.VeraGateway;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class VeraService
{
    private static final String TAG = "VeraService";
    private static VeraService sVeraService;
    private static Map<String, VeraChannel> sVeraChannels;
    /**
     * Serves as both the delay before the first watchdog check and the period between checks, in
     * milliseconds.
     */
    private static long sWatchdogInterval = 120000; // 2 minutes

    private Timer mTimer;
    private TimerTask mTask;
    private VeraConnection mVeraConnection;
    private boolean mRunning = false;

    /**
     * The first call lazily creates the singleton, and with it the channel map and the watchdog
     * timer.
     */
    public static VeraService Get()
    {
        if (sVeraService == null)
        {
            sVeraChannels = new ConcurrentHashMap<String, VeraChannel>(); // channel threads remove themselves
            sVeraService = new VeraService();
        }
        return sVeraService;
    }

    public static VeraChannel Get(String _Connection)
    {
        return sVeraChannels.get(_Connection);
    }

    public static int ActiveVeraChannels()
    {
        // Returns 0 before Get() has created the map instead of failing.
        return (sVeraChannels != null) ? sVeraChannels.size() : 0;
    }

    private VeraService()
    {
        PersistLog.i(TAG, "Create");

        // The timer is a daemon, so it does not keep the process alive on its own.
        mTimer = new Timer("WatchdogTimer", true);
        mTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Fires only while the service is meant to run and every channel thread has ended
                // and removed itself from the map.
                if ((mRunning) && (sVeraChannels.isEmpty()))
                {
                    PersistLog.v(TAG, "Watchdog:Restart");
                    Start();
                }
            }
        };
        // With 120000 ms, the first check comes two minutes after construction and then one every
        // two minutes.
        mTimer.scheduleAtFixedRate(mTask, sWatchdogInterval, sWatchdogInterval);
    }

    public void Start()
    {
        PersistLog.i(TAG, "Start");
        mRunning = true;
        mVeraConnection = VeraConnection.Get();
        for (VeraConnection.Credentials c : mVeraConnection.GetCredentials())
        {
            VeraGateway vg = mVeraConnection.GetVeraGateway(c);
            vg.mLocalOnly = true;
            List<String> vids = vg.GetVeraIDs();
            // A null ID list means the gateway gave no answer. Only then, and only with a JSON
            // file configured, is one ID built from the credential type and the file's
            // PK_AccessPoint, which falls back to "0". For example, type T and PK_AccessPoint 7
            // give "T-7". A read or parse failure is logged and leaves the list null, so that
            // credential is skipped.
            if ((vids == null) && (ConciergeServer.sJsonFile != null))
            {
                // offline: no Vera answers, the serial comes from the user data file
                try
                {
                    vids = java.util.Collections.singletonList(c.mType + "-" + new JSONObject(new String(Files.readAllBytes(Paths.get(ConciergeServer.sJsonFile)))).optString("PK_AccessPoint", "0"));
                }
                catch (Exception e)
                {
                    PersistLog.e(TAG, "Start:" + ConciergeServer.sJsonFile, e);
                }
            }
            if (vids != null)
            {
                mVeraConnection.UpdateVeraIDs(c, vids);
                for (String s : vids)
                {
                    // Existing channels are left as they are, so a repeated Start never creates a
                    // second thread for an ID.
                    VeraChannel vc = sVeraChannels.get(s);
                    if (vc == null)
                    {
                        // Init restores saved state before the thread starts. The put comes before
                        // Start so the thread's removal at exit can never run ahead of its
                        // registration and leave a stale entry.
                        vc = new VeraChannel(s);
                        vc.Init();
                        sVeraChannels.put(s, vc);
                        vc.Start();
                    }
                }
            }
        }
        SmartHome.StartPoll();
    }

    public void Stop()
    {
        // Clearing mRunning first keeps the watchdog from restarting channels while they shut
        // down.
        mRunning = false;
        SmartHome.StopPoll();
        // Signal all channels to stop
        Iterator<Map.Entry<String, VeraChannel>> it = sVeraChannels.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, VeraChannel> pair = it.next();
            VeraChannel vc = pair.getValue();
            // Both steps are needed: the flag ends the run loop and Pause, while the empty command
            // ends a blocking poll on the queue. SendCmd still accepts an empty command after the
            // flag is set.
            vc.mStopChannelIO = true;
            vc.SendCmd(""); // dummy cmd to wakeup the thread
        }
        // wait up to 2 minutes for the channels to terminate
        int cnt = 0;
        // A channel leaves the map only after saving its state, so an empty map means every thread
        // has finished. 240 sleeps of 500 ms give the two-minute limit, after which Stop logs the
        // remaining count and returns. An interrupted sleep does not advance the count.
        while (!sVeraChannels.isEmpty())
        {
            try
            {
                Thread.sleep(500);
                cnt++;
                if (cnt == 240)
                {
                    PersistLog.e(TAG, "Stop:Failed:" + sVeraChannels.size());
                    return;
                }
            } catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Worker for one gateway ID. Its run loop reads user data until a data version is known, then
     * polls status and drains queued commands between polls. Other threads reach it only through
     * SendCmd, CmdsToSend and the stop flag.
     */
    public class VeraChannel implements Runnable
    {
        public VeraGateway.VeraAccess mVeraAccess;
        /**
         * Holds at most 10 pending commands, and SendCmd blocks once it is full. An empty string
         * is a wakeup, not a command.
         */
        private BlockingQueue<String> mCmds = new ArrayBlockingQueue<String>(10);
        private String mConnection;

        /**
         * The value 0 means no user data is loaded yet and forces a user data read on the next
         * pass of run.
         */
        private int mDataVersion = 0;
        private int mStatusDataVersion = 0;
        private int mLoadTime = 0;
        /**
         * Seconds that ProcessUserCommands waits for a command. It doubles on each empty wait and
         * drops back to 1 on any command.
         */
        private int mSleepInterval = 1;

        public String mHost;
        public boolean mStopChannelIO;

        public VeraChannel(String _Connection)
        {
            mConnection = _Connection;
        }

        /**
         * Only when VeraDatabase restores saved data are the saved versions reloaded. Otherwise
         * they stay 0 and the thread begins with a full user data read.
         */
        public void Init()
        {
            if (VeraDatabase.Restore(VeraService.this, mConnection))
            {
                // A stored value that is not an integer makes parseInt throw out of Init.
                mDataVersion = Integer.parseInt(CSProperties.getStringProperty(mConnection + "-DataVersion", "0"));
                mStatusDataVersion = Integer.parseInt(CSProperties.getStringProperty(mConnection + "-StatusDataVersion", "0"));
                mLoadTime = Integer.parseInt(CSProperties.getStringProperty(mConnection + "-LoadTime", "0"));
                if (ConciergeServer.sJsonFile == null)
                {
                    VeraSoftwareUpgrade vu = new VeraSoftwareUpgrade(mConnection);
                    vu.Upgrade(null); // Make sure we are still up to date.
                }
            }
        }

        public void Start()
        {
            Thread _Thread = new Thread(this, mConnection);
            _Thread.setPriority(Thread.MIN_PRIORITY);
            // Cleared before the thread starts so the run loop does not see a stop flag left set
            // by an earlier Stop.
            mStopChannelIO = false;
            _Thread.start();
        }

        /**
         * Read user data info for a particular connection. Read only status data after that.
         *
         * This routine should be signaled (SendCmd) when it is ok to proceed with the next lu_status request. It may also get
         * called when there are commands to send to the Vera.
         */
        @Override
        public void run()
        {
            String cmd = "";
            boolean FetchUserData = false; // indicates to read user data or status

            PersistLog.i(TAG, "Run:Start");
            // Fetched on the channel thread, after Start has already set mVeraConnection.
            mVeraAccess = VeraService.this.mVeraConnection.GetVeraAccess(mConnection);
            mSleepInterval = 1;
            while (!mStopChannelIO) // Keep running until you are signaled to stop
            {
                try
                {
                    if (mDataVersion == 0)
                        FetchUserData = true; // Need to read userdata instead of status data first
                    if (FetchUserData)
                    {
                        JSONObject newData;
                        if (ConciergeServer.sJsonFile != null)
                        {
                            String json = new String(Files.readAllBytes(Paths.get(ConciergeServer.sJsonFile)));
                            newData = new JSONObject(json);
                        } else
                        {
                            cmd = "/port_3480/data_request?output_format=json&id=user_data2";
                            newData = mVeraAccess.FetchJSONURL(cmd);
                        }
                        // When the gateway gives no user data, the thread retries after 60 s, and
                        // Pause cuts that wait short on stop.
                        if (newData == null)
                        {
                            Pause(60);
                            continue;
                        }
                        // A successful read resets the command wait back to 1 s.
                        mSleepInterval = 1;
                        ProcessUserData(newData);
                        FetchUserData = false;
                    } else
                    {
                        JSONObject newData;
                        if (ConciergeServer.sJsonFile != null)
                        {
                            newData = null; // Not reading any status info
                        } else
                        {
                            // Passes the status version and load time from the previous status
                            // answer or from ProcessUserData.
                            cmd = "/port_3480/data_request?output_format=json&id=lu_status2&DataVersion=" + mStatusDataVersion + "&LoadTime=" + mLoadTime;
                            newData = mVeraAccess.FetchJSONURL(cmd);
                        }
                        // Online, a missing status answer waits 300 s before the next poll.
                        if (newData == null)
                        {
                            if (ConciergeServer.sJsonFile != null)
                                mCmds.poll(300, TimeUnit.SECONDS); // offline: no Vera takes commands; Stop's wakeup ends the wait
                            else
                                Pause(300);
                            continue;
                        }
                        mStatusDataVersion = newData.getInt("DataVersion");
                        // A changed user data version makes the next pass reread user data instead
                        // of applying this status. Queued commands are still handled in both
                        // cases.
                        if (newData.getInt("UserData_DataVersion") != mDataVersion)
                        {
                            FetchUserData = true;
                        } else
                        {
                            ParseLuStatus(newData);
                        }
                        // This is the only place queued commands are sent, so they go out only
                        // between status polls.
                        ProcessUserCommands();
                    }

                } catch (Exception e)
                {
                    PersistLog.e(TAG, "run", e);
                    e.printStackTrace();
                    Pause(60); // as after a failed user data read
                }
            }
            PersistLog.i(TAG, "Run:Stop");
            // State is saved and the entry removed only after the loop ends, and that removal is
            // what Stop and the watchdog wait for.
            VeraDatabase.Save(VeraService.this, mConnection);
            CSProperties.setStringProperty(mConnection + "-DataVersion", "" + mDataVersion);
            CSProperties.setStringProperty(mConnection + "-StatusDataVersion", "" + mStatusDataVersion);
            CSProperties.setStringProperty(mConnection + "-LoadTime", "" + mLoadTime);
            if (sVeraChannels != null)
                sVeraChannels.remove(mConnection);
        }

        /**
         * Got a DataVersion change notification. Need to update the data store with the new info
         */
        private void ProcessUserData(JSONObject newData)
        {
            PersistLog.i(TAG, "ProcessUserData:" + mConnection);
            // Both versions are reset to 0 and set only when the answer has LoadTime. Without it,
            // mDataVersion stays 0 and the next pass reads user data again. For example,
            // DataVersion 512 with LoadTime 90 gives both versions 512 and load time 90.
            mDataVersion = 0;
            mStatusDataVersion = 0;
            if (newData.has("LoadTime"))
            {
                mDataVersion = mStatusDataVersion = newData.getInt("DataVersion");
                mLoadTime = newData.getInt("LoadTime");
            }
            // The data is stored under the access's last connection address, and the versions are
            // persisted at once so Init can restore them after a restart.
            VeraDatabase.New(mVeraAccess.LastConnection(), mConnection, newData);
            CSProperties.setStringProperty(mConnection + "-DataVersion", "" + mDataVersion);
            CSProperties.setStringProperty(mConnection + "-StatusDataVersion", "" + mStatusDataVersion);
            CSProperties.setStringProperty(mConnection + "-LoadTime", "" + mLoadTime);
            if (ConciergeServer.sJsonFile == null)
            {
                VeraSoftwareUpgrade vu = new VeraSoftwareUpgrade(mConnection);
                vu.Upgrade(newData); // check if upgrade is required.
            }
        }

        /**
         * Got a non DataVersion change notification. Need to check the updates and update data store
         */
        private boolean ParseLuStatus(JSONObject o)
        {
            // Returns whether VeraDatabase.Update reported a nonzero count for the devices array.
            // An answer without devices counts as 0.
            int cnt = 0;
            if (o.has("devices"))
            {
                JSONArray devs = o.getJSONArray("devices");
                if (devs != null)
                {
                    cnt = VeraDatabase.Update(mVeraAccess.LastConnection(), mConnection, devs);
                }
            }
            PersistLog.v(TAG, "ParseLuStatus:" + cnt);
            if (cnt != 0)
            {
                return true;
            }
            return false;
        }

        /**
         * Process user commands, waiting up to mSleepInterval seconds for each one.
         */
        private void ProcessUserCommands() throws InterruptedException
        {
            // Each pass polls once. A command or wakeup resets the wait to 1 s and polls again,
            // while a timeout ends the loop. Doubling stops once the wait exceeds 128 s, so waits
            // go 1, 2, 4 … 128, 256 and then stay at 256 s.
            while (true)
            {
                String cmd = mCmds.poll(mSleepInterval, TimeUnit.SECONDS);
                if (cmd != null)
                {
                    mSleepInterval = 1; // process the next user command immediately
                    if (cmd.length() > 0)
                    {
                        PersistLog.v(TAG, "Cmds:" + cmd);
                        // The command is appended after id= unchanged, and its answer is not
                        // checked.
                        mVeraAccess.FetchJSONURL("/port_3480/data_request?output_format=json&id=" + cmd);
                    } else
                    {
                        PersistLog.v(TAG, "Wakeup");
                    }
                } else
                { // time out
                    if (mSleepInterval <= (8 * 16))
                        mSleepInterval *= 2; // back off
                }
                if (cmd == null)
                    break; // no more commands
                // process the next user command immediately
            } // Read user commands
        }

        // Waits the given seconds, or less when the channel is told to stop
        private void Pause(int seconds)
        {
            try
            {
                // Sleeps in 1 s steps and rechecks the stop flag each time, so a stop ends the
                // pause within about a second. An interrupt ends it at once.
                for (int i = 0; i < seconds && !mStopChannelIO; i++)
                    Thread.sleep(1000);
            } catch (InterruptedException e)
            {
            }
        }

        public void SendCmd(String cmd)
        {
            // While the channel runs, any command is queued. After a stop only the empty wakeup
            // gets through, so Stop can still wake the thread.
            if ((mStopChannelIO == false) || ((cmd != null) && (cmd.length() == 0)))
            {
                try
                {
                    mCmds.put(cmd);
                } catch (InterruptedException e)
                {
                    PersistLog.e(TAG, "SendCmd", e);
                }
            }
        }

        /**
         * Return true if there are commands to send to Vera.
         */
        public boolean CmdsToSend()
        {
            // Reports false after a stop even if commands are still queued.
            if (mStopChannelIO || mCmds.isEmpty())
                return false;
            return true;
        }
    }

    /**
     * Wakes every channel: the wakeup resets its wait to 1 s, so its next status poll follows
     * about a second later.
     */
    public static void Poke()
    {
        for (String k : sVeraChannels.keySet())
        {
            // Looking each key up again tolerates channels removing themselves during the loop,
            // since ConcurrentHashMap iteration does not throw on concurrent removal.
            VeraChannel vc = sVeraChannels.get(k);
            if (vc != null) // ended meanwhile
                vc.SendCmd("");
        }
    }
}
