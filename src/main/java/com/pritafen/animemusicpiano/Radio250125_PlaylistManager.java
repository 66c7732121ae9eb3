/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action name after getActionPrefix: LOAD reads a file through a PlaylistLoader, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist. Every status change goes through setStatus, which keeps it in a volatile field
 * and commits it to private SharedPreferences so the static readStatus helpers can query it from
 * any context. CANCEL is acted on in onStartCommand on the main thread, where it can reach work
 * already running.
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

public class Radio250125_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy and onStartCommand touch it on the main thread while
	 * onHandleIntent replaces it on the worker thread; it holds the loader of the latest load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; set after a successful load or expansion and
	 * read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never reset, so every later intent handled by the same
	 * instance sees it.
	 */
	private volatile boolean cancelled;

	public Radio250125_PlaylistManager() {
		super("Radio250125_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so this load accepts a file of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio250125_PlaylistManager.class);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opens and is fresh enough, and sets a status for
	 * every outcome, so callers learn the reason for null from status. Example: with a limit of
	 * 86400000 ms and a file stamped 90000000 ms ago, the age exceeds the limit and STALE is set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			long currentTimeMillis = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = currentTimeMillis - loader.timestamp;
			// A non-positive limit accepts any age; otherwise a negative age, from a timestamp
			// later than now, also counts as stale.
			if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent checks for
				// cancellation, stores it as current or broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			setStatus(PlaylistStatus.STALE);
			return null;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preference file name is the action prefix without its trailing dot; saveStatus must
		// use the same name for status to be seen.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
			return playlistStatus;
		}
		// valueOf throws IllegalArgumentException if the stored name matches no enum constant.
		return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	public static String getActionPrefix() {
		return "com.pritafen.animemusicpiano.Radio250125.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails before anything is written, and the error broadcast carries
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader means a CANCEL during the save reaches this save loader, not the
		// earlier load one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcast extras within this instance; the preference copy feeds readStatus
	 * from other components.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(key, playlistStatus.name());
				// commit writes synchronously, so the status is stored before the worker goes on.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so callers set the failing status first.
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The persisted value keeps the last status set, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it is set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active load is flagged cancelled on destroy, but not while status is SAVING, so a
		// save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME");
				// Intents from createLoadIntent carry 0, so the one-day default applies only to
				// LOAD intents built without this extra.
				long maxAgeMillisecs = intent.getLongExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over the result: a playlist already loaded and passed to
				// AudioService is still reported as CANCELLED_LOADING and not stored as current.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is what loadPlaylist set, such as NOT_FOUND or STALE, so
					// receivers can tell why nothing loaded.
					notLoadedIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so a receiver calling getCurrentPlaylist sees the new
					// playlist.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// the static field is replaced once the expanded playlist is broadcast, so work on a local copy
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist;
				Resources resources;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// A missing id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME");
					// Needs the flag and a filename other than empty; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					expandedPlaylist = null;
					// A CANCEL received earlier by this instance stops expansion before any
					// resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// Playlist-level settings are copied from the source, so only the
								// track list differs.
								builder.ownerName = sourcePlaylist.ownerName;
								builder.source = sourcePlaylist.source;
								builder.shuffleMode = sourcePlaylist.shuffleMode;
								builder.repeatMode = sourcePlaylist.repeatMode;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel arriving during the build is checked after it and discards the
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it becomes current
						// and is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Save status follows EXPANDED, so the final persisted status becomes
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				// Reached only when there is no current playlist to expand, since every path above
				// returns.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled; a null one fails
				// with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread, so it reaches a task in progress on the worker thread
			// through the volatile fields.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, so onDestroy also runs and repeats the cancellation
				// checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
