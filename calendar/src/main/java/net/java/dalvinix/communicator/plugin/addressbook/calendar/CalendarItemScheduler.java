package net.java.dalvinix.communicator.plugin.addressbook.calendar;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.plugin.addressbook.AddressBookProtocolActivator;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;

/**
 * One occurrence of a meeting: at its start it tells the GlobalStatusService
 * that the user is in a meeting, at its end that he is no longer, unless the
 * user has marked the meeting as left.
 */
public class CalendarItemScheduler
{
    /**
     * One daemon timer for all meetings, so it never keeps the JVM alive. All tasks run one after
     * another on its single thread.
     */
    private static final Timer sTimer =
        new Timer("CalendarItemScheduler", true);

    private final Date mStartDate;

    private final Date mEndDate;

    private final ParsedOutlookMeeting mMeeting;

    private final BusyStatusEnum mBusyStatus;

    private TimerTask mStartTask;

    private TimerTask mEndTask;

    /**
     * The meeting's own occurrence: it starts when the meeting does; its
     * end is not known.
     */
    public CalendarItemScheduler(ParsedOutlookMeeting meeting)
    {
        this(meeting.getStartDate(), null, meeting, BusyStatusEnum.BUSY);
    }

    public CalendarItemScheduler(Date startDate, Date endDate,
        ParsedOutlookMeeting meeting, BusyStatusEnum busyStatus)
    {
        mStartDate = startDate;
        mEndDate = endDate;
        mMeeting = meeting;
        mBusyStatus = busyStatus;
    }

    public Date getStartDate()
    {
        return mStartDate;
    }

    public Date getEndDate()
    {
        return mEndDate;
    }

    GlobalStatusService getGlobalStatusService()
    {
        return AddressBookProtocolActivator.getGlobalStatusService();
    }

    /**
     * (Re)schedules the tasks at the start and the end. A meeting whose start
     * has moved into the future is no longer marked as left.
     */
    public void scheduleTasks()
    {
        // A TimerTask cannot be scheduled twice. So the old tasks are cancelled and new ones made,
        // and a rescheduled occurrence never fires twice.
        if (mStartTask != null)
            mStartTask.cancel();
        if (mEndTask != null)
            mEndTask.cancel();

        if (getStartDate().after(new Date()))
            mMeeting.markAsLeft(false);

        mStartTask = statusTask(true);
        // A start already in the past runs the task at once.
        sTimer.schedule(mStartTask, getStartDate());
        // A null end schedules only the start task, so this scheduler never clears the status.
        if (getEndDate() != null)
        {
            mEndTask = statusTask(false);
            sTimer.schedule(mEndTask, getEndDate());
        }
    }

    private TimerTask statusTask(final boolean inMeeting)
    {
        return new TimerTask()
        {
            public void run()
            {
                GlobalStatusService status = getGlobalStatusService();
                // Checked when the task runs, not when it is scheduled. Marking the meeting as
                // left later still stops both tasks. FREE occurrences never touch the status.
                if (!mMeeting.isMarkedAsLeft()
                    && mBusyStatus != BusyStatusEnum.FREE && status != null)
                    status.setInMeeting(inMeeting);
            }
        };
    }
}
