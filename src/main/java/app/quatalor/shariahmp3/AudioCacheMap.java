/*
 * Keeps the audio cache's index in memory, with each url mapped to a CacheItem that holds its file
 * name, priority, download status and completeness, in insertion order. Adding a new key to a full
 * map first evicts the entry of lowest priority, deletes its file under the ShariahMP3 folder of
 * external storage and reports this to the DeleteListener. Status changes that alter the value are
 * reported to the StatusListener outside the lock. write() and read() move the whole index to and
 * from a stream in one fixed binary layout, and merge() folds another map in.
 */
package app.quatalor.shariahmp3;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*
 * The index of the audio cache: url -> CacheItem, oldest entry first.
 * Past maxEntries the entry of lowest priority is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With maxEntries 0, put() adds to an empty map without evicting but evicts before each
     * further new key, so this map holds at most one entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setStatus() only after the map's lock has been released.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxEntries;
    private final String directory;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {

        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // Every map built here uses this same folder, and file names from createFileName() are
        // resolved against it.
        directory = new File(Environment.getExternalStorageDirectory(), "ShariahMP3").getAbsolutePath();
    }

    public String getDirectory() {

        return directory;
    }

    /* Puts the other map's entries in this one, replacing those of the same key */
    public void merge(AudioCacheMap other) {

        Map<String, CacheItem> otherItems;
        // Only the copy is taken under the other map's lock, and each put() then takes this map's
        // lock on its own, so the two locks are never held together. The CacheItem objects end up
        // shared by both maps, not copied.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {

            put(entry.getKey(), entry.getValue());
        }
    }

    public void setStatus(String key, CacheItem.Status status) {

        CacheItem.Status oldStatus;
        // The old status is read and the new one set under the lock, and listeners are notified
        // outside it. Setting a status on an unknown key creates the entry, which can evict
        // another, and a new entry starts READY, so setting READY on it reports nothing.
        synchronized (this) {
            CacheItem item = entry(key);
            oldStatus = item.status;
            item.status = status;
        }
        if (oldStatus != status && statusListener != null) {

            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPriority(String key, int priority) {

        entry(key).priority = priority;
    }

    public void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {

        // These are two separately locked steps, so another thread can act between the priority
        // and the status update.
        setPriority(key, priority);
        setStatus(key, status);
    }

    public synchronized void setComplete(String key, boolean isComplete) {

        entry(key).complete = isComplete;
    }

    public synchronized boolean isCached(String key) {

        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    public synchronized CacheItem.Status getStatus(String key) {

        return getItem(key).status;
    }

    public synchronized CacheItem getItem(String key) {

        CacheItem item = items.get(key);
        // An unknown key gets a fresh item that is not stored, so callers read READY, priority 0
        // and an empty file name instead of null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {

        return items.containsKey(key);
    }

    /* A file name from the url's last path segment, unique within this map */
    public synchronized String createFileName(String url) {

        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "track";
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so the segment "Sura 1.mp3" becomes "Sura_1.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");

        Set<String> usedNames = new HashSet<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The url's own entry is skipped, so asking again for that url keeps its current name
            // instead of numbering it.
            if (!entry.getKey().equals(url)) {
                usedNames.add(entry.getValue().fileName);
            }
        }
        int dot = name.lastIndexOf('.');
        // A dot at position 0 does not start an extension, so ".mp3" keeps ".mp3" as its base and
        // gets no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        // Counts up until a name is free: when "Sura_1.mp3" and "Sura_1_1.mp3" are taken, the
        // result is "Sura_1_2.mp3".
        for (int n = 1; usedNames.contains(fileName); n++) {
            fileName = base + "_" + n + extension;
        }
        return fileName;
    }

    public synchronized void setFileName(String key, String fileName) {

        entry(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {

        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key) {

        String fileName = getFileName(key);
        // An empty file name means no file and gives an empty path rather than the folder itself.
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public synchronized void write(OutputStream stream) throws IOException {

        DataOutputStream out = new DataOutputStream(stream);
        // The layout is the entry count, then for each entry the key, file name, priority, status
        // name and complete flag, and read() must take the fields in this same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeInt(item.priority);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.complete);
        }
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {

        DataInputStream in = new DataInputStream(stream);
        // Existing entries are dropped first, so if the stream fails midway the map keeps only
        // what was read so far. Entries go straight into items without put(), so a loaded index is
        // never trimmed to maxEntries.
        items.clear();
        for (int count = in.readInt(); count > 0; count--) {

            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.priority = in.readInt();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // A status name that is no Status constant means the stream is not an index, and
                // it becomes an IOException, the one failure callers handle.
                throw new IOException("Not an audio cache file", e);
            }
            item.complete = in.readBoolean();
            items.put(key, item);
        }
    }

    /**
     * Not synchronized itself, because each caller already holds the lock. A missing key is
     * created through put(), so this can evict.
     */
    private CacheItem entry(String key) {

        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private synchronized void put(String key, CacheItem item) {

        // Only a new key can trigger eviction; replacing an existing key keeps both the size and
        // the key's place in insertion order.
        if (!items.containsKey(key) && items.size() >= maxEntries && !items.isEmpty()) {

            evictLowestPriority();
        }
        items.put(key, item);
    }

    /* Drops the entry of lowest priority, the oldest among equals, and deletes its file */
    private void evictLowestPriority() {

        String lowestKey = null;
        int lowestPriority = Integer.MAX_VALUE;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Strict less-than keeps the first entry found among equal priorities, which in
            // insertion order is the oldest.
            if (entry.getValue().priority < lowestPriority) {
                lowestKey = entry.getKey();
                lowestPriority = entry.getValue().priority;
            }
        }
        String path = getFilePath(lowestKey);
        items.remove(lowestKey);
        if (path.length() > 0) {

            File file = new File(path);
            // A file that is already gone counts as deleted, and the listener hears of it only
            // when the entry had a file name.
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(lowestKey, path, success);
            }
        }
    }
}
