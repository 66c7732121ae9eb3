/*
 * Drives a radio playlist screen: it shows a playlist in a RecyclerView with play, pause and stop
 * controls, and hands playback to AudioService. Download state is reconciled through
 * AudioCacheService. In onCreate the playlist is either built from resource arrays or requested
 * from Radio250124_PlaylistManager, which answers later by local broadcast. onStart binds both
 * services and registers the receivers, and onStop undoes all of it. When the audio service
 * connects, the activity's playlist is reconciled with the service's and any pending auto-play
 * starts. A long press on a row opens a context menu for track info dialogs, ringtone and alarm
 * sounds (behind permission prompts), sharing and cache downloads.
 */
package com.pritafen.animemusicpiano;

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
import android.support.v4.view.MenuItemCompat;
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
 * Radio items
 */

public class Radio250124 extends AndromoActivity implements View.OnClickListener,
                                                 PlaylistAdapter.ItemClickListener,
                                                 PlaylistAdapter.ContextMenuListener {
    // Activity properties
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last palette colour from onToolbarSwatchReady, applied as the background of the inflated
     * music_controls layout; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Resource id of the app label used as the fallback share text; -1 means it has not been
     * looked up yet, and onCreate fills it once.
     */
    int appNameId = -1;
    /**
     * Replaced in every onStart by the value stored in PodcastPreferences; the service itself is
     * always given the constant 3 by this activity, not this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It is shared
     * by the write-settings flow (activity result 50) and the storage-permission flow, so both
     * must reset it to -1 when they end or are declined.
     */
    private int requestCode = -1;
    /**
     * Playlist index that goes with requestCode; kept in a field because the permission answer
     * arrives later in a separate callback.
     */
    private int pendingTrackIndex = -1;
    private String statusText;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text on screen instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * ARGB tint for the transport buttons and texts; this default stays only when the toolbar
     * theme cannot be resolved.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart binds only when both are false, so a bind still in flight
     * is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three start false; onCreateTrackContextMenu adds the ringtone, notification and alarm
     * entries only when the matching flag is set, and onContextItemSelected checks the flag again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-track share entry; shareInMenu decides whether the toolbar share
     * item is kept and pinned as an action.
     */
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Toggled on each blink tick to flip the current-time label between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * A Handler created with no Looper argument posts to the thread that constructed the activity;
     * showTrackInfo and the asset-error path use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once, either in onServiceConnected or in refreshPlaylistView, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainedConfig;
    private AudioService audioService;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Connection to AudioService; all reconciliation between the activity's playlist and the
     * service's playlist happens when it connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is obtained through the binder's serviceRef; the later
            // audioService null checks allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist swap below, so it compares the service against the
            // activity's current playlist object.
            updatePlaybackUi();

            // If the service is paused on this playlist, start the blinking timer
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }
        // Only if the service's playlist is the same one displayed by
        // this activity should we use the one from the service.
            if (playlist != null && audioService != null) {
                // Keeping the old reference lets the isSamePlaylist check compare against this activity's
                // playlist even after the field is reassigned below.
                Playlist localPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Service playlist not set - set it from our playlist
                    audioService.setPlaylist(playlist);
                    // The service is given the same player type 3 that the START intent in onStart
                    // carries as PLAYER_TYPE, and auto-play in the service is switched off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (localPlaylist.isSamePlaylist(servicePlaylist)) {
                // Update playlist from service
                    playlist = servicePlaylist;

                // Make sure requested player type matches current player
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                // Update adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter is pointed at the service's instance so the rows reflect the
                    // service's current index and playback state.
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

            // Check if auto-playing specific track
                if (autoPlayTrackIndex >= 0) {
                // Play specified track
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                // Play first track
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // bindRequested stays true so onStop still unbinds.
            serviceBound = false;
        }
    };
    /**
     * cacheServiceBound takes the return value of bindService in onStart, so it is true from the
     * bind request, not from the connection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheBinding cacheHelper;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Cache service connection: once connected, it picks the cache data file and merges
            // the per-screen file into it, then starts a sync pass.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The current file is set first so the mergeAndDelete call that follows has a target;
            // syncCache then runs against the merged data.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250124_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    /**
     * True only on a fresh launch (no saved state) that did not come from the playback
     * notification; consumed by the first auto-play check.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog (id 2) is meant to be visible; saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Each tick flips the time label's visibility. Every stop call in this file also forces the
     * label back to VISIBLE, because a stop could land on the invisible half of the cycle.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });


    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop; onStop cancels it while the screen is away.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing happens without a service reference, and the loop then ends because nothing
            // reposts it.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is passed to the seek bar as is; ProgressBar clamps
                    // progress to its range, so the bar shows the start, and the label is reset to
                    // 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else { // Couldn't get the position. The file is probably corrupt.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                // Keep updating the position while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else // Couldn't get the position. The file is probably corrupt.
                        setCurrentTimeText("0:00");
                // Keep updating the position while playing
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Transport buttons are looked up lazily, after the ViewStub in onCreate has inflated
     * radio_controls.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The trackInfo fields make up the content of dialog 2. Each is written to the saved state and
     * read back in onCreate, so a recreated activity can redraw the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * Parcelable so a recreated activity can restart the fetch in onPrepareDialog.
     */
    AudioItem pendingInfoItem;
    private View trackInfoView;
    /**
     * Running metadata or tag task; it is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch ended with an HTTP-status or bad-page failure;
     * onPrepareDialog skips a new fetch for that same URI and shows empty info instead.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager's load or expand steps rather than straight from
     * the resource arrays; only such playlists are saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts, and appends the
     * URI when the item allows sharing it. Example: title Song, no album, artist A, year 1999
     * gives "Song (A, 1999)". With no title only the URI is used, and an empty result makes
     * callers fall back to the app label.
     */
    private String getListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = track.title;
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist)
                            text += ", " + trackArtist;
                        if (hasYear)
                            text += ", " + trackYear;
                    } else if (hasArtist) {
                        text += trackArtist;
                        if (hasYear)
                            text += ", " + trackYear;
                    } else if (hasYear)
                        text += trackYear;
                    text += ")";
                }
                if (track.isUriShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                    text = track.uri;
            }
        }
        // The empty string is returned unformatted so callers can test its length and choose the
        // fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores requestCode and playlistIndex in fields because the permission reply arrives later in
     * onRequestPermissionsResult, which reads them back.
     */
    private void setRingtoneWithPermission(int requestCode, int playlistIndex) {
        this.requestCode = requestCode;
        this.pendingTrackIndex = playlistIndex;
        // Needs WRITE_EXTERNAL_STORAGE before SetRingtoneService is started. The same 1 to 3 value
        // serves as the permission request code, so onRequestPermissionsResult can tell which
        // sound type to set.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first; Allow requests
            // the permission with the stored code, and Cancel or dismissal clears both pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250124.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio250124.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio250124.this.requestCode = -1;
                                Radio250124.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio250124.this.requestCode = -1;
                        Radio250124.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the code maps to a RingtoneManager type. Any other code
            // starts nothing, and both pending fields are cleared either way.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.requestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio250124_playlist.json if it is no older than
     * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled in PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.action.LOAD", null, this, Radio250124_PlaylistManager.class);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250124_playlist.json");
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler. The
     * posted step removes the progress dialog, fills the dialog 2 fields and shows it.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    // A null info, or the same object TrackInfo.empty() returns, skips the stream
                    // statistics. Otherwise the song title is appended after a blank line, for
                    // example "Station" then "Song" gives "Station\n\nSong" when the separator is
                    // \n.
                    if (info != null && info != TrackInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }

                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no tags here, so artist, album and year are blanked
                    // to hide those sections, and the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and up when Settings.System.canWrite is false. Allow opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks the
     * flow up again; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        this.requestCode = requestCode;
        this.pendingTrackIndex = playlistIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.animemusicpiano"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio250124.this.requestCode = -1;
                        Radio250124.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio250124.this.requestCode = -1;
                Radio250124.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track index and
     * playback state when the service already holds an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist yet,
        // newPlaylist is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
            // Make sure servicePlaylist has been loaded
                Playlist.ensureLoaded();

                // A service playlist that is neither the activity's playlist nor the same as
                // newPlaylist is left alone: the method returns without replacing it.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                // Preserve servicePlaylist's indexes for newPlaylist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // the service is playing; otherwise the item is looked up in newPlaylist by
                    // identity, then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // Try to find the current item from the service in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    // A lookup miss leaves currentIndex at -1, and isValidIndex keeps newPlaylist's own
                    // index in that case.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied from the service whenever it had a playlist,
                // including when the service playlist is the activity's own, so the rows show the
                // real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

        // Set the audio service's playlist and requested player type
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up again after onStop or a relayout; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override
    protected void setContentView() {
        // Set layout
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means none was found, so the earlier colour and background stay; text colours
     * are reapplied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * A textColor of -1 means the colour is taken from the toolbar theme's primary colour. If the
     * theme attribute resolves to 0, the previous toolbarTextColor is kept. The accent starts
     * equal to the text colour and becomes the theme's secondary colour when a theme exists.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeStyleId = ThemeAttrs.getThemeStyle(this, toolbarTheme);
                textColor = ThemeAttrs.getPrimaryColor(themeStyleId);
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }

        toolbarAccentColor = toolbarTextColor;
        int toolbarTheme = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeStyleId = ThemeAttrs.getThemeStyle(this, toolbarTheme);
            toolbarAccentColor = ThemeAttrs.getSecondaryColor(themeStyleId, toolbarTextColor);
        }

        // These views live in the inflated radio_controls layout, so each lookup may return null
        // and is skipped then.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarTextColor);

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(toolbarTextColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once and reused for every register and unregister in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250124_activity_title);
        
        // Hookup player click listeners
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID as inflated id keeps the ids from the inflated layout rather than replacing the
            // root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons exist only after the stub above is inflated, so the lookups come after it;
        // the activity is their click listener and onClick dispatches on their ids.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

    // Setup the listview
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView gets no adapter here; refreshPlaylistView creates one once a playlist
        // exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    // Get the app label used when sharing
        if (appNameId == -1)
            appNameId = AppLabels.getAppNameId(this);

    // Restore activity state
        boolean trackInfoPending;
        // Restores state written by onSaveInstanceState; each key string must match the one used
        // there, including LastBad7Html. trackInfoPending becomes true when the dialog was showing
        // or a fetch was still pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts back the last status text so the title does not go blank while the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

    // Check if we're auto-playing a specific track
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // Example: a first launch from the launcher gives true; launched from the notification, or
        // recreated after rotation, gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new load is sent and the result
        // arrives by broadcast. Expandability and the refresh item are worked out only on a fresh
        // create, since saved state restored them otherwise.
        if (Radio250124_PlaylistManager.isLoadingOrExpanding(this)) {
        // Playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio250124_track_types,
                        R.array.Radio250124_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the refresh spinner; the menu usually does not exist yet, so this only sets
            // progressPending for onCreateOptionsMenu.
            if (Radio250124_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio250124_track_types,
                    R.array.Radio250124_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
            // Just load the saved playlist
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Non-expandable playlists are built straight from the resource arrays with the
                // same id expandPlaylist uses, the stored shuffle and repeat modes, and this class
                // as owner. They are shown at once without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio250124/radio_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Radio250124_track_files,
                        R.array.Radio250124_track_titles,
                        R.array.Radio250124_track_descriptions,
                        R.array.Radio250124_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load a delayed ad (if needed)
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme until a palette
        // swatch arrives.
        applyThemeColors(-1);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250124_activity_title);
    }

    /**
     * Gives "radio_event": "Radio" lowercased, then "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether any parent activity can be reached for the given
        // "material" value.
        return parentChecker.isReachable(this, "material");
    }	
    
    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the string array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Overridden without calling super, so any base handling of the user-leave hint is skipped.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. When the grant is now present and a request is
        // still stored, the flow re-enters setRingtoneWithPermission, which then checks storage
        // permission. Example: alarm on row 4 stores (3, 4) and resumes as
        // setRingtoneWithPermission(3, 4).
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.pendingTrackIndex != -1)
                    setRingtoneWithPermission(this.requestCode, this.pendingTrackIndex);
            } else {
                this.requestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1–3 come from setRingtoneWithPermission; the stored pendingTrackIndex field is passed
        // as the first argument, which startSetRingtoneService treats as the playlist index.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Both pending fields are cleared after any permission result, including codes passed to
        // super, so an unrelated permission answer also drops a stored ringtone request.
        this.requestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

    // Save playlist position
        saveScrollPosition();

        retainedConfig = false;
    }

    @Override
    public void onDestroy() {
	    // A task still running is cancelled before the activity goes away; the service reference
	    // is dropped here, not in onStop.
	    if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingInfoItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

    // Save the playlist unless the playlist manager says otherwise
        if (playlistExpandable && !Radio250124_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

    // Stop syncing the cache
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

    // Unbind from the service
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

    // Stop listening to stream messages
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

    // Unregister the SetRingtoneService broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

    // Stop listening to playlist manager messages
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

    // Unbind from the download cache
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

    // Stop listening to download cache messages
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The position loop and the blink start again on the next bind.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped so the next use finds them again with findViewById.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // On return to the screen only manager-driven playlists are refreshed. An EXPANDED status
        // runs expansion again; a SAVED status reloads the file when it is at most 60 × 24 × 60 ×
        // 1000 = 86,400,000 ms (24 hours) old.
        if (playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus playlistStatus = Radio250124_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 60L * 24 * 60 * 1000;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the stored player type before binding.
        playerType = PodcastPreferences.getPlayerType(this);

    // Start service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pritafen.animemusicpiano.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts come through LocalBroadcastManager, so only this process's senders
        // reach these receivers. TRACK_CHANGED is in the filter, but the receiver takes no action
        // for it.
        if (this.audioServiceReceiver == null) {
            IntentFilter playerIntentFilter = new IntentFilter("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.pritafen.animemusicpiano.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritafen.animemusicpiano.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

    // Bind to the download cache
        if (!cacheServiceBound) {
            // The bind result is stored directly, so a failed bind leaves the flag false and
            // onStop skips unbindService.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addAction(AudioCacheService.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Uses the service reference kept from before onStop, so the controls can be updated
        // before the new binding connects; with no reference it does nothing.
        updatePlaybackUi();
    }


    /**
     * False while either side is missing; otherwise the result is isSamePlaylist on the activity's
     * playlist against the service's.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so other screens' playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED".equals(action)) {
            // Playback state changed
                String stateString = intent.getStringExtra("com.pritafen.animemusicpiano.extra.STATE");
                intent.getIntExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra names no PlaybackState constant or is
                // missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing: the now-playing text is shown, the pause button appears, the
					// blink stops, and the bar and label reset to zero for the new track.
					case Preparing:
					// Update playpause button
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						// The time label is held steady while preparing, playing and stopped, and
						// blinks when paused.
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
					// Update the now-playing text & track position
						updatePlaybackUi();

					// Update play pause buttons
						updatePlayPauseButtons(true);

					// Update current position timer
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused: the play button comes back and the time label starts blinking; the
					// position loop has already ended because it reposts only while playing.
					case Paused:
					// Show the play button, hide pause button
						updatePlayPauseButtons(false);

					// Blink the current position timer while paused
						if (blinkHelper != null)
							blinkHelper.start();
						break;
					// Stopped: the seek bar is looked up if needed and reset with the label. The
					// title is cleared unless it holds the no-track message, which stays on
					// screen.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					// Update play pause buttons
						updatePlayPauseButtons(false);

						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}

            // Refresh the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            } else if ("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED".equals(action)) {
            // Update current position timer
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
			} else if ("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Set now playing text
                String nowPlayingText = intent.getStringExtra("com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. While stopped, non-empty text is
                // blanked unless the title currently shows no-track. Example: stopped with title
                // "Song A" gives a blank title; stopped with title no-track shows the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if (!"com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pritafen.animemusicpiano.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pritafen.animemusicpiano.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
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
     * Applies the manager's loaded or expanded playlist with the stored repeat and shuffle modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED: playingThisPlaylist is computed against the old playlist before it
            // is replaced, and a service with no playlist also counts. The loaded playlist then
            // gets the stored modes, is synced to the service, shown and saved.
            if ("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // See if the service is currently playing our playlist
                boolean playingThisPlaylist = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        playingThisPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Retrieve the loaded playlist
                Playlist loadedPlaylist = Radio250124_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                // Set the new playlist
                    playlist = loadedPlaylist;

                // Update repeat & shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                // Update playlist
                    syncServicePlaylist(playlist);

                // Refresh playlist view
                    refreshPlaylistView();

                // Save playlist since it just changed
                    savePlaylist();

                // Update service playlist, if needed
                    if (playingThisPlaylist) {
                        // audioService is non-null here, because playingThisPlaylist can only
                        // become true when it is set.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                // Start the blinking timer when paused on this playlist
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Couldn't load the playlist. Expand it.
                expandPlaylist();
            } else if ("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED is handled like LOADED but without saving, since
                // expandPlaylist asked the manager to save after expanding; the spinner is hidden
                // even when no playlist came back.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        playingThisPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Retrieve the expanded playlist
                Playlist loadedPlaylist = Radio250124_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                // Set the new playlist
                    playlist = loadedPlaylist;

                // Update repeat & shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                // Update playlist
                    syncServicePlaylist(playlist);

                // Refresh playlist view
                    refreshPlaylistView();

                // Update service playlist, if needed
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
            } else if ("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws for a status string that names no PlaylistStatus constant.
                    // Only ERROR_EXPANDING has a visible effect: the spinner stops.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(error);
                    switch (errorStatus) {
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
     * Each receiver is null while unregistered; onStart tests for null before registering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a fresh cache sync for the current playlist, replacing one still running.
     */
    private void syncCache() {
        // cancel(true) only flags the old task and interrupts it; that task checks isCancelled per
        // item and in onPostExecute.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background reconciliation of cache entries with the files on disk and the player's state; it
     * returns whether anything changed so the list is redrawn only then. It reads activity fields
     * from the worker thread and holds the activity in a plain field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio250124 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean wasChanged = false;

            // Nothing is checked until both a playlist and a bound cache service exist; the result
            // then stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() serves as the
                    // current item; isCurrentItem only matters together with
                    // playingCurrentPlaylist below.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                        // Update cache status based on network & whether file exists locally
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                        // Look for status change in cacheitem
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A file counts as present only when caching is enabled and the
                                // file is named and exists. With caching disabled, every
                                // downloaded flag is cleared. Example: flag set but the file
                                // deleted leads to setDownloaded(false).
                                if (cacheItem.downloaded) {
                                // Flag is raised; make sure the file is still there
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                    // Downloaded file is missing; clear its status
                                        activity.audioCacheService.setDownloaded(url, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Flag is clear but status shows item has been downloaded
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                    // Downloaded file exists; set the downloaded flag
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                    // File is missing so change status to just NONE
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items download only with auto-download on and only when
                                // downloadable and not live. PLAYING or STREAMING left on a row
                                // the player no longer holds is reset to STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                // Download file
                                    if (item.isDownloadable() && item.type.isLive() == false)
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // If we were playing or streaming we don't anymore
                                    if (!playingCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        wasChanged = true;
                                    }
                                }
                            }

                            // The player's row gets STREAMING or PLAYING while playing, PAUSED
                            // while paused; a stopped player leaves its status unchanged.
                            if (playingCurrentPlaylist && isCurrentItem) {
                            // Update cache info with player's play state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    wasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                // Audio service isn't connected
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                // Flag is raised; make sure the file is still there
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                    // Downloaded file is missing; clear its status
                                        activity.audioCacheService.setDownloaded(url, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Flag is clear but status shows item has been downloaded
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                    // Downloaded file exists; set the downloaded flag
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                    // File is missing so change status to just NONE
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return wasChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is notified only when the task was not cancelled and something changed.
            Boolean wasChanged = (Boolean)result;
            if (!isCancelled() && wasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Show SHARE as an action, if necessary
        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps a handle on the refresh item only when a refresh is possible. If showRefreshAction
        // ran before the menu existed, it is replayed now that the item is there.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share:
            // Share text comes from the service's now-playing text unless it is empty or the
            // no-track message, followed by the item URI when shareable. Without a service track,
            // the playlist's current item is used, and the app label is the last fallback.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUriShareable()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = getListeningText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
            }
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
            break;
        // Refresh saves the list position first so refreshPlaylistView can return to it after the
        // expanded playlist arrives.
        case R.id.refresh:
        // Refresh the list
            saveScrollPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Repeat items are marked handled only when a playlist exists; otherwise they fall to
        // super. Shuffle items are handled either way.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = true;
            break;
        // Stop is sent as an intent with the service's stop action rather than a direct call.
        case R.id.stop:
        // Tell the service to stop playing music
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and the service's playlist, then saves
     * it under PLAYLIST_MODE with commit, a synchronous write, so getPlaylistMode reads it back at
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, while the activity's playlist field is set
     * directly; the choice is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This named preferences file holds the shuffle and repeat modes. The list position is stored
     * separately in getPreferences, the activity's own file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pritafen.animemusicpiano.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // With no saved value SEQUENTIAL is used; a stored name that matches no constant makes
        // valueOf throw.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
        // OFF is used when nothing is stored; the same valueOf rule applies.
        return Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onAction,
                                   DialogInterface.OnCancelListener onCancel) {
        
        // One listener serves both buttons, which is why the callers switch on the button id
        // passed as which.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.confirm_dialog_allow, onAction)
            .setNegativeButton(R.string.confirm_dialog_cancel, onAction)
            .setOnCancelListener(onCancel)
            .create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog newDialog;
        // Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown
        // during a fetch. onCreateDialog only builds them; onPrepareDialog fills and starts them.
        switch (id) {
        case 2:
        // Create track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            newDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.track_info_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public final void onCancel (DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                    }
                 }
            });
            newDialog = dialog;
            break;
        default:
            newDialog = super.onCreateDialog(id);
            break;
        }
        
        return newDialog;
    }

    private void showRefreshAction() {
        // This method may be called from within onCreateOptionsMenu(),
        // in which case the menu item hasn't been created yet
        // and we must wait.

        boolean postProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Delay until onCreateOptionsMenu() is called and progress item
            // has been created.
            postProgress = true;
        }
        // The pending flag is also saved as StartProgressWhenActionReady, so a deferred spinner
        // survives recreation.
        progressPending = postProgress;
    }

    /**
     * Clears a deferred request too, so a spinner is not shown later for a finished expansion.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in progress; onCreate treats its
        // presence as a pending track info request.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing; otherwise no
        // offset is written and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause clears the flag again.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Fills dialog 2 from the trackInfo fields. Each section's heading, rule and text are
        // shown only for a non-empty value and set to GONE otherwise, so a stream shows only its
        // title, stats and description.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title string instead.
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                      trackInfoTitle : getString(R.string.track_has_no_title));
            
            // Setup artist info
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                
            // Setup album info
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

            // Setup year info
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

            // Setup shoutcast info
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

            // Setup description info
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                    
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the current layout of the dialog content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }); 
                        }
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingInfoItem. A live item's metadata is fetched
            // over HTTP unless its URI failed before; other items get their tags from an asset or
            // a stream. With no item the progress dialog is removed.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    String url = item.uri;
                    if (isNewHtml(url)) {
                    
                    // Restore pending info item
                        pendingInfoItem = item;

                        HttpMetadataTask.ResultListener callback = new HttpMetadataTask.ResultListener() {
                            @Override
                            public void onMetadataFetched(TrackInfo trackInfo) {
                                // On success showTrackInfo clears the task and pending item and
                                // switches to dialog 2.
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onFetchFailed(String badHtml, int failureType) {
                                // A bad page or HTTP status keeps the URI; a failed connection does not.
                                if (failureType == HttpMetadataTask.FAILURE_HTTP_STATUS
                                        || failureType == HttpMetadataTask.FAILURE_BAD_PAGE) {
                                    lastBadHtml = badHtml;
                                }
                            }
                        };
                        HttpMetadataTask task = new HttpMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                // Restore pending info item
                    pendingInfoItem = item;

                // Create track info task
                    LoadCallback callback = new LoadCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackTags tags) {
                            // A file shows its own tags; without tags only its title and
                            // description are shown.
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filePath = item.uri;

                        // Get the asset's path inside the playlist folder
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // with uri "a.mp3" opens "music/a.mp3".
                            if (assetsFolder != null && !"".equals(assetsFolder)) {
                                filePath = assetsFolder + "/" + filePath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item, for example after a cancel raced the prepare, so the progress
                // dialog is removed on the next message.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Starts expansion: an empty playlist with the fixed id and stored modes is handed to the
     * manager through its static setter. The EXPAND intent carries the resource array ids and asks
     * to save after expanding; the result returns as PLAYLIST_EXPANDED, and the spinner runs
     * meanwhile.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();

    // Expand the playlist
        Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.action.EXPAND", null, context, Radio250124_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio250124/radio_playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Radio250124_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250124_track_files);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250124_track_titles);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250124_track_descriptions);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250124_track_types);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250124_playlist.json");
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

@Override
public void onClick(View v) {
    // Play hands the activity's playlist to the service and starts it at the playlist's current
    // index, or 0 with no playlist. Prev and next go to the service only when it plays this
    // playlist; otherwise the local index moves and the list redraws.
    if (v != null) {
        int id = v.getId();
        if (id == R.id.play) {
        // Tell the service to start or resume playing
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
            // Tell the service to pause playing
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
        // Tell the service to stop playing music
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
	} else if (id == R.id.prev) {
        // Play the previous song/station
            if (isPlayingThisPlaylist()) {
            // Tell the service to move to the previous track
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
            // Move back in the playlist manually
                playlist.previous();
            // Refresh the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
        // Play the next song/station
            if (isPlayingThisPlaylist()) {
            // Tell the service to move to the next track
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
            // Advance playlist manually
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // Refresh the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        // Toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode, not the
            // playlist field, and toasts the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
        // Toggle repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
            // toasting the new mode.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
}

    @Override
    public final void onItemClick(int playlistIndex) {
        // Negative indexes are ignored; a tap on a row plays that track through playTrackAt.
        if (playlistIndex >= 0) {
            playTrackAt(playlistIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int playlistIndex) {
        // Builds the row menu. The group id encodes the action (6 info, 1 to 3 sounds, 4 share, 11
        // to 19 cache) and the item id carries the playlist index, which onContextItemSelected
        // decodes. Invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
             // Set menu title to the clicked item's title
                menu.setHeaderTitle(item.title);

                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

     
            if (this.ringtoneAllowed) {
                // The ringtone entry also needs a device with a phone radio.
                if (isPhoneCapable())
                    menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
            }

            // Remote files that are not live can be kept in the download cache.
            if (item != null && item.isDownloadable() && !item.type.isLive()) {
                menu.add(11, playlistIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, playlistIndex, 0, R.string.audio_context_menu_enqueue_download);
                menu.add(13, playlistIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, playlistIndex, 0, R.string.audio_context_menu_play);
                menu.add(15, playlistIndex, 0, R.string.audio_context_menu_play_when_ready);
                menu.add(16, playlistIndex, 0, R.string.audio_context_menu_pause_after_download);
                menu.add(17, playlistIndex, 0, R.string.audio_context_menu_stop_after_download);
                menu.add(18, playlistIndex, 0, R.string.audio_context_menu_reset_progress);
                menu.add(19, playlistIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The playlist index travels as the menu item id, so -1, meaning an item not built by
        // onCreateTrackContextMenu, goes to super.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
        // Get track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    // The item is stored first because showDialog(3) calls onPrepareDialog, which
                    // reads pendingInfoItem to start the fetch.
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        
        Intent intent = null;
        switch (groupId) {
        case 1:
        // Set the phone's ringtone to the selected audio
            if (ringtoneAllowed) {
                // The sound types first need the system write-settings grant and then storage
                // permission. Example: group 2 on row 5 on API 23 without the grant calls
                // requestWriteSettingsPermission(2, 5).
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, playlistIndex);
                } else {
                    requestWriteSettingsPermission(1, playlistIndex);
                }
            }
            break;
        case 2:
        // Set the phone's notification sound to the selected audio
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, playlistIndex);
                } else {
                    requestWriteSettingsPermission(2, playlistIndex);
                }
            }
            break;
        case 3:
        // Set the phone's alarm sound to the selected audio
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, playlistIndex);
                } else {
                    requestWriteSettingsPermission(3, playlistIndex);
                }
            }
            break;
        case 4:
        // Share the selected audio
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        String shareText = getListeningText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 11: {
        // Download the selected file and play it once it's cached
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // Download-and-play: a PendingIntent that later starts AudioService on this
                    // row is built and handed to the cache. It carries the playlist id, the
                    // manager prefix, the title, and a nested PendingIntent for the manager's load
                    // of Radio250124_playlist.json.
                    int code = RequestCodes.next();

                // Intent that starts the audio service on the selected track
                    String track = audioItem.title;
                    Intent serviceIntent = new Intent("com.pritafen.animemusicpiano.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", playlistIndex);
                    serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_ID", playlist.id);
                    }
                    serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX", Radio250124_PlaylistManager.getActionPrefix());
                    if (track != null && !track.isEmpty()) {
                        serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.TITLE", track);
                    }
                    Intent loadIntent = Radio250124_PlaylistManager.createLoadIntent(this, "Radio250124_playlist.json");
                    serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    // Each PendingIntent gets its own RequestCodes.next() value so it is not
                    // matched to an earlier one built from an equal intent; FLAG_IMMUTABLE keeps
                    // receivers from altering them.
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, code, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (autoPlayIntent != null) {
                        // With the cache service bound it is called directly; otherwise the
                        // DOWNLOAD action starts it with the autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case 12:
        // Download the selected file without playing it
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Enqueue-only download uses the same bound or started-service choice,
                        // with AUTOPLAY false.
                        if (audioCacheService == null) {
                            intent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
            }
            break;
        case 13:
        // Cancel the selected file's download
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Both play entries simply play the row now.
        case 14:
        case 15:
            playTrackAt(playlistIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
        // Tell the service to pause playing
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the row is the service's current item on this
                // playlist; service auto-play is switched off first.
                boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                if (playingItem) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            break;
        case 17:
        // Tell the service to stop playing music
            if (audioService != null && playlist != null) {
                boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                if (playingItem) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            break;
        case 18: {
        // Rewind the selected track to the beginning
            boolean playingItem = false;
            boolean pending = false;
            if (audioService != null && playlist != null) {
                // Reset progress seeks the player to 0 when the row is playing and sets the cached
                // progress for the row's URI to 0; the list redraws only if something was reset.
                playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                if (playingItem) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                    pending = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                    pending = true;
                }
            
                if (pending) {
                // Refresh the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        case 19: {
        // Delete the selected file from the cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    // Deletion goes to the bound cache service, or to a started service with the
                    // DELETE action when not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        intent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when its action did nothing.
        return true;
    }


    private void savePlaylist() {
        Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250124.PlaylistManager.action.SAVE", null, this, Radio250124_PlaylistManager.class);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", "Radio250124_playlist.json");
        // The playlist is passed through the manager's static field before the SAVE intent starts
        // it, so it is in place when the service reads it.
        Radio250124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is
        // treated as phone-capable.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        // The device has no phone radio
            return false;
        }

        return true;
    }

    private boolean canWriteSettings() {
    // NOTE: The Settings.System.canWrite() call requires API level 23 (Marshmallow)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTrackTitle(String text) {
        statusText = text;
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrackAt(int playlistIndex) {
    // Set the playlist index
        if (playlist != null) {
            // The index is set on the activity's playlist first, so the service receives a
            // playlist already pointing at the row.
            playlist.setCurrentIndex(playlistIndex);
        }

    // Get the item we're trying to play
        AudioItem selectedItem = null;
        // The item comes from the adapter; with no adapter, no item or no service, nothing is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            selectedItem = (AudioItem)adapter.getItem(playlistIndex);

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

        // Clear the track title cached view
            trackTitleView = null;

        // If service isn't bound, rebind so we can update the meta-data
        // and enable the player buttons.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Binding with the play intent reconnects so the now-playing data and buttons can
                // be updated.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio unless the type is not a ringtone. Each failure shows its own toast, and
     * only when all pass is SetRingtoneService started.
     */
    private void startSetRingtoneService(int playlistIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }

                if (item != null) {
                    if (!item.type.isLive()) {
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Start the service to set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }

        // Should never get here
        throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist. The loop is removed before it is posted
        // again, so repeated calls never leave two position loops running.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (currentTimeView != null)
                    currentTimeView.removeCallbacks(progressUpdater);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);

            } else {
                setCurrentTimeText("0:00");
            }

        // Show player controller transport buttons accordingly
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only while playing and on this playlist; in every other
        // case play is shown and pause hidden.
        boolean showPauseButton = playing && this.isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
		
        // The adapter is created on the first call, with the activity as its listeners; later
        // calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250124);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        restoreScrollPosition();

        // A cache sync runs only when the cache service is bound; otherwise the bind callback
        // starts one.
        if (audioCacheService != null)
            syncCache();
        
        if (playlist != null && audioService != null) {
            // The same auto-play rule as in onServiceConnected: it starts when the service is
            // stopped, or paused on another playlist. Without a service this is skipped, and the
            // connect callback handles it.
            if (autoPlayTrackIndex >= 0) {
            // Start auto-playing the specified track
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or paused on a different playlist.
                boolean autoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist;

                if (autoPlay) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
            // Start auto-playing from the beginning of the playlist
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist;
                if (autoPlay) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending the method returns early; in the other two branches
                // autoPlayPending is cleared even when nothing started, for example when the
                // service was paused on this same playlist.
                return;
            }
            
            autoPlayPending = false;
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no row is fully visible or the
            // list is empty, is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

        // Save list view position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);

                // Save the playlist to which this position applies
                    if (playlist != null) {
                        // The playlist's state and index are stored next to the list position in
                        // the activity's private preferences.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
    // Restore list view position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or to the top when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

}
