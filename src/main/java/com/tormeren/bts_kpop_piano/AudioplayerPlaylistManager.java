/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static readStatus checks. A load reads a file with Playlist.PlaylistLoader, checks its age
 * against a limit, stores the result as the static currentPlaylist and notifies AudioService. An
 * expand builds a new playlist from currentPlaylist plus four string-array resources, and can
 * chain into a save. Cancel intents are handled in onStartCommand on the main thread, which sets
 * flags that the worker checks after each step.
 */
package com.tormeren.bts_kpop_piano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Used as the SharedPreferences file name for the persisted status, both here and by anything
	 * in the package that reads it.
	 */
	static final String preferencePrefix = "com.tormeren.bts_kpop_piano.Audioplayer_1586192880_0d6fa11b39." + "PlaylistManager";
	private static final String actionPrefix = "com.tormeren.bts_kpop_piano." + "Audioplayer_1586192880_0d6fa11b39." + "PlaylistManager" + ".";
	private static final String extraPrefix = "com.tormeren.bts_kpop_piano." + "PlaylistManager" + ".";
	
	public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED_BROADCAST = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR_BROADCAST = actionPrefix + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";

	private static final String STATUS_PREFERENCE_KEY = "STATUS";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the running operation are kept in fields so onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written by setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later expand or
	 * save handled by a new instance.
	 */
	private static Playlist currentPlaylist;
	
	public AudioplayerPlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1586192880_0d6fa11b39_PlaylistManager");
	}
	
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any cached file is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(preferencePrefix, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREFERENCE_KEY)) {
				String statusName =	preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
				rc = PlaylistStatus.valueOf(statusName);
			}
		}
		return rc;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Replaces the loader field, so a cancel that arrives during a save targets this loader.
	 * onDestroy leaves it running while status is SAVING.
	 */
	private void savePlaylist (Playlist p, String playlistFileName) {
		if (p == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}

	/**
	 * Returns null when the content is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. In the last two cases no status is set here, so the caller's LOADING
	 * remains.
	 */
	private Playlist loadPlaylist (String playlistFileName, long maxAgeMillis) {
		Playlist rc = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the playlist file.
				long loadTS = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: loadTS 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
					// which is fresh under a one-day limit. A negative age means the timestamp
					// lies in the future, and that counts as stale. A maxAgeMillis of 0 or less
					// accepts any age.
					long cacheAge = loadTS - loader.timestamp;
					if (maxAgeMillis > 0 && (cacheAge < 0 || cacheAge > maxAgeMillis)) {
						// Content is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						rc = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rc;
	}

	/**
	 * The field and the preference are updated together, so broadcasts and readStatus report the
	 * same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPreference(STATUS_PREFERENCE_KEY, newStatus);
	}

	private void saveStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(preferencePrefix, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the new status is on disk before the worker
				// moves on and is visible to readStatus callers.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status field, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context the context
	 * @return true if the playlist manager is performing an expansion
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, which stays until the next setStatus, even after the service
		// instance is gone.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the context
	 * @return true if the playlist manager is loading or performing an expansion
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the context
	 * @return true if the playlist manager is saving or performing an expansion
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, and it only exists after onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy() {
		// An in-progress save is not cancelled, so the file being written can finish. Loads and
		// expansions are flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();	
	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so the actions never
	 * overlap each other.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default the maximum age to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load data
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				// The cancel flags are checked only after the load returns. A cancel raised by
				// onStartCommand or onDestroy during the load turns the result into
				// CANCELLED_LOADING, even if a playlist was produced.
				if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra tells receivers why no playlist came back: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader failed without an exception.
				if (p == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				// Process the loaded data and send notification
				if (p != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist and AudioService are updated before the broadcast, so
					// receivers already see the new playlist.
					currentPlaylist = p;
					AudioService.onPlaylistLoaded(p);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on currentPlaylist, so a load or a setCurrentPlaylist call must
				// come first.
				Playlist p = currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before expanding so that error broadcasts name the playlist
				// that was requested.
				String originalPlaylistID = p.id;
				// Missing resource extras default to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is set. savePlaylist then rejects
				// it with ERROR_SAVING after the expansion has already been published.
				boolean saveAfterExpansion = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					// The service was cancelled before expanding.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the source id and title, and the metadata is
						// copied over before the tracks are added.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] audioFilenames = res.getStringArray(filesResID);
							String[] audioTitles = res.getStringArray(titlesResID);
							String[] audioDescriptions = res.getStringArray(descriptionsResID);
							String[] audioTrackTypes = res.getStringArray(trackTypesResID);
							expander.artist = p.artist;
							expander.album = p.album;
							expander.coverArt = p.coverArt;
							expander.genre = p.genre;
							expanded = expander.addTracks(audioFilenames, audioTitles, audioDescriptions, audioTrackTypes).build();
						}
					}
				}
				// Cancellation is tested before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					// Expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
				} else if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistID);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpansion) {
						// The save runs within the same worker call after the EXPANDED broadcast,
						// and its result goes out as a separate SAVED or error broadcast.
						savePlaylist(expanded, outputFilename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. This line also marks the status as SAVING
				// before the filename is read.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, outputFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The CANCEL intent is queued anyway and later reaches the empty branch
	 * in onHandleIntent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
