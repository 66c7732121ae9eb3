/*
 * Checks that the ringtone service, given an asset track and a sound type, installs a copy of the
 * track as that type's default and reports the result twice: once by a local broadcast and once by
 * a toast. setUp builds the service and hooks a receiver that logs broadcast actions into a list.
 * setSound runs one request on the test thread and then drains the main looper, so those notices
 * have arrived before the assertions read them.
 */
package com.pritafen.animemusicpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name below is this prefix plus a suffix, so each string must match
     * the service's own exactly or the test fails.
     */
    private static final String PREFIX = "com.pritafen.animemusicpiano.SetRingtoneService.";

    private SetRingtoneService service;
    /**
     * Holds actions in the order they were delivered; JUnit makes a new test object for each test,
     * so every test starts with this list empty.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() {
        service = Robolectric.setupService(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches only if every category of the intent is in the filter, so this lets
        // broadcasts that carry the default category through, as well as broadcasts with no
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Piano One", "", PlayerType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Called directly, so the whole request runs on the test thread and is done before the
        // next line.
        service.onHandleIntent(intent);
        // Local broadcasts and toasts are posted to the main looper; without idling it, actions
        // and the latest toast would still be empty here.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        InputStream asset = service.getAssets().open("Audio463115/piano_01.mp3");
        int assetSize = asset.readAllBytes().length;
        asset.close();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] labels = {"ringtone", "notification sound", "alarm sound"};
        for (int i = 0; i < types.length; i++) {
            // Each type must start unset, so the value checked below can only come from this
            // pass's request.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, types[i]));
            setSound("Audio463115/piano_01.mp3", types[i]);

            Uri set = RingtoneManager.getActualDefaultRingtoneUri(service, types[i]);
            assertNotNull(set);
            assertTrue(set.toString().startsWith("content://media/"));
            InputStream copy = service.getContentResolver().openInputStream(set);
            // Equal length to the bundled asset shows the full file reached the stored copy.
            assertEquals(assetSize, copy.readAllBytes().length);
            copy.close();
            // Each request sends one broadcast, so pass i reads entry i; for i = 2 that is the
            // alarm request's RINGTONE_SET.
            assertEquals(PREFIX + "RINGTONE_SET", actions.get(i));
            assertEquals("Piano One is now your " + labels[i] + ".", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void missingFileEndsInError() {
        setSound("no_such_track.mp3", RingtoneManager.TYPE_ALARM);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
        assertEquals(1, actions.size());
        assertEquals(PREFIX + "ERROR", actions.get(0));
        assertEquals("Unable to set Piano One as your alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
