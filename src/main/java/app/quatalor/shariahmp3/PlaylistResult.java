package app.quatalor.shariahmp3;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses read from a remote .m3u or .pls playlist, in order.
 */
final class PlaylistResult {

	/**
	 * Empty when the playlist held no address or could not be read.
	 */
	final List<String> addresses = new ArrayList<>();
}
