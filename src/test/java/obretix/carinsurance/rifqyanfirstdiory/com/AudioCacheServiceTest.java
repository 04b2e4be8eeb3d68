package obretix.carinsurance.rifqyanfirstdiory.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static obretix.carinsurance.rifqyanfirstdiory.com.AudioCacheExample.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final byte[] BODY = new byte[20000];

    private final AudioCacheExample host = new AudioCacheExample();
    private final AudioCacheService service = host.service;
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        new java.util.Random(1).nextBytes(BODY);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        host.stop();
        server.stop(0);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name).setClass(host.app, AudioCacheService.class);
    }

    private void send(Intent intent) throws Exception {
        host.app.startService(intent);
        host.runUntilQuiet();
    }

    private void open(String filename) throws Exception {
        service.openCache(filename, false);
        host.runUntilQuiet();
    }

    private void download(String url) throws Exception {
        send(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void startCreatesChannelAndBindGivesTheService() throws Exception {
        send(action("START"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        assertSame(service, ((LocalBinder<?>) service.onBind(action("START"))).getService());
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        final List<Notification> progress = new ArrayList<>();
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS"));
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        open("download");

        send(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", base + "/song.mp3")
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);

        assertNotNull(last("AudioCache.broadcast.DOWNLOADING"));
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertEquals(base + "/song.mp3", downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(base + "/song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "/song.mp3").status);
        assertEquals(BODY.length, progress.get(progress.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportTheirError() throws Exception {
        download(base + "/page.mp3");
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/page.mp3").status);
        assertFalse(new File(service.getFilePath(base + "/page.mp3")).exists());

        download(base + "/missing.mp3");
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE").contains("404"));
        assertFalse(service.isCached(base + "/missing.mp3"));
    }

    @Test
    public void aCachedUrlIsNotFetchedAgain() throws Exception {
        download(base + "/song.mp3");
        download(base + "/song.mp3");
        assertEquals(1, requests.get());
        assertNotNull(last("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, service.getItem(base + "/song.mp3").status);

        download(base + "/other.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void overwriteDeletesTheOldFileAndFetchesAgain() throws Exception {
        download(base + "/song.mp3");
        String old = service.getFilePath(base + "/song.mp3");

        send(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", base + "/song.mp3").putExtra(PREFIX + "extra.OVERWRITE", true));

        assertEquals(old, last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(old).exists());
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertNotEquals(old, path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(base + "/song.mp3"));
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        download(base + "/song.mp3");
        String path = service.getFilePath(base + "/song.mp3");

        send(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", base + "/song.mp3"));

        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(base + "/song.mp3"));

        int sent = host.broadcasts.size();
        assertFalse(service.deleteFile(base + "/unknown.mp3"));
        host.runUntilQuiet();
        assertEquals(sent, host.broadcasts.size());
    }

    @Test
    public void saveCacheWritesTheMapToItsFile() throws Exception {
        open("saved");
        service.setItemCached(base + "/song.mp3", true);

        send(action("SAVE_CACHE"));

        assertEquals("saved", last("AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(AudioCacheMap.readFrom(host.app.getFileStreamPath("saved")).contains(base + "/song.mp3"));

        int sent = host.broadcasts.size();
        send(action("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertEquals(sent, host.broadcasts.size());
    }

    @Test
    public void loadCacheRestoresTheFileAndMergesWhatIsInMemory() throws Exception {
        open("reload");
        assertEquals("", last("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE"));
        service.setItemCached(base + "/a.mp3", true);
        service.setItemProgress(base + "/c.mp3", 1);
        send(action("SAVE_CACHE"));
        service.setItemCached(base + "/a.mp3", false);
        service.setItemCached(base + "/c.mp3", true);
        service.setItemProgress(base + "/d.mp3", 5);

        send(action("LOAD_CACHE"));

        assertEquals("reload", last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isCached(base + "/a.mp3"));
        assertTrue(service.isCached(base + "/c.mp3"));
        assertTrue(service.hasItem(base + "/d.mp3"));
    }

    @Test
    public void mergeAndDeleteTakesAnOldFileIntoTheCurrentCache() throws Exception {
        open("current");
        service.setItemCached(base + "/b.mp3", true);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached(base + "/a.mp3", true);
        old.writeTo(host.app.getFileStreamPath("old"));
        Intent merge = new Intent(host.app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "old").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);

        send(merge);

        assertEquals("old", last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isCached(base + "/a.mp3"));
        assertTrue(service.isCached(base + "/b.mp3"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));

        old.setCached(base + "/e.mp3", true);
        old.writeTo(host.app.getFileStreamPath("old"));
        send(merge);
        assertNotNull(last("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertFalse(service.hasItem(base + "/e.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        open("first");
        service.downloadFile(base + "/song.mp3");
        open("second");

        assertNotNull(last("AudioCacheUpdater.broadcast.SAVED"));
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        CacheItem item = AudioCacheMap.readFrom(host.app.getFileStreamPath("first")).getItem(base + "/song.mp3");
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"), item.path);
        assertFalse(service.hasItem(base + "/song.mp3"));
    }

    @Test
    public void boundClientReadsAndSetsItems() throws Exception {
        String url = base + "/song.mp3";
        assertEquals("", service.getFilePath(url));
        assertFalse(service.hasItem(url));

        service.setItemStatus(url, CacheItem.Status.QUEUED);
        service.setItemCached(url, true);
        service.setItemProgress(url, 40);
        host.runUntilQuiet();

        Intent change = last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(url, change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertTrue(service.hasItem(url));
        assertTrue(service.isCached(url));
        assertEquals(40, service.getItem(url).progress);

        int sent = host.broadcasts.size();
        service.setItemStatus(url, CacheItem.Status.QUEUED);
        host.runUntilQuiet();
        assertEquals(sent, host.broadcasts.size());
    }
}
