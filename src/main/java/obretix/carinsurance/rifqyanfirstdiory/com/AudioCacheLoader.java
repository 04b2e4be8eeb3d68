/*
 * Runs on the IntentService worker thread. It takes a file name from the start intent and loads
 * that file from app storage. It then reports the outcome as a local broadcast that carries the
 * same file name and merge flag.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file of the app's files folder into a new map and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.MERGE_AND_DELETE", false);
        File file = getFileStreamPath(filename);
        String action = "obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.LOADED";
        // Reading is skipped and FILE_NOT_FOUND is sent when the file is missing, or when a merge
        // is requested and AudioCacheService.isNotFound returns true.
        if (!file.exists() || (mergeAndDelete && AudioCacheService.isNotFound(this, filename))) {
            action = "obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
            } catch (Exception e) {
                // Any failure while reading or parsing sends ERROR and registers nothing; this
                // includes malformed JSON and an unknown status name.
                action = "obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .putExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME", filename)
                .putExtra("obretix.carinsurance.sampleapp.com.extra.MERGE_AND_DELETE", mergeAndDelete));
    }
}
