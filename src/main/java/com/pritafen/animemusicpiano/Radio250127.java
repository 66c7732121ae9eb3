/*
 * Runs a radio playlist screen. It builds or loads a list of tracks, shows it in a RecyclerView,
 * and drives playback in a bound AudioService by sending it start-service intents. It listens to
 * the service's local broadcasts to keep the title, elapsed time and play/pause buttons current.
 * onStart binds the audio and cache services and registers four local receivers, and onStop undoes
 * each of these, so every update path runs between a matching start and stop. An expandable
 * playlist is loaded, expanded and saved through Radio250127_PlaylistManager, whose broadcasts
 * replace the playlist field and resynchronise it with the service. A per-track context menu
 * covers ringtone, share, track-info and download-cache actions, and CacheSyncTask reconciles
 * cache records with files on disk and the current playback state.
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
 * The activity is its own click listener for the control buttons. It is also the item-click and
 * context-menu listener for the PlaylistAdapter rows it creates in refreshPlaylistView.
 */
public class Radio250127 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialLaunch = true;

	/**
	 * This is the list shown on screen. When the service already holds the same playlist, this
	 * field is replaced by the service's instance, so a change to its current index or modes also
	 * reaches the playing list.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Callbacks for the AudioService binding. On connect, the UI is first refreshed from whatever
	 * the service is already doing. The screen then settles which playlist object both sides
	 * share, and only after that runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {

			// The binder's serviceRef is read here. The checks below still allow audioService to
			// be null, so none of the later steps assumes the reference was set.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused track from this playlist makes the elapsed time blink straight away,
				// the same as a Paused state broadcast would.
				startTimeBlinking();
			}

			if (playlist != null && audioService != null) {

				// If the service already has a non-empty list that is the same playlist, the
				// screen adopts the service's object and keeps its index and state. A different
				// non-empty list in the service is left untouched. An empty or missing list in the
				// service is replaced by this one.
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(oldPlaylist)) {

						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The adapter is given the adopted object so the rows show the service's
						// current index and state, not the copy built in onCreate.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				} else {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track index from the launching intent takes priority over the
				// general auto-play. Both flags are cleared before returning, so
				// refreshPlaylistView does not play the track a second time.
				if (autoPlayTrackIndex >= 0) {

					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {

					// A service that is stopped, or paused on another playlist, is started on
					// track 0. A service playing something else is not interrupted, but the
					// pending flag is still consumed.
					if (audioService.isStopped() || audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared here. audioService keeps its last reference until
			// onDestroy, and the cache connection below handles its own reference differently.
			serviceBound = false;
		}
	};
	/**
	 * serviceBound turns true when the connection arrives, and bindRequested when bindService is
	 * called. onStart checks both flags so it does not bind twice while a bind is still pending.
	 * onStop unbinds whenever a bind was requested, even one that never connected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These switches control the per-track sound-setting and share menu entries and their
	 * handlers. With these values, share is the only one of the four entries offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	/**
	 * True only for a fresh creation that did not come from the notification. It is consumed by
	 * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
	 * service.
	 */
	private boolean autoPlayPending;
	/**
	 * A track index from the AutoPlayTrack extra, or -1 when there is none. It is reset to -1 once
	 * it has been acted on.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Set when the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu shows the spinner then, and the flag is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true for expandable playlists
	 * and is also saved in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh menu item, held so the spinner can be expanded or collapsed later. It is null
	 * whenever the menu has no refresh item.
	 */
	private MenuItem refreshItem;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a stop or a text
	 * change should blank the title.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;

	private CacheBinding cacheListener;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Callbacks for the download-cache binding. The cache service is given its working file before
	 * the sync task starts, so the task reads records in their final state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			// The per-screen cache file is passed to mergeAndDelete after setCurrentFile, and
			// CacheSyncTask starts only after both calls return.
			audioCacheService.mergeAndDelete("Radio250127_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			// The task reads this activity's fields directly from its background thread through
			// this reference.
			cacheSyncTask.activity = Radio250127.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// When the cache service drops, the reference to it is dropped as well.
			audioCacheService = null;
		}
	};

	int appNameId = -1;
	/**
	 * These hold the request type and track index of a sound-setting action waiting on a
	 * permission, with -1 meaning none. They carry the action across the storage permission prompt
	 * or the system write-settings screen, and are reset once that round trip ends.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * These fields hold the contents of the track-info dialog (id 2). showTrackInfo fills them,
	 * onPrepareDialog applies them, and the instance state saves and restores them so a recreated
	 * screen can rebuild the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The look-up running behind the progress dialog (id 3). It is cancelled when that dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo and
	 * stopGettingTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is saved under GettingTrackInfo, and onCreate
	 * treats a restored value as a dialog being shown.
	 */
	AudioItem pendingTrackItem;
	/**
	 * isNewHtml compares locations against this value: a live item whose uri equals it skips the
	 * HTTP metadata fetch and shows empty info instead.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	private Toast toast = null;

	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	private boolean titleBlinkOn = false;

	/**
	 * Each tick shows or hides the elapsed-time view in turn, so a paused track's time flashes.
	 * stopTimeBlinking stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The flag is read before it flips, so starting from false the first tick hides
				// the time. The flag is not reset on stop, so a later start may begin by showing
				// it.
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * These defaults apply until applyThemeColor runs. accentColor follows themeColor unless the
	 * toolbar theme supplies a secondary colour.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Builds the controls and the list, restores saved dialog and menu state, and reads the launch
	 * intent. It then either asks the playlist manager to load or expand the playlist, or builds a
	 * fixed playlist from resource arrays. Binding the audio service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean fromNotification;

		setToolbarTitle(R.string.Radio250127_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is swapped for radio_controls. With NO_ID, the inflated root keeps the id
			// from that layout instead of taking a new one.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already held, the same lazy pattern
		// updatePlayPauseButtons uses. A layout without one of the buttons simply skips its
		// listener.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameId is resolved only once, because -1 means "not yet set".
		if (appNameId == -1) {
			appNameId = AppLabels.getAppNameId(this);
		}

		// showingInfo also becomes true when a look-up was in flight (GettingTrackInfo is
		// present). This shortens the accepted playlist age chosen below.
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restoring the title straight away avoids a blank title while the service
				// rebinds.
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// Rotation, or returning through the notification, never starts playback by itself,
		// because both leave this flag false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, the resource arrays decide the path. An expandable list is
		// loaded from its saved JSON, and the view fills when PLAYLIST_LOADED arrives. A plain
		// list is built and shown here at once.
		if (!Radio250127_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio250127_track_types,
					R.array.Radio250127_track_files);
			if (playlistExpandable) {
				final boolean noTrackInfoVisible = !showingTrackInfo
						&& !showingInfo;
				// With no info dialog involved, a saved playlist up to 86400000 ms (one day) old
				// is accepted. While the dialog is shown or being fetched, an age of 0 is passed
				// instead.
				final long maxAgeMillis = noTrackInfoVisible ? 86400000L : 0L;

				needRefreshAction = true;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist gives the same id, so the fixed and expanded paths produce
				// playlists with one id.
				builder.id = "Radio250127/radio_playlist_5";
				Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(
						this,
						R.array.Radio250127_track_files,
						R.array.Radio250127_track_titles,
						R.array.Radio250127_track_descriptions,
						R.array.Radio250127_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The shuffle and repeat modes come from the shared preferences, so the last
				// choices carry over to a newly built list.
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, state comes from the bundle, and only a fresh creation
			// recomputes expandability. The spinner is shown for an expand in progress, not for a
			// load.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio250127_track_types,
						R.array.Radio250127_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio250127_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded only when a default display exists; otherwise
			// displayRotation stays -1.
			displayRotation = display.getRotation();
		}

		// Passing -1 asks applyThemeColor to resolve the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio250127_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is delegated to the shared ParentChecker with the key
		// "material".
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The keys written here must match those onCreate reads, including LastBad7Html as spelled.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing and its view contains a
		// scroll view. Otherwise onCreate's default of 0 applies on restore.
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Request codes 1, 2 and 3 are the requestType values that setAsSoundWithPermission passes,
	 * mapped back to ringtone, notification and alarm. An empty grantResults array counts as a
	 * denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// The pending request and track are cleared whatever the outcome, so a denial leaves
		// nothing to retry later.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	/**
	 * Managed dialogs are refreshed here on every showDialog. Id 2 fills the info view from the
	 * trackInfo fields. Id 3 starts the look-up for pendingTrackItem while the progress dialog is
	 * shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			if (!showingTrackInfo) {
				break;
			}
			if (trackInfoView == null) {
				break;
			}
			TextView titleTextView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleTextView != null) {
				// An empty or missing title falls back to the track_has_no_title string, so the
				// heading is never blank.
				String title = null;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				titleTextView.setText(title);
			}

			// Each optional field has a heading, a divider and a text view. All three are shown
			// when the value is non-empty and set to GONE when it is null or empty. For example,
			// showTrackInfo sets artist, album and year to "", so those three sections collapse
			// for a station.
			View artistHeadingView = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistDividerView = trackInfoView
					.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistDividerView != null) {
					artistDividerView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistDividerView != null) {
					artistDividerView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView
					.findViewById(R.id.album_heading);
			View albumDividerView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumDividerView != null) {
					albumDividerView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumDividerView != null) {
					albumDividerView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearDividerView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearDividerView != null) {
					yearDividerView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearDividerView != null) {
					yearDividerView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastDividerView = trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastDividerView != null) {
					shoutcastDividerView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastDividerView != null) {
					shoutcastDividerView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionDividerView = trackInfoView
					.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionDividerView != null) {
					descriptionDividerView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// Restore the saved scroll position of the info dialog
					final ScrollView sv = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (sv != null) {
						// post runs the scroll after the pending layout pass, once the height of
						// the new text is known. The saved offset is restored only when a
						// description is shown.
						sv.post(new Runnable() {
							@Override
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionDividerView != null) {
					descriptionDividerView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3: {
			// A live item with a location not matching lastBadHtml fetches HTTP metadata. A live
			// item whose location does match shows empty info at once. Any other item reads its
			// info from an asset descriptor or a stream task.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLive()) {
					final String loc = item.uri;
					if (isNewHtml(loc)) {
						pendingTrackItem = item;

						// MetadataResultListener receives this activity and the item, and the task
						// delivers its result through it.
						HttpMetadataTask.ResultListener callback = new MetadataResultListener(this, item);

						HttpMetadataTask task = new HttpMetadataTask(callback);
						trackInfoTask = task;
						task.execute(loc);
						return;
					}

					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				// Local asset or file stream info
				pendingTrackItem = item;
				LoadCallback callback = new TrackInfoLoadCallback(this, item);

				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					trackInfoTask = task;
					try {
						String assetName = item.uri;
						// Asset names are relative to the playlist's folder when it has one. For
						// example, folder "music" and uri "a.mp3" open "music/a.mp3", while an
						// empty or null folder opens "a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetName = folder + "/" + assetName;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetName);
						task.execute(afd);
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new EmptyTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				// File stream info
				StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}

			// With no pending item, a TrackInfoErrorRunnable is posted instead of starting a
			// look-up.
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
			break;
		}
		}
	}

	/**
	 * Dialogs 2 and 3 are created once here and refreshed in onPrepareDialog on each show.
	 * removeDialog discards a dialog so its next showDialog builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			// This field is the view that onPrepareDialog fills and onSaveInstanceState reads the
			// scroll position from.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			// Both dismissing and cancelling clear showingTrackInfo, so the dialog is not
			// restored.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
					}).create();
			break;
		}
		case 3: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling stops a running look-up, forgets its item and discards the progress
			// dialog. With no task running, cancelling changes nothing.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;

						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out missing parts, then appends the uri when
	 * the item allows sharing it. For example, title "Song", artist "A" and year "1999" give "Song
	 * (A, 1999)". Album "B" alone gives "Song (B)", and year alone gives "Song (1999)". With no
	 * title, the non-empty uri is used on its own.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The title is non-empty in this branch, so a shareable uri always follows after
				// one space.
				text = item.isUriShareable() ? (title.length() > 0 ? title + " "
						: title) + item.uri : title;
			} else {
				String location = item.uri;
				if (location != null && location.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is wrapped in the listening_to format; with no title or location, or no item,
		// it stays empty.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Applies the shuffle mode to both this screen's playlist and the service's. It then stores
	 * the mode under PLAYLIST_MODE so getPlaylistMode and newly built lists use it. A null or
	 * empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
			String confirmMessage) {
		if (playlist != null) {

			playlist.shuffleMode = mode;
		}
		final Playlist audioServicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (audioServicePlaylist != null) {

			audioServicePlaylist.shuffleMode = mode;
		}

		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (confirmMessage != null && confirmMessage.length() > 0) {
			showToast(confirmMessage);
		}
	}

	/**
	 * Unlike shuffle, the repeat mode goes to the service through setRepeatMode rather than to the
	 * service's playlist object. It is then stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String confirmMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {

			playlist.repeatMode = mode;
		}

		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (confirmMessage != null && confirmMessage.length() > 0) {
			showToast(confirmMessage);
		}
	}

	/**
	 * A single Toast is created on first use and reused, so each new message replaces the text of
	 * the same toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by which: BUTTON_POSITIVE versus
		// any other value.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.confirm_dialog_allow, listener)
				.setNegativeButton(R.string.confirm_dialog_cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A colour of -1 means resolve it: the toolbar theme's primary colour is used when the theme
	 * attribute resolves, and otherwise themeColor keeps its value. accentColor then takes the
	 * theme's secondary colour, with themeColor as its fallback argument. The play, pause and stop
	 * icons are tinted with SRC_IN, and the title and time text are recoloured.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemeStyle(
						this, toolbarTheme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		accentColor = themeColor;
		int toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeAttrs.getSecondaryColor(
					ThemeAttrs.getThemeStyle(this, toolbarTheme), themeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager to load the saved JSON, passing maxAgeMillis on. The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent loadPlaylistIntent = new Intent(
				"com.pritafen.animemusicpiano.Radio250127.PlaylistManager.action.LOAD", null,
				this, Radio250127_PlaylistManager.class);
		loadPlaylistIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME",
				"Radio250127_playlist.json");
		loadPlaylistIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Gives the manager an empty playlist carrying the id, source, modes and owner, then asks it
	 * to fill that list from the resource arrays and save it afterwards. The spinner runs until
	 * PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		final Intent songsIntent = new Intent(
				"com.pritafen.animemusicpiano.Radio250127.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio250127_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio250127/radio_playlist_5";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		// The manager reads its input through this static slot, so the slot is filled before the
		// expand request is sent.
		Radio250127_PlaylistManager.setCurrentPlaylist(builder.build());

		songsIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio250127_track_files);
		songsIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio250127_track_titles);
		songsIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio250127_track_descriptions);
		songsIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio250127_track_types);
		songsIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME",
				"Radio250127_playlist.json");
		songsIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(songsIntent);

		showRefreshAction();
	}

	/**
	 * The first call creates the adapter, and later calls hand it the new playlist. The saved
	 * scroll position is then restored. If a service is present, any pending auto-play runs.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio250127);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean playThisList = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Precedence is (stopped) || (paused && !playThisList), so a stopped service
				// always triggers the play.
				if (audioService.isStopped() || audioService.isPaused()
						&& !playThisList) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without a track index, only a pending auto-play can start track 0. Whichever
				// branch runs, autoPlayPending ends up false.
				if (!autoPlayPending) {
					return;
				}
				final boolean playThisList = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !playThisList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void restoreListPosition() {
		// The position is read from this activity's own getPreferences file, separate from
		// getPrefs. It is 0 when never saved.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int lmPosition = sp.getInt("listIndex", 0);
			if (layoutManager != null) {

				layoutManager.scrollToPosition(lmPosition);
			}
		}
	}

	private void saveListPosition() {
		LinearLayoutManager lm = layoutManager;
		if (lm != null) {

			// The first fully visible row is saved. NO_POSITION, for an empty list or no fully
			// visible row, is stored as 0. The playlist's playback state name and current index
			// are saved alongside it.
			int lmPosition = lm.findFirstCompletelyVisibleItemPosition();
			if (lmPosition == RecyclerView.NO_POSITION) {
				lmPosition = 0;
			}

			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putInt("listIndex", lmPosition);

					if (playlist != null) {
						e.putString("playerState",
								playlist.playbackState.name());

						e.putInt("currentTrack", playlist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	/**
	 * This shared file holds the shuffle and repeat modes, which stay separate from the list
	 * position that getPreferences stores.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.pritafen.animemusicpiano.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the shuffle mode stored under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// When the key is absent, SEQUENTIAL's name is used, and the stored name is turned back
		// into the enum with valueOf.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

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

	private Playlist.RepeatMode getRepeatMode() {
		// When nothing is stored, the default is OFF.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, and the controls keep their background. textColor goes on to
		// applyThemeColor, where -1 again means resolve from the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, share is pinned as an always-shown action with its icon; otherwise it is
		// removed from the menu.
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// this menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
		// The share text prefers the service's now-playing text, unless it equals no_track,
		// followed by the current item's uri when shareable. Without a service track, it is built
		// from the playlist's current item. If the text is still empty, it names the app.
		case R.id.share: {
			String infoText = "";
			AudioService as = audioService;
			if (as != null && as.hasTrack()) {
				String title = as.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					infoText = getString(R.string.listening_to, title);
				}
				final AudioItem currentItem = as.getCurrentItem();
				if (currentItem != null && currentItem.isUriShareable()) {
					if (infoText.length() > 0) {
						infoText += " ";
					}
					infoText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				infoText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (infoText.length() == 0) {
				infoText = getString(R.string.listening_to,
						AppLabels.getLabel(this, appNameId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, infoText);
			startActivity(sendIntent);

			handled = true;
			break;
		}

		case R.id.shuffle_mode_on: {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		}

		// The repeat entries are handled only when a playlist exists. Otherwise they fall through
		// to the superclass.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.stop: {
			AudioService as = audioService;
			if (as != null) {
				Intent stopIntent = new Intent(as.getStopAction(), null, this,
						as.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		}

		// The list position is saved before re-expanding, so the restore in refreshPlaylistView
		// returns to the same row.
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START action intent carrying player type 3. BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent(
					"com.pritafen.animemusicpiano.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes bindService's return value, so onStop unbinds only a bind that was
			// accepted.
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so there is one registration per start.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pritafen.animemusicpiano.broadcast.STATE_CHANGED");
			filter.addAction("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritafen.animemusicpiano.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritafen.animemusicpiano.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addAction(AudioCacheService.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// audioService may still hold the instance from an earlier bind, so the UI can refresh
		// before the new connection arrives.
		updateNowPlayingUi();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll row and current track are saved on every pause, which also covers leaving the
		// screen for good.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio250127_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (bindRequested) {
			// The unbind happens whenever a bind was requested, even one that has not connected
			// yet.
			unbindService(audioConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The position loop and the blink start again on the next bind.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		stopTimeBlinking();

		// Nulling these makes setTrackTitle and resetProgress look the views up again.
		// updateNowPlayingUi sets the title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {

		// The look-up is cancelled and its item forgotten before the superclass tears the activity
		// down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, the manager's stored status decides. EXPANDED re-expands,
		// SAVED reloads with a one-day age limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.refresh();

			final PlaylistStatus playlistStatus = Radio250127_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Passes the playlist through the manager's static current-playlist slot, then asks the
	 * manager to write it to the JSON file. The slot is filled before the request is sent.
	 */
	private void savePlaylist() {
		final Intent savePlaylistIntent = new Intent(
				"com.pritafen.animemusicpiano.Radio250127.PlaylistManager.action.SAVE",
				null, this, Radio250127_PlaylistManager.class);
		savePlaylistIntent.putExtra(
				"com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME",
				"Radio250127_playlist.json");
		Radio250127_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Moves a freshly delivered playlist into the service while keeping its place. If the
	 * service's list is neither the old list nor the same playlist as the new one, nothing
	 * changes. A service with no list just receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The index comes from the service's list unless it fails to point at the
					// service's current item. In that case the new list is searched by item, then
					// by uri. For example, index 3 holding item X while Y plays, with Y at
					// position 5 in the new list, gives index 5. An invalid result leaves the new
					// list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reflects what the service is doing,
				// before the service receives it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * requestType is 1, 2 or 3 (ringtone, notification, alarm). It doubles as the permission request code
	 * so onRequestPermissionsResult knows which action to retry.
	 */
	private void setAsSoundWithPermission(int requestType, int trackIndex) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = trackIndex;

		// WRITE_EXTERNAL_STORAGE is needed first. When it is granted, the action runs at once and
		// the pending values are cleared. When it is not, a rationale dialog is shown if the
		// platform advises one, or else the permission is requested directly, and the result
		// returns through onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// pendingPermissionRequest is read when the button is clicked, so the
							// value stored above becomes the request code.
							ActivityCompat
									.requestPermissions(
											Radio250127.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
							break;
						}
						default: {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestType);
			}
		} else {
			switch (requestType) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult matches. Declining or cancelling the dialog clears the pending action.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent writeSettingsRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.pritafen.animemusicpiano");
							writeSettingsRequest.setData(uri);
							startActivityForResult(writeSettingsRequest, 50);
							break;
						}
						default: {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On return, write access is checked again. When it is granted and an action is pending,
		// setAsSoundWithPermission runs next to deal with the storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingPermissionRequest,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before Android M, Settings.System.canWrite does not exist and no separate grant is
		// needed, so the result is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
				.canWrite(this) : true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephony = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no telephony service counts as phone-capable. Otherwise the device is
		// capable when its phone type is anything other than NONE.
		return telephony == null
				|| telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to display strings used in toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone is not being set on a device without
	 * a phone. Each failed check shows its own toast. On success, the item, folder and type go to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int pos, int ringtoneType) {
		if (isExternalStorageMounted()) {
			final Playlist pl = playlist;
			if (pl != null) {
				AudioItem item = pl.isValidIndex(pos) ? pl.getItem(pos) : null;
				if (item != null) {
					if (item.type.isLive()) {
						String toastMsg = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, toastMsg, Toast.LENGTH_LONG)
								.show();
					} else if (!isPhoneCapable()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);

						ringtoneIntent.putExtra(
								"com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM",
								item);
						ringtoneIntent.putExtra(
								"com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER",
								pl.folder);
						ringtoneIntent.putExtra(
								"com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String toastMsg = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The group id encodes the action and the item id carries the row position, both of which
	 * onContextItemSelected reads back. Track info is offered only when the row has an item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		final Playlist pl = playlist;
		if (pl != null && pl.isValidIndex(position)) {
			AudioItem item = pl.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}

			// Remote files that are not live can be kept in the download cache.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackContextMenu. The value -1, or an
		// unknown group, is passed to the superclass.
		final int position = item.getItemId();
		if (position != -1) {
			AudioService as;

			switch (item.getGroupId()) {
			// Sound actions first need write-settings access on Android M and later, then storage
			// permission. The type number 1, 2 or 3 travels through both steps.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			// Play and play-when-ready behave the same here: both play the row at once.
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause-after-download and stop-after-download act only on the track that the service
			// is currently playing from this playlist.
			case 16: {
				final Playlist pl = playlist;
				as = audioService;
				if (as != null && pl != null && pl.isSamePlaylist(as.getPlaylist())
						&& pl.isCurrentIndex(position)) {
					as.playerType = 3;
					as.setAutoPlay(false);
					Intent pauseIntent = new Intent(as.getPauseAction(),
							null, this, as.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case 17: {
				final Playlist pl = playlist;
				as = audioService;
				if (as != null && pl != null && pl.isSamePlaylist(as.getPlaylist())
						&& pl.isCurrentIndex(position)) {
					as.playerType = 3;
					as.setAutoPlay(false);
					Intent stopIntent = new Intent(as.getStopAction(),
							null, this, as.getClass());
					startService(stopIntent);
				}
				break;
			}

			// Resetting progress on the service's current track also seeks to 0. For any other
			// track, only the cache's stored progress is zeroed, which needs the bound cache
			// service. The rows redraw only when something was reset.
			case 18: {
				boolean refresh = false;
				Playlist pl = playlist;
				as = audioService;
				if (as != null && pl != null) {
					if (pl.isSamePlaylist(as.getPlaylist()) && pl.isCurrentIndex(position)) {
						as.playerType = 3;
						as.setAutoPlay(false);

						as.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(pl.getUri(position),
									0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(pl.getUri(position), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Builds a PendingIntent that starts AudioService playing this row, carrying the
			// playlist id, the manager prefix and a nested PendingIntent that reloads the playlist
			// JSON. The cache is then asked to download the file and fire that PendingIntent. When
			// the cache service is unbound, the same request is sent as a DOWNLOAD intent with
			// AUTOPLAY.
			case 11: {
				final Playlist pl = playlist;
				if (pl != null) {
					AudioItem audioItem = pl.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLive()) {
						// Each PendingIntent takes its own request code from RequestCodes.next.
						// PendingIntents built from equal intents with the same code would
						// otherwise be treated as one.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;

						Intent playIntent = new Intent(
								"com.pritafen.animemusicpiano.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.pritafen.animemusicpiano.extra.TRACK_INDEX",
								position);
						playIntent.putExtra(
								"com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra(
									"com.pritafen.animemusicpiano.extra.PLAYLIST_ID",
									pl.id);
						}
						playIntent.putExtra(
								"com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX",
								Radio250127_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.pritafen.animemusicpiano.extra.TITLE",
									title);
						}
						Intent loadIntent = Radio250127_PlaylistManager
								.createLoadIntent(this, "Radio250127_playlist.json");
						playIntent.putExtra(
								"com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, PendingIntent.FLAG_IMMUTABLE));

						PendingIntent offlinePlayIntent = PendingIntent
								.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (offlinePlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false, true, offlinePlayIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra(
										"com.pritafen.animemusicpiano.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra(
										"com.pritafen.animemusicpiano.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT",
										offlinePlayIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Queues a download without autoplay, either directly on the bound cache service or
			// through a DOWNLOAD intent when it is unbound.
			case 12: {
				final Playlist pl = playlist;
				if (pl != null) {
					AudioItem audioItem = pl.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLive()) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent(
									"com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.pritafen.animemusicpiano.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.pritafen.animemusicpiano.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}

			// A download can be cancelled only through the bound cache service. With no binding,
			// nothing happens.
			case 13: {
				final Playlist pl = playlist;
				if (pl != null && audioCacheService != null) {
					AudioItem audioItem = pl.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 19: {
				final Playlist pl = playlist;
				if (pl != null) {
					AudioItem audioItem = pl.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent(
									"com.pritafen.animemusicpiano.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							deleteIntent.putExtra(
									"com.pritafen.animemusicpiano.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}

			// Stores the item and shows the progress dialog, whose onPrepareDialog starts the
			// look-up.
			case 6: {
				final Playlist pl = playlist;
				if (pl != null) {
					AudioItem audioItem = pl.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			// Shares the built now-playing text for the row. When that text is empty, the app
			// label is used; a missing item or playlist shows an error toast and sends nothing.
			case 4: {
				if (shareEnabled) {
					Intent outgoingMessageIntent = null;

					final Playlist pl = playlist;
					if (pl != null) {
						AudioItem audioItem = pl.getItem(position);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								final int lbResId = R.string.listening_to;
								shareText = getString(lbResId,
										AppLabels.getLabel(this, appNameId));
							}

							outgoingMessageIntent = new Intent(
									Intent.ACTION_SEND);
							outgoingMessageIntent.setType("text/plain");
							outgoingMessageIntent.putExtra(Intent.EXTRA_TEXT,
									shareText);
						} else {
							final int errResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errResId, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						final int errResId = R.string.error_no_playlist;
						Toast.makeText(this, errResId, Toast.LENGTH_LONG)
								.show();
					}

					if (outgoingMessageIntent != null) {
						startActivity(outgoingMessageIntent);
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions are ignored, so no track is selected and no play is sent.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();

		getActivityTitleForAnalytics();
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// Gives the service this playlist and asks it to play the playlist's current index, or
			// 0 when there is no playlist.
			case R.id.play: {
				final AudioService as = audioService;
				if (as != null) {
					as.setPlaylist(playlist);
					as.playerType = 3;
					Intent startIntent = new Intent(as.getPlayAction(), null,
							this, as.getClass());

					final int ctIndex;
					final Playlist pl = playlist;
					if (pl != null) {
						ctIndex = pl.getCurrentIndex();
					} else {
						ctIndex = 0;
					}
					startIntent.putExtra(
							"com.pritafen.animemusicpiano.extra.TRACK_INDEX",
							ctIndex);
					startIntent.putExtra(
							"com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
					startService(startIntent);

					getAnalyticsEventName();

					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {
				final AudioService s = audioService;
				if (s != null) {
					final Intent pauseIntent = new Intent(s.getPauseAction(),
							null, this, s.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case R.id.stop: {
				final AudioService as = audioService;
				if (as != null) {
					final Intent stopIntent = new Intent(as.getStopAction(),
							null, this, as.getClass());
					startService(stopIntent);
				}
				break;
			}

			// While the service plays this playlist, prev and next are sent to it as intents.
			// Otherwise only the local playlist's index moves and the rows redraw.
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					final Intent prevIntent = new Intent(
							audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					final Playlist pl = playlist;
					pl.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final int errResId = R.string.error_no_playlist;
					Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					final Playlist pl = playlist;
					pl.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final int errResId = R.string.error_no_playlist;
					Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_shuffle: {
				// The stored mode is flipped, not the playlist's own field, and a toast confirms
				// the new state.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					final String msg = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
				} else {
					final String msg = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
				break;
			}

			case R.id.indicator_repeat: {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
				// each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				break;
			}

			default:
				break;
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service's broadcasts and ignores every one unless the service is playing
	 * this screen's playlist. State changes set the title, buttons, seek bar and blink and redraw
	 * the rows. Position updates move the seek bar and time, text changes set the title, and
	 * errors show their message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			final boolean isThisPlaylist = isPlayingThisPlaylist();
			if (!isThisPlaylist) {
				return;
			}

			if ("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.pritafen.animemusicpiano.extra.STATE");
				intent.getIntExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name, because valueOf throws for null
				// or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					stopTimeBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetProgress();

					updatePlayPauseButtons(false);

					stopTimeBlinking();

					// On stop, the title is cleared unless it already shows no_track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);

					stopTimeBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					startTimeBlinking();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The time text is updated whether or not a seek bar is held; the bar moves only
				// when there is one.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekMillis = intent.getIntExtra(
							"com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekMillis));
				}
			} else if ("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// Stopped is blanked, unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					final int resId = R.string.no_track;
					text = getString(resId);
				} else {
					AudioService as = audioService;
					if (as != null
							&& as.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if (!"com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.pritafen.animemusicpiano.broadcast.ERROR"
							.equals(action)) {
				String errMsg = intent
						.getStringExtra("com.pritafen.animemusicpiano.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded list replaces the playlist with the
	 * stored modes, is synchronised into the service and redrawn. A load failure triggers an
	 * expand, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// isPlayingThisList is computed against the old playlist, before the swap. A null
				// service gives false, while a service with no playlist gives true, so
				// audioService is non-null whenever the flag is true.
				boolean isPlayingThisList = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isPlayingThisList = false;
				}

				// The stored repeat and shuffle modes are reapplied on every load.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio250127_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A freshly loaded list is saved straight back through the manager.
					savePlaylist();

					if (isPlayingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlinking();
					}
				}
			} else if ("com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlayingThisList = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isPlayingThisList = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio250127_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (isPlayingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden after an expand broadcast, even when no playlist was
				// delivered.
				hideRefreshAction();
			} else if (!"com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.pritafen.animemusicpiano.Radio250127.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING acts on it, by
				// hiding the spinner.
				String statusName = intent
						.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.pritafen.animemusicpiano.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Expanding the refresh item's action view is the busy indicator while the manager expands the
	 * playlist.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			// Shown once the menu has been created
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// The deferred flag is cleared as well, so a menu created later does not show the spinner
		// again.
		progressWhenReady = false;
	}

	private void startTimeBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTimeBlinking() {
		// The blink stops only once the time view has been looked up, and the view is left
		// visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar at 0 and the time at 0:00, looking the seek bar up first if it is not
	 * held.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when both the playlist and the service exist and the service's list is the same
	 * playlist according to isSamePlaylist. Service broadcasts and controls apply to this screen
	 * only when this holds.
	 */
	private boolean isPlayingThisPlaylist() {
		final Playlist pl = playlist;
		final AudioService as = audioService;
		return as != null && pl != null && pl
				.isSamePlaylist(as.getPlaylist());
	}

	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only when the view has not been looked up yet (it is null after
				// playTrack or onStop), so a title already shown is not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				// A position of -1 shows 0:00. While the service plays, any earlier progress post
				// is removed before a new one is scheduled 1000 ms later.
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sets the playlist's index first, so the service's copy points at the track, then takes the
	 * row from the adapter. Without an item or a service, nothing is sent. A dropped binding is
	 * re-established with the play intent; otherwise the UI refreshes at once.
	 */
	private void playTrack(int index) {
		final Playlist pl = playlist;
		if (pl != null) {
			pl.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX",
					index);
			startService(playIntent);

			// Nulling the view lets updateNowPlayingUi write the new track's title.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPauseButton) {
		// Pause shows only when requested and this playlist is the service's, and exactly one of
		// play and pause is visible.
		boolean showPause = showPauseButton && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTimeText(String ctText) {
		if (currentTimeView == null) {
			final int resId = R.id.time_current;
			currentTimeView = (TextView) findViewById(resId);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(ctText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view cannot be found, so it is still saved
		// and compared later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean cachedFileExists(String path) {
		// True only with a bound cache service, a non-empty path, and a file at the cache's path
		// for it.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays, posting on the seek bar when one
	 * is held and on the time view otherwise. The chain ends as soon as the service is no longer
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			AudioService as = audioService;
			if (as != null) {
				if (seekBar != null) {
					int seekPosition = as.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (as.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = as.getPosition();

					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}

					if (as.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Runs on a background thread and reads the activity's playlist and services directly. Each
	 * playlist item that has a cache record is reconciled with the caching setting, the file on
	 * disk and the service's playback state. The result reports whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio250127 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean contentChanged = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Get the user's content preferences
				boolean caching = NetworkUtils.isCacheEnabled();
				boolean autoDownloading = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean validPlayer = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());

					// Only get the current audio item if the
					// currently playing item is from this activity's playlist
					AudioItem currentAudio = validPlayer ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isNowPlaying = item.matches(currentAudio);

							if (activity.audioCacheService.hasItem(url)) {
								// There is a cached item for this audio file;
								// see if it's in the correct cache state
								CacheItem cachedItem = activity.audioCacheService
										.getItem(url);

								// A record marked downloaded is unmarked when caching is off or
								// its file is gone. A record in state DOWNLOADED but not marked is
								// marked when its file exists, and is reset to NONE otherwise.
								if (cachedItem.downloaded) {
									if (!(caching && activity
											.cachedFileExists(cachedItem.fileName))) {
										activity.audioCacheService
												.setDownloaded(url, false);
										contentChanged = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (caching
											&& activity
													.cachedFileExists(cachedItem.fileName)) {
										activity.audioCacheService
												.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.NONE);
									}

									contentChanged = true;
								}

								CacheItem.CacheState cs = cachedItem.state;
								// Queued items start downloading when auto-download is on. Records
								// showing PLAYING or STREAMING become STOPPED unless they are the
								// service's current item from this playlist.
								if (autoDownloading
										&& (cs == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService
												.downloadFile(item.uri);
									}
								} else if ((cs == CacheItem.CacheState.PLAYING)
										|| (cs == CacheItem.CacheState.STREAMING)) {
									if (!validPlayer || !isNowPlaying) {
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.STOPPED);
										contentChanged = true;
									}
								}
							}

							if (validPlayer && isNowPlaying) {
								// Make sure this item is set to PLAYING,
								// STREAMING, or PAUSED depending on the current
								// play state
								CacheItem.CacheState desiredState;
								// The current item becomes STREAMING or PLAYING while playing, or
								// PAUSED while paused. An item that is neither playing nor paused
								// keeps its record as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										desiredState = CacheItem.CacheState.STREAMING;
									} else {
										desiredState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									desiredState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url,
										desiredState);
								contentChanged = true;
							}
						}
					}
				} else {
					// No current service, so no audio item can be playing,
					// streaming or paused, and no downloads are started.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cachedItem = activity.audioCacheService
										.getItem(url);

								if (cachedItem.downloaded) {
									if (caching
											&& activity
													.cachedFileExists(cachedItem.fileName)) {
										// Records that already match are skipped with continue, so
										// they do not set contentChanged.
										continue;
									}
									activity.audioCacheService.setDownloaded(
											url, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (caching
											&& activity
													.cachedFileExists(cachedItem.fileName)) {
										activity.audioCacheService
												.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.NONE);
									}
								}
								contentChanged = true;
							}
						}
					}
				}
			}

			// The flag is autoboxed to Boolean here and unboxed in onPostExecute.
			return contentChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean contentChanged = (Boolean) result;
			// On the UI thread, the rows redraw only when something changed and the task was not
			// cancelled; onStop cancels it.
			if (!isCancelled() && contentChanged && activity.recyclerView != null) {
				// Refresh the list's data adapter
				RecyclerView.Adapter rvAdapter = activity.recyclerView
						.getAdapter();
				if (rvAdapter != null) {
					rvAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Set from the default display in onCreate, or left at -1 when there is none.
	 */
	private int displayRotation = -1;

	private boolean isNewHtml(String location) {
		// False for null or for the location stored in lastBadHtml, and true for anything else.
		return (location != null) && !location.equals(lastBadHtml);
	}

	private final Handler handler = new Handler();

	/**
	 * Clears the in-flight state and then, on the UI thread, swaps the progress dialog for the
	 * info dialog with the station's status. Artist, album and year are blank for a station.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo track) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					// A null TrackInfo, or the shared empty instance compared by identity, shows
					// only the station title. Otherwise the song title follows after a blank line,
					// and the shoutcast text lists online status, current and unique listeners,
					// peak, maximum and bitrate on separate lines.
					if (track == null || track == TrackInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String nl = System.getProperty("line.separator");
						if (track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl
									+ track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						int statusId;
						if (track.online != 0) {
							statusId = R.string.metadata_status_online;
						} else {
							statusId = R.string.metadata_status_offline;
						}
						shoutcastInfo = getString(statusId) + nl
								+ getString(
										R.string.metadata_current_listeners,
										track.currentListeners,
										track.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners,
										track.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners,
										track.maxListeners) + nl
								+ getString(R.string.metadata_bitrate,
										track.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The info dialog opens at its top for new info, and onPrepareDialog applies
					// this offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The old info dialog is discarded before showDialog(2), so the dialog is
					// built again with the fields just set.
					prepareTrackInfoDialog();
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the running track-info look-up and its item.
	 */
	void stopGettingTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Drops an earlier info dialog, so showDialog(2) builds it anew.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * The info dialog opens at its top, as in showTrackInfo.
	 */
	void showCurrentlyPlayingMetadata() {
		trackInfoScrollY = 0;
	}
}
