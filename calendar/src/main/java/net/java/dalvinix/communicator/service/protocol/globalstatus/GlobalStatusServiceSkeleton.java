package net.java.dalvinix.communicator.service.protocol.globalstatus;

/**
 * A GlobalStatusService that does nothing.
 */
public class GlobalStatusServiceSkeleton
    implements GlobalStatusService
{
    /**
     * Ignores the value, so a caller that needs an instance gets one with no effect.
     */
    public void setInMeeting(boolean inMeeting)
    {
    }
}
