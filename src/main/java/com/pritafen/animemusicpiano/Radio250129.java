/*
 * Runs a radio-style playlist screen. It gets its tracks either by asking the
 * Radio250129_PlaylistManager service to load or expand a saved JSON playlist, or by building them
 * directly from resource arrays, and shows them in a RecyclerView through PlaylistAdapter.
 * Playback goes through a bound AudioService, which receives the playlist and start intents
 * carrying a track index. A bound AudioCacheService handles downloads, and a CacheSyncTask brings
 * its records in line with files on disk. Results come back as local broadcasts to four receivers
 * that are registered in onStart and removed in onStop. Shuffle and repeat modes persist in shared
 * preferences, the list position in activity preferences, and the track-info dialog fields in the
 * saved instance state.
 */
package com.pritafen.animemusicpiano;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both adapter callbacks, which is why
 * refreshPlaylistView passes this activity three times when it builds the PlaylistAdapter. Play,
 * pause and stop go to AudioService as start intents whose action strings come from the bound
 * service, so those controls do nothing until playerConnection has delivered audioService.
 */
public class Radio250129 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Resource id of the app name, -1 until onCreate looks it up through AppLabels. When no track
	 * text can be produced, the share actions fall back to a listening-to message built from this
	 * label.
	 */
	int appNameId = -1;
	private static boolean firstLaunch = true;

	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called from onStart or playTrack. Checking both keeps a second bind from
	 * being issued while one is pending. onStop unbinds only when bindRequested is set and then
	 * resets both, so the next onStart binds afresh.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Holds the return value of bindService from onStart, so it is true as soon as the bind is
	 * accepted, before onServiceConnected runs. onStop unbinds only when it is set.
	 */
	private boolean cacheServiceBound;
	private CacheBinding cacheBinding;

	/**
	 * Text shown in the track info dialog, dialog 2. showTrackInfo, TrackInfoLoadCallback and
	 * EmptyTrackInfoRunnable fill these fields and onPrepareDialog reads them. onSaveInstanceState
	 * and onCreate carry them across recreation under keys of the same names. A null or empty
	 * field hides that section's heading, divider line and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's ScrollView. It is captured only while the dialog is
	 * showing and reset to 0 for each new lookup. A posted scrollTo applies it when the
	 * description is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being looked up. It must be set before showDialog(3), because
	 * onPrepareDialog reads it to choose the lookup. It is saved as a parcelable so a recreated
	 * activity knows a lookup was under way, and it is cleared when the lookup ends or is
	 * cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
	 * call cancel(true) on it. It is null when no lookup is in flight.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live item's URI by differsFromLastBadHtml. While they are equal,
	 * onPrepareDialog shows empty info instead of starting an HttpMetadataTask. It is written from
	 * MetadataResultListener.onFetchFailed and persisted under the key LastBad7Html; volatile
	 * makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be visible. onPrepareDialog fills the views only when it is
	 * set, and the dialog's OK and cancel listeners clear it. onCreate uses the restored value to
	 * load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated anew each time onCreateDialog builds dialog 2. onPrepareDialog and
	 * onSaveInstanceState find the text and scroll views inside it, and both skip that work while
	 * it is null.
	 */
	private View trackInfoView;

	/**
	 * Looked up lazily with findViewById and null until found. onCreate attaches this activity as
	 * their click listener after the controls stub is inflated, and updatePlayPauseButtons toggles
	 * the visibility of play and pause.
	 */
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;

	/**
	 * Obtained from the service binders in the connection callbacks. audioService is cleared in
	 * onDestroy and audioCacheService in onStop. Uses check for null because clicks, broadcasts
	 * and playlist results can arrive before a connection is made; cache commands fall back to
	 * start intents when audioCacheService is null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Each receiver is created and registered with localBroadcastManager in onStart only while its
	 * field is null, then unregistered and nulled in onStop. That keeps one instance registered
	 * per start-stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * The current playlist
	 */
	private Playlist playlist;
	/**
	 * Whether the track resources need the playlist manager to expand them. In onCreate it decides
	 * between loading the JSON playlist and building from resources, and it also gates the reload
	 * in onRestart and the save in onStop. It survives recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when the activity is created fresh and not from a notification. Whichever of
	 * refreshPlaylistView and onServiceConnected first runs with both a playlist and a service
	 * reads it and clears it, so track 0 is started at most once per launch.
	 */
	private boolean autoPlayOnStart;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Permission request codes that also select the sound type. The same value passes through
	 * setRingtoneWithPermission and requestPermissions and comes back in
	 * onRequestPermissionsResult, which maps 1, 2 and 3 to the ringtone, notification and alarm
	 * types. Context menu groups 1, 2 and 3 pass these same constants.
	 */
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	/**
	 * Sound type and track position of a ringtone action waiting on a dialog, the settings screen
	 * or a permission result; -1 means none. Both are set before any such step and reset to -1 on
	 * every completion, denial or cancel path.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Obtained in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Created when the cache service connects and cancelled in onStop. Cancelling stops the task's
	 * loop early and makes its onPostExecute skip the list refresh.
	 */
	private CacheSyncTask cacheUpdateTask;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu has found it, which requires
	 * needRefreshAction. An animation requested earlier sets progressWhenActionReady instead, and
	 * onCreateOptionsMenu starts the animation once the item appears. Both flags are kept in the
	 * saved instance state.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenActionReady;
	private boolean needRefreshAction;

	/**
	 * Defaults used until applyToolbarColor replaces them with the toolbar theme's colors or the
	 * swatch text color.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;
	private int toolbarAccentColor = 0xDFFFFFFF;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected,
	 * so a disabled action stays refused even if a matching item arrives. shareMenuVisible decides
	 * whether the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * The last text passed to setTrackTitle, kept even while the title view is missing and
	 * restored from the saved state. The Stopped state and the now-playing text handler compare it
	 * with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private boolean timeBlinkVisible = false;
	private Toast toast = null;
	private final Handler handler = new Handler();
	/**
	 * Each tick flips currentTimeView between visible and invisible, so the time blinks while
	 * playback is paused. It starts on the Paused state. It stops on Preparing, Playing and
	 * Stopped and in onStop, and each of those leaves the view visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility((timeBlinkVisible ? View.VISIBLE
								: View.INVISIBLE));
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. refreshPlaylistView or
	 * onServiceConnected uses it and then resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Builds the share text for an item. It takes the title, adds album, artist and year in
	 * parentheses (joined by commas, empty ones left out), adds the URI when the item reports it
	 * shareable, and wraps the result in the listening_to string. With title Song, no album,
	 * artist Band and year 1999, the inner text is Song (Band, 1999). An empty result comes back
	 * as an empty string so callers can substitute the app label.
	 */
	private String buildNowPlayingText(AudioItem item) {
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;
		String title = ""; //$NON-NLS-1$
		String albumText = null;
		String artistText = null;
		String yearText = null;
		String nowPlaying = null;

		// An item with an empty title but a URI falls to the branch below, which shows the URI
		// alone without consulting isUriShareable.
		if (item != null && item.title != null && item.title.length() > 0) {
			title = item.title;
			albumText = item.album;
			artistText = item.artist;
			yearText = item.year;
			if (albumText != null && albumText.length() > 0) {
				hasAlbum = true;
			}
			if (artistText != null && artistText.length() > 0) {
				hasArtist = true;
			}
			if (yearText != null && yearText.length() > 0) {
				hasYear = true;
			}
			// Parentheses appear only when at least one of album, artist or year is present. A
			// title with none of them stays bare, e.g. Song.
			if (hasAlbum || hasArtist || hasYear) {
				nowPlaying = title + " ("; //$NON-NLS-1$
				if (hasAlbum) {
					nowPlaying += albumText;
					if (hasArtist) {
						nowPlaying += ", " + artistText; //$NON-NLS-1$
					}
					if (hasYear) {
						nowPlaying += ", " + yearText; //$NON-NLS-1$
					}
				} else {
					if (hasArtist) {
						nowPlaying += artistText;
						if (hasYear) {
							nowPlaying += ", " + yearText; //$NON-NLS-1$
						}
					} else if (hasYear) {
						nowPlaying += yearText;
					}
				}
				nowPlaying += ")"; //$NON-NLS-1$
				title = nowPlaying;
			}
			if (item.isUriShareable()) {
				if (title.length() > 0) {
					title += " "; //$NON-NLS-1$
				}
				title += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			title = item.uri;
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Second step of the ringtone flow, reached once writing system settings is allowed. It stores
	 * the pending type and track. If external storage can already be written it acts at once;
	 * otherwise it requests the storage permission with requestType as the request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private void setRingtoneWithPermission(int requestType, int trackIndex) {
		// We have permission to change system settings. Next,
		// make sure we have permission to save to the external storage.

		// Save our state for later
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user. After the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The user clicked OK. Request permission.
								int requestType = pendingRingtoneType;
								// The request code comes from pendingRingtoneType, and
								// onRequestPermissionsResult later reads pendingTrackIndex.
								// Neither field may be cleared before the result arrives.
								ActivityCompat.requestPermissions(Radio250129.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										requestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The user clicked cancel. Clear our state.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The user canceled. Clear our state.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				// Dismissing the dialog without pressing a button fires the cancel listener, which
				// clears the pending state the same way the negative button does.
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				// Pass back in the request type to our permission result handler
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// We already have permission to write to external storage
			switch (requestType) {
				// Request codes other than the three constants set nothing, but the pending state
				// below is cleared regardless.
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear our state
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for the JSON playlist with a maximum age in
	 * milliseconds. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Load the playlist from a JSON-formatted playlist file
		Intent serviceIntent =
				new Intent("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.action.LOAD",
						null, this, Radio250129_PlaylistManager.class);
		serviceIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250129_playlist.json");
		serviceIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Shows the result of a live stream lookup. The task references are cleared straight away,
	 * while the dialog work is posted to handler, which was created on the thread that constructed
	 * the activity. MetadataResultListener calls it on success, and onPrepareDialog calls it with
	 * TrackInfo.empty() for a URI that matches lastBadHtml.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			// Do UI stuff on UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText = ""; //$NON-NLS-1$

					// Set trackInfoShoutcast
					if (info == null || info == TrackInfo.empty()) {
						// A null info, or the object returned by TrackInfo.empty() compared by
						// reference, leaves only the item title and an empty listener section,
						// which onPrepareDialog then hides.
						trackInfoTitle = item.title;
					} else {
						String eol = System.getProperty("line.separator");
						// With a song title present, the dialog title becomes the item title, a
						// blank line, then the song title, using the platform line separator.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The listener section lists, one per line: the status (online when
						// info.online is nonzero), current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastText += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastText += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastText += eol + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcastText;

					// Artist, album and year are blanked so their rows stay hidden for streams.
					trackInfoArtist = ""; //$NON-NLS-1$
					trackInfoAlbum = ""; //$NON-NLS-1$
					trackInfoYear = ""; //$NON-NLS-1$
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// removeDialog followed by showDialog makes onCreateDialog inflate a fresh
					// view and onPrepareDialog fill it from the fields just set. A managed dialog
					// shown again without removal would reuse its earlier instance.
					prepareTrackInfoDialog();
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the running track-info lookup and its item.
	 */
	private void stopGettingTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Drops an earlier info dialog, so showDialog(2) builds it anew.
	 */
	private void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * The info dialog opens at its top, as in showTrackInfo.
	 */
	private void showCurrentlyPlayingMetadata() {
		trackInfoScrollY = 0;
	}

	/**
	 * Stores the stream URI when its status page fails so it is not fetched again; successful results
	 * are shown at once.
	 */
	static final class MetadataResultListener implements HttpMetadataTask.ResultListener {

		final Radio250129 radio;

		final AudioItem item;

		MetadataResultListener(Radio250129 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadataFetched(final TrackInfo info) {
			radio.showTrackInfo(item, info);
		}

		@Override
		public final void onFetchFailed(final String badHtml, final int failureType) {
			// Only failure types -3 and -1 keep the URI; other failures leave lastBadHtml as it was.
			if (failureType == -3 || failureType == -1) {
				radio.lastBadHtml = badHtml;
			}
		}
	}

	/**
	 * Receives tags for items that are not live. Null tags become empty strings, so the artist,
	 * album and year rows are hidden, and the listener section is always cleared for files. The
	 * progress dialog is removed and the task references dropped before the info dialog is rebuilt
	 * and shown.
	 */
	static final class TrackInfoLoadCallback implements LoadCallback {

		final Radio250129 radio;

		final AudioItem item;

		TrackInfoLoadCallback(Radio250129 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(final TrackTags info) {
			radio.removeDialog(3);
			radio.stopGettingTrackInfo();
			radio.trackInfoTitle = item.title;
			if (info != null) {
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showCurrentlyPlayingMetadata();
			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
		}
	}

	/**
	 * Posted from onPrepareDialog when an asset cannot be opened, so the info dialog still appears
	 * with only the title and description.
	 */
	static final class EmptyTrackInfoRunnable implements Runnable {

		final Radio250129 radio;

		final AudioItem item;

		EmptyTrackInfoRunnable(Radio250129 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.stopGettingTrackInfo();
			// The old dialog is dropped before the fields are reset; showCurrentlyPlayingMetadata
			// below works on the new values.
			radio.prepareTrackInfoDialog();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showCurrentlyPlayingMetadata();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item. It closes the progress
	 * dialog and shows a long toast instead of info.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		final Radio250129 radio;

		TrackInfoErrorRunnable(Radio250129 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist; the two may
	 * be the same object after onServiceConnected adopts the service's instance. It then stores
	 * the mode's name under PLAYLIST_MODE with a synchronous commit, for getPlaylistMode to read
	 * back. A null or empty message skips the toast, and the options menu passes null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}

		// Store the shuffle mode so we can restore it
		SharedPreferences preferences = getAppPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern for repeat mode, except that the service is updated through setRepeatMode
	 * rather than by writing its playlist field. The name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Store the repeat mode so we can restore it
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.confirm_dialog_allow, clickListener)
				.setNegativeButton(R.string.confirm_dialog_cancel, clickListener)
				.setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this activity's playlist, so a different playlist playing in the
	 * service leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml. A null URL yields false, which
	 * sends onPrepareDialog down the empty-info path for that live item.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone flow, used when canWriteSettings is false. After the explanation,
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult handles that code by checking again and then moving on to
	 * setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// Save our state for later
		pendingRingtoneType = requestType;
		pendingTrackIndex = trackIndex;

		// We need to get permission to write the setting.
		// To do this, we first pop up a dialog explaining why we need it, and then launch
		// the settings intent when the user presses OK
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The user clicked OK. Launch the settings intent.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri packageUri = Uri.parse("package:com.pritafen.animemusicpiano");
						intent.setData(packageUri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// The user clicked cancel. Clear our state.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The user canceled. Clear our state.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * One Toast is created and then reused, so rapid mode changes replace the visible text instead
	 * of queueing a toast per tap.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * A swatchColor of -1 means none was given, so the primary color of the toolbar theme is used.
	 * If that theme attribute does not resolve, toolbarColor keeps its previous value. The accent
	 * comes from the same theme with toolbarColor passed in. The play, pause and stop icons are
	 * tinted with SRC_IN, which keeps each icon's shape and replaces its color, and the title and
	 * time text take the same color.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			// No color given. Use the primary color of the toolbar theme, if any.
			int toolbarTextThemeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTextThemeId != 0) {
				swatchColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemeStyle(this, toolbarTextThemeId));
				toolbarColor = swatchColor;
			}
		} else {
			toolbarColor = swatchColor;
		}

		toolbarAccentColor = toolbarColor;
		int toolbarTextThemeId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTextThemeId != 0) {
			toolbarAccentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemeStyle(this, toolbarTextThemeId), toolbarColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusTextView = (TextView) findViewById(R.id.track_title);
		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(toolbarColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage is mounted, a playlist is present, the index is
	 * valid, the item is not a live stream, and for ringtones the device has phone service. Each
	 * failure shows its own long toast. Only when all pass is SetRingtoneService started with the
	 * item, the playlist folder and the sound type. getRingtoneTypeName throws for any type other
	 * than the three RingtoneManager constants used here.
	 */
	private void setRingtoneFromItem(int contextItemId, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(contextItemId)) {
					audioItem = playlist.getItem(contextItemId);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						// Stream item. Show error message
						int errorMsgId = R.string.unable_to_set_live_stream;
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(errorMsgId, ringtoneTypeName), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						int errorMsgId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			int errorMsgId = R.string.unable_to_set_no_external_storage;
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(errorMsgId, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist cursor to position, hands the playlist to the service, and starts
	 * playback with a start intent carrying TRACK_INDEX. If the adapter has no item there, or the
	 * service is not yet bound, it returns after moving the cursor only.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// If there's no item, then just return
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item == null || audioService == null) return;

		// Set the playlist into the service and make sure the player mode is correct
		audioService.setPlaylist(playlist);
		// The same player type value, 3, is written by every path in this class that hands the
		// playlist to the service.
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", position);

		// Start the service so these operations will survive a call to unbindService
		startService(serviceIntent);

		// Now that the service is running, bind it so we can control it
		trackTitleView = null;
		// trackTitleView was cleared just above because updateNowPlayingUi sets the title only
		// when that reference is null, so the new track's text gets written. When the service is
		// not yet bound, onServiceConnected performs that update after the bind.
		if (!serviceBound) {
			bindRequested = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateNowPlayingUi();
		}
	}

	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int ringtoneTypeNameId = R.string.ringtone;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
		}

		return getString(ringtoneTypeNameId);
	}

	/**
	 * Yields radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * to the JSON file. The base playlist is published through the manager's static
	 * setCurrentPlaylist before the service is started, so it is in place when the EXPAND intent
	 * is handled. The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
	 * both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		// Expand the playlist
		Intent expandIntent =
				new Intent(
						"com.pritafen.animemusicpiano.Radio250129.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Radio250129_PlaylistManager.class);

		// Hand the playlist manager a base playlist to expand
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio250129/radio_playlist_7"; //$NON-NLS-1$
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Radio250129_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250129_track_files);
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250129_track_titles);
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250129_track_descriptions);
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250129_track_types);
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250129_playlist.json");
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter the first time and swapping its
	 * playlist afterwards, then restores the saved scroll position. Auto-play runs only when the
	 * service is stopped, or paused on a different playlist, so an active session of this playlist
	 * is not restarted. autoPlayTrackIndex is consumed even when that condition blocks playback.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250129));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		restoreScrollPosition();

		// If we're autoplaying a specific track, then play that track now
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if (autoPlayOnStart) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * The runtime write-settings check exists only from Android M (API 23) onward; earlier
	 * versions report true without asking.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position is kept
	 * separately in the activity's own getPreferences file.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.pritafen.animemusicpiano.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
	}

	/**
	 * Reads the stored shuffle mode, or SEQUENTIAL when the key is absent. The stored text must be
	 * an exact ShuffleMode constant name, because Enum.valueOf throws IllegalArgumentException for
	 * anything else.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playlistMode;
	}

	/**
	 * Same for repeat mode, defaulting to OFF. setRepeatMode stores the names read here.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE rules it out, which
	 * hides the ringtone menu entry and makes setRingtoneFromItem refuse ringtones.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}

		return hasPhone;
	}

	/**
	 * Scrolls to the listIndex saved by savePlaylistState, or to the top when none is saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible, as with an empty list.
	 * It also stores the playlist's playback state name and current index. It runs in onPause and
	 * before a manual refresh, so refreshPlaylistView brings the list back to the same row.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		// Store the list position so we can restore it if the list is reloaded
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex); //$NON-NLS-1$
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whether or not it is
	 * currently playing. The UI updates and the player-broadcast filter both depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Until onCreateOptionsMenu has found the refresh item, the request is remembered in
	 * progressWhenActionReady and replayed there.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenActionReady = false;
		} else {
			progressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenActionReady = false;
	}

	/**
	 * Refreshes the time, the buttons and possibly the title, but only when the service holds this
	 * playlist. A position of -1 shows as 0:00. While playing, progressUpdater is removed and then
	 * reposted one second later, so only one update loop is pending at a time.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			// Linked to the currently playing service
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();
				String timeString;
				if (currentTime != -1) {
					timeString = TimeFormatter.format(currentTime);
				} else {
					timeString = "0:00"; //$NON-NLS-1$
				}
				setCurrentTimeText(timeString);

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Ready but not set.
				setCurrentTimeText("0:00"); //$NON-NLS-1$
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the activity's playlist through the manager's static holder, then starts the SAVE
	 * action for the JSON file. PLAYLIST_SAVED reports completion.
	 */
	private void savePlaylistToFile() {
		// Save the updated playlist overwriting the original playlist file
		Intent saveIntent =
				new Intent("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.action.SAVE",
						null, this, Radio250129_PlaylistManager.class);
		saveIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250129_playlist.json");
		Radio250129_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Replaces the service's playlist with a newer copy without losing the current track. If the
	 * service holds a different playlist, it returns untouched. For a copy of the same playlist,
	 * the old index is kept while it still points at the service's current item; otherwise that
	 * item is looked up in the new copy with indexOf and then with indexOfUri. Example: old index
	 * 4 no longer matches and the item is found at 7 in the new copy, so 7 becomes current. The
	 * playback state is copied across before setPlaylist.
	 */
	private void transferPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldServicePlaylist = audioService.getPlaylist();
			if (oldServicePlaylist != null) {
				Playlist.ensureLoaded();

				// Use the existing current track from the service if possible.
				if (!oldServicePlaylist.isSameAs(playlist)) {
					if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// It's the same playlist but a newer copy.
					// Figure out which track is/was current, if any
					int currentTrackIndex = oldServicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(oldServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new copy's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Set the new playlist in the audio service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	//region Service connections
	private ServiceConnection playerConnection = new ServiceConnection() {

		// On connection, the service reference is taken from the binder, the now-playing UI is
		// refreshed, and the time blinks if this playlist is paused. An empty service is given
		// this playlist. A service already holding the same playlist has its instance adopted, so
		// activity, adapter and service share one object. A service on another playlist is left
		// alone.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null)
					timeBlinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceForegroundPlaylist = audioService.getPlaylist();
				if (serviceForegroundPlaylist == null
						|| serviceForegroundPlaylist.size() == 0) {
					// Service has no playlist to speak of.
					// Add our active playlist to it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceForegroundPlaylist)) {
					playlist = serviceForegroundPlaylist;

					// Set the player mode and synchronize paused settings state
					// with service state
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(serviceForegroundPlaylist);
					}
				}

				// Unlike refreshPlaylistView, this plays an explicit AutoPlayTrack index whatever
				// the service state. Track 0 for autoPlayOnStart still needs the service stopped,
				// or paused on another playlist.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only serviceBound is cleared; audioService and bindRequested keep their values until
		// onStop or onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection, the cache service is pointed at a placeholder current file and any leftover
	 * split cache file for this screen is merged. A CacheSyncTask is then started with this
	 * activity. A disconnect clears the bound flag, so the next onStart binds again.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Set the current file to something innocuous.
			audioCacheService.setCurrentFile("audio_cache.dat"); //$NON-NLS-1$

			// Merge any leftover split cache file
			audioCacheService.mergeAndDelete("Radio250129_cache.dat");

			// Bring the cache records in line with the files on disk and the player's state
			cacheUpdateTask = new CacheSyncTask();
			cacheUpdateTask.activity = Radio250129.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};
	//endregion

	//region Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles player broadcasts and ignores all of them while the service holds another
		 * playlist. STATE_CHANGED parses the state name with valueOf, updates the title, buttons,
		 * blinking, seek bar and time for that state, then redraws the list rows. POSITION_CHANGED
		 * moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.pritafen.animemusicpiano.extra.STATE");
				intent.getIntExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
				switch (newState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons, so pause shows before audio
						// starts.
						updatePlayPauseButtons(true);
						if (timeBlinker != null && currentTimeView != null) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (timeBlinker != null && currentTimeView != null) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); //$NON-NLS-1$
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							if (currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// On stop the title is blanked, unless it already shows the no_track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle(""); //$NON-NLS-1$
							}
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED".equals(action)) {
				// Update current time
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty one is blanked while the service is
				// stopped, unless the title already reads no_track.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								trackName = ""; //$NON-NLS-1$
							}
						}
					}
				}
				setTrackTitle(trackName);
			} else if ("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pritafen.animemusicpiano.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pritafen.animemusicpiano.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pritafen.animemusicpiano.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply the stored repeat and shuffle modes, move it into the service and redraw
	 * the list; LOADED also saves it again and refreshes the now-playing UI. NOT_LOADED starts an
	 * expansion, and an ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist, before playlist is replaced. It is false when
				// no service is bound or when the service holds some other playlist, so such a
				// service keeps its own playlist at the second setPlaylist below.
				boolean isPlaybackTransferNeeded = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlaybackTransferNeeded = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio250129_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					transferPlaylistToService(playlist);

					refreshPlaylistView();
					savePlaylistToFile();

					// Set the playlist in the audio service again
					if (isPlaybackTransferNeeded) {
						// Runs after transferPlaylistToService, which has already set the current
						// index on this same playlist object.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If we don't have a saved playlist file, then generate a new one
				expandPlaylist();
			} else if ("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaybackTransferNeeded = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					isPlaybackTransferNeeded = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio250129_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					transferPlaylistToService(playlist);

					refreshPlaylistView();

					// Set the playlist in the audio service again
					if (isPlaybackTransferNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stopped even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only ERROR_EXPANDING has a handler. The status string must be an exact
					// PlaylistStatus name for valueOf.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	//endregion

	//region Playlist adapter callbacks
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for one track. Each entry's group id names the action and its item
	 * id carries the track position, and onContextItemSelected reads both back. The ringtone entry
	 * also requires a device with phone service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files that are not live streams can be kept in the download cache
			if (item != null && item.isDownloadable() && !item.type.isLive()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_enqueue_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(15, position, 0, R.string.audio_context_menu_play_when_ready);
				menu.add(16, position, 0, R.string.audio_context_menu_pause_after_download);
				menu.add(17, position, 0, R.string.audio_context_menu_stop_after_download);
				menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}
	//endregion

	//region AndromoActivity overrides
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio250129_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio"; //$NON-NLS-1$
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * writing is now allowed and a ringtone action is pending, the flow goes on to the storage
	 * step; otherwise the pending state is dropped. super runs for every code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)  {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					// The user denied permission. Clear our state
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop need the bound service and
	 * do nothing without it. Previous and next control the service when it holds this playlist;
	 * otherwise they only move the local cursor and redraw the rows, without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// play button was clicked.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes from the playlist's current index, or from 0 when there is no
				// playlist, after handing the playlist to the service.
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// pause button was clicked
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			// stop button was clicked
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// previous button was clicked
			if (isPlayingThisPlaylist()) {
				// Service is handling playing
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// next button was clicked
			if (isPlayingThisPlaylist()) {
				// Service is handling playing
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes, judged by the stored preference rather than
			// the playlist field.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	/**
	 * Item id -1 goes to super. Any other id is the track position placed there by
	 * onCreateTrackContextMenu, and the group id picks the action; groups outside the handled set
	 * also go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			int contextItemId = id;

			switch (item.getGroupId()) {
				// The sound actions check write-settings permission first and the storage step
				// after it. While their flag is off they do nothing.
				case 1: // Set as ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE, contextItemId);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE, contextItemId);
						}
					}
					break;
				case 2: // Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, contextItemId);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, contextItemId);
						}
					}
					break;
				case 3: // Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, contextItemId);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, contextItemId);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(contextItemId);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								// An item with neither title nor URI is shared as the listening-to
								// text with the app label.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											AppLabels.getLabel(this, this.appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain"); //$NON-NLS-1$
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Groups 14 and 15 both start the track at once.
				case 14: // Play
				case 15:
					// Play track
					playTrack(contextItemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Download and play packs a PLAY intent for AudioService with the track index,
				// player type, playlist id, playlist manager prefix, title, and a pending intent
				// that reloads the JSON playlist. That intent is wrapped in a PendingIntent and
				// handed to the bound cache service with the download request. Without a bound
				// cache service, the same PendingIntent goes into a DOWNLOAD start intent with
				// AUTOPLAY set.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// Each PendingIntent takes a fresh code from RequestCodes.next().
							// PendingIntents that differ only in their extras otherwise match an
							// existing one, and the system would hand back that earlier instance.
							int playActionRequestCode = RequestCodes.next();

							// Build the play intent
							Playlist playlistObjectRef = playlist;
							String audioItemTitle = audioItem.title;
							Intent playIntent = new Intent("com.pritafen.animemusicpiano.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX",
									contextItemId);
							playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE",
									3);

							if (playlistObjectRef != null) {
								playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_ID",
										playlistObjectRef.id);
							}

							// Add the playlist manager ID
							playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX",
									Radio250129_PlaylistManager.getActionPrefix());

							if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
								playIntent.putExtra("com.pritafen.animemusicpiano.extra.TITLE",
										audioItemTitle);
							}

							// Build the loader intent
							Intent loaderIntent =
									Radio250129_PlaylistManager.createLoadIntent(this, "Radio250129_playlist.json");
							playIntent.putExtra(
									"com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loaderIntent, PendingIntent.FLAG_IMMUTABLE));

							PendingIntent playPendingIntent =
									PendingIntent.getService(this, playActionRequestCode,
											playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent serviceIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(serviceIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast errorToast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								errorToast.show();
							}
						}
					}
					break;
				// Queues the file without playback, through the bound service when there is one,
				// or through a DOWNLOAD start intent with AUTOPLAY false.
				case 12: // Queue download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track; other rows do nothing.
				case 16: // Pause
					if (audioService != null && playlist != null) {
						boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaylistPlaying && playlist.isCurrentIndex(contextItemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

							// Start the service so these operations will survive a call to unbindService
							startService(serviceIntent);
						}
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null) {
						boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaylistPlaying && playlist.isCurrentIndex(contextItemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							// Start the service so these operations will survive a call to unbindService
							startService(serviceIntent);
						}
					}
					break;
				// Reset seeks the service to 0 when the row is the current track here. Whenever
				// the cache service is bound, it also zeroes the stored progress for the row's
				// URI. The rows are redrawn only if either of these happened.
				case 18: // Reset playback progress
					if (audioService != null && playlist != null) {
						boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean stop = false;
						if (isPlaylistPlaying && playlist.isCurrentIndex(contextItemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							stop = true;
						}

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(contextItemId), 0);
							stop = true;
						}
						if (stop) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; unlike download and delete, it has no
				// start-intent fallback.
				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 19: // Delete download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				// Stores the item first, then showDialog(3) opens the progress dialog, and
				// onPrepareDialog for that id starts the lookup.
				case 6: { // Track info
					if (playlist == null) {
						break;
					}
					AudioItem audioItem = playlist.getItem(contextItemId);
					if (audioItem == null) break;

					pendingTrackInfoItem = audioItem;
					showDialog(3);
					break;
				}
				default:
					handled = super.onContextItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Sets up the screen in this order: toolbar title, radio controls inflated into the stub,
	 * button listeners, the list, saved track-info and status state, then intent extras.
	 * Expandable tracks come from the playlist manager, loaded with a 24-hour age or an age of 0
	 * when a track info dialog was involved. Other tracks are built from the resource arrays and
	 * shown at once. If the manager is already busy, only the refresh flags and animation are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Save this so we can unregister on stop
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio250129_activity_title);
		ViewStub viewStub;

		// Get the inflation stub
		viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Set the radio controls layout on the viewStub
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of assigning a new one.
			viewStub.setInflatedId(View.NO_ID);

			// Inflate the layout
			View inflatedView = viewStub.inflate();

			// Hide the stub if nothing was inflated
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Register the play, pause and stop button listeners
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// playTrack, the receivers and the cache task call recyclerView.getAdapter() directly, so
		// recyclerView must be found here before any playlist work runs.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppLabels.getAppNameId(this);
		}

		boolean showingTrackInfoSaved = false;
		// Restore track info dialog
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Keys read here must match those written in onSaveInstanceState, including the
			// spelling LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Track info that was still being fetched
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still pending when the activity went away counts like an open info dialog
			// when the playlist's maximum age is chosen below.
			if (pendingTrackInfoItem != null) {
				showingTrackInfoSaved = true;
			}

			// Set track info ivars
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A recreated activity (savedInstanceState non-null) or a launch from a notification does
		// not auto-play track 0.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		if (!Radio250129_PlaylistManager.isLoadingOrExpanding(this)) {
			// Use resource IDs to create the initial playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio250129_track_types, R.array.Radio250129_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Refresh if it's more than 24 hours old
				long maxAgeMillis = 86400 * 1000;
				// 86400 * 1000 is computed as an int, giving 86,400,000, well under
				// Integer.MAX_VALUE, and then widened to long. onRestart uses the same age written
				// as 86400000L.
				if (showingTrackInfo || showingTrackInfoSaved) {
					// The track info dialog was open; don't refresh the playlist just now
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Tracks that are not expandable are built straight from the four resource arrays
				// with the stored modes, so the list appears without the playlist manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio250129/radio_playlist_7"; //$NON-NLS-1$
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Radio250129_track_files,
						R.array.Radio250129_track_titles,
						R.array.Radio250129_track_descriptions,
						R.array.Radio250129_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh start works out expandability itself and a
			// recreation keeps the restored flags. The result arrives later as a broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio250129_track_types, R.array.Radio250129_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio250129_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display newDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (newDisplay != null) {
			displayRotation = newDisplay.getRotation();
		}

		// -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup with interruption allowed, then drops the item and service references
	 * before the superclass runs its own teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog retDialog = null;

		switch (dialogId) {
			// Dialog 3 is an indeterminate progress dialog. Cancelling it aborts and forgets the
			// running lookup, and does nothing when no task is set.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				retDialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			// Dialog 2 holds a freshly inflated audio_track_info view. OK and cancel both clear
			// showingTrackInfo, so the next saved state records the dialog as closed.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.track_info_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				retDialog = dialogBuilder.create();
				break;
			default:
				retDialog = super.onCreateDialog(dialogId);
				break;
		}

		return retDialog;
	}

	/**
	 * When shareMenuVisible is set, the share item is pinned to the action bar. The refresh item
	 * is kept only when needRefreshAction is set, and an animation requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			// Make the share menu item visible and enabled
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView returns to
				// the same row.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// Share prefers the service's now-playing text whenever the service has a track,
			// skipping the no_track text and appending the current URI if it is shareable.
			// Otherwise the current item of the activity's playlist is used. An empty text falls
			// back to the listening-to message with the app label.
			case R.id.share: {
				String nowPlaying = ""; //$NON-NLS-1$
				if (audioService != null && audioService.hasTrack()) {
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0
							&& !trackText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUriShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " "; //$NON-NLS-1$
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = nowPlaying.length() == 0
						? getString(R.string.listening_to, AppLabels.getLabel(this, appNameId))
						: nowPlaying;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain"); //$NON-NLS-1$
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Ids not handled here go to super.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save list position
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Called before each showing of a managed dialog. For dialog 2 it copies the track info fields
	 * into the view, hiding the heading, divider and text of each empty field. For dialog 3 it
	 * starts the lookup that fits pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View artistHeading;
				View artistLine;
				View albumHeading;
				View albumLine;
				View yearHeading;
				View yearLine;
				View shoutcastHeading;
				View shoutcastLine;
				View descriptionHeading;
				View descriptionLine;

				// Title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				// Artist
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description has been laid
							// out; an immediate scrollTo would act on the old content size.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null) {
				// Live items query the stream's status page through HttpMetadataTask. When the URI
				// equals lastBadHtml, empty info is shown straight away without a request.
				if (audioItem.type.isLive()) {
					if (differsFromLastBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						HttpMetadataTask.ResultListener listener = new MetadataResultListener(this, audioItem);
						HttpMetadataTask metadataTask = new HttpMetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(audioItem.uri);
					} else {
						Radio250129.this.showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					this.pendingTrackInfoItem = audioItem;
					// Files show their own tags: artist, album and year.
					LoadCallback listener = new TrackInfoLoadCallback(this, audioItem);
					// Assets are opened as file descriptors and read by AssetTrackInfoTask. Any
					// other file goes to StreamTrackInfoTask by URI. Both report through
					// TrackInfoLoadCallback.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetFileName = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder prefixes the asset path: with folder
							// music and URI a.mp3, music/a.mp3 is opened.
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetFileName = audioFolder + "/" + assetFileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFileName);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new EmptyTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(audioItem.uri);
					}
				}
			} else if (handler != null) {
				// With no pending item, the progress dialog is closed and an error toast is shown.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code selects the sound type, and the first grant result must be
	 * PERMISSION_GRANTED. An empty result array, which the platform delivers when the request is
	 * interrupted, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear our state
		pendingRingtoneType = -1;
		// The pending state is cleared on every path, including request codes handed to super.
		pendingTrackIndex = -1;
	}

	/**
	 * On return to a stopped screen with expandable tracks, the manager's stored status decides
	 * what happens. EXPANDED expands again, SAVED reloads with the 24-hour age, and any other
	 * status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus serviceStatus = Radio250129_PlaylistManager.readStatus(this);
			if (serviceStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (serviceStatus == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the track info fields and flags under the keys onCreate reads. The scroll offset is
	 * refreshed from the live ScrollView only while the dialog shows, and the pending item is
	 * stored only when there is one.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store the current track info data
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is already done or pending, binds
	 * the cache service, registers the four receivers, and refreshes the now-playing UI. The
	 * connection callbacks finish the setup later, asynchronously.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Load player mode.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.pritafen.animemusicpiano.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the download cache for the cache commands and the cache sync task
		if (!cacheServiceBound) {
			// The bind result is stored directly; a refused bind leaves the flag false, so onStop
			// skips unbinding.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pritafen.animemusicpiano.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pritafen.animemusicpiano.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pritafen.animemusicpiano.Radio250129.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			intentFilter.addAction(AudioCacheService.BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		updateNowPlayingUi();
	}

	/**
	 * Undoes onStart. It saves the playlist unless the manager is still saving or expanding it,
	 * cancels the cache sync, unbinds both services and unregisters the receivers. It also stops
	 * the time loop and the blinking, leaving the time visible, and drops the cached view
	 * references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is still saving or expanding it
		if (playlistExpandable
				&& !Radio250129_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Cancel cache sync task
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The position loop and the blink start again on the next bind.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Clearing trackTitleView makes the next updateNowPlayingUi write the title again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged. The text color is always forwarded
	 * to applyToolbarColor, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			// Set the color of the audio sheet
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	//endregion

	//region AudioActivity timer
	private Runnable progressUpdater = new Runnable() {
		// Ticks once a second while the service is playing. Each tick reads the position and moves
		// the seek bar and time text, showing 0:00 when the position is -1. It reposts itself only
		// if playback continues, so pausing or stopping ends the loop.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					String timeString;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(currentTime);
						timeString = "0:00"; //$NON-NLS-1$
					}
					setCurrentTimeText(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentTime = audioService.getPosition();
					String timeString;
					if (currentTime != -1) {
						timeString = TimeFormatter.format(currentTime);
					} else {
						timeString = "0:00"; //$NON-NLS-1$
					}
					setCurrentTimeText(timeString);

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	//endregion

	//region AudioActivity cache sync task
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute, because the task reads the playlist and both
		 * services through it.
		 */
		Radio250129 activity;

		/**
		 * Runs off the UI thread over every playlist item, checking isCancelled each time so
		 * onStop can end it early. It corrects download records against files on disk and, when
		 * the audio service is bound, corrects playing states against the service. The result is
		 * true when any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean caching = NetworkUtils.isCacheEnabled();
				boolean autoDownloading = NetworkUtils.isAutoDownloadEnabled();
				boolean isPlayingThisPlaylist = false;
				if (activity.audioService != null) {
					isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the item from AudioItem.empty() is
					// compared in place of the service's current item.
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int audioItemCount = activity.playlist.size();
					for (int i = 0; i < audioItemCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							// See if we think the file is downloaded
							if (activity.audioCacheService.hasItem(audioUri)) {
								CacheItem item = activity.audioCacheService.getItem(audioUri);
								// A record marked downloaded is trusted only when caching is
								// enabled and its file exists; otherwise the flag is cleared. With
								// caching off, every downloaded record is reset.
								if (item.downloaded) {
									boolean localOK = false;
									if (caching) {
										if (activity.audioCacheService != null
												&& item.fileName != null && item.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFilePath(item.fileName);
											File localFile = new File(fullPath);
											if (localFile.exists()) {
												localOK = true;
											}
										}
									}
									if (!localOK) {
										// The local file is not usable, so mark it as not downloaded
										activity.audioCacheService.setDownloaded(audioUri, false);
										needsUpdate = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Status doesn't match final result, so correct it
									boolean localOK = false;
									// A DOWNLOADED state with the flag unset is resolved either
									// way: an existing file sets the flag, and a missing one
									// resets the state to NONE.
									if (caching) {
										if (activity.audioCacheService != null
												&& item.fileName != null && item.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFilePath(item.fileName);
											File localFile = new File(fullPath);
											if (localFile.exists()) {
												localOK = true;
											}
										}
									}

									if (localOK) {
										activity.audioCacheService.setDownloaded(audioUri, true);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}

								// See if the item is already being downloaded
								CacheItem.CacheState status = item.state;
								// Queued items start downloading only when auto-download is
								// enabled.
								if (autoDownloading && status == CacheItem.CacheState.QUEUED) {
									// Start the download of a queued item.
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										// Not an asset and not a stream. Must be a normal download
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record left on a row that is not the
									// current track here is set to STOPPED.
									boolean stop = true;
									if (isPlayingThisPlaylist && isCurrentItem) {
										stop = false;
									}
									if (stop) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused. A stopped service changes
							// nothing.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									}
									needsUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the disk checks run, and playing states are
					// left alone.
					int audioItemCount = activity.playlist.size();
					for (int i = 0; i < audioItemCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							// See if we think the file is downloaded
							if (activity.audioCacheService.hasItem(audioUri)) {
								CacheItem item = activity.audioCacheService.getItem(audioUri);
								if (item.downloaded) {
									boolean localOK = false;
									if (caching) {
										if (activity.audioCacheService != null
												&& item.fileName != null && item.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFilePath(item.fileName);
											File localFile = new File(fullPath);
											if (localFile.exists()) {
												localOK = true;
											}
										}
									}
									if (!localOK) {
										// The local file is not usable, so mark it as not downloaded
										activity.audioCacheService.setDownloaded(audioUri, false);
										needsUpdate = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Status doesn't match final result, so correct it
									boolean localOK = false;
									if (caching) {
										if (activity.audioCacheService != null
												&& item.fileName != null && item.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFilePath(item.fileName);
											File localFile = new File(fullPath);
											if (localFile.exists()) {
												localOK = true;
											}
										}
									}

									if (localOK) {
										activity.audioCacheService.setDownloaded(audioUri, true);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			}

			return needsUpdate;
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * Runs on the UI thread and redraws every row when a record changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			Boolean needsUiUpdate = (Boolean) object;
			if (!isCancelled() && needsUiUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	//endregion
}
