package net.java.dalvinix.communicator.service.analytics;

/**
 * Takes the analytics events that the plug-ins report; the host registers
 * an implementation in the OSGi framework.
 */
public interface AnalyticsService
{
    /**
     * Reports one event.
     *
     * @param eventName what happened
     * @param params name/value pairs that describe it
     */
    void onEvent(String eventName, String... params);
}
