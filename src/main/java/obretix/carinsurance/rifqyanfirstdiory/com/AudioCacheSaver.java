/*
 * Runs on the IntentService worker thread. It looks up the map registered for the file name and
 * writes it as JSON to app storage. It then broadcasts SAVED, CANCELLED or ERROR with the file
 * name.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under a file name to that file in the
 * app's files folder, in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes into the foreground first, with a notification on the audio_cache channel, so the
        // write happens while the service is in the foreground.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_upload).build());

        String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.SAVED";
        // If no map is registered under the name, nothing is written and CANCELLED is sent.
        if (map == null) {
            action = "obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(filename));
            } catch (Exception e) {
                action = "obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).putExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME", filename));
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
