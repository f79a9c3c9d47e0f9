package com.mivorio.dev230101.app279721;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under the intent's FILENAME into that
 * file, one intent at a time on a worker thread, and broadcasts SAVED, CANCELLED or ERROR with the
 * FILENAME. It is started with startForegroundService, so each start shows the saving notice.
 */
public class AudioCacheSaver extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * The running save's signal, so onDestroy on the main thread can stop it.
     */
    private volatile CancelableTask saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel must exist before startForeground uses it. It is the one AudioCacheService
        // and AudioCacheUpdater create, with the same low importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so each service
            // can create it on start.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        CancelableTask task = saveTask;
        if(task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread. A service started with startForegroundService must call
     * startForeground soon, so the notice is shown before the intent is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Before O there is no startForegroundService, and the service runs without a notice.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // The same id on every start, so repeated starts update one notice instead of adding
            // more.
            startForeground(notificationId, notification);
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if(map == null) {
            // The screen may have dropped the map from the registry since the save was asked for
            broadcastResult("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.ERROR", filename);
        } else {
            // A fresh signal per intent, so cancelling one save does not cancel the next queued
            // one.
            CancelableTask task = new CancelSignal();
            saveTask = task;
            try {
                map.save(this, filename, task);
                // save returns normally when cancelled, so the result is read from the signal.
                if(task.isCancelled()) {
                    broadcastResult("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.CANCELLED", filename);
                } else {
                    broadcastResult("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.SAVED", filename);
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                broadcastResult("com.mivorio.dev230101.app279721.AudioCacheSaver.broadcast.ERROR", filename);
            } finally {
                // Cleared so a later onDestroy cannot cancel a save that has already finished.
                saveTask = null;
            }
        }
        // Drops the foreground notice after each intent
        stopForeground(true);
    }

    /**
     * Unlike the loader, only FILENAME is sent.
     */
    private void broadcastResult(String action, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app279721.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
