/*
 * Each request names a source URL, a target path and options. The service skips an existing file
 * unless overwrite is set, checks the HTTP status and content type, and streams the body to disk
 * in 8 KB chunks. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, and send
 * copies the request's extras into every broadcast so receivers can match it.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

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

/**
 * Fetches one URL into a file per start, on the service's worker thread, and reports on
 * LocalBroadcastManager with the request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH"));
        // Without the overwrite flag, an existing target file is left alone and the request is
        // reported CANCELLED before any network access.
        if (!intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.OVERWRITE", false) && file.exists()) {
            send(new Intent("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.CANCELLED"), intent);
            return;
        }
        send(new Intent("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.DOWNLOADING"), intent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.ACCEPT_HEADER"));
            // Any 4xx or 5xx status becomes an IOException and takes the ERROR path; for example,
            // a 404 produces a message starting "HTTP 404 ".
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("obretix.carinsurance.sampleapp.com.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // is matched as text/html.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // Sends one PROGRESS broadcast per chunk, carrying the running byte count.
                    send(new Intent("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.PROGRESS")
                            .putExtra("obretix.carinsurance.sampleapp.com.extra.PROGRESS_BYTES", progress)
                            .putExtra("obretix.carinsurance.sampleapp.com.extra.TOTAL_BYTES", total), intent);
                }
            }
            send(new Intent("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.DOWNLOADED"), intent);
        } catch (IOException e) {
            // A failure deletes the target file, including a partial body or the file that
            // overwrite was replacing.
            file.delete();
            send(new Intent("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.ERROR")
                    .putExtra("obretix.carinsurance.sampleapp.com.extra.ERROR_MESSAGE", e.toString()), intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void send(Intent broadcast, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(request));
    }
}
