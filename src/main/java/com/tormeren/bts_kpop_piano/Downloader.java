package com.tormeren.bts_kpop_piano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Asks the audio cache for one URL and turns the cache's broadcasts for that URL into a single
 * result for a listener.
 */
final class Downloader {

	interface DownloadListener {
		void onResult(DownloadResult result);

		/**
		 * @param status -1 when the download failed, -3 when it was cancelled
		 */
		void onStatus(String url, int status);
	}

	private static final String BROADCAST_DOWNLOADED = "com.tormeren.bts_kpop_piano.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.tormeren.bts_kpop_piano.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_STATUS_CHANGE = "com.tormeren.bts_kpop_piano.AudioCache.broadcast.STATUS_CHANGE";
	private static final String EXTRA_FROM_URI = "com.tormeren.bts_kpop_piano.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.tormeren.bts_kpop_piano.extra.TO_PATH";
	private static final String EXTRA_FILE = "com.tormeren.bts_kpop_piano.extra.FILE";
	private static final String EXTRA_STATUS = "com.tormeren.bts_kpop_piano.extra.STATUS";

	private final LocalBroadcastManager broadcastManager;
	private final AudioCacheApi api;

	Downloader(Context context, AudioCacheApi api) {
		this.broadcastManager = LocalBroadcastManager.getInstance(context);
		this.api = api;
	}

	/**
	 * The listener hears once: the file when the cache downloaded it or already had it, or no
	 * file after onStatus when the download failed or was cancelled.
	 */
	void download(final String url, final DownloadListener listener) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
					if (!url.equals(intent.getStringExtra(EXTRA_FILE))) {
						return;
					}
					String status = intent.getStringExtra(EXTRA_STATUS);
					if (CacheItem.Status.ERROR.name().equals(status)) {
						fail(this, url, -1, listener);
					} else if (CacheItem.Status.CANCELLED.name().equals(status)) {
						fail(this, url, -3, listener);
					}
				} else if (url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
					broadcastManager.unregisterReceiver(this);
					listener.onResult(new DownloadResult(new File(intent.getStringExtra(EXTRA_TO_PATH))));
				}
			}
		};
		IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
		filter.addAction(BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(BROADCAST_STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);
		// false means the cache could not start the download, for example when offline.
		if (!api.download(url)) {
			fail(receiver, url, -1, listener);
		}
	}

	private void fail(BroadcastReceiver receiver, String url, int status, DownloadListener listener) {
		broadcastManager.unregisterReceiver(receiver);
		listener.onStatus(url, status);
		listener.onResult(new DownloadResult(null));
	}
}
