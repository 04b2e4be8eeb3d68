/*
 * Runs an Android service that keeps a map of downloaded audio items for one named cache file,
 * starts downloads through a downloader service, and saves or loads the map through saver and
 * loader services. Those helpers report back over local broadcasts to four inner receivers. The
 * receivers update the current map, the set of pending URIs and the count of active downloads,
 * then announce each outcome as this service's own local broadcast. A static registry keyed by
 * cache filename holds map instances, and a map is registered under its name before a save is
 * started with only that name. The service stays in the foreground while downloads run and saves
 * the map when the count falls to zero, but only if a status change happened after the last save.
 */
package obretix.carinsurance.rifqyanfirstdiory.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * SharedPreferences file that holds the "not found" flags, which markNotFound writes and
     * isNotFound reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Each flag key is this prefix plus the cache filename, so "a.cache" is stored as
     * "notfound_a.cache".
     */
    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Name of the cache file that currentMap belongs to. The download receiver compares each
     * event's AUDIO_CACHE_FILENAME with it to decide whether the event is "mine". It stays empty
     * until openCache assigns it.
     */
    String currentFilename = "";

    /**
     * Only pendingFilename gets the "" initializer, so savingFilename and loadingFilename are null
     * until onCreate sets them to "". Each holds the name of the save or load in flight; this is
     * used to drop a repeated request for the same file and to match the helper's reply.
     */
    private String savingFilename, loadingFilename, pendingFilename = "";

    /**
     * Static, so every instance shares it; it is created lazily by registerCache.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache filters empty
     * names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Map that all item queries and status updates act on. openCache and the loader's merge path
     * replace it, and onDestroy sets it to null.
     */
    AudioCacheMap currentMap;

    /**
     * Incremented once for each download startDownload actually starts, and decremented when a
     * receiver sees that download finish, cancel or fail. The receivers clamp it at zero and, on
     * reaching zero, save the map and leave the foreground.
     */
    private int activeDownloads;

    /**
     * URIs of downloads in flight. It is created on first add and set back to null whenever it
     * empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Millisecond clock readings, both starting at 0. hasChanged compares them, so nothing counts
     * as changed until some status change happens after the last completed save.
     */
    private long lastActivityTime, lastSaveTime;

    /**
     * Each receiver field is null while unregistered: onCreate registers a receiver only if its
     * field is null, and onDestroy unregisters it and clears the field.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and later
     * progress updates share one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. Every incoming helper reply and outgoing announcement goes through it, so
     * the traffic stays inside this app's process.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * Optional second listener; statusListener forwards each status change to it when it is
     * non-null.
     */
    private StatusListener listener;

    /**
     * Reports deletions that a map performs. When exists is true it broadcasts DELETED with the
     * key and path; otherwise it broadcasts ERROR with the unable_to_delete_file message for that
     * path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean exists) {
            if (exists) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to every map this service adopts. Each status change records activity, is announced
     * as STATUS_CHANGE and is then passed to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            // Recording activity here is what makes hasChanged true, and therefore what lets the
            // next saveCurrentCache actually start a save.
            lastActivityTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant's name, a plain string extra, together with
            // the item's key in FILE.
            i.putExtra("obretix.carinsurance.sampleapp.com.extra.STATUS", status.name());
            i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILE", filename);
            localBroadcaster.sendBroadcast(i);

            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }

        }
    };

    /**
     * The constructor's map has only the delete listener. onCreate attaches statusListener
     * afterwards, because that step is shared with the case where currentMap is replaced.
     */
    public AudioCacheService() {
        this.currentMap = new AudioCacheMap(mapListener);
    }

    /**
     * Ignores a null or empty filename. A non-null map replaces any entry under that name, and a
     * null map removes it.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                audioCaches.put(filename, map);
            } else {
                audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns true only if markNotFound stored the flag for this name earlier. An empty name gives
     * false, and filename must be non-null because length() is called on it directly.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(KEY_NOTFOUND_PREFIX + filename, false);
            }
        }
        return false;
    }

    /**
     * Called from onDestroy and whenever the active download count reaches zero. It starts a save
     * only when a status change happened after the last completed save.
     */
    private void saveCurrentCache() {
        if (hasChanged()) {
            startSave(currentFilename, currentMap);
        }
    }

    /**
     * Does nothing for an empty name or a null map, or when a save of the same filename is already
     * in flight. A save of a different file replaces savingFilename, so only the newest save's
     * reply is matched by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null || filename.equals(savingFilename)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The map must be in the static registry under this name before AudioCacheSaver starts,
        // because the intent carries only the filename.
        registerCache(filename, map);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME", filename);
        // Set before the service is started so that a repeated request is rejected until the saver
        // receiver clears it on SAVED, CANCELLED or ERROR.
        savingFilename = filename;
        // ContextCompat uses startForegroundService on Android O and later and startService on
        // older versions.
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return audioCaches == null ? null : audioCaches.get(filename);
        }
        return null;
    }

    /**
     * The flag is written asynchronously through apply(), so the call returns before the
     * preferences file is updated on disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChanged() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * The builder uses the "audio_cache" channel that onCreate creates on Android O and later.
     * Ongoing and only-alert-once let repeated progress updates replace the notification quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(
                                    getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so adding a URI again from DOWNLOADING does not create a second
     * entry.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * False when nothing is pending (set is null) or when the URL is null.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Plain download with no overwrite and no autoplay. It returns the same result as
     * startDownload.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * This and the two setters below do nothing when currentMap is null, which is the case after
     * onDestroy.
     */
    public final void setItemStatus(String url, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(url, status);
        }
    }

    public final void setItemCached(String url, boolean isCached) {
        if (currentMap != null) {
            currentMap.setCached(url, isCached);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(url, progress);
        }
    }

    /**
     * If no map is registered under the name, it creates, registers and adopts an empty one and
     * starts an asynchronous load of the file. If a map is registered, it attaches this service's
     * listeners, optionally merges the current map into it, and adopts it. In both cases
     * currentFilename becomes the name.
     */
    final void openCache(String filename, boolean mergeWithCurrent) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            registerCache(filename, currentMap);

            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // Skips the merge when the registered map is already the current one, so a map is
            // never merged with itself.
            if (mergeWithCurrent && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    final void saveFile(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * Ignores an empty name and a repeated request while the same file is loading. A load that was
     * waiting in pendingFilename for this file is cleared once it starts.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(i);

        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Without a current map it returns CacheItem.empty() rather than null, so callers always get
     * an object.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.has(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (currentMap != null) {
            return currentMap.contains(fromUri);
        }
        return false;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getFilePath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file present, or
     * when a new download was started. Returns false for an empty URI, no map, or no connection.
     * For example, a cached entry whose file has been deleted falls through and is downloaded
     * again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            return true;
        }
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, the cache check is skipped and a fresh download starts even when
            // the file is present.
            if (!overwrite && currentMap.contains(fromUri)) {
                String path = currentMap.getFilePath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent i = new Intent();
                    i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI", fromUri);
                    i.putExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(i);
                    return true;
                }
            }
            // When offline, it returns false without changing the item's status or starting
            // anything.
            if (ConnectivityUtils.isConnected()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Every increment here must be matched by exactly one decrement in a receiver;
                // otherwise the service never leaves the foreground.
                activeDownloads++;

                // Uses the same notification id that PROGRESS updates later pass to notify, so
                // those updates replace this notification.
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED is set before the path changes, so status listeners see the item queued
                // while the download request is built.
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache directory if it is missing; the boolean result is not checked.
                new File(currentMap.getDirectory()).mkdirs();

                String tempPath = currentMap.createTempPath(fromUri);
                // The entry's path now points at the temporary path, and TO_PATH below is read
                // back from the map after this change.
                currentMap.setPath(fromUri, tempPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH", currentMap.getFilePath(fromUri));
                downloadIntent.putExtra("obretix.carinsurance.sampleapp.com.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("obretix.carinsurance.sampleapp.com.extra.AUTOPLAY", autoplay);
                // The cache filename travels with the request, so the receivers can tell whether
                // the reply belongs to the current map.
                downloadIntent.putExtra("obretix.carinsurance.sampleapp.com.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("obretix.carinsurance.sampleapp.com.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("obretix.carinsurance.sampleapp.com.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always receives OVERWRITE false. The caller's overwrite flag only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra("obretix.carinsurance.sampleapp.com.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("obretix.carinsurance.sampleapp.com.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloadIntent);

                // Recorded after the service is started. The DOWNLOADED, CANCELLED or ERROR
                // handlers remove it again.
                addPending(fromUri);

                result = true;
            }
        }
        return result;
    }

    /**
     * Returns false for no map, an empty URI or an entry that is not cached, and true otherwise,
     * including when the stored path is empty. An existing file is deleted asynchronously. A
     * missing file only marks the entry uncached and READY at once, with no broadcast.
     */
    public final boolean deleteFile(String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        if (currentMap.contains(fromUri)) {
            final String path = currentMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            // Runs when the task reports back. Only a successful delete clears the
                            // cached flag, resets the status and announces DELETED.
                            if (deleted) {
                                currentMap.setCached(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // execute returns at once, so true here means the delete was started, not that
                    // it succeeded.
                    task.execute(path);
                    return true;
                } else {
                    currentMap.setCached(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This and the broadcast helpers below each send one local broadcast with CATEGORY_DEFAULT,
     * carrying the key or filename and, where given, the path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI", key);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI", fromUri);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Generic failure: an ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastUnknownError() {
        Intent i = new Intent();
        i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILE", "");
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent i = new Intent();
        i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.ERROR_MESSAGE", error);
        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    /**
     * Must run before any broadcast or download, because localBroadcaster and notificationManager
     * are null until it does. It creates the low-importance channel on O and later (hidden on the
     * lock screen, with no badge, lights or vibration), ensures a listening current map and
     * registers the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or one that is AudioCacheMap.EMPTY, is replaced by a fresh one before
        // statusListener is attached.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens for every outcome of a download started through FileDownloader: progress,
            // completion, cancellation and failure.
            IntentFilter filter = new IntentFilter("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // savingFilename and loadingFilename are reset together with their receiver's
            // registration, so no stale in-flight name blocks the first request.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            // Replies from AudioCacheUpdater, which is started for downloads that belong to
            // another cache file.
            IntentFilter filter = new IntentFilter("obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper reply can reach a map that is being torn
        // down. As a result, the saver's reply to the save started below can no longer reach this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before currentMap is cleared, because the save is started with currentMap.
        saveCurrentCache();

        if (currentMap != null) {
            // Detaching the listeners stops a map kept in the static registry from calling back
            // into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action, which must be non-null because equals is called on it.
     * START only ensures the service exists. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when no name is given. SET_ITEM is accepted but does nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("obretix.carinsurance.sampleapp.com.AudioCache.action.START")) {

        } else if (action.equals("obretix.carinsurance.sampleapp.com.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED, a save runs only when a status change happened after the last
            // save. Without it, the save is forced, and startSave still ignores an empty name.
            boolean onlyIfChanged = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("obretix.carinsurance.sampleapp.com.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);
        } else if (!action.equals("obretix.carinsurance.sampleapp.com.AudioCache.action.SET_ITEM")) {
            if (action.equals("obretix.carinsurance.sampleapp.com.AudioCache.action.DOWNLOAD")) {

                String url = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.AUTOPLAY", false);
                // Autoplay options are passed through unchanged to startDownload and then to the
                // downloader.
                PendingIntent autoplayIntent = intent.getParcelableExtra("obretix.carinsurance.sampleapp.com.extra.AUTOPLAY_INTENT");

                startDownload(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("obretix.carinsurance.sampleapp.com.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI");
                deleteFile(url);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Acts only on replies for the file in savingFilename. Each of the three outcomes clears
     * savingFilename and starts any load that was queued in pendingFilename. Only SAVED updates
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // For example, if the last status change was at 1000 ms and the save completes
                    // at 1500 ms, hasChanged stays false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent i = new Intent();
                    i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(i);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // The queued load is started only after the save has finished, so the load
                        // cannot overlap the save of the current map.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("obretix.carinsurance.sampleapp.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastUnknownError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A merge-and-delete load folds another cache file into the current
     * one. A normal load adopts the map for currentFilename. Failures matter only for the load in
     * flight, and they are ignored during a merge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge-and-delete applies only to a file other than the current one, and
                        // only when the loader has registered a map for it. Otherwise nothing
                        // happens.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {

                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;

                                if (map != currentMap && currentMap != null) {
                                    // The current map is merged into the loaded map, which then
                                    // becomes the current map and is registered under
                                    // currentFilename, not under the merged file's name.
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                registerCache(currentFilename, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged source file is deleted
                                // asynchronously.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean deleted) {
                                            if (!deleted) {
                                                broadcastErrorMessage("", getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name as not found and removing it from the registry
                                // stops the merged file from being opened again as a separate
                                // cache.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCaches != null) {
                                    audioCaches.remove(filename);
                                }

                                // Recording activity makes hasChanged true, so the merged map is
                                // written out under currentFilename by the next saveCurrentCache.
                                lastActivityTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Adopts the registered map for the current file and merges in any
                            // items that were added to the placeholder map while loading.
                            openCache(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");

                // During a merge, a missing source file is only flagged. For a normal load, a
                // reply for the file in flight becomes a generic error and clears loadingFilename.
                boolean mergeAndDelete = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastUnknownError();
                        loadingFilename = "";
                    }
                }

            } else if ("obretix.carinsurance.sampleapp.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.MERGE_AND_DELETE", false);

                // Loader errors that occur during a merge are ignored. Other loader errors matter
                // only for the load in flight.
                if (!mergeAndDelete) {

                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastUnknownError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads forwarded to another cache file. A pending
     * key is removed and counted down in the same way as the download receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.AUTOPLAY", false);
                    // Fires the caller's autoplay PendingIntent if one came with the reply. A
                    // cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("obretix.carinsurance.sampleapp.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is announced in both branches; only a key this service counted as
                    // pending also decrements activeDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Resetting to null keeps the rule that null means nothing is pending.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped because a reply can arrive for a download counted before the
                        // service was recreated, which would otherwise drive the count negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save and the stop of the foreground happen only when the last
                            // active download ends, however it ends.
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("obretix.carinsurance.sampleapp.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An event is "mine" when it carries the current cache filename. Events for other cache files
     * still update currentMap when it has the URI. currentMap is used without a null check, which
     * relies on onDestroy unregistering this receiver before it clears the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.AUDIO_CACHE_FILENAME");

            boolean mine = filename != null && filename.equals(currentFilename);

            if ("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Marks the item DOWNLOADING and adds it to the pending set, so the later
                    // DOWNLOADED, CANCELLED or ERROR event treats it as active. activeDownloads is
                    // not incremented here.
                    if (mine || currentMap.has(fromUri)) {
                        String toPath = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH");

                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        addPending(fromUri);

                        Intent i = new Intent();
                        i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI", fromUri);
                        i.putExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(i);
                    }
                }
            }
            // A plain if rather than else-if, but the action values differ, so at most one branch
            // handles an intent.
            if ("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Computed before the URI is removed from the pending set, so the decrement
                    // below still applies after the removal.
                    boolean active = mine || isPending(fromUri);

                    if (mine || currentMap.has(fromUri)) {
                        String toPath = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH");

                        currentMap.setCached(fromUri, true);
                        // Cached is set before DOWNLOADED, so a status listener sees the item as
                        // cached when it learns of the new status.
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("obretix.carinsurance.sampleapp.com.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("obretix.carinsurance.sampleapp.com.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The pending entry is removed before DOWNLOADED is broadcast, so a
                        // receiver that queries isPending sees the URI as no longer pending.
                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!mine) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH");
                        // Forwarded only when both the owning filename and the path are known.
                        // When currentMap also has the URI, both this branch and the one above
                        // run. The updater's reply arrives at AudioCacheUpdaterReceiver.
                        if (filename != null && !filename.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("obretix.carinsurance.sampleapp.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // All original extras are copied, including autoplay, so the updater
                            // can pass them back in its SAVED reply.
                            i.putExtras(intent.getExtras());
                            i.putExtra("obretix.carinsurance.sampleapp.com.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("obretix.carinsurance.sampleapp.com.extra.KEY", fromUri);
                            i.putExtra("obretix.carinsurance.sampleapp.com.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || currentMap.has(fromUri)) {
                        // Both values are cast to int for setProgress, so sizes above
                        // Integer.MAX_VALUE bytes wrap. A total of 0 with progress 0 shows no
                        // progress bar.
                        long progress = intent.getLongExtra("obretix.carinsurance.sampleapp.com.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("obretix.carinsurance.sampleapp.com.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.TO_PATH");

                        String fileName = "";
                        if (toPath != null) {
                            // Keeps the part after the last separator, trying '/' first and then
                            // '\'. For example, "/data/x/song.mp3" gives "song.mp3", and a path
                            // with no separator is used whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = toPath.substring(index + 1);
                            } else {
                                fileName = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reusing the foreground notification's id replaces that notification in
                        // place rather than posting a second one.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || currentMap.has(fromUri)) {

                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Only a download owned by the current file or recorded as pending is
                        // counted down. Cancellations of other downloads just update the status.
                        if (mine || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("obretix.carinsurance.sampleapp.com.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || currentMap.has(fromUri)) {

                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty downloader message is forwarded in the FILE extra of the
                        // ERROR broadcast. A missing or empty message produces the generic ERROR
                        // instead.
                        String errorDetails = intent.getStringExtra("obretix.carinsurance.sampleapp.com.extra.ERROR_MESSAGE");

                        if (errorDetails != null && errorDetails.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("obretix.carinsurance.sampleapp.com.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("obretix.carinsurance.sampleapp.com.extra.FILE", errorDetails);
                            localBroadcaster.sendBroadcast(i);
                        } else {
                            broadcastUnknownError();
                        }

                        // Counting down follows the same rule as cancellation, so a failed
                        // download also releases the foreground once it was the last active one.
                        if (mine || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
