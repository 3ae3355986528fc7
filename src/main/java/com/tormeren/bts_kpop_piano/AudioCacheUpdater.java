/*
 * Records a finished download in a saved cache map and writes it back. onHandleIntent ignores any
 * other action. It uses the map already registered with AudioCacheService if there is one, so the
 * in-memory map and the file agree. Otherwise it reads the file, or starts an empty map of the
 * default size when there is no file yet. It then updates the key, saves the whole map with
 * AudioCacheSaver.save and broadcasts the outcome.
 */
package com.tormeren.bts_kpop_piano;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.tormeren.bts_kpop_piano.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For SET_DOWNLOADED, marks KEY downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * one registered with AudioCacheService, else the one in its file), saves that file and
 * broadcasts SAVED with KEY, PATH and the AUTOPLAY extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.tormeren.bts_kpop_piano.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.tormeren.bts_kpop_piano.AudioCacheUpdater.broadcast.";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.tormeren.bts_kpop_piano.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.tormeren.bts_kpop_piano.extra.KEY";
    public static final String EXTRA_PATH = "com.tormeren.bts_kpop_piano.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.tormeren.bts_kpop_piano.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.tormeren.bts_kpop_piano.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this with startForegroundService, so each start goes foreground,
     * on the "audio_cache" channel that AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly or the
        // system ends it with an error, so this runs on every start, before the intent is queued.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (! ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String file_name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The action starts as ERROR and becomes SAVED only after save returns, so any IOException
        // from reading or writing leaves ERROR.
        Intent broadcast = new Intent(BROADCAST_ERROR);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(file_name);
            if (cache == null) {
                try {
                    // Only FileNotFoundException is handled here. Any other IOException skips the
                    // update and ends in the ERROR broadcast.
                    cache = AudioCacheLoader.read(this, file_name);
                }
                catch (FileNotFoundException e) {
                    // no file yet: the map starts empty
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The status is set last, so a StatusListener on a registered map sees DOWNLOADED only
            // once the path and on-disk flag are already in place.
            cache.setItemPath(key, path);
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, Status.DOWNLOADED);
            // This writes every item of the map, not just this key, so other changes already made
            // to a registered map are saved as well.
            AudioCacheSaver.save(this, file_name, cache);
            broadcast.setAction(BROADCAST_SAVED);
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The PendingIntent is copied only when present, so a receiver finds the extra absent
            // rather than null.
            PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplay_intent != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay_intent);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes on both SAVED and ERROR broadcasts, while PATH and the autoplay extras are only
        // on SAVED.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
