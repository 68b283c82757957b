/*
 * Starts an embedded Felix framework, registers a lambda AnalyticsService that records the params
 * of each event, and starts AddressBookProtocolActivator on that context before calling
 * OutlookUtils.parseMicrosoftTimezone. A known display name must map to its zone, an empty name
 * must fall back to the default zone, and only the empty name may add an event. After the
 * activator stops, an unknown name must still fall back to the default zone.
 */
package net.java.dalvinix.communicator.plugin.addressbook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class TestTimezoneEvent
{
    /** an unknown name gives an event to the host's AnalyticsService, a known one none */
    @Test
    public void testEventForUnknownName() throws Exception
    {
        Map<String, String> config = new HashMap<>();
        // The storage folder sits under target and is wiped on first init, so no bundle cache left
        // by an earlier run carries over.
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN,
            Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework felix = new FrameworkFactory().newFramework(config);
        felix.start();
        BundleContext context = felix.getBundleContext();
        final List<String> events = new ArrayList<>();
        // The event name is dropped and only Arrays.toString of the params is kept, so the later
        // check compares params alone.
        context.registerService(AnalyticsService.class,
            (name, params) -> events.add(Arrays.toString(params)), null);
        AddressBookProtocolActivator activator = new AddressBookProtocolActivator();
        activator.start(context);
        try
        {
            Assert.assertEquals(TimeZone.getTimeZone("Asia/Tokyo"), OutlookUtils
                .parseMicrosoftTimezone("(UTC+09:00) Osaka, Sapporo, Tokyo"));
            Assert.assertEquals(TimeZone.getDefault(),
                OutlookUtils.parseMicrosoftTimezone(""));
            // Exactly one event is expected: the Tokyo name adds none, and the empty name adds
            // params "name" and "", which the list prints as [[name, ]].
            Assert.assertEquals("[[name, ]]", events.toString());
            activator.stop(context);
            Assert.assertEquals(TimeZone.getDefault(),
                OutlookUtils.parseMicrosoftTimezone("Mars"));
        }
        finally
        {
            // The framework is stopped even when an assertion fails, so the next run can start a
            // new one.
            activator.stop(context);
            felix.stop();
        }
    }
}
