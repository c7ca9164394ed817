package app.quatalor.shariahmp3;

/*
 * One entry of the audio cache: the file a track is cached in and its state.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    /**
     * Eviction drops the lowest priority first. The default is 0.
     */
    int priority;
    Status status = Status.READY;
    boolean complete;

    static CacheItem empty() {

        return new CacheItem();
    }
}
