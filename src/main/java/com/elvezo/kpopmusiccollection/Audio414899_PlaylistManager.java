/*
 * Background IntentService that loads, expands and saves a playlist, handling one intent at a time
 * on its worker thread. Each step is recorded as a PlaylistStatus in private shared preferences,
 * so other components can poll it through the static getStatus helpers. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved, error) carrying the filename, playlist id or
 * status. The last loaded or expanded playlist is held in the static currentPlaylist, and EXPAND
 * and SAVE act on it, so a load or setCurrentPlaylist must come first. Cancel intents are caught
 * in onStartCommand on the main thread and ask the running loader or expander to stop, and the
 * worker checks for this after each step.
 */
package com.elvezo.kpopmusiccollection;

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

public class Audio414899_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives a single service instance for as long as the process lives; EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save, so a cancel or onDestroy only reaches the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset here, so every later load or expand handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.elvezo.kpopmusiccollection.Audio414899.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
            
    private static final String EXTRA_PREFIX = "com.elvezo.kpopmusiccollection.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
            
    /**
     * Drops the trailing dot from ACTION_PREFIX to name the preferences file shared by setStatus
     * and getStatus.
     */
    private static final String PLAYLIST_STATUS_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PLAYLIST_STATUS_PREFERENCE = "STATUS";
        
  	public Audio414899_PlaylistManager() 
		{ super("Audio414899_PlaylistManager"); }
  	
  	@Override
  	public void onCreate()
  	{
  		super.onCreate();
  		
  		broadcastManager = LocalBroadcastManager.getInstance(
  			this
    	);
  	}
  	
  	/**
  	 * Builds an explicit LOAD intent aimed at this service class, carrying the filename.
  	 */
  	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
        	ACTION_LOAD,
        	null, 
        	context, 
        	Audio414899_PlaylistManager.class
        );
  		
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; the one-day default only
        // applies when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  		
        return intent;
	}
  	
  	@Override
  	public void onDestroy()
  	{
  		// The loader is marked cancelled only when status is not SAVING, so a save in progress is
  		// never stopped here.
  		if (status != PlaylistStatus.SAVING &&
			loader != null && 
			(loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // request stop
		
  		if (expander != null && (expander.isExpanding() || expander.isBuilding()))
  			expander.cancel(); // request stop
        
        super.onDestroy();
  	}
  	
  	@Override
  	public int onStartCommand(Intent intent, int flags, int startId)
	{
  		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
  		// after another and would reach the cancel only after the current work had finished; the
  		// intent still goes to super and is queued, which is why onHandleIntent has an empty
  		// CANCEL branch.
  		if (intent != null && 
  			ACTION_CANCEL.equals(intent.getAction()))
  		{
  			cancelled = true;
  			if (loader != null)
  				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // request stop
  			if (expander != null)
  				expander.cancel(); // request stop
  			stopSelf();
  		}
  		
	    return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null) 
	    {
	      final String action = intent.getAction();
	      if (ACTION_LOAD.equals(action)) 
	      {
	    	  	setStatus(PlaylistStatus.LOADING);
	    	  	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	  	// When the extra is absent, the limit defaults to one day (86,400,000 ms).
	    	  	final long maxAge = intent.getLongExtra(
	    	  		EXTRA_MAX_AGE_MILLISECS, 
	    	  		DateUtils.DAY_IN_MILLIS
	    	  	);
	    	  	// A null or empty filename ends the load with ERROR_LOADING before any file
	    	  	// access.
	    	  	if (filename == null || "".equals(filename))
	    	  	{
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		    	  	// send error broadcast
		        	broadcastError(filename, null);
	    	  	}
	    	  	else
	    	  	{
	    	  		Playlist playlist = loadPlaylist(filename, maxAge);
                                                
	    	  		// don't bother with broadcast of loaded playlist if cancelled
	    	  		if (!cancelled && 
	    	  			(loader == null || !loader.isCancelled()) && 
	    	  			(expander == null || !expander.isCancelled()))
	    	  		{
		                // A null playlist here covers stale, not-found and failed loads; the
		                // not-loaded broadcast carries the status that loadPlaylist recorded, so
		                // receivers can tell these cases apart.
		                if (playlist != null)
		                {
		                	// send loaded broadcast
		                	if (playlist != null)
		                		broadcastPlaylistLoaded(filename, playlist);
		                }
		                else
		                {
		                	// if unloaded, send not loaded broadcast
		                	broadcastPlaylistNotLoaded(filename);
		                }
	    	  		}
	    	  		else
	    	  		{
	                	// A playlist loaded before the cancel is dropped: it is not broadcast and
	                	// does not become currentPlaylist, and FRESH is overwritten.
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	  			// send cancelled load broadcast
	                	broadcastError(filename, null);
	    	  		}
	    	  	}
	      }
	      else if (ACTION_EXPAND.equals(action)) 
          {
        	  setStatus(PlaylistStatus.EXPANDING);
        	  Playlist playlist = null;
        	  // Local copy of the static field, so a setCurrentPlaylist call made during expansion
        	  // cannot switch playlists partway through.
        	  final Playlist current = currentPlaylist;
        	  if (current != null)
        	  {
            	  final String currentId = current.id;
                  
        		  // All four array ids must be supplied; an absent extra gives 0, and
        		  // getStringArray(0) throws Resources.NotFoundException.
        		  final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
              	  final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	  final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	  final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	  	
            	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	  // An empty filename turns saving off; a null filename falls through to the
            	  // extra, and if that is true, savePlaylist rejects the null name with
            	  // ERROR_SAVING.
            	  final boolean save = (filename != null && 
            		"".equals(filename)) ? false :
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
            	  // A cancel that arrived before this point aborts before any resources are read.
            	  if (cancelled)
            	  {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		  	// send cancelled expand broadcast
	                	broadcastError(null, current.id); return;
            	  }
            	  else
            	  {
            		  final Resources resources = (current != null) ? getResources() : null;
                	  if (resources != null)
                	  {
                	  	// A new expander per request, keyed by the current playlist's id and name;
                	  	// storing it in the field lets a cancel or onDestroy reach it.
                	  	expander = new Playlist.PlaylistExpander(
	                		current.id, 
	                		current.name
	                	);
                	  	
                	  	if (expander != null)
                	  	{
                	  		final String[] files = resources.getStringArray(filesResId);
                	  		final String[] titles = resources.getStringArray(titlesResId);
                	  		final String[] descriptions = resources.getStringArray(descriptionsResId);
                	  		final String[] trackTypes = resources.getStringArray(trackTypesResId);
                      
                	  		// Playlist-level metadata is copied so the built playlist keeps the
                	  		// creator, info, annotation, image and owner name of the current one.
                	  		expander.creator = current.creator;
                	  		expander.info = current.info;
                	  		expander.annotation = current.annotation;
                	  		expander.image = current.image;
                	  		expander.ownerName = current.ownerName;
                	  		
		                	// Tracks from the four resource arrays are added, and build() returns
		                	// the new playlist, which becomes currentPlaylist only when it is
		                	// broadcast below.
		                	playlist = expander.addTracks(
		                			files, 
		                			titles, 
		                			descriptions,
		                			trackTypes
		                		).build(); 
                	  	}
                	  }
            	  }
                  
                  	// don't bother with broadcast of expanded playlist if cancelled
                  	if (expander != null && expander.isCancelled())
                  	{
                      	// Because this reads the expander field, it also catches a cancel that
                      	// arrived during addTracks or build.
                      	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		  	// send cancelled expand broadcast
	                	broadcastError(null, currentId);
                  	}
                  	else
                  	{
		                if (playlist != null)
		                {
		                	setStatus(PlaylistStatus.EXPANDED);
		                	// AudioService is notified and the broadcast is sent before any save,
		                	// so a failed save still leaves the expansion in place.
		                	AudioService.playlistExpanded(current);
		                	// send expanded broadcast
		                	broadcastPlaylistExpanded(playlist);
		                	
		                	// The save reuses the filename extra and moves status on from EXPANDED
		                	// to SAVING and then to SAVED or ERROR_SAVING.
		                	if (save)
		                		savePlaylist(playlist, filename);
		                }
		                else
		                {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	// if unexpanded, send error broadcast
		                	broadcastError(null, currentId);
		                }
                  	}
            	}
        	  	else 
        	  	{
                  	// No playlist has been loaded or set, so there is nothing to expand; the error
                  	// broadcast carries neither a filename nor an id.
                  	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		// error broadcast
		        	broadcastError(null, null);
        	  	}
          }
	      else if (ACTION_SAVE.equals(action)) 
          {
        	  // Saves currentPlaylist as it stands now; a null playlist or a missing filename
        	  // makes savePlaylist report ERROR_SAVING.
        	  setStatus(PlaylistStatus.SAVING);
              
        	  savePlaylist(
        		  currentPlaylist,
			      intent.getStringExtra(EXTRA_FILENAME)
        	  );
          }
	      else if (ACTION_CANCEL.equals(action))
	      {
	    	  // cancellation is handled in onStartCommand
	      }
	    }
	}
	
	/**
	 * Loads the named file with a new loader and returns the playlist only when it loaded and is
	 * fresh enough; any other outcome returns null, and every case except a plain cancellation
	 * records its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from the start of the load
				// and not from after the file I/O.
				final long time = System.currentTimeMillis();
				loader.load(
					this, 
				    filename
				);
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with maxAge at one day and a file saved 30 hours ago, age is about
				// 108,000,000 ms, which exceeds 86,400,000, so the result is STALE; a future
				// savedTimeMillis gives a negative age and also counts as stale; a maxAge of 0 or
				// less skips this check.
				final long age = time - loader.savedTimeMillis;
				if (maxAge > 0 && (age < 0 || age > maxAge))
	              // playlist too old or too new
		          setStatus(PlaylistStatus.STALE);
				else
				{
					// Only a fresh playlist is built and passed to AudioService; currentPlaylist
					// is set later by the loaded broadcast, not here.
					playlist = loader.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            AudioService.playlistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass of it, so a missing file is
				// reported as NOT_FOUND and not as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a loader that wraps it; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
  	  	if (playlist != null && filename != null && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field, so a cancel or onDestroy now targets this save.
    		loader = new Playlist.PlaylistLoader(playlist);
   			if (loader == null)
   				return;
			try {
				loader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	        	// send saved broadcast
	        	broadcastPlaylistSaved(filename);
	        	// Returning here makes the shared failure path below run only when the guard fails
	        	// or save throws.
	        	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
  	  	setStatus(PlaylistStatus.ERROR_SAVING);
  	  	// send error broadcast
  	  	broadcastError(filename, null);
	}
	
	/**
	 * Stores the status both in the field for this instance and in shared preferences, so other
	 * components can read it through getStatus without a reference to the service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
        
		SharedPreferences prefs = getSharedPreferences(
        	PLAYLIST_STATUS_PREFERENCES, 
	        Context.MODE_PRIVATE
	    );
        
		if (prefs != null)
		{
			SharedPreferences.Editor prefEd = prefs.edit();
			if (prefEd != null)
			{
				prefEd.putString(PLAYLIST_STATUS_PREFERENCE, status.name());
				// commit writes synchronously, so the value is persisted before setStatus returns
				// and the worker moves on.
				prefEd.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences pref = 
			context.getSharedPreferences(PLAYLIST_STATUS_PREFERENCES, Context.MODE_PRIVATE);
    	
		return (pref != null && pref.contains(PLAYLIST_STATUS_PREFERENCE)) ? 
			PlaylistStatus.valueOf(pref.getString(PLAYLIST_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name())) :
			defaultStatus;
	} 
	
	/**
	 * These helpers read only the persisted status, so they work from any ContextWrapper, whether
	 * or not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{ 
		final PlaylistStatus status = Audio414899_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
    	{ return Audio414899_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(ContextWrapper context)
	{ 
		final PlaylistStatus status = Audio414899_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Makes the loaded playlist the shared currentPlaylist before sending, so receivers that call
	 * getCurrentPlaylist see it; playlist must be non-null because its id is read.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
	    final Intent intent = new Intent(
	    );
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    currentPlaylist = playlist;
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    
	    broadcastManager.sendBroadcast(
	    	intent
	    );  	
	}
	
	/**
	 * Carries only the filename and the status recorded by loadPlaylist, with no playlist id.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
	    final Intent intent = new Intent(
	    );
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
	    
	    broadcastManager.sendBroadcast(
	    	intent
	    );    	
	}
	
	/**
	 * A null playlist sends nothing; otherwise the playlist becomes current and only its id is
	 * broadcast.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
	    final Intent intent = new Intent(
	    );
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (playlist != null)
	    {
	    	currentPlaylist = playlist;
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcastManager.sendBroadcast(
	    			intent
	    	);
	    }
	}

	private void broadcastPlaylistSaved(String filename)
	{
	    final Intent intent = new Intent(
	    );
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    
	    broadcastManager.sendBroadcast(
	    	intent
	    );
	}

	/**
	 * The status extra is whatever setStatus stored last, for example CANCELLED_LOADING or
	 * ERROR_SAVING; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
	    final Intent intent = new Intent(
	    );
	    intent.setAction(ACTION_BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    
	    broadcastManager.sendBroadcast(
	    	intent
	    );
	}
	
	/**
	 * Static accessors for the shared playlist; setCurrentPlaylist lets a caller supply the
	 * playlist for EXPAND or SAVE without a LOAD.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Exposes the action prefix, which without its trailing dot also names the status preferences
	 * file.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
