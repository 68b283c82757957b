// Stand-in for the Chromecast Java API library (su.litvak.chromecast.api.v2), which no registry serves:
// a media item to cast (its URL, content type, title and image), as GoogleTTS builds it.
package su.litvak.chromecast.api.v2;

public class Media {
	public final String url;
	public final String contentType;
	public final String title;
	public final String thumb;

	public Media(String url, String contentType, String title, String thumb) {
		this.url = url;
		this.contentType = contentType;
		this.title = title;
		this.thumb = thumb;
	}
}
