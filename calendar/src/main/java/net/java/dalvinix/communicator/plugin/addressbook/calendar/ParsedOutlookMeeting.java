package net.java.dalvinix.communicator.plugin.addressbook.calendar;

import java.util.Date;

/**
 * A meeting read from Outlook: its start, the scheduler that holds the tasks
 * of its current occurrence, and whether the user has left it.
 */
public class ParsedOutlookMeeting
{
    private final Date mStartDate;

    private CalendarItemScheduler mItemTask;

    private boolean mMarkedAsLeft = false;

    public ParsedOutlookMeeting(Date startDate)
    {
        mStartDate = startDate;
    }

    public Date getStartDate()
    {
        return mStartDate;
    }

    public void setItemTask(CalendarItemScheduler itemTask)
    {
        mItemTask = itemTask;
    }

    public void markAsLeft(boolean left)
    {
        mMarkedAsLeft = left;
    }

    public boolean isMarkedAsLeft()
    {
        return mMarkedAsLeft;
    }

    /**
     * @param hex pairs of hex digits, e.g. "0430"
     * @return the bytes they stand for
     */
    public static byte[] hexStringToByteArray(String hex)
    {
        // An odd length drops the last digit. A non-hex pair makes parseInt throw
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            // The cast wraps values above 0x7F: "FF" gives -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
