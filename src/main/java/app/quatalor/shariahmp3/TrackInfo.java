package app.quatalor.shariahmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * The tags of a track.
 */
final class TrackInfo {

	String artist;
	String album;
	String genre;

	/**
	 * Reads the tags of the track at a path or address in the background. The
	 * callback receives them on the main thread, or null when the track has
	 * none; when they cannot be read, onFailure runs instead.
	 */
	static final class Reader extends AsyncTask<String, Void, TrackInfo> {

		private final TrackInfoCallback callback;
		private final Runnable onFailure;
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on the
		 * main thread.
		 */
		private boolean failed;

		Reader(TrackInfoCallback callback, Runnable onFailure) {
			this.callback = callback;
			this.onFailure = onFailure;
		}

		@Override
		protected TrackInfo doInBackground(String... paths) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// The header-map form of setDataSource accepts a remote address as well as a local
				// path.
				retriever.setDataSource(paths[0], new HashMap<String, String>());
				TrackInfo info = new TrackInfo();
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				// A track with none of the three tags gives null, which means no tags, not a
				// failure.
				return info.artist == null && info.album == null && info.genre == null ? null : info;
			} catch (RuntimeException e) {
				failed = true;
				return null;
			} finally {
				try {
					// In finally so the retriever is released on failure too; an error while
					// releasing is ignored.
					retriever.release();
				} catch (Exception e) {
					// Nothing more to release
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo info) {
			if (failed)
				onFailure.run();
			else
				callback.onTrackInfo(info);
		}
	}
}
