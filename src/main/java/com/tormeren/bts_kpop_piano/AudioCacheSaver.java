package com.tormeren.bts_kpop_piano;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered as FILENAME with AudioCacheService to the app's private file
 * of that name and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.tormeren.bts_kpop_piano.AudioCacheSaver.broadcast.";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILENAME = "com.tormeren.bts_kpop_piano.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the app's private file file_name; the loader reads it back with
     * AudioCacheMap.read.
     */
    static void save(Context context, String file_name, AudioCacheMap cache) throws IOException {
        FileOutputStream out = context.openFileOutput(file_name, Context.MODE_PRIVATE);
        try {
            cache.write(out);
        }
        finally {
            out.close();
        }
    }

    /**
     * AudioCacheService starts this with startForegroundService, so each start goes foreground,
     * on the "audio_cache" channel that AudioCacheService created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification the saver and the updater go foreground with.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.app_name))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file_name = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        AudioCacheMap cache = AudioCacheService.getCache(file_name);
        if (cache != null) {
            try {
                save(this, file_name, cache);
                action = BROADCAST_SAVED;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file_name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
