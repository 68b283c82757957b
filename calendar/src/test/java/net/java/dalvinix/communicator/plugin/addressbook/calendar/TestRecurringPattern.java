/*
 * Tests two things: how OutlookUtils turns time-zone text into a TimeZone, and how
 * RecurringPattern finds the next occurrence from raw recurrence-pattern bytes. Each occurrence
 * test passes a hex string, the expected next end and start, and a creation zone ID to
 * performNextTest. That helper builds a MockRecurringPattern from the bytes, calls next() once and
 * checks the returned CalendarItemScheduler, or checks that none came back. The mock pins "now" to
 * one fixed instant through getCalendar and getDate, so the expected epoch values stay valid
 * whenever the suite runs. The zone tests cover three cases: names that should map to a named
 * region, offsets that should map to the first Java zone with that raw offset, and inputs that
 * should fall back to the JVM default zone.
 */
package net.java.dalvinix.communicator.plugin.addressbook.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.plugin.addressbook.AddressBookProtocolActivator;
import net.java.dalvinix.communicator.plugin.addressbook.OutlookUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;

import org.junit.Assert;
import org.junit.Test;

public class TestRecurringPattern
{
    /**
     * Takes the expected end before the expected start; swapping them at a call site makes the
     * equality checks fail. Passing null for both states that the pattern must yield no further
     * occurrence at the pinned instant.
     */
    private void performNextTest(
        String recurrencePatternHex, Date expectedNextEnd,
        Date expectedNextStart, String creationTimezone)
    {
        // The bytes handed to the pattern are whatever ParsedOutlookMeeting.hexStringToByteArray
        // builds from the hex text, so each test's expectations depend on that helper as well as
        // on RecurringPattern.
        byte[] data =
            ParsedOutlookMeeting.hexStringToByteArray(recurrencePatternHex);
        RecurringPattern pattern = new MockRecurringPattern(data,
            TimeZone.getTimeZone(creationTimezone));
        // Only the first result of next() is checked, so a test says nothing about any later
        // occurrence.
        CalendarItemScheduler next = pattern.next();
        // The branch is chosen by the actual result, not the expected one. A non-null result with
        // null expectations still fails, because assertEquals of a Date against null is unequal.
        if(next != null)
        {
            Assert.assertEquals(next.getStartDate(), expectedNextStart);
            Assert.assertEquals(next.getEndDate(), expectedNextEnd);
            // Adds a sanity check on the returned scheduler itself: an occurrence with equal or
            // inverted bounds fails here, separate from the values supplied by the caller.
            Assert.assertTrue(
                next.getStartDate().before(next.getEndDate()));
        } else {
            // Both expectations must be null when next() returns null, so a test cannot expect
            // only one bound to be missing.
            Assert.assertNull(expectedNextStart);
            Assert.assertNull(expectedNextEnd);
        }
    }

    @Test
    public void testParseRecognizedMicrosoftTimezones()
    {
        // Windows-style standard names must resolve to one specific region ID, not just to a zone
        // with a matching offset. Two of them contain "Pacific", so "Pacific SA" and "(Mexico)"
        // must be told apart from plain "Pacific Standard Time".
        Assert.assertEquals(TimeZone.getTimeZone("America/Regina"),
            OutlookUtils.parseMicrosoftTimezone("Canada Central Standard Time"));
        Assert.assertEquals(TimeZone.getTimeZone("Atlantic/Cape_Verde"),
            OutlookUtils.parseMicrosoftTimezone("Cape Verde Standard Time"));
        Assert.assertEquals(TimeZone.getTimeZone("Asia/Pyongyang"),
            OutlookUtils.parseMicrosoftTimezone("North Korea Standard Time"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Santiago"),
            OutlookUtils.parseMicrosoftTimezone("Pacific SA Standard Time"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Tijuana"),
            OutlookUtils.parseMicrosoftTimezone("Pacific Standard Time (Mexico)"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Los_Angeles"),
            OutlookUtils.parseMicrosoftTimezone("Pacific Standard Time"));

        // Input that is already a Java region ID must come back as that same zone.
        Assert.assertEquals(TimeZone.getTimeZone("America/Regina"),
            OutlookUtils.parseMicrosoftTimezone("America/Regina"));
        Assert.assertEquals(TimeZone.getTimeZone("Atlantic/Cape_Verde"),
            OutlookUtils.parseMicrosoftTimezone("Atlantic/Cape_Verde"));
        Assert.assertEquals(TimeZone.getTimeZone("Asia/Pyongyang"),
            OutlookUtils.parseMicrosoftTimezone("Asia/Pyongyang"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Santiago"),
            OutlookUtils.parseMicrosoftTimezone("America/Santiago"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Tijuana"),
            OutlookUtils.parseMicrosoftTimezone("America/Tijuana"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Los_Angeles"),
            OutlookUtils.parseMicrosoftTimezone("America/Los_Angeles"));


        // Display strings that carry an offset prefix and a place name must resolve by the place
        // name, for example "(GMT -06:00) Saskatchewan" to America/Regina rather than to some
        // other zone at minus six hours.
        Assert.assertEquals(TimeZone.getTimeZone("America/Regina"),
            OutlookUtils.parseMicrosoftTimezone("(GMT -06:00) Saskatchewan"));
        Assert.assertEquals(TimeZone.getTimeZone("Atlantic/Cape_Verde"),
            OutlookUtils.parseMicrosoftTimezone("(GMT -01:00) Cabo Verde Is."));
        Assert.assertEquals(TimeZone.getTimeZone("Asia/Pyongyang"),
            OutlookUtils.parseMicrosoftTimezone("(GMT +08:30) Pyongyang"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Santiago"),
            OutlookUtils.parseMicrosoftTimezone("(GMT -04:00) Santiago"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Tijuana"),
            OutlookUtils.parseMicrosoftTimezone("(GMT -08:00) Baja California"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Los_Angeles"),
            OutlookUtils
                .parseMicrosoftTimezone("(GMT -08:00) Pacific Time (US & Canada)"));

        Assert.assertEquals(TimeZone.getTimeZone("America/Denver"),
            OutlookUtils.parseMicrosoftTimezone("Mountain Standard Time"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Chicago"),
            OutlookUtils.parseMicrosoftTimezone("Central Standard Time"));
        Assert.assertEquals(TimeZone.getTimeZone("America/New_York"),
            OutlookUtils.parseMicrosoftTimezone("Eastern Standard Time"));

        Assert.assertEquals(TimeZone.getTimeZone("America/Los_Angeles"),
            OutlookUtils.parseMicrosoftTimezone("Pacific Standard Time"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Halifax"),
            OutlookUtils.parseMicrosoftTimezone("Atlantic Standard Time"));
        // "Greenwich Mean Time" must give Europe/London, a zone with summer time, not a fixed
        // zero-offset zone; changing this would move summer meetings by an hour.
        Assert.assertEquals(TimeZone.getTimeZone("Europe/London"),
            OutlookUtils.parseMicrosoftTimezone("Greenwich Mean Time"));
        Assert.assertEquals(TimeZone.getTimeZone("Asia/Singapore"),
            OutlookUtils.parseMicrosoftTimezone("Singapore Time"));
        Assert.assertEquals(TimeZone.getTimeZone("Europe/Warsaw"),
            OutlookUtils.parseMicrosoftTimezone("Central European Time"));
        // Java-style long names such as "Eastern European Time" are accepted as well, and this one
        // must map to Europe/Minsk.
        Assert.assertEquals(TimeZone.getTimeZone("Europe/Minsk"),
            OutlookUtils.parseMicrosoftTimezone("Eastern European Time"));

        // The parenthesised qualifier is the only part that separates Sydney from Brisbane, so
        // matching must not stop at the shared leading text.
        Assert.assertEquals(TimeZone.getTimeZone("Australia/Sydney"),
            OutlookUtils.parseMicrosoftTimezone(
                "Australian Eastern Standard Time (New South Wales)"));
        Assert.assertEquals(TimeZone.getTimeZone("Australia/Brisbane"),
                OutlookUtils.parseMicrosoftTimezone(
                    "Australian Eastern Standard Time (Queensland)"));

        Assert.assertEquals(TimeZone.getTimeZone("Africa/Khartoum"),
            OutlookUtils.parseMicrosoftTimezone("Sudan Standard Time"));
        // No space between "GMT" and the sign is accepted in the display-string form too.
        Assert.assertEquals(TimeZone.getTimeZone("Africa/Khartoum"),
            OutlookUtils.parseMicrosoftTimezone("(GMT+02:00) Khartoum"));

        // The same place name is checked with two different offsets, and both must give
        // America/Grand_Turk, so the place name decides the result over the stated offset.
        Assert.assertEquals(TimeZone.getTimeZone("America/Grand_Turk"),
            OutlookUtils
                .parseMicrosoftTimezone("(UTC-04:00) Turks and Caicos"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Grand_Turk"),
            OutlookUtils
                .parseMicrosoftTimezone("(UTC-05:00) Turks and Caicos"));

        Assert.assertEquals(TimeZone.getTimeZone("America/Anchorage"),
            OutlookUtils.parseMicrosoftTimezone("Alaska Standard Time"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Buenos_Aires"),
            OutlookUtils.parseMicrosoftTimezone("Argentine Time"));
        Assert.assertEquals(TimeZone.getTimeZone("Australia/Sydney"),
            OutlookUtils.parseMicrosoftTimezone(
                "Australian Eastern Standard Time (New South Wales)"));
        Assert.assertEquals(TimeZone.getTimeZone("Australia/Brisbane"),
            OutlookUtils.parseMicrosoftTimezone(
                "Australian Eastern Standard Time (Queensland)"));
        Assert.assertEquals(TimeZone.getTimeZone("America/La_Paz"),
            OutlookUtils.parseMicrosoftTimezone("Bolivia Time"));
        Assert.assertEquals(TimeZone.getTimeZone("Europe/Warsaw"),
            OutlookUtils.parseMicrosoftTimezone("Central European Time"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Bogota"),
            OutlookUtils.parseMicrosoftTimezone("Colombia Time"));
        Assert.assertEquals(TimeZone.getTimeZone("Asia/Bangkok"),
            OutlookUtils.parseMicrosoftTimezone("Indochina Time"));
        Assert.assertEquals(TimeZone.getTimeZone("Asia/Singapore"),
            OutlookUtils.parseMicrosoftTimezone("Singapore Time"));
        Assert.assertEquals(TimeZone.getTimeZone("America/Caracas"),
            OutlookUtils.parseMicrosoftTimezone("Venezuela Time"));
    }

    @Test
    public void testParseUnrecognizedMicrosoftTimezones()
    {
        // JMockit replaces the activator's getAnalyticsService for the length of this test. Any
        // code reaching it gets an empty AnalyticsService mock instance instead of needing a
        // running activator. The ordinary MockUp lifetime ends it after the test.
        new MockUp<AddressBookProtocolActivator>()
        {
            @Mock
            AnalyticsService getAnalyticsService()
            {
                return new MockUp<AnalyticsService>()
                {

                }.getMockInstance();
            }
        };

        // For text that names no known place, the expected zone is the first ID that
        // TimeZone.getAvailableIDs lists for the parsed raw offset in milliseconds. The parser
        // must pick that same first entry, and a "+00:00" offset gives the first ID at offset 0.
        Assert.assertEquals(
            TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]),
            OutlookUtils.parseMicrosoftTimezone("(UTC+00:00)"));
        Assert.assertEquals(
            TimeZone.getTimeZone(TimeZone.getAvailableIDs(-6 * 60 * 60 * 1000)[0]),
            OutlookUtils.parseMicrosoftTimezone("(GMT -06:00)"));
        // The offset may sit inside other words, and a prefix without parentheses ("UTC-01:00")
        // still counts: -60 * 60 * 1000 = -3,600,000 ms.
        Assert.assertEquals(
            TimeZone.getTimeZone(TimeZone.getAvailableIDs(-60 * 60 * 1000)[0]),
            OutlookUtils.parseMicrosoftTimezone("Hi UTC-01:00 there"));
        // Spaces around the sign and a single-digit hour are allowed: "UTC + 2:00" gives 2 * 60 *
        // 60 * 1000 = 7,200,000 ms.
        Assert.assertEquals(
            TimeZone.getTimeZone(TimeZone.getAvailableIDs(2 * 60 * 60 * 1000)[0]),
            OutlookUtils.parseMicrosoftTimezone("No UTC + 2:00 scooby"));
        // Minutes are kept, not dropped: "+  05:45" gives (5 * 60 + 45) * 60 * 1000 = 345 * 60,000
        // = 20,700,000 ms.
        Assert.assertEquals(TimeZone.getTimeZone(
            TimeZone.getAvailableIDs((5 * 60 + 45) * 60 * 1000)[0]),
            OutlookUtils.parseMicrosoftTimezone("Out of UTC +  05:45 cheese"));
        // The prefix is matched regardless of case ("GmT"), and stray brackets or punctuation
        // before it do not stop the parse; minus two hours is -7,200,000 ms.
        Assert.assertEquals(
            TimeZone.getTimeZone(TimeZone.getAvailableIDs(-2 * 60 * 60 * 1000)[0]),
            OutlookUtils.parseMicrosoftTimezone(
                "((!GmT -  02:00 reboot universe)"));
        Assert.assertEquals(
            TimeZone.getTimeZone(TimeZone.getAvailableIDs(11 * 60 * 60 * 1000)[0]),
            OutlookUtils.parseMicrosoftTimezone("(UTC+11:00)"));
        // From here on, text that must not give an offset zone falls back to
        // TimeZone.getDefault(). This one has digits but no offset prefix.
        Assert.assertEquals(TimeZone.getDefault(),
            OutlookUtils.parseMicrosoftTimezone("Microsoft 2014"));
        // A minutes field of 60 is rejected outright rather than rolled over into an hour.
        Assert.assertEquals(TimeZone.getDefault(),
            OutlookUtils.parseMicrosoftTimezone("GMT-00:60"));
        // Only the exact prefixes are accepted, so "UCT" does not count as "UTC".
        Assert.assertEquals(TimeZone.getDefault(),
            OutlookUtils.parseMicrosoftTimezone("UCT+02:00"));
        // A string of non-ASCII characters must also fall back to the default zone rather than
        // throw.
        Assert.assertEquals(TimeZone.getDefault(),
            OutlookUtils.parseMicrosoftTimezone("\u0234\u0235\u0226\u0b57\u01b2X"));

        // Null, the empty string and the literal text "null" are each expected to give the default
        // zone, so callers can pass a missing property straight through.
        Assert.assertEquals(TimeZone.getDefault(),
            OutlookUtils.parseMicrosoftTimezone(null));
        Assert.assertEquals(TimeZone.getDefault(),
            OutlookUtils.parseMicrosoftTimezone(""));
        Assert.assertEquals(TimeZone.getDefault(),
            OutlookUtils.parseMicrosoftTimezone("null"));
        // A well-formed offset of minus one and a half hours is still expected to give the default
        // zone, not an offset zone.
        Assert.assertEquals(TimeZone.getDefault(),
            OutlookUtils.parseMicrosoftTimezone("(UTC-01:30)"));
    }

    @Test
    public void testDailyAt10()
    {
        // The expected occurrence runs 1,800,000 ms, thirty minutes, and starts 84,545,258 ms
        // after DATE_TODAY, less than a day later. The same pair of values is reused by several
        // tests below.
        performNextTest(
            "043004300A200000000000000000A005000000000000232000000A0000000000000000000000000000008000FA0CDF80E95A0630000009300000580200007602000000000000000000000000",
            new Date(1418293800000L), new Date(1418292000000L),
            "Europe/London");
    }

    @Test
    public void testDailyAt10ButOnlyOnce()
    {
        // Both expectations are null, so next() must find nothing after the pinned instant for
        // this pattern.
        performNextTest(
            "043004300A200000000000000000A00500000000000022200000010000000000000000000000000000008000FA0C8000FA0C063000000930000058020000760200000000000000000000000000000000",
            null, null, "Europe/London");
    }

    @Test
    public void testEveryWeekDayAt10()
    {
        performNextTest(
            "043004300A2001000000C021000001000000000000003E000000232000000A0000000000000000000000000000008000FA0CDF80E95A0630000009300000580200007602000000000000000000000000",
            new Date(1418293800000L), new Date(1418292000000L),
            "Europe/London");
    }

    @Test
    public void testEveryWednesdayAt10()
    {
        // 1418810400000 is exactly 604,800,000 ms, one week, after 1418205600000, and DATE_TODAY
        // is 1,854,742 ms past that instant. A half-hour slot at 1418205600000 would already have
        // ended 54,742 ms before "now", which is why the expected result is a week later.
        performNextTest(
            "043004300B2001000000C0210000010000000000000008000000232000000A0000000000000000000000000000008000FA0CDF80E95A0630000009300000580200007602000000000000000000000000",
            new Date(1418812200000L), new Date(1418810400000L),
            "Europe/London");
    }

    @Test
    public void testEveryThursdayAt10()
    {
        performNextTest(
            "043004300B2001000000000000000100000000000000100000002220000064000000010000000000000000000000C02DF60CE067050D0630000009300000580200007602000000000000",
            new Date(1418293800000L), new Date(1418292000000L),
            "Europe/London");
    }

    @Test
    public void testEveryThursdayButEveryOtherWeek()
    {
        // The expected start is 604,800,000 ms, one week, later than the one in
        // testEveryThursdayAt10, so the pattern must skip a whole week.
        performNextTest(
            "043004300B2001000000602700000200000000000000100000002220000064000000010000000000000000000000C02DF60C00A2140D0630000009300000580200007602000000000000000000000000",
            new Date(1418898600000L), new Date(1418896800000L),
            "Europe/London");
    }

    @Test
    public void testEveryThursdayButMissingOneWeek()
    {
        // Expects the same start as the every-other-week test, 1418896800000, with a different
        // pattern, so the earlier week must be skipped here too.
        performNextTest(
            "043004300B2001000000C0210000010000000000000010000000232000000A00000000000000010000002006FA0C000000002006FA0CDF80E95A0630000009300000580200007602000000000000000000000000",
            new Date(1418898600000L), new Date(1418896800000L),
            "Europe/London");
    }

    @Test
    public void testEveryWednesdayAndThursday()
    {
        performNextTest(
            "043004300B2001000000C0210000010000000000000018000000232000000A0000000000000000000000000000008000FA0CDF80E95A0630000009300000580200007602000000000000000000000000",
            new Date(1418293800000L), new Date(1418292000000L),
            "Europe/London");
    }

    @Test
    public void testMonthlyMeetingFirstMondayOfEachMonthWithFirstInstancePreviousMonthWithExceptionNotAffectingNextInstance()
    {
        // A next start 2,240,945,258 ms after DATE_TODAY, about twenty-six days, means next() has
        // to cross into a later month. This pattern's bytes are much longer than the others and
        // carry trailing text.
        performNextTest(
            "043004300C20030000000000000001000000000000000200000001000000232000000A00000000000000010000006030F90C010000006030F90C6030F90CDF80E95A06300000093000001C0200003A02000001007C32F90C9A32F90C7C32F90CAD024C004B004D61696C20746F205345732026204163636F756E74206D616E6167657273206F6E20536572766963652044656C697665727920506C616E7320666F722027747970652D6127206465616C731E000000010000000200000000000000000000000400000000000000000000007C32F90C9A32F90C7C32F90C4B004D00610069006C00200074006F0020005300450073002000260020004100630063006F0075006E00740020006D0061006E006100670065007200730020006F006E00200053006500720076006900630065002000440065006C0069007600650072007900200050006C0061006E007300200066006F0072002000270074007900700065002D006100270020006400650061006C0073000000000000000000",
            new Date(1420450200000L), new Date(1420448400000L),
            "Europe/London");
    }

    @Test
    public void testSecondTuesdayOfEachMonth()
    {
        performNextTest(
            "043004300C20030000000000000001000000000000000400000002000000232000000A00000000000000000000000000000000FBF70CDF80E95A06300000093000001C0200003A02000000000000000000000000",
            new Date(1421141400000L), new Date(1421139600000L),
            "Europe/London");
    }

    @Test
    public void testLastMondayOfEveryMonth()
    {
        // Another monthly case: the expected start 1419843600000 is 1,636,145,258 ms after
        // DATE_TODAY.
        performNextTest(
            "043004300C200300000060AE000002000000000000000200000005000000232000000A000000000000000000000000000000A0A6F70CDF80E95A06300000093000001C0200003A02000000000000000000000000",
            new Date(1419845400000L), new Date(1419843600000L),
            "Europe/London");
    }

    @Test
    public void testFourthEachMonthNotOcurredYet()
    {
        // The expected occurrence lies after DATE_TODAY in the same month: 1418731200000 minus
        // 1418207454742 is 523,745,258 ms, about six days.
        performNextTest(
            "043004300C200200000000000000010000000000000010000000222000000A0000000000000000000000000000004022FA0C8027000D0630000009300000D0020000EE02000000000000000000000000",
            new Date(1418733000000L), new Date(1418731200000L),
            "Europe/London");
    }

    @Test
    public void testEveryThursdayNotOcurredYet()
    {
        performNextTest(
            "043004300B200100000000000000010000000000000010000000222000000A0000000100000000000000000000002006FA0C8068FB0C0630000009300000580200007602000000000000000000000000",
            new Date(1418293800000L), new Date(1418292000000L),
            "Europe/London");
    }

    @Test
    public void testEveryWeekdayNotOccurredYet()
    {
        // Expects a start 3,600,000 ms, one hour, later than the at-ten tests' 1418292000000 with
        // a different pattern, so the start time comes from the bytes and not from a fixed
        // default.
        performNextTest(
            "043004300A2001000000C021000001000000000000003E000000222000000A0000000000000000000000000000002006FA0C404FFA0C063000000930000094020000B202000000000000000000000000",
            new Date(1418297400000L), new Date(1418295600000L),
            "Europe/London");
    }

    @Test
    public void testEveryDayNotOcurredYet()
    {
        // The expected start is 7,200,000 ms, two hours, after 1418292000000.
        performNextTest(
            "043004300A200000000000000000A005000000000000222000000A0000000000000000000000000000002006FA0CC038FA0C0630000009300000D0020000EE02000000000000000000000000",
            new Date(1418301000000L), new Date(1418299200000L),
            "Europe/London");
    }

    @Test
    public void testEveryThursdayFridayNotOcurredYet()
    {
        // Here the expected start is 18,000,000 ms, five hours, after 1418292000000.
        performNextTest(
            "043004300B200100000000000000010000000000000030000000222000000A0000000100000000000000000000002006FA0C40A9FA0C063000000930000084030000A203000000000000000000000000",
            new Date(1418311800000L), new Date(1418310000000L),
            "Europe/London");
    }

    @Test
    public void testCentralTimeWeeklyMeetingWithTwoDeletionsAndException()
    {
        // The creation zone is America/Chicago, and the expected span is 1,440,000 ms, twenty-four
        // minutes, not the thirty minutes used by most other tests.
        performNextTest(
            "043004300B200100000000000000010000000000000020000000222000000A0000000100000004000000200B040D8032040DE059040D4081040D010000004081040D200B040D806D050D0630000009300000A7020000BF0200000100F283040D0A84040DE783040D000000000000040000000000000000000000000000000000000000000000",
            new Date(1459529640000L), new Date(1459528200000L),
            "America/Chicago");
    }

    @Test
    public void testCentralTimeDailyMeetingAt2pmPriorToUkUsDstBoundary()
    {
        // Because the expected starts here lie years after DATE_TODAY, the pattern's own start,
        // not the pinned "now", decides the result, and the creation zone decides the UTC instant.
        performNextTest(
            "043004300A200000000000000000A005000000000000222000000A000000000000000000000000000000200B040DC03D040D0630000009300000480300006603000000000000000000000000",
            new Date(1457728200000L), new Date(1457726400000L),
            "America/Chicago");
    }

    @Test
    public void testCentralTimeDailyMeetingAt2pmWithTwoDeletionsBetweenUsAndUkDstBoundary()
    {
        performNextTest(
            "043004300A200000000000000000A005000000000000222000000A0000000000000002000000200B040DC010040D00000000200B040DC03D040D06300000093000004803000066030000000000000000000000002614040D0814040D2A000500000000000000000000000000000004000000000000000000000000000000",
            new Date(1457897400000L), new Date(1457895600000L),
            "America/Chicago");
    }

    @Test
    public void testCentralTimeWeeklyMeetingAt2pmBetweenUsAndUkDstBoundary()
    {
        performNextTest(
            "043004300B200100000000000000010000000000000010000000232000000A0000000100000000000000000000008005040DDF80E95A0630000009300000760200009402000000000000000000000000",
            new Date(1457629200000L), new Date(1457627400000L),
            "America/Chicago");
    }

    @Test
    public void testCentralTimeWeeklyMeetingAt1030WithDeletionBetweenUsAndUkDstBoundary()
    {
        // 1458228600000 is 601,200,000 ms after the previous test's 1457627400000: one week less
        // 3,600,000 ms. The UTC gap between the two expectations is therefore not a whole number
        // of weeks.
        performNextTest(
            "043004300B200100000000000000010000000000000010000000232000000A00000001000000010000008005040D000000008005040DDF80E95A06300000093000007602000094020000000000000000000000001408040DF607040D2A000500000000000000000000000000000004000000000000000000000000000000",
            new Date(1458230400000L), new Date(1458228600000L),
            "America/Chicago");
    }

    @Test
    public void testMoscowMonthlyMeetingAt1630()
    {
        // Checks a zone other than London or the US zones; the expected occurrence lasts 1,800,000
        // ms.
        performNextTest(
            "043004300C200200000000000000010000000000000002000000222000000A00000000000000000000000000000080D8030D60E3090D0630000009300000DE030000FC03000000000000000000000000",
            new Date(1456927200000L), new Date(1456925400000L),
            "Europe/Moscow");
    }

    @Test
    public void testEasternBiMonthlyMeetingAt12On3rdFridayOfMonthBeforeUkUsDst()
    {
        performNextTest(
            "043004300C20030000000000000002000000000000002000000003000000222000000A00000000000000000000000000000020D0020DC0F60E0D0630000009300000D0020000EE0200000000000000000000000000000000",
            new Date(1452879000000L), new Date(1452877200000L),
            "America/New_York"
        );
    }

    @Test
    public void testEasternTimeBiMontlyMeetingAt12on3rdFridayWithDeletionBetweenUsAndUkDstBoundary()
    {
        // Expects 1458316800000, later than the 1452877200000 of the test above, with a pattern
        // whose bytes differ only in a few places.
        performNextTest(
            "043004300C20030000000000000002000000000000002000000003000000222000000A000000000000000100000020D0020D0000000020D0020DC0F60E0D0630000009300000D0020000EE02000000000000000000000000",
            new Date(1458318600000L), new Date(1458316800000L),
            "America/New_York");
    }

    @Test
    public void testEasternTimeBiMonthlyMeetingAt12on3rdFridayWithTwoDeletionsAfterUsUkBoundary()
    {
        // Expects 1463760000000, later again than the single-deletion case.
        performNextTest(
            "043004300C20030000000000000002000000000000002000000003000000222000000A000000000000000200000020D0020D8032040D0000000020D0020DC0F60E0D0630000009300000D0020000EE02000000000000000000000000",
            new Date(1463761800000L), new Date(1463760000000L),
            "America/New_York");
    }

    @Test
    public void testMelbourneTimeWeedayMeetingAt2030()
    {
        // Checks a southern-hemisphere zone; the span is 1,800,000 ms, from 1463394600000 to
        // 1463396400000.
        performNextTest(
            "043004300A2001000000C021000001000000000000003E000000222000000A000000000000000000000000000000607E050D40BC050D0630000009300000CE040000EC04000000000000000000000000",
            new Date(1463396400000L), new Date(1463394600000L),
            "Australia/Melbourne");
    }

    @Test
    public void testWeeklyOnMondaysLastHasHappenedButNotEndData()
    {
        // Expects no further occurrence at DATE_TODAY, so next() must return null for this
        // pattern.
        performNextTest(
            "043004300B2001000000000000000100000000000000020000002120000008000000010000000000000000000000A0E1F80CC00BFA0C06300000093000001C0200003A02000000000000000000000000",
            null, null, "Europe/London");
    }

    @Test
    public void testWeeklyOnWednesdaysLastHasFinished()
    {
        // Also expects null; these bytes differ from the previous test's only in the
        // second-to-last encoded value before the trailing fields.
        performNextTest(
            "043004300B2001000000000000000100000000000000020000002120000008000000010000000000000000000000A0E1F80CE0FAF90C06300000093000001C0200003A02000000000000000000000000",
            null, null, "Europe/London");
    }

    @Test
    public void testWeeklyOnWednesdaysNextIsLastOccurrence()
    {
        // The expected start is 3,545,258 ms, under an hour, after DATE_TODAY, so the occurrence
        // closest to "now" must still be returned.
        performNextTest(
            "043004300B200100000000000000010000000000000008000000212000000D0000000100000000000000000000000028F80C8000FA0C0630000009300000B2020000D002000000000000000000000000",
            new Date(1418212800000L), new Date(1418211000000L),
            "Europe/London");
    }

    @Test
    public void testGmtTimeReocurringMeetingEvery4Weeks()
    {
        // Uses the plain "GMT" zone ID, and the expected occurrence runs 3,600,000 ms, one hour,
        // from 1418310000000 to 1418313600000.
        performNextTest(
            "043004300B2001000000C04E0000040000000000000010000000232000000A00000001000000000000000000000020CBF80CDF80E95A063000000930000084030000C00300000000",
            new Date(1418313600000L), new Date(1418310000000L),
            "GMT");
    }

    /**
     * Subclass used only to pin the time source of RecurringPattern. Both overrides return
     * DATE_TODAY, so anything RecurringPattern computes from them in next() uses the same fixed
     * instant.
     */
    private static class MockRecurringPattern extends RecurringPattern
    {
        /**
         * 10:30 am GMT on Wed, 10 Dec 2014
         */
        final private static long DATE_TODAY = 1418207454742L;
        /**
         * Kept by the subclass so that getCalendar can build each calendar in the zone the pattern
         * was created with.
         */
        private TimeZone mCreationTimeZone;

        public MockRecurringPattern(byte[] data, TimeZone creationTZ)
        {
            // The second constructor argument is passed as null and the busy status is fixed at
            // BUSY for every test.
            super(data, null, creationTZ, BusyStatusEnum.BUSY);
            mCreationTimeZone = creationTZ;
        }

        @Override
        protected Calendar getCalendar()
        {
            // A new Calendar is built on each call, so a caller that changes fields on it cannot
            // affect the next call. Using the creation zone makes field-based steps, such as day
            // or hour arithmetic, follow that zone's local time and summer-time rules.
            Calendar cal = Calendar.getInstance(mCreationTimeZone);
            cal.setTimeInMillis(DATE_TODAY);
            return cal;
        }

        @Override
        protected Date getDate()
        {
            // Returns a new Date for the same instant on each call, matching getCalendar's time in
            // milliseconds.
            return new Date(DATE_TODAY);
        }
    }
}
