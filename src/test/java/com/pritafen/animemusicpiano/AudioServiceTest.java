/*
 * Drives AudioService directly under Robolectric. setUp builds the screen's playlist from its
 * resource arrays, binds to the service to reach its instance, and hands it the list. Each test
 * then feeds intents to onStartCommand through send and checks three things: the service's state,
 * its foreground notification, and the local broadcasts recorded in states and received. Every
 * MediaPlayer the service creates is collected in players, so complete can fire the newest one's
 * completion listener as if a track reached its end. The main looper is drained after every intent
 * or completion, because the broadcasts the assertions read are delivered there.
 */
package com.pritafen.animemusicpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Playback of a screen's playlist through AudioService, with the broadcasts the screens listen for. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Class name the playlist records as its owner; the notification's content intent is expected
     * to name this same class.
     */
    private static final String OWNER = "com.pritafen.animemusicpiano.Audio463115";
    /**
     * Expected to equal the uri of the playlist's item 2, since the IOException registered for
     * this data source only fires when a player is given that exact source.
     */
    private static final String REMOTE = "http://localhost:8724/files/Audio463115/piano_02.mp3";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the ShadowMediaPlayer create listener in creation order, so the last entry is the
     * player created most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Only the EXTRA_STATE values, in arrival order; for example one play from stopped gives
     * [Preparing, Playing].
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Every broadcast on the three actions, including the error broadcast, which tests read from
     * the end of the list.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As a device's decoder would: every source is a 3 s track that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Registered before the service is built, so no player it creates is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter();
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // that manager arrive.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.pritafen.animemusicpiano.broadcast." + name);
        }
        // Every category an intent carries must be in the filter, so this lets broadcasts marked
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // Broadcasts without a state, such as the now-playing text and errors, are kept
                // only in received.
                if (intent.hasExtra(AudioService.EXTRA_STATE)) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);

        // The screen's non-expandable list: two bundled assets and a remote file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withTracks(app, R.array.Audio463115_track_files,
                R.array.Audio463115_track_titles, R.array.Audio463115_track_descriptions, R.array.Audio463115_track_types);
        // id and owner are set on the builder before build so the built playlist carries both.
        builder.id = "Audio463115/playlist_0";
        builder.ownerName = OWNER;
        playlist = builder.build();
        // The service is only created, not started; intents reach it later through send, which
        // calls onStartCommand directly.
        controller = Robolectric.buildService(AudioService.class).create();
        // The binder's serviceRef leads back to the service instance, which the tests then use for
        // every call.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(AudioService.ACTION_START))).serviceRef.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void playPauseResumeAndTheNotification() {
        // Item 1 is expected to be a non-streaming track; its 3000 ms duration is what the media
        // info provider returns for any source.
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Piano 02", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        // The service is expected to write its state into the shared Playlist object as well as
        // keep it itself.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(!service.isStreaming() && service.hasTrack());

        // The notification opens the playing screen, marked as coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Playing the same index after a pause is expected to resume the existing player, so
        // players still holds exactly one entry.
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals(1, players.size());
        assertTrue(service.isPlaying());

        send(new Intent(service.getStopAction()));
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatAndShuffleActWhenTracksEndOrNextIsPressed() {
        // With ONE_TRACK, completing track 0 is expected to start track 0 again instead of moving
        // on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, prev from index 0 wraps to the last index, 2, which is the remote file,
        // so the service streams it.
        send(new Intent(service.getPrevAction()));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        // Completing the last track wraps back to index 0 under ALL_TRACKS.
        complete();
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, two nexts move 0 to 1 to 2; completing index 2 then stops instead of wrapping,
        // so the index stays 2.
        send(new Intent(service.getNextAction()));
        send(new Intent(service.getNextAction()));
        complete();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Under shuffle each next must land on an index other than the current one; five rounds
        // make an accidental repeat likely to show.
        for (int i = 0; i < 5; i++) {
            int before = playlist.getCurrentIndex();
            send(new Intent(service.getNextAction()));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void aTrackThatCannotBePlayedIsReportedAndStops() {
        // Registered before the play, so giving item 2's source to the player throws and the
        // service must handle the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no such file"));
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        assertTrue(service.isStopped());
        // The error broadcast is expected to be the last one received, carrying the track's title
        // in its message.
        Intent error = received.get(received.size() - 1);
        assertEquals("Unable to play Piano 02 (download)", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aPlayForAListTheServiceLacksLoadsItFirst() {
        // Clears the list so the play intent below names a playlist id the service does not hold.
        service.setPlaylist(null);
        Intent load = Audio463115_PlaylistManager.createLoadIntent(app, "Audio463115_playlist.json");
        // The load intent travels as a PendingIntent, which the service is expected to fire;
        // firing it shows up as the next started service.
        send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Static callback delivering the loaded list; the pending play of index 1 is then expected
        // to run once the looper is drained.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPlaylist() == playlist && service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    /**
     * Passes flags 0 and start id 1 to onStartCommand, then drains the main looper so queued
     * broadcasts and posted steps have run before the caller asserts.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the completion listener of the newest player, the one made for the current track, as
     * if it played to its end, then drains the looper.
     */
    private void complete() {
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
