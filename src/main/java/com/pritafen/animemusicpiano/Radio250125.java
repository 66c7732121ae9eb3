/*
 * Shows a radio playlist screen that drives a separately bound audio playback service and an audio
 * cache service, and reflects their state in a track list, play, pause and stop buttons, a
 * blinking time display and a track info dialog. onCreate either builds the playlist straight from
 * resource arrays or, for an expandable list, asks the playlist manager service to load or expand
 * it; the manager's broadcasts then install the result through PlaylistManagerReceiver. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the playlist,
 * cancels the cache sync task, unbinds and unregisters. Track commands reach the audio service
 * mostly as startService intents built from the action strings it reports, while the per-track
 * context menu also drives downloads, ringtone saving behind two permission steps, and sharing.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the local and the
 * service playlist.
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
 * The adapter calls back into this activity through onItemClick and onCreateTrackContextMenu with
 * a row index, and the control bar buttons call onClick, so all user input arrives through these
 * three interfaces plus the options menu.
 */
public class Radio250125 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250125_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Managed dialog ids for showDialog: showing 3 opens a waiting dialog whose onPrepareDialog
     * starts the lookup for pendingTrack, and each result path removes it and shows 2 with the
     * collected fields. These share values with the permission codes below, but the two sets are
     * used by different callbacks and never compared with each other.
     */
    private static final int RQS_SHOW_TRACK_INFO_SECOND_STEP = 2;
    private static final int RQS_GET_MP3_TRACK_INFO = 3;

    // Permission request codes
    private static final int REQ_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQ_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The storage
     * codes 1 to 3 above serve three roles at once: they are passed to requestPermissions, stored
     * in pendingRequestCode, and switched on to pick the ringtone type.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Values passed to SetRingtoneService as its RINGTONE_TYPE extra; ringtoneTypeName knows only
     * these three and throws for any other value.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups
    private static final int MENU_ID_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these ids as its group and the track's row index as
     * its item id, so onContextItemSelected switches on the group and reads the index back from
     * getItemId; the ids only need to differ from one another.
     */
    private static final int MENU_ID_NOTIFICATION = 2;
    private static final int MENU_ID_ALARM = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_DOWNLOAD_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_DOWNLOAD_CANCEL = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_PLAY_WHEN_READY = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESET = 18;
    private static final int MENU_ID_DELETE_DOWNLOAD = 19;

    // Player type this activity uses with AudioService
    private static final int PLAYER_TYPE = 3;

    /**
     * The same id is given to the resource-built playlist and to the shell passed to the manager
     * for expansion, so either form of this screen's list carries it.
     */
    private static final String PLAYLIST_NAME = "Radio250125/radio_playlist_3";
    /**
     * File the playlist manager loads from and saves to; it is also put into the playlist load
     * intent that travels with a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Radio250125_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, passed as the maximum age when
     * loading the saved playlist; onCreate passes 0 instead while track info is showing or
     * pending.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean sFirstRun = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Created when the cache service connects and cancelled in onStop; it reads this activity's
     * fields through its activity reference, so it must not outlive the bindings.
     */
    private CacheSyncTask cacheSyncTask;

    // The service handle:
    private CacheBinding serviceHandle;

    // The progress bar and timer
    private TextView currentTimeView;
    private TextView trackTitleView;

    // The main player controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Timer blink
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; track info
     * results use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second, and only re-posts itself while the service is playing.
     * Pausing or stopping therefore ends the loop; onStop cancels it while the screen is away.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Without a seek bar the loop re-posts on the time view instead, so the time text
                // keeps advancing either way.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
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
     * Handed to BlinkTimer, whose start and stop are driven by startBlinkingTime and
     * stopBlinkingTime; each run flips the time view between visible and invisible, and
     * blinkVisible holds the state to set next.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Last text given to setTrackTitle; it is saved in the instance state so onCreate can show it
     * again, and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    //
    // Services, broadcasts
    //

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return in onStart and cleared in onStop, so the cache service is
     * bound at most once per start.
     */
    private boolean cacheBound;

    /**
     * Process-local broadcasts: the receivers registered through it in onStart only see intents
     * sent through the same manager in this process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    //
    // Track info
    //

    private View trackInfoView;
    /**
     * The track info dialog's content is kept in these fields rather than in the dialog, because
     * removeDialog discards the dialog and onPrepareDialog refills it from them; they are also
     * saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    AudioItem pendingTrack; // The item whose track info is currently being retrieved
    /**
     * The running lookup, kept so the waiting dialog's cancel and onDestroy can cancel it;
     * HttpMetadataTask, AssetTrackInfoTask and StreamTrackInfoTask instances are all stored here.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by MetadataResultListener on a failed fetch and compared by shouldFetchTrackInfo
     * with a live stream's URI; a match shows an empty info dialog instead of fetching again.
     * volatile makes a write from any thread visible to the main thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources have to be expanded by the playlist manager; it decides
     * whether onStop saves, onRestart reloads, and whether the refresh action is offered.
     */
    private boolean playlistExpandable;

    //
    // Some configuration flags
    //

    private boolean autoPlayFirst;
    private boolean retainingConfig;

    //
    // UI
    //

    protected RecyclerView recyclerView;
    /**
     * Used both to restore and to save the first fully visible row under the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;

    //
    // Actions and menu items
    //

    private MenuItem refreshMenuItem;

    /**
     * progressWhenReady records a refresh animation requested before the menu item existed, so
     * onCreateOptionsMenu can start it; needRefreshAction keeps the refresh item in the menu at
     * all. Both are saved across recreation.
     */
    private boolean progressWhenReady,
            needRefreshAction;

    /**
     * True while the info dialog should be on screen; its OK button and cancel clear it, and it is
     * saved so a recreated activity restores the same state.
     */
    boolean showingTrackInfo;
    /**
     * After the player connects this may be replaced by the service's own instance when both are
     * the same playlist, so later edits to it then reach the service directly.
     */
    private Playlist playlist;

    // The pending request code (REQ_WRITE_EXTERNAL_STORAGE_* etc.)
    private int pendingRequestCode = -1;

    // The pending list index (the track to save as ringtone etc.)
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Resource id of the app label, looked up once in onCreate and used when share text has
     * nothing better and falls back to the label.
     */
    int appNameId = -1;

    // Misc.
    private Toast toast = null;
    /**
     * Icon and text color of the controls; applyToolbarTheme replaces both values at the end of
     * onCreate and again when a swatch arrives.
     */
    private int foregroundColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Only looked up when a Stopped broadcast arrives and dropped again in onStop, so each user
     * checks it for null and falls back to updating the time text alone.
     */
    private SeekBar seekBar;

    /**
     * serviceBound turns true in onServiceConnected and bindRequested as soon as bindService is
     * called; together they keep onStart from binding twice. The allowed flags decide which
     * context menu entries appear and which selections act; with these initial values only sharing
     * of the four is offered.
     */
    private boolean serviceBound = false,
            bindRequested = false,
            ringtoneAllowed = false,
            notificationAllowed = false,
            alarmAllowed = false,
            shareAllowed = true,
            showShareAction = true;

    private int rotation = -1;
    /**
     * Track to play from the AutoPlayTrack intent extra, or -1; whichever of refreshAdapter and
     * onServiceConnected uses it first sets it back to -1, so it plays once.
     */
    private int autoPlayTrackIndex = -1;
    private int toolbarColor;

    /**
     * A swatch of 0xffffffff (onCreate's -1 is the same int) means take the toolbar theme's
     * primary color, and leaves the old color if the theme attribute does not resolve; any other
     * swatch is used as given. The accent is the theme's secondary color for that foreground, or
     * the foreground itself when the attribute does not resolve. Only the play, pause and stop
     * icons and the title and time texts are tinted.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == 0xffffffff) {
            int attr = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int toolbarStyle = ThemeAttrs.getThemeStyle(this, attr);
                foregroundColor = ThemeAttrs.getPrimaryColor(toolbarStyle);
            }
        }
        else {
            foregroundColor = swatchColor;
        }
        accentColor = foregroundColor;
        int attr = ThemeAttrs.resolveThemeId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int toolbarStyle = ThemeAttrs.getThemeStyle(this, attr);
            accentColor = ThemeAttrs.getSecondaryColor(toolbarStyle, foregroundColor);
        }
        // Update the local views as needed
        View v;
        ImageView img;
        TextView txt;
        // SRC_IN keeps each icon's shape from its alpha and paints it entirely in the foreground
        // color.
        if ((v = findViewById(R.id.play)) != null) {
            img = (ImageView)v;
            img.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        if ((v = findViewById(R.id.pause)) != null) {
            img = (ImageView)v;
            img.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        if ((txt = (TextView)findViewById(R.id.track_title)) != null) {
            txt.setTextColor(foregroundColor);
        }
        if ((txt = (TextView)findViewById(R.id.time_current)) != null) {
            txt.setTextColor(foregroundColor);
        }
        if ((v = findViewById(R.id.stop)) != null) {
            img = (ImageView)v;
            img.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Yields radio_event.
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Runs after the cache service connects and returns whether any cache record changed, which
     * onPostExecute turns into a list refresh. It reads the activity's service and playlist fields
     * directly from the background thread, so onStop cancels it before clearing the cache service,
     * and both loops stop early once isCancelled is true.
     */
    final class CacheSyncTask extends AsyncTask {

        // Synchronize all cache items with the current playlist and observe their status.

        Radio250125 activity;

        /**
         * Two passes depending on whether the player is bound. With it, each cached item is
         * reconciled with the disk, queued downloads start when auto-download is on, PLAYING or
         * STREAMING records of items the service is not on become STOPPED, and the service's
         * current item gets PLAYING, STREAMING or PAUSED. Without it, only the downloaded flag and
         * DOWNLOADED state are reconciled.
         */
        @Override // AsyncTask
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so no refresh follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off every downloaded file counts as missing, because ok needs
                // wifiCache as well as the file; for example a record with downloaded true is then
                // set back to false.
                boolean wifiCache = NetworkUtils.isCacheEnabled();
                boolean queue = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is tested against
                    // AudioItem.empty(); it is only acted on together with match, so its value
                    // then has no effect.
                    AudioItem currentItem = (match ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i=0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.matches(currentItem);
                            // Only items already in the cache are checked and updated
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked downloaded whose file is gone, or whose cache is
                                // off, is demoted with setDownloaded(false) and counts as a
                                // change.
                                if (cacheItem.downloaded) {
                                    boolean ok = (wifiCache && activity.cacheFileExists(cacheItem.fileName));
                                    if (!ok) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = (wifiCache && activity.cacheFileExists(cacheItem.fileName));
                                    if (ok) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are downloaded now only when auto-download is on
                                // and the item is downloadable and not live. Otherwise a record
                                // still marked PLAYING or STREAMING for an item the service is not
                                // on is reset to STOPPED.
                                boolean queued = (cacheItem.state == CacheItem.CacheState.QUEUED);
                                if (queue && queued) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else {
                                    boolean playing = (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING);
                                    if (playing && !(match && current)) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not hasItem found a record, so the item the
                            // service is on gets a status each time; a stopped current item keeps
                            // the status it has.
                            if (match && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only disk consistency is checked; continue skips the
                    // change flag for records that already agree with the disk and for records in
                    // any other state.
                    int count = activity.playlist.size();
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean ok = (wifiCache && activity.cacheFileExists(cacheItem.fileName));
                                    if (ok) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = (wifiCache && activity.cacheFileExists(cacheItem.fileName));
                                    if (ok) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override // AsyncTask
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or no change skips the refresh, and the whole
         * list is redrawn because the task does not track which rows changed.
         */
        @Override // AsyncTask
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The item id is the row index set in onCreateTrackContextMenu and the group id is the action;
     * an index of -1 or an unknown group goes to the base class. Every known group returns true,
     * even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Track info takes two dialogs: the track is stored in pendingTrack, and showing
                // dialog 3 makes onPrepareDialog start the lookup for it.
                case MENU_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(RQS_GET_MP3_TRACK_INFO);
                        }
                    }
                    break;
                // Ringtone, notification and alarm each need write-settings access first (checked
                // from Android M on) and then storage permission; the request code and index are
                // stored so the later callbacks can finish the save.
                case MENU_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(REQ_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_ID_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_ID_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(REQ_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                    }
                    break;
                // Sharing sends plain text through ACTION_SEND; buildNowPlayingText already wraps
                // the text in the listening_to string.
                case MENU_ID_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // An item with neither title nor URI gives an empty text, and the
                                // app label is shared instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        break;
                    }
                    break;
                // Both play entries start the track at once through playTrackAt, without waiting
                // for any download.
                case MENU_ID_PLAY:
                case MENU_ID_PLAY_WHEN_READY:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and reset act only when the service holds this playlist and the
                // chosen row is its current index; for any other row pause and stop do nothing.
                // The command itself is an intent built from the action string the service
                // reports.
                case MENU_ID_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_ID_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset seeks the current track to 0 and clears its stored progress; for a row
                // that is not current only the stored progress is cleared, which needs the bound
                // cache service.
                case MENU_ID_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                        boolean updated = false;
                        if (isPlaying) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Update cache item if it exists:
                            if (audioCacheService != null) {
                                // Progress is reset under the item's URI, the key that download
                                // and delete use too.
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        // The list is redrawn only when something was actually reset, so the row
                        // shows its new progress.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // With the cache service bound the delete is a direct call; otherwise the same
                // request goes as a DELETE intent that starts AudioCacheService, keyed by the
                // track URI in FROM_URI.
                case MENU_ID_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only non-live downloadable items are queued; AUTOPLAY false on the intent
                // fallback means the finished download does not start playback.
                case MENU_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Builds a PLAY intent for AudioService with the index, player type, playlist id
                // and the manager's action prefix, plus a pending intent that reloads the playlist
                // file, then wraps PLAY in its own pending intent for the cache service to fire
                // after the download.
                case MENU_ID_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each pending intent gets its own code from RequestCodes.next(),
                            // since two PendingIntents for the same service and action that differ
                            // only in extras would otherwise be treated as the same one.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.pritafen.animemusicpiano.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (playlist != null) {
                                playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX", Radio250125_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the item has a non-empty title.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pritafen.animemusicpiano.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Radio250125_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // Playback is started through autoPlayIntent once the download is done
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pritafen.animemusicpiano.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here, so
                // nothing happens while it is unbound.
                case MENU_ID_DOWNLOAD_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called by the adapter for a long-pressed row; an invalid index adds nothing. A null item
     * still gets the generic header and the permission-gated entries, but no track info or
     * download entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; isPhoneAvailable is true for any phone type
            // or when no TelephonyManager is returned.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(MENU_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Remote files that are not live streams can be kept in the download cache
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                menu.add(MENU_ID_DOWNLOAD_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_ID_DOWNLOAD, index, 0, R.string.audio_context_menu_enqueue_download);
                menu.add(MENU_ID_DOWNLOAD_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_ID_PLAY, index, 0, R.string.audio_context_menu_play);
                menu.add(MENU_ID_PLAY_WHEN_READY, index, 0, R.string.audio_context_menu_play_when_ready);
                menu.add(MENU_ID_PAUSE, index, 0, R.string.audio_context_menu_pause_after_download);
                menu.add(MENU_ID_STOP, index, 0, R.string.audio_context_menu_stop_after_download);
                menu.add(MENU_ID_RESET, index, 0, R.string.audio_context_menu_reset_progress);
                menu.add(MENU_ID_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * A negative index is ignored; any other goes straight to playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Result path for live streams: the pending lookup is cleared at once, then on the main thread
     * the waiting dialog is closed, the text is built and dialog 2 is shown. Artist, album and
     * year are blanked, since stream metadata supplies none of them.
     */
    private void showTrackInfo(AudioItem item, TrackInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(RQS_GET_MP3_TRACK_INFO);
                    String title, shoutcast;
                    // != compares references, so only the very object TrackInfo.empty() returns is
                    // treated as empty; any other instance is read for its fields.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The stream's current song follows the item title after a blank line; for
                        // title A and song B the dialog shows A, an empty line, then B. An empty
                        // song title leaves just A.
                        title = (info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
                        shoutcast = getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(RQS_SHOW_TRACK_INFO_SECOND_STEP);
                    shouldFetchTrackInfo(item.uri);
                }
            });
        }
    }

    // The lookup is over, so nothing is pending any more.
    private void stopGettingTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    // Drops an earlier info dialog, so showDialog(2) builds it anew.
    private void prepareTrackInfoDialog() {
        removeDialog(RQS_SHOW_TRACK_INFO_SECOND_STEP);
    }

    // The info dialog opens at its top, as in showTrackInfo.
    private void showCurrentlyPlayingMetadata() {
        trackInfoScrollY = 0;
    }

    /**
     * Being static, it reaches the activity only through the radio field it is given; a fetched
     * result goes to showTrackInfo, which posts its own work to the main thread.
     */
    static final class MetadataResultListener implements HttpMetadataTask.ResultListener {

        MetadataResultListener(Radio250125 radio250125, AudioItem audioitem) {
            radio = radio250125;
            item = audioitem;
        }

        @Override
        public final void onMetadataFetched(TrackInfo trackInfo) {
            radio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onFetchFailed(String badHtml, int failureType) {
            // Keeps the stream address only for a bad page or HTTP status; other failures are ignored.
            if (failureType == HttpMetadataTask.FAILURE_HTTP_STATUS || failureType == HttpMetadataTask.FAILURE_BAD_PAGE)
                radio.lastBadHtml = badHtml;
        }

        final Radio250125 radio;
        final AudioItem item;
    }

    /**
     * Result path for files: fills artist, album and year from the tags read, or blanks them when
     * tags are null, and shows dialog 2. It removes and shows dialogs directly rather than
     * posting, so it must be called on the main thread.
     */
    static final class TrackInfoLoadCallback implements LoadCallback {

        TrackInfoLoadCallback(Radio250125 radio250125, AudioItem audioitem) {
            radio = radio250125;
            item = audioitem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackTags tags) {
            radio.removeDialog(RQS_GET_MP3_TRACK_INFO);
            radio.stopGettingTrackInfo();
            radio.trackInfoTitle = item.title;
            if (tags != null) {
                radio.trackInfoArtist = tags.artist;
                radio.trackInfoAlbum = tags.album;
                radio.trackInfoYear = tags.year;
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
            radio.showDialog(RQS_SHOW_TRACK_INFO_SECOND_STEP);
        }

        final Radio250125 radio;
        final AudioItem item;
    }

    /**
     * Posted when an asset cannot be opened: shows the info dialog with only the item's title and
     * description.
     */
    static final class EmptyTrackInfoRunnable implements Runnable {

        EmptyTrackInfoRunnable(Radio250125 radio250125, AudioItem audioitem) {
            radio = radio250125;
            item = audioitem;
        }

        @Override
        public final void run() {
            radio.removeDialog(RQS_GET_MP3_TRACK_INFO);
            radio.stopGettingTrackInfo();
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showCurrentlyPlayingMetadata();
            radio.showingTrackInfo = true;
            radio.showDialog(RQS_SHOW_TRACK_INFO_SECOND_STEP);
        }

        final Radio250125 radio;
        final AudioItem item;
    }

    /**
     * Posted when dialog 3 is prepared but pendingTrack is null, so there is nothing to look up.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        TrackInfoErrorRunnable(Radio250125 radio250125) {
            radio = radio250125;
        }

        @Override
        public final void run() {
            radio.removeDialog(RQS_GET_MP3_TRACK_INFO);
            // The waiting dialog is closed first.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Radio250125 radio;
    }

    /**
     * On return from the system write-settings screen, granted access continues the stored save
     * with the storage permission step, and refused access drops the stored request. A grant with
     * no stored request (both -1) does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See if we have gotten permission
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSave(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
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
     * Play hands the whole playlist to the service and starts its current index, or 0 without a
     * playlist; pause and stop send the service's own actions. All three need the service
     * reference. Prev and next go to the service only when it holds this playlist; otherwise they
     * move the local current index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            boolean sequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
            if (sequential) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the controls and list, restores track info and status from a saved state, then
     * obtains the playlist. An expandable playlist is loaded asynchronously by the manager unless
     * it is already busy, while a fixed one is built here and shown at once; auto-play depends on
     * whether this is a fresh launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250125_activity_title);

        // With setInflatedId(NO_ID) the inflated controls keep the id from their own layout; if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not change its own size, so it need not
        // re-measure itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppLabels.getAppNameId(this);
        }
        // trackInfoPending becomes true if the dialog was showing or a lookup was in progress;
        // either makes the load below use a maximum age of 0.
        boolean trackInfoPending = false,
                fromNotification = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // LastBad7Html is also the key onSaveInstanceState writes; the two must stay equal or
            // the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrack = item;
            if (item != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Show the most recent broadcast state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack gives a row to play on start; a true fromNotification extra turns off
            // auto-playing the first track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is considered only on a fresh launch: not after recreation and not
        // with fromNotification.
        this.autoPlayFirst = (savedInstanceState == null && !fromNotification);
        // When the manager is already loading or expanding, nothing new is started; its broadcast
        // delivers the playlist later, and only the refresh flags and animation are set up here.
        if (!Radio250125_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250125_track_types, R.array.Radio250125_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is one day normally and 0 when track info is showing or pending.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
            }
            else {
                // Non-expandable playlists are built directly from the resource arrays. They carry
                // this class name as the owner name, which the service's notification uses to come
                // back to this screen.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Radio250125_track_files,
                        R.array.Radio250125_track_titles,
                        R.array.Radio250125_track_descriptions,
                        R.array.Radio250125_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh launch; after recreation the values
                // restored above stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio250125_track_types, R.array.Radio250125_track_files);
            }
            if (Radio250125_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads:
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 is the same int as 0xffffffff, so the first colors come from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 inflates a fresh track info view and keeps it in trackInfoView for onPrepareDialog
     * to fill; both its OK button and a cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate wait whose cancel stops the running lookup and forgets the pending track.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case RQS_SHOW_TRACK_INFO_SECOND_STEP:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView always refers to the latest dialog 2 content, which is why the old
                // dialog is removed before each showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                dialog = builder.create();
                break;
            case RQS_GET_MP3_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no stored task the cancel only lets the dialog close; there is no
                        // lookup to stop.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(RQS_GET_MP3_TRACK_INFO);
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
     * Share is pinned to the action bar with an icon when showShareAction is set, and removed
     * otherwise. Refresh stays only with needRefreshAction, and a refresh animation requested
     * before the menu existed starts now that refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads ads into the same layout that onCreate uses when the base class signals a delayed
     * load.
     */
    @Override // AndromoActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) keeps the task's result from reaching this activity after it is gone; the
     * service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position, then re-expands the playlist through the manager. The
     * repeat items need a playlist, while the shuffle items apply even without one since they also
     * persist the mode. Unhandled ids fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Text priority: the service's now-playing text plus a shareable URI when the
                // service has a track; otherwise the playlist's current item; otherwise the app
                // label. A now-playing text equal to no_track is left out; for title A and URI u
                // the text is listening_to(A), a space, then u.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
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
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row and playback bookkeeping are saved on every pause, so refresh and a later
     * start can restore the row.
     */
    @Override // AndromoActivity
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2 the stored fields are copied into the view; artist, album, year, shoutcast and
     * description each show heading, divider and text only when non-empty, and the title always
     * shows, as track_has_no_title when empty. For dialog 3 the lookup starts: live streams fetch
     * HTTP metadata unless their URI equals lastBadHtml, assets open from the playlist folder, and
     * other files are read as streams.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == RQS_SHOW_TRACK_INFO_SECOND_STEP) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if (title != null) { // Always show the title
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                title = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoArtist);
                        title.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                title = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!= null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoAlbum);
                        title.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                title = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoYear);
                        title.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                title = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoShoutcast);
                        title.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                title = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(trackInfoDescription);
                        title.setVisibility(View.VISIBLE);
                        // Posted so the scroll happens after the new text is laid out; it restores
                        // trackInfoScrollY, which is 0 for a fresh result or the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == RQS_GET_MP3_TRACK_INFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                LoadCallback listener;
                if (item.type.isLive()) {
                    // A stream whose last fetch failed is not fetched again; it gets the empty
                    // info dialog through showTrackInfo.
                    if (shouldFetchTrackInfo(item.uri)) {
                        pendingTrack = item;
                        HttpMetadataTask task = new HttpMetadataTask(new MetadataResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    pendingTrack = item;
                    // Files show their own tags: artist, album and year.
                    listener = new TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String identifier = item.uri;
                            // Assets sit under the playlist's folder when one is set; folder music
                            // and URI a.mp3 give music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                identifier = (folder + "/" + identifier);
                            }
                            AssetFileDescriptor fd = getAssets().openFd(identifier);
                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup is cleared and an info
                            // dialog with only title and description is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (this.handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a save after the storage permission dialog; an empty result array or a denial does
     * nothing. The pending code and index are cleared afterwards for every request code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    saveToRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    saveToRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQ_WRITE_EXTERNAL_STORAGE_ALARM:
                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    saveToRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's last status decides: EXPANDED starts a
     * fresh expansion, SAVED a reload limited to one day, and any other status leaves the list as
     * it is.
     */
    @Override // AndromoActivity
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio250125_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY_MILLIS);
            }
        }
    }

    @Override // Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the track info dialog, the refresh state and the title,
     * under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise none
        // is saved and onCreate's default of 0 opens it at the top.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Binds the player and cache services and registers the receivers, each only if not already
     * done, so a repeated start does not double-register. The player bind carries the START action
     * and the player type, and bindService's result for the cache tells whether a connection is
     * pending. The final refresh only acts if a player reference is already held.
     */
    @Override // AndromoActivity
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.pritafen.animemusicpiano.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service serves the cache commands and the sync task
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null so the next start registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.animemusicpiano.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    // Update Play/Pause and track info
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when no title view is cached;
                // playTrackAt and onStop drop the cache, so a new track or a new start fetches it
                // again.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int msec = audioService.getPosition();
                setCurrentTimeText(msec != -1 ? TimeFormatter.format(msec) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any queued poll on this view is removed before posting, so repeated
                        // calls do not stack several progress loops.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Tears down what onStart set up; the sync task is cancelled before the cache service
     * reference it reads is cleared. An expandable playlist is saved first unless the manager is
     * busy saving or expanding, and the cached title view and seek bar are dropped so they are
     * found again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio250125_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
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
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The position loop and the blink start again on the next bind.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        stopBlinkingTime();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A body swatch other than 0xffffffff colors the control bar background; the toolbar swatch
     * then sets icon and text colors, with 0xffffffff falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodySwatchColor, int toolbarSwatchColor) {
        if (bodySwatchColor != 0xffffffff) {
            toolbarColor = bodySwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main supplies the recycler view that onCreate uses without a null check, along with
     * the controls stub and ad layout it looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // True if the audio service is using this activity's playlist
    private boolean isPlayingThisPlaylist() {
        // Only the playlist is compared, not playback: a paused or stopped service holding the
        // same playlist also counts.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Builds the share text for a track
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Details go in parentheses after the title, comma-joined in the order artist,
                // album, year; for title T, artist R and year 1999 the result is T (R, 1999),
                // album L alone gives T (L), and year alone gives T (1999).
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable URI follows the title after a space; an item with no title uses its
                // bare URI when it has one.
                text = item.isUriShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in listening_to, or left empty when there was nothing to say, so
        // callers test for length 0 to choose their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Copies the service's current track position into a freshly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                // When the service's playlist is not the same object as the local one but is the
                // same playlist, its current track is carried over. The index is kept only if it
                // still points at the service's current item; otherwise that item is searched by
                // equality, then by URI. A different playlist returns before anything is handed
                // over.
                if (!current.isSameAs(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the new
                // list shows playing or paused; with no service playlist the new one is handed
                // over unchanged.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * A file counts as present only with the cache service bound and a non-empty name, the full
     * path coming from the service; the background sync task calls this.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Set shuffle mode in the playlist and AudioService; do not initiate playback
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist may be a different object, so both are updated; the mode is also
        // persisted and read back by getPlaylistMode when a playlist is next built or loaded.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread, so the new mode is on disk before
                // the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode rather than
     * by editing its playlist; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * One Toast is reused, so quick successive mode changes replace its text instead of queueing
     * several toasts.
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

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm_dialog_allow, listener)
                .setNegativeButton(R.string.confirm_dialog_cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this screen's playlist,
     * play otherwise, so isPlaying true for another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enabled = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any non-null URI is fetched unless it equals the value last stored by onFetchFailed.
     */
    private boolean shouldFetchTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The request is stored before asking, because the answer arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With the permission already
     * granted the save runs at once and the pending values are cleared; without it the system
     * dialog is requested, preceded by a rationale when the platform asks for one. The request
     * code is what, so the answer picks the matching ringtone type.
     */
    private void requestStoragePermissionAndSave(int what, final int index) {
        pendingRequestCode = what;
        pendingTrackIndex = index;
        int permissionCode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250125.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        what);
            }
            return;
        }

        // Permission is available - save the sound
        switch (what) {
            case REQ_WRITE_EXTERNAL_STORAGE_RINGTONE:
                saveToRingtone(index, RINGTONE_TYPE_RINGTONE);
                break;
            case REQ_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                saveToRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQ_WRITE_EXTERNAL_STORAGE_ALARM:
                saveToRingtone(index, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings access;
     * onActivityResult picks up the stored code and index on return, and declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsPermission(int what, int index) {
        pendingRequestCode = what;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.animemusicpiano"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The time view is found on first use and kept; onStop does not drop it.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Marks the row current in the local playlist even without the service, then, if the adapter
     * has an item there and the service reference is held, hands the playlist over and sends PLAY
     * with the index. The cached title view is dropped so updateNowPlaying fetches the new title;
     * without a connection a bind is requested and onServiceConnected refreshes instead.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter == null ? null : (AudioItem)adapter.getItem(index));
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index of the item we should play:
            intent.putExtra("com.pritafen.animemusicpiano.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Every title change goes through here so statusText always matches what was last shown, which
     * onSaveInstanceState then keeps.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    // Ringtones

    private boolean canWriteSettings() {
        // With Android M, we must request permission for ringtones:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Gives the user-facing name used in the error toasts; a type other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * A device counts as having a phone unless its type is PHONE_TYPE_NONE; a null manager is
     * counted as having one.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and for
     * the ringtone type a phone; each failure shows its own toast. SetRingtoneService does the
     * work from the item, the playlist folder and the type.
     */
    private void saveToRingtone(int index, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the manager's EXPAND with a playlist built without tracks that carries this screen's
     * id, modes and owner, plus the resource array ids to expand and the file to save into
     * afterwards. The playlist goes through the static setter, not the intent, and the result
     * returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250125_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Radio250125_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250125_track_files);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250125_track_titles);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250125_track_descriptions);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250125_track_types);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist in, then restores
     * the saved scroll row. With the service bound it decides auto-play once, after which
     * autoPlayFirst is false.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250125));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                // An explicit auto-play index starts playback only when the service is stopped,
                // or is paused on a different playlist. It is then consumed either way.
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                }
                else {
                    // Without an explicit index, track 0 starts only on a fresh launch and only
                    // when the service is stopped or paused on another playlist.
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrackAt(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The modes live under one fixed preferences name, unlike the scroll row, which uses this
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pritafen.animemusicpiano.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL when nothing is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * OFF when nothing is stored; a stored name must match a RepeatMode constant or valueOf
     * throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * listIndex defaults to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // The list index is saved based on what is visible
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, meaning no row is fully visible or the list is empty, is saved as row
            // 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The playlist reaches the manager through the static setCurrentPlaylist, while the SAVE
     * intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.action.SAVE", null, this, Radio250125_PlaylistManager.class);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio250125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file, passing the maximum age in milliseconds; the
     * outcome returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.action.LOAD", null, this, Radio250125_PlaylistManager.class);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Needs the time view to exist already; it is made visible so the blink starts from a shown
     * state.
     */
    private void startBlinkingTime() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinkingTime() {
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        // The time is shown steadily again once it stops blinking
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress; if the menu is not built yet,
     * progressWhenReady remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = (refreshMenuItem == null);
    }

    /**
     * Also clears a remembered request, so a later menu build does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritafen.animemusicpiano.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces this screen's list with the stored modes applied, is
     * synced with the service and shown; a failed load starts an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds the old
                // one, so the service is then given the new playlist as well.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio250125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is saved back at once; if the service holds it and is
                    // paused, the time starts blinking.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinkingTime();
                    }
                }
            }
            else if ("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio250125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pritafen.animemusicpiano.Radio250125.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts get here; a STATUS of ERROR_EXPANDING stops the refresh
                // animation, and a STATUS that is not a PlaylistStatus name makes valueOf throw.
                String statusMessage = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this screen's playlist. State
     * changes update buttons, blink and time and redraw the list; position changes move the bar
     * and time; text changes update the title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pritafen.animemusicpiano.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.pritafen.animemusicpiano.extra.STATE");
                intent.getIntExtra("com.pritafen.animemusicpiano.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is first looked up here; the title is blanked unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        // Reflect that we're not playing anything
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;
                    // Paused shows play and blinks the time to mark the held position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkingTime();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.pritafen.animemusicpiano.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // New stream meta data
                String text = intent.getStringExtra("com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and the current title is not no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Reflect that we're not playing anything
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pritafen.animemusicpiano.broadcast.ERROR".equals(action)) {
                // A broadcast without an error message leaves the title as it is.
                String error = intent.getStringExtra("com.pritafen.animemusicpiano.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls and reconciles
     * playlists: an empty service receives this screen's list, while a matching one replaces the
     * local list so both share one object. It then applies auto-play once, an explicit index
     * taking precedence over track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // ServiceBinder holds a reference to the service that get() returns; the cast requires
            // the bound service to be AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinkingTime();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache is pointed at audio_cache.dat and this screen's Radio250125_cache.dat
     * is merged into it; only then does the sync task start, reading the service through the
     * activity field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250125_cache.dat");
            // Bring the cache records in line with the files on disk and the player's state
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio250125.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

}
