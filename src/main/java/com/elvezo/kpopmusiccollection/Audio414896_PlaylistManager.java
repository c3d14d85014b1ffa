/*
 * Background service that loads, expands and saves the app's playlist, one request at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. Each step is
 * kept both in the volatile status field and, through setStatus, in private shared preferences, so
 * the static status helpers can answer from any context without binding. The loaded or expanded
 * playlist sits in a static field read through getCurrentPlaylist, and SAVE writes whatever that
 * field holds. A CANCEL intent is acted on in onStartCommand on the main thread by flagging the
 * running loader or expander and stopping the service.
 */
package com.elvezo.kpopmusiccollection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414896_PlaylistManager extends IntentService {

	// constants:
	private static final String ACTION_PREFIX = "com.elvezo.kpopmusiccollection.";

	/**
	 * Name of the private preferences file that holds the last status name, so the value outlives
	 * this service instance.
	 */
	private static final String STATE_PREFERENCES = ACTION_PREFIX + "Audio414896.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD =
			ACTION_PREFIX + "Audio414896.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "Audio414896.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE =
			ACTION_PREFIX + "Audio414896.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "Audio414896.PlaylistManager.action.CANCEL";

	/**
	 * These broadcast actions are private, but getActionPrefix exposes the prefix they share.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "Audio414896.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "Audio414896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "Audio414896.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "Audio414896.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR =
			ACTION_PREFIX + "Audio414896.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			ACTION_PREFIX + "PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID =
			ACTION_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			ACTION_PREFIX + "PlaylistManager.extra.STATUS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			ACTION_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID =
			ACTION_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			ACTION_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			ACTION_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			ACTION_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			ACTION_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Applies when a LOAD intent has no max-age extra; createLoadIntent always sets 0, which turns
	 * the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day

	// instance variables:
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset in this class, so any LOAD or EXPAND this instance
	 * handles afterwards reports cancellation.
	 */
	private volatile boolean cancelled;

	// static:
	private static Playlist currentPlaylist;

	// static methods:
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the common prefix of the broadcast actions, trailing dot included.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "Audio414896.PlaylistManager.";
	}

	/**
	 * The playlist is held statically, so it outlives the service between requests; it is set by a
	 * successful LOAD or EXPAND and by setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The 0 max age disables the staleness test in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio414896_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
		return intent;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * holding a context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// constructors:
	public Audio414896_PlaylistManager() {
		super("Audio414896_PlaylistManager");
	}

	// private methods:
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null on cancellation, failure, staleness or a missing file; every one of these
		// except cancellation sets its own status, and only success sets FRESH and notifies
		// AudioService.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return playlist;
		}

		PlaylistStatus errorStatus;
		try {
			// The time is taken before loading, so the age is measured from when the request
			// began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) {
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long playlistAgeMillisecs = now - loader.savedTimeMillis;
			// A negative age, meaning a saved time in the future, also counts as stale; with a
			// one-day limit of 86,400,000 ms, a file saved 90,000,000 ms before now is STALE and
			// null is returned.
			if(maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
			return playlist;
		}
		catch(FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get NOT_FOUND.
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch(IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null name is reported as ERROR_SAVING with an error
		// broadcast; a successful save broadcasts PLAYLIST_SAVED with the file name.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a cancel that arrives during the save targets this
		// saver, whereas onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first, then the name is written with the synchronous commit, so the
		// stored value is on disk before any following broadcast.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is always included so receivers can tell which stage failed; the
		// filename and id are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// overridden methods:
	@Override public void onCreate() {
		super.onCreate();
		// Created in onCreate, which runs before any request is handled, because every broadcast
		// goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while an active load, expansion or build is
		// cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isExpanding() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename check, so a rejected request passes through
			// LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a playlist older than one day is treated as stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if(playlistFile == null || "".equals(playlistFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}

			Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);

			// Checked after loading, so a cancel raised on the main thread during the load is
			// reported as CANCELLED_LOADING instead of as a result.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
				return;
			}

			if(playlist != null) {
				if(playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before broadcasting, so receivers can already read it
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from the playlist left by an earlier LOAD or EXPAND; if there is
			// none, ERROR_EXPANDING is broadcast without an id.
			Playlist playlist = currentPlaylist;

			if(playlist != null) {

				String playlistId = playlist.id;

				// Each id defaults to 0, which names no resource, so getStringArray would throw
				// Resources.NotFoundException unless all four extras are supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is skipped for an empty file name, but a missing name still lets the flag
				// through, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(playlistFile)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id); return;
				}
				else if(playlist != null) {
					Resources resources = getResources();
					if(resources != null) {

						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The metadata is copied from the current playlist so that the
							// expanded one keeps its creator, info, annotation, image and owner
							// name.
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expander.ownerName = playlist.ownerName;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during addTracks or build takes precedence over any result.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(playlist);

					if(newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before any save, so later SAVE
						// requests write the expanded list.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if(saveAfterExpanding) {

						// Runs on the same worker thread, so the EXPANDED broadcast always comes
						// before SAVED or the save error.
						savePlaylist(newPlaylist, playlistFile);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

		}
		else if(ACTION_SAVE.equals(action)) {
			// SAVE writes whatever currentPlaylist holds at this moment; if nothing has been
			// loaded, that is null and the result is ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;

			savePlaylist(playlist, playlistFile);
			return;
		}
		else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {
			// CANCEL is handled here on the main thread because requests in onHandleIntent queue
			// behind the running one, so the live loader and expander are flagged directly.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id asks the service to stop even while other requests
				// are still queued.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId); // might call onHandleIntent
	}

}
