/*
 * Accepts load, expand, save and cancel requests as intents. onStartCommand sees each request
 * first on the main thread, where a cancel raises the volatile cancelled flag and marks the active
 * loader and builder cancelled. onHandleIntent then works through the other requests one by one on
 * the worker thread. A load reads a file through Playlist.PlaylistLoader and, if it is fresh
 * enough, stores it in the static currentPlaylist; expand and save both start from that shared
 * playlist, and expand can replace it and go on to a save. Every step passes through setStatus, so
 * each broadcast must come after the status it reports.
 */
package com.pritafen.animemusicpiano;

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
 * Background service that loads, expands and saves the current playlist, one intent at a time,
 * reporting each outcome by local broadcast and mirroring its status into shared preferences so
 * other components can read it with readStatus.
 */
public class Radio250127_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names hang off this prefix, which getActionPrefix exposes to callers;
	 * extras use the separate EXTRA_PREFIX.
	 */
	private static final String	ACTION_PREFIX			= "com.pritafen.animemusicpiano.Radio250127.PlaylistManager.";
	
	private static final String	EXTRA_PREFIX			= "com.pritafen.animemusicpiano.PlaylistManager.";
	
	public static final String	ACTION_LOAD_PLAYLIST	= ACTION_PREFIX + "action.LOAD";
	
	public static final String	ACTION_SAVE_PLAYLIST	= ACTION_PREFIX + "action.SAVE";
	
	public static final String	ACTION_EXPAND_PLAYLIST	= ACTION_PREFIX + "action.EXPAND";
	
	public static final String	ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";
	
	
	public static final String	BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX +
																		"broadcast.PLAYLIST_LOADED";
																		
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX +
																		"broadcast.PLAYLIST_NOT_LOADED";
																		
	public static final String	BROADCAST_PLAYLIST_SAVED	= ACTION_PREFIX +
																	"broadcast.PLAYLIST_SAVED";																

	public static final String	BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX +
																		"broadcast.PLAYLIST_EXPANDED";

	public static final String	BROADCAST_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String	EXTRA_FILENAME			= EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Maximum age in milliseconds for a load; 0 turns the age check off, and an absent extra means
	 * one day.
	 */
	public static final String	EXTRA_MAX_AGE			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String	EXTRA_STATUS			= EXTRA_PREFIX + "extra.STATUS";
	
	public static final String	EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String	EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	public static final String	EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX +
																		"extra.DESCRIPTIONS_RES_ID";
																		
	public static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX +
																									"extra.TRACK_TYPES_RES_ID";

	/**
	 * When true, an expand goes on to save the result under EXTRA_FILENAME.
	 */
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX +
																	"extra.SAVE_AFTER_EXPANDING";
																	
	
	/**
	 * Name of the private preferences file that saveStatus writes and readStatus reads; only
	 * PROPERTY_PLAYLIST_STATUS is stored in it.
	 */
	public static final String	PLAYLIST_MANAGER_APP_PREFS		= "com.pritafen.animemusicpiano.Radio250127.PlaylistManager";
	
	public static final String	PROPERTY_PLAYLIST_STATUS	= "STATUS";
	
	private LocalBroadcastManager	broadcastManager;
	
	/**
	 * Set on the worker thread by loadPlaylist and savePlaylist, and read on the main thread by
	 * onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	
	/**
	 * Set on the worker thread during an expand, and cancelled from the main thread by
	 * onStartCommand or onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder	expander;
	
	/**
	 * Last status set; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	
	/**
	 * Raised by a cancel request and never cleared, so a later load on this instance still reads
	 * the file but then reports CANCELLED_LOADING, and a later expand with a current playlist
	 * reports CANCELLED_EXPANDING.
	 */
	private volatile boolean		cancelled;
	
	/**
	 * Static, so the playlist outlives each service instance; load and expand set it on success,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio250127_PlaylistManager() {
		super("Radio250127_PlaylistManager");
	}
	
	
	// ///////////////////////////////////////////////////////////////////////
	// INTERNAL OPERATIONS
	// ///////////////////////////////////////////////////////////////////////
	
	static Intent createLoadIntent(Context ctxt, String filename) {
		// Builds a load request with max age 0, so the file is accepted however old it is.
		Intent intent = //
				new Intent(ACTION_LOAD_PLAYLIST, null, ctxt, Radio250127_PlaylistManager.class); //
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) { // maxAge=0->don't care
		long now, age = 0L;
		Playlist playlist = null;
		// Kept in the field so a cancel from onStartCommand can mark this loader while open runs.
		loader = new Playlist.PlaylistLoader();
		if ( null != loader ) {
			try {
				// Taken before open, so the time spent reading does not count toward the age.
				now = System.currentTimeMillis();
				loader.open(this, filename);
				if ( loader.isCancelled() || loader.isFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
					
				} else {
					age = now - loader.timestamp;
					// Example: with maxAge one day (86,400,000 ms) and a file stamped 25 hours
					// earlier, age is 90,000,000, above maxAge, so status becomes STALE and null
					// is returned; a timestamp later than now gives a negative age and is also
					// stale.
					if ( (0L < maxAge) &&  // Only check maxAge if maxAge>0
							((0L > age) || (maxAge < age)) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch yields a playlist; every other path returns null and
						// leaves the reason in status, which onHandleIntent forwards in the
						// not-loaded broadcast.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch ( FileNotFoundException fnfe ) {
				// A missing file is reported as NOT_FOUND, distinct from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus in any instance; an absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( //
				PLAYLIST_MANAGER_APP_PREFS, MODE_PRIVATE); //
		if ( null != prefs ) {
			if ( prefs.contains(PROPERTY_PLAYLIST_STATUS) ) { //
				status = PlaylistStatus //
						.valueOf(prefs.getString( //
								PROPERTY_PLAYLIST_STATUS, //
								PlaylistStatus.UNKNOWN.name())); //
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expansion counts as saving because an expand request with EXTRA_SAVE_AFTER_EXPANDING ends in
	 * savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// ///////////////////////////////////////////////////////////////////////
	// INTENT SERVICE CONTRACT
	// ///////////////////////////////////////////////////////////////////////
	
	/**
	 * Intents will be handled on background thread and serially one at a time.
	 * 
	 * <p>
	 * Runs autonomously until task is complete or service is cancelled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		Resources res;
		String filename, playlistId;
		boolean saveAfterExpanding;
		long maxAgeMillis;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD_PLAYLIST.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A request without EXTRA_MAX_AGE gets a one-day limit; createLoadIntent passes 0
				// to skip the check.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if ( (null != filename) && !"".equals(filename) ) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The load result is dropped if a cancel arrived: the loader and builder flags
					// catch a cancel aimed at the request in progress, and the cancelled field
					// catches one from any earlier point.
					if ( cancelled || //
							((null != loader) && loader.isCancelled()) || //
							((null != expander) && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if ( null == playlist ) {
						
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, telling receivers why
						// no playlist came back.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
		
					} else {
						
						Intent loadedIntent;
						if ( null != playlist ) {
							loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before receivers hear of it, so
							// they can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ( ACTION_EXPAND_PLAYLIST.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist; without one there is nothing to
				// expand.
				playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				 
				playlistId = playlist.id;
				// Each string-array resource id defaults to 0 when missing, so callers must supply
				// all four.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a missing one still reaches savePlaylist,
				// which reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
					
				} else if ( null != playlist ) {
					res = getResources();
					if ( null != res ) {
						// The builder starts from the id and name only; the old playlist's tracks
						// are not passed to it.
						this.expander = new Playlist.PlaylistBuilder(playlist.id, //
								playlist.name);
						if ( null != expander ) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder playlistExpander = this.expander;
							playlistExpander.ownerName = playlist.ownerName;
							playlistExpander.source = playlist.source;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlist = playlistExpander.addTracks(files, //
									titles, //
									descriptions, //
									trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// A cancel from onStartCommand can arrive while the builder runs on this thread,
				// so the result is dropped if the builder was cancelled.
				if ( (null != expander) && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if ( null != playlist ) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expanded playlist before the broadcast and before
					// any save.
					AudioService.onPlaylistExpanded(playlist);
					
					Intent expandedIntent;
					if ( null != playlist ) {
						expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// The save reuses the same playlist and reports its own SAVED or ERROR_SAVING
					// status and broadcast.
					if ( saveAfterExpanding ) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if ( ACTION_SAVE_PLAYLIST.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist turns a missing playlist or
				// filename into ERROR_SAVING.
				playlist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if ( ACTION_CANCEL.equals(action) ) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// Example: a null playlist, a null filename or "" each skip the write and go straight to
		// ERROR_SAVING with an error broadcast.
		error = ((null == playlist) || (null == filename) || "".equals(filename));
		if ( !error ) {
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader wraps the playlist for writing and replaces the field, so onDestroy
			// sees it while the save runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( null != loader ) {
				try {
					loader.save(this, filename);
				} catch ( IOException e ) {
					error = true;
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if ( error ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is committed synchronously so readStatus in other components sees it
		// at once.
		saveStatus(PROPERTY_PLAYLIST_STATUS, this.status);
	}
					
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_APP_PREFS, MODE_PRIVATE);
		if ( null != prefs ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( null != editor ) {
				// Stored as the enum name so readStatus can turn it back with valueOf.
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read here, so callers set the failing status before calling.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if ( null != filename ) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( null != playlistId ) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}	
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	
	
	// ///////////////////////////////////////////////////////////////////////
	// SERVICE LIFECYCLE
	// ///////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Called when the service shuts down.
		if ( !(status == PlaylistStatus.SAVING) ) {
			// A save in progress is left to finish; otherwise a loader that is loading or saving
			// is marked cancelled.
			if ( (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving()) ) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// A pending or running builder is cancelled so the worker drops its result.
		if ( (this.expander != null) && (this.expander.isPending() || this.expander.isRunning()) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called for each start request; a cancel request takes effect immediately.
		if (intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				// onStartCommand runs on the main thread, so these flags reach the worker while it
				// is still busy with an earlier intent.
				this.cancelled = true;
				if ( this.loader != null ) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( this.expander != null ) {
					this.expander.cancel();
				}
				// The service is asked to stop; the cancel intent is still passed to super, and
				// onHandleIntent does nothing with it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
