package app.quatalor.shariahmp3;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * This Service plays a track of the playlist that the PlaylistManager hands it.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "app.quatalor.shariahmp3.AudioService.action.PLAY";
	static final String EXTRA_TRACK_INDEX = "app.quatalor.shariahmp3.extra.TRACK_INDEX";
	static final String EXTRA_PATH = "app.quatalor.shariahmp3.extra.PATH";

	/**
	 * volatile, so onStartCommand sees the latest playlist set from another thread.
	 */
	private static volatile Playlist playlist;
	MediaPlayer player;

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * Creates an Intent to play the track at the given index of the playlist,
	 * from the given address (a cached copy, a resolved stream) or, when that
	 * is null, from the track's own path.
	 */
	static Intent createPlayIntent(Context context, int trackIndex, String path) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(EXTRA_PATH, path);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Playlist current = playlist;
		// -1 when the index is missing. A missing playlist or an index out of range plays nothing.
		int index = intent == null ? -1 : intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (intent != null && ACTION_PLAY.equals(intent.getAction()) && current != null
				&& index >= 0 && index < current.tracks.size()) {
			String path = intent.getStringExtra(EXTRA_PATH);
			play(path != null ? path : current.tracks.get(index).path);
		}
		// Not restarted with a null intent after the process is killed.
		return START_NOT_STICKY;
	}

	private void play(String path) {
		// Only one player exists at a time. A new play releases the previous one.
		release();
		player = new MediaPlayer();
		// prepareAsync() keeps the main thread free. Playback starts once prepared, and the
		// service stops itself when the track ends.
		player.setOnPreparedListener(MediaPlayer::start);
		player.setOnCompletionListener(mediaPlayer -> stopSelf());
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			release();
			stopSelf();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
