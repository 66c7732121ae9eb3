/*
 * Shows a playlist of radio and audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a second bound AudioCacheService keeps downloaded copies of tracks. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the Radio250126_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a
 * new playlist that syncPlaylist hands to the player. onStart binds both services and registers
 * four local broadcast receivers, and onStop undoes all of it, so the service fields are only
 * dependable between those two calls. Per-track actions come from a context menu whose group id
 * picks the action, and ringtone actions pass through permission dialogs by way of the pending
 * fields. Track details are fetched by background tasks and shown in two managed dialogs, loading
 * (3) and ready (2), whose text lives in the trackInfo fields that survive recreation through the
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
 * The activity is its own click listener for the player buttons, and its own row click and row
 * context-menu listener for PlaylistAdapter, so every user action on the list lands in
 * onItemClick, onCreateTrackContextMenu or onContextItemSelected.
 */
public class Radio250126 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Created in onCreate; the layout manager is also read by saveListState and
	 * restoreScrollPosition to keep the scroll position in the activity's preferences.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet looked up; onCreate fills it from AppLabels, and the share actions use the
	 * label it names as fallback text when no track text can be built.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Starting values stay in force until applyToolbarColors replaces them with a theme or swatch
	 * color.
	 */
	private int toolbarIconColor = -536870913;
	private int toolbarAccentColor = -536870913;

	private Playlist playlist;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. Whichever of
	 * onServiceConnected or refreshList first has both a service and a playlist consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; it asks for track 0 to
	 * start once both service and playlist exist, and is cleared after that first attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the track list comes through the playlist manager; it decides whether onStop saves
	 * the list and whether onRestart reloads it, and it is kept across recreation in the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the system asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Running lookup for the track info dialog; cancelling the loading dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	private CacheBinding cacheBinding;
	/**
	 * Item whose details are being fetched. Saved as GettingTrackInfo, so after recreation the
	 * loading dialog is shown again and onPrepareDialog restarts the lookup for it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True while the ready dialog is meant to be visible; its OK button and cancel clear it, and
	 * onSaveInstanceState only records the scroll offset while it is set.
	 */
	boolean showingTrackInfo = false;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Text and scroll offset shown by the ready dialog. They are filled by showTrackInfo or the
	 * load callbacks, read by onPrepareDialog and written to the saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	private View trackInfoView;

	/**
	 * Set by MetadataResultListener.onFetchFailed for a bad page or HTTP status;
	 * differsFromLastBad7Html compares a stream URI against it, and an equal value makes the info
	 * dialog skip a new metadata fetch.
	 */
	volatile String lastBad7Html = null;

	/**
	 * serviceBound holds from onServiceConnected until disconnect or unbind. bindRequested stops
	 * onStart from binding a second time while a bind is outstanding and tells onStop that
	 * unbindService must be called.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Receives the AudioService instance after binding and reconciles it with this screen's
	 * playlist and any pending autoplay request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; the null checks below cover the case
			// where the reference yields nothing.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// The controls are brought up to date first, so they show the service's state even
			// when the playlist is still loading.
			updateNowPlaying();
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				// A service paused on this same list makes the elapsed time blink, as it would
				// after a Paused broadcast.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			// Without a playlist yet (still being loaded by the manager) there is nothing to hand
			// over; PlaylistManagerReceiver does the sync when the list arrives.
			if (playlist == null)
			{
				return;
			}
			if (audioService == null)
			{
				return;
			}
			// A service with no list or an empty one takes this playlist without starting. If it
			// already holds the same playlist, the activity adopts the service's instance so the
			// rows show the index and state the service keeps. A different non-empty list is left
			// alone, so playback started elsewhere goes on.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSamePlaylist(servicePlaylist))
			{
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// An explicit track from the intent always plays here. Otherwise a pending autoplay
			// starts track 0 only when the service is stopped, or paused on another list; for
			// example, a service paused on this same list is not restarted.
			if (autoPlayTrack >= 0)
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the cache service, points it at the shared cache file and starts a CacheSyncTask to
	 * reconcile its records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The current file is set before mergeAndDelete is called with this activity's own
			// cache file name, and both happen before the sync task reads records.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio250126_cache.dat");
			// The cache records are checked against the files and the player now that the
			// service is there.
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			// A new task is created on each bind because an AsyncTask instance can be executed
			// only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio250126.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag and cacheBinding are cleared; audioCacheService is released in onStop.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the elapsed time view on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips between visible and invisible; every place that stops the timer
				// also forces the view back to VISIBLE so it is never left hidden.
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), plus the playback state
	 * name and current index when a playlist exists, in the activity's private preferences.
	 * restoreScrollPosition reads back the row index.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", position);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the value is stored before onPause returns
					// or the list is rebuilt.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or row 0 when nothing was saved; refreshList
	 * calls it after attaching or updating the adapter.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null)
		{
			int position = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Builds the share text. Example: title "A", artist "B", year "2000" gives "A (B, 2000)". Only
	 * the title gives "A". With no title the URI alone is used. The result passes through the
	 * listening_to format string; with neither title nor URI it is empty.
	 */
	private String describeTrack(AudioItem item)
	{
		// The empty start value is what makes the method return an empty string when the item is
		// null or has neither title nor URI.
		String track = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only the pieces that are present go inside the parentheses, each after a comma.
				// For example artist "B" and year "2000" without an album give "A (B, 2000)", and
				// album "C" alone gives "A (C)".
				if (hasArtist || hasAlbum || hasYear)
				{
					track = title + " (";
					if (hasArtist)
					{
						track += artist;
						if (hasAlbum)
						{
							track += ", " + album;
						}
						if (hasYear)
						{
							track += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						track += album;
						if (hasYear)
						{
							track += ", " + year;
						}
					}
					else if (hasYear)
					{
						track += year;
					}
					track += ")";
				}
				else
				{
					track = title;
				}
				// A shareable URI is added after a space, so the shared text reads like "A (B,
				// 2000)" followed by the address.
				if (item.isUriShareable())
				{
					if (track.length() > 0)
					{
						track += " ";
					}
					track += item.uri;
				}
			}
			else
			{
				// Without a title the URI stands alone, even when it is not marked shareable.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					track = item.uri;
				}
			}
		}
		// The listening_to format string wraps any non-empty text; callers test for the empty
		// result and put the app label in its place.
		return track.length() > 0 ? getString(R.string.listening_to, track) : "";
	}

	/**
	 * Picks the icon color (the toolbar theme's primary color when buttonColor is -1, else
	 * buttonColor itself) and the accent color (the theme's secondary color, falling back to the
	 * icon color), then tints the play, pause and stop symbols and the title and time text. If the
	 * theme cannot be resolved, a -1 request leaves the previous icon color in place.
	 */
	private void applyToolbarColors(int buttonColor)
	{
		// Without a given color, use the primary color of the toolbar theme
		if (buttonColor == -1)
		{
			int toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) // zero means it couldn't be resolved
			{
				buttonColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemeStyle(this, toolbarTheme));
				toolbarIconColor = buttonColor;
			}
		}
		else
		{
			toolbarIconColor = buttonColor;
		}

		// The accent starts equal to the icon color, so it still has a value when the theme lookup
		// below fails.
		toolbarAccentColor = toolbarIconColor;

		int toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarAccentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemeStyle(this, toolbarTheme), toolbarIconColor);
		}

		// SRC_IN keeps each symbol's shape and replaces its pixels with the icon color.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(toolbarIconColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(toolbarIconColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
		{
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace the shown text instead of queueing
	 * several messages; null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether that list is
	 * playing, paused or stopped; it does not check the player state.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	/**
	 * Exactly one of play and pause is shown: pause only when the caller reports playing and the
	 * service holds this list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlayingCurrentPlaylist()) // playing current list
		{
			isPlaying = true;
		}
		else // paused or not current list
		{
			isPlaying = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else // paused or not current list
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ringtone type code (1, 2 or 3) and row index kept while permission dialogs are open; -1
	 * means nothing is pending, and every dialog outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Type 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm sound. The same
	 * number serves as the permission request code, so onRequestPermissionsResult can map a grant
	 * back to the right ringtone type.
	 */
	private void saveToRingtoneWithPermission(int type, int trackIndex)
	{
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			pendingRequestCode = type;
			pendingTrackIndex = trackIndex;

			// When the system says an explanation is due, a confirm dialog comes first and the
			// permission is only requested after Allow; Cancel or dismissing clears the pending
			// values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first, then request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request), // message
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									// pendingRequestCode equals the type saved above, so the
									// result arrives with request code 1, 2 or 3.
									ActivityCompat.requestPermissions(Radio250126.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																							pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed: request at once, with the type as request code and the
				// pending fields left for the result callback.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else // already have permission - set ringtone and reset pending fields
		{
			// Permission already held: set the sound straight away and clear the pending state.
			switch (type)
			{
				case 1:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 come from saveToRingtoneWithPermission; only the first grant result is
	 * checked, and the pending index saved before the request picks the track. Other codes go to
	 * the base class. The pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after any result, granted or not, so a later grant can't reuse an old track
		// index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Below API 23 the method always returns true; from 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;          // API levels below 23 don't need this
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // Marshmallow
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the type and track, then asks the user to open the system screen for changing system
	 * settings for this package. The screen is started with request code 50, which
	 * onActivityResult checks before resuming the ringtone flow.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), // message
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pritafen.animemusicpiano"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Result of the WRITE_SETTINGS screen opened by requestWriteSettingsPermission()
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code of the settings screen is not used; permission is checked again
		// directly. When it is now granted, the pending request continues into the
		// storage-permission step, otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					saveToRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and, for the ringtone type only, that the device has
	 * telephony. Then it starts SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type. Each failed check shows its own long toast.
	 */
	private void setRingtoneForItem(int trackIndex, int ringtoneType)
	{
		// External storage is required
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					// Live streams have no file to save, so they are refused with a message naming
					// the sound type.
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones need a device with telephony
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The work itself is done by SetRingtoneService; the activity only passes the
					// item, folder and type as extras.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cached title view. playTrack and onStop set it back to null, and updateNowPlaying only
	 * writes the service's now-playing text while it is null.
	 */
	private TextView trackTitleView;

	/**
	 * Moves the list's current index first, so the row highlight changes even when the adapter has
	 * no item for that index or the service is not yet bound. With both present, the list is
	 * handed to the service and its play action is started with TRACK_INDEX.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forgetting the view makes updateNowPlaying, here or after binding, write the new
			// track's now-playing text.
			trackTitleView = null;
			// The play intent doubles as the bind intent when the service is not yet bound; the
			// connection callback then updates the display.
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else // already bound
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * statusText is recorded first, so the text survives recreation even if the title view has not
	 * been found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private boolean blinkState = false;

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Created on the main thread with the activity, so task callbacks can post their dialog work
	 * to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service once a second while it plays, posting itself again each time and stopping
	 * on its own when playback stops. An unknown position (-1) shows "0:00". updateNowPlaying
	 * removes pending copies before posting, so only one loop runs.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// With a seek bar, the bar and the time text follow the position, and the
					// re-post goes through the seek bar's queue.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timestamp = TimeFormatter.format(position);
						setCurrentTimeText(timestamp);
					}
					else // position unknown
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000); // 1 second interval
					}
					// Returning here keeps the seek-bar branch from also running the text-only
					// branch below.
					return; // we have a seek bar
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					String timestamp = TimeFormatter.format(position);
					setCurrentTimeText(timestamp);
				}
				else // position unknown
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressRunnable, 1000); // 1 second interval
				}
			}
		}
	};

	/**
	 * Does nothing unless the service holds this playlist. It writes the title only when the
	 * cached view is null, shows the position, restarts the one-second loop while playing, and
	 * sets the play and pause buttons from the service state.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing first keeps repeated calls from stacking several polling loops.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for messages; any other value throws, and
	 * the callers here pass only the three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:        resourceId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION:    resourceId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:           resourceId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Binds the audio service if no bind is outstanding, registers the receivers for audio,
	 * ringtone, playlist manager and cache broadcasts, binds the cache service, and updates the
	 * display. onStop reverses each step, so a start after a stop registers everything afresh.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the audio source type from preferences
		playbackSource = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;
			Intent intent = new Intent("com.pritafen.animemusicpiano.audio.action.START", null, this, AudioService.class);
			// The start intent carries player type 3, the same value the activity writes to
			// audioService.playerType everywhere else.
			intent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio service receiver
		if (audioServiceReceiver == null)
		{
			// These five actions cover the service's state, now-playing text, position, track
			// change and error broadcasts, all handled by AudioServiceReceiver.
			IntentFilter iFilter = new IntentFilter("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED");
			iFilter.addAction("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.pritafen.animemusicpiano.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}

		// Register the ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.pritafen.animemusicpiano.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}

		if (!cacheBound)
		{
			// cacheBound takes bindService's return value, so it is true as soon as binding is
			// accepted; that is what onStop uses to decide whether to unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			iFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			iFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			iFilter.addAction(AudioCacheService.BROADCAST_ERROR);
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, iFilter);
		}

		// The service may already be bound from before a stop, so the display is brought up to
		// date now.
		updateNowPlaying();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The scroll row and playback state are stored every time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * both services, unregisters all four receivers, stops the time loop and blinking, and forgets
	 * cached views. The next onStart and bind rebuild all of this.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is saving or expanding, so a second save is not
		// started on top of it.
		if (playlistExpandable)
		{
			if (!Radio250126_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding follows bindRequested rather than serviceBound, so a bind still waiting for
		// its connection is released as well.
		if (bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The position loop and the blink start again on the next bind.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The next start looks these views up again; the seek bar is found again on the next
		// Stopped broadcast.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Coming back from stopped, an expandable list is refreshed according to the manager's stored
	 * status: EXPANDED expands again from the resource arrays, SAVED loads the saved file if it is
	 * at most 24 hours old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Radio250126_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadDefaultPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DEFAULT_RETAIN_DURATION);
			}
		}
	}

	/**
	 * Every value written here is read back in onCreate under the same key. The pending item goes
	 * in only when a lookup is running, and the scroll offset only while the ready dialog is
	 * showing; onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is taken from the dialog's scroll view now, so the rebuilt dialog can scroll
		// back there in onPrepareDialog.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null)
				{
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks a configuration change in progress until onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running info lookup and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is forced into the action bar when shareActionVisible is set and removed otherwise.
	 * The refresh item is kept only when the list comes from the manager, and a refresh indicator
	 * that was requested before the menu existed is shown now. The base class's three-argument
	 * version finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu theMenu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, theMenu);

		if (shareActionVisible)
		{
			MenuItem shareItem = theMenu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			theMenu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = theMenu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			theMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, theMenu, false);
	}
	/**
	 * refreshPending means the refresh indicator was asked for before its menu item existed;
	 * needRefresh means the refresh item belongs in the menu; refreshMenuItem is that item once
	 * the menu is built.
	 */
	private boolean refreshPending;
	private boolean needRefresh;
	private MenuItem refreshMenuItem;

	/**
	 * The menu item id carries the row position and the group id chooses the action, matching what
	 * onCreateTrackContextMenu adds. An id of -1 or an unknown group goes to the base class; every
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1: // ringtone
					if (ringtoneAllowed)
					{
						// The system-settings permission is checked first; the storage permission
						// is checked afterwards inside saveToRingtoneWithPermission.
						if (canWriteSettings()) // Marshmallow
						{
							saveToRingtoneWithPermission(1, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2: // notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings()) // Marshmallow
						{
							saveToRingtoneWithPermission(2, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings()) // Marshmallow
						{
							saveToRingtoneWithPermission(3, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				// Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
				// pendingTrackItem.
				case 6: // track info
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null)
						{
							pendingTrackItem = playlistItem;
							showDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
					break;
				// Share text comes from describeTrack; when that is empty, the app's label is used
				// in the listening_to format instead.
				case 4: // share
					if (shareAllowed)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null)
							{
								String track = describeTrack(playlistItem);
								if (track.length() == 0)
								{
									track = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, track);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				// Groups 14 and 15 both start the track at once.
				case 14:
				case 15: // play
					playTrack(trackIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Queues a download for a downloadable non-live item: directly when the cache
				// service is bound, otherwise by starting the service with the DOWNLOAD action and
				// autoplay off.
				case 12: // cache
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null)
						{
							if (playlistItem.isDownloadable() && !playlistItem.type.isLive())
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(playlistItem.uri);
								}
								else
								{
									Intent serviceIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", playlistItem.uri);
									serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					break;
				// Downloads the item and plays it when done. A PLAY intent for AudioService
				// carrying the track index, player type, playlist id, manager prefix, optional
				// title and a PendingIntent that reloads the saved playlist file is wrapped in an
				// immutable PendingIntent, and the cache service fires it after the download.
				case 11: // cache, then play
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null)
						{
							if (playlistItem.isDownloadable() && !playlistItem.type.isLive())
							{
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(), so the load and play intents do not replace
								// each other.
								int playRequestCode = RequestCodes.next();
								String title = playlistItem.title;
								Intent intent = new Intent("com.pritafen.animemusicpiano.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
								if (playlist != null)
								{
									intent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX", Radio250126_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									intent.putExtra("com.pritafen.animemusicpiano.extra.TITLE", title);
								}
								Intent loadIntent = Radio250126_PlaylistManager.createLoadIntent(this, "Radio250126_playlist.json");
								PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
								intent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT", loadPending);
								PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);

								if (autoPlayIntent != null)
								{
									// A bound cache service takes the PendingIntent directly;
									// otherwise the cache service is started with DOWNLOAD,
									// autoplay on and the PendingIntent as an extra.
									if (audioCacheService != null)
									{
										audioCacheService.download(playlistItem.uri, false, true, autoPlayIntent);
									}
									else // start the service
									{
										Intent serviceIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", playlistItem.uri);
										serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(serviceIntent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track; any other row is ignored.
				case 16: // pause
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(trackIndex))
							{
								isPlaying = true;
							}
						}
						if (isPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(trackIndex))
							{
								isPlaying = true;
							}
						}
						if (isPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// For the service's current track, playback seeks to 0 and the cached progress is
				// cleared as well. For any other row, only the cached progress is cleared, and
				// only when the cache service is bound. The rows are redrawn when something
				// changed.
				case 18: // reset position
					if (audioService != null && playlist != null)
					{
						boolean trackChanged = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							trackChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							trackChanged = true;
						}

						if (trackChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// starts the service with the DELETE action for the item's URI.
				case 19: // delete cached file
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(trackIndex);
						if (playlistItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(playlistItem.uri);
							}
							else // not running
							{
								Intent serviceIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", playlistItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				// Cancelling works only through a bound cache service; there is no intent for it
				// when unbound.
				case 13: // cancel caching
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null)
							{
								audioCacheService.cancelDownload(playlistItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else // trackIndex == -1
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Gives "radio_event", the lowercased activity type plus "_event".
	 */
	private static String analyticsEventName()
	{
		return ("Radio").toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// True unless the device reports no phone radio
	private boolean isPhoneCapable()
	{
		// A missing TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE
		// returns false.
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED, the state in which ringtone
	 * files can be written.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Tapping a row starts that track; negative positions, such as RecyclerView.NO_POSITION, are
	 * ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu. Each entry uses the action as group id and the row position as item id,
	 * which onContextItemSelected reads back. Nothing is added for an invalid index. The ringtone
	 * entry also needs telephony, and the nine download and playback entries appear only for
	 * downloadable items that are not live streams.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files that are not live streams can be kept in the download cache.
			if (item != null && item.isDownloadable() && !item.type.isLive())
			{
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

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * None of these flags is changed in this class, so with these values the ringtone,
	 * notification and alarm entries are never offered and share always is.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;

	// If the menu item isn't there yet, remember to show it once the menu is created
	private void showRefreshAction()
	{
		// With the menu item present, its action view is expanded now; otherwise refreshPending
		// makes onCreateOptionsMenu do it once the item exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	/**
	 * Collapses the refresh action view if the item exists and always drops a pending request to
	 * show it.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	/**
	 * Shared by all instances of this activity; isParentReachable passes it this activity and
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up the controls and list, restores saved fields, reads the launch extras, then gets a
	 * playlist in one of three ways. If the manager is already loading or expanding, its broadcast
	 * will deliver the list. An expandable list is requested from the manager. Otherwise the list
	 * is built from the resource arrays at once and shown with refreshList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250126_activity_title);

		// The radio control layout is inflated into the stub; the stub is hidden if inflation
		// returns nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID); // the inflated layout keeps its own root id
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and stop are wired here; prev, next and the mode indicators are handled in
		// onClick by id if the layout has them.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; -1 is the not-yet-resolved marker.
		if (appNameId == -1)
		{
			appNameId = AppLabels.getAppNameId(this);
		}

		boolean gettingTrack = false;
		// The restore keys match onSaveInstanceState. A saved pending item marks a lookup in
		// progress, which affects the playlist's maximum age below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				gettingTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// Restoring these lets onCreateOptionsMenu show the refresh indicator again after
			// recreation.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		// Get the started from notification flag
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Autoplay is requested only for a fresh start that did not come from the notification;
		// recreation and notification launches keep the current playback.
		if (savedInstanceState == null && !fromNotification)
		{
			autoPlayPending = true;
		}

		// Create the playlist
		if (Radio250126_PlaylistManager.isLoadingOrExpanding(this))
		{
			// On a fresh start the expandable flag is computed here; after recreation the restored
			// value stands.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio250126_track_types, R.array.Radio250126_track_files);
			}
			// During an expand the refresh indicator is shown until the manager's EXPANDED or
			// ERROR broadcast hides it.
			if (Radio250126_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else // not loading the playlist
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio250126_track_types, R.array.Radio250126_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				long maxAgeMillis = DEFAULT_RETAIN_DURATION;
				// A maximum age of 0 is passed while a track info dialog or lookup is being
				// restored; otherwise the saved list may be up to 24 hours old.
				if (showingTrackInfo || gettingTrack)
				{
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else // not expandable
			{
				// The id, source, modes and owner match those set in loadDefaultPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio250126/radio_playlist_4";
				builder = builder.withTracks(this, R.array.Radio250126_track_files, R.array.Radio250126_track_titles, R.array.Radio250126_track_descriptions, R.array.Radio250126_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getDefaultPlayMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1); // called again from onToolbarSwatchReady()
	}
	/**
	 * displayRotation is -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the two managed dialogs. Ready (2) is an AlertDialog around a freshly inflated info
	 * view kept in trackInfoView; OK or cancel clears showingTrackInfo. Loading (3) is an
	 * indeterminate progress dialog; cancelling it cancels the running task and removes the
	 * dialog, so a later showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_READY:
				LayoutInflater trackInfoInflater = LayoutInflater.from(this);
				trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.track_info_dialog_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_TRACK_INFO_LOADING:
				// The dialog's text is filled in onPrepareDialog, which is also where the lookup
				// starts.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * Managed-dialog ids for showDialog and removeDialog; the static nested helpers use them too.
	 */
	static final private int DIALOG_TRACK_INFO_READY = 2;
	static final private int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * A null URI always gives false. With lastBad7Html null, any non-null URI gives true; with an
	 * equal string it gives false.
	 */
	private boolean differsFromLastBad7Html(String uri)
	{
		boolean different = false;
		if (uri != null)
		{
			different = !uri.equals(lastBad7Html);
		}
		return different;
	}

	/**
	 * Called with a stream's metadata. The task fields are cleared at once, and the dialog work is
	 * posted to the handler: the loading dialog is removed, the title and status fields are
	 * filled, the tag fields are emptied, and a fresh ready dialog is built and shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					// No info, or the shared empty TrackInfo (compared by identity), leaves only
					// the item title and hides the status section.
					if (info == null || info == TrackInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else // info != null
					{
						// A non-empty song title goes under the station title after a blank line;
						// for example "Station" and "Song" give "Station", an empty line, then
						// "Song".
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
						}
						// A non-zero online value gives the online status; listener counts, peak,
						// maximum and bitrate follow, one per line.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Streams have no tags, so artist, album and year are emptied and their
					// sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The old dialog is removed first, so showDialog builds a new one and
					// onPrepareDialog fills it with these fields.
					prepareTrackInfoDialog();
					showDialog(DIALOG_TRACK_INFO_READY);
					differsFromLastBad7Html(item.uri);
				}
			});
		}
	}

	/**
	 * Runs each time a managed dialog is shown. For the ready dialog it fills the title and hides
	 * each optional section whose text is empty. For the loading dialog it starts the lookup for
	 * pendingTrackItem, so each showing of dialog 3 starts a new lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_READY)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty or missing title shows the track_has_no_title string instead.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View lbl = trackInfoView.findViewById(R.id.artist_heading);
				View v = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider line and text of a section are shown or hidden together; the
				// album, year, status and description sections repeat this pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.VISIBLE);
					}
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.GONE);
					}
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				lbl = trackInfoView.findViewById(R.id.album_heading);
				v = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.VISIBLE);
					}
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.GONE);
					}
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				lbl = trackInfoView.findViewById(R.id.year_heading);
				v = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.VISIBLE);
					}
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.GONE);
					}
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				lbl = trackInfoView.findViewById(R.id.shoutcast_heading);
				v = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.VISIBLE);
					}
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.GONE);
					}
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				lbl = trackInfoView.findViewById(R.id.description_heading);
				v = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.VISIBLE);
					}
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// Restore the saved scroll position once laid out
							sv.post(new Runnable()
							{
								@Override
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (lbl != null)
					{
						lbl.setVisibility(View.GONE);
					}
					if (v != null)
					{
						v.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_LOADING)
		{
			// With no pending item there is nothing to look up; an error toast is posted and the
			// loading dialog removed.
			if (pendingTrackItem != null)
			{
				// Live streams get an HTTP metadata fetch unless their URI equals the last page
				// that failed, in which case an empty info dialog appears at once.
				if (pendingTrackItem.type.isLive())
				{
					final AudioItem item = pendingTrackItem;
					if (differsFromLastBad7Html(item.uri))
					{
						pendingTrackItem = item;
						HttpMetadataTask task = new HttpMetadataTask(new MetadataResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else // this stream's page failed before
					{
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else // not live
				{
					// Files are read for their tags: assets through a descriptor, other URIs by a
					// stream task. Both report to the same TrackInfoLoadCallback.
					final AudioItem item = pendingTrackItem;
					pendingTrackItem = item;
					// Files show their own tags: artist, album and year.
					LoadCallback listener = new TrackInfoLoadCallback(this, item);
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "music" and URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							// If the asset cannot be opened, the lookup state is cleared and a
							// dialog with only the title and description is posted.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new EmptyTrackInfoRunnable(this, item));
							}
							return;
						}
					}
					else // stream
					{
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// Posted rather than run directly, so the toast and dialog removal happen after
				// the current dialog showing completes.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	// Stops the lookup: the task and the pending item are done with.
	void stopGettingTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	// Drops an earlier info dialog, so showDialog(2) builds it anew.
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO_READY);
	}

	// The info dialog opens at its top, as in showTrackInfo.
	Runnable resetTrackInfoScroll = new Runnable()
	{
		@Override
		public void run()
		{
			trackInfoScrollY = 0;
		}
	};

	/**
	 * Bridges HttpMetadataTask results back to the activity for one item: success shows the info
	 * dialog, and failure only records the page text, for the two error codes checked below.
	 */
	static final class MetadataResultListener implements HttpMetadataTask.ResultListener
	{
		final Radio250126 radio;
		final AudioItem item;

		MetadataResultListener(Radio250126 radio250126, AudioItem audioItem)
		{
			radio = radio250126;
			item = audioItem;
		}

		@Override
		public final void onMetadataFetched(TrackInfo trackMetadata)
		{
			radio.showTrackInfo(item, trackMetadata);
		}

		@Override
		public final void onFetchFailed(String html, int errorCode)
		{
			// Only a bad page or HTTP status keeps the stream address. Other errors are ignored.
			if (errorCode == HttpMetadataTask.FAILURE_HTTP_STATUS || errorCode == HttpMetadataTask.FAILURE_BAD_PAGE)
			{
				// The stored text is what differsFromLastBad7Html compares stream URIs with before
				// the next fetch.
				radio.lastBad7Html = html;
			}
		}
	}

	/**
	 * Receives file tags for one item and fills the title, artist, album and year fields of the
	 * ready dialog, clearing the status section.
	 */
	static final class TrackInfoLoadCallback implements LoadCallback
	{
		final Radio250126 radio;
		final AudioItem item;

		TrackInfoLoadCallback(Radio250126 radio250126, AudioItem audioItem)
		{
			radio = radio250126;
			item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackTags trackInfo)
		{
			// Dismisses dialog 3 and ends the lookup before dialog 2 is shown with the new
			// fields.
			radio.removeDialog(DIALOG_TRACK_INFO_LOADING);
			radio.stopGettingTrackInfo();
			// Null tags leave only the title and description, so the artist, album and year
			// sections are hidden.
			if (trackInfo != null)
			{
				radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			}
			else
			{
				radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// runOnUiThread resets the scroll offset at once when called on the UI thread and
			// posts the reset otherwise.
			radio.runOnUiThread(radio.resetTrackInfoScroll);
			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(DIALOG_TRACK_INFO_READY);
		}
	}

	/**
	 * Posted when an asset can't be opened: ends the lookup and shows the ready dialog with only
	 * the item's title and description.
	 */
	static final class EmptyTrackInfoRunnable implements Runnable
	{
		final Radio250126 radio;
		final AudioItem item;

		EmptyTrackInfoRunnable(Radio250126 radio250126, AudioItem audioItem)
		{
			radio = radio250126;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			// The loading dialog goes first and the old ready dialog is removed, so showDialog
			// below builds a fresh one.
			radio.removeDialog(DIALOG_TRACK_INFO_LOADING);
			radio.stopGettingTrackInfo();
			radio.prepareTrackInfoDialog();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			// The fields are filled before the scroll reset is posted, and the dialog opens at its top.
			radio.runOnUiThread(radio.resetTrackInfoScroll);
			radio.showingTrackInfo = true;
			radio.showDialog(DIALOG_TRACK_INFO_READY);
		}
	}

	/**
	 * Posted when no item was pending; removes the loading dialog and reports failure in a long
	 * toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
		final Radio250126 radio;

		TrackInfoErrorRunnable(Radio250126 radio250126)
		{
			radio = radio250126;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(DIALOG_TRACK_INFO_LOADING);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250126_activity_title);
	}

	/**
	 * The manager takes the playlist from its static slot, so setCurrentPlaylist must come before
	 * the SAVE intent starts; the result arrives as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.action.SAVE", null,
			this, Radio250126_PlaylistManager.class);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250126_playlist.json");
		Radio250126_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager for the saved playlist file no older than maxAgeMillis; the answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to loadDefaultPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.action.LOAD", null,
			this, Radio250126_PlaylistManager.class);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250126_playlist.json");
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Rebuilds the list from the resource arrays through the manager. A playlist with this
	 * screen's id, modes and owner, but no tracks, is placed in the manager's static slot; the
	 * array ids go in the intent, and the result is saved after expanding. The refresh indicator
	 * stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void loadDefaultPlaylist()
	{
		Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio250126_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio250126/radio_playlist_4";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getDefaultPlayMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Radio250126_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250126_track_files);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250126_track_titles);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250126_track_descriptions);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250126_track_types);
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250126_playlist.json");
		intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Shuffle and repeat modes are stored under this shared preferences name.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.pritafen.animemusicpiano.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored shuffle mode name, SEQUENTIAL when nothing is stored. The null branch would
	 * fall back to the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlayMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, which may be
	 * separate objects, then persists it so new playlists start with it. A toast appears only when
	 * a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		// The service may hold another screen's list; that list gets the new mode too.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service changes its mode through its own setter, the local list directly, and the value
	 * is persisted for later playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.confirm_dialog_allow, clickListener).setNegativeButton(R.string.confirm_dialog_cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the player state, off the
	 * UI thread, reading the activity's fields directly. It returns whether any record changed,
	 * and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio250126 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean refresh = false;
			// Both the playlist and the cache service must exist; otherwise the task returns false
			// and nothing is redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) // only if audio cache service exists
			{
				boolean exists;
				// Both flags are read once per run; a file counts as present only when isWifi is
				// set and the file is found at the cache path.
				boolean isWifi = NetworkUtils.isCacheEnabled();
				boolean isOnline = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null) // only if audio service exists
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem selectedItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// Cancellation is checked before each track, so onStop stops the walk between
					// items.
					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isSelectedItem = audioItem.matches(selectedItem);
							// Only tracks with a cache record are checked against disk; tracks
							// without one skip straight to the player-state step below.
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);
								// A record flagged as downloaded whose file is gone loses the
								// flag. A record in the DOWNLOADED state without the flag gains it
								// if the file exists, and otherwise falls back to NONE.
								if (item.downloaded)
								{
									exists = isWifi && (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
									if (!exists)
									{
										// stale item
										activity.audioCacheService.setDownloaded(uri, false);
										refresh = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									exists = isWifi && (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
									if (exists)
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								// Queued records start their download when isOnline is set, for
								// downloadable items that are not live streams.
								CacheItem.CacheState status = item.state;
								if (isOnline && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable())
									{
										if (!audioItem.type.isLive()) // not a radio station
										{
											activity.audioCacheService.downloadFile(audioItem.uri);
										}
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSelectedItem))
								{
									// A record left in PLAYING or STREAMING for a track the
									// service is not playing from this list is set back to
									// STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The service's current track on this list takes its state from the
							// player: STREAMING or PLAYING while playing, PAUSED while paused.
							// Stopped or failed playback leaves the record unchanged.
							if (samePlaylist && isSelectedItem)
							{
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										status = CacheItem.CacheState.STREAMING;
									}
									else
									{
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									status = CacheItem.CacheState.PAUSED;
								}
								else // stopped or in an error state
								{
									continue;
								}
								activity.audioCacheService.setStatus(uri, status);
								refresh = true;
							}
						}
					}
				}
				else // no audio service, only check downloaded files
				{
					// Without an audio service only the downloaded-file checks run; no player
					// state is applied.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);
								// A file that still exists needs no change; a missing one loses
								// the downloaded flag.
								if (item.downloaded)
								{
									exists = isWifi && (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
									if (exists)
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									// Records not in the DOWNLOADED state are skipped; the rest
									// are promoted or reset to NONE as in the first loop.
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									exists = isWifi && (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(item.fileName)).exists());
									if (exists)
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			}
			return refresh;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Rows are redrawn only for a run that finished and changed a record.
			if (!isCancelled() && result)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Turns the audio service's broadcasts into screen updates; every broadcast is ignored while
	 * the service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) // Player was changed to another playlist.
			{
				return;
			}

			if ("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.pritafen.animemusicpiano.extra.STATE");
				intent.getIntExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name in a string extra; the player-type extra is
				// read but not used.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the progress to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and makes the elapsed time blink until playing
					// or stopping resumes.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					// The seek bar is looked up here if needed. The title is cleared unless it
					// already shows the no_track text, so a stop with "Song A" showing leaves an
					// empty title.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their per-track state follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar and time text follow the position extra, which defaults to 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timestamp = TimeFormatter.format(position);
					setCurrentTimeText(timestamp);
				}
				else // no seek bar
				{
					int position = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
					String timestamp = TimeFormatter.format(position);
					setCurrentTimeText(timestamp);
				}
			}
			else if ("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows the no_track string. When playback has stopped, a non-empty
				// text is cleared unless the title already shows no_track, so a late update
				// doesn't bring back a finished track's name.
				String text = intent.getStringExtra("com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) // playback is finished
				{
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pritafen.animemusicpiano.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.pritafen.animemusicpiano.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pritafen.animemusicpiano.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's
	 * playlist with the stored repeat and shuffle modes, sync it with the service and refresh the
	 * rows; NOT_LOADED falls back to expanding from resources; an expansion error hides the
	 * refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service takes the new list only when it has no list or holds the same
				// playlist, so playback of another list is not replaced.
				boolean isPlaying = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						isPlaying = true;
					}
				}

				// The stored modes override those saved in the file, so the user's current choice
				// stays in force.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();
				Playlist loadedPlaylist = Radio250126_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					// A loaded list is saved again right away.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					// Resumes the elapsed-time blink when the service is paused on this list, as
					// onServiceConnected does.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, whether missing or older than the maximum age, so the list
				// is rebuilt from the resource arrays.
				loadDefaultPlaylist();
			}
			else if ("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						isPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();
				Playlist loadedPlaylist = Radio250126_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh indicator is hidden whether or not the manager produced a playlist.
				hideRefreshAction();
			}
			else if ("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pritafen.animemusicpiano.Radio250126.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as a PlaylistStatus name; only ERROR_EXPANDING changes the
				// screen.
				String statusName = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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
	 * 24 x 60 x 60 x 1000 = 86,400,000 milliseconds.
	 */
	private static final long DEFAULT_RETAIN_DURATION = 86400000L; // 24 hours

	/**
	 * Attaches an adapter on the first call and swaps its playlist on later calls, restores the
	 * scroll row, then handles autoplay once the service is bound. Unlike onServiceConnected, an
	 * explicit track here also plays only when the service is stopped, or paused on another list;
	 * the request is dropped either way.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250126));
		}
		else // content changed - update adapter
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay nothing more is done, and the flag is left as it is.
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncPlaylist(Playlist newPlaylist)
	{
		// The service's current track index is carried over to the new list by matching its
		// current item, first as an item and then by URI. A different playlist held by the service
		// is left untouched. The new list takes the service's playback state and then replaces the
		// service's list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				// Callers have already set the playlist field to newPlaylist, so this compares the
				// service's list with the new one; when they are the same, no index matching is
				// needed.
				if (!servicePlaylist.isSameAs(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept when its item there is still the service's
					// current item; otherwise the current item is looked up in the new list, and
					// -1 leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the symbol and text colors
	 * are always reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, int buttonColor)
	{
		if (toolbarColor != -1)
		{
			Radio250126.this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(Radio250126.this.toolbarColor);
			}
		}
		// Update the play, pause and stop symbols with the text color
		applyToolbarColors(buttonColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dispatches on the view id. Play, pause and stop go to the service. Prev and next go to the
	 * service only while it holds this list, and otherwise move this list's own current index. The
	 * shuffle and repeat indicators change and persist the modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			if (view.getId() == R.id.play)
			{
				if (audioService != null)
				{
					// Set the playlist before starting it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the list's current index, or index 0 when there is no list.
					int pos = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", pos);
					intent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			int id = view.getId();
			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return;
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return;
			}
			id = view.getId();
			// When idle, prev and next only move the highlighted track; nothing starts playing.
			if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else // idle
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else // no playlist
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			id = view.getId();
			if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else // idle
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else // no playlist
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			id = view.getId();
			// The toggle goes from the stored mode, not the playlist's, so it matches what the
			// toasts report.
			if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getDefaultPlayMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else // shuffle mode is SHUFFLE
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			id = view.getId();
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				return;
			}
		}
	}

	/**
	 * Handles the options menu; items not handled here, including repeat items pressed with no
	 * playlist, go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// This screen only reports that there is no current track to go to.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				loadDefaultPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Share text comes first from the service's now-playing text (ignored when it equals
			// no_track) plus any shareable URI, then from the list's current item through
			// describeTrack, and finally from the app's label.
			case R.id.share:
			{
				String track = "";
				if (audioService != null && audioService.hasTrack())
				{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
					{
						track = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isUriShareable())
						{
							if (track.length() > 0)
							{
								track += " ";
							}
							track += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a track in the service, the list's own current item describes what
					// would be played.
					AudioItem currentItem = playlist.getCurrentItem();
					track = describeTrack(currentItem);
				}

				// Every branch that produced nothing ends here, so the share intent always carries
				// non-empty text.
				if (track.length() == 0)
				{
					track = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, track);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
