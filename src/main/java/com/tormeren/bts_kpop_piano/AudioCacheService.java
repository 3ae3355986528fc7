/*
 * Keeps the app's current audio download cache, a map from source URI to cached item, and drives
 * helper services through intents. A downloader fetches files, a loader and a saver read and write
 * named cache files, and an updater stores downloads that belong to a cache file other than the
 * current one. Requests arrive through onStartCommand or the AudioCacheApi methods. Results come
 * back as local broadcasts, which four inner receivers turn into item status changes and
 * re-broadcasts under AudioCache action names. activeDownloads, pendingSet and the foreground
 * notification move together: each request sent to the downloader adds one, each ended pending
 * download removes one, and reaching zero saves changes and leaves the foreground.
 */
package com.tormeren.bts_kpop_piano;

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

import com.tormeren.bts_kpop_piano.AudioCacheMap.DeleteCallback;
import com.tormeren.bts_kpop_piano.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service and as a bound one through LocalBinder. Every API method acts on
 * the cache field and does nothing, or returns an empty value, while that field is null, as it is
 * after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate. All broadcasts sent and all receivers registered go through this
     * in-process manager, so nothing that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private static final String TAG = "AudioCacheService";
    // cache maps shared with the loader, saver and updater services, keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Number of requests handed to the downloader that have not yet finished, been cancelled or
     * failed. Every count-down clamps it at zero, so an extra end event cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that the cache field belongs to. It stays empty until switchCache
     * sets it. Downloader events tagged with this name are treated as current even when the key is
     * not yet in the map.
     */
    private String currentName = "";
    /**
     * File name of the save now running, or empty when none is running. Saver replies for any
     * other name are ignored.
     */
    private String savingName;
    /**
     * File name of the load now running, or empty. Loader CANCELLED and ERROR replies are matched
     * against it.
     */
    private String loadingName;
    /**
     * A cache file name to load once the running save ends. Each saver outcome starts it and then
     * clears it.
     */
    private String pendingLoadName = "";
    /**
     * Keys sent to the downloader that have not ended. It is null rather than empty, so every
     * removal sets it back to null when it empties, and isPending checks for null first.
     */
    private Set<String> pendingSet;
    /**
     * Times in milliseconds. The cache counts as changed when modifiedTime is later than
     * savedTime. For example, a save that starts at 1000 sets savedTime to 1000 when it finishes,
     * so a status change stamped at 1005 still leaves the cache changed.
     */
    private long savedTime;
    private long saveStartTime;
    private long modifiedTime;

    /**
     * Optional second listener that gets each status change after the STATUS_CHANGE broadcast has
     * been sent; null means none.
     */
    private StatusListener statusListener;

    /**
     * Size value passed to the constructor of every AudioCacheMap this service creates, through
     * defaultCacheSize().
     */
    private static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Attached to each map that becomes current. It reports a finished deletion as a DELETED
     * broadcast and a failed one as an ERROR broadcast that carries the formatted message.
     */
    private DeleteCallback deleteListener = new DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener is already set when this map
     * is built. The status listener is attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Stamps modifiedTime on every status change, which is what makes the next saveIfChanged write
     * the cache. It then broadcasts the status name and key.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, Status status) {
            modifiedTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles downloader broadcasts. An event counts for this cache when its AUDIO_CACHE_FILENAME
     * equals currentName or its key is already an item in the map. A DOWNLOADED event for another
     * cache file is also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fname = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name makes the event non-current, so it is then handled only
            // when the key is already in the map.
            boolean is_current = (fname != null && fname.equals(currentName));
            if ("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI");
                // Besides marking the item, this adds the key to pendingSet. The set ignores a
                // duplicate, so a key that downloadItem already added stays counted once.
                if (from_uri != null && from_uri.length() > 0 && (is_current || cache.hasItem(from_uri))) {
                    String to_path = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH");
                    cache.setItemStatus(from_uri, Status.DOWNLOADING);
                    addPending(from_uri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI", from_uri);
                    broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current || cache.hasItem(from_uri))) {
                    final String to_path = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH");
                    // Set when this finished download was counted in activeDownloads and must now
                    // count down.
                    boolean dec_counter = false;

                    // The exists flag is set before the status change, so listeners that react to
                    // DOWNLOADED already see the item marked as present.
                    cache.setItemFlag(from_uri, true);
                    cache.setItemStatus(from_uri, Status.DOWNLOADED);
                    // Fires the PendingIntent that was attached to the original request, if the
                    // request asked for autoplay.
                    if (intent.getBooleanExtra("com.tormeren.bts_kpop_piano.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.tormeren.bts_kpop_piano.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to play
                            }
                        }
                    }
                    // This is decided before the key leaves pendingSet, because isPending would
                    // return false after the removal below.
                    if (is_current || isPending(from_uri)) {
                        dec_counter = true;
                    }
                    if (pendingSet != null) {
                        pendingSet.remove(from_uri);
                        if (pendingSet.isEmpty()) pendingSet = null;
                    }
                    broadcastDownloaded(from_uri, to_path);
                    // When the last active download ends, any unsaved change is written and the
                    // foreground state ends; passing true also removes the notification.
                    if (dec_counter) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This also runs when the key was already handled above through cache.hasItem, so
                // such a download is both marked in the current map and sent to the updater.
                if (! is_current) {
                    // the download belongs to another cache file: let the updater store it there
                    String cache_key = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.AUDIO_CACHE_FILENAME");
                    String key = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI");
                    String path = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH");

                    // The updater is started only when the cache file name, the key and the path
                    // are all present and non-empty.
                    if (cache_key != null && ! cache_key.isEmpty() && key != null && ! key.isEmpty() && path != null && ! path.isEmpty()) {
                        // An explicit intent to AudioCacheUpdater. All the downloader's extras,
                        // the autoplay ones included, are copied, then the KEY and PATH extras
                        // that the updater reads are added.
                        Intent updaterIntent = new Intent("com.tormeren.bts_kpop_piano.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.tormeren.bts_kpop_piano.extra.AUDIO_CACHE_FILENAME", cache_key);
                        updaterIntent.putExtra("com.tormeren.bts_kpop_piano.extra.KEY", key);
                        updaterIntent.putExtra("com.tormeren.bts_kpop_piano.extra.PATH", path);
                        // ContextCompat starts a foreground service on API 26 and later and a
                        // plain service on older versions.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current || cache.hasItem(from_uri))) {
                    long bytes_progress = intent.getLongExtra("com.tormeren.bts_kpop_piano.extra.PROGRESS_BYTES", 0L);
                    long bytes_total = intent.getLongExtra("com.tormeren.bts_kpop_piano.extra.TOTAL_BYTES", 0L);
                    String to_path = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH");
                    // Keeps only the file name for the notification text. For example,
                    // "/x/y/a.mp3" becomes "a.mp3". A backslash is tried when there is no slash,
                    // and a name with neither separator is kept whole.
                    if (to_path == null) {
                        to_path = "";
                    }
                    else {
                        int index = to_path.lastIndexOf('/');
                        if (index < 0) index = to_path.lastIndexOf('\\');
                        if (index >= 0) to_path = to_path.substring(index + 1);
                    }
                    // The builder is shared, so title, icon and ongoing state stay as set in
                    // getNotificationBuilder, and only the text and the determinate progress bar
                    // change here.
                    Notification notification = getNotificationBuilder()
                            .setContentText(to_path)
                            .setProgress((int) bytes_total, (int) bytes_progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current || cache.hasItem(from_uri))) {
                    // The status is set for every matching cancel, including the repeat report;
                    // only the count-down below is guarded.
                    cache.setItemStatus(from_uri, Status.CANCELLED);
                    // The downloader may report one cancel twice, when it takes the cancel and when
                    // the download stops, so only a key that is still pending counts down.
                    if (isPending(from_uri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(from_uri);
                            if (pendingSet.isEmpty()) pendingSet = null;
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
            // Relays the downloader's message with the key when one is given; otherwise it sends
            // the generic error, which carries no key.
            if ("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (is_current || cache.hasItem(from_uri))) {
                    cache.setItemStatus(from_uri, Status.ERROR);
                    String msg = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.ERROR_MESSAGE", msg);
                        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FILE", from_uri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // Unlike the cancel case, an error tagged with the current cache name counts
                    // down even when the key is not pending.
                    if (is_current || isPending(from_uri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(from_uri);
                            if (pendingSet.isEmpty()) pendingSet = null;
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
     * Reacts only to replies for savingName. Each outcome clears savingName and then starts any
     * load waiting in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormeren.bts_kpop_piano.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");
                if (file_name != null && file_name.equals(savingName)) {
                    // savedTime takes the time the save started, so a status change made while
                    // it ran still counts as unsaved.
                    savedTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FILENAME", file_name);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing the name lets startSaver accept this name again, since it refuses a
                    // name equal to savingName.
                    savingName = "";
                    // If that name is already loading, startLoader does nothing, and the name is
                    // still dropped below.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.tormeren.bts_kpop_piano.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");
                if (file_name != null && file_name.equals(savingName)) {
                    // savedTime is left unchanged, so the cache still counts as changed and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(file_name);
                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.tormeren.bts_kpop_piano.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");

                if (file_name != null && file_name.equals(savingName)) {
                    // The generic error carries no file name, and savedTime is left unchanged, as
                    // it is for a cancel.
                    broadcastError();
                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * MERGE_AND_DELETE picks the mode. A merge load, requested by loadCacheFile, folds another
     * cache file into the current map and then deletes that file. A plain load of the current name
     * makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");
                if (file_name != null && file_name.length() > 0) {
                    if (intent.getBooleanExtra("com.tormeren.bts_kpop_piano.extra.MERGE_AND_DELETE", false)) {
                        // Becomes true only when a merge actually took place, and only then are
                        // modifiedTime stamped and LOADED sent.
                        boolean remove_not_found_key = false;

                        // merge the loaded cache into the current one, then drop its file
                        if (file_name != null && file_name.length() > 0 && ! file_name.equals(currentName)) {
                            // The loaded map is looked up in the shared registry under its file
                            // name. If nothing is registered there, nothing is merged, nothing is
                            // marked and no LOADED broadcast is sent.
                            AudioCacheMap mergeCache = AudioCacheService.getCache(file_name);
                            if (mergeCache != null) {
                                // The loaded map replaces the current one, so it takes over both
                                // listeners first.
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.listener = cacheListener;
                                // The entries of the current in-memory map are merged into the
                                // loaded map, which then becomes current under currentName.
                                if (mergeCache != cache && cache != null) {
                                    mergeCache.mergeFrom(cache);
                                }
                                cache = mergeCache;
                                // The registry entry for currentName now points at the merged map.
                                // The entry under the merged file's own name is removed below.
                                registerCache(currentName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task whose
                                // result is not reported.
                                File file = getFileStreamPath(file_name);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Recording the file as not found makes loadCacheFile skip it from
                                // now on.
                                markNotFound(AudioCacheService.this, file_name);
                                remove_not_found_key = true;
                                if (file_name != null && file_name.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(file_name);
                                }
                            }
                        }
                        if (remove_not_found_key) {
                            // Stamping the time marks the merged map as changed, so the next
                            // saveIfChanged writes it under currentName.
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(file_name);
                        }
                    }
                    else {
                        // A plain LOADED reply is used only while its name is still current.
                        // loadingName still holds that name here, so if switchCache finds no
                        // registered map, its startLoader call will not start a second load.
                        if (file_name.equals(currentName)) {
                            switchCache(file_name, true);
                            if (file_name.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(file_name);
                            loadingName = "";
                        }
                    }
                }
                return;
            }
            if ("com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");
                if (file_name != null && file_name.equals(loadingName)) {
                    broadcastCancelled(file_name);
                    loadingName = "";
                }
                return;
            }
            // In merge mode a missing file is marked, so it is never asked for again. In plain
            // mode only a load matching loadingName reports an error, and the file is not marked.
            if ("com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");
                if (intent.getBooleanExtra("com.tormeren.bts_kpop_piano.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file_name);
                }
                else {
                    if (file_name != null && file_name.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
                return;
            }
            if ("com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");
                // Errors from merge loads are dropped without marking the file, so a later
                // loadCacheFile may try it again.
                if (! intent.getBooleanExtra("com.tormeren.bts_kpop_piano.extra.MERGE_AND_DELETE", false) && file_name != null && file_name.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
                return;
            }
        }
    }

    /**
     * Handles results from the updater, which stores downloads into a cache file other than the
     * current one. A result counts down only when its key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormeren.bts_kpop_piano.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.PATH");
                    if (intent.getBooleanExtra("com.tormeren.bts_kpop_piano.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.tormeren.bts_kpop_piano.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone, nothing to play
                            }
                        }
                    }
                    // A pending key was requested by this service, so it ends here the way a local
                    // download would. For any other key only DOWNLOADED is relayed.
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) pendingSet = null;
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
                return;
            }
            if ("com.tormeren.bts_kpop_piano.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) pendingSet = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.tormeren.bts_kpop_piano.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) pendingSet = null;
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
     * Built once and reused, so each caller changes only the fields it sets, and every other field
     * keeps what earlier calls put there. Its channel id matches the channel that onCreate
     * creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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

    private void startForegroundNotification(Notification notification) {
        // Every download request that is sent to the downloader adds one here. The receivers count
        // down for current or pending keys and clamp the count at zero.
        activeDownloads++;
        // Uses the same notification id on every call, so repeated requests refresh one
        // notification rather than stacking new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores an empty name and a name that is already loading. loadingName is set before the
     * loader starts, so its reply can be matched.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tormeren.bts_kpop_piano.extra.FILENAME", filename);
            loadingName = filename;
            startService(intent);
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    private boolean isChangedSinceSave() {
        return (modifiedTime > savedTime);
    }

    /**
     * The map is registered under the file name before the saver starts, because the intent
     * carries only that name. A request for a name already being saved is dropped, not queued.
     * saveStartTime is kept for the SAVED handler.
     */
    private void startSaver(String file_name, AudioCacheMap cache) {
        if (file_name != null && file_name.length() > 0 && cache != null && ! file_name.equals(savingName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(file_name, cache);
            intent.putExtra("com.tormeren.bts_kpop_piano.extra.FILENAME", file_name);
            savingName = file_name;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves only the current map under currentName, and only when a status change is newer than
     * the last finished save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentName, cache);
        }
    }

    /**
     * With no map registered under the name, an empty map becomes current and a load starts. With
     * a map registered, that map becomes current, and when set_changed is true the entries of the
     * map it replaces are first merged into it.
     */
    private void switchCache(String filename, boolean set_changed) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cache.listener = cacheListener;
            // The empty map is registered so that lookups by this name find the current map while
            // the load runs.
            registerCache(filename, this.cache);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.listener = cacheListener;
            if (set_changed && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // currentName changes only after the map swap, so both always describe the same cache once
        // this returns.
        currentName = filename;
    }

    /**
     * Writes the current map under the given name, which need not be currentName.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Relays a finished download with its source key and local path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners that a save or a load of this file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic failure with an empty FILE extra and no message, used when no detail is known.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Failure tied to a key, carrying a readable message.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of a download when the item's file is already on disk.
     */
    private void broadcastAlreadyCached(String from_uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports that a cached file was removed, with its key and path.
     */
    final void broadcastDeleted(String from_uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI", from_uri);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static int defaultCacheSize() {
        return  DEFAULT_CACHE_SIZE;
    }

    /**
     * A null map removes the entry and an empty key is ignored. The separate branch matters
     * because ConcurrentHashMap rejects null values. The map is created on first use and is
     * static, so it outlives each service instance.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        AudioCacheMap cacheMap = null;

        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(cacheFileName);
            }
        }
        return cacheMap;
    }

    /**
     * Writes "notfound_" plus the name to the preferences file named by TAG, the same key
     * loadCacheFile reads. apply() commits the change to memory at once and writes it to disk in
     * the background.
     */
    private static void markNotFound(Context context, String file_name) {
        if (file_name != null && file_name.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.TAG, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+file_name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False when no download is pending or the key is null.
     */
    final boolean isPending(String key) {
        return (pendingSet != null && key != null && pendingSet.contains(key));
    }

    /**
     * ArraySet keeps one copy of each key, so adding a key twice has no effect.
     */
    private void addPending(String key) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<>();
        }
        pendingSet.add(key);
    }

    //===================

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance, for clients in the same
        // process.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, notifications posted to "audio_cache" show only once this channel
        // exists. It is low importance, hidden on the lock screen, and shows no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map, so this replaces only a null map or the
        // shared EMPTY one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Status changes reach broadcasts and modifiedTime only after this listener is attached.
        cache.listener = cacheListener;
        // Each receiver is registered at most once per instance. onDestroy unregisters each one
        // and sets its field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tormeren.bts_kpop_piano.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormeren.bts_kpop_piano.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tormeren.bts_kpop_piano.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tormeren.bts_kpop_piano.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormeren.bts_kpop_piano.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tormeren.bts_kpop_piano.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tormeren.bts_kpop_piano.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late reply changes state during teardown. Clearing
     * savingName means the final saveIfChanged cannot be refused as a duplicate save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry, so the callbacks into this service are detached
        // from it before the field is cleared.
        if (cache != null) {
            cache.listener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent is expected to carry one of the actions below. Any other action falls
        // through to the return and does nothing.
        String action = intent.getAction();

        if (action.equals("com.tormeren.bts_kpop_piano.AudioCache.action.START")) {
            // do nothing
        }
        else
        if (action.equals("com.tormeren.bts_kpop_piano.AudioCache.action.SAVE_CACHE")) {
            String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");
            // Falls back to currentName. When both are empty, startSaver receives an empty or null
            // name and ignores the request.
            if (file_name == null || file_name.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    file_name = currentName;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when a
            // status change is newer than the last finished save.
            if (! intent.getBooleanExtra("com.tormeren.bts_kpop_piano.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                saveCache(file_name);
            }
        }
        else
        if (action.equals("com.tormeren.bts_kpop_piano.AudioCache.action.LOAD_CACHE")) {
            String file_name = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FILENAME");
            if (file_name == null || file_name.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    file_name = currentName;
                }
            }
            // An empty result is ignored by startLoader, as is a name that is already loading.
            startLoader(file_name);
        }
        else
        if (action.equals("com.tormeren.bts_kpop_piano.AudioCache.action.SET_ITEM")) {
            // do nothing
        }
        else
        if (action.equals("com.tormeren.bts_kpop_piano.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tormeren.bts_kpop_piano.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tormeren.bts_kpop_piano.extra.AUTOPLAY", false);
            PendingIntent pending_intent = intent.getParcelableExtra("com.tormeren.bts_kpop_piano.extra.AUTOPLAY_INTENT");
            // The return value of downloadItem is discarded on this path; results reach listeners
            // only through broadcasts.
            downloadItem(from_uri, overwrite, autoplay, pending_intent);
        }
        else
        if (action.equals("com.tormeren.bts_kpop_piano.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI");
            deleteCache(from_uri);
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it just to
        // redeliver a start.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void setItemInt(String key, int size) {
        if (cache != null) {
            cache.setItemInt(key, size);
        }
    }

    @Override
    public void setItemStatus(String key, Status status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    @Override
    public void setItemStatusAt(String key, int version, Status status) {
        if (cache != null) {
            cache.setItemStatusAt(key, version, status);
        }
    }

    @Override
    public void setItemFlag(String key, boolean exists) {
        if (cache != null) {
            cache.setItemFlag(key, exists);
        }
    }

    @Override
    public boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        boolean success = false;

        // A pending key returns early, so a repeated request never raises activeDownloads twice.
        if (isPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // A recorded path whose file has vanished falls through to a fresh download. With
            // overwrite set, the check is skipped entirely.
            if (! overwrite && cache.isOnDisk(key)) {
                String path = cache.getPath(key);
                if (new File(path).exists()) {
                    cache.setItemStatus(key, Status.READY);
                    broadcastAlreadyCached(key, path);
                    return true;
                }
            }
            // When offline, no status is set and nothing counts up.
            if (NetworkUtil.isOnline()) {
                cache.setItemStatus(key, Status.QUEUED);
                File parent = new File(cache.getDirectory());
                parent.mkdirs();
                // The generated path is stored in the item first, and TO_PATH is then read back
                // from the map.
                String path = cache.generatePath(key);
                cache.setItemPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI", key);
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache name, so the downloader's broadcasts can
                // be matched to this cache or sent on to the updater.
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null) {
                    intent.putExtra("com.tormeren.bts_kpop_piano.extra.AUTOPLAY_INTENT", autoplay_intent);
                }
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.OVERWRITE", false);
                ArrayList<String> mime_types = new ArrayList<>();
                mime_types.add("text/html");
                // The downloader is handed text/html as a type it must not accept.
                intent.putStringArrayListExtra("com.tormeren.bts_kpop_piano.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
                // Only a request that goes to the downloader raises the count.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The foreground notification is started before the service and the key is added
                // to pendingSet after it.
                startService(intent);
                addPending(key);
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean download(String key) {
        // A plain request: no overwrite, no autoplay.
        return downloadItem(key, false, false, null);
    }

    @Override
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The count changes later, when the
        // CANCELLED broadcast arrives for a pending key.
        if (cache != null && key != null && key.length() > 0) {
            Status status = cache.getStatus(key);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent cancel_intent = new Intent("com.tormeren.bts_kpop_piano.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel_intent.putExtra("com.tormeren.bts_kpop_piano.extra.FROM_URI", key);
                cancel_intent.putExtra("com.tormeren.bts_kpop_piano.extra.TIMESTAMP", System.currentTimeMillis());
                cancel_intent.putExtra("com.tormeren.bts_kpop_piano.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(cancel_intent);
            }
        }
    }

    @Override
    public boolean deleteCache(String key) {
        boolean success = false;

        if (cache != null && key != null && key.length() > 0) {
            if (success = cache.isOnDisk(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    cache.setItemFlag(key, false);
                                    cache.setItemStatus(key, Status.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // The file is already gone, so the item is reset directly and no broadcast
                        // is sent.
                        cache.setItemFlag(key, false);
                        cache.setItemStatus(key, Status.READY);
                    }
                }
            }
        }
        return success;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isCached(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public boolean isCachedOnDisk(String key) {
        if (cache != null) {
            return cache.isOnDisk(key);
        }
        return false;
    }

    @Override
    public String getCachedPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public String getCacheFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    @Override
    public void loadCacheFile(String file_name) {
        if (file_name.length() > 0) {
            boolean already_tried = false;
            SharedPreferences settings = getSharedPreferences(AudioCacheService.TAG, Context.MODE_PRIVATE);
            if (settings != null) {
                already_tried = settings.getBoolean("notfound_" + file_name, false);
            }
            if (! already_tried && ! file_name.equals(currentName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.FILENAME", file_name);
                intent.putExtra("com.tormeren.bts_kpop_piano.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public void selectCache(String file_name) {
        if (file_name.length() > 0) {
            if (cache != null) {
                if (file_name.equals(currentName)) {
                    return;
                }
                if (currentName != null && currentName.length() > 0) {
                    registerCache(currentName, cache);
                    saveCache(currentName);
                }
                else {
                    switchCache(file_name, true);
                    return;
                }
            }
            switchCache(file_name, false);
        }
    }

}
