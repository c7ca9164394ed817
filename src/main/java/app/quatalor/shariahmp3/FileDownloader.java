/*
 * Downloads one url at a time to a file on an IntentService worker thread, announcing DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras
 * back. Cancel requests bypass the queue: onStartCommand() stores a cancel time per url in a
 * static map, and the worker checks it before starting and before each read. A request counts as
 * cancelled when its url was cancelled at or after the request's own timestamp. Partial files are
 * deleted on cancel and on I/O errors.
 */
package app.quatalor.shariahmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This IntentService downloads a file over HTTP(S) and broadcasts its progress.
 * Each broadcast carries back the extras of the request.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "app.quatalor.shariahmp3.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "app.quatalor.shariahmp3.FileDownloader.broadcast.";

    // When each url was last cancelled; downloads requested at or before that time are cancelled
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Accepts a cancel intent at once, so that a download queued or running
     * is cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as each intent arrives, ahead of queued work, so a running download sees the
        // cancel at its next read. A cancel without TIMESTAMP uses the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");
            if (url != null)
                cancelTimes.put(url, intent.getLongExtra("app.quatalor.shariahmp3.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued as usual, and onHandleIntent() then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

        String url = intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI");
        String path = intent.getStringExtra("app.quatalor.shariahmp3.extra.TO_PATH");
        File file = new File(path);
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // Without OVERWRITE an existing file counts as already downloaded, and no connection is
        // made.
        if (!intent.getBooleanExtra("app.quatalor.shariahmp3.extra.OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }

        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("app.quatalor.shariahmp3.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status of 400 or more fails the request, and these early returns still run the
            // finally block and disconnect.
            if (connection.getResponseCode() >= 400) {
                broadcast("ERROR", intent);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                    intent.getStringArrayListExtra("app.quatalor.shariahmp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableTypes != null) {
                for (String type : unacceptableTypes) {
                    // This is a prefix match, so "text/html" also rejects "text/html;
                    // charset=utf-8", and the error broadcast adds a message naming the type
                    // received.
                    if (contentType.startsWith(type)) {
                        Intent error = new Intent().putExtras(intent);
                        error.putExtra("app.quatalor.shariahmp3.extra.ERROR_MESSAGE",
                                getString(R.string.unacceptable_content_type, contentType));
                        broadcast("ERROR", error);
                        return;
                    }
                }
            }

            // getContentLength() gives -1 when the server sends no length, and that value is
            // passed on as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            // Creates any missing folders of the target path before the file is opened.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                // Cancellation is checked before every read, and the loop ends when read() returns
                // -1 at end of stream.
                while (!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Progress is reported at most every 500 ms, and because lastProgressTime
                    // starts at 0 the first chunk is always reported.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = new Intent().putExtras(intent);
                        progress.putExtra("app.quatalor.shariahmp3.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("app.quatalor.shariahmp3.extra.TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", progress);
                    }
                }
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                broadcast("CANCELLED", intent);
            } else
                broadcast("DOWNLOADED", intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // The partial file is removed, so a later request without OVERWRITE does not take it
            // as finished.
            file.delete();
            broadcast("ERROR", intent);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("app.quatalor.shariahmp3.extra.FROM_URI"));
        // For example, a url cancelled at 1000 cancels requests stamped 1000 or earlier but not
        // one stamped 1200, and a request with no TIMESTAMP counts as 0, so any recorded cancel of
        // its url cancels it.
        return cancelTime != null && cancelTime >= intent.getLongExtra("app.quatalor.shariahmp3.extra.TIMESTAMP", 0);
    }

    private void broadcast(String what, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        // Receivers match on the prefix plus the event name, and their filters must include
        // CATEGORY_DEFAULT because the broadcast carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        localBroadcastManager.sendBroadcast(intent);
    }
}
