package app.quatalor.shariahmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles playlist loading, expanding and saving asynchronously.
 * A playlist is either loaded from a previously saved playlist file or expanded
 * from string array resources.
 */
public class Audioplayer_1626405828_57b624eb7c_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_STATUS = "app.quatalor.shariahmp3.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "app.quatalor.shariahmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "app.quatalor.shariahmp3.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "app.quatalor.shariahmp3.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "app.quatalor.shariahmp3.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "app.quatalor.shariahmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "app.quatalor.shariahmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "app.quatalor.shariahmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "app.quatalor.shariahmp3.PlaylistManager.extra.PLAYLIST_ID";

	// Default maximum age for playlist files = 1 day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String DEFAULT_PREFS_FILE = "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it outlives the service instance. ACTION_EXPAND and ACTION_SAVE both read it and
	 * fail when it is null.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled; // Clients can order us to cancel what we're doing
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1626405828_57b624eb7c_PlaylistManager() {
		super("Audioplayer_1626405828_57b624eb7c_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist. Clients must pass the returned
	 * Intent to Context.startService() to initiate the load.
	 *
	 * @param context
	 *            Information about the current application environment
	 * @param filename
	 *            Name of the playlist file to load
	 * @return The Intent containing the appropriate data to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1626405828_57b624eb7c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
		// the file however old it is. The one-day default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Create a new PlaylistFile instance and load the playlist
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return null;

		try {
			// The clock is read before loading, so the time spent reading the file does not add to
			// its age. For example, with the one-day default a file stamped 25 hours ago is STALE,
			// and so is one stamped in the future (negative age).
			long now = System.currentTimeMillis();
			// Load the Playlist
			playlistFile.load(this, filename);

			// A cancelled or failed load returns null without setting a status here, so the status
			// stays as the caller set it.
			if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
				// If a maximum age has been set for this operation, then we
				// need to check whether the file we've been asked to load has
				// become stale.
				long age = now - playlistFile.timestamp;
				// If a maximum age was requested then maxAgeMilliseconds is > 0
				if ((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds)) {
					// ...either it's further into the future than our defined
					// "time tolerance" or we are now older than maxAge. In
					// either case the file is stale.
					setStatus(PlaylistStatus.STALE);
				} else {
					// Create our actual playlist instance
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file gives NOT_FOUND and a null playlist, which onHandleIntent reports as
			// PLAYLIST_NOT_LOADED carrying this status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance of this
	 * service, even one already destroyed. valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(DEFAULT_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String nameOfStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(nameOfStatus);
		}

		return status;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which use
	 * a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "app.quatalor.shariahmp3.Audioplayer_1626405828_57b624eb7c.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty filename is reported as ERROR_SAVING and no file is
		// written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Create the PlaylistFile instance to save the Playlist
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences file in step. broadcastError and the not-loaded
	 * broadcast read the field, so this must be called before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(DEFAULT_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the static isLoading, isSaving and isExpanding
				// checks see the new status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion builds a new
	 * playlist and may then save it.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A file operation is not cancelled while status is SAVING, so a save still running at
	 * teardown is allowed to finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel the active playlist file operation
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
		// Cancel the playlist builder object if need be
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isBuilding()))
			playlistBuilder.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread. A null intent does nothing.
		if (intent == null) return;
		String action = intent.getAction();
		Resources resources;

		/* === LOADING === */
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no maxAge value was passed then we default to 1 day.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// ...load the file and determine if it has become stale...
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else
				loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

			// Loader task has been cancelled...
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				// cancelled is set from onStartCommand and never cleared. After one ACTION_CANCEL,
				// every later load or expand in this instance reports cancellation.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// ...otherwise a playlist was loaded...
			if (loadedPlaylist != null) {
				// ... broadcast the result back to our handler...
				Intent playlistLoaded = new Intent();
				playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so a receiver calling getCurrentPlaylist sees the
				// new playlist.
				setCurrentPlaylist(loadedPlaylist);
				playlistLoaded.putExtra(EXTRA_FILENAME, filename);
				playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
						loadedPlaylist.id);
				localBroadcastManager.sendBroadcast(playlistLoaded);
			} else {
				// ...otherwise the load failed altogether...
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING if the file reported failure without throwing.
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(playlistNotLoaded);
			}
		}
		/* === EXPANDING === */
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist loadedPlaylist = currentPlaylist;
			boolean save = false;
			String playlistID;
			int filesResID = 0, titlesResID = 0, descriptionsResID = 0, trackTypesResID = 0;

			// Expansion needs a playlist from an earlier load or from setCurrentPlaylist. Without
			// one nothing is built.
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistID = loadedPlaylist.id;

			// Retrieve the resourceIDs for the files/titles/descriptions for
			// this playlist
			filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Missing IDs default to 0, and getStringArray throws Resources.NotFoundException for
			// an ID that names no array, so all four extras must be supplied.
			titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResID = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResID = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs both the flag and a non-empty filename. Otherwise the
			// flag is ignored.
			if (filename != null && !"".equals(filename))
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// ...determine if the operation was cancelled from outside...
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else if (loadedPlaylist != null 
					&& (resources = getResources()) != null){
				// ...otherwise kick off playlist expansion...
			        playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
			        if (playlistBuilder != null){
			        	// Get resource arrays for files, titles and descriptions
			        	String[] files = resources.getStringArray(filesResID);
				        String[] titles = resources.getStringArray(titlesResID);
				        String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
			        	// Set the metadata for the new playlist
			        	playlistBuilder.description = loadedPlaylist.description;
			        	playlistBuilder.subtitle = loadedPlaylist.subtitle;
				        playlistBuilder.coverImage = loadedPlaylist.coverImage;
				        playlistBuilder.author = loadedPlaylist.author;
			        	playlist = playlistBuilder.addTracks(files, 
                                titles, descriptions, trackTypes).build();
			        } else playlist = null;
			} else
				// ...otherwise nothing could be expanded...
				playlist = null;

			// ...determine if we were cancelled...
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			// ...otherwise what was the result of expansion proper...
			if (playlist != null) {
				// ...we have an expanded playlist
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(playlist);
				// ...broadcast the result and save the playlist...
				if (playlist != null) {
					Intent expanded = new Intent();
					expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
					// the expanded version.
					currentPlaylist = playlist;
					expanded.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
					localBroadcastManager.sendBroadcast(expanded);
				}
				// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or ERROR.
				if (save) {
				    savePlaylist(playlist, filename);
				}
			} else {
				// ...otherwise the expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		}
		/* === EXPANDED PLAYLIST SAVING === */
		else if (ACTION_SAVE.equals(action)) {
			// A null current playlist or an empty filename ends as ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Accepts a cancel intent. If the action requested is ACTION_CANCEL then
	 * the IntentService cancels any operations currently in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before the intent is queued for
		// onHandleIntent. That is what lets a cancel reach work already in progress.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				// stopSelf leads to onDestroy, which also cancels any running load or build.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
