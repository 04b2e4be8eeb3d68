/*
 * Takes a cache file name, a URL key and a downloaded file path, marks that key as downloaded in
 * the map, and saves the map. It then broadcasts SAVED, CANCELLED or ERROR, copying every extra
 * from the request.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file that is not the one the service has open, in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_upload).build());

        String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.KEY");
        File file = getFileStreamPath(filename);
        String action = "obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // Prefers the map registered with AudioCacheService and otherwise reads the file. If
            // neither exists, the update is CANCELLED.
            if (map == null && file.exists()) {
                map = AudioCacheMap.readFrom(file);
            }
            if (map == null) {
                action = "obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // setPath runs first because a changed path clears cached and deletes the old
                // file. The next line then sets cached to true, and setStatus notifies the map's
                // listener if one is set.
                map.setPath(key, intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(file);
            }
        } catch (Exception e) {
            action = "obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
        stopForeground(true);
    }
}
