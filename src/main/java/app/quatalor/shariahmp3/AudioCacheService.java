/*
 * Runs as an Android service that keeps a cache of downloaded audio files keyed by URL, with one
 * AudioCacheMap as the current map and a static registry holding maps by cache filename. Intents
 * to onStartCommand and direct calls through the bound API request downloads, deletes, loads and
 * saves, and the work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Their results come back as local broadcasts to four inner receivers
 * registered in onCreate. Those receivers update the current map, the pendingUrls set and the
 * activeDownloads counter that holds the foreground notification, then re-broadcast outcomes as
 * AudioCache.broadcast actions. Saving and loading are guarded by filename fields, so a second
 * request for a file already being saved or loaded is ignored until its result arrives.
 */
package app.quatalor.shariahmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance works on one current map at a time, named by currentFilename; maps for other cache
 * files are reached only through the static registry by filename.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    //////////////////// Private Properties //////////////////////
    private String currentFilename = ""; // Set by selectFile()
    /**
     * Starts null and becomes "" in onCreate; startSaving compares against it with equals, and
     * each saver receiver outcome for the matching name clears it again.
     */
    private String savingFilename;  // Filename we are saving, empty string if not saving
    /**
     * Starts null and becomes "" in onCreate; loadFile sets it before starting the loader, and the
     * loader receiver clears it on the outcome for that name.
     */
    private String loadingFilename; // Filename we are loading, empty string if not loading
    /**
     * After a save ends in SAVED, CANCELLED or ERROR, the saver receiver loads this name if it is
     * non-empty; loadFile clears it once that same name starts loading.
     */
    private String pendingFilename = ""; // File to be loaded once current saving completes

    /**
     * Milliseconds from System.currentTimeMillis, stamped on every map status change and after
     * each load or merge; both timestamps start at 0, so nothing counts as changed before the
     * first change.
     */
    private long lastChangeTime;    // The last time a change to the cache was made
    /**
     * Stamped only when the saver reports SAVED for the file being saved; cancelled or failed
     * saves leave it alone, so the cache still counts as changed.
     */
    private long lastSaveTime;  // The last time we saved the cache

    /**
     * Created in the constructor, replaced by selectFile and by a merge-load, and set to null in
     * onDestroy, which is why the public accessors check it for null.
     */
    private AudioCacheMap currentMap; // Map for current file

    /**
     * Number of holders of the foreground notification: raised by startForegroundNotification and
     * lowered when a download ends; it is clamped at zero and stopForeground runs when it reaches
     * zero.
     */
    private int activeDownloads;
    /**
     * Built once by getNotification and reused, so each build keeps the settings from earlier
     * builds unless they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Created on demand by addPending and set back to null whenever it empties, so null simply
     * means no URL is pending; isPending handles the null case.
     */
    private Set<String> pendingUrls; // URLs currently being downloaded

    private FileDownloaderReceiver downloaderReceiver; // BroadcastReceiver
    private AudioCacheSaverReceiver saverReceiver; // BroadcastReceiver
    private AudioCacheLoaderReceiver loaderReceiver; // BroadcastReceiver
    private AudioCacheUpdaterReceiver updaterReceiver; // BroadcastReceiver
    /**
     * Obtained in onCreate; every broadcast this service sends or receives goes through it, so
     * only components in the same process take part.
     */
    LocalBroadcastManager localBroadcastManager;

    /* Callbacks */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String error = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, error);
            }
        }
    };
    /**
     * Attached as the statusListener of whichever map is current, so status changes reported by
     * the map stamp lastChangeTime and are broadcast.
     */
    private AudioCacheApi.StatusListener mapListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Broadcast the change and call the StatusListener if there is one
            AudioCacheService.this.onStatusChanged(key, status);
        }
    };
    /**
     * Called from onStatusChanged after the broadcast, only when it is non-null.
     */
    private StatusListener statusListener;

    ///////// Static (shared) properties ////////
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() { return 1024; }

    //////////////////// Constructor //////////////////////
    public AudioCacheService() {
        super();
        // The map made here has deleteListener but no statusListener; onCreate attaches
        // mapListener before anything runs.
        currentMap = new AudioCacheMap(defaultCacheSize(),deleteListener);
    }

    //////////////////// OnStartCommand()  //////////////////////
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // We return lifetime of this service:
        final int lifetime = START_NOT_STICKY;

        // Actions are compared as exact strings; an action matching no branch does nothing.
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new intents are delivered.
        String action = intent.getAction();
        if (action.equals("app.quatalor.shariahmp3.AudioCache.action.START")) {

            // This action doesn't really do anything at the moment


        } else if (action.equals("app.quatalor.shariahmp3.AudioCache.action.SAVE_CACHE")) {

            String cacheFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename; when both are empty,
            // startSaving receives null or "" and does nothing.
            if ((cacheFilename == null || cacheFilename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {

                cacheFilename = currentFilename; // Default to current file if none specified

            }
            // With ONLY_IF_CHANGED, the save runs only if lastChangeTime is after lastSaveTime: a
            // change at 5000 ms after a save at 4000 ms saves, while equal stamps skip.
            boolean onlyIfChanged = intent.getBooleanExtra("app.quatalor.shariahmp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {

                saveFile(cacheFilename);
            }

        } else if (action.equals("app.quatalor.shariahmp3.AudioCache.action.LOAD_CACHE")) {

            // Same fallback as SAVE_CACHE; loadFile then ignores an empty name and a name whose
            // load is already running.
            String cacheFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {

                cacheFilename = currentFilename; // Default to current file if none specified

            }
            loadFile(cacheFilename);

        } else if (action.equals("app.quatalor.shariahmp3.AudioCache.action.SET_ITEM")) {

            // Nothing is done for this action

        } else if (action.equals("app.quatalor.shariahmp3.AudioCache.action.DOWNLOAD")) {

            // A missing FROM_URI gives a null url; downloadFile then posts the foreground
            // notification, releases it again at once and returns false.
            String url = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("app.quatalor.shariahmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("app.quatalor.shariahmp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("app.quatalor.shariahmp3.extra.AUTOPLAY_INTENT");
            // Unlike the bound download(url), this path passes overwrite, autoplay and the
            // autoplay PendingIntent through from the extras.
            downloadFile(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("app.quatalor.shariahmp3.AudioCache.action.DELETE")) {

            // deleteCachedFile does nothing for a missing URL or one the current map does not
            // report as cached.
            String url = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");
            deleteCachedFile(url);

        }

        return lifetime;
    }

    //////////////////// Broadcasting  /////////////////////////

    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        // Every broadcast built here carries CATEGORY_DEFAULT, so a listener's IntentFilter must
        // list that category to match it, as the filters in onCreate do.
        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.FROM_URI",fromUri);
        intent.putExtra("app.quatalor.shariahmp3.extra.TO_PATH",toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteListener, by deleteCachedFile's callback, and by the merge-load path, which
     * passes the deleted file's path as both values.
     */
    void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.FROM_URI",fromUri);
        intent.putExtra("app.quatalor.shariahmp3.extra.TO_PATH",toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which file or
     * download failed.
     */
    void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds whatever key the caller passes: a URL for a failed delete, or a file path for a
     * failed merge-load delete.
     */
    void broadcastErrorMessage(String cacheFilename, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("app.quatalor.shariahmp3.extra.FILE", cacheFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same CANCELLED action is used for cancelled saves and cancelled loads; only the filename
     * tells them apart.
     */
    void broadcastCancelled(String cacheFilename) {

        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.FILENAME", cacheFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the downloader receiver for downloads the current map tracks, and from the updater
     * receiver for downloads recorded in another cache file.
     */
    void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.FROM_URI",fromUri);
        intent.putExtra("app.quatalor.shariahmp3.extra.TO_PATH",toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load selects its file, and after a preload is merged into the current
     * map.
     */
    void broadcastLoaded(String cacheFilename) {

        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.FILENAME",cacheFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /* Other Methods */
    @Override
    public void onLowMemory() {
        // Currently we just use the default onLowMemory() implementaiton
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all had unbound.
        return true;
    }

    boolean isPending(String key) {

        // False for a null key and whenever no set exists, because pendingUrls is null whenever it
        // would be empty.
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /*
     * Returns the currently active cache directory.
     */
    public String getCacheDirectory() {

        // Returns "" when there is no current map, as after onDestroy.
        String cacheDirectory = "";
        if (currentMap != null) {

            cacheDirectory = currentMap.getDirectory();

        }
        return cacheDirectory;
    }

    public static void registerMap(String filename, AudioCacheMap map) {

        // Null or empty names are ignored; a non-null map replaces any map already under that
        // name, and a null map removes the entry, so registerMap(name, null) unregisters.
        if (filename != null && filename.length() > 0) {

            if (cacheRegistry == null) {

                // Thread safe map
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {

                if (map != null) {

                    cacheRegistry.put(filename, map);

                } else {

                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    // Returns the specified cache map or null if not found
    public static AudioCacheMap getMap(String filename) {

        // Null for an empty name, before anything has been registered, or when no map is
        // registered under the name.
        AudioCacheMap reply = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {

            reply = cacheRegistry.get(filename);
        }
        return reply;
    }

    // Remembers that the given cache file must not be preloaded again
    private static void markNotFound(Context context, String filename) {

        // Writes the key "notfound_" + filename, for example "notfound_a.cache", into the
        // "AudioCacheService" preferences, the same key preloadFile reads; apply() writes to disk
        // in the background.
        if (filename != null && filename.length() > 0) {

            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /* Start Foreground Notification */
    private void startForegroundNotification(Notification notification) {

        // All downloads share one notification id, so each call updates the same notification
        // while the counter records one more holder; with two downloads running the counter is 2
        // and the first completion only lowers it to 1.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    //////////////////// Life-cycle Methods //////////////////////
    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channel "audio_cache" must exist on Android 8 and later before notifications with that
        // channel id, built in getNotification, can be shown; it is low importance, hidden on the
        // lock screen and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int notificationImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache"
                    ,getString(R.string.audio_manager_notification_channel)
                    ,notificationImportance);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Recreate the map if there is none or only the empty placeholder
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {

            currentMap = new AudioCacheMap(defaultCacheSize(),deleteListener);
        }

        // Attached here because the map from the constructor has no status listener; an EMPTY
        // placeholder is replaced first so the listener never lands on it.
        currentMap.statusListener = mapListener;

        // Setup receiver of download information
        if (downloaderReceiver == null) {

            // Each receiver is created and registered only while its field is null; onDestroy
            // unregisters it and resets the field to null.
            IntentFilter filter = new IntentFilter("app.quatalor.shariahmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("app.quatalor.shariahmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("app.quatalor.shariahmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("app.quatalor.shariahmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("app.quatalor.shariahmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Setup receiver of save information
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("app.quatalor.shariahmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("app.quatalor.shariahmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("app.quatalor.shariahmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Reset to "" only when the receiver is registered, so the save guard compares
                // against a known empty value rather than null.
                savingFilename = "";
            }
        }

        // Setup receiver of load information
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("app.quatalor.shariahmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("app.quatalor.shariahmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("app.quatalor.shariahmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("app.quatalor.shariahmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }

        // Setup receiver of update information
        if (updaterReceiver == null) {

            // The updater's SAVED action is a different string from the saver's SAVED, so each
            // receiver only hears its own service.
            IntentFilter filter = new IntentFilter("app.quatalor.shariahmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("app.quatalor.shariahmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("app.quatalor.shariahmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results from the save started below, or from downloads
        // still running, no longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this lets saveIfChanged below start a save even if one for the same name
            // was still in progress.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentMap is still set; startSaving registers that map under
        // currentFilename, and the registry keeps it after this instance drops it.
        saveIfChanged();
        if (currentMap != null) {

            // The map can outlive the service in the static registry, so its listeners are
            // detached to stop it calling back into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    private void onStatusChanged(String key, CacheItem.Status status) {

        // Stamping the time here is what makes hasChangedSinceSave true, so the next saveIfChanged
        // or ONLY_IF_CHANGED save writes the file.
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.STATUS", status.name());
        intent.putExtra("app.quatalor.shariahmp3.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);

        // Call the StatusListener if there is one
        if (statusListener != null) {

            statusListener.onStatusChanged(key, status);
        }
    }

    private boolean hasChangedSinceSave() {

        // Strictly greater: equal timestamps count as unchanged.
        return (lastChangeTime > lastSaveTime);
    }

    /* Returns the NotificationBuilder */
    private NotificationCompat.Builder getNotification() {

        if (notificationBuilder == null) {

            // Uses the "audio_cache" channel created in onCreate; ongoing, so the user cannot
            // swipe it away while downloads hold it.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /* Private */
    private void addPending(String uri) {

        // Set back to null by the receivers when it empties, so it is recreated here on the next
        // add.
        if (pendingUrls == null) {

            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * A load already running for the same name blocks a repeat: calling loadFile("a") twice starts
     * one AudioCacheLoader until a loader result clears loadingFilename. The result arrives later
     * through AudioCacheLoaderReceiver.
     */
    void loadFile(String cacheFilename) {

        // Attempt to load file only if another load isn't already in progress
        if (cacheFilename != null && cacheFilename.length() > 0
                && !cacheFilename.equals(loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("app.quatalor.shariahmp3.extra.FILENAME", cacheFilename);

            // Set before startService so that a second request arriving before the result is seen
            // as a repeat.
            loadingFilename = cacheFilename; // Save this filename for comparison
            startService(intent);

            if (cacheFilename.equals(pendingFilename)) {
                pendingFilename = ""; // No longer pending, it is loading
            }
        }
    }

    public void setStatus(String uri, CacheItem.Status status) {

        // These setters forward to the current map and do nothing once it is null.
        if (currentMap != null) {

            currentMap.setStatus(uri,status);
        }
    }

    public void setPriority(String uri, int priority) {

        if (currentMap != null) {

            currentMap.setPriority(uri,priority);
        }
    }

    public void setPriorityAndStatus(String uri, int priority, CacheItem.Status status) {

        if (currentMap != null) {

            currentMap.setPriorityAndStatus(uri,priority,status);
        }
    }

    public void setComplete(String uri, boolean isComplete) {

        if (currentMap != null) {

            currentMap.setComplete(uri,isComplete);
        }
    }

    /*
     * Loads the given cache file in the background and merges it into the
     * current cache, unless it was marked as not found or is the current file.
     */
    public void preloadFile(String cacheFilename) {


        // Reads the flag stored by markNotFound or by a merge-load; preloadFile skips any name
        // whose flag is true.
        if (cacheFilename.length() > 0) {
            // Only load if not previously found
            boolean notFound = false;
            if (cacheFilename.length() > 0) {

                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService",
                                Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" +
                            cacheFilename,false);
                }
            }

            // The current file is not preloaded, since its map is already the one in use.
            if (!notFound && !cacheFilename.equals(currentFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("app.quatalor.shariahmp3.extra.FILENAME", cacheFilename);
                // MERGE_AND_DELETE makes the loader's result take the merge branch of
                // AudioCacheLoaderReceiver instead of selecting the file.
                intent.putExtra("app.quatalor.shariahmp3.extra.MERGE_AND_DELETE", true);

                // This is a "soft load" that does NOT set the cache synchronously!
                startService(intent);
            }
        }
    }

    private void selectFile(String filename, boolean merge) {

        // Looks the name up in the static registry to choose between using a map already there and
        // starting a fresh one.
        AudioCacheMap requestedCache = getMap(filename);
        if (requestedCache == null) {

            // With nothing registered, an empty map becomes current at once and is registered
            // under the name; its contents arrive later, and on LOADED the receiver calls
            // selectFile(name, true) to take whatever map is then registered under that name.
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = mapListener;
            registerMap(filename, currentMap);

            // Load the requested file now
            loadFile(filename);

        } else {

            // onDestroy detaches the listeners from the map it held, and that map can still be in
            // the registry, so they are attached again here.
            requestedCache.deleteListener = deleteListener;
            requestedCache.statusListener = mapListener;

            // Merging is skipped when not asked for and when the registered map already is the
            // current one, so a map is not merged into itself.
            if (merge && currentMap != null && requestedCache != currentMap) {

                // Transfer the current map items to the requested map
                requestedCache.merge(currentMap);
            }

            currentMap = requestedCache;
        }
        // Downloads started after this point are tagged with the new name, which the downloader
        // receiver compares at completion.
        currentFilename = filename;
    }

    /**
     * For example, with current file "a", switchFile("b") registers and saves the current map as
     * "a", then selects "b" without merging; switching to "a" again does nothing. A null name
     * throws on length().
     */
    public void switchFile(String newFilename) {

        if (newFilename.length() > 0) {

            // Save current filename if there is one
            if (currentMap != null) {

                if (newFilename.equals(currentFilename)) {

                    return; // No need to switch, already using this file
                }
                // With no current name, the items collected so far are merged into the new file's
                // map instead of being saved under an empty name.
                if (currentFilename == null || currentFilename.length() <= 0) {

                    // If no filename we merge with new filename
                    selectFile(newFilename, true);

                    return;
                }

                // Registered before saving so the old map stays reachable by name once currentMap
                // moves on.
                registerMap(currentFilename, currentMap);

                saveFile(currentFilename);
            }

            selectFile(newFilename, false);
        }
    }

    private void saveIfChanged() {

        // Starts a save of the current map under currentFilename; with an empty currentFilename,
        // startSaving does nothing.
        if (hasChangedSinceSave()) {

            startSaving(currentFilename, currentMap);
        }
    }

    private void startSaving(String filename, AudioCacheMap savingMap) {

        // Null or empty names, a null map and a name already being saved are ignored.
        if (filename != null && filename.length() > 0 && savingMap != null) {

            if (!filename.equals(savingFilename)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);

                // The saver intent carries only the filename; registering the map first is what
                // ties that name to the map to be saved.
                registerMap(filename, savingMap);

                intent.putExtra("app.quatalor.shariahmp3.extra.FILENAME", filename);

                savingFilename = filename;
                // ContextCompat.startForegroundService uses startForegroundService on Android 8
                // and later and plain startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void saveFile(String cacheFilename) {

        startSaving(cacheFilename, currentMap);
    }

    private void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras
        intent.putExtra("app.quatalor.shariahmp3.extra.FROM_URI", fromUri);
        intent.putExtra("app.quatalor.shariahmp3.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    public boolean download(String url) {

        // Same as downloadFile with no overwrite, no autoplay and no autoplay intent.
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * queued; false when offline, when there is no current map, or when the URL is null or empty.
     * The foreground notification is taken first and given back at the end if the URL did not
     * become pending.
     */
    public boolean downloadFile(String url, boolean overwrite, boolean autoplay,
                                PendingIntent autoplayIntent) {

        boolean callQueued = false;
        boolean isDownloading = isPending(url);
        if (isDownloading) {

            // The earlier request already holds the notification, so the counter is not raised
            // again.
            callQueued = true; // No need to call the service again
        } else {

            // Clears any file name a progress update left in the reused builder before the
            // notification is posted.
            Notification notification = getNotification()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);

            boolean skipDownload = false;

            if (currentMap != null && url != null && url.length() > 0) {

                // A cached entry whose file has gone missing falls through to a new download;
                // overwrite=true downloads even if the file exists.
                if (!overwrite && currentMap.isCached(url)) {

                    String path = currentMap.getFilePath(url);
                    File file = new File(path);
                    if (file.exists()) {

                        skipDownload = true;
                        callQueued = true;

                        currentMap.setStatus(url, CacheItem.Status.READY);

                        // Show wording to user indicating file is already in the cache
                        broadcastAlreadyInCache(url, path);
                    }
                }

                if (!skipDownload) {

                    // When offline nothing is queued and the status is left unchanged, so the
                    // method returns false.
                    if (NetworkUtils.isOnline()) {

                        currentMap.setStatus(url,CacheItem.Status.QUEUED);

                        // mkdirs returns false when the directory already exists, which is why its
                        // result is not checked.
                        File dir = new File(currentMap.getDirectory());
                        dir.mkdirs();

                        // The file name must be set before creating the file downloader Intent, so they match
                        String fileName = currentMap.createFileName(url);
                        currentMap.setFileName(url, fileName);

                        Intent downloader = new Intent(this, FileDownloader.class);
                        downloader.putExtra("app.quatalor.shariahmp3.extra.FROM_URI", url);
                        downloader.putExtra("app.quatalor.shariahmp3.extra.TO_PATH", currentMap.getFilePath(url));
                        downloader.putExtra("app.quatalor.shariahmp3.extra.ACCEPT_HEADER", "audio/*");
                        downloader.putExtra("app.quatalor.shariahmp3.extra.AUTOPLAY", autoplay);
                        // The download is tagged with the cache file current now; the downloader
                        // receiver compares it with currentFilename at completion to decide
                        // between updating the current map and handing off to the updater.
                        downloader.putExtra("app.quatalor.shariahmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloader.putExtra("app.quatalor.shariahmp3.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloader.putExtra("app.quatalor.shariahmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloader.putExtra("app.quatalor.shariahmp3.extra.OVERWRITE",
                                false); // We already take care of overwrites outside service
                        ArrayList<String> invalidTypes = new ArrayList<>();
                        invalidTypes.add("text/html");
                        downloader.putStringArrayListExtra("app.quatalor.shariahmp3.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
                        startService(downloader);

                        // Marking the URL pending is what keeps the notification held when the
                        // check below runs.
                        addPending(url);

                        callQueued = true;
                    }
                }
            }

            // Example: a URL already cached with its file present raises activeDownloads from 0 to
            // 1 above, is not pending, so the counter returns to 0 here and stopForeground removes
            // the notification.
            if (!isPending(url)) {

                // Nothing was queued, so release the notification started above
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    stopForeground(true);
                }
            }
        }

        return callQueued;
    }

    public void cancelDownload(String uri) {

        // Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back later as a
        // FileDownloader CANCELLED broadcast, which sets CANCELLED and releases the counter.
        if (currentMap != null && uri != null && uri.length() > 0) {

            CacheItem.Status status = currentMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {

                // An explicit intent with the CANCEL action, sent to FileDownloader through the
                // application context.
                Intent downloader = new Intent("app.quatalor.shariahmp3.FileDownloader.action.CANCEL"
                        ,null,getApplicationContext(), FileDownloader.class);
                downloader.putExtra("app.quatalor.shariahmp3.extra.FROM_URI", uri);
                downloader.putExtra("app.quatalor.shariahmp3.extra.TIMESTAMP", System.currentTimeMillis());
                downloader.putExtra("app.quatalor.shariahmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloader);
            }
        }
    }

    /**
     * Returns true whenever the URL was cached, even if no path was recorded; the actual file
     * delete finishes later in the background callback.
     */
    public boolean deleteCachedFile(final String url) {

        boolean callQueued = false;

        if (currentMap != null && url != null && url.length() > 0) {

            if (currentMap.isCached(url)) {

                final String path = currentMap.getFilePath(url);
                if (path != null && path.length() > 0) {

                    File file = new File(path);
                    if (file.exists()) {

                        // The callback runs after the delete and uses currentMap as it is then,
                        // which can be another map if the cache file was switched meanwhile.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {

                                if (success) {

                                    currentMap.setComplete(url, false);
                                    currentMap.setStatus(url, CacheItem.Status.READY);

                                    broadcastDeleted(url, path);

                                } else {

                                    // Send an error message to user
                                    String error = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(url, error);
                                }
                            }
                        });

                        // Start the task in background
                        task.execute(path);

                    } else {

                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        currentMap.setComplete(url, false);
                        currentMap.setStatus(url, CacheItem.Status.READY);
                    }
                }

                callQueued = true;
            }
        }

        return callQueued;
    }

    public CacheItem getItem(String uri) {

        // Returns CacheItem.empty() rather than null when there is no current map.
        CacheItem reply;
        if (currentMap != null) {

            reply = currentMap.getItem(uri);
        } else {

            reply = CacheItem.empty();
        }
        return reply;
    }

    public boolean hasEntry(String uri) {

        // False when there is no current map.
        boolean reply = false;
        if (currentMap != null) {

            reply = currentMap.hasEntry(uri);
        }
        return reply;
    }

    public boolean isCached(String uri) {

        // False when there is no current map.
        boolean reply = false;
        if (currentMap != null) {

            reply = currentMap.isCached(uri);
        }
        return reply;
    }

    public String getFilePath(String uri) {

        // "" when there is no current map.
        String reply = "";
        if (currentMap != null) {

            reply = currentMap.getFilePath(uri);
        }
        return reply;
    }

    public String getFileName(String uri) {

        // "" when there is no current map.
        String reply = "";
        if (currentMap != null) {

            reply = currentMap.getFileName(uri);
        }
        return reply;
    }

    /**
     * Turns FileDownloader broadcasts into map status updates and re-broadcasts, and releases the
     * notification counter when a download ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Was the download started for the current cache file?
            String bundledFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.AUDIO_CACHE_FILENAME");
            // True when the download was tagged with the cache file now current. When false, the
            // event still updates the current map if it has an entry for the URL: a download
            // started under "a" after switching to "b" updates "b" only if "b" holds that URL.
            final boolean setForeground = bundledFilename != null && bundledFilename.equals(currentFilename);

            if ("app.quatalor.shariahmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Broadcast so that button transitions from queued to downloading state
                String uri = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (setForeground || currentMap.hasEntry(uri)) {

                        // A URL started by another instance, or under another cache file, is also
                        // made pending here.
                        currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

                        String path = intent.getStringExtra("app.quatalor.shariahmp3.extra.TO_PATH");

                        // Add to pending before broadcast
                        addPending(uri);

                        // Listeners move the item from queued to downloading on this broadcast,
                        // after the URL is pending.
                        broadcastDownloading(uri, path);
                    }
                }
            }

            // If download is good, mark the path
            if ("app.quatalor.shariahmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (setForeground || currentMap.hasEntry(uri)) {

                        String path = intent.getStringExtra("app.quatalor.shariahmp3.extra.TO_PATH");

                        // Set ready without check, we know it is ready!
                        currentMap.setComplete(uri, true);
                        // The item is marked complete before its status becomes DOWNLOADED.
                        currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent is sent only when the downloader reports
                        // AUTOPLAY true; a cancelled PendingIntent is skipped without error.
                        boolean startPlayer = intent.getBooleanExtra("app.quatalor.shariahmp3.extra.AUTOPLAY", false);
                        if (startPlayer) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("app.quatalor.shariahmp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Autoplay failed, ignored
                                }
                            }
                        }

                        // Computed before the URL is removed below, since isPending would return
                        // false afterwards.
                        boolean mustRelease = (setForeground || isPending(uri));

                        // Remove from pending before broadcast
                        if (pendingUrls != null) {

                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }

                        // Sent after removal, so listeners that check the service see the URL as
                        // no longer pending.
                        broadcastDownloaded(uri, path);

                        // Example: two downloads running make the counter 2; the first DOWNLOADED
                        // lowers it to 1 and nothing else happens; the second lowers it to 0,
                        // saves if changed and stopForeground(true) removes the notification.
                        if (mustRelease) {

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map also had the URL, so a download tagged
                    // with another cache file can update both maps.
                    if (!setForeground) {

                        // If download was not started for the current map, let the updater
                        // record it in the cache file it was started for
                        String downloadedFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.AUDIO_CACHE_FILENAME");
                        String path = intent.getStringExtra("app.quatalor.shariahmp3.extra.TO_PATH");
                        // The updater is started only with a non-empty cache filename, URL and
                        // path.
                        if (downloadedFilename != null && downloadedFilename.length() > 0
                                && uri != null && uri.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updater = new Intent("app.quatalor.shariahmp3.AudioCacheUpdater.action.SET_DOWNLOADED"
                                    , null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and the
                                // autoplay PendingIntent, before the three extras below are set.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("app.quatalor.shariahmp3.extra.AUDIO_CACHE_FILENAME", downloadedFilename);
                            updater.putExtra("app.quatalor.shariahmp3.extra.KEY", uri);
                            updater.putExtra("app.quatalor.shariahmp3.extra.PATH", path);

                            // The updater's result comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }

            } else if ("app.quatalor.shariahmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (setForeground || currentMap.hasEntry(uri))) {

                    long progressBytes = intent.getLongExtra("app.quatalor.shariahmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("app.quatalor.shariahmp3.extra.TOTAL_BYTES", 0);
                    // Example: "/data/files/track.mp3" gives "track.mp3"; a path with only
                    // backslashes is split at the last backslash, and a path with no slash is kept
                    // whole.
                    String filename = "";
                    String path = intent.getStringExtra("app.quatalor.shariahmp3.extra.TO_PATH");
                    if (path != null) {

                        // Keep only the part after the last slash
                        filename = path;
                        int index = filename.lastIndexOf('/');
                        if (index < 0) {
                            index = filename.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            // + 1 skips past final slash
                            filename = filename.substring(index + 1);
                        }
                    }
                    // The long byte counts are narrowed to int for setProgress, so sizes above
                    // Integer.MAX_VALUE do not fit; a total of 0 gives a bar with maximum 0.
                    Notification notification = getNotification()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }


            } else if ("app.quatalor.shariahmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (setForeground || currentMap.hasEntry(uri))) {

                    // Pending and counter handling below matches the ERROR branch.
                    currentMap.setStatus(uri, CacheItem.Status.CANCELLED);

                    // Since the pending item was not downloaded, update the counter
                    if (setForeground || isPending(uri)) {

                        if (pendingUrls != null) {

                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            } else if ("app.quatalor.shariahmp3.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (setForeground || currentMap.hasEntry(uri))) {

                    // Only URLs tagged with the current file, or present in the current map, are
                    // marked; other errors are ignored.
                    currentMap.setStatus(uri, CacheItem.Status.ERROR);

                    // An optional error message may be provided, otherwise
                    // a general error broadcast is sent
                    String errorMessage = intent.getStringExtra("app.quatalor.shariahmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {

                        // Unlike broadcastErrorMessage, this broadcast has no ERROR_MESSAGE extra.
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error message is sent under the file key
                        errorBroadcast.putExtra("app.quatalor.shariahmp3.extra.FILE", errorMessage);

                        localBroadcastManager.sendBroadcast(errorBroadcast);
                    } else {

                        broadcastError();
                    }

                    // Since the pending item was not downloaded, update the counter
                    if (setForeground || isPending(uri)) {

                        if (pendingUrls != null) {

                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }

                        // Same release rule as DOWNLOADED: at zero the cache is saved if changed
                        // and the notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the reported filename equals savingFilename, so results for any other name
     * are ignored; each outcome clears the guard and then starts any load that waited on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String savedFilename;

            if ("app.quatalor.shariahmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                savedFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");

                if (savedFilename != null && savedFilename.equals(savingFilename)) {

                    // Recorded only for SAVED; after CANCELLED or ERROR the cache still counts as
                    // changed and will be saved again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(savedFilename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        // savingFilename is already cleared here, so a save started while this
                        // load runs is not blocked.
                        loadFile(pendingFilename);
                        pendingFilename = ""; // Can immediately be changed by another request
                    }
                }

            } else if ("app.quatalor.shariahmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                savedFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");

                if (savedFilename != null && savedFilename.equals(savingFilename)) {

                    broadcastCancelled(savedFilename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        loadFile(pendingFilename);
                        pendingFilename = ""; // Can immediately be changed by another request
                    }
                }

            } else if ("app.quatalor.shariahmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                savedFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");

                if (savedFilename != null && savedFilename.equals(savingFilename)) {

                    // Sent without the filename, as broadcastError carries an empty FILE.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        loadFile(pendingFilename);
                        pendingFilename = ""; // Can immediately be changed by another request
                    }
                }
            }
        }

        /**
         * Re-broadcasts a completed save under the AudioCache action with the saved filename.
         */
        void broadcastSaved(String cacheFilename) {

            Intent intent = new Intent();
            intent.setAction("app.quatalor.shariahmp3.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Extras
            intent.putExtra("app.quatalor.shariahmp3.extra.FILENAME", cacheFilename);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheLoader results for both normal loads and preloads; the MERGE_AND_DELETE
     * extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String loadedFilename;

            if ("app.quatalor.shariahmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                loadedFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {

                    boolean doBroadcast = false;

                    // Present on loads started by preloadFile.
                    boolean shouldMerge = intent.getBooleanExtra("app.quatalor.shariahmp3.extra.MERGE_AND_DELETE", false);
                    if (shouldMerge) {

                        // Merge the current map into the loaded map, make the loaded map
                        // the current one and delete the loaded file
                        if (loadedFilename != null && loadedFilename.length() > 0) {
                            // If the preloaded file became current in the meantime, nothing is
                            // merged and no LOADED is sent.
                            if (!loadedFilename.equals(currentFilename)) {

                                // With no map registered under the preloaded name, nothing happens
                                // and no LOADED is sent.
                                AudioCacheMap loadedMap = getMap(loadedFilename);
                                if (loadedMap != null) {

                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = mapListener;

                                    if (loadedMap != currentMap && currentMap != null) {

                                        // Add the current map contents to the loaded map
                                        loadedMap.merge(currentMap);
                                    }

                                    // The current name stays, so the merged map is registered
                                    // under currentFilename: with current file "b" and preload
                                    // "a", the map of "a" receives the items of "b", becomes
                                    // current and is registered as "b".
                                    currentMap = loadedMap;

                                    registerMap(currentFilename, currentMap);


                                    // Delete the loaded file

                                    File loadedFile = getFileStreamPath(loadedFilename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    String path = loadedFile.getAbsolutePath();
                                    if (loadedFile.exists()) {

                                        // The delete runs in the background; its callback sends
                                        // DELETED or an ERROR naming the path, with the path used
                                        // as the key in both.
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public void onComplete(boolean success) {

                                                        if (success) {

                                                            broadcastDeleted(path, path);

                                                        } else {

                                                            // Send an error message to user
                                                            String error = getString(
                                                                    R.string.unable_to_delete_file
                                                                    , path);
                                                            broadcastErrorMessage(path, error);
                                                        }
                                                    }
                                                });

                                        // Start the task in background
                                        task.execute(path);
                                    }

                                    // Set this so the file will never again be preloaded
                                    SharedPreferences.Editor editor = getSharedPreferences(
                                            "AudioCacheService",
                                            Context.MODE_PRIVATE).edit();

                                    // Same preferences file and "notfound_" key that markNotFound
                                    // writes and preloadFile reads.
                                    if (editor !=null) {

                                        editor.putBoolean(
                                                "notfound_" + loadedFilename,true);
                                        editor.apply();
                                    }

                                    doBroadcast = true;

                                    // Remove the map from the registry
                                    if (loadedFilename != null
                                            && loadedFilename.length() > 0
                                            && cacheRegistry != null) {

                                        // Only the entry under the preloaded name is removed; the
                                        // merged map stays registered under currentFilename.
                                        cacheRegistry.remove(loadedFilename);
                                    }
                                }
                            }
                        }

                        if (doBroadcast) {

                            // Stamped so the next saveIfChanged writes the merged contents under
                            // the current name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(loadedFilename);
                        }

                    } else {

                        // We verify that the loaded filename still matches the current filename,
                        // since user can switch very quickly.
                        if (loadedFilename.equals(currentFilename)) {

                            // Merge is true, so items added to the placeholder map while the load
                            // ran are kept.
                            selectFile(loadedFilename, true);

                            if (loadedFilename.equals(pendingFilename)) {
                                pendingFilename = ""; // No longer pending, it is loading
                            }

                            // Stamped so the loaded state counts as changed and is saved again.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(loadedFilename);

                            // Cleared last, after LOADED is sent, so a loadFile for this name
                            // during the broadcast is still treated as a repeat.
                            loadingFilename = "";
                        } else if (loadedFilename.equals(loadingFilename)) {

                            loadingFilename = ""; // Switched away while loading, so the load is over
                        }
                    }
                }

            } else if ("app.quatalor.shariahmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                loadedFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");
                // Only a cancel for the load now in progress is passed on.
                if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {

                    broadcastCancelled(loadedFilename);
                    loadingFilename = "";
                }

            } else if ("app.quatalor.shariahmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                loadedFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");

                // A file that was not found while preloading is never preloaded again
                boolean shouldMerge = intent.getBooleanExtra("app.quatalor.shariahmp3.extra.MERGE_AND_DELETE", false);
                // A preload that finds no file sets the not-found flag; a normal load that finds
                // none sends a general error and ends the load.
                if (shouldMerge) {

                    markNotFound(AudioCacheService.this, loadedFilename);

                } else {

                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }

            } else if ("app.quatalor.shariahmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                loadedFilename = intent.getStringExtra("app.quatalor.shariahmp3.extra.FILENAME");

                boolean shouldMerge = intent.getBooleanExtra("app.quatalor.shariahmp3.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped and no flag is set, so preloadFile can try that name
                // again.
                if (!shouldMerge) {

                    if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, started for downloads tagged with a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String key;
            if ("app.quatalor.shariahmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                key = intent.getStringExtra("app.quatalor.shariahmp3.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("app.quatalor.shariahmp3.extra.PATH");

                    boolean startPlayer = intent.getBooleanExtra("app.quatalor.shariahmp3.extra.AUTOPLAY", false);
                    if (startPlayer) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("app.quatalor.shariahmp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {

                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Autoplay failed, ignored
                            }
                        }
                    }

                    // If the downloader receiver already handled this URL because the current map
                    // had an entry, it also removed it from pending, so this is false and the
                    // counter is not lowered twice.
                    boolean mustRelease = isPending(key);

                    if (mustRelease) {

                        // Remove from pending before broadcast
                        if (pendingUrls != null) {

                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }
                    }

                    // Sent whether or not the URL was pending, so listeners learn of the download
                    // either way.
                    broadcastDownloaded(key, path);

                    if (mustRelease) {

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            } else if ("app.quatalor.shariahmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                key = intent.getStringExtra("app.quatalor.shariahmp3.extra.KEY");

                // Only a still-pending key lowers the counter; cancelled updates send no broadcast
                // to listeners.
                if (key != null && key.length() > 0 && isPending(key)) {

                    // Since the pending item was not recorded, update the counter
                    if (pendingUrls != null) {

                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {

                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }

            } else if ("app.quatalor.shariahmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                key = intent.getStringExtra("app.quatalor.shariahmp3.extra.KEY");

                // Errors from the updater are not re-broadcast; only the pending set and the
                // counter change.
                if (key != null && key.length() > 0 && isPending(key)) {

                    // Since the pending item was not recorded, update the counter
                    if (pendingUrls != null) {

                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {

                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
