package app.quatalor.shariahmp3;

/**
 * One track of a playlist.
 */
public class AudioItem {

	String title;
	String path; // The track's address
	String description;
	/**
	 * Compared exactly: only lower-case "m3u" and "pls" mark a remote playlist.
	 */
	String trackType;

	AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}

	// A track of type "m3u" or "pls" is a remote playlist that holds the track's address
	boolean isRemotePlaylist() {
		return "m3u".equals(trackType) || "pls".equals(trackType);
	}
}
