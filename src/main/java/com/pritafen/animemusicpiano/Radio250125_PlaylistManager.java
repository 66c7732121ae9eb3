package com.pritafen.animemusicpiano;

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
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each result as a local broadcast. Status is also written to shared preferences
 * so other components can query it.
 */
public class Radio250125_PlaylistManager extends IntentService {
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so that activities and AudioService can read the current playlist without binding. It
	 * is only replaced after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public Radio250125_PlaylistManager() {
		super("Radio250125_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String str) {
		Intent intent = new Intent(new StringBuilder().append(getActionPrefix()).append("action.LOAD").toString(), null, context, Radio250125_PlaylistManager.class);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", str);
		// A maximum age of 0 makes loadPlaylist accept the file however old it is. The default
		// used when the extra is absent is 86400000 ms, one day.
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String str, long j) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		// The loader is stored in a field before reading so that onStartCommand and onDestroy can
		// mark it cancelled mid-read.
		if (loader == null) {
			return null;
		}
		try {
			long currentTimeMillis = System.currentTimeMillis();
			loader.open(this, str);
			if (loader.isCancelled() || loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Age of the stored file, for example now 1000 minus timestamp 400 gives 600. A
			// negative age means the timestamp is in the future, and it only passes when there is
			// no age limit.
			long longValue = currentTimeMillis - loader.timestamp;
			if (j <= 0 || (longValue >= 0 && longValue <= j)) {
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			// A stale file is reported through status alone, and the caller then broadcasts
			// PLAYLIST_NOT_LOADED carrying STALE.
			setStatus(PlaylistStatus.STALE);
			return null;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e2) {
			e2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot. It must match
		// the name used in saveStatus.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
			return playlistStatus;
		}
		// valueOf throws if the stored string is not a current PlaylistStatus name, for example
		// after a constant has been renamed.
		return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	public static String getActionPrefix() {
		return "com.pritafen.animemusicpiano.Radio250125.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String str) {
		// A missing or empty file name is reported as a saving error rather than attempting a
		// write.
		if (playlist == null || str == null || "".equals(str)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(str, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, str);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(str);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(str, null);
		}
	}

	/**
	 * Every status change is kept in memory and also committed synchronously, so the static is*
	 * queries see it at once.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}

	private void broadcastPlaylistSaved(String str) {
		Intent intent = new Intent();
		intent.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.PLAYLIST_SAVED").toString());
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", str);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String str, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(str, playlistStatus.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String str, String str2) {
		Intent intent = new Intent();
		intent.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.ERROR").toString());
		intent.addCategory("android.intent.category.DEFAULT");
		// The error broadcast carries the status in effect when it is sent, so setStatus must run
		// before broadcastError.
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS", status.name());
		if (str != null) {
			intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", str);
		}
		if (str2 != null) {
			intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", str2);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy, which prevents a half-written playlist
		// file.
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
			String actionPrefix;
			if ((new StringBuilder().append(getActionPrefix()).append("action.LOAD").toString()).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				actionPrefix = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME");
				// The default here differs from the 0 set in createLoadIntent. Only intents built
				// elsewhere get the one-day limit.
				long longExtra = intent.getLongExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (actionPrefix == null || "".equals(actionPrefix)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(actionPrefix, null);
					return;
				}
				Playlist loadPlaylist2 = loadPlaylist(actionPrefix, longExtra);
				// Cancellation is checked first because a cancelled read also returns null.
				// Without this check, a cancel would be reported as PLAYLIST_NOT_LOADED.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(actionPrefix, null);
				} else if (loadPlaylist2 == null) {
					Intent intent2 = new Intent();
					intent2.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.PLAYLIST_NOT_LOADED").toString());
					intent2.addCategory("android.intent.category.DEFAULT");
					intent2.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", actionPrefix);
					broadcastManager.sendBroadcast(intent2);
				} else if (loadPlaylist2 != null) {
					Intent intent3 = new Intent();
					intent3.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.PLAYLIST_LOADED").toString());
					intent3.addCategory("android.intent.category.DEFAULT");
					// The static field is set before the broadcast so that receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = loadPlaylist2;
					intent3.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", actionPrefix);
					intent3.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist2.id);
					broadcastManager.sendBroadcast(intent3);
				}
			} else if ((new StringBuilder().append(getActionPrefix()).append("action.EXPAND").toString()).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// the static field is replaced once the expanded playlist is broadcast, so work on a local copy
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist;
				Resources resources;
				if (sourcePlaylist != null) {
					actionPrefix = sourcePlaylist.id;
					// A resource ID of 0 is invalid, so getStringArray throws
					// Resources.NotFoundException when an extra is missing.
					int intExtra = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", 0);
					int intExtra2 = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", 0);
					int intExtra3 = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int intExtra4 = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String stringExtra = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME");
					// Saving requires a non-empty file name as well as the flag. A null name still
					// passes here and is rejected later in savePlaylist.
					boolean booleanExtra = !"".equals(stringExtra) && intent.getBooleanExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] stringArray = resources.getStringArray(intExtra);
								String[] stringArray2 = resources.getStringArray(intExtra2);
								String[] stringArray3 = resources.getStringArray(intExtra3);
								String[] stringArray4 = resources.getStringArray(intExtra4);
								Playlist.PlaylistBuilder builder = expander;
								builder.ownerName = sourcePlaylist.ownerName;
								builder.source = sourcePlaylist.source;
								builder.shuffleMode = sourcePlaylist.shuffleMode;
								builder.repeatMode = sourcePlaylist.repeatMode;
								expandedPlaylist = builder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
							}
						}
					}
					// The expander may have been cancelled from the main thread during build, even
					// when a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, actionPrefix);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intent4 = new Intent();
							intent4.setAction(new StringBuilder().append(getActionPrefix()).append("broadcast.PLAYLIST_EXPANDED").toString());
							intent4.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expandedPlaylist;
							intent4.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent4);
						}
						if (booleanExtra) {
							savePlaylist(expandedPlaylist, stringExtra);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, actionPrefix);
						return;
					}
				}
				// This point is reached only when there was no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ((new StringBuilder().append(getActionPrefix()).append("action.SAVE").toString()).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME"));
			} else if ((new StringBuilder().append(getActionPrefix()).append("action.CANCEL").toString()).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int i2) {
		if (intent != null) {
			String action = intent.getAction();
			// This is handled here on the main thread because the worker thread may still be busy
			// with an earlier intent. Queued intents are discarded once stopSelf takes effect.
			if ((new StringBuilder().append(getActionPrefix()).append("action.CANCEL").toString()).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, i, i2);
	}
}
