package app.quatalor.shariahmp3;

/*
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * Called only when the status really changed, and outside the map's lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
