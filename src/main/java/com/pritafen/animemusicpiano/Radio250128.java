/*
 * Shows a radio playlist in a list and drives the bound AudioService through intents. The list's
 * play, pause and stop buttons and its time and title readouts follow the service's local
 * broadcasts. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded, expanded and saved by Radio250128_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. A long press on a track opens a context menu for track info (dialog 3
 * starts a background lookup, dialog 2 shows the result), for ringtone, notification or alarm
 * sounds (reached through one or two permission steps), for sharing, and for AudioCacheService
 * downloads. onStart binds both services and registers the receivers, and onStop undoes this and
 * saves the playlist. Shuffle and repeat modes live in a shared preferences file and are applied
 * again to each newly loaded playlist.
 */
package com.pritafen.animemusicpiano;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on list rows come back into this class.
 */
public class Radio250128 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance; it is used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created in onCreate and later dereferenced without a null check in several places
	 * (playTrack, onClick, the receivers), so onCreate must finish before they run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows. It may be replaced by the manager's loaded or expanded
	 * playlist, or by the service's own object when the service already holds the same playlist.
	 */
	private Playlist playlist;
	/**
	 * True only on a fresh launch that did not come from a notification; it is cleared once
	 * refreshTrackList or onServiceConnected has had both a playlist and a service to decide on
	 * auto-play.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index requested by the launch intent's "AutoPlayTrack" extra, with -1 meaning none;
	 * whichever of refreshTrackList and onServiceConnected first sees both playlist and service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Chooses between building the playlist from resources and going through the playlist manager
	 * for load, expand and save; it is kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean retainingConfiguration;
	private static boolean isFirstVisit = true;

	/**
	 * Assigned in onServiceConnected and nulled only in onDestroy, so it can still be set after
	 * onStop unbinds; serviceBound is the field that tells whether a binding is live.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call, so neither onStart nor playTrack binds a second time, and
	 * onStop only unbinds when a bind was asked for.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These three start false; while one is false its context menu entry is not added and a
	 * selection of that group does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the context menu's share entry, and shareActionEnabled decides whether
	 * the options menu keeps its share item.
	 */
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped by each tick of blinkScheduler, so the time readout alternates between visible and
	 * invisible while paused.
	 */
	private boolean timeBlinkState = false;
	/**
	 * Kept from onToolbarSwatchReady when the swatch is not -1, and used as the background of the
	 * controls layout.
	 */
	private int toolbarSwatchColor;
	private int toolbarColor = -536870913;  // not yet known
	private int toolbarAccentColor = -536870913;
	private String statusText;
	/**
	 * Null until onCreateOptionsMenu runs with needRefreshAction set; while null,
	 * showRefreshAction only records that progress is pending.
	 */
	private MenuItem refreshMenuItem;  // "refresh" action
	/**
	 * True when the playlist comes from the manager, so the options menu keeps its refresh item;
	 * it is saved in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show refresh progress made before the menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressRefreshPending;
	/**
	 * Resource id of the app name, looked up once in onCreate; -1 means not yet looked up. It
	 * feeds the share text fallback.
	 */
	int appNameId = -1;

	/**
	 * Cached view lookups; each is filled lazily by findViewById where it is first needed, and
	 * onStop drops the title and seek bar references so later lookups find the current views.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; the
	 * track-info code posts its dialog work here.
	 */
	private final Handler handler = new Handler();
	/**
	 * One toast reused by showToast, so a new message replaces the text instead of queuing another
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Filled in onStart from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheBinding stateCallback;
	/**
	 * Like audioService, kept after onStop unbinds; PlaylistCacheTask and the cache menu entries
	 * use it when set, and otherwise the menu sends intents to start the cache service.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Reflects the bindService result in onStart and decides whether onStop unbinds the cache
	 * connection.
	 */
	private boolean cacheBound;

	/**
	 * Obtained in onCreate; onStart registers the four receivers with it and onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Started on each cache service connection and cancelled in onStop.
	 */
	private PlaylistCacheTask cacheTask;

	// For track info dialog
	private View trackInfoView;
	/**
	 * The track info fields are filled before dialog 2 is shown, read by onPrepareDialog, and
	 * saved and restored across recreation so a reopened dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; set to 0 for each new lookup and
	 * captured from the live view in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when it is
	 * set, and its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being looked up. onPrepareDialog(3) reads it to start the lookup, and it
	 * is parcelled under "GettingTrackInfo" so a lookup can start again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Stream URL of the last metadata fetch that failed with failure type -1 or -3;
	 * onPrepareDialog(3) skips fetching again for that URL. Declared volatile, so a write from any
	 * thread is seen by later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Ringtone operation waiting for a permission: 1 for ringtone, 2 for notification, 3 for
	 * alarm, and -1 for none. The same value is used as the runtime permission request code, and
	 * the track index waits beside it.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Build the appropriate "Now playing" string for an audio item,
	 * to be used by Share.
	 *
	 * @param item the audio item
	 * @return now playing text
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Starts empty, so an item with neither title nor URI yields an empty result and the
		// callers fall back to the app label.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Track has a title
				nowPlaying = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum  = album  != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear   = year   != null && year.length() > 0;
				// Any present fields among album, artist and year go in parentheses in that order,
				// separated by commas. For example, title "Song" with no album, artist "Band" and
				// year "1999" gives "Song (Band, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					// We've got at least one of them
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// The URI is appended only when the item says it may be shared; nowPlaying already
				// holds the title here, so a space always separates them.
				if (item.isUriShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				// We don't know anything about the track
				String uri = item.uri;
				// With no title the URI is used on its own, and isUriShareable is not consulted in
				// this branch.
				if (uri != null && uri.length() > 0) {
					// But we've got a URI; use that
					nowPlaying = item.uri;
				}
			}
		}
		// An item that tells us nothing gives an empty text, so the caller can fall back to the
		// app label.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Called when the Settings.WRITE_SETTINGS permission is necessary to set ringtone or alarm.
	 *
	 * @param requestType the type of ringtone to set
	 * @param trackIndex the track index in the playlist
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		// The pending operation is recorded before the dialog opens, so onActivityResult can
		// resume it after the user returns from the system settings screen.
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		// One listener serves both buttons: Allow opens the settings page, and Cancel or any other
		// button drops the pending operation.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:  // Launch Settings
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own
						// write-settings switch.
						settingsIntent.setData(Uri.parse("package:com.pritafen.animemusicpiano"));
						// Request code 50 is the one onActivityResult checks, and it resumes the
						// ringtone flow from there.
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:  // Cancel
					default:
						pendingPermissionType = -1;           // Clear pending permission operation
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		// Dismissing with back or a touch outside clears the pending operation too, so a later
		// settings result does not replay it.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;           // Clear pending permission operation
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Called when the WRITE_EXTERNAL_STORAGE permission is necessary to set ringtone, notification or alarm.
	 *
	 * @param requestType the type of ringtone to set
	 * @param trackIndex the track index in the playlist
	 */
	private void requestRingtonePermission(final int requestType, final int trackIndex) {
		// Recorded even when the permission is already granted; the granted branch clears it again
		// after acting.
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;

		// Make sure we've been given permission to write to the sdcard
		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// When the storage permission is missing, the rationale dialog or a direct request
		// follows. Either way onRequestPermissionsResult finishes the job, because the request
		// code is the pending type.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// We do not currently have the permission
			// Check if we should show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shown when the platform reports the user has declined before, so the request is
				// explained before the system prompt.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:  // Allow
								// Uses pendingPermissionType as the request code, which is 1, 2 or
								// 3 and matches the cases in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio250128.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:  // Cancel
							default:
								// Clear pending permission operation
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear pending permission operation
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// Maps the request type to the RingtoneManager type; any other value does nothing
				// and just clears the pending fields.
				case 1:  // ringtone
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:  // notification
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:  // alarm
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Show an "Allow"/"Cancel" permission request dialog.
	 *
	 * @param message       the message to show.
	 * @param clickListener the listener for button clicks.
	 * @param cancelListener the cancel listener (for cancel outside dialog bounds).
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The dialog shows only the message and two buttons; the caller's listeners decide what
		// each button and cancellation do.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.confirm_dialog_allow, clickListener);
		builder.setNegativeButton(R.string.confirm_dialog_cancel, clickListener);  // accept and cancel buttons share one listener
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Set the playlist shuffle order and remember it.
	 *
	 * @param shuffleMode the new shuffle order
	 * @param message     text to show, or null for none
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The activity's playlist and the service's playlist can be separate objects, so each is
		// updated when present.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// Stored by enum name under "PLAYLIST_MODE" in the shared audio preferences, from which
		// getPlaylistOrder reads it when later playlists are built or reloaded.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so a getPlaylistOrder call right after already sees
				// the new mode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Set the playlist repeat mode and remember it.
	 *
	 * @param repeatMode the new repeat mode
	 * @param message    text to show, or null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter while the local playlist's field is set
		// directly; both are skipped when absent, and the mode is still stored.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Show a short toast, reusing the same toast each time.
	 *
	 * @param text the text to show
	 */
	private void showToast(String text) {
		// Null or empty text shows nothing; the single toast is created on first use with an empty
		// text and then retitled.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Read the saved playlist shuffle order setting.
	 *
	 * @return the stored shuffle order.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		// Falls back to SEQUENTIAL when nothing is stored; the stored string is turned back into
		// the enum with valueOf.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the repeat mode saved by setRepeatMode, with OFF when none is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Save the current state of the list.
	 */
	private void saveListState() {
		// Without a layout manager nothing is saved, including the player state.
		if (layoutManager != null) {
			// Saves the first fully visible row. NO_POSITION, as on an empty list or when no row
			// is fully visible, is stored as 0.
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPos == RecyclerView.NO_POSITION) {
				scrollPos = 0;
			}
			// getPreferences is private to this activity, unlike the named audio preferences file
			// used for the modes.
			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPos);
					// Playback state and current index are saved only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Restore a previously saved list position.
	 */
	private void restoreListPosition() {
		// Scrolls to the row saved by saveListState, or to 0 when none was saved; refreshTrackList
		// calls it after the adapter gets its data.
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null) {
			final int scrollPos = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}
	}

	/**
	 * Get the shared preferences for audio playlist.
	 *
	 * @return the preferences for audio playlist
	 */
	private SharedPreferences getAudioPreferences() {
		// A named preferences file, so every reader using this name shares the shuffle and repeat
		// settings.
		return getSharedPreferences("com.pritafen.animemusicpiano.AudioActivity", Activity.MODE_PRIVATE);
	}

	/**
	 * Start expanding the automatic playlist.
	 */
	private void expandPlaylist() {
		Intent expandIntent;

		// The manager service expands the playlist from the resource arrays named in the extras
		// and broadcasts PLAYLIST_EXPANDED or ERROR when done.
		expandIntent = new Intent("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio250128_PlaylistManager.class);
		// The builder carries only identity and modes. It uses the same id as the resource-built
		// playlist in onCreate, and the current shuffle and repeat modes come from preferences.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio250128/radio_playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = this.getClass().getName();
		// The playlist is handed over through a static setter before the service starts, because
		// the intent carries only resource ids and options.
		Radio250128_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250128_track_files);
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250128_track_titles);
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250128_track_descriptions);
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250128_track_types);
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250128_playlist.json");
		// The expanded result is also written to the JSON file, so a later startPlaylistLoad can
		// read it.
		expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// hides it.
		showRefreshAction();
	}

	/**
	 * Start a load of the playlist.
	 *
	 * @param maxAgeMillisecs Age (in milliseconds) at which playlist will expire.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
		// the latter into an expansion.
		Intent loadIntent = new Intent("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.action.LOAD",
				null, this, Radio250128_PlaylistManager.class);
		loadIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250128_playlist.json");
		// The age limit is in milliseconds; callers pass 3600000 × 24 = 86,400,000 for one day, or
		// 0.
		loadIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist() {
		// Ask PlaylistManager to save the playlist
		Intent saveIntent = new Intent("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.action.SAVE",
				null, this, Radio250128_PlaylistManager.class);
		// Same file name as load and expand, so the saved playlist is the one later loads read.
		saveIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250128_playlist.json");
		// Like expandPlaylist, the playlist object travels through the static setter, so it must
		// be set before startService.
		Radio250128_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Get event subcategory name, suitable for analytics.
	 *
	 * @return event subcategory name
	 */
	private static String getEventName() {
		// Lowercases "Radio" and gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Refresh the track list from the playlist's tracks.
	 */
	private void refreshTrackList() {
		// Before onCreate has set up the list there is nothing to refresh, and auto-play is not
		// tried either.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its three listeners; later
		// calls only swap the playlist in.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250128));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restored after the adapter has its data, so the saved row index refers to the current
		// list.
		restoreListPosition();
		// Auto-play needs both a playlist and a bound service; without the service,
		// onServiceConnected makes the same decision later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only if the service is stopped, or paused on a different playlist, so an
				// ongoing or paused session of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when the condition above blocks playback, so the launch request is
				// acted on at most once.
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			// Cleared in both branches once service and playlist exist, so auto-play from the top
			// is tried only once per launch.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Show the "refreshing" action in the options menu.
	 */
	private void showRefreshAction() {
		// Expanding the action view shows the refresh progress; without the menu item, the request
		// is kept for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRefreshPending = false;
		} else {
			progressRefreshPending = true;
		}
	}

	/**
	 * Hide the "refresh" action in the options menu.
	 */
	private void hideRefreshAction() {
		// Clears the pending flag even without a menu item, so a later menu creation does not show
		// stale progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRefreshPending = false;
	}

	/**
	 * Start playing selected track.
	 *
	 * @param position the index of the track in the playlist
	 */
	private void playTrack(int position) {
		// The index is set on the local playlist before it is handed to the service, so the
		// service starts at that track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Assumes recyclerView exists, which onCreate sets up. A position the adapter cannot
		// resolve to an item does nothing beyond the index change above.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Player type 3 is the value this screen uses everywhere, matching the PLAYER_TYPE
			// extra in its intents.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The service supplies its own play action string; the track index goes along as an
			// extra.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the title view reference makes updateNowPlaying set the title again,
			// because it only does so when this reference is null.
			trackTitleView = null;
			// If not bound yet, the play intent doubles as the bind intent; onServiceConnected
			// then updates the display.
			if (!serviceBound) {
				// Bind the service
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Update the now playing / last played display.
	 */
	private void updateNowPlaying() {
		// Nothing is updated unless the service holds this screen's playlist, so another screen's
		// playback does not show here.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only while no title view is cached, that is after playTrack or
				// onStop cleared it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 means none is known and shows "0:00"; otherwise TimeFormatter
				// turns the value into text.
				String formatted = position != -1 ?
						TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(formatted);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing before posting keeps at most one pending tick; progressRunnable
						// then posts itself again every 1000 ms while playing.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Show the playback state image.
	 *
	 * @param play true to show the pause button instead of the play button
	 */
	private void updatePlayControls(boolean play) {
		// Shows the pause button only when playing this playlist and the play button otherwise, so
		// exactly one of the two is visible.
		boolean isPlaying = play && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Check to see if this playlist is loaded into the audio service.
	 *
	 * @return true if this playlist is the service's playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// Compares with the service's playlist through isSamePlaylist; a missing service or
		// playlist counts as not playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Check whether a cached file exists for the given cache path.
	 *
	 * @param path the cache path
	 * @return true if the file exists
	 */
	private boolean isCachedFilePresent(String path) {
		// The cache service maps the cache file name to a path, and the file must exist there; a
		// null or empty name gives false.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Check whether a stream URL differs from the last one that gave bad HTML.
	 *
	 * @param url the stream URL
	 * @return true if the URL is not the last bad one
	 */
	private boolean isNewBadHtml(String url) {
		// A null URL gives false, so no fetch starts. While lastBadHtml is null, any non-null URL
		// counts as new.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Show the track info dialog for a stream once its metadata is known.
	 *
	 * @param item the stream's audio item
	 * @param info the stream metadata
	 */
	private void showStreamTrackInfo(final AudioItem item, final TrackInfo info) {
		// Cleared at once, so a cancel of the progress dialog does not try to cancel a finished
		// lookup.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Posted to the handler, so the dialogs are shown on its thread whichever thread
			// delivered the metadata.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);  // stop progress if still visible
					// Fields first, then showingTrackInfo, then a fresh dialog 2. onPrepareDialog
					// fills the dialog only when showingTrackInfo is set and trackInfoView exists.
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Removing the old dialog makes showDialog call onCreateDialog again, which
					// inflates a fresh view into trackInfoView.
					prepareTrackInfoDialog();
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fill the track info fields from stream metadata.
	 *
	 * @param item the stream's audio item
	 * @param info the stream metadata
	 */
	private void setStreamTrackInfo(AudioItem item, TrackInfo info) {
		String shoutcast;
		// TrackInfo.empty() marks "no metadata". Its listener fields are not shown.
		if (info != null && info != TrackInfo.empty()) {
			// Example: station title "Radio X" with song "Song" gives "Radio X", a blank line,
			// then "Song"; an empty song title leaves just the item title.
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		// Streams have no artist, album or year, so those fields are blanked and onPrepareDialog
		// hides their sections.
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The lookup is over, so nothing is pending any more.
	 */
	private void stopGettingTrackInfo() {
		// Clears the running lookup and its item once a result or fallback arrives.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Drops an earlier info dialog, so showDialog(2) builds it anew.
	 */
	private void prepareTrackInfoDialog() {
		// Removing the managed dialog destroys its cached instance, so the next showDialog(2)
		// creates it anew.
		removeDialog(2);
	}

	/**
	 * The info dialog opens at its top, as in showStreamTrackInfo.
	 */
	private void showCurrentlyPlayingMetadata() {
		// Resets the stored scroll offset, so the description section opens at its top.
		trackInfoScrollY = 0;
	}

	/**
	 * Forwards fetched metadata for the given item to the radio and keeps the address of a failed
	 * fetch.
	 */
	static final class MetadataResultListener implements HttpMetadataTask.ResultListener {

		/**
		 * Holds the activity and the item the fetch was started for, so a late result still fills
		 * in that item.
		 */
		final Radio250128 radio;
		final AudioItem   item;

		MetadataResultListener( Radio250128 radio, AudioItem item ){
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadataFetched( TrackInfo result ){
			// Passes the metadata on; showStreamTrackInfo posts its dialog work to the handler.
			radio.showStreamTrackInfo( item, result );
		}

		@Override
		public final void onFetchFailed( String badHtml, int failureType ){
			// Keep the stream address if the fetch failed or the data was bad
			if ( (failureType == -3) || (failureType == -1) ) {
				// Other failure types leave lastBadHtml unchanged, so the same URL is fetched
				// again on the next request.
				radio.lastBadHtml = badHtml;
			}
		}
	}

	/**
	 * Receives the tag lookup result for file and asset tracks and fills the info fields from it.
	 */
	static final class TrackInfoLoadCallback implements LoadCallback {

		final Radio250128 radio;
		final AudioItem   item;

		TrackInfoLoadCallback( Radio250128 radio, AudioItem item ){
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded( TrackTags trackInfo ){
			// Closes the progress dialog and clears the lookup state before the info dialog opens.
			radio.removeDialog( 3 );
			radio.stopGettingTrackInfo();
			radio.trackInfoTitle = item.title;
			// Null tags blank the three fields, so the dialog then shows only title and
			// description.
			if( null != trackInfo ){
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			// File tracks have no stream section, so it is blanked and hidden.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showCurrentlyPlayingMetadata();
			radio.showingTrackInfo = true;
			// The old dialog is removed before showDialog, so dialog 2 is rebuilt with the fields
			// set above.
			radio.prepareTrackInfoDialog();
			radio.showDialog( 2 );
			return;
		}
	}

	/**
	 * Posted when an asset cannot be opened; it shows the info dialog with only the item's title
	 * and description.
	 */
	static final class EmptyTrackInfoRunnable implements Runnable {

		final Radio250128 radio;
		final AudioItem   item;

		EmptyTrackInfoRunnable( Radio250128 radio, AudioItem item ){
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run(){
			radio.removeDialog( 3 );
			radio.stopGettingTrackInfo();
			// Here the old dialog is removed before the fields are set, which still happens before
			// showDialog rebuilds it.
			radio.prepareTrackInfoDialog();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showCurrentlyPlayingMetadata();
			radio.showingTrackInfo = true;
			radio.showDialog( 2 );
			return;
		}
	}

	/**
	 * Posted when dialog 3 is prepared with no pending item; it closes the progress dialog and
	 * shows a long error toast instead of info.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		final Radio250128 radio;

		TrackInfoErrorRunnable( Radio250128 radio ){
			this.radio = radio;
		}

		@Override
		public final void run(){
			radio.removeDialog( 3 );
			Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
			return;
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping its current track.
	 *
	 * @param newPlaylist the new playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing changes; when the service holds no playlist,
		// the new one is installed directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service holds the very object this screen showed, the track lookup is
				// skipped and the new playlist replaces it directly.
				if (!audioServicePlaylist.isSameAs(playlist)) {
					// A service playing an unrelated playlist is left alone.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Try to find current track in new playlist
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept when its item still equals the service's current
					// item; otherwise the current item is searched for in the new list.
					if (trackIndex == -1 ||
							!AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Searched by item first, then by URI. For example, if the playing
							// track moved from index 4 to index 2 in the new list, indexOf returns
							// 2.
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state, so the list shows the same
				// playing or paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// playerType is set again after setPlaylist, matching the other places that install a
			// playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stop blinking the current time and keep it visible.
	 */
	private void stopTimeBlink() {
		// Stops the blinking and makes the time visible, so it does not stay hidden after an off
		// phase.
		if (blinkScheduler != null && currentTimeView != null) {
			blinkScheduler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the current time.
	 */
	private void startTimeBlink() {
		if (blinkScheduler != null) {
			blinkScheduler.start();
		}
	}

	/**
	 * Reset the seek bar and the current time.
	 */
	private void resetProgress() {
		// Finds the seek bar lazily, since onStop drops the cached reference.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Play the track selected in the list.
	 *
	 * @param position the selected item's position
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, as for a row no longer bound to data, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Update context menu.
	 *
	 * @param menu the context menu being prepared
	 * @param position the position of the selected menu item
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Entries are only added for a valid index, and each uses the track position as its item
		// id; onContextItemSelected reads the position back from the id and the action from the
		// group id.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// The group ids here (6, 1, 2, 3, 4, 11 to 19) must match the cases in
				// onContextItemSelected.
				final int trackInfoGroup = 6;
				// With an item, its title heads the menu and track info is offered; a null item
				// gets a generic header and no info entry.
				menu.setHeaderTitle(item.title);
				menu.add(trackInfoGroup, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone type, since setRingtoneFromTrack refuses
			// ringtones without telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				final int shareGroup = 4;
				menu.add(shareGroup, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Remote files that are not live streams can be kept in the download cache
			if (item != null && item.isDownloadable() && !item.type.isLive()) {
				// Nine cache entries, added only for downloadable non-live items; groups 11 to 19
				// map to the cases in onContextItemSelected.
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_enqueue_download);
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
				menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_when_ready);
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause_after_download);
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop_after_download);
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Get activity title, for use in analytics reports.
	 *
	 * @return the activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// Read from the activity title resource, so it matches the toolbar title set in onCreate.
		return getString(R.string.Radio250128_activity_title);
	}

	/**
	 * Get activity type name, for use in analytics reports.
	 *
	 * @return the activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Whether this activity handles a custom window color.
	 *
	 * @return false
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Get an array of parent class names.
	 *
	 * @return an array of the parent class names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Check whether or not this activity a "detail" activity.
	 *
	 * @return true if this is a detail activity
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Check whether or not the parent activity can be reached.
	 *
	 * @return true if the parent is reachable
	 */
	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Check whether or not the toolbar should be enabled.
	 *
	 * @return true to enable toolbar
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the code used by requestWriteSettingsPermission when it opens the system
			// settings.
			case 50:  // write settings
				// If writing is now allowed, the flow continues to the storage permission step
				// with the saved type and track; otherwise the pending operation is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		// The superclass is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		// A null view is ignored.
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play installs this screen's playlist in the service each time, so pressing play
				// here switches the service over to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts from the playlist's current index, or from 0 when no playlist is loaded.
				playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause and stop are sent whenever a service is known, whichever playlist it is
			// playing.
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Only when the service holds this playlist does previous go to the service; otherwise
			// just the local index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				// The current playlist is loaded into service; safe to reference it
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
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
			if (isPlayingThisPlaylist()) {
				// The current playlist is loaded into service; safe to reference it
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				// The local step uses the MANUAL advance reason, the same as a user skip.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the playlist's
			// field, and shows a toast.
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for example, two
			// presses from OFF leave ALL_TRACKS stored and applied.
			Playlist.RepeatMode repeatMode = getRepeatMode();  // shorthand
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called when a context menu item has been selected.
	 *
	 * @param item the selected menu item
	 * @return true to consume the selection
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track position set by onCreateTrackContextMenu.
		int position = item.getItemId();
		// An id of -1 goes to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Stores the item and shows dialog 3. The lookup itself starts in onPrepareDialog(3),
			// which runs each time that dialog is prepared.
			case 6:  // track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// With write-settings access the storage-permission step runs next; without it, the
			// settings request runs first and onActivityResult resumes. Both record the pending
			// type and position.
			case 1:  // ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:  // notification
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:  // alarm
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:  // share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// Uses the same text as the options menu share, built from this row's
							// item.
							String shareNowPlaying = buildNowPlayingText(trackItem);
							// An item with neither title nor URI gives an empty text, and the app
							// label is shared instead.
							if (shareNowPlaying.length() == 0) {
								shareNowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareNowPlaying);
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
			// Downloads the track and plays it once ready; live streams and items that cannot be
			// downloaded are skipped.
			case 11:  // play cached track
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
						// Each PendingIntent gets a fresh request code from RequestCodes, so a new
						// one does not match and reuse an earlier one with an equal intent.
						int requestCode = RequestCodes.next();  // play cached track request code
						String title = selectedItem.title;  // shorthand
						// The play intent names AudioService directly, since the service may not
						// be bound when the download finishes.
						Intent playCachedIntent = new Intent("com.pritafen.animemusicpiano.audio.action.PLAY", null, this, AudioService.class);
						playCachedIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", position);
						playCachedIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playCachedIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_ID", playlist.id);
						}
						playCachedIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX", Radio250128_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playCachedIntent.putExtra("com.pritafen.animemusicpiano.extra.TITLE", title);
						}
						// A load intent for this playlist's file travels along, wrapped as an
						// immutable PendingIntent.
						Intent playlistLoadIntent = Radio250128_PlaylistManager.createLoadIntent(this, "Radio250128_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
						playCachedIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						// Immutable, so the cache service can fire it but not change its extras.
						PendingIntent playCachedPendingIntent = PendingIntent.getService(this, requestCode, playCachedIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playCachedPendingIntent != null) {
							// When bound, the cache service is called directly; otherwise a
							// DOWNLOAD intent with autoplay extras starts it.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, playCachedPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT", playCachedPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without autoplay, either directly or through a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:  // download track to cache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(selectedItem.uri);
						}
					}
				}
				break;
			// Cancel needs a bound cache service; without one this entry does nothing.
			case 13:  // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Both play entries start playback at once through playTrack.
			case 14:
			case 15:  // play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause acts only if the selected row is the current track of this playlist in the
			// service.
			case 16:  // pause
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:  // stop
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Restart resets the saved progress to 0. For the playing track it also seeks the
			// service to 0; for other rows it needs the cache service, and the rows are redrawn
			// only when something changed.
			case 18:  // restart
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly when bound, otherwise through a DELETE intent.
			case 19:  // delete cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group counts as handled, even when its conditions blocked the action.
		return true;
	}

	/**
	 * Initialize activity.
	 *
	 * @param icicle Activity saved state (null = no saved state)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Obtained before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250128_activity_title);

		// Set audio controls style
		ViewStub audio_controls = (ViewStub) findViewById(R.id.music_controls);
		// The stub takes the radio controls layout. If inflating yields nothing, the stub is
		// hidden.
		if (audio_controls != null) {
			audio_controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the stub's inflated view id from being overridden.
			audio_controls.setInflatedId(View.NO_ID);
			View inflated = audio_controls.inflate();
			if (inflated == null) {
				audio_controls.setVisibility(View.GONE);
			}
		}

		// Set up buttons
		if (playButton == null) {
			// Only play, pause and stop get click listeners here.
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

		// Initialize the list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the list skip relayout when the adapter content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppLabels.getAppNameId(this);
		}

		// Check for saved state
		boolean gettingTrackInfo;
		// A saved state means recreation, so the info dialog state, title, refresh flags and
		// expandability come back from the bundle.
		if (icicle != null) {
			gettingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			// A pending item means a lookup was running, which also counts as getting track info
			// for the age limit below.
			pendingTrackItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			// The restored status text is put back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRefreshPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// Initialize playlist
		Intent launchIntent = getIntent();
		boolean fromNotification;
		if (launchIntent != null) {
			// The launch intent can ask for a track; "fromNotification" marks a launch from the
			// player notification.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// Auto-play from the top happens only on a fresh start not launched from a notification;
		// for example, a rotation brings a bundle and so never auto-plays.
		autoPlayOnStart = icicle == null && !fromNotification;
		// When the manager is idle, this screen starts its own load or builds its playlist; when
		// it is busy, its broadcast will deliver the playlist.
		if (!Radio250128_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio250128_track_types, R.array.Radio250128_track_files);
			if (playlistExpandable) {
				// Load the saved playlist, with a one-day age limit unless track info is pending
				needRefreshAction = true;
				// One day is 3600000 × 24 = 86,400,000 ms. While the info dialog is shown or
				// pending, 0 is passed instead.
				long ageLimit = !showingTrackInfo && !gettingTrackInfo ?
						3600000L * 24L : 0L;
				startPlaylistLoad(ageLimit);
			} else {
				// Build the playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The resource-built playlist takes the same id as the manager's, so
				// isSamePlaylist can match it against the service's playlist.
				builder.id = "Radio250128/radio_playlist_6";
				builder = builder.withTracks(this, R.array.Radio250128_track_files, R.array.Radio250128_track_titles,
						R.array.Radio250128_track_descriptions, R.array.Radio250128_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistOrder();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = this.getClass().getName();
				playlist = builder.build();
				// Resource playlists are ready at once, so the list and auto-play are handled now.
				refreshTrackList();
			}
		} else {
			// Playlist manager is already loading or expanding
			if (icicle == null) {
				// After recreation, these two flags came from the bundle, so they are computed
				// only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio250128_track_types, R.array.Radio250128_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows refresh progress; a load in progress shows none.
			if (Radio250128_PlaylistManager.isExpanding(this)) {
				// Show refresh action while playlist expands
				showRefreshAction();
			}
		}

		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		// Get display rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Without a display, rotation stays -1.
			rotation = display.getRotation();
		}

		// -1 takes the toolbar color from the theme; onToolbarSwatchReady later applies the real
		// toolbar color.
		applyToolbarColors(-1);
	}

	/**
	 * Create activity dialogs.
	 *
	 * @param id the dialog ID
	 * @return the created the dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Each creation inflates a new view into trackInfoView, which onPrepareDialog fills
			// and onSaveInstanceState reads the scroll offset from.
			case 2:   // Track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				// OK and cancel both clear showingTrackInfo, so the dialog is not filled again or
				// restored as open.
				builder.setPositiveButton(R.string.track_info_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			// Indeterminate progress shown while a lookup runs; onPrepareDialog(3) starts the
			// lookup.
			case 3: {  // "Getting track info" progress dialog
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancelling stops the running task and forgets the item. The dialog is
						// removed only when a task was running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				// Other ids go to the superclass.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Initialize the options menu.
	 *
	 * @param menu the options menu
	 * @return true so menu is displayed
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon, or removed when sharing is
		// disabled.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// Make sure it's on action bar
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for manager-backed playlists; progress requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressRefreshPending) {
				showRefreshAction();
			}
		} else {
			// With no refresh item, later show and hide calls only track the pending flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content ad into the same layout as onCreate.
		AdLoader.load(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup so it does not show dialogs on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// The service reference is dropped here rather than in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called when an options item has been selected.
	 *
	 * @param item the selected menu item
	 * @return true to consume the selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh saves the list position first, then starts a new expansion, which shows
			// progress.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat items act only with a loaded playlist, and otherwise fall through to the
			// superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.share:
				String shareNowPlaying = "";
				// Prefers the service's now-playing text, even if it plays another playlist. The
				// "no track" text is not shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareNowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// Appends a space and the URI when the current item allows it. For example,
					// text "Song A" and URI u give the listening_to text for "Song A", a space,
					// then u.
					if (currentItem != null && currentItem.isUriShareable()) {
						if (shareNowPlaying.length() > 0) {
							shareNowPlaying += " ";
						}
						shareNowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is described instead,
					// when one is selected.
					shareNowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				// With nothing else to say, the app label goes into the listening_to text.
				if (shareNowPlaying.length() == 0) {
					shareNowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareNowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			// Menu shuffle changes show no toast, unlike the indicator buttons.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			// Stop always counts as handled, even without a service.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items, including repeat items without a playlist, go to the superclass.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Called when activity is ready to go into background.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Saved on each pause, so a later restoreListPosition returns to the same row.
		saveListState();

		retainingConfiguration = false;
	}

	/**
	 * Called to prepare dialogs.
	 *
	 * @param id     the dialog ID
	 * @param dialog the dialog that has been created
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the track info fields each time it is shown; dialog 3 starts the
		// lookup.
		if (id == 2) {
			// Prepare the track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				// Each section below shows its heading, separator and text only when its field is
				// non-empty and hides all three otherwise. So stream info shows the stream section
				// and files show their tags.
				View view = trackInfoView;  // shorthand

				// Set dialog title
				TextView titleView = (TextView)view.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the "no title" text.
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Handle Artist section
				View artistHeadingView = view.findViewById(R.id.artist_heading);
				View artistHeadingSeparator = view.findViewById(R.id.artist_line);
				TextView artistView = (TextView)view.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistHeadingSeparator != null) {
						artistHeadingSeparator.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistHeadingSeparator != null) {
						artistHeadingSeparator.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Handle Album section
				View albumHeadingView = view.findViewById(R.id.album_heading);
				View albumHeadingSeparator = view.findViewById(R.id.album_line);
				TextView albumView = (TextView)view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumHeadingSeparator != null) {
						albumHeadingSeparator.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumHeadingSeparator != null) {
						albumHeadingSeparator.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Handle Year section
				View yearHeadingView = view.findViewById(R.id.year_heading);
				View yearHeadingSeparator = view.findViewById(R.id.year_line);
				TextView yearView = (TextView)view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearHeadingSeparator != null) {
						yearHeadingSeparator.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearHeadingSeparator != null) {
						yearHeadingSeparator.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				// Handle Stream info section
				View shoutcastHeadingView = view.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingSeparator = view.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastHeadingSeparator != null) {
						shoutcastHeadingSeparator.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastHeadingSeparator != null) {
						shoutcastHeadingSeparator.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Handle Description section
				View descriptionHeadingView = view.findViewById(R.id.description_heading);
				View descriptionHeadingSeparator = view.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionHeadingSeparator != null) {
						descriptionHeadingSeparator.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the content height is
						// known. It is restored only when a description exists.
						final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionHeadingSeparator != null) {
						descriptionHeadingSeparator.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {  // "Getting track info" progress dialog
			// With no pending item, as when the dialog is restored after the item was lost, an
			// error toast is posted.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get server metadata over HTTP. A URL that failed last time is shown
				// with the empty TrackInfo, so only title and description appear.
				if (item.type.isLive()) {
					final String url = item.uri;
					if (isNewBadHtml(url)) {
						pendingTrackItem = item;
						HttpMetadataTask.ResultListener callback = new MetadataResultListener(this, item);
						HttpMetadataTask task = new HttpMetadataTask(callback);
						// Stored before execute, so the progress dialog's cancel can stop it.
						trackInfoTask = task;
						task.execute(url);
						return;
					}
					showStreamTrackInfo(item, TrackInfo.empty());
					return;
				}
				// Files and assets get their tags through TrackInfoLoadCallback.
				pendingTrackItem = item;
				// Files show their own tags: artist, album and year.
				LoadCallback callback = new TrackInfoLoadCallback(this, item);

				// Assets are opened through the asset manager, inside the playlist folder when one
				// is set.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the URI as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(afd);
						return;
					} catch (IOException e) {
						// On failure the lookup state is cleared and the dialog opens with only
						// title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new EmptyTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Other items are read from their URI by the stream tag task.
				StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Called to prepare options menu.
	 *
	 * @param menu the options menu
	 * @return true for menu to be displayed
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Process result of permission request dialog.
	 *
	 * @param requestCode  the code used for the permission request
	 * @param permissions  the permissions requested
	 * @param grantResults the results of requests
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 come from requestRingtonePermission; the track comes from the pending
		// field.
		switch (requestCode) {
			case 1: {  // ringtone
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// If the request is cancelled or denied, nothing is set.
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {  // notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {  // alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including codes passed to the superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Called when activity is about to become visible again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists react to the manager's stored status when the screen
		// returns.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Radio250128_PlaylistManager.readStatus(this);
			// EXPANDED starts a fresh expansion, SAVED reloads with a one-day limit, and other
			// statuses do nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(3600000L * 24L);
			}
		}
	}

	/**
	 * Restore saved instance values.
	 *
	 * @param state the state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Handle activity resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called when activity needs a retained instance for a configuration change.
	 *
	 * @return custom object that is retained
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save instance variables for a config change or kill/resume.
	 *
	 * @param state the current state
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The pending item is saved only while a lookup runs, so onCreate can tell a running
		// lookup apart.
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the key is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		// Refresh flags and expandability are saved so onCreate can skip recomputing them after
		// recreation.
		state.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Handle activity start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Read on each start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds once per start. The START intent carries player type 3, and onServiceConnected
		// takes over from there.
		if (!serviceBound && !serviceBindRequested) {
			// Bind the service
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.pritafen.animemusicpiano.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service serves the cache commands and the cache task
		if (!cacheBound) {
			// bindService returns whether the bind request was accepted; on false the next onStart
			// tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and nulls the field, so it is registered at most once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED");
			filter.addAction("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritafen.animemusicpiano.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritafen.animemusicpiano.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses the service reference kept through onStop, so the controls show the current state
		// before the rebind completes.
		updateNowPlaying();
	}

	/**
	 * Shut down when no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio250128_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling stops its loop between items and keeps onPostExecute from touching the list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Release audio playback service
		if (serviceBindRequested) {
			// Unbinds only if a bind was requested, and resets both flags so onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			// Like audioService, audioCacheService stays set, so a cache task still running
			// finds it.
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Stop listening for broadcasts
		if (audioServiceReceiver != null) {
			// Receivers are removed, so broadcasts while stopped do not update hidden views.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The position loop and the blink start again on the next bind.
		if (currentTimeView != null) {
			// Stops the one-second position loop.
			currentTimeView.removeCallbacks(progressRunnable);
		}
		stopTimeBlink();

		// Clear view refs
		trackTitleView = null;
		// Dropped so the next lookups find the current views; hiding the refresh action also
		// clears the pending flag.
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Respond to toolbar ready "event".
	 *
	 * @param swatchColor  the swatch color
	 * @param toolbarColor the toolbar color
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
		// -1 means no swatch, and the controls keep their background.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			// Match controls background to swatch
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// The toolbar color is applied to the controls even when no swatch came.
		applyToolbarColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set the content view for this activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//region Private
	/**
	 * Apply toolbar colors.
	 *
	 * @param toolbarColor the toolbar color, or -1 to take it from the theme
	 */
	private void applyToolbarColors(int toolbarColor) {
		int toolbarTheme;
		// -1 takes the primary color of the toolbar theme. If the theme attribute does not
		// resolve, the previous toolbarColor stays.
		if (toolbarColor == -1) {
			toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemeStyle(this, toolbarTheme));
				this.toolbarColor = toolbarColor;
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		// The accent starts as the toolbar color and is replaced by the theme's secondary color
		// when the theme resolves.
		this.toolbarAccentColor = this.toolbarColor;
		toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.toolbarAccentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemeStyle(this, toolbarTheme), this.toolbarColor);
		}

		// Set player button colors
		ImageView playButton = (ImageView) findViewById(R.id.play);
		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
		// the same color.
		if (playButton != null) {
			playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Set track title and current time colors
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.toolbarColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.toolbarColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Check that the app may write system settings.
	 *
	 * @return true if system settings may be written
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		// Below API 23 no check is needed, so the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// M (23) and up requires a special check
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Check to see if the device has telephony.
	 *
	 * @return true if a phone type is reported or the telephony service is missing
	 */
	private boolean hasTelephony() {
		// A missing telephony service counts as having telephony, and only PHONE_TYPE_NONE counts
		// as none.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Check whether the external storage is mounted (such as the SD card)
	 *
	 * @return true if the external storage is mounted
	 */
	private static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state counts; read-only and other states do not.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Initiate ringtone/notification/alarm operation.
	 *
	 * @param position the position of the track to be set as a ringtone
	 * @param type the ringtone type to set
	 */
	private void setRingtoneFromTrack(final int position, final int type) {
		// Needs mounted external storage, then a valid track, which must not be live, and then
		// telephony for ringtones.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid index gives a null item and the "could not get item" toast.
				item = playlist.isValidIndex(position) ? playlist.getItem(position): null;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLive()) {
					String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are allowed on devices without a phone, but
				// ringtones are not.
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Start set ringtone service
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				// SetRingtoneService gets the item, the playlist folder and the type, and reports
				// back through SetRingtoneReceiver.
				setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, text , Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Return the name of the requested ringtone type.
	 *
	 * @param type the type code
	 * @return the ringtone friendly name
	 */
	private String getRingtoneTypeName(final int type) {
		int typeId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	/**
	 * Handle results for ring tone operations.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both outcomes are received but need no further action here.
			String action = intent.getAction();
			if ("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone was set; nothing more to do
			} else if ("com.pritafen.animemusicpiano.SetRingtoneService.ERROR".equals(action)) {
				// Setting the ringtone failed; nothing more to do
			}
		}
	}

	/**
	 * Shared playlist manager notification handler.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// True when the service has no playlist or holds this screen's old one; computed
			// before playlist is replaced.
			boolean serviceHadPlaylist;
			// The stored modes are reapplied to each newly loaded playlist.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The stored modes are read before the playlist changes and are applied to whichever
			// playlist arrives.
			Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
			if ("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				serviceHadPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded playlist comes through the manager's static getter; a null one
				// changes nothing.
				Playlist activePlaylist = Radio250128_PlaylistManager.getCurrentPlaylist();
				if (activePlaylist != null) {
					playlist = activePlaylist;
					// Reapply modes in case changed
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync happens while the service still holds its old playlist, so the current
					// track can be found in the new list.
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Saved straight after loading, so the file holds the playlist with the
					// reapplied modes.
					savePlaylist();
					// If the service had none or the same playlist, it receives this object again
					// after the sync.
					if (serviceHadPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// A paused service on this playlist starts the time blinking, as
					// onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist means expanding a new one from resources.
				expandPlaylist();
			} else if ("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				serviceHadPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist expandedPlaylist = Radio250128_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// Reapply modes in case changed
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (serviceHadPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden whether or not an expanded playlist was delivered.
				hideRefreshAction();
			} else if ("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING hides the progress; other statuses are ignored.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(statusName);  // shorthand
					switch (statusValue) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Define callbacks for audio service binding/unbinding.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; get() yields the instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update play controls and current time
			updateNowPlaying();
			// A paused service on this playlist starts the blink at once.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist without auto-play. A service on the same
				// playlist gives its own object to this screen, so index and state are shared.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Service has no playlist loaded; supply our current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Service has a playlist; check to see if it has same playlist
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Same playlist; resync our playlist to service's
						playlist = audioServicePlaylist;
						// Another playlist in the service is left playing, and this screen keeps
						// its own list.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter is switched to the service's object, so its rows show the
						// service's state.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					// Play the requested track
					playTrack(autoPlayTrack);
					// A requested track wins over auto-play from the top, and both flags are
					// cleared.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					// Start playing from top of list
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						// Same rule as refreshTrackList: play from the top only if the service is
						// stopped or paused on another playlist.
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Define callbacks for audio cache service binding.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder's reference gives the cache service instance, and the flag is set again
			// here.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Load up the media cache info
			audioCacheService.setCurrentFile("audio_cache.dat");
			// The current cache file is set first, then mergeAndDelete is called with this
			// screen's own cache file name.
			audioCacheService.mergeAndDelete("Radio250128_cache.dat");

			// Bring the cache records in line with the files on disk and the player's state
			cacheTask = new PlaylistCacheTask();
			// A new task on each connection checks the cache records against the files on disk and
			// the player's state.
			cacheTask.activity = Radio250128.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The bound flag and stateCallback are cleared, but audioCacheService is kept.
			stateCallback = null;
		}
	};

	/**
	 * Handle audio service broadcasts of state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (!isPlayingThisPlaylist()) {
				return;  // Not for us
			}
			if ("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.pritafen.animemusicpiano.extra.STATE");
				// The player type is read but does not affect the handling.
				intent.getIntExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
				// The state name is parsed with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the position
					// to 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets progress and blanks the title, unless it already shows the
					// "no track" text.
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing refreshes time and title and stops the blink.
					case Playing:
						updateNowPlaying();
						updatePlayControls(true);
						stopTimeBlink();
						break;

					// Paused shows the play button and starts blinking the time.
					case Paused:
						updatePlayControls(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				// Refresh track list to show new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows, so their state indicators follow playback.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED".equals(action)) {
				// With a seek bar the position also moves the bar; without one only the time text
				// changes.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". While stopped, a new text blanks the title unless
				// it shows "no track".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.pritafen.animemusicpiano.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a null message leaves it.
				String message = intent.getStringExtra("com.pritafen.animemusicpiano.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Catch audio cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered so cache broadcasts are delivered; it takes no action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here
		}
	}

	/**
	 * Blinks the current time while paused.
	 */
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {

			if (currentTimeView != null) {
				// Each tick flips visibility; nothing happens while the time view has not been
				// found.
				currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Set the current time text.
	 *
	 * @param time the time string to set
	 */
	private void setCurrentTimeText(String time) {
		// The time view is found lazily on first use.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Handle seek bar updates.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops once the service is gone; only a playing service schedules the next tick 1000
			// ms later.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means unknown position and shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Without a seek bar, only the time text updates, and the next tick is posted
					// on the time view.
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Set the current track title.
	 *
	 * @param title the title to set
	 */
	private void setTrackTitle(String title) {
		// The text is kept in statusText even when no view exists, so it is saved and checked
		// later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Reconciles the cache states of the playlist's tracks in the background
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * The activity this task works on, set before execute.
		 */
		Radio250128 activity;

		/**
		 * Runs off the main thread, reading the playlist and service state and updating cache
		 * records.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true when any record changes, so onPostExecute knows to redraw.
			boolean adapterChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Whether cached files are kept, and whether queued downloads are resumed.
				boolean retainCachedFiles = NetworkUtils.isCacheEnabled();
				boolean autoDownloadInAction = NetworkUtils.isAutoDownloadEnabled();

				// With a known service, downloaded flags and play statuses are reconciled; without
				// one only the downloaded flags are.
				if (activity.audioService != null) {
					final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item. isSamePlaylist is then false, so the status reset below
					// applies and the current-item branch is skipped.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop checks for cancellation between items, so onStop can end it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.downloaded) {
									// A downloaded flag is cleared unless files are retained and
									// the file exists.
									if (!(retainCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(path, false);
										adapterChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag gets the flag when the
									// file is retained and present; otherwise it falls back to
									// NONE.
									if (retainCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(path, true);
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									adapterChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that can still be downloaded
								// are queued again.
								if (autoDownloadInAction && state == CacheItem.CacheState.QUEUED) {
									// Re-queue the queued download
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {
									// No longer playing this track
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									// PLAYING or STREAMING records not matching the service's
									// current track become STOPPED.
									adapterChanged = true;
								}
							}
							// The current track of this playlist gets STREAMING, PLAYING or PAUSED
							// to match the service.
							if (isSamePlaylist && isCurrentItem) {
								CacheItem.CacheState statusChange;
								// Make sure playing, streaming and paused are properly reported
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										statusChange = CacheItem.CacheState.STREAMING;
									} else {
										statusChange = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// its status.
										continue;
									}
									statusChange = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(path, statusChange);
								adapterChanged = true;
							}
						}
					}
				} else {
					// Without a service, only the downloaded flag and the DOWNLOADED state are
					// reconciled.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.downloaded) {
									// The record is left alone when the retained file exists.
									if (retainCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(path, false);
								} else {
									// Records not in DOWNLOADED state are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (retainCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(path, true);
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
								}
								adapterChanged = true;
							}
						}
					}
				}
			}
			// Returned as an Object, which onPostExecute casts back to Boolean.
			return adapterChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Runs on the main thread and redraws only if not cancelled, something changed and the
			// list exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * A cancelled task does nothing further.
		 */
		@Override
		protected final void onCancelled() {
		}
	}
	//endregion
}
