package net.java.dalvinix.communicator.service.protocol.globalstatus;

/**
 * The user's overall presence status, which the calendar feeds with the
 * meetings the user is in.
 */
public interface GlobalStatusService
{
    /**
     * Tells whether the user is in a meeting now.
     *
     * @param inMeeting true when a meeting starts, false when it ends
     */
    void setInMeeting(boolean inMeeting);
}
