/*
 * Writes a registered cache index to the app's private file of the same name, on the worker thread
 * of an IntentService that runs in the foreground, then broadcasts SAVED or ERROR locally along
 * with the file name. The static helpers are shared, and AudioCacheUpdater uses the same
 * notification and write routine.
 */
package app.quatalor.shariahmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This IntentService writes a registered cache map to its file in the app's files.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // A service started with startForegroundService() must call startForeground() at once
    static void showForegroundNotification(Service service) {
        // The notification uses the audio_cache channel and the audio_cache_notification id, so
        // both services that call this show the same one.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's former content, and the stream is closed even when
        // map.write() throws.
        try (FileOutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");
        String result = "SAVED";
        try {
            // Only a map already registered under this name can be saved; when there is none, the
            // request ends in ERROR.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
                throw new IOException("No cache registered as " + filename);
            write(this, filename, map);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("app.quatalor.shariahmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("app.quatalor.shariahmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
