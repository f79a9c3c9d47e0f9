/*
 * Saves one audio cache entry as downloaded on a background worker and reports the outcome through
 * local broadcasts. A SET_DOWNLOADED intent must carry non-empty filename, key and path extras.
 * The map is loaded from the named file, the key gets its path, downloaded flag and DOWNLOADED
 * status, and the map is saved back, ending in a SAVED, CANCELLED or ERROR broadcast.
 * onStartCommand runs on the main thread while onHandleIntent runs on the IntentService worker, so
 * the two share cacheTask and foreground: a CANCEL intent or onDestroy cancels whatever load or
 * save is in progress. On Android O and later each non-null start enters the foreground with a
 * silent notification, which onHandleIntent removes when the request ends.
 */
package com.mivorio.dev230101.app279721;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The channel created in onCreate and the notification built in onStartCommand share this id,
     * and they must match for the notification to appear on O and later.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Signal for the load or save now running. The worker thread sets it and the main thread
     * cancels it; it is null when nothing can be cancelled.
     */
    private CancelableTask cacheTask;
    /**
     * True while startForeground is in effect, so stopForeground is only called after a matching
     * start.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras into the broadcast so receivers can tell which filename and key
     * the result belongs to.
     */
    private void sendCancelledBroadcast(Intent inIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) {
            broadcast.putExtras(inIntent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same shape as the cancelled broadcast but with the ERROR action; it is used both for missing
     * extras and for load or save IOExceptions.
     */
    private void sendErrorBroadcast(Intent inIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (inIntent != null) {
            broadcast.putExtras(inIntent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the saving notice makes no sound.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Keeps the notice off the lock screen and free of badge, light and vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void onDestroy() {
        // Interrupts a load or save still running on the worker when the service is torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename;
            String key;
            String path;
            final String action = intent.getAction();
            if ("com.mivorio.dev230101.app279721.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras is required; a null or empty one ends the request with
                // an ERROR broadcast, and nothing is read or written.
                if (filename == null || filename.length() <= 0) {
                    sendErrorBroadcast(intent);
                } else {
                    key = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.KEY");
                    if (key == null || key.length() <= 0) {
                        sendErrorBroadcast(intent);
                    } else {
                        path = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.PATH");
                        if (path == null || path.length() <= 0) {
                            sendErrorBroadcast(intent);
                        } else {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            // The worker keeps its own reference, since onDestroy clears cacheTask
                            // on the main thread after cancelling it.
                            CancelableTask loadTask = new CancelSignal();
                            cacheTask = loadTask;
                            boolean loaded = true;
                            try {
                                // load receives the signal so a CANCEL arriving meanwhile can
                                // reach it; afterwards, isCancelled tells a finished read from an
                                // interrupted one.
                                cacheMap.load(this, filename, loadTask);
                                if (!loadTask.isCancelled()) {
                                    cacheTask = null;
                                } else {
                                    sendCancelledBroadcast(intent);
                                    cacheTask = null;
                                    loaded = false;
                                }
                            } catch (FileNotFoundException e) {
                                // A missing cache file is not an error.
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                cacheTask = null;
                                loaded = false;
                            }
                            // loaded stays true after a normal load and after a missing file, so
                            // in both cases the entry is written into the map and the map is
                            // saved; only a cancel or another IOException skips the save.
                            if (loaded) {
                                cacheMap.setPath(key, path);
                                cacheMap.setDownloaded(key, true);
                                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                                if (filename == null || filename.length() <= 0) {
                                    sendErrorBroadcast(intent);
                                } else {
                                    // A new signal for the save, published in cacheTask so CANCEL
                                    // can reach this phase too.
                                    CancelableTask saveTask = new CancelSignal();
                                    cacheTask = saveTask;
                                    try {
                                        cacheMap.save(this, filename, saveTask);
                                        if (saveTask.isCancelled()) {
                                            sendCancelledBroadcast(intent);
                                        } else {
                                            cacheTask = null;
                                            Intent broadcast = new Intent();
                                            broadcast.setAction("com.mivorio.dev230101.app279721.AudioCacheUpdater.broadcast.SAVED");
                                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                broadcast.putExtras(intent.getExtras());
                                            }
                                            broadcastManager.sendBroadcast(broadcast);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        sendErrorBroadcast(intent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after every intent, including CANCEL and unknown actions, so the foreground
        // notification is dropped once the request has been handled.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each non-null start on O and later shows the saving notification and enters the
            // foreground before the intent is queued for the worker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(getString(R.string.audio_notification_saving)).setContentText("").setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();

            if (action != null) {
                // CANCEL is handled here on the main thread because the worker may be busy inside
                // load or save. Cancelling cacheTask interrupts that work, and stopSelf asks the
                // service to stop, which leads to onDestroy.
                if(action.equals("com.mivorio.dev230101.app279721.AudioCacheUpdater.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }
        // super still queues the intent for onHandleIntent, including CANCEL, which there only
        // clears the foreground state.
        return super.onStartCommand(intent, flags, startId);
    }
}
