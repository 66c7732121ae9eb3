/*
 * Runs each user-facing job of every player screen as a parameterized Robolectric test, one
 * instance per screen name, optionally filtered by the screen system property. setUp starts
 * station servers on ports 8724 to 8729 and registers binders for AudioService and
 * AudioCacheService. idle hands each intent the app starts to the matching controller in services,
 * created on first use, so bound and started instances are one object. Tests launch the screen,
 * drive it through views, menus and context-menu entries, and poll with waitFor, which repeats
 * idle until a condition holds or 20 s pass. Queries such as adapter, item and isPlaying read the
 * screen's adapter and the audio service directly.
 */
package com.pritafen.animemusicpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StationServer;

/**
 * Each job of the player screens, on every screen, with this test as the Android host: it hands started services
 * their intents, binds the audio and cache services, and a decoder stand-in tells the MediaPlayer each source's length.
 * Run some screens only with -Dscreen=NAME,NAME.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    private static final String PACKAGE = "com.pritafen.animemusicpiano";
    private static final String[] SCREENS = {"Audio463115", "Audio464191", "Radio250124", "Radio250125",
            "Radio250126", "Radio250127", "Radio250128", "Radio250129"};
    /**
     * Every source's length in ms for the media info provider; 60 s leaves room for the 30000 ms
     * seek to land inside the track.
     */
    private static final int TRACK_LENGTH = 60000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // A comma-separated list of screen names; an empty value runs every screen.
        String only = System.getProperty("screen", "");
        List<Object[]> screens = new ArrayList<>();
        for (String screen : SCREENS) {
            if (only.isEmpty() || java.util.Arrays.asList(only.split(",")).contains(screen)) {
                screens.add(new Object[]{screen});
            }
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, shared by binding and starting, so both reach the same
     * service instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Only the stations this instance started, stopped again in tearDown.
     */
    private final List<StationServer> stations = new ArrayList<>();
    /**
     * FilterComparison equality compares action, data, type, class and categories but not extras,
     * so a started intent matches the bound one it copies.
     */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Incremented before each delivery so every startCommand gets a new start id.
     */
    private int startId;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Ports this run cannot bind are left to whichever station already holds them.
        for (int port = 8724; port <= 8729; port++) {
            try {
                stations.add(StationServer.start(port));
            } catch (BindException alreadyServed) {
                // another test class's station is still up
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
        // Storage is reported mounted for the jobs that write files, such as downloads and
        // ringtones.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // START, PLAY and the cache service's intent all get a binder; PLAY is left out of
        // bindOnly, so a started PLAY intent is still delivered to the service.
        bindOnly.add(bindable(AudioService.class, "com.pritafen.animemusicpiano.audio.action.START"));
        bindable(AudioService.class, "com.pritafen.animemusicpiano.audio.action.PLAY");
        bindOnly.add(bindable(AudioCacheService.class, null));
    }

    /** The app's services and screen end with the test, so none of them broadcasts into the next one. */
    @After
    public void tearDown() {
        // A screen that is already destroyed is not driven through its lifecycle again.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        for (StationServer station : stations) {
            station.stop();
        }
    }

    // ---- the jobs ----

    @Test
    public void showsItsPlaylistAndAutoPlaysTheFirstTrack() {
        launch(new Intent());
        String[] types = array("_track_types");
        // Screens whose track types include "playlist" expand their list at launch and save it to
        // their playlist file.
        if (java.util.Arrays.asList(types).contains("playlist")) {
            assertTrue("expanded list saved", new File(app.getFilesDir(), screen + "_playlist.json").isFile());
            // A refresh must replace the adapter's items: item 0 becomes a different object and no
            // playlist entry is left.
            Object firstItem = adapter().getItem(0);
            activity.onOptionsItemSelected(menuItem(R.id.refresh));
            waitFor("the list expanded again", () -> adapter().getItem(0) != firstItem && !hasUnexpandedItem());
        } else {
            // The other screens show one row per title in their resources.
            assertEquals(array("_track_titles").length, adapter().getItemCount());
        }
        for (int i = 0; i < adapter().getItemCount(); i++) {
            assertEquals(item(i).title, rowTitle(i));
        }
        waitFor("auto-play of the first track", () -> isPlaying(0));
        // The title view shows the playing track, item 0.
        assertEquals(item(0).title, text(R.id.track_title));
    }

    @Test
    public void playsPausesStopsAndMovesBetweenTracks() {
        launch(new Intent());
        waitFor("auto-play", () -> isPlaying(0));
        row(1).performClick();
        waitFor("track 1 playing", () -> isPlaying(1));
        assertEquals(item(1).title, text(R.id.track_title));

        click(R.id.pause);
        // Pausing is read from the service, then the screen must swap pause for play.
        waitFor("paused", () -> audio().getPlaybackState() == AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Blinking is seen as the time view's visibility changing from the value read right after
        // pausing.
        int blinkBefore = view(R.id.time_current).getVisibility();
        waitFor("the time blinking while paused", () -> view(R.id.time_current).getVisibility() != blinkBefore);

        click(R.id.play);
        waitFor("playing again", () -> isPlaying(1));
        // Screens without a next button skip the prev and next steps.
        if (activity.findViewById(R.id.next) != null) {
            click(R.id.prev);
            waitFor("previous track", () -> isPlaying(0));
            click(R.id.next);
            waitFor("next track", () -> isPlaying(1));
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Live items cannot seek; the seek bar's listener is called as a drag would call it, with
        // fromUser true.
        if (seekBar != null && !item(1).type.isLive()) {
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
            waitFor("seek", () -> audio().getPosition() >= 30000);
            // 30 s shows as 0:30, so the text starts with 0:3 once the position has reached the
            // seek.
            waitFor("time shown", () -> text(R.id.time_current).startsWith("0:3"));
        }
        activity.onOptionsItemSelected(menuItem(R.id.stop));
        waitFor("stopped", () -> audio().getPlaybackState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void playbackSurvivesLeavingAndTheNotificationReturnsToTheScreen() {
        launch(new Intent());
        waitFor("auto-play", () -> isPlaying(0));
        // The notification exists only once playback has started, so it is read after auto-play.
        Notification notification = shadowOf(audio()).getLastForegroundNotification();
        assertNotNull(notification);
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PACKAGE + "." + screen, back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        click(R.id.pause);
        waitFor("paused", () -> audio().getPlaybackState() == AudioService.PlaybackState.Paused);

        // Destroying the screen must not stop the service; relaunching from the notification's
        // intent must show the paused track.
        controller.pause().stop().destroy();
        launch(back);
        waitFor("the paused track shown", () -> item(0).title.equals(text(R.id.track_title)));
        assertEquals(AudioService.PlaybackState.Paused, audio().getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesAreRememberedAcrossScreens() {
        launch(new Intent());
        waitFor("auto-play", () -> isPlaying(0));
        // Indexed by mode ordinal, so the ids must follow the order of RepeatMode's constants.
        int[] repeatItems = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            activity.onOptionsItemSelected(menuItem(repeatItems[mode.ordinal()]));
            assertEquals(mode, audio().getRepeatMode());
        }
        activity.onOptionsItemSelected(menuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        activity.onOptionsItemSelected(menuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());

        controller.pause().stop().destroy();
        launch(new Intent());
        MenuItem refresh = optionsMenu().findItem(R.id.refresh); // only an expandable list offers it
        if (refresh != null) {
            activity.onOptionsItemSelected(refresh);
            waitFor("the list expanded again", () -> !hasUnexpandedItem());
        }
        // The modes are kept by the service, so they survive the screen: ALL_TRACKS was the last
        // repeat picked and SHUFFLE the last shuffle.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        Menu menu = optionsMenu();
        boolean audioScreen = screen.startsWith("Audio");
        assertEquals(audioScreen, menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(audioScreen, menu.findItem(R.id.shuffle_mode_on).isChecked());
        if (!audioScreen) { // the radio screens check no entry; an audio screen shows the modes that they stored
            controller.pause().stop().destroy();
            // Only this screen's menu is read, so no wait for its playlist is needed.
            controller = Robolectric.buildActivity(Audio463115.class).setup();
            activity = controller.get();
            menu = optionsMenu();
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        }
    }

    @Test
    public void modeIndicatorsCycleThroughTheModes() {
        launch(new Intent());
        waitFor("auto-play", () -> isPlaying(0));
        // Each tap moves to the next mode; the expected sequences assume the service starts in
        // SEQUENTIAL and OFF.
        for (Playlist.ShuffleMode mode : new Playlist.ShuffleMode[]{Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL}) {
            tap(R.id.indicator_shuffle);
            assertEquals(mode, audio().getShuffleMode());
        }
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            tap(R.id.indicator_repeat);
            assertEquals(mode, audio().getRepeatMode());
        }
    }

    @Test
    public void sharesWhatIsPlaying() {
        launch(new Intent());
        waitFor("auto-play", () -> isPlaying(0));
        activity.onOptionsItemSelected(menuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text must start with the listening_to string filled in with the playing title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
                share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, item(0).title)));

        // Row 1's context-menu entry of group 4 is expected to start another share naming row 1's
        // title rather than the playing one.
        assertTrue(choose(4, 1));
        share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(1).title));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        launch(new Intent());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // Paired by index: the context-menu entry of groups[i] is expected to set the default
        // sound of types[i].
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int file = firstRow(false);
        int live = firstRow(true);
        AlertDialog menu = contextMenu(0);
        // Whether row 0's menu has a group 1 entry decides whether the screen offers these jobs at
        // all.
        boolean offered = entry(menu, 1) >= 0;
        menu.dismiss();
        if (!offered) {
            return; // the radio screens switch these entries off
        }
        if (file >= 0) {
            for (int i = 0; i < groups.length; i++) {
                // Read just before the choice, so the wait ends only once this type's default has
                // changed.
                Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                assertTrue(choose(groups[i], file));
                // Copied into a local so the lambda can capture it; types[i] would need i, which
                // the loop changes.
                int type = types[i];
                waitFor("default sound set", () -> {
                    Uri now = RingtoneManager.getActualDefaultRingtoneUri(app, type);
                    return now != null && !now.equals(before);
                });
            }
        }
        if (live >= 0) {
            // A live row cannot become a ringtone; the screen is expected to say so with a toast.
            assertTrue(choose(1, live));
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void showsTrackInfoForFilesAndStations() {
        launch(new Intent());
        int file = firstRow(false);
        int live = firstRow(true);
        if (file >= 0) {
            openTrackInfo(file);
            assertTrue(dialogText(R.id.title_text).startsWith(item(file).title));
            // A file row's info dialog is expected to show a non-empty artist.
            assertNotEquals("", dialogText(R.id.artist_text));
        }
        if (live >= 0) {
            openTrackInfo(live);
            String status = dialogText(R.id.shoutcast_text);
            // A live row shows the station's status, expected to read online while the station
            // server runs.
            assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        launch(new Intent());
        // The home item is added by hand, as the action bar would deliver it.
        MenuItem up = optionsMenu().add(0, android.R.id.home, 0, "Up");
        assertTrue(activity.onOptionsItemSelected(up));
        Intent parent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), parent.getComponent().getClassName());
        // Up must start the launcher screen and finish this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goToCurrentTrack() {
        launch(new Intent());
        // Selected straight after launch, the screen is expected to report that no track is
        // current.
        activity.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        idle();
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsDeletesAndPlaysACachedTrack() {
        launch(new Intent());
        int remote = -1;
        // The loop stops at the first downloadable row that is not live; other rows set remote
        // back to -1.
        for (int i = 0; i < adapter().getItemCount() && remote < 0; i++) {
            remote = item(i).isDownloadable() && !item(i).type.isLive() ? i : -1;
        }
        // Screens with no such row skip the job.
        if (remote < 0) {
            return;
        }
        String uri = item(remote).uri;
        // Group 4 aside, these entries are told apart only by their groups: 12 is expected to
        // download, 19 to delete the cached copy, 11 to download and then play it.
        assertTrue(choose(12, remote));
        waitFor("download", () -> cache().hasItem(uri) && cache().getItem(uri).downloaded);
        // The cache entry's file name is resolved to a path by the cache service.
        File cached = new File(cache().getFilePath(cache().getItem(uri).fileName));
        assertTrue(cached.isFile());

        assertTrue(choose(19, remote));
        waitFor("cached file deleted", () -> !cached.exists());

        // Copied into an effectively final local for the lambda.
        int row = remote;
        assertTrue(choose(11, remote));
        waitFor("download, then play the cached copy", () -> cached.isFile() && isPlaying(row) && !audio().isStreaming());
    }

    @Test
    public void aFreshLaunchLeavesThePlayingOrPausedTrackAlone() {
        launch(new Intent());
        waitFor("auto-play", () -> isPlaying(0));
        row(1).performClick();
        waitFor("track 1 playing", () -> isPlaying(1));
        // The first round relaunches while playing, the second after pausing; neither relaunch may
        // change the state or the current track.
        for (AudioService.PlaybackState state : new AudioService.PlaybackState[]{AudioService.PlaybackState.Playing,
                AudioService.PlaybackState.Paused}) {
            if (state == AudioService.PlaybackState.Paused) {
                click(R.id.pause);
                waitFor("paused", () -> audio().getPlaybackState() == AudioService.PlaybackState.Paused);
            }
            controller.pause().stop().destroy();
            launch(new Intent());
            waitFor("track 1 shown", () -> item(1).title.equals(text(R.id.track_title)));
            // One more idle after the title shows, so any late start the new screen sends has run
            // before the state is checked.
            idle();
            assertEquals(state, audio().getPlaybackState());
            assertTrue("track 1 still current", AudioItem.areSame(audio().getCurrentItem(), item(1)));
        }
    }

    @Test
    public void theTimeStopsBlinkingWhileTheScreenIsStoppedAndBlinksAgainOnReturn() {
        launch(new Intent());
        waitFor("auto-play", () -> isPlaying(0));
        click(R.id.pause);
        int blinkBefore = view(R.id.time_current).getVisibility();
        waitFor("the time blinking while paused", () -> view(R.id.time_current).getVisibility() != blinkBefore);
        controller.pause().stop();
        // 25 idles of 50 ms each run 1.25 s of looper time, and the visibility must not change in
        // any of them.
        int stopped = view(R.id.time_current).getVisibility();
        for (int i = 0; i < 25; i++) {
            idle();
            assertEquals("the time blinks on a stopped screen", stopped, view(R.id.time_current).getVisibility());
        }
        // restart then resume returns the screen to the foreground, where blinking must start
        // again.
        controller.restart().resume();
        waitFor("the time blinking again", () -> view(R.id.time_current).getVisibility() != stopped);
    }

    // ---- the host ----

    private Intent.FilterComparison bindable(Class<? extends Service> serviceClass, String action) {
        Service service = service(serviceClass).get();
        // An explicit intent for the class, with the given action, which may be null.
        Intent intent = new Intent(action, null, app, serviceClass);
        // Robolectric answers any bindService call whose intent equals this one with the service's
        // binder and component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return new Intent.FilterComparison(intent);
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> serviceClass) {
        // computeIfAbsent creates each service once; the cast is unchecked because the map's
        // values are wildcarded.
        return (ServiceController<T>) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create());
    }

    /**
     * Hands each started service its intent, as Android would, and lets the main thread run 50 ms. Robolectric lists
     * bound intents as started too: those that are only ever bound are not started.
     */
    private void idle() {
        Intent intent;
        // Drains every intent the app has started so far, including those started while earlier
        // ones ran.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                // The service class comes from the intent's component, which is set on every
                // intent these tests handle.
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // withIntent sets the intent the controller delivers; startCommand passes flags 0
                // and the next start id.
                service(c).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // idleFor advances the looper's clock by 50 ms, running the delayed tasks that fall due in
        // that window, such as the blinking timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void waitFor(String what, BooleanSupplier done) {
        // A limit of 20 s of real time, not looper time, since stations and downloads run on other
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message names the screen, the service's state and the shown title to show
                // where the job stalled.
                fail("timed out waiting for " + what + " on " + screen + "; the service is "
                        + audio().getPlaybackState() + " and the title shows '" + text(R.id.track_title) + "'");
            }
            idle();
            try {
                // Sleeping 5 ms gives other threads, such as the station servers, time to answer
                // between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void launch(Intent intent) {
        // The class is set on the caller's intent, so a notification's intent keeps its extras
        // when it opens the screen.
        intent.setClassName(app, PACKAGE + "." + screen);
        try {
            // setup drives the new activity through create, start and resume.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = controller.get();
        // The screen is ready once its adapter has at least two rows, none of them an unexpanded
        // playlist, and row 0 has a view.
        waitFor("the playlist", () -> adapter() != null && adapter().getItemCount() >= 2 && !hasUnexpandedItem()
                && row(0) != null);
    }

    // ---- what the screen shows ----

    private AudioService audio() {
        return service(AudioService.class).get();
    }

    private AudioCacheService cache() {
        return service(AudioCacheService.class).get();
    }

    private boolean isPlaying(int row) {
        // True only while playing and with the service's current item the same as the row's item.
        return audio().getPlaybackState() == AudioService.PlaybackState.Playing
                && AudioItem.areSame(audio().getCurrentItem(), item(row));
    }

    private String[] array(String suffix) {
        // Looks up the screen's array resource by name, for example screen plus "_track_types"; a
        // missing name gives id 0, on which getStringArray throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + suffix, "array", PACKAGE));
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem item(int row) {
        return (AudioItem) adapter().getItem(row);
    }

    private boolean hasUnexpandedItem() {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // A PLAYLIST-type item is one the screen has not expanded yet.
            if (item(i).type == PlayerType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The first row that is a live stream, or a file (asset or remote); -1 if there is none. */
    private int firstRow(boolean live) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (item(i).type.isLive() == live) {
                return i;
            }
        }
        return -1;
    }

    /** The row's view, scrolled into sight as a user would. */
    private View row(int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // After scrolling, an explicit measure and layout at the current size makes the
        // RecyclerView bind a holder for that position.
        recycler.scrollToPosition(row);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(row);
        // null while the row has no bound holder, which launch's wait checks for row 0.
        return holder == null ? null : holder.itemView;
    }

    private String rowTitle(int row) {
        return ((TextView) row(row).findViewById(R.id.item_title)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Taps the control; the radio screens show no mode indicators, so their click handler gets one of that id. */
    private void tap(int id) {
        View control = view(id);
        if (control == null) {
            // A view carrying the id is built and passed to the activity's click handler; the cast
            // needs the activity to be a View.OnClickListener.
            control = new View(activity);
            control.setId(id);
            ((View.OnClickListener) activity).onClick(control);
        } else {
            control.performClick();
        }
        // Drains started intents and the looper so the mode change has reached the service before
        // the caller checks it.
        idle();
    }

    private Menu optionsMenu() {
        // A new menu on each call, so the items reflect the activity's state as prepared right
        // now.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private MenuItem menuItem(int id) {
        MenuItem item = optionsMenu().findItem(id);
        // The failure message names the missing entry by its resource name.
        assertNotNull("menu item " + app.getResources().getResourceEntryName(id), item);
        return item;
    }

    /** Long-presses the row, as a user would, and gives the context menu that opens. */
    private AlertDialog contextMenu(int row) {
        // The long press opens the context menu as a dialog, which becomes the latest dialog once
        // the looper has run.
        row(row).performLongClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int entry(AlertDialog menu, int group) {
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each entry of the menu's list is a MenuItem; the first whose group id matches is
            // taken.
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the row's context-menu entry of the group; false if the menu has none. */
    private boolean choose(int group, int row) {
        AlertDialog menu = contextMenu(row);
        int entry = entry(menu, group);
        if (entry < 0) {
            menu.dismiss();
            return false;
        }
        // The list view's child at the entry's position is passed as the clicked view, then idle
        // lets the choice take effect.
        menu.getListView().performItemClick(menu.getListView().getChildAt(entry), entry, entry);
        idle();
        return true;
    }

    private void openTrackInfo(int row) {
        // Android prepares a managed dialog on every show, Robolectric only when it creates it.
        activity.removeDialog(2);
        // The entry of group 6 is expected to open the track info dialog for the row.
        assertTrue(choose(6, row));
        waitFor("the track info dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog counts as open only once it shows and its title view exists.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
    }

    private String dialogText(int id) {
        // Reads from the most recent dialog, the one openTrackInfo waited for.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
