/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras. onHandleIntent reads the request.
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands a ProgressListener to
 * DownloadUtils, and its result picks the final broadcast. Cancel intents are checked in
 * onStartCommand on the main thread, so the cancel flags, current URI, timestamp and listener are
 * volatile fields shared by both threads. onCreate must run before any send method, since they all
 * use broadcastManager.
 */
package com.mivorio.dev230101.app279721;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Assigned in onCreate and used by every send method.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Service-wide cancel flag, set by a matching cancel intent or by onDestroy and read after
     * downloadFile returns to choose CANCELLED; this class only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, compared against incoming cancel intents.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /**
     * Listener of the current download, replaced on each download so that a cancel reaches the
     * running transfer.
     */
    volatile ProgressListener progressListener;

    /**
     * Turns DownloadUtils callbacks into PROGRESS broadcasts; its own cancelled flag is the one
     * the running transfer sees, separate from the service flag.
     */
    final class ProgressListener implements DownloadUtils.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * For a 100 MB total this gives 5 MB; for 10 MB, 5% is 0.5 MB, so the 2 MB floor wins, as
         * it also does while the total is still zero.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total bytes, but never less than 2M.
            return (int) Math.max(totalBytes * 0.05d, 2 * 1024 * 1024);
        }

        /**
         * Sends progress only while not cancelled and returns the flag, so a true result reports
         * the cancellation back to DownloadUtils.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Returns the target file on success, or when it exists and overwrite is false; returns null
     * on null arguments or after an IOException, once an ERROR broadcast is sent. A directory
     * target gets a filename guessed from the URI, or it throws.
     */
    private File downloadFile(String downloadUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent originalIntent) {
        if (downloadUri != null && toPath != null) {
            File toPathFile = new File(toPath);
            if (toPathFile.isDirectory()) {
                String filename = URLUtil.guessFileName(downloadUri, null, null);
                if (filename != null) {
                    toPathFile = new File(toPathFile, filename);
                } else {
                    // We were unable to determine a filename
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file is returned as is, with no download and no DOWNLOADING broadcast.
            if (!overwrite && toPathFile.exists()) {
                return toPathFile;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Northwind-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                sendDownloadingBroadcast(downloadUri, toPathFile.getAbsolutePath(), originalIntent);
                // The listener gets a copy of the request intent and replaces any earlier
                // listener, so onDestroy and cancel intents reach this download.
                progressListener = new ProgressListener(downloadUri, new Intent(originalIntent));
                DownloadUtils.download(downloadUri,
                        toPathFile,
                        acceptHeader,
                        unacceptableMimeTypes,
                        progressListener);
                return toPathFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(downloadUri, e.getMessage(), originalIntent);
            } finally {
                // isHeld skips the release when acquire did not succeed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so that a download still running on the worker thread stops and is
        // reported as CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields before downloading so onStartCommand can match cancel intents against
        // them.
        this.downloadUri = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev230101.app279721.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app279721.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app279721.extra.OVERWRITE", true);

        if (downloadUri != null && toPath != null) {
            File toPathFile = downloadFile(downloadUri,
                    toPath,
                    acceptHeader,
                    unacceptableMimeTypes,
                    overwrite,
                    intent);

            // Cancellation wins even if a file was returned; here a null file only follows an
            // IOException, whose ERROR broadcast is already sent.
            if (cancelled) {
                sendCancelledBroadcast(downloadUri, intent);
            } else if (toPathFile != null) {
                sendDownloadedBroadcast(downloadUri, toPathFile.getAbsolutePath(), intent);
            }
        } else {
            sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts while
        // onHandleIntent is busy; the intent is still passed to super, which queues it for
        // onHandleIntent like any other.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev230101.app279721.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev230101.app279721.extra.TIMESTAMP", 0);

                    // A cancel request older than the current download does not apply to it.
                    boolean timestampsValid = (timestamp == 0 ||
                            this.timestamp == 0 ||
                            timestamp >= this.timestamp);

                    // A null URI cancels whatever is running, and an empty one never matches.
                    // Example: a cancel stamped 100 against a download stamped 200 is ignored,
                    // while a stamp of 0 on either side passes.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && timestampsValid)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        sendCancelledBroadcast(downloadUri, intent);
                        // Ends the service after the cancel is announced.
                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each send method copies the request's extras first and then sets FROM_URI and its own
     * fields, so receivers can match the broadcast to their request.
     */
    private void sendProgressBroadcast(String fromUri,
                                       long progressBytes,
                                       long totalBytes,
                                       Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app279721.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev230101.app279721.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app279721.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app279721.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279721.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app279721.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
