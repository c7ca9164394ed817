/*
 * Marks one download as finished in a cache index and saves it. The index registered under the
 * given file name is updated in place when there is one, and otherwise it is read from the private
 * file into a fresh map. The key gets the downloaded file's name, the complete flag and DOWNLOADED
 * status, then the whole index is written back and SAVED or ERROR is broadcast with all of the
 * request's extras.
 */
package app.quatalor.shariahmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This IntentService records a finished download in the cache file that it was
 * started for, when that file is no longer the current one. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "app.quatalor.shariahmp3.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED requests are handled; others are dropped without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra("app.quatalor.shariahmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("app.quatalor.shariahmp3.extra.KEY");
        String path = intent.getStringExtra("app.quatalor.shariahmp3.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A missing or unreadable file raises an IOException, and the request ends in
                // ERROR.
                try (FileInputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }
            // Only the file's name is stored, and getFilePath() later joins it with the map's
            // folder.
            map.setFileName(key, new File(path).getName());
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("app.quatalor.shariahmp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
