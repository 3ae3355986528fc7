/*
 * Loads a saved cache map on a worker thread and reports the outcome through a local broadcast.
 * onHandleIntent reads the file named in the intent with read, which builds a fresh map of the
 * default size and fills it from the stream. It then registers the map with AudioCacheService so
 * other services can look it up by that name. The merge flag is not acted on here; it is only
 * passed through to receivers.
 */
package com.tormeren.bts_kpop_piano;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file FILENAME, registers it with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.tormeren.bts_kpop_piano.AudioCacheLoader.broadcast.";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = "com.tormeren.bts_kpop_piano.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.tormeren.bts_kpop_piano.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the map in the app's private file file_name, as AudioCacheSaver.save wrote it.
     */
    static AudioCacheMap read(Context context, String file_name) throws IOException {
        // With no delete callback, items that read pushes past the default capacity have their
        // files deleted without any notice.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        FileInputStream in = context.openFileInput(file_name);
        try {
            cache.read(in);
        }
        finally {
            // The stream is closed even when read throws, and the exception still reaches the
            // caller.
            in.close();
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file_name = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // ERROR is the default. It stays for a null or empty name and for any IOException other
        // than FileNotFoundException, which is only printed.
        String action = BROADCAST_ERROR;
        if (file_name != null && file_name.length() > 0) {
            try {
                AudioCacheService.registerCache(file_name, read(this, file_name));
                action = BROADCAST_LOADED;
            }
            catch (FileNotFoundException e) {
                // openFileInput throws FileNotFoundException when no private file of that name
                // exists, so that case gets its own broadcast.
                action = BROADCAST_FILE_NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is put as received, null included.
        broadcast.putExtra(EXTRA_FILENAME, file_name);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
