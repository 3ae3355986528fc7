package com.tormeren.bts_kpop_piano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The player screen: shows the playlist, downloads a tapped track through the audio cache, plays
 * it with AudioService and shows its track info in dialog 2.
 */
public class Audioplayer_1586192880_0d6fa11b39 extends Activity {

	static final String PLAYLIST_FILENAME = "Audioplayer_1586192880_0d6fa11b39.playlist";
	static final String CACHE_FILENAME = "Audioplayer_1586192880_0d6fa11b39.cache";
	static final int MENU_RATE = Menu.FIRST;

	/**
	 * The URL of the last download that failed or was cancelled.
	 */
	String failedUrl;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoPath = "";
	/**
	 * Set once the info fields hold a track that dialog 2 is about to show.
	 */
	boolean trackInfoPending;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The running track info request. Its result is dropped unless it is still this one.
	 */
	private Thread trackInfoThread;
	private AudioCacheApi audioCache;
	private Playlist playlist;
	private ImageView coverView;
	private TextView titleView;
	private TextView nowPlayingView;
	private DetachingRecyclerView trackList;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = ((LocalBinder<AudioCacheService>) service).getService();
			audioCache.selectCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
				expandFirstPlaylist();
			} else {
				showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		coverView = findViewById(R.id.cover);
		titleView = findViewById(R.id.playlist_title);
		nowPlayingView = findViewById(R.id.now_playing);
		trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_columns)));

		IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED_BROADCAST);
		filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
		filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

		startService(new Intent("com.tormeren.bts_kpop_piano.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		stopTrackInfoRequest();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_RATE, Menu.NONE, R.string.rate);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_RATE) {
			new Googleplay_1586192884_24d7d999ac().runIntent(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * No saved playlist yet: the first one is made from resources, expanded with the tracks from
	 * resources and saved.
	 */
	private void expandFirstPlaylist() {
		Playlist p = new Playlist();
		p.id = getString(R.string.playlist_id);
		p.title = getString(R.string.playlist_title);
		p.artist = getString(R.string.playlist_artist);
		p.album = getString(R.string.playlist_album);
		p.coverArt = getString(R.string.playlist_cover_art);
		p.genre = getString(R.string.playlist_genre);
		AudioplayerPlaylistManager.setCurrentPlaylist(p);

		Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist p) {
		playlist = p;
		titleView.setText(p.title);
		// coverArt names a drawable of this app.
		Glide.with(this).load(getResources().getIdentifier(p.coverArt, "drawable", getPackageName())).into(coverView);
		trackList.setAdapter(new TrackAdapter(p.titles));
	}

	void onTrackClicked(int position) {
		AudioItem item = new AudioItem(playlist.titles[position], playlist.files[position]);
		new Downloader(this, audioCache).download(item.path, new ItemDownloadListener(this, item));
	}

	/**
	 * With a file, plays it and reads its track info; without one, shows the title and URL only.
	 */
	void handleDownloadResult(AudioItem item, DownloadResult result) {
		if (result.file != null) {
			Intent intent = new Intent(this, AudioService.class);
			intent.putExtra(AudioService.EXTRA_PATH, result.file.getAbsolutePath());
			intent.putExtra(AudioService.EXTRA_TITLE, item.title);
			startService(intent);
			requestTrackInfo(item, result.file.getAbsolutePath());
		} else {
			new ShowTrackDialogRunnable(this, item).run();
		}
	}

	/**
	 * Shows dialog 3 while the file's tags are read on a worker thread; the result reaches
	 * TrackInfoDialogCallback, or TrackInfoErrorRunnable when the file can't be read, on the main
	 * thread.
	 */
	private void requestTrackInfo(AudioItem item, final String path) {
		stopTrackInfoRequest();
		showDialog(3);
		final DialogCallback callback = new TrackInfoDialogCallback(this, item);
		trackInfoThread = new Thread("TrackInfo") {
			@Override
			public void run() {
				Runnable result;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					final TrackInfo info = (artist == null && album == null && genre == null) ? null : new TrackInfo(
							artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
					result = new Runnable() {
						@Override
						public void run() {
							callback.onTrackInfo(info);
						}
					};
				} catch (RuntimeException e) {
					result = new TrackInfoErrorRunnable(Audioplayer_1586192880_0d6fa11b39.this);
				} finally {
					try {
						retriever.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				final Thread request = this;
				final Runnable delivery = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (trackInfoThread == request) {
							trackInfoThread = null;
							delivery.run();
						}
					}
				});
			}
		};
		trackInfoThread.start();
	}

	/**
	 * Ends the running track info request, if any, so its result is never delivered.
	 */
	void stopTrackInfoRequest() {
		if (trackInfoThread != null) {
			trackInfoThread.interrupt();
			trackInfoThread = null;
		}
	}

	/**
	 * Drops dialog 2, so the next showDialog(2) builds it from the info fields as they are then.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	void updateTrackInfo() {
		ArrayList<String> parts = new ArrayList<String>();
		for (String field : new String[] {infoTitle, infoArtist, infoAlbum, infoGenre}) {
			if (!TextUtils.isEmpty(field)) {
				parts.add(field);
			}
		}
		nowPlayingView.setText(TextUtils.join(" - ", parts));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(getString(R.string.track_info_fields, infoTitle, infoArtist, infoAlbum,
							infoGenre, infoComment, infoPath))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		private final String[] titles;

		TrackAdapter(String[] titles) {
			this.titles = titles;
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_row, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.titleView.setText(titles[position]);
		}

		@Override
		public int getItemCount() {
			return titles.length;
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		final TextView titleView;

		TrackHolder(TextView titleView) {
			super(titleView);
			this.titleView = titleView;
			titleView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			onTrackClicked(getAdapterPosition());
		}
	}

	/**
	 * Passes the outcome of one item's download on to the activity.
	 */
	static final class DownloadOutcomeListener
		implements Downloader.DownloadListener
	{
		final Audioplayer_1586192880_0d6fa11b39 audioPlayer;
		final AudioItem item;

		DownloadOutcomeListener(Audioplayer_1586192880_0d6fa11b39 audioPlayer, AudioItem item)
		{
			this.audioPlayer = audioPlayer;
			this.item = item;
		}

		@Override
		public final void onStatus(String url, int status) {
			// Only status codes -3 and -1 store the URL as failedUrl. All other codes are ignored.
			if ((status == -3) || (status == -1)) {
				audioPlayer.failedUrl = url;
			}
		}

		@Override
		public final void onResult(DownloadResult result) {
			audioPlayer.handleDownloadResult(item, result);
		}
	}

	// Passes the download results of an item to the player.
	static final class DownloadResultListener implements Downloader.DownloadListener {
		final Audioplayer_1586192880_0d6fa11b39 owner;
		final AudioItem item;

		DownloadResultListener(Audioplayer_1586192880_0d6fa11b39 owner,
				AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result) {
			owner.handleDownloadResult(
					item, result);
		}

		@Override
		public final void onStatus(String url, int status) {
			// Only status codes -3 and -1 store the URL as failedUrl. Any other code is ignored.
			if (status == -3 ||
					status == -1) {
				owner.failedUrl =
					url;
			}
		}
	}

	/**
	 * Once track info arrives, fills in the activity's track fields for item, then replaces dialog 3
	 * with dialog 2.
	 */
	static final class TrackInfoArrivedCallback
		implements DialogCallback
	{
		final Audioplayer_1586192880_0d6fa11b39 audioPlayer;
		final AudioItem item;

		TrackInfoArrivedCallback(Audioplayer_1586192880_0d6fa11b39 audioPlayer, AudioItem item)
		{
			this.audioPlayer = audioPlayer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			audioPlayer.removeDialog(3);
			audioPlayer.stopTrackInfoRequest();
			audioPlayer.infoTitle = item.title;
			// With no track info, artist, album and genre are set to empty so values from the previous
			// track don't carry over. The comment is always cleared.
			if (info != null) {
				audioPlayer.infoArtist = info.artist;
				audioPlayer.infoAlbum = info.album;
				audioPlayer.infoGenre = info.genre;
			} else {
				audioPlayer.infoArtist = "";
				audioPlayer.infoAlbum = "";
				audioPlayer.infoGenre = "";
			}
			audioPlayer.infoComment = "";
			audioPlayer.infoPath = item.path;
			audioPlayer.updateTrackInfo();
			audioPlayer.trackInfoPending = true;
			audioPlayer.prepareTrackInfoDialog();
			audioPlayer.showDialog(2);
		}
	}

	// Fills the current track fields from the looked-up
	// track info and shows the track info dialog.
	static final class LookedUpTrackInfoCallback
		implements DialogCallback {
		final Audioplayer_1586192880_0d6fa11b39 owner;
		final AudioItem item;

		LookedUpTrackInfoCallback(
				Audioplayer_1586192880_0d6fa11b39 owner,
				AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * When track info is missing, artist, album and genre are set to empty strings, so the
		 * previous track's values are not kept. The comment is always cleared.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.stopTrackInfoRequest();
			owner.infoTitle = item.title;
			if (trackInfo != null) {
				owner.infoArtist = trackInfo.artist;
				owner.infoAlbum = trackInfo.album;
				owner.infoGenre = trackInfo.genre;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoGenre = "";
			}
			owner.infoComment = "";
			owner.infoPath = item.path;
			// Put the fields on the now-playing line.
			owner.updateTrackInfo();
			// trackInfoPending is set before prepareTrackInfoDialog, so the dialog already sees the
			// info as pending.
			owner.trackInfoPending = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}

	/**
	 * Used when track info is unavailable: shows item's title and path with every other field
	 * empty, then dialog 2.
	 */
	static final class TrackInfoUnavailableRunnable
		implements Runnable
	{
		final Audioplayer_1586192880_0d6fa11b39 audioPlayer;
		final AudioItem item;

		TrackInfoUnavailableRunnable(Audioplayer_1586192880_0d6fa11b39 audioPlayer, AudioItem item)
		{
			this.audioPlayer = audioPlayer;
			this.item = item;
		}

		@Override
		public final void run()
		{
			audioPlayer.removeDialog(3);
			audioPlayer.stopTrackInfoRequest();
			// The order differs from TrackInfoArrivedCallback: prepareTrackInfoDialog runs here before the
			// fields are set and before trackInfoPending becomes true.
			audioPlayer.prepareTrackInfoDialog();
			audioPlayer.infoTitle = item.title;
			audioPlayer.infoArtist = "";
			audioPlayer.infoAlbum = "";
			audioPlayer.infoGenre = "";
			audioPlayer.infoComment = "";
			audioPlayer.infoPath = item.path;
			audioPlayer.updateTrackInfo();
			audioPlayer.trackInfoPending = true;
			audioPlayer.showDialog(2);
		}
	}

	// Fills the current track fields without track info
	// and shows the track info dialog.
	static final class WithoutTrackInfoRunnable
		implements Runnable {
		final Audioplayer_1586192880_0d6fa11b39 owner;
		final AudioItem item;

		WithoutTrackInfoRunnable(
				Audioplayer_1586192880_0d6fa11b39 owner,
				AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {

			owner.removeDialog(3);
			owner.stopTrackInfoRequest();
			// Here the dialog is prepared before the track fields are filled and before
			// trackInfoPending is set.
			owner.prepareTrackInfoDialog();

			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
			owner.infoComment = "";
			owner.infoPath = item.path;
			// Put the fields on the now-playing line.
			owner.updateTrackInfo();
			owner.trackInfoPending = true;

			owner.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and reports the failure in a toast. The track fields are left unchanged.
	 */
	static final class TrackInfoFailureRunnable
		implements Runnable
	{
		final Audioplayer_1586192880_0d6fa11b39 audioPlayer;

		TrackInfoFailureRunnable(Audioplayer_1586192880_0d6fa11b39 audioPlayer)
		{
			this.audioPlayer = audioPlayer;
		}

		@Override
		public final void run()
		{
			audioPlayer.removeDialog(3);
			Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
	 */
	static final class TrackInfoToastRunnable implements Runnable {
		final Audioplayer_1586192880_0d6fa11b39 owner;

		TrackInfoToastRunnable(
				Audioplayer_1586192880_0d6fa11b39 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
