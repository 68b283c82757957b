package net.java.dalvinix.communicator.plugin.addressbook;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Starts the address book plug-in in the OSGi framework and gives its classes
 * the services that the host registered there.
 * (No nested classes here: tests redefine this class with JMockit.)
 */
public class AddressBookProtocolActivator
    implements BundleActivator
{
    /**
     * Static so that classes with no context of their own can reach the host's services. It is
     * null before start and after stop.
     */
    private static BundleContext sBundleContext;

    public void start(BundleContext bundleContext)
    {
        sBundleContext = bundleContext;
    }

    public void stop(BundleContext bundleContext)
    {
        sBundleContext = null;
    }

    /**
     * @return the AnalyticsService registered by the host, or null
     */
    public static AnalyticsService getAnalyticsService()
    {
        return getService(AnalyticsService.class);
    }

    /**
     * @return the GlobalStatusService registered by the host, or null
     */
    public static GlobalStatusService getGlobalStatusService()
    {
        return getService(GlobalStatusService.class);
    }

    /**
     * Looks the service up on every call, so a service the host registers later is found. Returns
     * null while the bundle is stopped or when nothing is registered.
     */
    private static <T> T getService(Class<T> serviceClass)
    {
        if (sBundleContext == null)
            return null;
        ServiceReference<T> ref =
            sBundleContext.getServiceReference(serviceClass);
        return (ref == null) ? null : sBundleContext.getService(ref);
    }
}
