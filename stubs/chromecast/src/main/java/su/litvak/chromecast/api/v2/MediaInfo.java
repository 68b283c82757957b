// Stand-in for the Chromecast Java API library (su.litvak.chromecast.api.v2), which no registry serves:
// one item of a media queue (the media, whether it plays on its own, where it starts).
package su.litvak.chromecast.api.v2;

public class MediaInfo {
	public final Media media;
	public final boolean autoplay;
	public final double startTime;

	public MediaInfo(Media media, boolean autoplay, double startTime) {
		this.media = media;
		this.autoplay = autoplay;
		this.startTime = startTime;
	}
}
