/*
 * Reads a saved cache index from the app's private files on the service's worker thread, registers
 * the filled map with AudioCacheService under the file's name, and announces the outcome with a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package app.quatalor.shariahmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService reads a cache file from the app's files and registers
 * its map with the AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");
        String result;
        try (FileInputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            // Registration comes only after read() has succeeded, so a map whose reading threw is
            // never registered.
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException fnfe) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("app.quatalor.shariahmp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("app.quatalor.shariahmp3.extra.FILENAME", filename);
        // The request's MERGE_AND_DELETE flag, false when absent, is passed back unchanged, so the
        // broadcast's receiver sees what the requester asked for.
        broadcast.putExtra("app.quatalor.shariahmp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("app.quatalor.shariahmp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
