/*
 * AudioCacheMap.setStatus calls it with the URL when a status changes.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

public interface StatusListener {

    void onStatusChanged(String filename, CacheItem.Status status);
}
