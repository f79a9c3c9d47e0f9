package com.mivorio.dev230101.app279721;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache file per intent on a worker thread into a new AudioCacheMap, registers the map
 * with AudioCacheService under the file's name and then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, a cancelled load CANCELLED and any other failure ERROR. Every broadcast carries
 * the request's FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * The running load's signal, so onDestroy on the main thread can stop it.
     */
    private volatile CancelableTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Read once into a local, because the worker thread may clear the field between the check
        // and the call.
        CancelableTask task = loadTask;
        if(task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.MERGE_AND_DELETE", false);
        // A fresh signal per intent, so cancelling the running load does not also cancel the next
        // queued one.
        CancelableTask task = new CancelSignal();
        loadTask = task;
        try {
            AudioCacheMap map = new AudioCacheMap();
            map.load(this, filename, task);
            // load returns normally when cancelled, so a cancelled load shows only through the
            // signal.
            if(task.isCancelled()) {
                broadcastResult("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            } else {
                // Registered before LOADED is sent, because the receiver looks the map up by name
                AudioCacheService.registerCacheMap(filename, map);
                broadcastResult("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so its catch must stay before the broader
            // one or a missing file would be reported as ERROR.
            broadcastResult("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastResult("com.mivorio.dev230101.app279721.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        } finally {
            // Cleared so a later onDestroy cannot cancel a load that has already finished.
            loadTask = null;
        }
    }

    private void broadcastResult(String action, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app279721.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev230101.app279721.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}
