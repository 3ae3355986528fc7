/*
 * Runs a foreground service that plays one track at a time. Each start posts a notification built
 * from the intent's title and the static playlist, releases any previous MediaPlayer, and prepares
 * a new one synchronously from the intent's path. The service stops itself when playback completes
 * or the file can't be prepared. onDestroy releases the player and removes the notification.
 */
package com.tormeren.bts_kpop_piano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track file with MediaPlayer in the foreground. Its notification names the track and
 * the artist and album of the playlist the playlist manager handed over last.
 */
public class AudioService extends Service {

	static final String EXTRA_PATH = "com.tormeren.bts_kpop_piano.AudioService.extra.PATH";
	static final String EXTRA_TITLE = "com.tormeren.bts_kpop_piano.AudioService.extra.TITLE";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Static, as the playlist manager hands it over whether or not the service is running.
	 */
	private static Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist p) {
		playlist = p;
	}

	/**
	 * Called with the expanded playlist.
	 */
	static void onPlaylistExpanded(Playlist p) {
		playlist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only from Android O on. Creating one whose ID already
			// exists does not add a second channel, so doing this in every onCreate is harmless.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This reads playlist.artist and playlist.album, so onPlaylistLoaded or onPlaylistExpanded
		// must have run before any start.
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
				.setContentText(getString(R.string.artist_album, playlist.artist, playlist.album))
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
		// A new start replaces the current track. The old player is released before a new one is
		// made, so only one plays.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopSelf();
			}
		});
		try {
			player.setDataSource(intent.getStringExtra(EXTRA_PATH));
			// prepare blocks the calling main thread until the source is ready.
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			stopSelf();
		}
		// The system does not recreate the service after the process is killed, so onStartCommand
		// never gets a null intent from a restart.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
