package obretix.carinsurance.rifqyanfirstdiory.com;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of AudioCacheService. Android hosts the service; here Robolectric plays that part: this
 * creates and binds the service, opens the cache file -Dcache, sends the service the intents -Dintents
 * in order, starts each service that the code asks Android to start, runs the main looper until all is
 * quiet and prints every broadcast on LocalBroadcastManager. The tests drive the service through it.
 *
 * An intent is NAME[=VALUE][,EXTRA=VALUE]...: NAME is an action of the service (DOWNLOAD, DELETE,
 * SAVE_CACHE, LOAD_CACHE, START) or a service of the package (AudioCacheLoader, FileDownloader...);
 * VALUE is its FROM_URI (DOWNLOAD, DELETE, FileDownloader, ITEM) or FILENAME; true and false are booleans.
 * ITEM=URL[,STATUS=S][,CACHED=B][,PROGRESS=N] is a bound client's call: it sets what it names, then prints the item.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    static final String PREFIX = "obretix.carinsurance.sampleapp.com.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final AudioCacheService service;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    private final BroadcastReceiver printer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            System.out.println(describe(intent));
        }
    };

    @SuppressWarnings("unchecked")
    public AudioCacheExample() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
            for (String name : new String[] {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR",
                    "FILE_NOT_FOUND", "LOADED", "PROGRESS", "SAVED", "STATUS_CHANGE"}) {
                filter.addAction(PREFIX + sender + ".broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(printer, filter);
    }

    /** Ends the services, as Android does when the app ends: LocalBroadcastManager outlives a test. */
    @After
    public void stop() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(printer);
    }

    @Test
    public void run() throws Exception {
        service.openCache(System.getProperty("cache", "audio_cache"), false);
        runUntilQuiet();
        for (String word : System.getProperty("intents", "").trim().split("\\s+")) {
            if (!word.isEmpty()) {
                send(word);
            }
        }
    }

    private void send(String word) throws Exception {
        String[] parts = word.split(",");
        String[] head = parts[0].split("=", 2);
        Intent intent = head[0].equals(head[0].toUpperCase())
                ? new Intent(PREFIX + "AudioCache.action." + head[0]).setClass(app, AudioCacheService.class)
                : new Intent(app, Class.forName(getClass().getPackage().getName() + "." + head[0]));
        String url = head.length > 1 ? head[1] : "";
        intent.putExtra(PREFIX + (head[0].matches("DOWNLOAD|DELETE|ITEM|FileDownloader") ? "extra.FROM_URI" : "extra.FILENAME"), url);
        for (int i = 1; i < parts.length; i++) {
            String[] extra = parts[i].split("=", 2);
            if (extra[1].matches("true|false")) {
                intent.putExtra(PREFIX + "extra." + extra[0], Boolean.parseBoolean(extra[1]));
            } else {
                intent.putExtra(PREFIX + "extra." + extra[0], extra[1]);
            }
        }
        if (!head[0].equals("ITEM")) {
            app.startService(intent);
            runUntilQuiet();
            return;
        }
        if (intent.hasExtra(PREFIX + "extra.STATUS")) {
            service.setItemStatus(url, CacheItem.Status.valueOf(intent.getStringExtra(PREFIX + "extra.STATUS")));
        }
        if (intent.hasExtra(PREFIX + "extra.CACHED")) {
            service.setItemCached(url, intent.getBooleanExtra(PREFIX + "extra.CACHED", false));
        }
        if (intent.hasExtra(PREFIX + "extra.PROGRESS")) {
            service.setItemProgress(url, Integer.parseInt(intent.getStringExtra(PREFIX + "extra.PROGRESS")));
        }
        runUntilQuiet();
        CacheItem item = service.getItem(url);
        System.out.println("ITEM " + url + " hasItem=" + service.hasItem(url) + " isCached=" + service.isCached(url)
                + " path=" + service.getFilePath(url) + " status=" + item.status + " progress=" + item.progress);
    }

    /** Does Android's part until nothing is left to do: starts services, runs the main looper, ends finished workers. */
    void runUntilQuiet() throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            boolean busy = backgroundBusy();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                start(intent);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("still busy after 30 s");
    }

    private boolean backgroundBusy() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean busy = tasks.getTaskCount() > tasks.getCompletedTaskCount();
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> i = running.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = i.next();
            if (entry.getKey() == AudioCacheService.class) {
                continue;
            }
            ShadowService shadow = shadowOf(entry.getValue().get());
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey())) {
                entry.getValue().destroy();
                i.remove();
            } else {
                busy = true;
            }
        }
        return busy;
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        lastStartIds.put(type, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction().substring(PREFIX.length()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key.replace(PREFIX + "extra.", "")).append('=').append(extras.get(key));
            }
        }
        return line.toString();
    }
}
