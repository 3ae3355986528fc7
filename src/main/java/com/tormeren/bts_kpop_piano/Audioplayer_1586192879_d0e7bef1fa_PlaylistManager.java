/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and may reject it by age, EXPAND rebuilds the current playlist with
 * tracks from four string-array resources through Playlist.PlaylistExpander, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static query methods can read progress from other components,
 * and then reports the outcome by local broadcast. A successful load or expand stores its result
 * in the static currentPlaylist, which later EXPAND and SAVE intents read. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the loader, the expander and the cancelled field
 * that the worker checks.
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

public class Audioplayer_1586192879_d0e7bef1fa_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and flagged CANCELLED from onStartCommand or onDestroy on the
     * main thread, hence volatile; each load and each save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created by EXPAND and cancelled from the main thread; it is kept after the expand finishes,
     * and the LOAD branch also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is null until a load or expand succeeds or a
     * caller sets it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value that setStatus last wrote to SharedPreferences; broadcastError and the
     * not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast method relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand, and nothing in this class clears it, so later
     * LOAD and EXPAND intents on the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1586192879_d0e7bef1fa_PlaylistManager()
    {
        // The string names the IntentService worker thread.
        super("Audioplayer_1586192879_d0e7bef1fa_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, whereas an intent without that extra gets DateUtils.DAY_IN_MILLIS.
     */
    static Intent createLoadIntent(Context ctx, String playlistFile)
    {
        Intent i = new Intent("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1586192879_d0e7bef1fa_PlaylistManager.class);
        i.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME", playlistFile);
        i.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }
    
    /**
     * Returns the loaded playlist or null. It returns null with the status unchanged when the
     * loader reports cancelled or failed, and sets STALE when the playlist is too old, NOT_FOUND
     * for a missing file and ERROR_LOADING for other IOExceptions. It sets FRESH only after
     * createPlaylist completes.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load so the age is measured from when the load began.
                long startTime = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if ((loader.isCancelled()) || (loader.isFailed()))
                {
                    return playlist;
                }
                // With the default one-day maximum of 86,400,000 ms, a loader timestamp 90,000,000
                // ms before startTime gives an age of 90,000,000, which exceeds the limit and
                // yields STALE. A timestamp 1,000 ms after startTime gives -1,000, which is also
                // STALE.
                long playlistAgeMillisecs = startTime - loader.timestamp; 
                
                // a positive maximum age rejects playlists that are too old or dated in the future
                if ((maxAgeMillisecs > 0L) && ((playlistAgeMillisecs > maxAgeMillisecs) || (playlistAgeMillisecs < 0L)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            
            setStatus(PlaylistStatus.FRESH);
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by saveStatus, so it works from any context without a running
     * service. It returns UNKNOWN when no status has been stored. Stored values are enum names
     * written with name(), which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every broadcast action this class sends begins with this string followed by "broadcast.".
     */
    public static String getBroadcastPrefix() {
        return "com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE act on, without touching the persisted
     * status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a new loader that wraps it. A null playlist, a null or empty
     * file name, or an IOException during the save all end with ERROR_SAVING and an error
     * broadcast carrying the file name. Only a completed save sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        try{
            if ((playlist != null) && (playlistFile != null) && (!"".equals(playlistFile))) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null)
                {
                    loader.save(this, playlistFile);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFile);
                }
                // Returning here skips the error reporting below, which runs only when validation
                // fails or the save throws.
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }
    
    /**
     * Updates the in-memory field and persists the same value, so static readers and the next
     * broadcast both see it. It has to run before broadcastError, whose STATUS extra is read from
     * the field.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        saveStatus("STATUS", s);
    }
    
    private void broadcastSaved(String playlistFile)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME", playlistFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * commit writes on the calling thread, so a receiver that calls getStatus after the following
     * broadcast already sees this value.
     */
    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences settings = getSharedPreferences("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends ERROR with the current status name. The file name and playlist id extras are added
     * only when non-null, so receivers must handle their absence: LOAD passes the file, and EXPAND
     * passes the playlist id.
     */
    private void broadcastError(String playlistFile, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.STATUS", status.name());
        if (playlistFile != null) {
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME", playlistFile);
        }
        if (playlistId != null) {
        broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read SharedPreferences through getStatus on every call, so they reflect the
     * last status written by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the broadcast helpers use it from onHandleIntent, which only runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
        // A save in progress is left running: the loader is flagged CANCELLED only when the status
        // is anything other than SAVING, while a running or pending expander is always cancelled.
        boolean interrupt = status != PlaylistStatus.SAVING;
        
        if (interrupt) {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
            {
                // Setting the state directly marks the loader as cancelled; loadPlaylist and
                // onHandleIntent check isCancelled after the load returns.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
            
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME");
                // Without this extra the max age defaults to one day; createLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if ((playlistFile != null) && (!"".equals(playlistFile))) {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
                    
                    // Any of three cancellation signals, set by onStartCommand or onDestroy, takes
                    // precedence over the load result. The expander checked here is whichever one
                    // the last EXPAND created.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else {
                        broadcastLoadedOrNotLoaded(playlistFile, playlist);
                    }
                } else {
                    // A null or empty file name skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
            } else if ("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                Playlist oldPlaylist = currentPlaylist;
                
                Playlist playlist = null;
                
                // EXPAND reads the shared playlist once. Without a playlist it fails at once with
                // ERROR_EXPANDING and an error broadcast that has no id.
                if (oldPlaylist != null){
                    playlistId = oldPlaylist.id;
                    // Each of these four extras is a string-array resource id, defaulting to 0
                    // when missing; the arrays are handed together to addTracks.
                    final int itemFileResId = intent.getIntExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int itemTitleResId = intent.getIntExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int itemDescriptionResId = intent.getIntExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int itemTrackTypeResId = intent.getIntExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savePlaylistFile = intent.getStringExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME");
                    // autoSave needs a non-empty file name and SAVE_AFTER_EXPANDING set. A null
                    // file name passes the emptiness test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean autoSave = (!"".equals(savePlaylistFile)) && intent.getBooleanExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                            
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            
                            if (res != null){
                                this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (this.expander != null) {
                                    String[] itemFiles = res.getStringArray(itemFileResId);
                                    String[] itemTitles = res.getStringArray(itemTitleResId);
                                    String[] itemDescriptions = res.getStringArray(itemDescriptionResId);
                                    String[] itemTrackTypes = res.getStringArray(itemTrackTypeResId);
                                    // Artist, album, cover art and genre are copied from the old
                                    // playlist onto the expander before build, next to the id and
                                    // title passed to its constructor.
                                    expander.artist = oldPlaylist.artist;
                                    expander.album = oldPlaylist.album;
                                    expander.coverArt = oldPlaylist.coverArt;
                                    expander.genre = oldPlaylist.genre;
                                    playlist = expander.addTracks(itemFiles, itemTitles, itemDescriptions, itemTrackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // Cancellation is checked after building, so a cancel that arrives mid-expand
                    // discards the result even when build returned a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first. Then broadcastExpandedOrNotExpanded
                            // stores the playlist as current and broadcasts, and only after that
                            // does the optional save run with the same playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpandedOrNotExpanded(playlist);
                            if (autoSave) {
                                savePlaylist(playlist, savePlaylistFile);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
            } else if ("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if none is stored, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFile = intent.getStringExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFile);
            } else if ("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent,
            int flags,
            int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
            
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing for null. On success it stores the playlist as current before sending
     * PLAYLIST_EXPANDED with the playlist's id.
     */
    private void broadcastExpandedOrNotExpanded(Playlist playlist)
    {
        
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1586192879_d0e7bef1fa_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    /**
     * On success it stores the playlist as current and notifies AudioService before sending
     * PLAYLIST_LOADED with the file name and id. Otherwise it sends PLAYLIST_NOT_LOADED with the
     * file name and the current status name, such as STALE or NOT_FOUND, or LOADING when the
     * loader failed without changing the status.
     */
    private void broadcastLoadedOrNotLoaded(String playlistFile, Playlist playlist)
    {
        
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1586192879_d0e7bef1fa_PlaylistManager.currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME", playlistFile);
            broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.tormeren.bts_kpop_piano.Audioplayer_1586192879_d0e7bef1fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.tormeren.bts_kpop_piano.PlaylistManager.extra.FILENAME", playlistFile);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
    }

}
