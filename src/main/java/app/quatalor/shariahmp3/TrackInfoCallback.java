/*
 * Receives the tags read for a track, null when none were found.
 */
package app.quatalor.shariahmp3;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
