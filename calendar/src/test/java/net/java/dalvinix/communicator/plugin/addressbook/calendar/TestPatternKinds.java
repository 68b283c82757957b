/*
 * Each test turns a hex string into bytes with ParsedOutlookMeeting.hexStringToByteArray and
 * builds a RecurringPattern for Europe/London with BUSY status. It fixes the clock by overriding
 * getDate, then asks for the next occurrence. The result is compared as a start time in epoch
 * milliseconds, or as null when the series has no occurrence left.
 */
package net.java.dalvinix.communicator.plugin.addressbook.calendar;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

/** Patterns that TestRecurringPattern's vectors lack; now is 10:30 GMT, 10 Dec 2014. */
public class TestPatternKinds
{
    /**
     * Returns a boxed Long so that null can stand for no next occurrence and assertNull can check
     * it.
     */
    private static Long next(String hex)
    {
        CalendarItemScheduler next = new RecurringPattern(
            ParsedOutlookMeeting.hexStringToByteArray(hex), null,
            TimeZone.getTimeZone("Europe/London"), BusyStatusEnum.BUSY)
        {
            // Overriding getDate pins "now" to one instant, so the result does not depend on when
            // the test runs.
            @Override
            protected Date getDate()
            {
                return new Date(1418207454742L);
            }
        }.next();
        return (next == null) ? null : next.getStartDate().getTime();
    }

    @Test
    public void testMonthEnd()
    {
        // The (Long) cast makes this call use assertEquals(Object, Object). With a bare long and a
        // Long argument, that overload and assertEquals(long, long) both need boxing, so the call
        // would be ambiguous.
        Assert.assertEquals((Long) 1420016400000L, next(
            "043004300C20040000000000000001000000000000001F000000232000000A00000000000000000000000000000040C8F90CDF80E95A06300000093000001C0200005802000000000000000000000000"));
    }

    @Test
    public void testDay31InShortMonths()
    {
        // Expects the same start time as testMonthEnd, although the pattern bytes differ.
        Assert.assertEquals((Long) 1420016400000L, next(
            "043004300C20020000000000000001000000000000001F000000232000000A0000000000000000000000000000002071F80CDF80E95A06300000093000001C0200005802000000000000000000000000"));
    }

    @Test
    public void testLastWeekdayOfMonth()
    {
        Assert.assertEquals((Long) 1420016400000L, next(
            "043004300C20030000000000000001000000000000003E00000005000000232000000A000000000000000000000000000000801FF90CDF80E95A06300000093000001C0200005802000000000000000000000000"));
    }

    @Test
    public void testEndAfterOccurrenceCount()
    {
        // Null means the pattern yields no occurrence after the fixed now.
        Assert.assertNull(next(
            "043004300A200000000000000000A005000000000000222000000300000000000000000000000000000040F5F90CDF80E95A06300000093000001C0200005802000000000000000000000000"));
    }

    @Test
    public void testSecondExceptionAfterSubjectAndLocation()
    {
        Assert.assertEquals((Long) 1418310000000L, next(
            "043004300B200100000000000000010000000000000002000000232000000A0000000100000002000000C057F90CA01CFA0C02000000605DF90C2006FA0C6030F90CDF80E95A063000000930000048030000840300000200A860F90CE460F90CC057F90C110005000400506C616E07000600526F6F6D2034A409FA0CE009FA0CA01CFA0C00000000000000000000"));
    }
}
