package com.tormeren.bts_kpop_piano;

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

/**
 * An IntentService that downloads a file and saves it at the specified location.
 * It runs in the background and broadcasts progress and success/failures to {@link android.support.v4.content.LocalBroadcastManager}.
 *
 * It can be cancelled by sending an Intent containing the action {@link #ACTION_CANCEL}
 * along with the extra {@link #EXTRA_FROM_URI}.
 *
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper assumes it is non-null.
     */
    LocalBroadcastManager broadcastManager;
    private static final String PACKAGE_NAME = "com.tormeren.bts_kpop_piano";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME
            + ".FileDownloader.broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX
            + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX
            + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PREFIX = PACKAGE_NAME
            + ".FileDownloader.action.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_PREFIX = PACKAGE_NAME
            + ".extra.";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX
            + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX
            + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX
            + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * A request's timestamp; 0 means none. A cancel stamped earlier than the running request is
     * ignored.
     */
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or set them on the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can flag the download that is currently
     * running.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file and saves it at the specified location.
     *
     * @param fromUri The URI of the file to download.
     * @param toPath The path on device to download the file to.
     * @param acceptHeader Tells the server the accepted mime types delimited by commas.
     * @param unacceptableMimeTypes The list of mime types that match the accepted types
     *                              but not the unwanted ones.
     * @param overwrite If true, overwrite an existing file. Otherwise, do nothing if file
     *                  already exists.
     * @param originalIntent The {@link Intent} that was passed into
     *                       {@link #onHandleIntent(Intent)}. It will be used to
     *                       get any special extras that matter to the caller and will
     *                       be passed into the broadcasts.
     * @return The destination file once it has been downloaded. Returns null if there is
     * an error.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        File downloadedFile = null;
        if (fromUri != null && toPath != null) {
            File destination = new File(toPath);
            // A directory destination gets a name guessed from the source URI appended. The
            // IllegalArgumentException below is caught neither here nor in onHandleIntent.
            if (destination.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destination = new File(destination, filename);
            }
            // With overwrite off and the file present, nothing is fetched and the existing file is
            // returned, so the caller still gets DOWNLOADED.
            if (overwrite || !destination.exists()) {
                // Keep WiFi on during the download
                WifiManager wifiManager = (WifiManager)getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so a single release frees the lock however many
                        // times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If the lock is rejected, the download goes ahead without it.
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String destPath = destination.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Caller extras go in first, so the URI and path put below replace any caller
                    // keys with the same names.
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, destPath);
                    broadcastManager.sendBroadcast(intent);

                    // Each download gets a fresh listener holding a copy of the caller's intent
                    // for its progress broadcasts.
                    progressListener = new DownloadProgressListener(fromUri,
                            new Intent(originalIntent));
                    // A cancel that came before the listener was stored flagged the old one.
                    if (cancelled) {
                        progressListener.cancelled = true;
                    }
                    // Returning without IOException counts as done, even after a cancel;
                    // onHandleIntent checks cancelled before reporting success.
                    DownloadManager.download(fromUri,
                            destination, acceptHeader, unacceptableMimeTypes, progressListener);
                    downloadedFile = destination;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                }
                finally {
                    // Free up the WiFi lock
                    if ((wifiLock != null) && (wifiLock.isHeld())) {
                        wifiLock.release();
                    }
                }
            }
            else {
                downloadedFile = destination; // File already exists
            }
        }
        return downloadedFile;
    }

    /**
     * Broadcasts to notify the caller that an error has occurred.
     * @param fromUri The URI of the file that could not be downloaded.
     * @param error The error message.
     * @param originalIntent The {@link Intent} that was passed into
     * {@link #onHandleIntent(Intent)}. It will be used to get any special extras that
     * matter to the caller and will be passed into the broadcast.
     */
    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts to notify the caller that the download has been cancelled.
     * @param fromUri The URI of the file that could not be downloaded.
     * @param originalIntent The {@link Intent} that was passed into
     * {@link #onHandleIntent(Intent)}. It will be used to get any special extras that
     * matter to the caller and will be passed into the broadcast.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags any download still running so its next onProgress returns true and ends it.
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
        // A cancel was handled in onStartCommand; it is queued only so the service stops after it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier request does not reach this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so existing files are replaced unless the caller opts out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((fromUri != null) && (toPath != null)) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel is checked before success, so a cancelled download is never reported as
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
        else {
            // fromUri may be null in this ERROR broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Broadcasts the result of a successful download.
     * @param fromUri The URI from which the file was downloaded.
     * @param toPath The path to which the file was downloaded.
     * @param originalIntent The {@link Intent} that was passed into
     * {@link #onHandleIntent(Intent)}. It will be used to get any special
     * extras that matter to the caller and will be passed into the sent broadcast.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts download progress for a specified file.
     */
    final class DownloadProgressListener implements DownloadManager.DownloadListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        /**
         * Creates a new DownloadProgressListener.
         * @param fromUri The URI for which progress is being reported.
         * @param originalIntent The original caller's intent. It will include any special
         * extras that matter to the caller and will be passed into the sent broadcast.
         */
        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Stores the total size of the download.
         * @param bytes The total number of bytes that will be downloaded.
         */
        @Override
        public void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        /**
         * The buffer size: 5% of the total bytes, but at least 2 MiB.
         */
        @Override
        public int getBufferSize() {
            // Example: a total of 100,000,000 bytes gives 5,000,000; 10,000,000 gives 500,000, so
            // 2,097,152 is used. A total of 0 or less, as before setTotalBytes, gives the 2 MiB
            // floor. The double-to-int cast saturates at Integer.MAX_VALUE rather than wrapping.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Called during the download process to update the caller as to
         * the current progress of the download.
         * @param bytes The number of bytes that has been downloaded so far.
         * @return True if the download should be cancelled, or else false to continue
         * downloading.
         */
        @Override
        public boolean onProgress(long bytes) {
            // Once cancelled, progress broadcasts stop and true is returned to end the download.
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Broadcasts the progress of a file download.
     * @param fromUri The URI of the file being downloaded.
     * @param progressBytes The current number of bytes which has been downloaded so far.
     * @param totalBytes The total number of bytes expected to download.
     * @param originalIntent The {@link Intent} that was passed into
     * {@link #onHandleIntent(Intent)}. It will be used to get any special extras that
     * matter to the caller and will be passed into the broadcast.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread for every start request before it is queued. This is the only path
     * by which a cancel can reach a download already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String targetedUri = intent.getStringExtra(EXTRA_FROM_URI);
                long targetedTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean cancel = true;
                // Stale only when both timestamps are set. With a running timestamp of 200, a
                // cancel stamped 150 is ignored, and one stamped 0 or 250 is not.
                if ((targetedTimestamp != 0) && (timestamp != 0) &&
                        (targetedTimestamp < timestamp)) {
                    // Cancellation for an older request that is no longer valid: ignore it
                    cancel = false;
                }
                // && binds tighter than ||. A cancel without EXTRA_FROM_URI stops the current
                // download whatever its timestamp, and an empty URI never matches.
                if ((targetedUri == null) || (targetedUri.length() > 0) &&
                        targetedUri.equals(fromUri) && cancel) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
