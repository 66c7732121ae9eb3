package com.pritafen.animemusicpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    public static class Host extends AppCompatActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        RecyclerView recycler;
        int clicked = -1;
        int menuPosition = -1;
        ContextMenu menu;
        MenuItem selected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            setContentView(recycler);
            Playlist playlist = new Playlist.PlaylistBuilder("Test/playlist", "Test")
                    .addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"First", "Second"},
                            new String[] {"one", "two"}, new String[] {"asset", "asset"})
                    .build();
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250124));
        }

        @Override
        public void onItemClick(int position) {
            clicked = position;
        }

        @Override
        public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            this.menu = menu;
            menuPosition = position;
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            selected = item;
            return true;
        }
    }

    @Test
    public void rowsShowTitlesAndTapAndLongPressReachTheScreen() {
        Host host = Robolectric.setupActivity(Host.class);
        host.recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        host.recycler.layout(0, 0, 480, 800);
        View second = host.recycler.getChildAt(1);
        assertEquals("Second", ((TextView) second.findViewById(R.id.item_title)).getText().toString());
        assertEquals("two", ((TextView) second.findViewById(R.id.item_description)).getText().toString());

        second.performClick();
        assertEquals(1, host.clicked);

        assertTrue(second.performLongClick());
        assertEquals(1, host.menuPosition);
        host.menu.performIdentifierAction(1, 0);
        assertEquals(4, host.selected.getGroupId());
        assertEquals(1, host.selected.getItemId());
    }
}
