/*
 * Shows this screen's audio playlist with play, pause, previous, next and seek controls, and
 * drives playback through a bound AudioService, downloads through a bound AudioCacheService, and
 * playlist loading, expanding and saving through Audio464191_PlaylistManager. The playlist is
 * either built at once from resource arrays in onCreate or requested from the manager, whose local
 * broadcasts hand back a Playlist through its static current-playlist slot;
 * PlaylistManagerReceiver then adopts it and syncs it into the audio service. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them, so service
 * calls are only live between those two. Track details take the path context menu →
 * PROGRESS_DIALOG → an async lookup task → a callback that fills the trackInfo fields →
 * TRACK_INFO_DIALOG. Shuffle and repeat modes are kept in a named SharedPreferences file, and the
 * list position is kept in the activity's own preferences.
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
import android.view.SubMenu;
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
 * Activity that hosts the list of audio tracks and the playback controls.
 */
@SuppressWarnings("deprecation")
public class Audio464191 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Playlist file name sent with every LOAD, SAVE and EXPAND request, so the manager reads and
     * writes the same file.
     */
    private static final String PLAYLIST_FILE = "Audio464191_playlist.json"; //$NON-NLS-$
    /**
     * Keys for the activity-private preferences written by saveListPosition; only LIST_INDEX is
     * read back, by restoreListPosition.
     */
    private static final String LIST_INDEX = "listIndex"; //$NON-NLS-$
    private static final String PLAYER_STATE = "playerState"; //$NON-NLS-$
    private static final String CURRENT_TRACK = "currentTrack"; //$NON-NLS-$

    /**
     * Bundle key for whether the track info dialog was open; onCreate restores it and also treats
     * an in-flight lookup as open.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Keys in the getPrefs file; the values are enum constant names, read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE"; //$NON-NLS-$
    private static final String REPEAT_MODE = "REPEAT_MODE"; //$NON-NLS-$

    /**
     * Bundle keys for the track info dialog text and scroll offset, written in onSaveInstanceState
     * and read in onCreate.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle"; //$NON-NLS-$
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum"; //$NON-NLS-$
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist"; //$NON-NLS-$
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear"; //$NON-NLS-$
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast"; //$NON-NLS-$
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription"; //$NON-NLS-$
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY"; //$NON-NLS-$
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo"; //$NON-NLS-$

    /**
     * Bundle keys for the refresh menu state and the expandable flag, so a recreated activity
     * keeps its refresh action and deferred animation.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction"; //$NON-NLS-$
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady"; //$NON-NLS-$
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable"; //$NON-NLS-$
    /**
     * Bundle key that carries lastBadHtml across recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html"; //$NON-NLS-$
    private static final String STATUS_TEXT_KEY = "StatusText"; //$NON-NLS-$
    
    /**
     * Intent extra holding a track index to play on arrival; onCreate reads it with -1 as the
     * value for none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack"; //$NON-NLS-$

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached views; onStop clears seekBar and trackTitleView, so the code that uses them looks
     * them up again or skips work while they are null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created when the cache service connects and cancelled in onStop, so a sync never outlives
     * the binding.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starting colors for the controls, replaced by applyThemeColors once the theme or toolbar
     * swatch is known.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * String resource id of the app's name label; -1 until onCreate looks it up.
     */
    int appNameId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;

    /**
     * Display rotation seen in onCreate.
     */
    private int lastRotation = -1;

    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart and playTrack
     * from binding twice and tells onStop that an unbind is due.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private CacheBinding cacheBinding;
    /**
     * Set from the bindService return value in onStart and again when the connection arrives, so
     * onStop unbinds even if the connection never came.
     */
    private boolean cacheBound;
    /**
     * True only for a fresh launch that did not come from a notification; cleared once the first
     * autoplay decision is made.
     */
    private boolean initialLoad;
    /**
     * Track index to start once both the playlist and the service are ready; reset to -1 after it
     * is used.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track list must be expanded by the playlist manager instead of being built
     * directly from resources.
     */
    private boolean playlistExpandable;
    private AudioService audioService;

    private AudioCacheService audioCacheService;

    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh animation asked for before the options menu
     * existed; needRefreshAction decides whether the refresh item stays in the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Last text given to setTrackTitle; saved with the instance state and compared with no_track
     * to decide when the title may be replaced.
     */
    private String statusText;

    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * State of the track info dialog: the text for each section, the scroll offset, and the
     * running lookup with its item; trackInfoItem is non-null while a lookup is running.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose metadata fetch failed with a bad HTTP status or bad page;
     * isNewHtml compares against it so that stream is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Switches for the context menu entries and the share action; all start enabled and nothing
     * shown changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A ringtone request parked across the permission prompts: the menu group id and the track
     * index, each -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    /**
     * Local broadcast hub for the four receivers registered in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background color from the toolbar swatch, applied to the controls bar.
     */
    private int swatchColor;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread; posts UI work from lookup callbacks back to
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService: on connect it reconciles the service's playlist with the local
     * one and then makes the first autoplay decision.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            // The binder holds a reference to the service; the null checks below cover a service
            // that is no longer there.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();

            serviceBound = true;
            // The controls are redrawn first from the service's state, before any playlist is
            // handed over.
            updatePlaybackUi();
            if(audioService != null) {
                // A service already paused on this playlist starts the blinking of the current
                // time, just as a Paused broadcast would.
                if(isCurrentPlaylistPlaying()) {
                    if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            // Reconciling playlists: an empty service playlist receives the local one; a matching
            // one replaces the local one so its current index and shuffle order win; a different
            // non-empty one is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    if (servicePlaylist.size() == 0 || playlist.isSamePlaylist(servicePlaylist)) {
                        if (servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            // Each handover sets player type 0 and turns service autoplay off,
                            // matching the PLAYER_TYPE extra of 0 sent with play requests.
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                        } else {
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            // The list must show the service's instance, or row highlights would
                            // follow a playlist the service no longer uses.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                } else {
                    // A service with no playlist at all gets the local one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over the initial-load rule; it is
                // played once, and initialLoad is cleared so refreshPlaylistView does not start
                // another track.
                if (autoPlayTrack >= 0) {
                   playTrack(autoPlayTrack);
                   autoPlayTrack = -1;
                   initialLoad = false;
                } else if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // Indicators follow getShuffleMode and getRepeatMode, which read the stored
            // preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value here; only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; while bound, cache commands call it directly instead of
     * sending service intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();

            cacheBound = true;

            // The shared cache file becomes current first; this activity's older own cache file is
            // then merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio464191_cache.dat");

            // The cache records are brought in line with the files on disk and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio464191.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost connection drops the binding and the service. Cache requests then go through
            // service intents instead.
            cacheBinding = null;
            audioCacheService = null;
        }
    };

    /**
     * Builds text such as "Title (Album, Artist, Year)", using only the non-empty parts. For
     * example, album "A" and year "1999" give "Title (A, 1999)". A URI-only item uses its URI. The
     * result is wrapped in listening_to; an item with neither title nor URI gives an empty text.
     */
    private String getNowPlayingText(AudioItem track) {
        String text = ""; //$NON-NLS-$
        if(track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean showAlbum =  album != null && album.length() > 0;
                boolean showArtist =  artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                text = title;

                if(showAlbum || showArtist || showYear) {
                    text += " (";
                    if(showAlbum) {
                        text += album;

                        if (showArtist) {
                            text += ", " + artist;
                        }

                        if(showYear) {
                            text += ", " + year;
                        }
                    } else if(showArtist) {
                        text += artist;

                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if(showYear) {
                        text += year;
                    }

                    text += ")";
                }

                // A shareable URI is appended after the built text, so album "A" with a URI gives
                // "Title (A)" followed by a space and the URI.
                if (track.isUriShareable()) {
                    if(text.length() > 0) {
                        text += " ";
                    }

                    text += track.uri;
                }
            } else {
                // An item without a title falls back to its URI alone; a missing or empty URI
                // leaves the text empty.
                String uri = track.uri;

                if(uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        // The empty result lets callers substitute the app name label themselves.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Final step of the ringtone flow, reached once system settings may be written: it parks the
     * request, then asks for storage permission if needed, with the menu group id as the request
     * code so onRequestPermissionsResult can map the answer back.
     */
    private void applyRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first and the real
            // request is sent only on Allow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the parked field at click time, so the request code is the
                                // group of the pending request.
                                ActivityCompat.requestPermissions(Audio464191.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the parked request so a later
                                // grant cannot act on it.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);

            } else {
                // Without a rationale the system prompt is shown at once; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // Permission already held: the group id picks the RingtoneManager type and the request
            // is carried out now, then cleared.
            switch (requestType) {
                case RINGTONE_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAge is passed through, and the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.action.LOAD",
                null, this, Audio464191_PlaylistManager.class);

        loadIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called with the result of a live-stream metadata lookup, or with TrackInfo.empty() when the
     * lookup is skipped; the task state is cleared at once and the dialog work is posted to the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadataTrackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown so the two
                    // never stack.
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcastText = ""; //$NON-NLS-$
                    // TrackInfo.empty() is compared by identity; that marker, like null, yields a
                    // title-only dialog.
                    if (metadataTrackInfo != null && metadataTrackInfo != TrackInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-$
                        String infoText = metadataTrackInfo.getSongTitle();

                        // A non-empty song title is added under the item title after a blank line;
                        // otherwise the item title stands alone.
                        if(infoText.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + infoText;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastText = getString(metadataTrackInfo.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator + getString(
                                R.string.metadata_current_listeners, metadataTrackInfo.currentListeners,
                                metadataTrackInfo.uniqueListeners) + lineSeparator + getString(
                                R.string.metadata_peak_listeners, metadataTrackInfo.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners,
                                metadataTrackInfo.maxListeners) + lineSeparator + getString(
                                R.string.metadata_bitrate, metadataTrackInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Streams have no tag fields, so artist, album and year are blank and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = ""; //$NON-NLS-$
                    trackInfoAlbum = ""; //$NON-NLS-$
                    trackInfoYear = ""; //$NON-NLS-$
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top, and showingTrackInfo lets the dialog
                    // be rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * playback pauses and stopped by stopTitleBlink, which also makes the label visible again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });


    /**
     * Read only by the blink runnable, which never runs before the activity is set up.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling each
     * when SHUFFLE is chosen, then updates the indicator, stores the mode and shows text as a
     * toast when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = true;

                // The service's playlist is reshuffled only when it does not hold the same tracks
                // as the local playlist, which was just shuffled above.
                if(playlist != null && servicePlaylist.hasSameTracks(playlist)) {
                    shuffleNeeded = false;
                }

                if(shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new value.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; the indicator button passes a message.
        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the secondary color and SHUFFLE with the primary
     * color; SHUFFLE keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the primary
     * color, ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getAttrColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode, while the local playlist's field is set directly;
     * both happen before the indicator and stored preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(R.string.confirm_dialog_allow, clickListener).
                setNegativeButton(R.string.confirm_dialog_cancel, clickListener).
                setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if(playing && isCurrentPlaylistPlaying()) {
            showPause = true;
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or the URI that last failed; for example, with lastBadHtml equal to a
     * stream's URI, onPrepareDialog shows the dialog without fetching that stream again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow on devices that block writes to system settings: parks the
     * request and asks the user to open the system page for this package.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.animemusicpiano")); //$NON-NLS$
                        // The result returns to onActivityResult under WRITE_SETTINGS_REQUEST,
                        // where the parked request is resumed.
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; nothing happens while it is missing.
     */
    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the control colors; -1 means take the primary color from the toolbar theme, and if no
     * theme resolves, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int accentColor) {
        if(accentColor == -1) {
            int themeResId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);

            if(themeResId != 0) {
                accentColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemeStyle(this, themeResId));
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }

        // The secondary color defaults to the primary and is replaced by the theme's secondary
        // color, derived with the primary color as input.
        secondaryColor = primaryColor;
        int themeResId = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);

        if(themeResId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemeStyle(this, themeResId), primaryColor);
        }

        // Buttons, title and times get the primary color; only the shuffle and repeat indicators
        // get the secondary color.
        ImageView playView = (ImageView)findViewById(R.id.play);

        if(playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if(pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingTitle = (TextView)findViewById(R.id.track_title);

        if(nowPlayingTitle != null) {
            nowPlayingTitle.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);

        if(prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);

        if(nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony; only then does
     * SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if(hasExternalStorage()) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }

                if (selectedItem != null) {
                    // A live stream cannot be saved as a sound, so the user is told which kind of
                    // sound failed.
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                    setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track as current, then asks the service to play it; nothing plays while
     * audioService is null, and the item is taken from the adapter, so an out-of-range index does
     * nothing.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if(adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if(audioItem != null) {
            if(audioService != null) {
                // The service receives this playlist before the play request so TRACK_INDEX refers
                // to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent playMusic = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                playMusic.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", trackIndex);

                startService(playMusic);

                // Clearing the cached title view makes updatePlaybackUi look it up again and write
                // the new track's title.
                trackTitleView = null;

                // If the service is not bound yet, binding with the play intent follows, and
                // onServiceConnected refreshes the UI.
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(playMusic, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Names of the activities that count as this screen's parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions come from rows without an adapter position and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry's item id is the row position, so onContextItemSelected reads the track index
     * from getItemId and the action from the group id.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if(selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(ITEM_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, matching the check in setRingtone.
            if(showRingtoneOption && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(showNotificationOption) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(showAlarmOption) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(showShareOption) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }

            // Remote files that are not live streams can be kept in the download cache.
            if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                menu.add(CACHE_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CACHE_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_enqueue_download);
                menu.add(CACHE_CANCEL_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
                menu.add(PLAY_WHEN_READY_GROUP, position, 0, R.string.audio_context_menu_play_when_ready);
                menu.add(PAUSE_ITEM_GROUP, position, 0, R.string.audio_context_menu_pause_after_download);
                menu.add(STOP_ITEM_GROUP, position, 0, R.string.audio_context_menu_stop_after_download);
                menu.add(RESET_PROGRESS_GROUP, position, 0, R.string.audio_context_menu_reset_progress);
                menu.add(CACHE_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; //$NON-NLS-$"
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked for the "material" variant.
        return navigationHelper.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Context menu group ids; the first three also serve as permission request codes in
     * applyRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int CACHE_AND_PLAY_GROUP = 11;
    private static final int CACHE_DOWNLOAD_GROUP = 12;
    private static final int CACHE_CANCEL_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_WHEN_READY_GROUP = 15;
    private static final int PAUSE_ITEM_GROUP = 16;
    private static final int STOP_ITEM_GROUP = 17;
    private static final int RESET_PROGRESS_GROUP = 18;
    private static final int CACHE_DELETE_GROUP = 19;
    private static final int ITEM_INFO_GROUP = 6;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Back from the write-settings screen: if writes are now allowed and a request is parked, the
     * storage step runs; otherwise the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WRITE_SETTINGS_REQUEST) {
            if(canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons; previous and next drive the service when it holds this playlist,
     * and otherwise only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();

            if(id == R.id.play) {
                if(audioService != null) {
                    // Play re-sends the local playlist and the current index, or index 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if(playlist != null) {
                    // The service is on another playlist, so moving the selection does not start
                    // playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and says which one is now on.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for
                // each step.
                switch(getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * Dispatches a context menu choice by group id, with the item id as the track index; handled
     * groups return true and unknown groups or an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if(itemId != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent = null;
            AudioItem audioItem = null;
            boolean updateRecyclerView = false;

            switch(groupId) {
                // Download and then play: a PLAY intent for AudioService is wrapped in an
                // immutable PendingIntent that the cache service fires when the file is ready.
                case CACHE_AND_PLAY_GROUP:
                    audioItem = null;

                    if(playlist != null) {
                        audioItem = playlist.getItem(itemId);
                    }

                    if(audioItem != null && audioItem.isDownloadable()) {
                        if(!audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so separate downloads do not share one
                            // PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist contextPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.pritafen.animemusicpiano.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);

                            if (contextPlaylist != null) {
                                playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_ID",
                                        contextPlaylist.id);
                            }

                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio464191_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pritafen.animemusicpiano.extra.TITLE", title);
                            }

                            // A second PendingIntent loads this screen's playlist file and rides
                            // inside the play intent for the service to use.
                            Intent playlistIntent = Audio464191_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILE);
                            PendingIntent playlistPendingIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE);

                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT",
                                    playlistPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (pendingIntent != null) {
                                // With the bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with autoplay and the play
                                // PendingIntent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent requestDownloadIntent = new Intent(
                                            "com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                                AudioCacheService.class);

                                    requestDownloadIntent.putExtra(
                                            "com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                                    requestDownloadIntent.putExtra(
                                            "com.pritafen.animemusicpiano.extra.AUTOPLAY", true);
                                    requestDownloadIntent.putExtra(
                                            "com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(requestDownloadIntent);
                                }

                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // Download only: the same two routes, with autoplay off and no play intent.
                case CACHE_DOWNLOAD_GROUP:
                    audioItem = null;

                    if(playlist != null) {
                        audioItem = playlist.getItem(itemId);
                    }

                    if(audioItem != null && audioItem.isDownloadable()) {
                        if(!audioItem.type.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent requestDownloadIntent = new Intent(
                                        "com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                requestDownloadIntent.putExtra(
                                        "com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                                requestDownloadIntent.putExtra(
                                        "com.pritafen.animemusicpiano.extra.AUTOPLAY", false);

                                startService(requestDownloadIntent);
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; there is no intent route for it.
                case CACHE_CANCEL_GROUP:
                    audioItem = null;

                    if(playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                // Deleting the cached copy uses the bound service or, failing that, a DELETE
                // intent.
                case CACHE_DELETE_GROUP:
                    audioItem = null;

                    if(playlist != null) {
                        audioItem = playlist.getItem(itemId);
                    }

                    if(audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }

                    break;
                // Both play entries simply play the track now.
                case PLAY_GROUP:
                case PLAY_WHEN_READY_GROUP:
                    playTrack(itemId);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case PAUSE_ITEM_GROUP:
                    if(audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    break;
                case STOP_ITEM_GROUP:
                    if(audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;
                // Resetting progress writes 0 to the cache record; for the track the service is
                // playing it also seeks to 0, and the list is redrawn when something changed.
                case RESET_PROGRESS_GROUP:
                    if(audioService != null && playlist != null) {
                        boolean modifyCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);

                        if (modifyCurrent) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            // Resetting the current item rewinds playback to 0 as well
                            // as resetting its saved progress.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            updateRecyclerView = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                updateRecyclerView = true;
                            }
                        }

                        if(updateRecyclerView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // The item is stored first because showDialog(PROGRESS_DIALOG) triggers
                // onPrepareDialog, which starts the lookup for trackInfoItem.
                case ITEM_INFO_GROUP:
                    if(playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemId);

                        if(trackInfoItem != null) {
                            this.trackInfoItem = trackInfoItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }

                    break;
                // Ringtone, notification and alarm entries first need permission to write system
                // settings, then the storage permission handled in applyRingtoneWithPermission.
                case RINGTONE_GROUP:
                    if (showRingtoneOption) {
                        if(canWriteSettings()) {
                            applyRingtoneWithPermission(RINGTONE_GROUP, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_GROUP, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if(showNotificationOption) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(NOTIFICATION_GROUP, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_GROUP, itemId);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if(showAlarmOption) {
                        if(canWriteSettings()) {
                            applyRingtoneWithPermission(ALARM_GROUP, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_GROUP, itemId);
                        }
                    }
                    break;
                // Shares the item's now-playing text, or the app label phrase when the item yields
                // no text.
                case SHARE_GROUP:
                    if(showShareOption) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);

                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain"); //$NON-NLS-$
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in this order: inflate the controls, wire the buttons and list, restore
     * saved state, read the launching intent, then obtain the playlist directly or through the
     * playlist manager.
     */
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio464191_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id set in its own layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if(view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // This local copy is also set when a lookup was running; it and the field decide the max
        // age passed to loadPlaylist.
        boolean showingTrackInfo = false;

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // -1 means no app-name label id was chosen yet. It is filled once and names the app in a
        // share text that has no track.
        if(appNameId == -1) {
            // AppLabels supplies the id used by the share fallback text.
            appNameId = AppLabels.getAppNameId(this);
        }

        if(instance != null) {
            showingTrackInfo = instance.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = instance.getString(LAST_BAD_7_HTML);
            // A saved trackInfoItem means a lookup was running when the activity went away, so the
            // dialog counts as showing.
            trackInfoItem = instance.getParcelable(GETTING_TRACK_INFO_KEY);

            if(trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = instance.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = instance.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = instance.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = instance.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = instance.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = instance.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = instance.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = instance.getString(STATUS_TEXT_KEY);

            // The restored status text is written back into the title view straight away.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = instance.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = instance.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = instance.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if(intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity or a launch from the notification must not start playback on its
        // own.
        initialLoad = instance == null && fromNotification == false;

        // If the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver.
        boolean isPlaylistLoading = Audio464191_PlaylistManager.isLoadingOrExpanding(this);

        if(!isPlaylistLoading) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio464191_track_types,
                    R.array.Audio464191_track_files);

            // Expandable lists are loaded from the saved file with a one-day max age; when track
            // info state was restored, 0 is passed instead.
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A fixed list is built at once from the resource arrays, with the same id that
                // expandPlaylist uses so both count as the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio464191/playlist_1";

                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this,
                        R.array.Audio464191_track_files,
                        R.array.Audio464191_track_titles,
                        R.array.Audio464191_track_descriptions,
                        R.array.Audio464191_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerName = getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh instance recomputes these flags; a recreated one got them from the
            // bundle.
            if(instance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio464191_track_types,
                        R.array.Audio464191_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean isExpanding = Audio464191_PlaylistManager.isExpanding(this);

            // The refresh spinner is shown only while an expansion is running.
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied now; onToolbarSwatchReady can replace them later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case TRACK_INFO_DIALOG:
                final LayoutInflater inflater = LayoutInflater.from(this);
                View layout = inflater.inflate(R.layout.audio_track_info,
                        null);

                // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = layout;
                DialogInterface.OnCancelListener onCancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Either way of closing clears showingTrackInfo, so the dialog is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        };

                DialogInterface.OnClickListener onClickListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                        setView(layout).setPositiveButton(R.string.track_info_dialog_ok, onClickListener).
                        setOnCancelListener(onCancelListener);

                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                final ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running lookup and forgets its
                        // item; without a running task the dialog simply closes.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the toolbar, and keeps the refresh item only when
     * an expandable playlist needs it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh animation asked for before the menu existed is started now that
            // refreshMenuItem is set.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }

    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; refresh saves the list position and then expands the playlist
     * again from resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch(itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text with a shareable URI
                // appended, or from the local current item when the service has no track, or
                // finally from the app label.
                String nowPlayingText = "";

                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The service's no_track placeholder is not shared as a title.
                    if(trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.isUriShareable()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain"); //$NON-NLS-$
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            // Repeat choices are handled only when a playlist exists; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts a lookup when the progress dialog
     * is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACK_INFO_DIALOG:
                // Each of the five sections (title aside) has a heading, a rule line and a text;
                // an empty value hides all three.
                if(showingTrackInfo) {
                    final View trackInfoView = this.trackInfoView;

                    if(trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if(titleText != null) {
                            // An empty title shows the track_has_no_title text instead.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if(artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if(artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if(artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if(artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if(albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if(albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if(albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if(albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if(yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if(yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if(yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if(yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = (View)
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = (View)
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)
                                trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if(shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if(shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if(shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if(shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = (View)
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = (View)
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)
                                trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if(descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if(descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog's layout,
                                // restoring the saved offset.
                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);

                                if(scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if(descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if(descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if(descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }

                        // Returns once the dialog is filled; the superclass call at the start
                        // already ran.
                        return;
                    }
                }

                break;
            // The progress dialog drives the lookup. Streams go through HTTP metadata, bundled
            // assets are read from the APK, and other remote files are fetched as a stream. A
            // stream's result goes to showTrackInfo; a file's tags fill artist, album and year.
            case PROGRESS_DIALOG:
                AudioItem item = this.trackInfoItem;

                // With no item the progress dialog is closed and a failure toast shown, on the
                // main thread.
                if(item == null) {
                    if(handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                } else {
                    if(item.type.isLive()) {
                        // A stream that failed before is not fetched again; the dialog opens with
                        // only its title and description.
                        boolean isNew = isNewHtml(item.uri);

                        if(isNew) {
                            trackInfoItem = item;
                            // Live metadata goes through HttpMetadataTask; the task is kept in
                            // trackInfoTask so cancel or onDestroy can stop it.
                            ResolveCallback resolveCallback = new ResolveCallback(this, item);
                            HttpMetadataTask metadataTask = new HttpMetadataTask(resolveCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback trackInfoCallback =
                                new TrackInfoCallback(this, item);
                        // Bundled asset files are read through a file descriptor from the APK;
                        // other items are read from their URI as a stream.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
                            trackInfoTask = assetTask;

                            try {
                                String localPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // The playlist folder prefixes the asset path; for example, folder
                                // "audio" with URI "a.mp3" opens "audio/a.mp3".
                                if(folder != null && !"".equals(folder)) {
                                    localPath = folder + "/" + localPath; //$NON-NLS$
                                }

                                // openFd throws IOException for a missing asset; the catch then
                                // clears the lookup state and posts the title-only dialog.
                                assetTask.execute(getAssets().openFd(localPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new EmptyTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackInfoCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Forgets the running track-info lookup and its item.
     */
    private void stopGettingTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops an earlier info dialog, so showDialog(TRACK_INFO_DIALOG) builds it anew.
     */
    private void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * The info dialog opens at its top, as in showTrackInfo.
     */
    private void showCurrentlyPlayingMetadata() {
        trackInfoScrollY = 0;
    }

    /**
     * Listener for HttpMetadataTask that passes fetched metadata with its item to showTrackInfo,
     * which does its UI work through the activity's handler.
     */
    static final class ResolveCallback implements HttpMetadataTask.ResultListener {
        final Audio464191 activity;
        final AudioItem item;

        @Override
        public final void onFetchFailed(String badHtml, int errorCode) {
            // Keeps the URI only after a bad HTTP status or page; other errors leave lastBadHtml as
            // it was.
            if (errorCode == HttpMetadataTask.FAILURE_HTTP_STATUS
                    || errorCode == HttpMetadataTask.FAILURE_BAD_PAGE) {
                // The failed URI becomes lastBadHtml and is saved with the instance state.
                this.activity.lastBadHtml = badHtml;
            }
        }

        ResolveCallback(Audio464191 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onMetadataFetched(TrackInfo trackInfo) {
            this.activity.showTrackInfo(this.item, trackInfo);
        }
    }

    /**
     * Fills the track info fields from the loaded data and shows TRACK_INFO_DIALOG after
     * dismissing PROGRESS_DIALOG.
     */
    static final class TrackInfoCallback implements LoadCallback {
        final Audio464191 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfoLoaded(TrackTags tags) {
            // Order matters: the progress dialog goes first, the lookup state is cleared, the
            // fields are filled, and the old info dialog is removed so showDialog builds it again.
            this.activity.removeDialog(PROGRESS_DIALOG);
            this.activity.stopGettingTrackInfo();
            this.activity.trackInfoTitle = this.item.title;
            // Null tags leave the three tag sections empty, so onPrepareDialog hides them.
            if (tags != null) {
                this.activity.trackInfoArtist = tags.artist;
                this.activity.trackInfoAlbum = tags.album;
                this.activity.trackInfoYear = tags.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.showCurrentlyPlayingMetadata();
            this.activity.showingTrackInfo = true;
            this.activity.prepareTrackInfoDialog();
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }

        TrackInfoCallback(Audio464191 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }
    }

    /**
     * Fallback that shows the dialog with only the item's title and description once
     * PROGRESS_DIALOG is dismissed.
     */
    static final class EmptyTrackInfoRunnable implements Runnable {
        final Audio464191 activity;
        final AudioItem item;

        @Override
        public final void run() {
            this.activity.removeDialog(PROGRESS_DIALOG);
            this.activity.stopGettingTrackInfo();
            this.activity.prepareTrackInfoDialog();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.showCurrentlyPlayingMetadata();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }

        EmptyTrackInfoRunnable(Audio464191 audio, AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }
    }

    /**
     * Dismisses PROGRESS_DIALOG and shows a long toast saying the track info could not be loaded.
     */
    static final class NoTrackRunnable implements Runnable {
        final Audio464191 activity;

        @Override
        public final void run() {
            this.activity.removeDialog(PROGRESS_DIALOG);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        NoTrackRunnable(Audio464191 audio) {
            this.activity = audio;
        }
    }

    /**
     * Checks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if(shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if(shuffleMenu != null) {
                int resId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if(shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = shuffleMenu.findItem(resId);

                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if(repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if(repeatMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(resId);

                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage permission request whose code is the menu group id; a grant carries out
     * the parked request with pendingTrackIndex, and the parked request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's stored status decides the step:
     * EXPANDED expands again, SAVED reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio464191_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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
     * Saves the track info dialog state so onCreate can reopen it; the scroll offset is read live
     * from the dialog and written only while the dialog is showing, so otherwise onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            // A running lookup's item is saved so the recreated activity knows a lookup was under
            // way.
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if(showingTrackInfo) {
            View trackInfoLayout = trackInfoView;

            if(trackInfoLayout != null) {
                View scrollView = trackInfoLayout.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the services and registers the four receivers for the visible period; each receiver
     * field is null after onStop, so each is registered at most once per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The first bind uses the START action with player type 0; binding with
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent startIntent = new Intent("com.pritafen.animemusicpiano.audio.action.START",
                        null, this, AudioService.class);
                startIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritafen.animemusicpiano.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The cache service serves the cache commands and the sync task.
        if(!cacheBound) {
            // bindService returns true when the bind was requested, so cacheBound is true before
            // the connection arrives and onStop unbinds either way.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);

            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.pritafen.animemusicpiano.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are drawn from whatever service state is known, even before the bind
        // completes.
        updatePlaybackUi();
    }

    /**
     * Releases everything onStart set up: saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync, unbinds both services and unregisters
     * the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if (!Audio464191_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding follows bindRequested rather than serviceBound, so a bind still in progress is
        // undone too.
        if(bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink starts again on the next bind if the service is still paused.
        stopTitleBlink();
        // Dropping the cached views makes updatePlaybackUi and the receivers look them up again
        // after restart; progressUpdater stops while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls background alone; the toolbar color then becomes
     * the accent, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if(layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Redraws seek bar, times, title and play/pause buttons from the service; everything is
     * enabled only when the service holds this playlist, and otherwise the controls are reset and
     * the title shows no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                final AudioService player = audioService;

                if(player.hasTrack()) {
                    // The seek bar's range is the track duration, in the same units as getPosition
                    // and seekTo.
                    seekBar.setMax(player.getDuration());

                    // The title is replaced only when the view was dropped or no real title is
                    // shown, so an error message set by a broadcast stays.
                    if(trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(player.getNowPlayingText());
                    }

                    int position = player.getPosition();

                    // A position of -1 from the service shows as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = player.getDuration();

                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (player.isPlaying()) {
                        // Any pending update is removed first so only one progressUpdater loop
                        // runs at a time.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each redraw; user drags seek the service only when
                // it holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The list is redrawn so no row keeps a playing highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }


        }
    }

    /**
     * Runs once a second while the service is playing and stops posting itself when it is not; the
     * Playing state broadcast calls updatePlaybackUi, which starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Does nothing while the time view is not yet found; otherwise stops the blinker and leaves
     * the time visible.
     */
    private void stopTitleBlink() {
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored preference wins; because getStoredShuffleMode falls back to SEQUENTIAL when
     * nothing is stored, the playlist and service branches run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getStoredShuffleMode();

        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            } else if(audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as getShuffleMode: stored preference, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getStoredRepeatMode();

        if(result == null) {
            if(playlist != null) {
                result = playlist.repeatMode;
            } else if(audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current index, in the activity-private preferences.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list back to the stored row, or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A named preferences file separate from getPreferences; it holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pritafen.animemusicpiano.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * The playlist travels through the manager's static slot, not through the intent, so it must
     * be set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.action.SAVE",
                null, this, Audio464191_PlaylistManager.class);
        saveIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Audio464191_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track when both lists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                // Playlist.ensureLoaded is called before the playlists are compared.
                Playlist.ensureLoaded();

                // Callers have already set the playlist field to newPlaylist; if the service's
                // list differs from it and is another playlist, the service is left untouched.
                if(!servicePlaylist.isSameAs(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept while it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI, so a track at index 3 before that is now at index 5
                    // becomes index 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    if(currentTrackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if(currentAudioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentAudioItem);

                            if(currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new list takes over the service's playback state so rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with the local one,
     * whether or not anything is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;

        if(audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                result = playlist.isSamePlaylist(servicePlaylist);
            }
        }

        return result;
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later checks see the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types map to a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * If the refresh item does not exist yet, the start is deferred through startProgressWhenReady
     * and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        MenuItem item = refreshMenuItem;
        boolean waitForMenuCreation = false;

        if(item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        } else {
            waitForMenuCreation = true;
        }

        startProgressWhenReady = waitForMenuCreation;
    }

    /**
     * Also cancels a deferred start, so a late menu creation does not spin.
     */
    private void stopRefreshAnimation() {
        MenuItem item = refreshMenuItem;

        if(item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio464191_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event"; //$NON-NLS-$"
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Counts the device as a phone when the telephony service is unavailable.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if(telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays: an empty playlist with
     * this screen's id and modes goes into the static slot, the resource ids and file name go in
     * the intent, and the manager is told to save the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio464191_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio464191/playlist_1"; //$NON-NLS-$
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Audio464191_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464191_track_files);
        expandIntent.putExtra(
                "com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464191_track_titles);
        expandIntent.putExtra(
                "com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio464191_track_descriptions);
        expandIntent.putExtra(
                "com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464191_track_types);

        expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter once and swapping its playlist
     * afterwards, then restores the scroll position and makes the autoplay decision if the service
     * is already connected.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter()== null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio464191));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // With no service yet, the decision waits for onServiceConnected, which applies the same
        // rules.
        if(playlist != null && audioService != null) {
            boolean same = false;

            if (autoPlayTrack >= 0) {
                same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Outside the first load nothing is started, and initialLoad is left as it is.
                if (!initialLoad) {
                    return;
                }

                same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }

            initialLoad = false;
        }
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Brings the cache records in line with the files on disk and with what the player is doing,
     * in the background; onPostExecute redraws the list only when a record changed and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio464191 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            if(activity.playlist != null && activity.audioCacheService != null) {
                // With offline copies off, fileExists stays false, so every record marked
                // downloaded is set back to not downloaded.
                boolean keepOfflineCopies = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used, so no row
                    // here matches as the current track.
                    AudioItem audioItem = sameList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isSameTrack = playlistItem.matches(audioItem);

                            // Only tracks that already have a cache record are checked; their
                            // files are looked up by the record's file name.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;

                                    if (keepOfflineCopies && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }

                                    // A record marked downloaded whose file is gone is set back to
                                    // not downloaded.
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (keepOfflineCopies && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable non-live track is
                                // sent to downloadFile; for example, three queued tracks start
                                // three downloads.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                   if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if(status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this playlist is set to STOPPED.
                                    if(!sameList || !isSameTrack) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track is then marked PLAYING, STREAMING or
                            // PAUSED from the player's state.
                            if (sameList) {
                                if (isSameTrack) {
                                    AudioService player = activity.audioService;

                                    if (player.isPlaying()) {
                                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;

                                        if (player.isStreaming()) {
                                            status = CacheItem.CacheState.STREAMING;
                                        }

                                        activity.audioCacheService.setStatus(uri, status);
                                        changed = true;
                                    } else if (player.isPaused()) {
                                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                        activity.audioCacheService.setStatus(uri, status);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; play states are left
                    // as they are.
                    int trackCount = activity.playlist.size();

                    for(int i = 0; i < trackCount; ++i) {

                        if(isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if(playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if(cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepOfflineCopies && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }

                                    if(!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepOfflineCopies && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }

                                    if(fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone, since onStop may already have released the
            // views.
            if(!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls; every broadcast is ignored while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pritafen.animemusicpiano.extra.STATE");
                intent.getIntExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause button, and resets progress to 0
                    // while loading.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused swaps in the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Stopped clears a real title to empty but leaves no_track as it is.
                        if(statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row highlights follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows no_track; while stopped, a real title is cleared
                // instead.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if(state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if(!"com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pritafen.animemusicpiano.broadcast.ERROR".equals(action)) {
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

            if(!"com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritafen.animemusicpiano.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: adopts a loaded or expanded playlist, expands from
     * resources when nothing was loaded, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = null;

            if("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before the local playlist changes; it is false without a
                // service or when the service holds a different playlist, and true when the
                // service has none.
                boolean sameList = true;

                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameList = false;
                }

                // The new playlist takes the current shuffle and repeat modes, not the ones stored
                // in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio464191_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again right away.
                    savePlaylist();

                    // sameList is true only with a non-null service, so this call cannot reach a
                    // null audioService.
                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    
                    updatePlaybackUi();

                    // A service already paused on this playlist starts the time blink, as in
                    // onServiceConnected.
                    if(audioService != null) {
                        if(isCurrentPlaylistPlaying()) {
                            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if("com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = true;

                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio464191_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if(!"com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pritafen.animemusicpiano.Audio464191.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS");

                if(status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING ends the refresh animation.
                    PlaylistStatus plmStatus = PlaylistStatus.valueOf(status);

                    switch(plmStatus) {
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
}
