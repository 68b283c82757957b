// Stand-in for the Chromecast Java API library (su.litvak.chromecast.api.v2), which no registry serves.
// Discovery sends nothing on the network: the devices are the names in the system property
// "chromecast.devices" (comma-separated, e.g. -Dchromecast.devices=Kitchen,Living Room; none when unset).
package su.litvak.chromecast.api.v2;

import java.util.ArrayList;
import java.util.List;

public class ChromeCasts {
	private static final List<ChromeCast> sDevices = new ArrayList<ChromeCast>();

	public static synchronized void startDiscovery() {
		for (String name : System.getProperty("chromecast.devices", "").split(",")) {
			name = name.trim();
			boolean known = name.isEmpty();
			for (ChromeCast cc : sDevices) {
				known |= cc.getDisplayName().equals(name);
			}
			if (!known) {
				sDevices.add(new ChromeCast(name));
			}
		}
	}

	public static synchronized List<ChromeCast> get() {
		return new ArrayList<ChromeCast>(sDevices);
	}
}
