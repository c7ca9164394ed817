/*
 * Runs the player screen: it asks the playlist manager service to load the saved playlist, expands
 * it from string-array resources when none was saved, and lists the track titles once a playlist
 * broadcast arrives. It binds to AudioCacheService to play cached copies and to download or delete
 * them. Taps go to AudioService, or for remote playlist tracks first to a loader that resolves the
 * address. The static helpers are called by the callback and task classes to show errors, to build
 * and rebuild the track info dialog and to stop its reader.
 */
package app.quatalor.shariahmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player: lists the tracks of the playlist and plays the one tapped. A long
 * press offers the track's info, its download into the audio cache and the
 * deletion of that download.
 */
public class Audioplayer_1627289282_6bea6fb31d extends ListActivity {

	/**
	 * Names of the private files that hold the saved playlist and the audio cache index.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	static final String AUDIO_CACHE_FILENAME = "audio_cache";

	private static final int MENU_TRACK_INFO = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_DELETE_DOWNLOAD = 3;

	/**
	 * Filled by the callback and task classes that read track info or resolve remote playlists,
	 * and buildTrackInfoText() combines the info fields.
	 */
	String lastErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean trackInfoShown;

	private String infoText = "";
	private AsyncTask<String, Void, TrackInfo> trackInfoReader;
	private AudioCacheService audioCache;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * PLAYLIST_NOT_LOADED triggers expansion from resources, while LOADED and EXPANDED both redraw
	 * the list.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audioplayer_1626405828_57b624eb7c_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
				expandPlaylist();
			else
				showTracks();
		}
	};

	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
			// switchFile() runs once the service is connected; until then audioCache is null and
			// the cache features are skipped.
			audioCache.switchFile(AUDIO_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
		registerForContextMenu(getListView());

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(Audioplayer_1626405828_57b624eb7c_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1626405828_57b624eb7c_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1626405828_57b624eb7c_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so the result broadcast cannot arrive
		// unheard.
		localBroadcastManager.registerReceiver(playlistReceiver, filter);

		startService(Audioplayer_1626405828_57b624eb7c_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}

	// No playlist was saved yet: expand it from the string arrays and save it
	private void expandPlaylist() {
		Audioplayer_1626405828_57b624eb7c_PlaylistManager.setCurrentPlaylist(
				new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
		Intent intent = new Intent(Audioplayer_1626405828_57b624eb7c_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1626405828_57b624eb7c_PlaylistManager.class);
		intent.putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	@SuppressWarnings("unchecked")
	private void showTracks() {
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) getListAdapter();
		// Titles are added in playlist order, so a list position is also the track's index, which
		// the click and context menu handlers rely on.
		adapter.clear();
		for (AudioItem item : tracks())
			adapter.add(item.title);
	}

	private static List<AudioItem> tracks() {
		Playlist playlist = Audioplayer_1626405828_57b624eb7c_PlaylistManager.getCurrentPlaylist();
		// Without a current playlist an empty list is returned, so the list shows nothing.
		return playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
	}

	// The cached copy of a track when the audio cache holds it, else null
	private String cachedPath(AudioItem item) {
		// Only a complete entry counts as cached, and while the cache service is not connected
		// every track plays from its own path.
		return audioCache != null && audioCache.isCached(item.path) ? audioCache.getFilePath(item.path) : null;
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		AudioItem item = tracks().get(position);
		// A remote playlist track must first be resolved to a stream address, while other tracks
		// play at once; a null path makes AudioService use the track's own address.
		if (item.isRemotePlaylist())
			new PlaylistResultLoader(this, new RemotePlaylistCallback(this, item)).execute(item.path);
		else
			startService(AudioService.createPlayIntent(this, position, cachedPath(item)));
	}

	// Plays the first address of the remote playlist that the track points at
	static void playRemotePlaylist(Audioplayer_1627289282_6bea6fb31d activity, AudioItem item, PlaylistResult result) {
		if (result.addresses.isEmpty())
			Toast.makeText(activity, activity.lastErrorMessage, Toast.LENGTH_LONG).show();
		else
			activity.startService(AudioService.createPlayIntent(activity, tracks().indexOf(item), result.addresses.get(0)));
	}

	// Drops the last track info dialog, so that the next one is built anew
	static void removeTrackInfoDialog(Audioplayer_1627289282_6bea6fb31d activity) {
		// Dialogs made through showDialog() are kept by id, so removing id 2 makes the next
		// showDialog(2) call onCreateDialog() again with the current infoText.
		activity.removeDialog(2);
	}

	// Builds the track info dialog's text from the info fields
	static void buildTrackInfoText(Audioplayer_1627289282_6bea6fb31d activity) {
		// The track_info_text resource takes title, artist, album, genre, comment and path as
		// arguments, in this order.
		activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle, activity.infoArtist,
				activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
	}

	// Ends the background reading of track info if it still runs
	static void cancelTrackInfoReader(Audioplayer_1627289282_6bea6fb31d activity) {
		if (activity.trackInfoReader != null) {
			// cancel(true) may interrupt the reading thread, and clearing the field lets a new
			// reader start.
			activity.trackInfoReader.cancel(true);
			activity.trackInfoReader = null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
		menu.add(0, MENU_DOWNLOAD, 1, R.string.download);
		menu.add(0, MENU_DELETE_DOWNLOAD, 2, R.string.delete_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = tracks().get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
			case MENU_TRACK_INFO:
				// The progress dialog shows first; the remote case is posted to the list view, so
				// it runs after this menu handler returns.
				showDialog(3);
				if (item.isRemotePlaylist()) {
					getListView().post(new RemotePlaylistInfoTask(this, item));
				} else {
					String cached = cachedPath(item);
					trackInfoReader = new TrackInfo.Reader(new TrackInfoDialogCallback(this, item),
							new TrackInfoErrorTask(this)).execute(cached != null ? cached : item.path);
				}
				return true;
			case MENU_DOWNLOAD:
				// Download and delete do nothing while the cache service is not connected.
				if (audioCache != null)
					audioCache.download(item.path);
				return true;
			case MENU_DELETE_DOWNLOAD:
				if (audioCache != null)
					audioCache.deleteCachedFile(item.path);
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Built with infoText as it is at this moment; removeTrackInfoDialog() is what
				// lets a newer text be shown.
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setMessage(infoText)
						.setPositiveButton(android.R.string.ok, null)
						.create();
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.reading_track_info));
				progress.setIndeterminate(true);
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}
}
