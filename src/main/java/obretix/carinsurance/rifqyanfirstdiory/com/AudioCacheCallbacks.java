/*
 * Lets callers drive the audio cache by URL: start or delete downloads, look up an item, its
 * cached state and file path, and set an item's status, cached flag and progress.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

import android.app.PendingIntent;

public interface AudioCacheCallbacks {

    boolean downloadFile(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemCached(String url, boolean isCached);

    void setItemProgress(String url, int progress);
}
