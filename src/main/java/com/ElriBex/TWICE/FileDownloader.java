/*
 * Runs queued downloads one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onStartCommand sees every incoming intent on the main thread, so a
 * CANCEL intent can set the shared volatile cancelled flag and the current listener's flag while
 * the worker is still inside downloadFile. onHandleIntent reads the request extras, calls
 * downloadFile, then broadcasts CANCELLED or DOWNLOADED. downloadFile itself sends DOWNLOADING,
 * PROGRESS through the listener, and ERROR on an IOException. Every broadcast copies the request's
 * extras so receivers can match it to their request.
 */
package com.ElriBex.TWICE;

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

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate; every broadcast method depends on it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URI of the download in progress, written by the worker thread and compared by onStartCommand
     * on the main thread, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Listener of the latest download; onStartCommand and onDestroy set its flag so its onProgress
     * starts returning true.
     */
    DownloadProgressListener progressListener;
    /**
     * Service-wide cancel flag, read by onHandleIntent after downloadFile returns to choose the
     * CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Request time of the running download; 0 when the intent carried none, which turns off the
     * age check in onStartCommand.
     */
    private volatile long timestamp;

    /**
     * Resolves the target file and downloads into it unless it exists and overwrite is false.
     * Returns the file, or null when either argument is null or on IOException. A directory target
     * gets a name guessed from the URI, e.g. a URI ending in /img.png with target dir gives
     * dir/img.png. An existing file with overwrite false is returned untouched, without any
     * broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // A non-reference-counted lock is freed by the single release in finally,
                        // keeping Wi-Fi awake only for this transfer.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged; the download goes ahead without the
                            // lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String fileName = file.getAbsolutePath();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ElriBex.TWICE.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }

                    broadcastIntent.putExtra("com.ElriBex.TWICE.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.ElriBex.TWICE.extra.TO_PATH", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // A fresh listener per download replaces the field, so cancel requests reach
                    // the current transfer.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                    FileTransfer.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                    // Null tells onHandleIntent not to send DOWNLOADED, since ERROR was already
                    // sent.
                    file = null;
                } finally {
                    // Releases only if held, which covers the case where acquire threw.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
        }
        return file;
    }

    /**
     * Bridges FileTransfer callbacks to PROGRESS broadcasts and carries the per-download cancel
     * flag.
     */
    final class DownloadProgressListener implements FileTransfer.TransferListener {
        /**
         * Set by onStartCommand and onDestroy; once true, progress broadcasts stop.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Returning true signals cancellation to FileTransfer; no PROGRESS broadcast is sent once
         * cancelled.
         */
        @Override
        public final boolean onProgress(long currentBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
            return cancelled;
        }

        /**
         * The stored total goes into every PROGRESS broadcast and sizes the buffer; it stays 0
         * until this is called.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * 5% of the total, never below 2 MiB nor above 8 MiB: 100 MB gives 5 MB, 10 MB gives
         * 2 MiB, 1 GB gives 8 MiB, an unknown total of 0 gives 2 MiB.
         */
        @Override
        public final int getBufferSize() {
            // adapt to file size with min 2M.
            return Math.min(Math.max((int)(totalBytes * 0.05), 2097152), 8388608);
        }
    }

    /**
     * Sends raw byte counts, e.g. 5242880 of 104857600 lets a receiver show 5%.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ElriBex.TWICE.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra("com.ElriBex.TWICE.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ElriBex.TWICE.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.ElriBex.TWICE.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ElriBex.TWICE.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.ElriBex.TWICE.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for invalid parameters and for IOExceptions; errorMessage can be null when the
     * exception carries no message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ElriBex.TWICE.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.ElriBex.TWICE.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ElriBex.TWICE.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks any running download cancelled so its listener asks FileTransfer to stop at the next
     * progress callback.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is passed over here.
        if ("com.ElriBex.TWICE.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies to one download only, so the downloads queued behind it still run.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ElriBex.TWICE.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ElriBex.TWICE.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.ElriBex.TWICE.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ElriBex.TWICE.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ElriBex.TWICE.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.ElriBex.TWICE.extra.OVERWRITE", true);

        // A missing URI or path yields ERROR with the request's extras, and no download is
        // attempted.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel wins over success: a cancel arriving mid-transfer yields CANCELLED even if
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (savedFile != null) {
                String filename = savedFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ElriBex.TWICE.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra("com.ElriBex.TWICE.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.ElriBex.TWICE.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a download that
     * is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.ElriBex.TWICE.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ElriBex.TWICE.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ElriBex.TWICE.extra.TIMESTAMP", 0);
                // E.g. a cancel stamped 100 against a running download stamped 200 is ignored; a
                // stamp of 0 on either side skips the check.
                boolean timestampMatched = true;

                // a cancel request older than the running download does not apply to it
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    timestampMatched = false;
                }

                // A cancel without a URI stops whatever is running; one with a URI must match the
                // current download, so cancelling a.zip while b.zip runs does nothing. An empty
                // URI matches nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatched)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }

        // Delegating queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
