/*
 * Exercises the zone lookup and the recurrence reader end to end against a real OSGi service
 * registry, so unrecognised names produce analytics events that show up on the console.
 */
package net.java.dalvinix.communicator.plugin.addressbook.example;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.java.dalvinix.communicator.plugin.addressbook.AddressBookProtocolActivator;
import net.java.dalvinix.communicator.plugin.addressbook.OutlookUtils;
import net.java.dalvinix.communicator.plugin.addressbook.calendar.BusyStatusEnum;
import net.java.dalvinix.communicator.plugin.addressbook.calendar.CalendarItemScheduler;
import net.java.dalvinix.communicator.plugin.addressbook.calendar.ParsedOutlookMeeting;
import net.java.dalvinix.communicator.plugin.addressbook.calendar.RecurringPattern;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Does the host's part: starts an embedded Felix framework, registers an
 * AnalyticsService that prints each event and starts the plug-in's activator.
 * Then prints the next occurrence of the recurrence pattern given as hex
 * (in the time zone of the first name) and the time zone of each name.
 *
 * Arguments: PATTERN_HEX NAME...
 */
public class CalendarExample
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> config = new HashMap<>();
        // Keeps the bundle cache in the temp directory, wiped on the framework's first init so
        // state from an earlier run is not reused.
        config.put(Constants.FRAMEWORK_STORAGE,
            System.getProperty("java.io.tmpdir") + "/calendar-example-felix");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN,
            Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        // Sends each event to standard output. The plug-in finds this service only through the
        // context handed to the activator below.
        context.registerService(AnalyticsService.class,
            (eventName, params) -> System.out.println(
                "event: " + eventName + " " + Arrays.toString(params)),
            null);
        AddressBookProtocolActivator activator = new AddressBookProtocolActivator();
        // Must come before any zone lookup: until start stores the context, the activator returns
        // null and unrecognised names are not reported.
        activator.start(context);

        // args[1] is the first name; fewer than two arguments throw here.
        TimeZone timeZone = OutlookUtils.parseMicrosoftTimezone(args[1]);
        // The null meeting is only stored in the schedulers that next() builds. Their tasks are
        // never scheduled here, so the meeting is not read.
        RecurringPattern pattern = new RecurringPattern(
            ParsedOutlookMeeting.hexStringToByteArray(args[0]),
            null, timeZone, BusyStatusEnum.BUSY);
        CalendarItemScheduler next = pattern.next();
        SimpleDateFormat format = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm zzz");
        format.setTimeZone(timeZone);
        System.out.println("next: " + ((next == null) ? "none"
            : format.format(next.getStartDate()) + " to "
                + format.format(next.getEndDate())));

        // Starts at 1, so the first name is resolved and printed again alongside the others.
        for (int i = 1; i < args.length; i++)
        {
            System.out.println("zone of \"" + args[i] + "\": "
                + OutlookUtils.parseMicrosoftTimezone(args[i]).getID());
        }

        // Clears the activator's static context before the framework shuts down.
        activator.stop(context);
        framework.stop();
        // A timeout of 0 waits until the framework has fully stopped.
        framework.waitForStop(0);
    }
}
