/*
 * One cache entry: file path (empty until set), status starting at READY, cached flag and
 * progress.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    Status status = Status.READY;
    boolean cached;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
