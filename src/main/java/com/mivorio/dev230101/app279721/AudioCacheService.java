/*
 * Runs an Android service that keeps a map of downloaded audio items for the cache file in use and
 * reports every outcome as a local broadcast. Requests arrive as action intents in onStartCommand
 * or as direct calls to its public methods. Downloads, saves, loads and cross-file updates are
 * handed to the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services.
 * Their result broadcasts come back to four receivers that are registered in onCreate and removed
 * in onDestroy. The receivers update item status in cacheMap, the pendingUrls set and the
 * activeDownloads count. That count keeps the service in the foreground with a progress
 * notification until the last download ends, and then a save starts if lastUpdateTime has passed
 * lastSaveTime. A static registry keyed by cache file name lets maps be stored and looked up by
 * name across service instances.
 */
package com.mivorio.dev230101.app279721;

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

/**
 * Works both as a started service, taking action intents in onStartCommand, and as a bound service
 * whose public methods act on the current cacheMap directly; the state below belongs to one
 * instance and is shared by its receivers and callbacks.
 */
public class AudioCacheService extends Service implements ServiceInfo{

    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so none of
     * them leaves the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and then nulled in onDestroy, so a non-null field means the receiver is
     * registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose save was last started and has not reported back yet, or empty;
     * startSaving will not start a second save for the same name, and AudioCacheSaverReceiver
     * ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Same role for loads: loadCache skips a request for the name already loading, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for this name.
     */
    private String loadingFilename;

    // Cache maps shared between components, keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to; enqueueDownload stamps it into each
     * download request so the downloader's broadcasts can be matched back, and save and load
     * intents without a file name fall back to it. switchCache is where this class sets it.
     */
    String currentFilename = "";
    /**
     * A load waiting for the current save to finish; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadCache or a matching LOADED clears it.
     */
    private String queuedLoadName = "";

    /**
     * Unsaved changes exist while lastUpdateTime is later than lastSaveTime. Any status change or
     * load raises lastUpdateTime, and a matching SAVED broadcast raises lastSaveTime to the time
     * that save started, so changes made while it ran still count as unsaved.
     */
    private long lastSaveTime;
    private long lastUpdateTime;
    private long saveStartTime;
    /**
     * Keys whose downloads this service is following, added when a download is queued or reports
     * DOWNLOADING and removed when it ends; kept null instead of empty, so every reader checks for
     * null first.
     */
    private Set<String> pendingUrls;

    /**
     * Created once by createNotificationBuilder and shared by the foreground and progress
     * notifications, so text and progress set on it stay until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Downloads started through showForeground that have not ended yet; each end event decrements
     * it, it is clamped at zero, and reaching zero starts a save if needed and leaves the
     * foreground state.
     */
    private int activeDownloads;

    /**
     * Handed to every map this service creates or adopts, so a file deletion reported by
     * AudioCacheMap becomes a DELETED broadcast carrying key and path, or an ERROR broadcast whose
     * message includes the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction with the default capacity; field initializers run in textual order, so
     * cacheStatusCallback below is still null at this point, which is why onCreate attaches it
     * afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), cacheListener);

    private StatusListener statusListener;

    /**
     * Attached as each map's statusListener; every status change marks the cache as changed by
     * moving lastUpdateTime to now, goes out as a STATUS_CHANGE broadcast with the enum name and
     * key, and is passed on to statusListener when one is set.
     */
    private StatusListener cacheStatusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // When any status changes that's also an update
            lastUpdateTime = System.currentTimeMillis();

            // Send broadcast
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev230101.app279721.extra.STATUS",status.name())
                    .putExtra("com.mivorio.dev230101.app279721.extra.FILE",key)
            );

            // Call listener
            if(statusListener != null) {
                statusListener.onStatusChanged(key,status);
            }
        }
    };

    /**
     * A new ServiceBinder wrapping this instance is returned for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Capacity given to every AudioCacheMap this class constructs, whether at construction, in
     * onCreate or in switchCache.
     */
    static int defaultCapacity() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any map status change or broadcast, because cacheStatusCallback and
        // every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the notification manager and on Android O+ notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifications on Android O and later need a channel, and the id "audio_cache" must match
        // the one createNotificationBuilder uses. Low importance with badge, lights and vibration
        // off keeps download progress quiet, and secret visibility hides it on a secure lock
        // screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace a missing or placeholder map with a fresh one
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), this.cacheListener);
        }
        // Without this link, status changes would neither raise lastUpdateTime nor be broadcast,
        // so nothing would ever count as unsaved.
        cacheMap.statusListener = this.cacheStatusCallback;

        // Receiver for file downloader broadcasts
        if(downloaderReceiver == null) {
            // The filter lists CATEGORY_DEFAULT because the broadcasts it should match carry that
            // category, and an intent passes a filter only if every one of its categories is
            // listed there.
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev230101.app279721.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,downloadFilter);
            }
        }

        // Receiver for cache save broadcasts
        if(saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,saveFilter);
                // The in-flight markers start empty, so the first save or load of any name is
                // allowed.
                savingFilename = "";
            }
        }

        // Receiver for cache load broadcasts
        if(loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,loadFilter);
                loadingFilename = "";
            }
        }

        // Receiver for cache update results
        if(updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads that belong to another cache
            // file; FileDownloaderReceiver forwards those downloads to it.
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no download, save or load result can reach this instance
     * while it is being torn down.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFilename was reset to empty, so an earlier save still in flight for the
        // same name does not block it; with the saver receiver already gone, the outcome of this
        // last save is not seen here.
        saveIfChanged();

        // The anonymous listeners hold a reference to this service, so they are cleared from the
        // map, which may still sit in the static registry, before the field is dropped.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Stores map under a non-empty filename, or removes the entry when map is null, since
     * ConcurrentHashMap cannot hold null values; a null or empty filename does nothing. The
     * registry is static and created on first use, so its entries outlive any one service
     * instance.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename,map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the registered map for filename, or null when the name is null or empty, when
     * nothing has been registered yet, or when there is no entry for that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Reads the flag markNotFound stores in private preferences under notfound_ plus the file
     * name; false when nothing was stored or the name is empty. The name must not be null, since
     * its length is read first.
     */
    static boolean isNotFound(Context c, String filename) {
        if(filename.length() > 0) {
            SharedPreferences preferences = c.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Records in the same preferences that the named cache file should be treated as absent; apply
     * updates the in-memory preferences at once and writes to disk in the background. Null or
     * empty names are ignored, and nothing in this class clears the flag again.
     */
    private static void markNotFound(Context c, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = c.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Counts one more active download and puts the service in the foreground under the
     * notification id that progress updates also post to, so each progress notify replaces this
     * notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Dispatches on the action; START and SET_ITEM change nothing, and an unknown action is
     * ignored. The intent and its action must be non-null, since both are dereferenced.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev230101.app279721.AudioCache.action.START")) {
        }
        else if(action.equals("com.mivorio.dev230101.app279721.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
            // An empty or missing file name falls back to currentFilename; if both are empty,
            // startSaving skips the save.
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED absent or false the save always starts; with it true, it starts
            // only when lastUpdateTime is later than lastSaveTime.
            if(!intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        }
        else if(action.equals("com.mivorio.dev230101.app279721.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // A name that is still empty after the fallback is dropped by loadCache.
            loadCache(filename);
        }
        else if(action.equals("com.mivorio.dev230101.app279721.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.mivorio.dev230101.app279721.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY",false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY_INTENT");
            // Auto-play and the pending intent are passed along unchanged; enqueueDownload returns
            // without queuing anything when the key is already pending.
            enqueueDownload(key, overwrite, autoplay, pendingIntent);
        }
        else if(action.equals("com.mivorio.dev230101.app279721.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
            // The boolean from deleteItem is dropped; a deletion that was started reports back
            // only through a DELETED or ERROR broadcast.
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFilename when something changed since the last confirmed
     * save; nothing starts when currentFilename is empty or a save of that name is still in
     * flight.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            // lastSaveTime changes only when the saver reports SAVED.
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Removes the downloaded file for key and resets the item to not cached and READY. It goes
     * ahead only with a map, a non-empty key, WifiChecker.canDownload() returning true and the
     * item cached; it then returns true even though the file deletion finishes later, and an empty
     * stored path changes nothing. Otherwise it returns false.
     */
    public boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (WifiChecker.canDownload()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Perform delete asynchronously
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setCached(key,false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key,path);
                                    } else {
                                        broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already missing, so only the map entry is reset, and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(key,false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean downloadItem(String key) {
        // Queues key without overwrite, auto-play or a pending intent, with the same return rules
        // as enqueueDownload.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Builds the shared notification once on the "audio_cache" channel as an ongoing service
     * notification that alerts at most once and shows no time; later calls return the same
     * builder, so callers set their own text and progress before build.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on demand, since every removal path drops it to null once it is empty;
     * adding a key that is already present changes nothing.
     */
    private void addPendingUrl(String key) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Tells listeners the key needs no download because its file is already at toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI",fromUri)
                .putExtra("com.mivorio.dev230101.app279721.extra.TO_PATH",toPath)
        );
    }

    /**
     * Turns FileDownloader broadcasts into map status changes, pending-key and active-download
     * bookkeeping, progress notifications and this service's own DOWNLOADING, DOWNLOADED and ERROR
     * broadcasts. A broadcast is acted on only when it was sent for the current cache file or when
     * the current map already has its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the cache file now in use; enqueueDownload
            // stamps currentFilename into each request, so downloads started while the same file
            // is current match. A null filename never matches.
            final boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.dev230101.app279721.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding the key again after enqueueDownload did is harmless because the
                        // set ignores duplicates; it lets the end handlers below recognize the key
                        // through isPending.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev230101.app279721.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.TO_PATH");
                    // A download for a different cache file goes to the updater below, which
                    // announces it, and fires its auto-play, when it reports it SAVED, so neither
                    // happens twice.
                    final boolean forwarded = !isCurrent && filename != null && !filename.isEmpty() && toPath != null && !toPath.isEmpty();
                    // The item is marked cached and DOWNLOADED in the current map whenever the key
                    // is known here, whether the download is forwarded or not.
                    if(isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setCached(fromUri,true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // If auto-play was requested then fire the pending intent
                        boolean autoplay = !forwarded && intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled pending intent throws CanceledException, which
                                    // is ignored so the bookkeeping below still runs.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key leaves pendingUrls below; checking afterwards
                        // would miss keys of other cache files, and their active download would
                        // never be counted down.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (!forwarded)
                            broadcastDownloaded(fromUri, toPath);
                        if(wasPending) {
                            activeDownloads--;
                            // At zero the count is pinned to zero so extra end events cannot drive
                            // it negative, unsaved changes such as the statuses just set are
                            // saved, and the notification is removed along with the foreground
                            // state. With two downloads running, the first DOWNLOADED leaves 1 and
                            // stays in the foreground; the second reaches 0 and starts the save.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(forwarded) {
                        // The download belongs to another cache file, so let the updater record it there
                        Intent updaterIntent = new Intent(
                                "com.mivorio.dev230101.app279721.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if(intent != null) {
                            // The downloader's extras, including any auto-play settings, are
                            // copied first; then file name, key and path are set explicitly under
                            // the names the updater reads.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev230101.app279721.extra.AUDIO_CACHE_FILENAME",filename);
                        updaterIntent.putExtra("com.mivorio.dev230101.app279721.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev230101.app279721.extra.PATH", toPath);
                        // ContextCompat uses startForegroundService on Android O and later and
                        // plain startService before that; the updater's results arrive at
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.hasItem(fromUri)) {
                        // Missing sizes default to 0; both are cast to int for setProgress, which
                        // takes int max and progress values.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app279721.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app279721.extra.TOTAL_BYTES", 0);
                        // Extract filename from to-path
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.TO_PATH");
                        // Keeps only the last path segment, trying a forward slash first and a
                        // backslash only when there is no slash; for example /data/cache/track.mp3
                        // gives track.mp3, and a path with neither separator is shown whole. A
                        // null path leaves the text empty.
                        String displayName = "";
                        if (toPath != null) {
                            displayName = toPath;
                            int pos = displayName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = displayName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = displayName.substring(pos + 1);
                            }
                        }
                        // The shared builder is changed in place, so this content text and
                        // progress also appear on later builds until they are overwritten.
                        Notification progressNotification = createNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the foreground notification id replaces that notification
                        // instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Ends one active download the same way DOWNLOADED does, but without
                        // marking the item cached; the CANCELLED status stays in the map, and the
                        // status change is the only broadcast.
                        if(isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Extract error message, if present
                        String error = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is passed on with the key; otherwise a generic
                        // ERROR with an empty FILE extra goes out, so listeners cannot tell which
                        // key failed.
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                        // Same end-of-download bookkeeping as for cancellations; for example, with
                        // one active download an ERROR leaves zero active, starts a save if needed
                        // and leaves the foreground.
                        if(isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts downloading key into the current map's directory, or reports it as already there.
     * Returns true when the key is already pending, already cached with its file present, or newly
     * queued; false when there is no map, the key is null or empty, or WifiChecker.canDownload()
     * returns false.
     */
    public boolean enqueueDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before anything else, so a second request for a key in flight is accepted
        // without touching status, counter or notification, even with overwrite set.
        if(isPending(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            // Applies only with overwrite off and the item cached; when the cached file has gone
            // missing, the request falls through to a fresh download.
            if(!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File file = new File(path);
                if(file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (WifiChecker.canDownload()) {
                // The item is set to QUEUED, the directory is created if needed, and a file name
                // is generated and stored for the key before getPath is read, so TO_PATH points at
                // the new file.
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createFileName(key);
                cacheMap.setFileName(key, path);

                // AUDIO_CACHE_FILENAME carries currentFilename, so the downloader's broadcasts can
                // be matched to this cache file, or forwarded to the updater if another file has
                // become current by then.
                Intent intent = new Intent(this, FileDownloader.class);
                intent
                        .putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", key)
                        .putExtra("com.mivorio.dev230101.app279721.extra.TO_PATH", cacheMap.getPath(key))
                        .putExtra("com.mivorio.dev230101.app279721.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY", autoplay)
                        .putExtra("com.mivorio.dev230101.app279721.extra.AUDIO_CACHE_FILENAME",currentFilename)
                        .putExtra("com.mivorio.dev230101.app279721.extra.TIMESTAMP",System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the already-cached shortcut above is skipped.
                intent.putExtra("com.mivorio.dev230101.app279721.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev230101.app279721.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                Notification notification = createNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground state and the counter are raised before the downloader starts;
                // the end handlers in the receivers later count the download down again.
                showForeground(notification);
                startService(intent);

                addPendingUrl(key);
                return true;
            }
        }
        return false;
    }

    void broadcastDownloading(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev230101.app279721.extra.TO_PATH", toPath)
        );
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev230101.app279721.extra.TO_PATH", toPath)
        );
    }

    /**
     * Used for both save and load cancellations and carries the cache file name.
     */
    void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app279721.extra.FILENAME", filename)
        );
    }

    /**
     * Generic failure broadcast with an empty FILE extra, used when neither a message nor a key is
     * at hand.
     */
    void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app279721.extra.FILE", "")
        );
    }

    /**
     * Shares the ERROR action with broadcastError; listeners tell the two apart by the
     * ERROR_MESSAGE extra and the key in FILE.
     */
    void broadcastErrorMessage(String key, String message) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app279721.extra.ERROR_MESSAGE", message)
                .putExtra("com.mivorio.dev230101.app279721.extra.FILE", key)
        );
    }

    void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev230101.app279721.extra.FILENAME",filename)
        );
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app279721.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under filename current and attaches this service's listeners to it;
     * with copy set and a different current map, merge is called on it with the outgoing map. If
     * no map is registered yet, a fresh empty one is created and registered, and a load of the
     * file is requested. Either way currentFilename becomes filename, so later downloads and saves
     * target it.
     */
    void switchCache(String filename, boolean copy) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            // No cache exists for the given name yet, so start a new one and load it from file
            cacheMap = new AudioCacheMap(defaultCapacity(),this.cacheListener);
            cacheMap.statusListener = this.cacheStatusCallback;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            map.deleteListener = this.cacheListener;
            map.statusListener = this.cacheStatusCallback;
            if (copy && cacheMap != null && map != cacheMap) {
                // Other items exist so copy anything from the map to the new one
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Sets the item's cached flag directly; nothing is downloaded or deleted.
     */
    public void setItemRetained(String key, boolean retained) {
        if(cacheMap != null) {
            cacheMap.setCached(key, retained);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setItemProgress(String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setItemStatusAndProgress(String key, int progress, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Falls back to CacheItem.empty() instead of null when no map is attached, as after onDestroy.
     */
    public CacheItem getItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        if(cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when no map is attached.
     */
    public String getItemPath(String key) {
        if(cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public String getItemFileName(String key) {
        if(cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Null-safe membership test that is false whenever nothing is pending.
     */
    boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Compares the two times: any status change or load after the start of the last confirmed save
     * makes this true.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Registers map under filename before starting AudioCacheSaver, whose intent carries only that
     * name, and records saveStartTime so that a SAVED result can later move lastSaveTime to this
     * moment. Does nothing for a null or empty name, a null map, or a name whose save is still in
     * flight. Only the latest started name is tracked, so starting a save for a second name makes
     * results for the first one be ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCacheMap(filename, map);
                    saveIntent.putExtra("com.mivorio.dev230101.app279721.extra.FILENAME", filename);
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Saves the current map under filename, which may differ from currentFilename.
     */
    void saveToCache(String filename) {
        startSaving(filename,cacheMap);
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading; null or empty
     * names are ignored. A queued load of the same name is cleared because it is now running, and
     * the result returns through AudioCacheLoaderReceiver.
     */
    void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this,AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev230101.app279721.extra.FILENAME",filename);
                loadingFilename = filename;
                startService(loadIntent);
                if(filename.equals(this.queuedLoadName)) {
                    this.queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on the name in savingFilename. Every outcome
     * clears that name and runs a queued load; only SAVED advances lastSaveTime, so after
     * CANCELLED or ERROR the changes still count as unsaved and the next saveIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Broadcast the fact that the map has saved
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev230101.app279721.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev230101.app279721.extra.FILENAME",filename)
                    );
                    // Cleared before the queued load runs, so a new save of the same name is
                    // allowed again.
                    savingFilename = "";
                    // If there's a cache load pending then trigger it now
                    if(queuedLoadName != null && queuedLoadName.length() > 0) {
                        // loadCache clears queuedLoadName itself when the names match; resetting
                        // it here as well covers the case where loadCache skipped because that
                        // name is already loading.
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // If there's a cache load pending then trigger it now
                    if(queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // If there's a cache load pending then trigger it now
                    if(queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED for the current file adopts the loaded map; a
     * LOADED marked MERGE_AND_DELETE folds another file's map into use and deletes that file.
     * Failures are reported only for the name in loadingFilename; for merge-and-delete loads they
     * are ignored, except that a missing file is remembered.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");

                if(filename != null && filename.length() > 0) {

                    // With MERGE_AND_DELETE set, the loaded map is taken over and its file
                    // removed, instead of the map being made current under its own name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.MERGE_AND_DELETE",false);
                    if(mergeAndDelete) {

                        boolean merged = false;

                        // Merge the loaded map into the current one and delete its file
                        if (filename != null && filename.length() > 0) {

                            // A merge of the current file into itself is skipped, and nothing
                            // happens unless the registry holds a map under the loaded name.
                            if (!filename.equals(currentFilename)) {

                                AudioCacheMap tempCacheMap = getCacheMap(filename);
                                if (tempCacheMap != null) {
                                    if (tempCacheMap != null) {
                                        tempCacheMap.deleteListener = cacheListener;
                                        tempCacheMap.statusListener = cacheStatusCallback;
                                        // merge is called on the loaded map with the current map;
                                        // the loaded map then replaces cacheMap and is registered
                                        // under currentFilename, so saveIfChanged writes it under
                                        // the current name from now on.
                                        if (tempCacheMap != cacheMap && cacheMap != null) {
                                            // Other items exist so copy anything from the map to the new one
                                            tempCacheMap.merge(cacheMap);
                                        }
                                        cacheMap = tempCacheMap;
                                        AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                    }

                                    // Now remove the file if it exists, there's no point keeping these
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; only a failed delete matters, and it sends
                                    // a generic ERROR.
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // Perform delete asynchronously
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleteFinished(boolean deleted) {
                                                if (!deleted) {
                                                    broadcastError();
                                                }
                                            }
                                        }).execute(path);
                                    }

                                    // Remember that this file no longer exists
                                    markNotFound(AudioCacheService.this, filename);

                                    // After the not-found flag is stored, the entry under the old
                                    // name is removed, so getCacheMap no longer returns the merged
                                    // map for it.
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    merged = true;
                                }
                            }
                        }

                        // Only a real merge counts as an update, so the merged items are saved
                        // with the current file, and only then is LOADED broadcast.
                        if(merged) {
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename)) {
                        // switchCache adopts the map registered under this name and, with copy
                        // set, merges the map it replaces; a LOADED for any name other than the
                        // current one, without MERGE_AND_DELETE, is dropped.
                        switchCache(filename, true);
                        if(filename.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }

                        // Counted as an update so the adopted contents are saved later; the
                        // loading name is cleared only after the switch and the broadcast.
                        lastUpdateTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
                // Only the load this service is waiting for reports a cancellation.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only remembered in preferences so
                // that isNotFound reports it; no error is broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.MERGE_AND_DELETE",false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored entirely.
                if(!intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.MERGE_AND_DELETE",false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to another cache file. SAVED fires
     * the auto-play and broadcasts DOWNLOADED for the key whether or not it is pending; each of
     * the three outcomes ends one active download only when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.KEY");
                if(key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.PATH");

                    // See if auto-play applies
                    if(intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY",false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key pending in this service also ends one active download
                    if(isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.KEY");
                if(key != null && key.length() > 0) {
                    // Only keys pending in this service end an active download
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Cancelled or failed updates broadcast nothing; only the pending set, the
                        // counter and, at zero, the save and the foreground state change.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.KEY");
                if(key != null && key.length() > 0) {
                    // Only keys pending in this service end an active download
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current map's directory, or an empty string when no map is attached.
     */
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }
}
