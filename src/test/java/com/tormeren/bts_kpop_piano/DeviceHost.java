/*
 * Plays the Android system's part for Robolectric tests: keeps one live ServiceController per
 * service class, feeds it the intents the app starts, destroys services that stopped themselves,
 * and answers bindService with a real service's binder. settle repeats that pass with the main
 * looper until a test's condition holds. registerTracks parses WAVE files so the media shadows
 * report their duration and tags.
 */
package com.tormeren.bts_kpop_piano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does for the app what Android does and Robolectric leaves out: runs the services it starts (one
 * live instance per class, destroyed once it stopped itself), answers bindService with the real
 * service, and decodes track files for the MediaPlayer and MediaMetadataRetriever shadows.
 */
final class DeviceHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Alive services by class; an entry is removed only when runServices destroys it.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
	/**
	 * Latest start id per class, used to tell whether stopSelf(id) named the latest start.
	 */
	private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
	private final Set<Class<?>> bound = new HashSet<>();
	/**
	 * Shared by all classes, so each start gets a new id, the first being 1.
	 */
	private int startId;

	DeviceHost() {
		// A new process: the statics of an earlier test's app (broadcast receivers, cache maps,
		// the current playlist) are gone.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		// Repeated calls return the same instance; after runServices destroys it, the next call
		// creates a new one.
		return (T) live.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create()).get();
	}

	void bindReal(Class<? extends Service> cls) {
		bound.add(cls);
		// Creates the service if needed, so a later bindService for this component connects to its
		// real binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
				service(cls).onBind(new Intent(app, cls)));
	}

	void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Robolectric lists a bindService intent among the started ones; Android starts nothing for it.
			if (bound.contains(cls) && intent.filterEquals(new Intent(app, cls))) {
				continue;
			}
			service(cls);
			ShadowService shadow = shadowOf(live.get(cls).get());
			// Clears the stop record so the check below sees only stops made since this start; a
			// service stopped and restarted within one pass stays alive.
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			ReflectionHelpers.setField(shadow, "stopSelfId", 0);
			lastStartId.put(cls, ++startId);
			live.get(cls).withIntent(intent).startCommand(0, startId);
		}
		// Android destroys a service once it stopped itself, by stopSelf() or for its latest start.
		live.entrySet().removeIf(e -> {
			ShadowService shadow = shadowOf(e.getValue().get());
			// Example: a service last started with id 4 that called stopSelf(3) is kept, while
			// stopSelf(4) or a plain stopSelf() destroys it.
			boolean stopped = shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
					|| shadow.getStopSelfId() == lastStartId.getOrDefault(e.getKey(), 0));
			if (stopped) {
				e.getValue().destroy();
			}
			return stopped;
		});
	}

	void settle(BooleanSupplier done) {
		// Ten seconds of wall-clock time, since worker threads run on real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The condition is checked only after a full round, even if it already held.
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not settle");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Reads each track as a device would: a RIFF WAVE file's length and INFO tags, or an error. */
	void registerTracks(File tracksDir, String[] urls) throws IOException {
		for (String url : urls) {
			// Keys each track by the path the app's AudioCacheMap makes for its url; the local
			// file is the url's last path segment.
			DataSource source = DataSource.toDataSource(new AudioCacheMap(1, null).generatePath(url));
			ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(
					new File(tracksDir, url.substring(url.lastIndexOf('/') + 1)).toPath())).order(ByteOrder.LITTLE_ENDIAN);
			// A file under 12 bytes, or whose words at offsets 0 and 8 are not the expected header
			// values, makes both shadows fail for this source.
			if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
				ShadowMediaPlayer.addException(source, new IOException("not a WAVE file"));
				ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("not a WAVE file"));
				continue;
			}
			int byteRate = 0;
			int dataSize = 0;
			// Each chunk has an 8-byte header and odd sizes are padded to even: a 5-byte chunk
			// advances 14 bytes, a 4-byte one 12.
			for (int pos = 12; pos + 8 <= wav.limit(); pos += 8 + ((wav.getInt(pos + 4) + 1) & ~1)) {
				String id = new String(wav.array(), pos, 4, StandardCharsets.US_ASCII);
				if (id.equals("fmt ")) {
					byteRate = wav.getInt(pos + 16);
				} else if (id.equals("data")) {
					dataSize = wav.getInt(pos + 4);
				} else if (id.equals("LIST") && new String(wav.array(), pos + 8, 4, StandardCharsets.US_ASCII).equals("INFO")) {
					int end = pos + 8 + wav.getInt(pos + 4);
					for (int tag = pos + 12; tag + 8 <= end; tag += 8 + ((wav.getInt(tag + 4) + 1) & ~1)) {
						// Tags sit 5 characters apart, so key / 5 indexes keys: IPRD is at 10,
						// giving 2, the album.
						int key = "INAM IART IPRD IGNR".indexOf(new String(wav.array(), tag, 4, StandardCharsets.US_ASCII));
						if (key >= 0) {
							int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
									MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE};
							ShadowMediaMetadataRetriever.addMetadata(source, keys[key / 5],
									new String(wav.array(), tag + 8, wav.getInt(tag + 4), StandardCharsets.UTF_8).replace("\0", ""));
						}
					}
				}
			}
			// With 352800 data bytes at a byte rate of 176400 this is 2000 ms; the long product
			// avoids int overflow, and a file with no fmt chunk gets 0.
			int millis = byteRate > 0 ? (int) (dataSize * 1000L / byteRate) : 0;
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(millis));
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
		}
	}
}
