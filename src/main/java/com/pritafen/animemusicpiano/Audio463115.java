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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that owns the playlist screen; it also acts as the click listener for the player
 * buttons and as the row-click and context-menu listener handed to PlaylistAdapter in
 * refreshPlaylistView, so those three roles all land on methods of this class.
 */
public class Audio463115 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * showDialog(DIALOG_GETTING_TRACK_INFO) starts a fetch, and the fetch result opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids for the per-track commands. Each menu entry uses the track position
     * as its item id, so onContextItemSelected reads the command from the group and the track from
     * the item id. The values 1, 2 and 3 also serve as pendingRingtoneType and as the permission
     * request code checked in onRequestPermissionsResult, so they must stay distinct from other
     * request codes.
     */
    private static final int CONTEXT_MENU_OFFSET_CMD_RINGTONE = 1;
    private static final int CONTEXT_MENU_OFFSET_CMD_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_OFFSET_CMD_SHARE = 4;
    private static final int CONTEXT_MENU_OFFSET_CMD_ALARM = 3;
    private static final int CONTEXT_MENU_OFFSET_CMD_TRACK_INFO = 6;

    /**
     * Group ids for the download-cache commands, kept in a range apart from the 1 to 6 used above
     * so each group id maps to exactly one branch of onContextItemSelected.
     */
    private static final int CONTEXT_MENU_OFFSET_CACHE_DOWNLOAD_CACHE = 11;
    private static final int CONTEXT_MENU_OFFSET_CACHE_ENQUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_OFFSET_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_OFFSET_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_OFFSET_CACHE_PLAY_WHEN_READY = 15;
    private static final int CONTEXT_MENU_OFFSET_CACHE_PAUSE_AFTER_DOWNLOAD = 16;
    private static final int CONTEXT_MENU_OFFSET_CACHE_STOP_AFTER_DOWNLOAD = 17;
    private static final int CONTEXT_MENU_OFFSET_CACHE_RESET = 18;
    private static final int CONTEXT_MENU_OFFSET_CACHE_CLEAR_CACHE = 19;

    private static boolean defaultEnabled = true;

    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppLabels; the share
     * paths use it for the fallback message when no track text can be built.
     */
    int appNameId = -1;

    /**
     * Text shown in the track-info dialog, one field per section. onPrepareDialog hides a section
     * whose field is null or empty, and onSaveInstanceState stores every field so a dialog shown
     * again after recreation has the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info scroll view; saved only while the dialog is showing
     * and reapplied by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;

    /* Local references to sub-views */
    protected RecyclerView playlistView;

    /**
     * Layout manager of the list, used by saveListScroll and restoreListScroll to record and
     * return to the first fully visible row.
     */
    protected LinearLayoutManager playlistLayout;

    /**
     * Default colours for the controls until applyThemeColors replaces them; accentColor marks
     * active controls and text, tintColor marks the inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onCreate loads a saved file, whether onRestart reloads and whether onStop saves, and it is
     * kept in the instance state so a recreated activity takes the same path.
     */
    private boolean playlistExpandable;

    /**
     * The activity's own playlist; it may be replaced by a loaded or expanded list, or by the
     * service's instance when audioConnection finds the service already holds the same playlist.
     */
    private Playlist playlist;

    /**
     * Set from the binder in audioConnection; may be null even while bound if the binder's
     * reference returns null, which is why each use is guarded.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not bind twice and onStop still unbinds a
     * request whose connection has not arrived yet.
     */
    private boolean bindRequested = false;

    private CacheBinding cacheSession;
    /**
     * Non-null only between cacheConnection connecting and onStop or a disconnect; the cache
     * commands fall back to starting the cache service by intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return in onStart and again on connection; onStop uses it to decide
     * whether to unbind.
     */
    private boolean cacheBound;

    /**
     * Looked up again on each updatePlayerControls call and cleared in onStop, so a recreated
     * layout is never driven through a stale view.
     */
    private SeekBar seekBar;

    /**
     * Each receiver is non-null exactly while registered: created and registered in onStart,
     * unregistered and nulled in onStop, so the null checks prevent registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcasts;

    /**
     * Views found lazily by id; trackTitleView is also reset to null after playTrackAt and in
     * onStop, which makes updatePlayerControls rewrite the title on its next pass.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * True on a fresh launch that did not come from a notification. Whichever of audioConnection
     * or refreshPlaylistView first has both a playlist and a service consumes it, starting track 0
     * if the service is stopped, or paused on another playlist.
     */
    private boolean autoStartPending;

    /**
     * Switches for the context-menu entries and the toolbar share action; onCreateTrackContextMenu
     * and onContextItemSelected both test them, so an entry turned off here is neither shown nor
     * acted upon.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toolbar swatch colour last applied to the controls background by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Visibility the blinker applies on its next tick to the current-time label; flipped after
     * each tick.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so callbacks from background
     * tasks post their dialog and toast work through it onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Ringtone command and track position waiting for a permission or settings result; -1 in
     * either means nothing is pending. Every path that ends a request resets both to -1 so a later
     * result cannot act on an old selection.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration-change teardown.
     */
    private boolean retainingConfig;

    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat changes replaces the
     * message instead of queuing several.
     */
    private Toast toast = null;

    /**
     * The refresh menu item while the options menu exists and a refresh action is wanted; null
     * otherwise, in which case showRefreshAction only records progressStartPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when an expansion starts before the options menu exists; onCreateOptionsMenu then calls
     * showRefreshAction to start the spinner late.
     */
    private boolean progressStartPending;

    /**
     * Whether the refresh item is kept in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
     * precedence over autoStartPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata fetch failed with a bad page or HTTP status;
     * isNewBadHtml compares against it so that URI is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; stored in the instance state so a recreated activity
     * resumes the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle; several paths compare it with the no_track string to
     * decide whether a new title may overwrite it.
     */
    private String statusText;
    private View trackInfoView;
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * Lowercases the root and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        String eventRoot = "Audio";
        return eventRoot.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label and throws for anything else. Callers must pass
     * RingtoneManager constants, not the menu group ids: TYPE_ALARM is 4 while the alarm group id
     * is 3, so passing the group id for alarm reaches the default branch.
     */
    private String getTypeLabel(int type) {
        int typeRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeRes);
    }

    /**
     * Write-settings permission only exists as a runtime grant from API 23 on; earlier versions
     * get true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Treats a device as phone-capable unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing TelephonyManager gives true.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = true;
            }
        } else {
            isPhone = true;
        }

        return isPhone;
    }

    /**
     * Records the command and position first so a later permission result can finish the job.
     * Three paths follow: storage already granted sets the sound at once and clears the pending
     * pair; denied with a rationale due shows a confirm dialog before asking; denied otherwise
     * asks straight away. The request code is the group id (1, 2 or 3), which
     * onRequestPermissionsResult switches on.
     */
    private void requestStorageThenSet(final int ringtoneType, final int listItemPosition) {
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = listItemPosition;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int btnId) {
                                switch (btnId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pendingRingtoneType field because this listener
                                        // runs after the method returns; it still equals
                                        // ringtoneType unless another request has started since.
                                        ActivityCompat.requestPermissions(Audio463115.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // Cancel or any other button drops the pending pair so a stray
                                    // permission result later does nothing.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the group id to the RingtoneManager type expected by setAsRingtoneOrSound; an
            // id outside 1 to 3 sets nothing but still clears the pending pair.
            switch (ringtoneType) {
                case CONTEXT_MENU_OFFSET_CMD_RINGTONE:
                    setAsRingtoneOrSound(listItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_OFFSET_CMD_NOTIFICATION:
                    setAsRingtoneOrSound(listItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_OFFSET_CMD_ALARM:
                    setAsRingtoneOrSound(listItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }

    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult checks the grant again and continues with the storage
     * step. Declining clears the pending pair.
     */
    private void requestSettingsThenSet(final int ringtoneType, final int listItemPosition) {
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = listItemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int btnId) {
                        switch (btnId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI with this app's package makes the settings
                                // screen open on this app's own entry.
                                intent.setData(Uri.parse("package:com.pritafen.animemusicpiano"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                }
        );
    }

    /**
     * Runs its checks in order, each failure giving its own toast: storage mounted, playlist
     * present, position valid, item not a live stream, and telephony for the ringtone type only.
     * On success it hands the item, playlist folder and type to SetRingtoneService, whose result
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int itemPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = null;

                // An invalid position, such as -1 left over from a cleared pending pair, leaves
                // audioItem null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    PlayerType playerType = audioItem.type;

                    if (!playerType.isLive()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type needs a phone.
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        // getTypeLabel throws for values other than the three RingtoneManager
                        // types, so ringtoneType must be one of them on this path as well.
                        String message = getString(
                                R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)
                        );

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)
            );

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adopts the bound playback service, then reconciles playlists and applies any pending
     * autoplay; it runs on each bind, including rebinds after onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's get() may return null, so each later step tests audioService before
            // use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the controls first, while isPlayingPlaylist still compares against the
            // activity's own list.
            updatePlayerControls();

            Playlist currentPlaylist;

            if (audioService != null) {
                // Restarts the title blink when rebinding to a service that is paused on this
                // list, since onStop stopped it.
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Start the blinker
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                currentPlaylist = audioService.getPlaylist();

                // A service with no tracks is given this list without autoplay. A service already
                // on the same playlist has its instance adopted instead, so the activity, adapter
                // and service share one object and the rows show the service's current track and
                // state.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    // The service has no playlist yet, so we'll give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // An explicit autoPlayTrack wins and consumes both flags. Otherwise
                // autoStartPending starts track 0 only when the service is stopped, or paused on a
                // different list, so reopening the screen does not restart music already under
                // way.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoStartPending = false;
                }
            }

            // Icons are redrawn from the stored preferences now that the service can also supply
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Adopts the cache service, points it at its data file and starts a CacheSyncTask that
     * reconciles cache records with disk and player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Set the name of our cache data file
            cacheService.setCurrentFile("audio_cache.dat");

            // Called after setCurrentFile, with the activity-specific file name, so the current
            // file is already set when the older per-activity file is handed to mergeAndDelete.
            cacheService.mergeAndDelete("Audio463115_cache.dat");

            // Bring the cache records in line with the files on disk and the player's state
            cacheSyncTask = new CacheSyncTask();
            // The task reads owner's playlist and both services directly from its background
            // thread.
            cacheSyncTask.owner = Audio463115.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The session is tied to the live binding, so it is dropped when the service goes
            // away, and so is the service itself.
            cacheSession = null;
            cacheService = null;
        }
    };

    /**
     * Builds "title (album, artist, year)" and leaves out missing parts along with their commas.
     * For example, a title "Song", artist "X" and year "2001" give "Song (X, 2001)". With no
     * title, the URI is used alone. The result is wrapped in the listening_to string; an item with
     * neither title nor URI gives an empty result.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty so an item that is null, or has neither title nor URI, yields the empty
        // result.
        String result = "";

        if (audioItem != null) {
            String text = audioItem.title;

            // Without a title only the URI is used, and it is not wrapped in parentheses or
            // followed by a second copy.
            if ((text == null) || (text.length() == 0)) {
                text = audioItem.uri;

                if ((text != null) && (text.length() > 0)) {
                    result = audioItem.uri;
                }
            } else {
                boolean hasAlbum = ((audioItem.album != null) &&
                        (audioItem.album.length() > 0));
                boolean hasArtist = ((audioItem.artist != null) &&
                        (audioItem.artist.length() > 0));
                boolean hasYear = ((audioItem.year != null) &&
                        (audioItem.year.length() > 0));

                // Parentheses appear only when at least one of album, artist or year is present; a
                // title alone stays as it is, such as "Song".
                if ((hasAlbum || hasArtist) || hasYear) {
                    text = audioItem.title + " (";

                    if (hasAlbum) {
                        text += audioItem.album;

                        if (hasArtist) {
                            text += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        text += audioItem.artist;

                        if (hasYear) {
                            text += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        text += audioItem.year;
                    }

                    text += ")";
                }
                result = text;

                // A shareable URI is added even when a title exists, giving "Song (X, 2001)"
                // followed by a space and the URI.
                if (audioItem.isUriShareable()) {
                    // Append the stream URI after the title
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            }
        }

        // Empty stays empty rather than becoming the bare listening_to template, which lets the
        // share paths detect it and fall back to the app label.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Each tick applies titleVisible to the current-time label and then flips it; starting from
     * false, the first tick hides the label and the next shows it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not be found yet; ticks before then change nothing, not even the
            // toggle.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleVisible ? View.VISIBLE : View.INVISIBLE
                );
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and reschedules itself every 1000 ms
     * only while the service reports playing, so the chain stops on its own after a pause or stop.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // -1 from getPosition means no usable position, shown as "0:00".
            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The same click listener is given for both buttons, and the cancel listener covers
     * back-press and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell them apart by the button id
        // passed to onClick.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_dialog_allow, clickListener)
                .setNegativeButton(R.string.confirm_dialog_cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Looks the view up once and caches it; a layout without the label makes this a silent no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolours it with the accent; every other mode
     * restores the shuffle drawable and tints it as inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                    ));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                    ));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list, reshuffling it whenever SHUFFLE is chosen. The
     * service's list gets the mode too but is reshuffled only when the activity has no list or
     * hasSameTracks reports different tracks; a list with the same tracks keeps its order. The
     * mode is then stored and the icon updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notice) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list is the very object the activity just shuffled,
                // hasSameTracks matches and the list is not shuffled a second time.
                boolean playlistChanged = (playlist == null) || !service.hasSameTracks(playlist);
                if (playlistChanged) {
                    service.shuffle();
                }
            }
        }
        // Update the shuffle icon
        updateShuffleIcon(mode);

        // Save the shuffle state to our shared prefs
        SharedPreferences settings = getAppPrefs();
        // Stored under PLAYLIST_MODE as the enum name, which loadShufflePref reads back with
        // valueOf.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null and stay silent; the shuffle button passes a message
        // and shows it.
        if ((notice != null) && (notice.length() > 0)) {
            showToast(notice);
        }
    }

    /**
     * ONE_TRACK swaps to its own drawable; ALL_TRACKS keeps the plain repeat drawable but in the
     * accent colour, which is how it differs from OFF on screen.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                    ));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    imageView.setColorFilter(ThemeAttrs.getAttrColor(this,
                            R.attr.colorPrimary)
                    );
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    ));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the activity's list, the icon and the REPEAT_MODE
     * preference, so the mode survives even when no list is loaded yet.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
        // Inform the service player
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update the repeat icon
        updateRepeatIcon(mode);

        // Save the repeat state to our shared prefs
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((notice != null) && (notice.length() > 0)) {
            showToast(notice);
        }
    }

    /**
     * Marks the track current in the activity's list, then looks the item up through the adapter,
     * so an adapter must already be set. With an item and a service, it hands the list to the
     * service and starts its play action with TRACK_INDEX; with no adapter, item or service
     * nothing is played.
     */
    private void playTrackAt(int trackIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // playlistView is assigned in onCreate, so this must not run before then.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem activeTrack = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (activeTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Class<? extends AudioService> audioServiceClass = audioService.getClass();

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioServiceClass);
                playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", trackIndex);

                startService(playIntent);

                // Clearing the cached title view makes the next updatePlayerControls rewrite the
                // title for the new track.
                trackTitleView = null;

                // If the connection was lost, the play intent is reused for binding so
                // audioConnection runs again and redraws the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is younger than expiryPeriod
     * milliseconds. Its answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long expiryPeriod) {
        String playlistFilePath = "Audio463115_playlist.json";

        Intent loadIntent = new Intent("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.action.LOAD", null, this, Audio463115_PlaylistManager.class);

        loadIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", playlistFilePath);

        loadIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryPeriod);

        startService(loadIntent);
    }

    /**
     * Publishes a builder-made playlist carrying the current modes as the manager's current
     * playlist, then asks the manager to expand the four track resource arrays into it and save
     * the result. PLAYLIST_EXPANDED later reads the list back through getCurrentPlaylist, and the
     * refresh spinner runs until that broadcast or an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent expandIntent = new Intent("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.action.EXPAND", null, context, Audio463115_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio463115/playlist_0";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The owner name is this class's name, so lists built here and in onCreate carry the same
        // owner.
        playlistBuilder.ownerName = getClass().getName();

        Audio463115_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Resource ids rather than contents travel in the intent, so the manager reads the arrays
        // itself.
        expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Audio463115_track_files);
        expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio463115_track_titles);
        expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio463115_track_descriptions);
        expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio463115_track_types);

        String playlistFileName = "Audio463115_playlist.json";

        expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", playlistFileName);
        // The expanded list is written to the same file name that loadPlaylistIfStale and
        // savePlaylistFile use.
        expandIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or swaps the list into the existing one, then restores the
     * saved scroll row. With a list and a bound service it then settles any pending autoplay under
     * the same rules as audioConnection.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio463115);

            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so a new list scrolls back to the row stored by saveListScroll
        // rather than to the top.
        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                // autoPlayTrack plays when the service is stopped, or paused on another list; it
                // is cleared even when nothing plays, and autoStartPending is cleared below with
                // it.
                if (autoPlayTrack >= 0) {
                    boolean newPlaylist = true;
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        newPlaylist = false;
                    }
                    if (audioService.isStopped()) {
                        playTrackAt(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (newPlaylist) {
                            playTrackAt(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                } else if (autoStartPending) {
                    // Same rule as above but always from track 0.
                    boolean newPlaylist = true;
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        newPlaylist = false;
                    }
                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (audioService.isPaused()) {
                        if (newPlaylist) {
                            playTrackAt(0);
                        }
                    }
                } else {
                    // With nothing pending, returns without touching autoStartPending.
                    return;
                }
                // Reached only after one of the two pending branches, so the fresh-launch start is
                // attempted at most once.
                autoStartPending = false;
            }
        }
    }

    /**
     * A fixed, named preferences file holds the shuffle and repeat modes, separate from
     * getPreferences, which holds this activity's scroll state.
     */
    private SharedPreferences getAppPrefs() {
        String appPrefsName = "com.pritafen.animemusicpiano.AudioActivity";

        return getSharedPreferences(appPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Returns null only when no preferences object is available; otherwise a missing key gives
     * OFF.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            String repeatState = settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()
            );

            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(repeatState);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            String shuffleState = settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
            );

            mode = Playlist.ShuffleMode.valueOf(shuffleState);
        }

        return mode;
    }

    /**
     * Stored preference first; the playlist, service and OFF fallbacks are used only when
     * loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.pritafen.animemusicpiano.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reads the row saved by saveListScroll from this activity's own preferences, defaulting to
     * the first row.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (playlistLayout != null) {
                playlistLayout.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (playlistLayout != null) {
            // NO_POSITION, such as when no row is fully visible, is stored as row 0.
            int savePos = playlistLayout.findFirstCompletelyVisibleItemPosition();
            if (savePos == RecyclerView.NO_POSITION) {
                savePos = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savePos);

                    // Also records the playback state and current index of the activity's list
                    // beside the scroll row.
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
     * False whenever the cache service is unbound or the name is empty, so callers treat an
     * unknown state as a missing file.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service list from a different playlist
        // is left untouched; otherwise the new list takes over the service's playback state, and,
        // if the service's list is a separate object, also its current track before the service is
        // switched to it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // A service list that is the activity's own object needs no index carry-over; only
                // its playback state is copied below.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted while it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first by item
                    // and then by URI; for example, if the item moved to position 5, index 5 is
                    // selected. If neither search finds it, -1 fails isValidIndex and the new list
                    // keeps its own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the adapter mark the right track as playing or paused in
                // the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Handles the playlist manager's results: loaded or expanded lists replace the activity's
     * list, a missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced, since it compares against the
                // old list: true when the service has no list or holds this same playlist.
                boolean serviceHadPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read before the new list is adopted, so the loaded list takes the
                // user's stored modes instead of whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through a static current playlist rather than in the
                // intent.
                Playlist loadedPlaylist = Audio463115_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge first so the service's current track is carried into the new list
                    // before the adapter redraws it.
                    mergeServicePlaylist(playlist);

                    // Set the adapter with the new list
                    refreshPlaylistView();

                    // Make sure the player icons are correct
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back at once under the same file name.
                    savePlaylistFile();

                    // A service that had no list or this playlist is given the new object
                    // outright; a service on another playlist keeps it.
                    if (serviceHadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The controls are redrawn after the service may have switched lists, since
                    // isPlayingPlaylist depends on it.
                    updatePlayerControls();

                    // A paused service playing this list resumes the blink that the redraw may
                    // have stopped.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved file, so the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same handling as PLAYLIST_LOADED, except that the list is not saved again here
                // and the controls are not redrawn.
                boolean serviceHadPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio463115_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    // Set the adapter with the new list
                    refreshPlaylistView();

                    // Make sure the player icons are correct
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only the expansion error needs action here; other error statuses are ignored.
                String statusName = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Registered in onStart for the cache service's status, downloaded and deleted broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The service may be playing another list, so its broadcasts must not move this
            // screen's seek bar or title.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.pritafen.animemusicpiano.extra.STATE");
                intent.getIntExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown and the position reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the position on screen and blinks the time label instead.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // seekBar may have been cleared in onStop, so it is looked up again before
                    // resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The stop clears the title unless it already reads no_track; a null
                        // statusText leaves the title as it is.
                        if (statusText != null) {
                            if (!statusText.equals(
                                    getString(R.string.no_track)
                            )) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the playing marker follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position extra is applied to the seek bar as is, in the same units as its
                // max from getDuration.
                if (seekBar != null) {
                    int time = intent.getIntExtra(
                            "com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0
                    );

                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped is blanked unless the title currently reads no_track.
                String trackTitle =
                        intent.getStringExtra("com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT");

                if ((trackTitle != null) && (trackTitle.length() != 0)) {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                } else {
                    trackTitle = getString(
                            R.string.no_track
                    );
                }
                setTrackTitle(trackTitle);
            } else if ("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.pritafen.animemusicpiano.broadcast.ERROR".equals(intentAction)) {
                // A player error replaces the title with the message; a broadcast without a
                // message leaves the title.
                String message = intent.getStringExtra("com.pritafen.animemusicpiano.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when both the service and the activity's list exist and isSamePlaylist reports a
     * match; most control paths use this to decide whether the service's state belongs on this
     * screen.
     */
    private boolean isPlayingPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(currentPlaylist);
        }
        return false;
    }

    /**
     * Redraws every control from the service. Without a service, or when it plays another list,
     * the controls are reset and disabled. Otherwise the seek bar range, position, times and title
     * come from the service, the progress ticker is restarted while playing, and a fresh seek
     * listener is installed.
     */
    private void updatePlayerControls() {
        // Looked up on every call because onStop clears the field and the layout may have been
        // recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || (!isPlayingPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(
                    R.string.no_track
            ));
            stopTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // hasTrack false leaves the seek bar enabled but at 0 with the old labels.
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title is applied only when the title view was reset or the screen
                // shows nothing or no_track, so an error message set by a broadcast is kept.
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                String strTime;

                if (msec != -1) {
                    seekBar.setProgress(msec);
                    strTime = TimeFormatter.format(msec);
                } else {
                    seekBar.setProgress(0);
                    strTime = "0:00";
                }

                setCurrentTimeText(strTime);

                msec = audioService.getDuration();

                if (msec != -1) {
                    strTime = TimeFormatter.format(msec);
                } else {
                    strTime = "0:00";
                }

                setTotalTimeText(strTime);

                // Removing before posting keeps a single one-second ticker chain instead of one
                // extra chain per redraw.
                if (audioService.isPlaying()) {
                    seekBar.removeCallbacks(progressRunner);
                    seekBar.postDelayed(progressRunner, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this list is the one playing; the label follows
            // the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause is shown only while playing and
     * the service is on this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying;

        if (isPlaying && !isPlayingPlaylist()) {
            showPause = false;
        }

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
     * statusText is recorded even when the view is missing, so the comparisons with no_track still
     * see the latest text.
     */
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
     * Does nothing until the current-time label has been found; otherwise it stops the blinker and
     * leaves the label visible.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes this activity's list as the manager's current playlist before starting the save,
     * because the manager saves that static list and not anything in the intent.
     */
    private void savePlaylistFile() {
        String playlistFileName = "Audio463115_playlist.json";

        Intent saveIntent = new Intent("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.action.SAVE", null, this, Audio463115_PlaylistManager.class);

        saveIntent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio463115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Supplies the base layout; music controls are inflated into its stub in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets accentColor and tintColor, then recolours the controls. -1 asks for the toolbar theme's
     * primary colour; if the theme cannot be resolved, accentColor keeps its previous value.
     * tintColor comes from the theme's secondary colour with the accent as fallback.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme =
                    ThemeAttrs.resolveThemeId(
                            this, R.attr.toolbar_theme
                    );
            if (toolbarTheme != 0) {
                newColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemeStyle(this, toolbarTheme));
                accentColor = newColor;
            }
        } else {
            accentColor = newColor;
        }
        // tintColor starts equal to accent so it is still defined when no toolbar theme resolves.
        tintColor = accentColor;

        int toolbarTheme =
                ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            tintColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemeStyle(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next and the time and title texts use the accent; shuffle and
        // repeat get the inactive tint, which their update methods later change to accent when
        // active.
        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background alone; the accent colours are reapplied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int newColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlBackground =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlBackground != null) {
                controlBackground.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(newColor);
    }

    /**
     * Empty or null messages are ignored, so callers may pass an unset notice.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the fully mounted read-write state counts; states such as read-only give false.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * With the menu not yet created, the spinner request is stored in progressStartPending and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu, so a finished expansion does not start a
     * spinner later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Reconciles cache records for each track of owner's list with the files on disk and, when a
     * player is bound, with its state. It runs on a background thread, reading owner's fields
     * directly, and returns true if any record changed, in which case onPostExecute redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by cacheConnection before execute and read from the background thread.
         */
        Audio463115 owner;

        @Override
        protected Boolean doInBackground(Void... items) {
            boolean result = false;
            // Without both a playlist and a bound cache service, the task reports no change.
            if (owner.playlist != null && owner.cacheService != null) {
                int trackCount;
                // With caching off, every record marked downloaded is reset even if its file is
                // still on disk.
                boolean downloadMissingFiles = NetworkUtils.isCacheEnabled();
                boolean autoEnqueueDownload = NetworkUtils.isAutoDownloadEnabled();

                // Without a player only the disk check runs; the player-dependent steps below are
                // skipped.
                if (owner.audioService == null) {
                    trackCount = owner.playlist.size();

                    for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Get the track details
                        AudioItem trackItem = owner.playlist.getItem(trackIdx);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;

                            if (owner.cacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem =
                                        owner.cacheService.getItem(trackUrl);

                                // Make sure the files on disk agree with cache state
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded whose file is missing, or whose
                                    // caching is off, is unflagged. A record in state DOWNLOADED
                                    // but not flagged is flagged if its file exists and caching is
                                    // on; otherwise its state returns to NONE.
                                    if (!downloadMissingFiles ||
                                            !owner.cacheFileExists(cacheItem.fileName)) {
                                        // Mark track as not downloaded
                                        owner.cacheService.setDownloaded(trackUrl, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (downloadMissingFiles &&
                                                owner.cacheFileExists(cacheItem.fileName)) {
                                            // Mark track as downloaded
                                            owner.cacheService.setDownloaded(trackUrl, true);
                                        } else {
                                            // Reset the cache state
                                            owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Are we playing this playlist?
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist()
                    );

                    // When the service plays another list, AudioItem.empty() is used as the
                    // current track, so the per-track match tests compare against it.
                    AudioItem currentTrack =
                            ((playingPlaylist) ?
                                    owner.audioService.getCurrentItem() : AudioItem.empty());

                    trackCount = owner.playlist.size();

                    for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Get the track details
                        AudioItem trackItem = owner.playlist.getItem(trackIdx);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;

                            // Is this a cached item?
                            if (owner.cacheService.hasItem(trackUrl)) {
                                // Get the current state
                                CacheItem cacheItem = owner.cacheService.getItem(trackUrl);

                                // Make sure the files on disk agree with cache state
                                if (cacheItem.downloaded) {
                                    if (!downloadMissingFiles ||
                                            !owner.cacheFileExists(cacheItem.fileName)) {
                                        // Mark track as not downloaded
                                        owner.cacheService.setDownloaded(trackUrl, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (downloadMissingFiles &&
                                                owner.cacheFileExists(cacheItem.fileName)) {
                                            // Mark track as downloaded
                                            owner.cacheService.setDownloaded(trackUrl, true);
                                        } else {
                                            // Reset cache state
                                            owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // Uses the state read before the updates above. QUEUED records
                                // start downloading when auto-download is on and the item is
                                // downloadable and not live; PLAYING or STREAMING records are set
                                // back to STOPPED unless they are the service's current track on
                                // this list.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (autoEnqueueDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Enqueue if cacheable and not a live stream
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        owner.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Reset state
                                    if (!playingPlaylist || !trackItem.matches(currentTrack)) {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's status is set from the live player whether or
                            // not it had a cache record: STREAMING or PLAYING while playing,
                            // PAUSED while paused.
                            if (playingPlaylist) {
                                // Is this the current track?
                                if (trackItem.matches(currentTrack)) {
                                    if (owner.audioService.isPlaying()) {
                                        owner.cacheService.setStatus(trackUrl,
                                                (owner.audioService.isStreaming()) ?
                                                        CacheItem.CacheState.STREAMING :
                                                        CacheItem.CacheState.PLAYING
                                        );
                                        result = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed for AsyncTask and unboxed in onPostExecute.
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
            } else if (result.booleanValue()) {
                // The view may be gone if the activity's layout was torn down while the task ran.
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so the checks follow changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu dropDownMenu = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            dropDownMenu = item.getSubMenu();

            if (dropDownMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = dropDownMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            dropDownMenu = item.getSubMenu();

            if (dropDownMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                // An unexpected repeat mode falls back to the "off" entry.
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = dropDownMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches a context-menu choice: the group id picks the command and the item id is the
     * track position set in onCreateTrackContextMenu. Handled groups return true; unknown groups
     * and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        if (menuId != -1) {
            int groupId = item.getGroupId();

            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // fetch.
            if (groupId == CONTEXT_MENU_OFFSET_CMD_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem pendingTrackItem = playlist.getItem(menuId);
                    if (pendingTrackItem != null) {
                        this.pendingTrackItem = pendingTrackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CMD_RINGTONE) {
                if (ringtoneMenuEnabled) {
                    // The write-settings grant is checked before the storage permission, so the
                    // settings screen comes first and onActivityResult then continues with
                    // requestStorageThenSet.
                    if (canWriteSettings()) {
                        // The group ids 1/2/3 are the pending ringtone types, not RingtoneManager
                        // constants.
                        requestStorageThenSet(CONTEXT_MENU_OFFSET_CMD_RINGTONE, menuId);
                    } else {
                        requestSettingsThenSet(CONTEXT_MENU_OFFSET_CMD_RINGTONE, menuId);
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CMD_NOTIFICATION) {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(CONTEXT_MENU_OFFSET_CMD_NOTIFICATION, menuId);
                    } else {
                        requestSettingsThenSet(CONTEXT_MENU_OFFSET_CMD_NOTIFICATION, menuId);
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CMD_ALARM) {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(CONTEXT_MENU_OFFSET_CMD_ALARM, menuId);
                    } else {
                        requestSettingsThenSet(CONTEXT_MENU_OFFSET_CMD_ALARM, menuId);
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CMD_SHARE) {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            // An item with neither title nor URI gives an empty text, and the app
                            // label is shared instead.
                            if (message.isEmpty()) {
                                message = getString(
                                        R.string.listening_to, AppLabels.getLabel(this, appNameId)
                                );
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CACHE_DOWNLOAD_CACHE) {
                // Download and play: requires a downloadable, non-live item. It builds a play
                // intent for AudioService, wrapped in an immutable PendingIntent, that the cache
                // service can fire once the file is ready, and hands it over directly when bound
                // or through a DOWNLOAD intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each PendingIntent takes its own code from RequestCodes.next; play
                            // intents for different tracks differ only in extras, which
                            // PendingIntent matching ignores, so shared codes would make one
                            // track's download reuse another's intent.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;

                            Intent playIntent = new Intent("com.pritafen.animemusicpiano.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", menuId);
                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio463115_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.pritafen.animemusicpiano.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent =
                                    Audio463115_PlaylistManager.createLoadIntent(
                                            this, "Audio463115_playlist.json");

                            // A nested PendingIntent for the playlist LOAD action travels with the
                            // play intent, under its own request code.
                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (pendingIntent != null) {
                                // The bound path passes false and true as the two flags of
                                // download; the unbound path states AUTOPLAY true explicitly.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Context cacheContext = getApplicationContext();
                                    Class<? extends AudioCacheService> cacheServiceClass = AudioCacheService.class;
                                    Intent downloadIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null, cacheContext, cacheServiceClass);

                                    downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CACHE_ENQUEUE_DOWNLOAD) {
                // Enqueue only: the same downloadable, non-live check, but no play intent, and
                // AUTOPLAY false on the unbound path.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Context cacheContext = getApplicationContext();
                                Class<? extends AudioCacheService> cacheServiceClass = AudioCacheService.class;
                                Intent downloadIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null, cacheContext, cacheServiceClass);

                                downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CACHE_CANCEL_DOWNLOAD) {
                // Cancelling needs a bound cache service; unbound, the choice does nothing.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CACHE_PLAY
                    || groupId == CONTEXT_MENU_OFFSET_CACHE_PLAY_WHEN_READY) {
                // Both play entries start the track at once through the normal playTrackAt path.
                playTrackAt(menuId);

                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == CONTEXT_MENU_OFFSET_CACHE_PAUSE_AFTER_DOWNLOAD) {
                // Acts only when this list is the one playing and the chosen row is its current
                // track; any other row does nothing.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean editableItem = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(menuId)) {
                                editableItem = true;
                            }
                        }

                        if (editableItem) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CACHE_STOP_AFTER_DOWNLOAD) {
                // Same rule as the pause entry: only the service's current track on this list is
                // stopped.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean editableItem = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(menuId)) {
                                editableItem = true;
                            }
                        }

                        if (editableItem) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CACHE_RESET) {
                // The service's current track on this list is sought to the start and its cached
                // progress zeroed; any other track only has its cached progress zeroed, which
                // needs a bound cache service. The list redraws when something changed.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean editableItem = false;
                        boolean updateUi = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(menuId)) {
                                editableItem = true;
                            }
                        }

                        if (editableItem) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuId), 0);
                            }
                            updateUi = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuId), 0);
                            updateUi = true;
                        }

                        if (updateUi) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } else if (groupId == CONTEXT_MENU_OFFSET_CACHE_CLEAR_CACHE) {
                // Delete the item from the custom cache
                if (playlist != null) {
                    // Deleted directly when the cache service is bound, otherwise through a DELETE
                    // intent that starts it.
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Context cacheContext = getApplicationContext();
                            Class<? extends AudioCacheService> cacheServiceClass = AudioCacheService.class;
                            Intent clearIntent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DELETE", null, cacheContext, cacheServiceClass);

                            clearIntent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);

                            startService(clearIntent);
                        }
                    }
                }
            } else {
                // A group id none of the branches handles goes to the superclass.
                return super.onContextItemSelected(item);
            }

            return true;
        }
        // Item id -1 reaches here without examining the group.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a track's context menu, with the track position as the item id of every entry so
     * onContextItemSelected can find the track again.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position produces an empty menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; a null item shows the generic
                // header instead.
                menu.add(CONTEXT_MENU_OFFSET_CMD_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_OFFSET_CMD_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_OFFSET_CMD_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_OFFSET_CMD_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_OFFSET_CMD_SHARE, position, 0,
                        R.string.audio_context_menu_share
                );
            }
            // Remote files that are not live streams can be kept in the download cache
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                menu.add(CONTEXT_MENU_OFFSET_CACHE_DOWNLOAD_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_OFFSET_CACHE_ENQUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_enqueue_download);
                menu.add(CONTEXT_MENU_OFFSET_CACHE_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_OFFSET_CACHE_PLAY, position, 0, R.string.audio_context_menu_play);
                menu.add(CONTEXT_MENU_OFFSET_CACHE_PLAY_WHEN_READY, position, 0, R.string.audio_context_menu_play_when_ready);
                menu.add(CONTEXT_MENU_OFFSET_CACHE_PAUSE_AFTER_DOWNLOAD, position, 0, R.string.audio_context_menu_pause_after_download);
                menu.add(CONTEXT_MENU_OFFSET_CACHE_STOP_AFTER_DOWNLOAD, position, 0, R.string.audio_context_menu_stop_after_download);
                menu.add(CONTEXT_MENU_OFFSET_CACHE_RESET, position, 0, R.string.audio_context_menu_reset_progress);
                menu.add(CONTEXT_MENU_OFFSET_CACHE_CLEAR_CACHE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service through intents; previous
     * and next go through the service only when it plays this list, and otherwise just move the
     * activity list's current index and redraw without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play resumes the activity list's current index, or 0 without a list, after handing
            // that list to the service.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop do nothing while no service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // isPlayingPlaylist being true also guarantees audioService is non-null here.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the index without the service only changes which row is marked
                    // current.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, with a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each.
                switch (getRepeatMode()) {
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

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsThenSet. With the
     * grant now present and a pending pair, it continues with the storage step; without it, the
     * pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    requestStorageThenSet(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone command (1, 2 or 3) chosen in requestStorageThenSet and is
     * mapped to its RingtoneManager type. A grant sets the sound for pendingItemPosition; a denial
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_OFFSET_CMD_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_OFFSET_CMD_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_OFFSET_CMD_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including ones passed to the superclass, so a finished request
        // leaves nothing pending.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores saved state,
     * reads the launch intent, then chooses the playlist source. If the manager is already loading
     * or expanding, it waits for its broadcast; if the arrays need expanding, it loads the saved
     * file; otherwise it builds the list straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio463115_activity_title);

        // The stub is replaced by the music_controls layout; setInflatedId(-1), which is
        // View.NO_ID, leaves the inflated root with the id from its own layout.
        ViewStub controlsPanel = (ViewStub) findViewById(R.id.music_controls);

        if (controlsPanel != null) {
            controlsPanel.setLayoutResource(R.layout.music_controls);
            controlsPanel.setInflatedId(-1);
            View inflated = controlsPanel.inflate();
            if (inflated == null) {
                controlsPanel.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list must exist in the layout: playlistView is used without null checks in several
        // methods.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        playlistLayout = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayout);

        if (appNameId == -1) {
            appNameId = AppLabels.getAppNameId(this);
        }

        boolean trackInfoPending = false;
        // Restores the track-info state and title. A saved pending track or showing dialog sets
        // trackInfoPending, which forces the playlist load below to ignore file age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo"
            );
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html"
            );
            pendingTrackItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo"
            );
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle"
            );
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum"
            );
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist"
            );
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear"
            );
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast"
            );
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription"
            );
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0
            );
            statusText = savedInstanceState.getString(
                    "StatusText"
            );
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
            );
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction"
            );
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable"
            );
        }

        // A launch from a notification or a restored instance does not start playback on its own.
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra(
                    "fromNotification", false
            );
        }

        // Example: a cold launch from the launcher gives true; a rotation, with saved state, gives
        // false.
        autoStartPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is busy its broadcast will deliver the list. On a fresh start the
        // refresh action is decided from the arrays, and the spinner is shown if an expansion is
        // under way.
        if (Audio463115_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio463115_track_types, R.array.Audio463115_track_files
                        );
                needRefreshAction = playlistExpandable;
            }

            if (Audio463115_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable arrays are loaded from the saved file rather than built here;
            // PLAYLIST_NOT_LOADED then starts an expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio463115_track_types, R.array.Audio463115_track_files);
            if (playlistExpandable) {
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, a one-day limit; 0 is passed when a
                // track-info dialog is pending or showing.
                long maxAge = ((showingTrackInfo || trackInfoPending) ? 0 : 1000 * 60 * 60 * 24); // 24 hours in millisecs
                needRefreshAction = true;

                loadPlaylistIfStale(maxAge);
            } else {
                // Arrays that need no expansion become the playlist at once, with the stored
                // modes, and the list is shown.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio463115/playlist_0";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withTracks(this, R.array.Audio463115_track_files, R.array.Audio463115_track_titles, R.array.Audio463115_track_descriptions, R.array.Audio463115_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // The volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(
                this, (LinearLayout) findViewById(R.id.contentAdLayout)
        );
        // The display rotation is recorded when the screen is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // colour afterwards.
        applyThemeColors(-1);
    }

    /**
     * Marks a configuration-change teardown; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to a stopped activity with an expandable list, the list is refreshed from the
     * manager's last status: EXPANDED re-expands the arrays, SAVED reloads the file under the
     * one-day limit, and other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Getting here means the user has navigated back to this activity
            AdLoader.refresh();

            PlaylistStatus status = Audio463115_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (1000 * 60 * 60 * 24); // 24 hours in millisecs

                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the playback and cache services and registers the four local receivers, each only if
     * not already done, then draws the controls in their unbound state until audioConnection
     * redraws them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Figure out which streaming player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if we need to
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.pritafen.animemusicpiano.audio.action.START", null, this, AudioService.class);

                startIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);

                // The START action and player type 0 go with the bind; BIND_AUTO_CREATE creates
                // the service if it is not running.
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the cache service, which the cache commands and the sync task use
        if (!cacheBound) {
            // cacheBound takes bindService's return, so a refused bind is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to a broadcast receiver to pick up player messages
        if (audioReceiver == null) {
            // Local broadcasts stay within this app's process, so only the player's own messages
            // reach these receivers.
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.pritafen.animemusicpiano.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(
                        audioReceiver, audioIntentFilter
                );
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pritafen.animemusicpiano.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(
                        ringtoneReceiver, ringtoneFilter
                );
            }
        }

        if (cacheReceiver == null) {
            // The cache broadcasts use action names defined as constants on AudioCacheService.
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);

            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcasts.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(
                        playlistReceiver, playlistFilter
                );
            }
        }
        // Runs before any connection arrives, so it shows the disabled state and no_track.
        updatePlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row is saved on every pause so restoreListScroll can return to it after
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        retainingConfig = false;
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters all four receivers and
     * drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio463115_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancelled before unbinding, since the task reads cacheService and audioService from its
        // background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested rather than serviceBound, so a bind still waiting for its connection is
        // undone too.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // cacheService is cleared here as well, because no disconnect callback follows an explicit
        // unbind.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcasts.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The blink starts again on the next bind if the service is still paused.
        stopTitleBlink();
        // Dropped so the next onStart and updatePlayerControls look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels the track-info fetch and drops the service reference, which onStop left in place.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keeps or removes the share and refresh items. The refresh item is captured only for
     * expandable lists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean hideOverflowMenu = false;

        // Passes false for hiding the overflow menu to the superclass helper.
        return super.onCreateOptionsMenu(inflater, menu, hideOverflowMenu);
    }

    /**
     * Handles the options menu. Repeat choices need a loaded list; shuffle choices do not. Share
     * builds its text from the service's track, else from the list's current item, else from the
     * app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOk = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Class<? extends AudioService> audioServiceClass =
                            audioService.getClass();

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioServiceClass
                    );
                    startService(stopIntent);
                }
                isOk = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isOk = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isOk = true;
                break;
            case R.id.repeat_mode_off:
                // Without a loaded list the repeat choice falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isOk = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isOk = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isOk = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                isOk = true;
                break;
            // The scroll row is saved before re-expanding so the rebuilt list returns to the same
            // place.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                isOk = true;
                break;
            case R.id.share:
                String message = "";

                // The service's now-playing text is used unless it is empty or no_track, followed
                // by a shareable URI of its current item.
                if ((audioService != null) && (audioService.hasTrack())) {
                    // Use the track tag
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(
                                R.string.listening_to, trackTitle
                        );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isUriShareable()) {
                            // Append the stream URI after the title
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a track in the service, the list's current item gives the text
                    // through buildNowPlayingText, if an index is set.
                    if (playlist.getCurrentIndex() != -1) {
                        // Use the playlist title
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Falls back to the app label so the shared text is never empty.
                if (message.isEmpty()) {
                    message = getString(
                            R.string.listening_to, AppLabels.getLabel(this, appNameId)
                    );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                isOk = true;
                break;
            default:
                break;
        }
        // Returns true when a case handled the item, otherwise the superclass result.
        return (isOk ? isOk : (isOk = super.onOptionsItemSelected(item)));
    }

    /**
     * Saves everything needed to rebuild the track-info dialog and the title, spinner and
     * playlist-source flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no scroll value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The title reported to analytics is the activity's display title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio463115_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared checker with the "material" key whether a parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads the content ad once the superclass signals the delayed point.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Managed dialogs are built once here and reused by showDialog; onPrepareDialog fills them on
     * each showing, so content belongs there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
                // its sections.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(R.string.track_info_dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int btnId) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while a fetch runs.
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(
                        R.string.getting_track_info
                ));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // new one; with no task running, the dialog is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Called from fetch callbacks, so it clears the task and pending item at once and posts the
     * dialog work to the main thread. For live streams the title gets the song title after a blank
     * line and the station lines are built; artist, album and year are blank on this path.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastString = "";

                    // trackInfo is compared with TrackInfo.empty() by reference; in that case, or
                    // when it is null, only the item title is shown.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator =
                                System.getProperty("line.separator");

                        // For example, title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        String streamTitle = trackInfo.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = audioItem.title +
                                    lineSeparator +
                                    lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, joined by the system line separator.
                        shoutcastString =
                                getString(
                                        trackInfo.online != 0 ?
                                                R.string.metadata_status_online : R.string.metadata_status_offline
                                ) + lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners, trackInfo.currentListeners,
                                                trackInfo.uniqueListeners) + lineSeparator +
                                        getString(
                                                R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                        getString(
                                                R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                        getString(
                                                R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Set last, just before showDialog, so onPrepareDialog reads a complete set.
                    trackInfoShoutcast = shoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URL; otherwise true unless the URL equals the last one whose fetch failed.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = false;

        if (url != null) {
            result = !url.equals(lastBadHtml);
        }

        return result;
    }

    /**
     * Fills the track-info dialog from the fields, or starts the fetch for the progress dialog.
     * Each info section hides its heading, divider and text together when its field is null or
     * empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Does nothing if the dialog was closed or never inflated.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            // A missing title shows the track_has_no_title text.
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String titleText = getString(
                        R.string.track_has_no_title
                );

                if (trackInfoTitle != null && (trackInfoTitle.length() > 0)) {
                    titleText = trackInfoTitle;
                }

                titleView.setText(titleText);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);

            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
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

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);

            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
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

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);

            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0)) {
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);

            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    // The scroll is posted so it runs after the new description text is laid out;
                    // scrolling now would be limited by the old height.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Local copy so the callbacks below use the item as it was when this fetch started,
            // even after the field is cleared.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            // Nothing to fetch, such as after a cancel; the removal is posted so it runs after
            // this prepare call returns.
            if (pendingTrackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams fetch station metadata over HTTP unless this URI is the one that last
            // failed, in which case basic info is shown at once.
            if (pendingTrackItem.type.isLive()) {
                boolean isNew = isNewBadHtml(pendingTrackItem.uri);

                if (isNew) {
                    this.pendingTrackItem = pendingTrackItem;

                    // showTrackInfo clears the pending item and task and closes the progress
                    // dialog.
                    HttpMetadataTask.ResultListener callbacks = new HttpMetadataTask.ResultListener() {
                        @Override
                        public void onMetadataFetched(TrackInfo trackInfo) {
                            // onMetadataFetched runs after success or error, so the dialog always
                            // closes. An error gives the empty info, and only basic info is shown.
                            showTrackInfo(pendingTrackItem, trackInfo);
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

                    // The task is recorded so cancel and onDestroy can stop it.
                    HttpMetadataTask task = new HttpMetadataTask(callbacks);
                    trackInfoTask = task;
                    task.execute(pendingTrackItem.uri);
                } else {
                    showTrackInfo(pendingTrackItem, TrackInfo.empty());
                }
            } else {
                // Non-live tracks read their tags: assets through an asset descriptor, others from
                // their URI.
                this.pendingTrackItem = pendingTrackItem;

                // A file's tags fill artist, album and year; it has no station section. With no
                // tags those stay blank, so no values from an earlier track remain.
                LoadCallback callbacks = new LoadCallback() {
                    @Override
                    public void onTrackInfoLoaded(TrackTags tags) {
                        // Runs on completion: clears the task and pending item, removes the
                        // progress dialog and shows the info dialog.
                        trackInfoTask = null;
                        Audio463115.this.pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        trackInfoTitle = pendingTrackItem.title;
                        trackInfoArtist = (tags != null) ? tags.artist : "";
                        trackInfoAlbum = (tags != null) ? tags.album : "";
                        trackInfoYear = (tags != null) ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = pendingTrackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Asset paths are joined with the playlist folder; a missing asset throws
                // IOException from openFd.
                if (pendingTrackItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);

                    trackInfoTask = assetTask;

                    try {
                        String filename = pendingTrackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if ((folder != null) && !"".equals(folder)) {
                            filename = folder + '/' + filename; // NOT File.separator
                        }
                        assetTask.execute(getAssets().openFd(filename));
                    } catch (IOException ex) {
                        // Failure clears the task and pending item, then posts the dialog removal
                        // and a toast naming the asset URI.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(
                                            R.string.unable_to_find_asset_file,
                                            pendingTrackItem.uri
                                    ));
                                }
                            });
                        }
                    }
                } else {
                    // Any other non-live track reads its tags from the URI on a background task.
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callbacks);
                    trackInfoTask = streamTask;

                    streamTask.execute(pendingTrackItem.uri);
                }
            }
        }
    }
}
