/*
 * Starts the launcher screen under Robolectric, checks its list of eight entries and that tapping
 * one starts the matching screen.
 */
package com.pritafen.animemusicpiano;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsTheEightScreensAndOpensTheOneTapped() {
        Activity000 activity = Robolectric.setupActivity(Activity000.class);
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Anime Radio Four", list.getAdapter().getItem(5));
        // A click at position 5 with id 5 and no row view is enough to reach the item click
        // handler.
        list.performItemClick(null, 5, 5);
        // Robolectric records the started activity instead of opening it.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pritafen.animemusicpiano.Radio250127", started.getComponent().getClassName());
    }
}
