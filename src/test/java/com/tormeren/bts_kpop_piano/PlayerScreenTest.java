/*
 * Drives the player activity Audioplayer_1586192880_0d6fa11b39 end to end under Robolectric: each
 * test gets a fresh DeviceHost with AudioCacheService bound to its real instance, may serve WAVE
 * tracks from a TrackHost on port 8765, then starts the activity, taps rows and waits through
 * host.settle until the playlist, dialogs or toasts appear. Assertions read the activity's views,
 * the AudioService's MediaPlayer shadow, its foreground notification and the cached files, and the
 * server is stopped after each test.
 */
package com.tormeren.bts_kpop_piano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private static final File TRACKS = new File("stubs/tracks");
	/**
	 * The urls use port 8765, the port serve starts the TrackHost on.
	 */
	private static final String URL1 = "http://localhost:8765/track1.wav";
	private static final String URL2 = "http://localhost:8765/track2.wav";
	private static final String URL3 = "http://localhost:8765/track3.wav";
	/**
	 * The info dialog text expected for track1, with an empty comment field.
	 */
	private static final String INFO1 = "Title: Spring Piano\nArtist: Studio Piano Covers\nAlbum: Seasons Piano Collection"
			+ "\nGenre: Piano\nComment: \nPath: " + URL1;

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();
	private DeviceHost host;
	private TrackHost server;

	@Before
	public void freshDevice() {
		// A new host per test, so no service or playlist from an earlier test survives.
		host = new DeviceHost();
		// Binding the real AudioCacheService lets the app's bindService reach it; runServices then
		// skips its bind intent.
		host.bindReal(AudioCacheService.class);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Serves dir on the app's track port and decodes its tracks as a device would. */
	private void serve(File dir, String... urls) throws IOException {
		server = TrackHost.start(8765, dir);
		// Only the listed urls are registered with the media shadows; other files in dir are
		// served but not registered.
		host.registerTracks(dir, urls);
	}

	private static DetachingRecyclerView list(Audioplayer_1586192880_0d6fa11b39 player) {
		return (DetachingRecyclerView) player.findViewById(R.id.track_list);
	}

	/** Starts the screen as the launcher does and waits until it lists the playlist's tracks. */
	private Audioplayer_1586192880_0d6fa11b39 start() {
		final Audioplayer_1586192880_0d6fa11b39 player =
				Robolectric.buildActivity(Audioplayer_1586192880_0d6fa11b39.class).setup().get();
		host.settle(() -> {
			// Advances the main looper's clock 20 ms per round so delayed posts run; three rows
			// are the three tracks the tests assert.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return list(player).getChildCount() == 3;
		});
		return player;
	}

	private static String rowText(Audioplayer_1586192880_0d6fa11b39 player, int row) {
		return ((TextView) list(player).getChildAt(row)).getText().toString();
	}

	/** Taps a row and waits until a dialog 2 or a toast newer than before shows. */
	private void tap(Audioplayer_1586192880_0d6fa11b39 player, int row) {
		// Recorded before the click so that a dialog or toast left by an earlier tap does not end
		// the wait.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		final int toasts = ShadowToast.shownToastCount();
		list(player).getChildAt(row).performClick();
		host.settle(() -> ShadowToast.shownToastCount() > toasts || (infoDialog() != null && infoDialog() != before));
		// The player service was started on the way there.
		host.runServices();
	}

	private static AlertDialog infoDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so a shown progress dialog, like a dismissed dialog,
		// counts as none.
		return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
	}

	private static String infoText() {
		return shadowOf(infoDialog()).getMessage().toString();
	}

	private String cachePath(String url) {
		// The same path DeviceHost keys the media shadows by, so data sources compare equal.
		return new AudioCacheMap(1, null).generatePath(url);
	}

	private MediaPlayer player() {
		// The live AudioService's player; if none is live, service() creates a fresh one.
		return host.service(AudioService.class).player;
	}

	/** A copy of the tracks folder, with one track left out or replaced. */
	private File tracksWith(String name, byte[] content) throws IOException {
		File dir = temp.newFolder();
		for (File track : TRACKS.listFiles()) {
			Files.copy(track.toPath(), new File(dir, track.getName()).toPath());
		}
		// With null content the track stays deleted, so requests for it fail; otherwise it is
		// rewritten with content.
		new File(dir, name).delete();
		if (content != null) {
			Files.write(new File(dir, name).toPath(), content);
		}
		return dir;
	}

	@Test
	public void showsThePlaylistTitleCoverAndTracks() throws Exception {
		final Audioplayer_1586192880_0d6fa11b39 player = start();
		assertEquals("Piano Player", ((TextView) player.findViewById(R.id.playlist_title)).getText().toString());
		assertEquals("Spring Piano", rowText(player, 0));
		assertEquals("Summer Piano", rowText(player, 1));
		assertEquals("Autumn Piano", rowText(player, 2));
		final ImageView cover = (ImageView) player.findViewById(R.id.cover);
		// The cover loads asynchronously; getCurrent() returns the drawable a container shows, and
		// the wait lasts until it is Glide's bitmap.
		host.settle(() -> cover.getDrawable() != null && cover.getDrawable().getCurrent() instanceof GlideBitmapDrawable);
		assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) cover.getDrawable().getCurrent()).getBitmap().getConfig());
	}

	@Test
	public void firstStartExpandsAndSavesTheSecondLoads() throws Exception {
		start();
		// The first start expands the playlist from resources and saves it; the wait lasts until
		// the stored status reaches SAVED.
		host.settle(() -> AudioplayerPlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
		assertArrayEquals(new String[] {URL1, URL2, URL3}, AudioplayerPlaylistManager.getCurrentPlaylist().files);

		// Clearing the in-memory playlist forces the second start to load the saved file, which
		// leaves the status FRESH.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1586192880_0d6fa11b39 again = start();
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
		assertEquals("Autumn Piano", rowText(again, 2));
	}

	@Test
	public void tapDownloadsPlaysAndShowsTrackInfo() throws Exception {
		serve(TRACKS, URL1);
		Audioplayer_1586192880_0d6fa11b39 player = start();
		tap(player, 0);
		assertEquals(1, server.requests());
		assertArrayEquals(Files.readAllBytes(new File(TRACKS, "track1.wav").toPath()),
				Files.readAllBytes(new File(cachePath(URL1)).toPath()));
		// The player plays the cached file, not the url.
		assertEquals(DataSource.toDataSource(cachePath(URL1)), shadowOf(player()).getDataSource());
		assertTrue(player().isPlaying());
		Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
		assertEquals("Spring Piano", notification.extras.getString(Notification.EXTRA_TITLE));
		// The notification text joins artist and album; the now-playing line adds the genre as
		// well.
		assertEquals("Studio Piano Covers - Seasons Piano Collection", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(INFO1, infoText());
		assertEquals("Spring Piano - Studio Piano Covers - Seasons Piano Collection - Piano",
				((TextView) player.findViewById(R.id.now_playing)).getText().toString());
	}

	@Test
	public void secondTapPlaysFromTheCache() throws Exception {
		serve(TRACKS, URL1);
		Audioplayer_1586192880_0d6fa11b39 player = start();
		tap(player, 0);
		MediaPlayer first = player();
		tap(player, 0);
		// Still one request: the second tap plays from the cache, through a new MediaPlayer
		// instance.
		assertEquals(1, server.requests());
		assertNotSame(first, player());
		assertEquals(DataSource.toDataSource(cachePath(URL1)), shadowOf(player()).getDataSource());
		assertEquals(INFO1, infoText());
	}

	@Test
	public void failedDownloadShowsTitleOnly() throws Exception {
		// track2 is left out of the served folder, so its download fails.
		serve(tracksWith("track2.wav", null), URL1);
		Audioplayer_1586192880_0d6fa11b39 player = start();
		tap(player, 1);
		assertEquals(URL2, player.failedUrl);
		// Only the title, as shown in the row, survives; the other fields are empty.
		assertEquals("Title: Summer Piano\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + URL2, infoText());
	}

	@Test
	public void unreadableTagsShowTheToast() throws Exception {
		// track3 is replaced by plain text, which registerTracks records as an error for the
		// metadata retriever.
		serve(tracksWith("track3.wav", "not a wave file".getBytes("UTF-8")), URL3);
		Audioplayer_1586192880_0d6fa11b39 player = start();
		tap(player, 2);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(player).getDialogById(3));
	}

	@Test
	public void trackInfoRules() throws Exception {
		// track2 without its INFO tags: the fields of track1 must not carry over.
		byte[] untagged = Files.readAllBytes(new File(TRACKS, "track2.wav").toPath());
		// ISO-8859-1 maps each byte to one char, so string indexes are byte indexes; renaming the
		// chunk's first byte hides it from registerTracks, so track2 has no tags.
		untagged[new String(untagged, "ISO-8859-1").indexOf("LIST")] = 'J';
		// track3 without its genre tag: that field shows empty.
		File dir = tracksWith("track2.wav", untagged);
		byte[] noGenre = Files.readAllBytes(new File(TRACKS, "track3.wav").toPath());
		// Likewise JGNR is not a known tag, so track3 keeps every tag but the genre.
		noGenre[new String(noGenre, "ISO-8859-1").indexOf("IGNR")] = 'J';
		Files.write(new File(dir, "track3.wav").toPath(), noGenre);
		serve(dir, URL1, URL2, URL3);
		Audioplayer_1586192880_0d6fa11b39 player = start();
		// track1 is played first so that its tags were the latest ones read when track2 is tapped.
		tap(player, 0);
		tap(player, 1);
		assertEquals("Title: Summer Piano\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + URL2, infoText());
		// With no artist, album or genre the now-playing line is the title alone.
		assertEquals("Summer Piano", ((TextView) player.findViewById(R.id.now_playing)).getText().toString());
		tap(player, 2);
		assertEquals("Title: Autumn Piano\nArtist: Studio Piano Covers\nAlbum: Seasons Piano Collection\nGenre: \nComment: \nPath: "
				+ URL3, infoText());

		// A request stopped before its result reaches the main thread never delivers it.
		player.handleDownloadResult(new AudioItem("Spring Piano", URL1), new DownloadResult(new File(cachePath(URL1))));
		player.stopTrackInfoRequest();
		// Real time for the stopped request's background work to finish before the main looper
		// runs whatever it posted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The progress dialog is still the latest, so neither an info dialog nor a toast was
		// delivered.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void gridRules() throws Exception {
		Audioplayer_1586192880_0d6fa11b39 player = start();
		// Two columns at the default qualifiers.
		assertEquals(2, ((GridLayoutManager) list(player).getLayoutManager()).getSpanCount());
		// The detached list lets go of its adapter.
		DetachingRecyclerView list = list(player);
		((ViewGroup) list.getParent()).removeView(list);
		assertNull(list.getAdapter());

		// Switches the device configuration to a 1280dp-wide screen for the activity started next.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		Audioplayer_1586192880_0d6fa11b39 wide = start();
		assertEquals(7, ((GridLayoutManager) list(wide).getLayoutManager()).getSpanCount());
		// Attached again at the same width, it keeps its count.
		ViewGroup parent = (ViewGroup) list(wide).getParent();
		list = list(wide);
		parent.removeView(list);
		parent.addView(list);
		assertEquals(7, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}
}
