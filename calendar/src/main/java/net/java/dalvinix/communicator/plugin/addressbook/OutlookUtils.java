/*
 * Turns the time zone names that Outlook supplies into Java TimeZone objects. A static table of
 * aliases is folded once into a map from each alias to its Java id. parseMicrosoftTimezone then
 * tries four lookups in a fixed order: exact alias, Java id, city part of a display name, then
 * numeric GMT/UTC offset. It stops at the first lookup that yields an id. When none does, it
 * reports the name through the AnalyticsService reached via AddressBookProtocolActivator and falls
 * back to the JVM's default zone, so callers never get null. The only shared state is the map,
 * filled in the static initializer and only read afterwards.
 */
package net.java.dalvinix.communicator.plugin.addressbook;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;

/**
 * Helpers for what Outlook hands the address book plug-in.
 */
public class OutlookUtils
{
    /**
     * Each row: a Java zone id, then the names Outlook may give that zone:
     * the Windows zone name, the city part of its display name
     * "(UTC+hh:mm) City, ..." and other long names.
     */
    private static final String[][] ZONE_NAMES = {
        {"Etc/GMT+12", "Dateline Standard Time", "International Date Line West"},
        {"Etc/GMT+11", "UTC-11", "Coordinated Universal Time-11"},
        {"America/Adak", "Aleutian Standard Time", "Aleutian Islands"},
        {"Pacific/Honolulu", "Hawaiian Standard Time", "Hawaii"},
        {"Pacific/Marquesas", "Marquesas Standard Time", "Marquesas Islands"},
        {"America/Anchorage", "Alaskan Standard Time", "Alaska", "Alaska Standard Time"},
        {"Etc/GMT+9", "UTC-09", "Coordinated Universal Time-09"},
        {"America/Tijuana", "Pacific Standard Time (Mexico)", "Baja California"},
        {"Etc/GMT+8", "UTC-08", "Coordinated Universal Time-08"},
        {"America/Los_Angeles", "Pacific Standard Time", "Pacific Time (US & Canada)"},
        {"America/Phoenix", "US Mountain Standard Time", "Arizona"},
        {"America/Mazatlan", "Mountain Standard Time (Mexico)", "Chihuahua, La Paz, Mazatlan", "La Paz, Mazatlan"},
        {"America/Denver", "Mountain Standard Time", "Mountain Time (US & Canada)"},
        {"America/Whitehorse", "Yukon Standard Time", "Yukon"},
        {"America/Guatemala", "Central America Standard Time", "Central America"},
        {"America/Chicago", "Central Standard Time", "Central Time (US & Canada)"},
        {"Pacific/Easter", "Easter Island Standard Time", "Easter Island"},
        {"America/Mexico_City", "Central Standard Time (Mexico)", "Guadalajara, Mexico City, Monterrey"},
        {"America/Regina", "Canada Central Standard Time", "Saskatchewan"},
        {"America/Bogota", "SA Pacific Standard Time", "Bogota, Lima, Quito, Rio Branco", "Bogota, Lima, Quito", "Colombia Time"},
        {"America/Cancun", "Eastern Standard Time (Mexico)", "Chetumal"},
        {"America/New_York", "Eastern Standard Time", "Eastern Time (US & Canada)"},
        {"America/Port-au-Prince", "Haiti Standard Time", "Haiti"},
        {"America/Havana", "Cuba Standard Time", "Havana"},
        {"America/Indiana/Indianapolis", "US Eastern Standard Time", "Indiana (East)"},
        {"America/Grand_Turk", "Turks And Caicos Standard Time", "Turks and Caicos"},
        {"America/Asuncion", "Paraguay Standard Time", "Asuncion"},
        {"America/Halifax", "Atlantic Standard Time", "Atlantic Time (Canada)"},
        {"America/Caracas", "Venezuela Standard Time", "Caracas", "Venezuela Time"},
        {"America/Cuiaba", "Central Brazilian Standard Time", "Cuiaba"},
        {"America/La_Paz", "SA Western Standard Time", "Georgetown, La Paz, Manaus, San Juan", "Bolivia Time"},
        {"America/Santiago", "Pacific SA Standard Time", "Santiago"},
        {"America/St_Johns", "Newfoundland Standard Time", "Newfoundland"},
        {"America/Araguaina", "Tocantins Standard Time", "Araguaina"},
        {"America/Sao_Paulo", "E. South America Standard Time", "Brasilia"},
        {"America/Cayenne", "SA Eastern Standard Time", "Cayenne, Fortaleza"},
        {"America/Buenos_Aires", "Argentina Standard Time", "City of Buenos Aires", "Buenos Aires", "Argentine Time"},
        {"America/Godthab", "Greenland Standard Time", "Greenland"},
        {"America/Montevideo", "Montevideo Standard Time", "Montevideo"},
        {"America/Punta_Arenas", "Magallanes Standard Time", "Punta Arenas"},
        {"America/Miquelon", "Saint Pierre Standard Time", "Saint Pierre and Miquelon"},
        {"America/Bahia", "Bahia Standard Time", "Salvador"},
        {"Etc/GMT+2", "UTC-02", "Coordinated Universal Time-02", "Mid-Atlantic Standard Time", "Mid-Atlantic"},
        {"Atlantic/Azores", "Azores Standard Time", "Azores"},
        {"Atlantic/Cape_Verde", "Cape Verde Standard Time", "Cabo Verde Is.", "Cape Verde Is."},
        {"Etc/UTC", "Coordinated Universal Time"},
        {"Europe/London", "GMT Standard Time", "Dublin, Edinburgh, Lisbon, London", "Greenwich Mean Time", "Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London"},
        {"Atlantic/Reykjavik", "Greenwich Standard Time", "Monrovia, Reykjavik"},
        {"Africa/Sao_Tome", "Sao Tome Standard Time", "Sao Tome"},
        {"Africa/Casablanca", "Morocco Standard Time", "Casablanca"},
        {"Europe/Berlin", "W. Europe Standard Time", "Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna"},
        {"Europe/Budapest", "Central Europe Standard Time", "Belgrade, Bratislava, Budapest, Ljubljana, Prague"},
        {"Europe/Paris", "Romance Standard Time", "Brussels, Copenhagen, Madrid, Paris"},
        {"Europe/Warsaw", "Central European Standard Time", "Sarajevo, Skopje, Warsaw, Zagreb", "Central European Time"},
        {"Africa/Lagos", "W. Central Africa Standard Time", "West Central Africa"},
        {"Asia/Amman", "Jordan Standard Time", "Amman"},
        {"Europe/Bucharest", "GTB Standard Time", "Athens, Bucharest", "Athens, Bucharest, Istanbul"},
        {"Asia/Beirut", "Middle East Standard Time", "Beirut"},
        {"Africa/Cairo", "Egypt Standard Time", "Cairo"},
        {"Europe/Chisinau", "E. Europe Standard Time", "Chisinau"},
        {"Asia/Damascus", "Syria Standard Time", "Damascus"},
        {"Asia/Hebron", "West Bank Standard Time", "Gaza, Hebron"},
        {"Africa/Johannesburg", "South Africa Standard Time", "Harare, Pretoria"},
        {"Europe/Kiev", "FLE Standard Time", "Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius"},
        {"Asia/Jerusalem", "Israel Standard Time", "Jerusalem"},
        {"Africa/Juba", "South Sudan Standard Time", "Juba"},
        {"Europe/Kaliningrad", "Kaliningrad Standard Time", "Kaliningrad"},
        {"Africa/Khartoum", "Sudan Standard Time", "Khartoum"},
        {"Africa/Tripoli", "Libya Standard Time", "Tripoli"},
        {"Africa/Windhoek", "Namibia Standard Time", "Windhoek"},
        {"Asia/Baghdad", "Arabic Standard Time", "Baghdad"},
        {"Europe/Istanbul", "Turkey Standard Time", "Istanbul"},
        {"Asia/Riyadh", "Arab Standard Time", "Kuwait, Riyadh"},
        {"Europe/Minsk", "Belarus Standard Time", "Minsk", "Eastern European Time"},
        {"Europe/Moscow", "Russian Standard Time", "Moscow, St. Petersburg", "Moscow, St. Petersburg, Volgograd"},
        {"Africa/Nairobi", "E. Africa Standard Time", "Nairobi"},
        {"Europe/Volgograd", "Volgograd Standard Time", "Volgograd"},
        {"Asia/Tehran", "Iran Standard Time", "Tehran"},
        {"Asia/Dubai", "Arabian Standard Time", "Abu Dhabi, Muscat"},
        {"Europe/Astrakhan", "Astrakhan Standard Time", "Astrakhan, Ulyanovsk"},
        {"Asia/Baku", "Azerbaijan Standard Time", "Baku"},
        {"Europe/Samara", "Russia Time Zone 3", "Izhevsk, Samara"},
        {"Indian/Mauritius", "Mauritius Standard Time", "Port Louis"},
        {"Europe/Saratov", "Saratov Standard Time", "Saratov"},
        {"Asia/Tbilisi", "Georgian Standard Time", "Tbilisi"},
        {"Asia/Yerevan", "Caucasus Standard Time", "Yerevan"},
        {"Asia/Kabul", "Afghanistan Standard Time", "Kabul"},
        {"Asia/Tashkent", "West Asia Standard Time", "Ashgabat, Tashkent"},
        {"Asia/Yekaterinburg", "Ekaterinburg Standard Time", "Ekaterinburg"},
        {"Asia/Karachi", "Pakistan Standard Time", "Islamabad, Karachi"},
        {"Asia/Qyzylorda", "Qyzylorda Standard Time", "Qyzylorda"},
        {"Asia/Kolkata", "India Standard Time", "Chennai, Kolkata, Mumbai, New Delhi"},
        {"Asia/Colombo", "Sri Lanka Standard Time", "Sri Jayawardenepura"},
        {"Asia/Kathmandu", "Nepal Standard Time", "Kathmandu"},
        {"Asia/Almaty", "Central Asia Standard Time", "Astana"},
        {"Asia/Dhaka", "Bangladesh Standard Time", "Dhaka"},
        {"Asia/Omsk", "Omsk Standard Time", "Omsk"},
        {"Asia/Yangon", "Myanmar Standard Time", "Yangon (Rangoon)"},
        {"Asia/Bangkok", "SE Asia Standard Time", "Bangkok, Hanoi, Jakarta", "Indochina Time"},
        {"Asia/Barnaul", "Altai Standard Time", "Barnaul, Gorno-Altaysk"},
        {"Asia/Hovd", "W. Mongolia Standard Time", "Hovd"},
        {"Asia/Krasnoyarsk", "North Asia Standard Time", "Krasnoyarsk"},
        {"Asia/Novosibirsk", "N. Central Asia Standard Time", "Novosibirsk"},
        {"Asia/Tomsk", "Tomsk Standard Time", "Tomsk"},
        {"Asia/Shanghai", "China Standard Time", "Beijing, Chongqing, Hong Kong, Urumqi"},
        {"Asia/Irkutsk", "North Asia East Standard Time", "Irkutsk"},
        {"Asia/Singapore", "Singapore Standard Time", "Kuala Lumpur, Singapore", "Singapore Time"},
        {"Australia/Perth", "W. Australia Standard Time", "Perth"},
        {"Asia/Taipei", "Taipei Standard Time", "Taipei"},
        {"Asia/Ulaanbaatar", "Ulaanbaatar Standard Time", "Ulaanbaatar"},
        {"Australia/Eucla", "Aus Central W. Standard Time", "Eucla"},
        {"Asia/Chita", "Transbaikal Standard Time", "Chita"},
        {"Asia/Tokyo", "Tokyo Standard Time", "Osaka, Sapporo, Tokyo"},
        {"Asia/Pyongyang", "North Korea Standard Time", "Pyongyang"},
        {"Asia/Seoul", "Korea Standard Time", "Seoul"},
        {"Asia/Yakutsk", "Yakutsk Standard Time", "Yakutsk"},
        {"Australia/Adelaide", "Cen. Australia Standard Time", "Adelaide"},
        {"Australia/Darwin", "AUS Central Standard Time", "Darwin"},
        {"Australia/Brisbane", "E. Australia Standard Time", "Brisbane", "Australian Eastern Standard Time (Queensland)"},
        {"Australia/Sydney", "AUS Eastern Standard Time", "Canberra, Melbourne, Sydney", "Australian Eastern Standard Time (New South Wales)"},
        {"Pacific/Port_Moresby", "West Pacific Standard Time", "Guam, Port Moresby"},
        {"Australia/Hobart", "Tasmania Standard Time", "Hobart"},
        {"Asia/Vladivostok", "Vladivostok Standard Time", "Vladivostok"},
        {"Australia/Lord_Howe", "Lord Howe Standard Time", "Lord Howe Island"},
        {"Pacific/Bougainville", "Bougainville Standard Time", "Bougainville Island"},
        {"Asia/Srednekolymsk", "Russia Time Zone 10", "Chokurdakh"},
        {"Asia/Magadan", "Magadan Standard Time", "Magadan"},
        {"Pacific/Norfolk", "Norfolk Standard Time", "Norfolk Island"},
        {"Asia/Sakhalin", "Sakhalin Standard Time", "Sakhalin"},
        {"Pacific/Guadalcanal", "Central Pacific Standard Time", "Solomon Is., New Caledonia"},
        {"Asia/Kamchatka", "Russia Time Zone 11", "Anadyr, Petropavlovsk-Kamchatsky"},
        {"Pacific/Auckland", "New Zealand Standard Time", "Auckland, Wellington"},
        {"Etc/GMT-12", "UTC+12", "Coordinated Universal Time+12"},
        {"Pacific/Fiji", "Fiji Standard Time", "Fiji"},
        {"Pacific/Chatham", "Chatham Islands Standard Time", "Chatham Islands"},
        {"Etc/GMT-13", "UTC+13", "Coordinated Universal Time+13"},
        {"Pacific/Tongatapu", "Tonga Standard Time", "Nuku'alofa"},
        {"Pacific/Apia", "Samoa Standard Time", "Samoa"},
        {"Pacific/Kiritimati", "Line Islands Standard Time", "Kiritimati Island"},
    };

    /**
     * Maps each alias to its row's Java id. The Java id in column 0 is not itself a key, because
     * such ids are caught later by the available-ids check instead.
     */
    private static final Map<String, String> sZoneIds = new HashMap<>();
    /**
     * Runs once at class load, before any call to parseMicrosoftTimezone, so the map is complete
     * whenever it is read.
     */
    static
    {
        // Every alias of every row points back to that row's first entry. If one alias were listed
        // in two rows, HashMap.put would let the later row win.
        for (String[] row : ZONE_NAMES)
        {
            // Starts at 1 to skip the Java id. For example, the Europe/Paris row yields two keys,
            // "Romance Standard Time" and "Brussels, Copenhagen, Madrid, Paris", both mapping to
            // "Europe/Paris".
            for (int i = 1; i < row.length; i++)
                sZoneIds.put(row[i], row[0]);
        }
    }

    /** "(UTC+hh:mm) City, ..." or "(GMT -hh:mm) City, ..." or "(UTC) City" */
    private static final Pattern DISPLAY_NAME =
        Pattern.compile("\\((?:UTC|GMT)(?:\\s*[+-]\\d{1,2}:\\d{2})?\\)\\s*(.+)");

    /** a GMT/UTC offset anywhere in the text */
    private static final Pattern OFFSET = Pattern.compile(
        "(?:UTC|GMT)\\s*([+-])\\s*(\\d{1,2}):(\\d{2})", Pattern.CASE_INSENSITIVE);

    /**
     * @param name a time zone as Outlook names it: a Windows zone name, a
     * Windows display name, a Java zone id, or text with a GMT/UTC offset
     * @return its time zone; the default time zone (and an analytics event)
     * when the name is not recognised
     */
    public static TimeZone parseMicrosoftTimezone(String name)
    {
        // A null name skips all four lookups and goes straight to the analytics report and the
        // default zone.
        if (name != null)
        {
            // First and cheapest lookup: an exact, case-sensitive match of a Windows zone name or
            // a city list; for example "GMT Standard Time" gives "Europe/London".
            String zoneId = sZoneIds.get(name);
            // Second, the name may already be a Java id such as "Asia/Tokyo". The check scans the
            // full list of ids the JVM knows on every call that reaches it, and the match is exact
            // and case-sensitive.
            if (zoneId == null
                && Arrays.asList(TimeZone.getAvailableIDs()).contains(name))
                zoneId = name;

            // Third, a whole display name such as "(UTC+01:00) Brussels, Copenhagen, Madrid,
            // Paris" matches, with group 1 holding the city list, which is then looked up in the
            // alias map. "(UTC) Coordinated Universal Time" works the same way because the offset
            // is optional in the pattern. Since matches() needs the whole string and .+ keeps any
            // trailing text, a city list with extra characters misses here and moves on to the
            // offset step.
            Matcher display = DISPLAY_NAME.matcher(name);
            if (zoneId == null && display.matches())
                zoneId = sZoneIds.get(display.group(1));

            // Last, find() accepts the offset anywhere in the text and ignores case, so both "(GMT
            // -05:00) ..." and "utc+5:30" qualify. A display name with an unknown city lands here.
            Matcher offset = OFFSET.matcher(name);
            // A minutes part of 60 or more is rejected, so such text falls through to the default.
            // Hours may be any one or two digits; the largest value, 99:59, is 5999 minutes, so
            // the millisecond product below stays within int.
            if (zoneId == null && offset.find()
                && Integer.parseInt(offset.group(3)) < 60)
            {
                // Offset in minutes: for "UTC+05:30" this is 5 * 60 + 30 = 330.
                int minutes = Integer.parseInt(offset.group(2)) * 60
                    + Integer.parseInt(offset.group(3));
                // Converts to a signed raw offset in milliseconds and asks the JVM for all ids
                // with that standard offset. So 330 becomes 19,800,000, and "GMT-05:00" becomes
                // -300 * 60,000 = -18,000,000. Raw offsets leave daylight saving out, so the match
                // is by standard time only.
                String[] ids = TimeZone.getAvailableIDs(
                    (offset.group(1).equals("-") ? -1 : 1) * minutes * 60 * 1000);
                // Takes the first id the JVM lists for that offset; which zone that is depends on
                // the JVM's ordering, not on the name. An offset no zone uses gives an empty array
                // and leaves zoneId null.
                if (ids.length > 0)
                    zoneId = ids[0];
            }

            // An id from the table or from the offset search is passed on as is.
            // TimeZone.getTimeZone returns GMT, not null, for an id the JVM does not know.
            if (zoneId != null)
                return TimeZone.getTimeZone(zoneId);
        }

        // Reached for null names and for names that all four lookups missed. The service is looked
        // up through the activator's static context on each call. So it is null before the
        // activator starts, after it stops, or when no AnalyticsService is registered.
        AnalyticsService analytics =
            AddressBookProtocolActivator.getAnalyticsService();
        // Without the service the name is not reported, but the fallback still applies.
        // String.valueOf turns a null name into the text "null", so the event always carries a
        // value.
        if (analytics != null)
            analytics.onEvent(
                "Unrecognised Outlook time zone", "name", String.valueOf(name));
        // Callers get a usable zone in every case, but they cannot tell from the result alone
        // whether the name was recognised.
        return TimeZone.getDefault();
    }
}
