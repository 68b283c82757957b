package net.java.dalvinix.communicator.plugin.addressbook.calendar;

/**
 * Outlook's busy status of a meeting, in the order of its numbers
 * (0 free .. 4 working elsewhere).
 */
public enum BusyStatusEnum
{
    /**
     * Order matters: ordinal() is Outlook's number, and values()[n] maps a number back.
     */
    FREE,
    TENTATIVE,
    BUSY,
    OUT_OF_OFFICE,
    WORKING_ELSEWHERE
}
