/*
 * Exercises AudioplayerPlaylistManager as a started service: each test builds it through a
 * ServiceController, sends it load, expand, save or cancel intents with rising start ids, and
 * reads the local broadcasts it sends from its worker thread, waiting on them through
 * DeviceHost.settle. Other tests check the stored status queries, the sibling manager classes'
 * hand-off of an expanded playlist to AudioService, and PlaylistLoader and PlaylistExpander
 * directly.
 */
package com.tormeren.bts_kpop_piano;

import static com.tormeren.bts_kpop_piano.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "playlist.dat";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DeviceHost host = new DeviceHost();
	/**
	 * Every broadcast received, in arrival order; broadcast(n) reads it 1-based.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioplayerPlaylistManager> manager;
	/**
	 * Incremented for each start, as Android gives each start a new id.
	 */
	private int startId;

	@Before
	public void startManager() {
		IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED_BROADCAST);
		filter.addAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
		filter.addAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
		filter.addAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		filter.addAction(ACTION_ERROR_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Only onCreate runs here; each test's intents reach the service through start.
		manager = Robolectric.buildService(AudioplayerPlaylistManager.class).create();
	}

	private void start(Intent intent) {
		manager.withIntent(intent).startCommand(0, ++startId);
	}

	/** The n-th broadcast of the test, once the worker thread has sent it. */
	private Intent broadcast(int n) {
		// Once the list holds n entries, asking again for n or a smaller index returns after a
		// single round.
		host.settle(() -> broadcasts.size() >= n);
		return broadcasts.get(n - 1);
	}

	private Intent request(String action, String filename) {
		Intent intent = new Intent(action, null, app, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	/** As the player screen asks for its first playlist. */
	private Intent expandAndSave() {
		// The resource ids point at the same arrays the loaded playlist is later compared with.
		Intent intent = request(ACTION_EXPAND, FILE);
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	private static Playlist playlist() {
		Playlist p = new Playlist();
		p.id = "piano";
		// The newline in the title and the unset artist check that both survive a save and load.
		p.title = "Solo\nPiano";
		p.album = "Covers";
		p.coverArt = "cover";
		p.genre = "Classical";
		return p;
	}

	private static void assertBroadcast(String action, String status, Intent broadcast) {
		assertEquals(action, broadcast.getAction());
		assertEquals(status, broadcast.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void expandedPlaylistIsSavedAndLoadsBack() {
		setCurrentPlaylist(playlist());
		start(expandAndSave());
		assertBroadcast(ACTION_PLAYLIST_EXPANDED_BROADCAST, null, broadcast(1));
		assertEquals("piano", broadcast(1).getStringExtra(EXTRA_PLAYLIST_ID));
		// The expanded playlist is also handed to AudioService's static playlist field.
		assertEquals(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		// The save broadcast comes after the expansion one.
		assertBroadcast(ACTION_PLAYLIST_SAVED_BROADCAST, null, broadcast(2));
		assertEquals(FILE, broadcast(2).getStringExtra(EXTRA_FILENAME));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));

		// Clearing the current playlist makes the load rebuild it from the file, leaving the
		// status FRESH.
		setCurrentPlaylist(null);
		start(createLoadIntent(app, FILE));
		assertBroadcast(ACTION_PLAYLIST_LOADED_BROADCAST, null, broadcast(3));
		assertEquals("piano", broadcast(3).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		Playlist p = getCurrentPlaylist();
		assertArrayEquals(new String[] {"piano", "Solo\nPiano", null, "Covers", "cover", "Classical"},
				new String[] {p.id, p.title, p.artist, p.album, p.coverArt, p.genre});
		Resources res = app.getResources();
		assertTrue(p.files.length > 0);
		assertArrayEquals(res.getStringArray(R.array.track_files), p.files);
		assertArrayEquals(res.getStringArray(R.array.track_titles), p.titles);
		assertArrayEquals(res.getStringArray(R.array.track_descriptions), p.descriptions);
		assertArrayEquals(res.getStringArray(R.array.track_types), p.trackTypes);
	}

	@Test
	public void siblingManagersHandTheExpandedPlaylistToTheAudioService() {
		for (Class<? extends IntentService> cls : Arrays.asList(Audioplayer_1586192879_1126b9d9c3_PlaylistManager.class,
				Audioplayer_1586192879_d0e7bef1fa_PlaylistManager.class, Audioplayer_1586192880_f60b214525_PlaylistManager.class)) {
			String name = cls.getSimpleName();
			// The 1126b9d9c3 manager keeps its playlist in a field named loadedPlaylist, the
			// others in currentPlaylist.
			ReflectionHelpers.setStaticField(cls, name.contains("1126b9d9c3") ? "loadedPlaylist" : "currentPlaylist", playlist());
			// Cleared so the wait below ends only on this manager's hand-off.
			ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
			Intent intent = expandAndSave().setClass(app, cls)
					.setAction("com.tormeren.bts_kpop_piano." + name.replace("_PlaylistManager", ".PlaylistManager.action.EXPAND"));
			// Started directly, not through host, with start id 1 for each fresh service.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			host.settle(() -> ReflectionHelpers.getStaticField(AudioService.class, "playlist") != null);
			Playlist told = ReflectionHelpers.getStaticField(AudioService.class, "playlist");
			assertArrayEquals(name, app.getResources().getStringArray(R.array.track_files), told.files);
		}
	}

	@Test
	public void requestsThatGiveNoPlaylistSayWhy() throws Exception {
		start(createLoadIntent(app, "missing.dat"));
		// A missing file gives a not-loaded broadcast with NOT_FOUND, while an empty name gives an
		// error broadcast.
		assertBroadcast(ACTION_PLAYLIST_NOT_LOADED_BROADCAST, "NOT_FOUND", broadcast(1));
		start(createLoadIntent(app, ""));
		assertBroadcast(ACTION_ERROR_BROADCAST, "ERROR_LOADING", broadcast(2));
		OutputStream out = app.openFileOutput("cut.dat", Context.MODE_PRIVATE);
		// A three-byte file cannot be read as a playlist, so loading it reports ERROR_LOADING.
		out.write(new byte[] {0, 0, 1});
		out.close();
		start(createLoadIntent(app, "cut.dat"));
		assertBroadcast(ACTION_PLAYLIST_NOT_LOADED_BROADCAST, "ERROR_LOADING", broadcast(3));
		// No current playlist is set at this point, so the expansion fails and nothing is saved.
		start(expandAndSave());
		assertBroadcast(ACTION_ERROR_BROADCAST, "ERROR_EXPANDING", broadcast(4));
		assertFalse(app.getFileStreamPath(FILE).exists());

		setCurrentPlaylist(playlist());
		start(request(ACTION_SAVE, FILE));
		assertEquals(ACTION_PLAYLIST_SAVED_BROADCAST, broadcast(5).getAction());
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age set below, so the
		// load reports STALE.
		Thread.sleep(5);
		Intent load = createLoadIntent(app, FILE);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 1L);
		start(load);
		assertBroadcast(ACTION_PLAYLIST_NOT_LOADED_BROADCAST, "STALE", broadcast(6));
		assertEquals(PlaylistStatus.STALE, readStatus(app));
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
		String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
		// Each row gives isExpanding, isLoadingOrExpanding and isSavingOrExpanding for one stored
		// status: EXPANDING counts for all three, SAVED for none.
		boolean[][] expanding_loading_saving = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
		for (int i = 0; i < stored.length; i++) {
			// Writes the status straight into the manager's preferences, without going through the
			// service.
			app.getSharedPreferences(preferencePrefix, Context.MODE_PRIVATE).edit().putString("STATUS", stored[i]).commit();
			assertEquals(PlaylistStatus.valueOf(stored[i]), readStatus(app));
			assertArrayEquals(stored[i], expanding_loading_saving[i],
					new boolean[] {isExpanding(app), isLoadingOrExpanding(app), isSavingOrExpanding(app)});
		}
	}

	@Test
	public void cancelEndsTheLoadAndExpansionItCatches() {
		setCurrentPlaylist(playlist());
		// Holds the worker thread so that both requests are still to run when CANCEL arrives.
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		// Pausing queues the two requests on the worker looper without running them.
		shadowOf(worker).pause();
		start(createLoadIntent(app, "missing.dat"));
		start(expandAndSave());
		start(request(ACTION_CANCEL, null));
		shadowOf(worker).unPause();
		// Each request queued before CANCEL ends with its own cancellation status, in order; the
		// expansion still reports its playlist id and saves nothing.
		assertBroadcast(ACTION_ERROR_BROADCAST, "CANCELLED_LOADING", broadcast(1));
		assertBroadcast(ACTION_ERROR_BROADCAST, "CANCELLED_EXPANDING", broadcast(2));
		assertEquals("piano", broadcast(2).getStringExtra(EXTRA_PLAYLIST_ID));
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelledLoaderAndExpanderStayCancelled() throws Exception {
		new Playlist.PlaylistLoader(playlist()).save(app, FILE);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Marked cancelled before loading, so load must leave it cancelled and createPlaylist
		// returns null even though the file exists.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(app, FILE);
		assertTrue(loader.isCancelled());
		assertNull(loader.createPlaylist(app));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("piano", "Solo");
		// Cancelling before any tracks are added makes build return null and keeps the expander
		// cancelled.
		expander.cancel();
		String[] track = {"track1.wav"};
		assertNull(expander.addTracks(track, track, track, track).build());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void expanderAppendsToTheTracksItHolds() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("piano", "Solo");
		// Tracks already in the expander are kept, and new ones are appended after them.
		expander.files = new String[] {"a.wav"};
		expander.titles = new String[] {"A"};
		expander.addTracks(new String[] {"b.wav"}, new String[] {"B"}, new String[] {"b"}, new String[] {"audio"});
		// null descriptions and types add nothing, so descriptions keeps only the entry for b.
		Playlist p = expander.addTracks(new String[] {"c.wav"}, new String[] {"C"}, null, null).build();
		assertArrayEquals(new String[] {"a.wav", "b.wav", "c.wav"}, p.files);
		assertArrayEquals(new String[] {"A", "B", "C"}, p.titles);
		assertArrayEquals(new String[] {"b"}, p.descriptions);
		assertEquals("Solo", p.title);
	}
}
