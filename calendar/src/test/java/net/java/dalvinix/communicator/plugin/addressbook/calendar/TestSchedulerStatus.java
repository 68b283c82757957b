/*
 * Each test builds a CalendarItemScheduler subclass whose getGlobalStatusService returns
 * calls::add, so every setInMeeting argument is recorded. After scheduleTasks it waits for the
 * timer tasks to run, then compares the recorded sequence.
 */
package net.java.dalvinix.communicator.plugin.addressbook.calendar;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;

import org.junit.Assert;
import org.junit.Test;

public class TestSchedulerStatus
{
    /** a meeting that began a minute ago and ends in 100 ms */
    private static String statusCalls(boolean left, BusyStatusEnum status)
        throws InterruptedException
    {
        // Vector is synchronized, because the timer thread adds entries while the test thread
        // later reads them.
        final List<Boolean> calls = new Vector<>();
        long now = System.currentTimeMillis();
        // The meeting started a minute ago and ends 100 ms from now, so the start is already past
        // and the end task comes due almost at once.
        ParsedOutlookMeeting meeting = new ParsedOutlookMeeting(new Date(now - 60000));
        CalendarItemScheduler scheduler = new CalendarItemScheduler(
            meeting.getStartDate(), new Date(now + 100), meeting, status)
        {
            @Override
            GlobalStatusService getGlobalStatusService()
            {
                return calls::add;
            }
        };
        meeting.markAsLeft(left);
        scheduler.scheduleTasks();
        // One second is well past the 100 ms end, so both tasks have had time to run.
        Thread.sleep(1000);
        return calls.toString();
    }

    @Test
    public void testInMeetingFromStartToEnd() throws InterruptedException
    {
        // Only a meeting that is BUSY and not left gives true and then false. A left meeting or a
        // FREE one gives no calls.
        Assert.assertEquals("[true, false]", statusCalls(false, BusyStatusEnum.BUSY));
        Assert.assertEquals("[]", statusCalls(true, BusyStatusEnum.BUSY));
        Assert.assertEquals("[]", statusCalls(false, BusyStatusEnum.FREE));
    }

    /** with no GlobalStatusService a task does nothing and the timer goes on */
    @Test
    public void testNoStatusService() throws InterruptedException
    {
        // The one-argument constructor without an override uses the scheduler's own
        // getGlobalStatusService.
        new CalendarItemScheduler(new ParsedOutlookMeeting(new Date()))
            .scheduleTasks();
        Thread.sleep(200);
        // The 200 ms wait lets the first scheduler's tasks run; a second scheduler must still
        // record both calls afterwards.
        Assert.assertEquals("[true, false]", statusCalls(false, BusyStatusEnum.BUSY));
    }
}
