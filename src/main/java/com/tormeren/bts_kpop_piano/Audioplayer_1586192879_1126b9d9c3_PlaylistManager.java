/*
 * Runs playlist work on an IntentService worker thread: each intent asks it to load a playlist
 * file, expand the current playlist with tracks from string-array resources, or save it to a file,
 * while a cancel intent is handled earlier in onStartCommand on the main thread. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from other components. Results go out as local
 * broadcasts, and loaded or expanded playlists are also handed to AudioService. The static
 * loadedPlaylist is shared state: a load or setLoadedPlaylist must set it before an expand or save
 * has anything to work on.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audioplayer_1586192879_1126b9d9c3_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread in onHandleIntent but read and cancelled from onStartCommand
	 * and onDestroy on the main thread, hence volatile; cancelled is set only by the cancel
	 * action.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Per-instance copy of the last status; setStatus also persists it, so the stored value
	 * outlives this service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix exposes.
	 */
	private static final String ACTION_BASE = 
		"com.tormeren.bts_kpop_piano.Audioplayer_1586192879_1126b9d9c3.PlaylistManager.";
	/**
	 * Name of the preferences file whose "STATUS" key holds the persisted PlaylistStatus name.
	 */
	private static final String PREFS_NAME = 
		"com.tormeren.bts_kpop_piano.Audioplayer_1586192879_1126b9d9c3.PlaylistManager";
	private static final String EXTRA_BASE = 
		"com.tormeren.bts_kpop_piano.PlaylistManager.";
    private static final String ACTION_LOAD = 
    	ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = 
    	ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = 
    	ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = 
    	ACTION_BASE + "action.CANCEL";
    /**
     * Broadcast names extend ACTION_BASE, so a match on getActionPrefix also covers them.
     */
    private static final String BROADCAST_BASE =
    	ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = 
    	BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    	BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    	BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
    	BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = 
    	BROADCAST_BASE + "ERROR";
    
	/**
	 * Each of these four extras names a string-array resource; an expand reads all four and passes
	 * them together to addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = 
		EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 turns the age check off; when the extra is absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
		EXTRA_BASE + "extra.STATUS";
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives a destroyed service instance; expand and save read it, and
	 * load, expand and setLoadedPlaylist replace it.
	 */
	private static Playlist loadedPlaylist;
	

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audioplayer_1586192879_1126b9d9c3_PlaylistManager() {
        super("Audioplayer_1586192879_1126b9d9c3_PlaylistManager");
    }
    
    
    /**
     * Builds an explicit load intent for this service; passing 0 for the age means a load started
     * this way is never reported as stale.
     */
    static Intent createLoadIntent(Context context, 
    		String filename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
    			Audioplayer_1586192879_1126b9d9c3_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	// A 0 value means the file age is not compared to the current time.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
	}
    
    
    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. A cancelled or
     * failed read leaves the status unchanged.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
    	Playlist playlist = null;
    	// Stored in the field rather than a local so a cancel from onStartCommand or onDestroy can
    	// reach the running loader.
    	if ((playlistLoader = new Playlist.PlaylistLoader()) != null) {
    		try {
    			// The time is taken before reading, so the time spent loading does not count
    			// toward the file's age.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, loadFilename);
        		if (!playlistLoader.isCancelled() &&
        				!playlistLoader.isFailed()) {
        			// With the default maxAgeMillis of 86,400,000 and a file written two days ago,
        			// fileAge is 172,800,000, so the result is STALE and null is returned; a
        			// timestamp in the future gives a negative age and is also stale.
        			long fileAge = now - playlistLoader.timestamp;
            		if (maxAgeMillis > 0L &&
            				(fileAge < 0L ||
            				fileAge > maxAgeMillis)) {
            			setStatus(PlaylistStatus.STALE);
            		} else {
            	    	playlist = playlistLoader.createPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            		}
        		}
        	} catch (FileNotFoundException fnfe) {
        		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    
    /**
     * Reads the persisted status, so it works from any component with a context even while this
     * service is not running; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences statePrefs = context.getSharedPreferences(
    			PREFS_NAME, MODE_PRIVATE);
    	if (statePrefs != null &&
    			statePrefs.contains("STATUS")) {
    		// The stored string comes from PlaylistStatus.name() in saveStatusPref, so valueOf
    		// maps it back to the same constant.
    		status = PlaylistStatus.valueOf(statePrefs.getString(
    				"STATUS", PlaylistStatus.UNKNOWN.name()));
    	} 
    	return status;
    }
    
    
    /**
     * Lets receivers filter on one prefix that covers every action and broadcast of this service.
     */
    public static String getActionPrefix() {
		return ACTION_BASE;
	}
    
    
    /**
     * Supplies the playlist that a later EXPAND or SAVE action will use, without loading a file.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	Audioplayer_1586192879_1126b9d9c3_PlaylistManager.loadedPlaylist = playlist;
    }
    
    
	/**
	 * A null playlist, null filename or empty filename ends as ERROR_SAVING plus an error
	 * broadcast; otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null ||
    			filename == null ||
    			"".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
			setStatus(PlaylistStatus.SAVING);
    		// Kept in the field like a load, but onDestroy skips cancelling it while the status is
    		// SAVING.
    		if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) != null) {
    			try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
    		}
    	}
    }
    
    
    /**
     * Updates the field before any broadcast that follows, because broadcastError and the
     * not-loaded broadcast copy the field's current value into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatusPref("STATUS", status);
    }
    

    private void broadcastPlaylistSaved(String filename) {
	    Intent intent = new Intent();
	    // Set the action and content category
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Add data to the intent, the received intent will
	    // contain the filename.
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
    
    
    /**
     * commit writes synchronously, so once setStatus returns, readStatus in another component sees
     * the new value.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(
    			PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
    }
    
    
    /**
     * Sends the current status field, so callers set the error status first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    // Set the action and content category
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Add data to the intent, the received intent will
	    // contain the current status.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}

	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * Reads the persisted status, so it reflects the last step even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == 
			PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING also counts as saving, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local broadcast manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Runs after the queue drains or after stopSelf from a cancel; it marks any pending or running
	 * load or expansion as cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running load or save.
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null && 
				(playlistLoader.isRunning() ||
				playlistLoader.isPending())) {
			playlistLoader.state = 
				Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Cancel playlist expansion.
		if (playlistExpander != null &&
				(playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
     * {@inheritDoc}
     */
	@Override
    protected void onHandleIntent(Intent intent) {
        
    	// Intents arrive here one at a time on the worker thread, so the load, expand and save
    	// branches never overlap each other.
    	if (intent != null) {
    		
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
        		// The default maximum file age is one day.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			DateUtils.DAY_IN_MILLIS);
            	if (loadFilename != null && !"".equals(loadFilename)) {
            		
            		Playlist playlist = loadPlaylist(loadFilename, maxAge);
            		
            		// Any cancel flag takes precedence over the result, and AudioService only
            		// hears of a playlist that is published.
            		if (cancelled ||
            				(playlistLoader != null && 
	            			playlistLoader.isCancelled()) ||
            				(playlistExpander != null &&
	            			playlistExpander.isCancelled())) {
	            		// Loading was cancelled before it finished.
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(loadFilename, null);
	            	} else {
            		
	            		// The broadcast status tells why nothing was loaded: NOT_FOUND, STALE or
	            		// ERROR_LOADING, or still LOADING when the loader reported failure without
	            		// throwing.
	            		if (playlist == null) {
		            		// The input file was not found or was invalid.
		            		Intent intentNoPlaylist = new Intent();
		            	    // Set the action and content category
		            		intentNoPlaylist.setAction(Audioplayer_1586192879_1126b9d9c3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		            		intentNoPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
		            	    // Add data to the intent, the received intent will
		            	    // contain the current status.
		            		intentNoPlaylist.putExtra(Audioplayer_1586192879_1126b9d9c3_PlaylistManager.EXTRA_STATUS, status.name());
		            		// Used to load a file, add the filename to the intent.
		            		intentNoPlaylist.putExtra(Audioplayer_1586192879_1126b9d9c3_PlaylistManager.EXTRA_FILENAME, loadFilename);
		            		broadcastManager.sendBroadcast(intentNoPlaylist);
	            		}
	            		
	            		if (playlist != null) {
	            			// Publish the playlist and notify the receivers.
		        		    Intent intentPlaylist = new Intent();
		        		    // Set the action and content category
		        		    intentPlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
		        		    intentPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
		        		    // The static is set before AudioService is told and before the
		        		    // broadcast, so a receiver calling getLoadedPlaylist gets this
		        		    // playlist.
		        		    Audioplayer_1586192879_1126b9d9c3_PlaylistManager.loadedPlaylist = 
		        		    	playlist;
		        		    AudioService.onPlaylistLoaded(playlist);
		        		    // Used to load a file, add the filename to the intent.
		        		    intentPlaylist.putExtra(EXTRA_FILENAME, loadFilename);
		        		    intentPlaylist.putExtra(Audioplayer_1586192879_1126b9d9c3_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		        		    broadcastManager.sendBroadcast(intentPlaylist);
	            		}
	            	}
            	} else {
            		// An invalid filename was passed, and the file could not be loaded.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(loadFilename, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = Audioplayer_1586192879_1126b9d9c3_PlaylistManager.loadedPlaylist;
            	Playlist expandedPlaylist = null;
            	
            	if (playlist != null) {
	            	String playlistId = playlist.id;
	            	// Missing extras default to 0, which is not a valid resource id, so the
	            	// getStringArray calls below would throw Resources.NotFoundException; all four
	            	// ids must be supplied.
	            	int filesResId = intent.getIntExtra(
	            			EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(
	            			EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(
	            			EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(
	            			EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(
	            			EXTRA_FILENAME);
	            	// Only an empty filename blocks saving here; a null filename with the flag set
	            	// still reaches savePlaylist, which then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = (!"".equals(filename) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
	            					false));
	            		
	            	// Checked before any work starts; returning early leaves loadedPlaylist
	            	// unchanged.
	            	if (cancelled) {
	            		// Expansion was cancelled before it started.
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	            	} else if (playlist != null) {
	            		// The new expander takes the id and title in its constructor and the other
	            		// metadata from the fields below, so the expanded playlist keeps the
	            		// source playlist's metadata.
	            		Resources resources = getResources();
		        		if (resources != null) {
			            	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			            	if (playlistExpander != null) {
		            			String[] files = resources.getStringArray(filesResId);
		    					String[] titles = resources.getStringArray(titlesResId);
		    					String[] descriptions = resources.getStringArray(descriptionsResId);
		    					String[] trackTypes = resources.getStringArray(trackTypesResId);
		    					playlistExpander.artist = playlist.artist;
		    					playlistExpander.album = playlist.album;
		    					playlistExpander.coverArt = playlist.coverArt;
		    					playlistExpander.genre = playlist.genre;
		    					// Expand the playlist.
		    					expandedPlaylist = playlistExpander
		    						.addTracks(files, titles, descriptions, trackTypes)
		    						.build();
			            	}
		        		}
	            	}
	            	// A cancel that lands while addTracks or build runs is seen here and wins over
	            	// any playlist already built.
	            	if (playlistExpander != null &&
	            			playlistExpander.isCancelled()) {
	            		// Expansion was cancelled while it was running.
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// Hand the expanded playlist to the audio service.
	        			AudioService.onPlaylistExpanded(expandedPlaylist);
	        			if (expandedPlaylist != null) {
		        			// Publish the expanded playlist and notify the receivers.
		        		    Intent intentPlaylist = new Intent();
		        		    // Set the action and content category
		        		    intentPlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        		    intentPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
		        		    Audioplayer_1586192879_1126b9d9c3_PlaylistManager.loadedPlaylist = 
		        		    	expandedPlaylist;
	        			    // Unlike the loaded broadcast, this one carries only the playlist id
	        			    // and no filename.
	        			    intentPlaylist.putExtra(Audioplayer_1586192879_1126b9d9c3_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        		    broadcastManager.sendBroadcast(intentPlaylist);
	        			}
	        			// When saving follows, the status moves on from EXPANDED to SAVING and
	        			// then to SAVED or ERROR_SAVING, so EXPANDED is not the final stored
	        			// value.
	        			if (saveAfterExpanding) {
	        				savePlaylist(expandedPlaylist, filename);
	        			}
	            	} else {
	            		// The expansion of the playlist failed.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
            		// No loaded playlist is available to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if (ACTION_CANCEL.equals(action)) {
        		// Cancellation is handled in onStartCommand().
            } else if (ACTION_SAVE.equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever loadedPlaylist holds; if nothing was loaded or set, savePlaylist
            	// reports ERROR_SAVING.
            	Playlist playlist = Audioplayer_1586192879_1126b9d9c3_PlaylistManager.loadedPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	
            }
        }
    }


    /**
     * Handles the cancel action immediately, before queued intents run.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread for every start request before the intent is queued, so a cancel
    	// reaches the loader and expander while the worker thread is still busy.
    	if (intent != null) { 
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
	    		// Cancel all processes in this Service immediately.
    			cancelled = true;
				// Cancel a running load or save.
    			if (playlistLoader != null) {
					playlistLoader.state = 
						Playlist.PlaylistLoader.State.CANCELLED;
    			}
				// Cancel playlist expansion.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy.
				stopSelf();
	    	}
    	}
    	// The cancel intent is still queued like any other, and on the worker thread it reaches
    	// the empty cancel branch.
    	return super.onStartCommand(intent, flags, startId);
    }

}
