package com.tormeren.bts_kpop_piano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads, expands and saves Playlists.
 * 
 * Async operations handled by this class include:
 * <ul>
 * <li>ACTION_LOAD: loads a Playlist from file and transmits it
 * <li>ACTION_EXPAND: expands the current Playlist and (optionally) saves it in a new file
 * <li>ACTION_SAVE: saves a Playlist previously loaded or expanded by this class
 * <li>ACTION_CANCEL: cancels current ACTION_LOAD processing or ACTION_EXPAND
 * 																			processing
 * </ul>
 * Loaded and expanded playlists are stored in {@link #currentPlaylist}
 * 
 * During loads and expands, results are transmitted - as they become available - using the
 * broadcast mechanism, via the EXTRA_XXX extras specified below
 */
public class Audioplayer_1586192880_f60b214525_PlaylistManager extends IntentService {
	
    /**
     * Playlist load action - this class asynchronously loads a Playlist from
     * the file specified in the extra EXTRA_FILENAME
     */
	public static final String ACTION_LOAD =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS =
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * ID of the resource containing the ARRAY of playlist item file names
	 * Used as a parameter of {@link #ACTION_EXPAND}
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * ID of the resource containing the ARRAY of playlist item names
	 * Used as a parameter of {@link #ACTION_EXPAND}
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * ID of the resource containing the ARRAY of playlist item descriptions
	 * Used as a parameter of {@link #ACTION_EXPAND}
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * ID of the resource containing the ARRAY of playlist item track types
	 * Used as a parameter of {@link #ACTION_EXPAND}
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Default maximum playlist age: one day (in milliseconds)
	 */
	private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 
			24 * 60 * 60 * 1000; 
	
	/**
	 * Maximum age (in milliseconds) of a playlist loaded by {@link #ACTION_LOAD}
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Indicates whether newly expanded playlists should be saved. 
	 * Used in {@link #ACTION_EXPAND}. 
	 * In this case, EXTRA_FILENAME must contain a valid filename. 
	 * Note: defaults to false
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.tormeren.bts_kpop_piano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Status name preferences identifier
	 */
	private static final String STATUS_PREF = "STATUS";
	
	// Working/current playlist
	private static Playlist currentPlaylist;


	/**
	 * Written on the worker thread and read in onDestroy() on the main thread, so it must stay
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by an ACTION_CANCEL in onStartCommand() and read by the worker thread. Once set, it
	 * stays set for the rest of this service instance, so every later LOAD or EXPAND it handles
	 * reports cancelled.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each load and each save, so a cancel from the main thread hits whichever loader
	 * was created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1586192880_f60b214525_PlaylistManager() {
		super("Audioplayer_1586192880_f60b214525_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist(), which only runs when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1586192880_f60b214525_PlaylistManager.class);
		intent.putExtra(Audioplayer_1586192880_f60b214525_PlaylistManager.EXTRA_FILENAME,
				filename);
		// No maximum age: accept the saved playlist whatever its age
		intent.putExtra(Audioplayer_1586192880_f60b214525_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Reads the status persisted by setStatus(), so it works without a running service and still
	 * returns a value written before the process ended. The preferences name must match the one in
	 * saveStatus(). Enum.valueOf throws IllegalArgumentException for a stored name that is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		String prefsName = "com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the Intent filter prefix
	 */
	public static String getPrefix() {
		// Create intent prefix
		return "com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// currentPlaylist is static, so it is shared by every instance and outlives the service.
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	@Override
	public void onDestroy() {
		// Cancel loader/expander if needed
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader field holds the saver, so it is left alone and the save can
			// finish.
			if (loader != null && (loader.isRunning() 
					|| loader.isPending()) ) {
				// Cancel loading directly through the loader state
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning() 
				|| expander.isPending()) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set loading status
				setStatus(PlaylistStatus.LOADING);
				
				// Retrieve filename and maximum age
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT);
				// broadcastError() omits a null filename from the broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Filename cannot be null or empty - transmit error and
					// return
					broadcastError(filename, null);
				} else {
					// Load playlist
					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAge);
					// The loader and expander fields persist between intents, so a cancelled
					// expander from an earlier EXPAND also marks this load as cancelled.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Update status and transmit error if loading has been
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						if (loadedPlaylist != null) {
							// Transmit new playlist
							broadcastPlaylistLoaded(loadedPlaylist, filename);
							
						} else {
							// Transmit not loaded status
							Intent notLoadedIntent = new Intent();
							// EXTRA_STATUS carries whatever loadPlaylist() left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader stopped without being
							// cancelled.
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(
									notLoadedIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Set expanding status
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve resource identifiers and filename
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// Nothing to expand - transmit error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = null;
				int resFilesId = 0, resTitlesId = 0, resDescriptionsId = 0, resTypesId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					resDescriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					resTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save is still attempted, and
					// savePlaylist() then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
				}
				
				// Expand playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
					// Update status if loading has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null) {
							// Retrieve playlist expansion files, titles and
							// descriptions
							String[] expandedFiles = resources
									.getStringArray(resFilesId);
							String[] expandedTitles = resources
									.getStringArray(resTitlesId);
							String[] expandedDescriptions = resources
									.getStringArray(resDescriptionsId);
							String[] expandedTypes = resources
									.getStringArray(resTypesId);
	
							// Setup the expander to use the current playlist file
							expander.files = playlist.files;
							expander.titles = playlist.titles;
							expander.descriptions = playlist.descriptions;
							expander.trackTypes = playlist.trackTypes;
							// Expand playlist & return expanded playlist data
							expandedPlaylist =
									expander.addTracks(expandedFiles,
											expandedTitles,
											expandedDescriptions,
											expandedTypes).build();
						}
					}
				}

				// Check if expander has been cancelled
				if (expander != null && expander.isCancelled()) {
					// Update status and transmit error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else {
					// Expander has not been cancelled - process results
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist before currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Transmit expanded playlist ID
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers that call
							// getCurrentPlaylist() get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(
									expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so listeners then see the
						// status go to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save expanded playlist
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Update status and transmit error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set saving status
				setStatus(PlaylistStatus.SAVING);

				// Save current Playlist (if any)
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches work
		// already running on the worker thread instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel loader/expander if needed
			if (loader != null) {
				// Cancel loading directly through the loader state
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() without a start id stops the service even if other intents are still
			// queued.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent() treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Loads playlist from file 
	 * @param filename
	 * @param maxAge Maximum age of the Playlist (in milliseconds)
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		// Assigned to the field before loading, so onStartCommand() and onDestroy() can cancel
		// this load.
		loader = new Playlist.PlaylistLoader();
		
		// Continue if playlist loader has been initialised
		if (loader != null) {
			try {
				// Load playlist from file
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Check if loading has been cancelled
				if (loader.isCancelled()
						|| loader.isFailed()) {
					// Do nothing, because cancellation is taken
					// into account by the caller
				} else {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age > maxAge gives STALE. A timestamp after now gives age < 0, which is also
					// STALE.
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Playlist data is older than maxAge (or clock has
						// been turned back, so age < 0)
						setStatus(PlaylistStatus.STALE);
					} else {
						// Data is recent enough
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Transmits a broadcast, indicating that a Playlist has been loaded
	 * @param playlist
	 * @param filename
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// Transmit broadcast
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// (Re)frame the data of the current playlist status
		currentPlaylist = playlist;
		// The audio service is told before the LOADED broadcast goes out.
		AudioService.onPlaylistLoaded(playlist);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		// broadcastPlaylistLoaded() also sets currentPlaylist, so a successful load replaces it
		// before the broadcast.
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Saves an expanded playlist to file. 
	 * Also transmits a broadcast
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Update status and transmit error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		
		} else {
			// Set again here because an EXPAND with saving also reaches this method.
			setStatus(PlaylistStatus.SAVING);
		
			// Continue if playlist data is available
			loader = new Playlist.PlaylistLoader(
					playlist);
			// The saver overwrites the loader field, which is why onDestroy() skips cancelling
			// while the status is SAVING.
			if (loader != null) {
				// & save playlist data to file
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Transmit broadcast 
					broadcastPlaylistSaved(filename);
				
				} catch (IOException e) {
					e.printStackTrace();
					// Update status and transmit error
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}	

	/**
	 * Transmits a broadcast, indicating that a Playlist has been saved
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Transmits an error broadcast
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent failedIntent = new Intent();
		failedIntent.setAction(BROADCAST_ERROR);
		failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status at send time, so callers must call setStatus() before broadcastError().
		failedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			failedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(failedIntent);
	}
	
	/**
	 * Keeps the in-memory copy, used by onDestroy() and broadcasts, in step with the persisted
	 * copy, used by getStatus().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}
	
	/**
	 * Saves a playlist status preference
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// Retrieve playlist management status
		String prefsName = "com.tormeren.bts_kpop_piano.Audioplayer_1586192880_f60b214525.PlaylistManager";
		// This name must match the one in getStatus(), or the status written here is never read
		// back.
		SharedPreferences prefs = getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a getStatus() call made
				// after a broadcast sees the new status.
				prefsEdit.commit();
			}
		}
	}
}
