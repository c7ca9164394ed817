/*
 * Drives the player activity under Robolectric. It checks the list on a first and a later start,
 * taps on a local track, a cached track and a remote playlist, and the track info and download
 * menu items. The cache service is created directly and handed to the activity's bindService
 * through the shadow application, so the test and the activity share one instance. Playback is
 * checked on the shadow media player of the audio service that each tap starts.
 */
package app.quatalor.shariahmp3;

import static app.quatalor.shariahmp3.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HttpServer server;
    private AudioCacheService audioCache;
    private ActivityController<Audioplayer_1627289282_6bea6fb31d> controller;
    private Audioplayer_1627289282_6bea6fb31d player;

    @Before
    public void setUp() throws Exception {
        newProcess();
        server = server();
        audioCache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Bind requests for AudioCacheService get this binder, so downloads started from the menu
        // land in audioCache.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), audioCache.onBind(new Intent()));
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1627289282_6bea6fb31d.class).setup();
        player = controller.get();
        // Services started during setup are run before a test reads the list.
        runStartedServices();
    }

    private ListView list() {
        return player.getListView();
    }

    private AudioItem track(int position) {
        // Reads the track the manager currently holds, so a test can change its path before
        // tapping it.
        return Audioplayer_1626405828_57b624eb7c_PlaylistManager.getCurrentPlaylist().tracks.get(position);
    }

    private void tap(int position) throws Exception {
        shadowOf(list()).performItemClick(position);
    }

    private void longPressMenu(int position, int itemId) {
        // The position serves both as list position and as row id.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list(), position, position);
        // Acts as a long-press menu choice: the tests use item id 1 for track info and 2 for
        // download.
        player.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    private ShadowMediaPlayer playerOf() throws Exception {
        // Expects the next started service to be the play intent from a tap, runs it, and returns
        // the shadow of its MediaPlayer.
        Intent play = shadowOf(app()).getNextStartedService();
        AudioService service = run(play);
        idle();
        return shadowOf(service.player);
    }

    @Test
    public void firstStartExpandsThePlaylistAndTheNextLoadsItsFile() throws Exception {
        String[] titles = app().getResources().getStringArray(R.array.playlist_titles);
        // With no saved file, the first start expands the list from resources and saves it, ending
        // at SAVED.
        assertEquals(titles.length, list().getCount());
        assertEquals(titles[0], list().getItemAtPosition(0));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1626405828_57b624eb7c_PlaylistManager.getStatus(app()));

        controller.destroy();
        // Clearing the current playlist makes the second start read the saved file, ending at
        // FRESH.
        Audioplayer_1626405828_57b624eb7c_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1626405828_57b624eb7c_PlaylistManager.getStatus(app()));
        assertEquals(titles.length, list().getCount());
        assertEquals(titles[2], list().getItemAtPosition(2));
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        // Registers a 1000 ms duration for this source so the shadow player can prepare and start
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track(0).path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(0);
        ShadowMediaPlayer playing = playerOf();
        assertEquals(DataSource.toDataSource(track(0).path), playing.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
    }

    @Test
    public void remotePlaylistPlaysItsFirstAddressOrShowsTheError() throws Exception {
        String stream = serve(server, "/stream.mp3", 200, "audio/mpeg", "mp3") + "?quality=high";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The .m3u holds a header, an #EXTINF comment and one address with a query, so that
        // address is the one that must be played.
        track(2).path = serve(server, "/live.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\n" + stream + "\n");
        tap(2);
        // The remote playlist is read in the background, so the test waits for the play intent to
        // appear.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(DataSource.toDataSource(stream), playerOf().getDataSource());

        // A .pls with only its section header and NumberOfEntries has no address, and the tap ends
        // in the no-address toast.
        track(2).path = serve(server, "/empty.pls", 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=0\n");
        tap(2);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.playlist_has_no_address), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheFailure() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(track(0).path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Lecturer");
        ShadowMediaMetadataRetriever.addMetadata(track(0).path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        longPressMenu(0, 1);
        // A progress dialog shows while the tags are read, and the test waits until another dialog
        // replaces it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.contains("Artist: The Lecturer") && text.contains("Genre: Speech")
                && text.contains(track(0).title) && text.contains(track(0).path));

        // Makes reading the tags of track 1 throw, which must end in the unable-to-get-track-info
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(1).path), new IllegalArgumentException());
        longPressMenu(1, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCachesTheTrackAndTapPlaysTheCachedCopy() throws Exception {
        track(1).path = serve(server, "/lecture2.mp3", 200, "audio/mpeg", "lecture two");
        // Menu item 2 downloads through the bound cache service, and running the started services
        // completes the download.
        longPressMenu(1, 2);
        runStartedServices();
        assertTrue(audioCache.isCached(track(1).path));
        String cached = audioCache.getFilePath(track(1).path);
        assertEquals("lecture two", new String(Files.readAllBytes(Paths.get(cached)), "UTF-8"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Once cached, a tap plays the cached file path rather than the track's address.
        tap(1);
        assertEquals(DataSource.toDataSource(cached), playerOf().getDataSource());
    }
}
