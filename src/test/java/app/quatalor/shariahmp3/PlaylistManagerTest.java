/*
 * Runs the playlist manager's expand, load, save and cancel actions and checks what it broadcasts
 * and which current playlist it leaves. A receiver on the local broadcast manager records every
 * broadcast under the manager's prefix, and last() reduces the latest one to its action suffix
 * plus status. Expanding reads the playlist resource arrays and saves them to a file named
 * playlist, which the load tests read back, check by age and overwrite with bytes of another
 * format. The last test plays from the expanded playlist through AudioService until the track
 * ends.
 */
package app.quatalor.shariahmp3;

import static app.quatalor.shariahmp3.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * A broadcast action is the manager's action prefix plus broadcast. plus a name such as
     * PLAYLIST_LOADED.
     */
    private static final String PREFIX = Audioplayer_1626405828_57b624eb7c_PlaylistManager.getActionPrefix() + "broadcast.";

    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        newProcess();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
            filter.addAction(PREFIX + action);
        // An intent filter matches only if it lists every category the intent carries, so the
        // default category is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent intent(String action) {
        // Explicit intent for the manager class with only an action; callers add the extras.
        return new Intent(action, null, app(), Audioplayer_1626405828_57b624eb7c_PlaylistManager.class);
    }

    private static Intent expandIntent() {
        Playlist header = new Playlist("lectures", "Lectures");
        header.author = "The Lecturer";
        // The header is set as the current playlist first, and the test expects its author to
        // appear in the expanded playlist.
        Audioplayer_1626405828_57b624eb7c_PlaylistManager.setCurrentPlaylist(header);
        return intent(Audioplayer_1626405828_57b624eb7c_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_FILENAME, "playlist")
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static Playlist current() {
        return Audioplayer_1626405828_57b624eb7c_PlaylistManager.getCurrentPlaylist();
    }

    // The last broadcast's action and status
    private String last() {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_STATUS);
        // For example an ERROR broadcast with status ERROR_SAVING gives ERROR ERROR_SAVING, and a
        // PLAYLIST_SAVED broadcast without status gives PLAYLIST_SAVED.
        return intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : "");
    }

    private String load(long maxAgeMillisecs) throws Exception {
        // Clearing first means a non-null playlist afterwards can only come from this load.
        Audioplayer_1626405828_57b624eb7c_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1626405828_57b624eb7c_PlaylistManager.createLoadIntent(app(), "playlist")
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs));
        return last();
    }

    @Test
    public void expandBuildsSavesAndHandsOverThePlaylist() throws Exception {
        run(expandIntent());
        // The first broadcast carries the id taken from the header.
        assertEquals("lectures", broadcasts.get(0).getStringExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("PLAYLIST_SAVED", last());
        String[] files = app().getResources().getStringArray(R.array.playlist_files);
        Playlist playlist = current();
        assertEquals(files.length, playlist.tracks.size());
        AudioItem third = playlist.tracks.get(2);
        assertEquals(files[2], third.path);
        assertEquals(app().getResources().getStringArray(R.array.playlist_titles)[2], third.title);
        assertEquals(app().getResources().getStringArray(R.array.playlist_descriptions)[2], third.description);
        assertEquals(app().getResources().getStringArray(R.array.playlist_track_types)[2], third.trackType);
        assertEquals("The Lecturer", playlist.author);
        // AudioService plays from the expanded playlist: the track's own address
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = run(AudioService.createPlayIntent(app(), 0, null));
        assertEquals(DataSource.toDataSource(files[0]), shadowOf(service.player).getDataSource());
    }

    @Test
    public void loadReadsTheSavedPlaylist() throws Exception {
        run(expandIntent());
        Playlist expanded = current();
        assertEquals("PLAYLIST_LOADED", load(0));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1626405828_57b624eb7c_PlaylistManager.getStatus(app()));
        Playlist loaded = current();
        // A different object with the same id, author and tracks shows the playlist was read from
        // the file.
        assertTrue(loaded != expanded && loaded.id.equals("lectures") && loaded.author.equals("The Lecturer"));
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        assertEquals(expanded.tracks.get(1).title, loaded.tracks.get(1).title);
        assertEquals(expanded.tracks.get(1).path, loaded.tracks.get(1).path);
    }

    @Test
    public void loadTellsMissingStaleAndUnreadableFiles() throws Exception {
        // Before any expansion there is no file, so the load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(0));
        run(expandIntent());
        // After 50 ms the file passes a 60 s limit but fails a 10 ms one.
        Thread.sleep(50);
        assertEquals("PLAYLIST_LOADED", load(60000));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(10));
        // Overwrites the saved file with bytes that lack the playlist format, so loading fails and
        // no playlist is set.
        try (FileOutputStream out = app().openFileOutput("playlist", 0)) {
            out.write("#EXTM3U\n".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(0));
        assertNull(current());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrTellsTheError() throws Exception {
        Audioplayer_1626405828_57b624eb7c_PlaylistManager.setCurrentPlaylist(new Playlist("saved", "Saved"));
        run(intent(Audioplayer_1626405828_57b624eb7c_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_FILENAME, "playlist"));
        assertEquals("PLAYLIST_SAVED", last());
        assertEquals("PLAYLIST_LOADED", load(0));
        assertEquals("saved", current().id);

        // An empty file name makes the save end in an ERROR broadcast with status ERROR_SAVING.
        run(intent(Audioplayer_1626405828_57b624eb7c_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1626405828_57b624eb7c_PlaylistManager.EXTRA_FILENAME, ""));
        assertEquals("ERROR ERROR_SAVING", last());
    }

    private String cancelThenHandle(Intent work) {
        ServiceController<Audioplayer_1626405828_57b624eb7c_PlaylistManager> manager = Robolectric.buildService(
                Audioplayer_1626405828_57b624eb7c_PlaylistManager.class, intent(Audioplayer_1626405828_57b624eb7c_PlaylistManager.ACTION_CANCEL));
        // ACTION_CANCEL is delivered to this manager first, and the work is then handled by the
        // same instance, so it starts after the cancel.
        manager.create().startCommand(0, 1);
        // onHandleIntent runs the work directly on the test thread.
        manager.get().onHandleIntent(work);
        idle();
        return last();
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        // Expanding first leaves a saved file, so the cancelled load has a file it would otherwise
        // have read.
        run(expandIntent());
        assertEquals("ERROR CANCELLED_LOADING",
                cancelThenHandle(Audioplayer_1626405828_57b624eb7c_PlaylistManager.createLoadIntent(app(), "playlist")));
        assertEquals("ERROR CANCELLED_EXPANDING", cancelThenHandle(expandIntent()));
    }

    @Test
    public void audioServicePlaysTheGivenAddressUntilTheEndAndReleasesThePlayer() throws Exception {
        run(expandIntent());
        // This path is passed to the play intent for track 1, and the player must use it rather
        // than the track's own address.
        String cached = app().getFilesDir() + "/lecture2.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(app(), 1, cached)).create().startCommand(0, 1);
        idle();
        ShadowMediaPlayer player = shadowOf(service.get().player);
        assertEquals(DataSource.toDataSource(cached), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Idling 2 s runs past the registered 1000 ms duration, so playback completes and the
        // service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service releases its player, which the shadow reports as END.
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
