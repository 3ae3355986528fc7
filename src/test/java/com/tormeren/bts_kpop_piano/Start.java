/*
 * Runs the launcher activity end to end under Robolectric with native graphics, so the window can
 * be drawn into a real bitmap. A local HTTP host serves stubs/tracks while a DeviceHost is
 * prepared and the track list fills; the test then taps the first row, waits for a dialog and
 * draws the window. The host is stopped in the finally block so port 8765 is freed even when a
 * step fails.
 */
package com.tormeren.bts_kpop_piano;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): launches the launcher activity on Robolectric with the track host
 * stand-in, prints what the screen shows, taps the first track, prints again and saves a picture
 * of the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		File tracks = new File("stubs/tracks");
		// The port is fixed, so if another process holds 8765 the bind fails here, before the try,
		// and there is nothing to stop.
		TrackHost server = TrackHost.start(8765, tracks);
		try {
			DeviceHost device = new DeviceHost();
			device.registerTracks(tracks, device.app.getResources().getStringArray(R.array.track_files));
			device.bindReal(AudioCacheService.class);
			Audioplayer_1586192880_0d6fa11b39 screen = Robolectric.buildActivity(Audioplayer_1586192880_0d6fa11b39.class).setup().get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
			// Reading rows before the adapter is set and at least one row is laid out would print
			// no tracks, and getChildAt(0) below would return null.
			device.settle(() -> list.getAdapter() != null && list.getChildCount() > 0);
			System.out.println("Playlist: " + text(screen, R.id.playlist_title));
			for (int i = 0; i < list.getChildCount(); i++) {
				// Each row view is assumed to be a TextView; any other row type throws
				// ClassCastException.
				System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
			}

			list.getChildAt(0).performClick();
			// The tap is expected to show an AlertDialog; waiting keeps dialog from being null
			// when its title and message are read.
			device.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("Now playing: " + text(screen, R.id.now_playing));
			System.out.println(shadowOf(dialog).getTitle() + ":\n" + shadowOf(dialog).getMessage());

			View root = screen.getWindow().getDecorView();
			// createBitmap throws if the decor view has zero width or height, so the window must
			// already be laid out.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			// The target folder must exist, or FileOutputStream throws FileNotFoundException; the
			// quality of 100 has no effect on lossless PNG.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved as target/screen.png");
		} finally {
			server.stop();
		}
	}

	/**
	 * The id must name a TextView in the activity's layout, or the cast fails.
	 */
	private static CharSequence text(Audioplayer_1586192880_0d6fa11b39 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
