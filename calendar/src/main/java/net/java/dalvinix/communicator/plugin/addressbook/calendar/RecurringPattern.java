package net.java.dalvinix.communicator.plugin.addressbook.calendar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.chrono.ChronoLocalDate;
import java.time.chrono.Chronology;
import java.time.chrono.HijrahChronology;
import java.time.chrono.IsoChronology;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The recurrence of an Outlook meeting, read from its
 * AppointmentRecurrencePattern blob (little-endian; times are minutes since
 * 1601-01-01 on the wall clock of the meeting's time zone).
 */
public class RecurringPattern
{
    private static final int PATTERN_DAY = 0;
    private static final int PATTERN_WEEK = 1;
    private static final int PATTERN_MONTH = 2;
    private static final int PATTERN_MONTH_NTH = 3;
    private static final int PATTERN_MONTH_END = 4;
    /** 0xA, 0xB, 0xC are the Hijri forms of 2, 3, 4 */
    private static final int PATTERN_HIJRI = 8;

    private static final int END_AFTER_DATE = 0x2021;
    private static final int END_AFTER_COUNT = 0x2022;

    private static final int MINUTES_PER_DAY = 24 * 60;

    private static final LocalDateTime ORIGIN = LocalDateTime.of(1601, 1, 1, 0, 0);

    private static final int FLAG_SUBJECT = 0x001;
    private static final int FLAG_MEETING_TYPE = 0x002;
    private static final int FLAG_REMINDER_DELTA = 0x004;
    private static final int FLAG_REMINDER_SET = 0x008;
    private static final int FLAG_LOCATION = 0x010;
    private static final int FLAG_BUSY_STATUS = 0x020;
    private static final int FLAG_ATTACHMENT = 0x040;
    private static final int FLAG_SUB_TYPE = 0x080;
    private static final int FLAG_COLOR = 0x100;

    private final ParsedOutlookMeeting mMeeting;

    private final TimeZone mTimeZone;

    private final BusyStatusEnum mBusyStatus;

    private final int mPatternType;

    private final boolean mHijri;

    private final int mPeriod;

    /** week days (bit 0 Sunday .. bit 6 Saturday) of a week or month Nth pattern */
    private int mDays;

    /** day of month of a month pattern, or N of a month Nth pattern */
    private int mDayOfMonthOrN;

    private final int mEndType;

    private final int mOccurrenceCount;

    private final int mFirstDOW;

    /** days (since 1601) of the deleted or modified occurrences */
    private final Set<Integer> mDeletedDays = new HashSet<>();

    private final int mStartDate;

    private final int mEndDate;

    private final int mStartTimeOffset;

    private final int mEndTimeOffset;

    /** start, end (local minutes) and busy status of each modified occurrence */
    private final List<int[]> mExceptions = new ArrayList<>();

    /**
     * @param data the AppointmentRecurrencePattern blob
     * @param meeting the meeting that recurs
     * @param timeZone the meeting's time zone
     * @param busyStatus the meeting's busy status
     */
    public RecurringPattern(byte[] data, ParsedOutlookMeeting meeting,
        TimeZone timeZone, BusyStatusEnum busyStatus)
    {
        mMeeting = meeting;
        mTimeZone = timeZone;
        mBusyStatus = busyStatus;

        // Fields are read strictly in blob order and width. The buffer position is the only
        // cursor, so any skipped or extra read shifts every later field.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The frequency is not read; the pattern type alone decides day, week or month.
        buf.position(6); // versions, RecurFrequency
        int patternType = buf.getShort();
        // E.g. 0xB (11) becomes 3, month Nth, in the Hijri calendar.
        mHijri = patternType > PATTERN_HIJRI;
        mPatternType = mHijri ? patternType - PATTERN_HIJRI : patternType;
        buf.getShort(); // CalendarType
        buf.getInt(); // FirstDateTime
        mPeriod = buf.getInt();
        buf.getInt(); // SlidingFlag

        // The pattern-specific block varies: day has none, week 4 bytes, month Nth 8 bytes, month
        // and month end 4 bytes. Month end reads a day it never uses.
        if (mPatternType == PATTERN_WEEK)
        {
            mDays = buf.getInt();
        }
        else if (mPatternType == PATTERN_MONTH_NTH)
        {
            mDays = buf.getInt();
            mDayOfMonthOrN = buf.getInt();
        }
        else if (mPatternType != PATTERN_DAY)
        {
            mDayOfMonthOrN = buf.getInt();
        }

        mEndType = buf.getInt();
        mOccurrenceCount = buf.getInt();
        mFirstDOW = buf.getInt();
        int deletedCount = buf.getInt();
        for (int i = 0; i < deletedCount; i++)
            mDeletedDays.add(buf.getInt() / MINUTES_PER_DAY);
        int modifiedCount = buf.getInt();
        // Modified dates are only skipped (4 bytes each). Their days are already in the deleted
        // list, and the occurrences come back as exceptions.
        buf.position(buf.position() + 4 * modifiedCount);
        mStartDate = buf.getInt();
        mEndDate = buf.getInt();

        buf.getInt(); // ReaderVersion2
        buf.getInt(); // WriterVersion2
        mStartTimeOffset = buf.getInt();
        mEndTimeOffset = buf.getInt();

        // A 2-byte count, read signed.
        int exceptionCount = buf.getShort();
        for (int i = 0; i < exceptionCount; i++)
        {
            int start = buf.getInt();
            int end = buf.getInt();
            buf.getInt(); // OriginalStartDate
            // Each optional field is present only if its bit is set. The checks must keep the bit
            // order, which is the order the fields are stored in.
            int flags = buf.getShort();
            // Without a busy status override, the exception keeps the meeting's status.
            int status = mBusyStatus.ordinal();
            if ((flags & FLAG_SUBJECT) != 0)
                skipString(buf);
            if ((flags & FLAG_MEETING_TYPE) != 0)
                buf.getInt();
            if ((flags & FLAG_REMINDER_DELTA) != 0)
                buf.getInt();
            if ((flags & FLAG_REMINDER_SET) != 0)
                buf.getInt();
            if ((flags & FLAG_LOCATION) != 0)
                skipString(buf);
            if ((flags & FLAG_BUSY_STATUS) != 0)
                status = buf.getInt();
            if ((flags & FLAG_ATTACHMENT) != 0)
                buf.getInt();
            if ((flags & FLAG_SUB_TYPE) != 0)
                buf.getInt();
            if ((flags & FLAG_COLOR) != 0)
                buf.getInt();
            mExceptions.add(new int[] {start, end, status});
        }
        // the reserved blocks and extended exceptions that follow are not needed
    }

    /**
     * Skips a subject or location: two lengths, then the characters.
     */
    private static void skipString(ByteBuffer buf)
    {
        // Only the second length is used, as the number of bytes to skip.
        buf.getShort();
        int length = buf.getShort();
        buf.position(buf.position() + length);
    }

    /**
     * @return the next occurrence that is not over yet, or null when none
     * is left
     */
    public CalendarItemScheduler next()
    {
        // Taken from getDate() so tests can fix "now".
        Date now = getDate();
        CalendarItemScheduler next = nextRegular(now);

        // The earliest exception that is not over wins over the regular occurrence. Deleted
        // occurrences have no entry in mExceptions.
        for (int[] exception : mExceptions)
        {
            Date start = toDate(exception[0]);
            Date end = toDate(exception[1]);
            // Compares the end, so an occurrence in progress is still returned.
            if (end.after(now)
                && (next == null || start.before(next.getStartDate())))
            {
                next = new CalendarItemScheduler(start, end, mMeeting,
                    BusyStatusEnum.values()[exception[2]]);
            }
        }
        return next;
    }

    /**
     * @return the first occurrence of the pattern itself (not deleted, not
     * modified) that is not over at now, or null
     */
    private CalendarItemScheduler nextRegular(Date now)
    {
        // Minutes since 1601 become days; the time of day is dropped, because times come from the
        // two offsets.
        LocalDate first = ORIGIN.toLocalDate().plusDays(mStartDate / MINUTES_PER_DAY);
        LocalDate last = ORIGIN.toLocalDate().plusDays(mEndDate / MINUTES_PER_DAY);
        // Counts every occurrence from the first one, deleted ones included, so a count-ended
        // pattern stops at the right one.
        int count = 0;

        // Ends only through one of the returns: past the last date, past the count, or a period
        // with no dates.
        for (int k = 0; ; k++)
        {
            List<LocalDate> dates = occurrencesInPeriod(first, k);
            if (dates.isEmpty())
                return null;

            for (LocalDate date : dates)
            {
                // A week or month period can begin before the first date. Earlier dates are
                // skipped and not counted.
                if (date.isBefore(first))
                    continue;
                count++;
                if (date.isAfter(last)
                    || (mEndType == END_AFTER_COUNT && count > mOccurrenceCount))
                    return null;

                // Day number since 1601, the same key as mDeletedDays and the base for toDate.
                int day = (int) (date.toEpochDay() - ORIGIN.toLocalDate().toEpochDay());
                if (mDeletedDays.contains(day))
                    continue;

                // The offsets are minutes after midnight of that day, e.g. day * 1440 + 540 gives
                // 09:00.
                Date start = toDate(day * MINUTES_PER_DAY + mStartTimeOffset);
                Date end = toDate(day * MINUTES_PER_DAY + mEndTimeOffset);
                if (end.after(now))
                    return new CalendarItemScheduler(start, end, mMeeting,
                        mBusyStatus);
            }
        }
    }

    /**
     * @param first the date of the first occurrence
     * @param k which period: the k-th day, week or month of the pattern
     * @return the dates of the pattern in that period, in order
     */
    private List<LocalDate> occurrencesInPeriod(LocalDate first, int k)
    {
        List<LocalDate> dates = new ArrayList<>();

        if (mPatternType == PATTERN_DAY)
        {
            // The daily period is stored in minutes: 2880 / 1440 gives every 2 days.
            dates.add(first.plusDays((long) k * (mPeriod / MINUTES_PER_DAY)));
        }
        else if (mPatternType == PATTERN_WEEK)
        {
            // Back to the week's first day, then k periods on. E.g. first on Wednesday (3) with
            // weeks starting Monday (1): (3 - 1 + 7) % 7 = 2 days back.
            LocalDate weekStart = first
                .minusDays((dayOfWeek(first) - mFirstDOW + 7) % 7)
                .plusWeeks((long) k * mPeriod);
            for (int i = 0; i < 7; i++)
            {
                LocalDate date = weekStart.plusDays(i);
                if ((mDays & (1 << dayOfWeek(date))) != 0)
                    dates.add(date);
            }
        }
        else
        {
            // Month counting and month length follow the Hijri calendar when the pattern says so.
            Chronology chronology =
                mHijri ? HijrahChronology.INSTANCE : IsoChronology.INSTANCE;
            // Starts from day 1, so adding months never clips the day of month.
            ChronoLocalDate month = chronology.date(first)
                .with(ChronoField.DAY_OF_MONTH, 1)
                .plus((long) k * mPeriod, ChronoUnit.MONTHS);
            int length = month.lengthOfMonth();
            int dayOfMonth = length;

            if (mPatternType == PATTERN_MONTH)
            {
                // Day 31 in a 30-day month gives the 30th. Month end keeps the month's length.
                dayOfMonth = Math.min(mDayOfMonthOrN, length);
            }
            else if (mPatternType == PATTERN_MONTH_NTH)
            {
                // the Nth (5 = last) of the month's days that the mask names
                List<Integer> matching = new ArrayList<>();
                for (int d = 1; d <= length; d++)
                {
                    // LocalDate.from turns a Hijri date into ISO, so dayOfWeek and the result are
                    // ISO dates.
                    LocalDate date = LocalDate.from(
                        month.with(ChronoField.DAY_OF_MONTH, d));
                    if ((mDays & (1 << dayOfWeek(date))) != 0)
                        matching.add(d);
                }
                if (matching.isEmpty())
                    return dates;
                // N = 5 picks the last match. E.g. a Monday-only mask with N = 2 gives the second
                // Monday.
                dayOfMonth = (mDayOfMonthOrN == 5)
                    ? matching.get(matching.size() - 1)
                    : matching.get(mDayOfMonthOrN - 1);
            }
            dates.add(LocalDate.from(
                month.with(ChronoField.DAY_OF_MONTH, dayOfMonth)));
        }
        return dates;
    }

    /**
     * @return Outlook's day of the week: 0 Sunday .. 6 Saturday
     */
    private static int dayOfWeek(LocalDate date)
    {
        // Java counts Monday 1 .. Sunday 7; % 7 makes Sunday 0.
        return date.getDayOfWeek().getValue() % 7;
    }

    /**
     * @param minutes local minutes since 1601 in the meeting's time zone
     * @return that moment
     */
    private Date toDate(long minutes)
    {
        // The wall-clock time is set into a calendar of the meeting's zone, so that date's
        // daylight saving applies. Times in a gap or overlap are resolved by the lenient Calendar.
        LocalDateTime time = ORIGIN.plusMinutes(minutes);
        Calendar cal = getCalendar();
        // Clears the current time that getInstance set, including seconds and milliseconds.
        cal.clear();
        cal.set(time.getYear(), time.getMonthValue() - 1, time.getDayOfMonth(),
            time.getHour(), time.getMinute());
        return cal.getTime();
    }

    /**
     * @return a calendar in the meeting's time zone, set to now
     */
    protected Calendar getCalendar()
    {
        // Protected so tests can supply their own calendar.
        return Calendar.getInstance(mTimeZone);
    }

    /**
     * @return now
     */
    protected Date getDate()
    {
        return new Date();
    }
}
