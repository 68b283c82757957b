/*
 * Tests whether CalendarItemScheduler.scheduleTasks keeps or clears a meeting's left flag after
 * the meeting's start time moves. A subclass lets each test replace the start date after
 * construction and returns a skeleton global status service. Each test builds a meeting that
 * started ten minutes ago, links the scheduler to it, sets the flag, moves the start, reschedules
 * and checks the flag.
 */
package net.java.dalvinix.communicator.plugin.addressbook.calendar;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusServiceSkeleton;

import org.junit.Assert;
import org.junit.Test;

public class TestCalendarItemScheduler {

  private static GlobalStatusService sMockGlobalStatusService =
      new GlobalStatusServiceSkeleton();

  private static class MockCalendarItemScheduler extends CalendarItemScheduler {

    public Date settableStartDate = null;

    public MockCalendarItemScheduler(ParsedOutlookMeeting meeting) {
      super(meeting);
      // Starts equal to the meeting's own start, so getStartDate agrees with it until a test
      // overrides the field.
      settableStartDate = meeting.getStartDate();
    }

    @Override
    public Date getStartDate() {
      return settableStartDate;
    }

    @Override
    GlobalStatusService getGlobalStatusService() {
      return sMockGlobalStatusService;
    }
  }

  /**
   * The offset counts from now, not from the original start: 20 gives now plus 20 minutes, and a
   * negative value lies in the past.
   */
  private void runTest(long minutesSinceStart, boolean alreadyLeft,
      boolean expectMarkedAsLeft) {
    // current time
    long now = (new Date()).getTime();

    // schedule 10 minutes ago
    ParsedOutlookMeeting meeting = new ParsedOutlookMeeting(new Date(
        now - (10 * 60 * 1000)));

    MockCalendarItemScheduler scheduler = new MockCalendarItemScheduler(meeting);
    meeting.setItemTask(scheduler);

    meeting.markAsLeft(alreadyLeft);

    // reschedule, with specified offset in minutes from now
    scheduler.settableStartDate =
        new Date(now + (1000 * 60 * minutesSinceStart));
    scheduler.scheduleTasks();

    // check whether the meeting is marked as left as expected
    Assert.assertEquals(meeting.isMarkedAsLeft(), expectMarkedAsLeft);
  }

  @Test
  public void testLeftRescheduledToFuture() {
    // The flag is cleared only when the start moves into the future; the zero and negative offsets
    // below keep it.
    runTest(20, true, false);
  }

  @Test
  public void testLeftRescheduledToSameTime() {
    runTest(0, true, true);
  }

  @Test
  public void testLeftRescheduledToPast() {
    runTest(-5, true, true);
  }

  @Test
  public void testNotLeftRescheduledToPast() {
    // An unset flag stays unset wherever the start moves.
    runTest(-5, false, false);
  }

  @Test
  public void testNotLeftRescheduledToSameTime() {
    runTest(0, false, false);
  }

  @Test
  public void testNotLeftRescheduledToFuture() {
    runTest(20, false, false);
  }
}
