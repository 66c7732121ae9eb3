/*
 * Shows the titles array as a list and, on a tap, starts the activity whose class name is the
 * package name, a dot and the screens entry at the same position, so the two arrays must line up
 * index by index.
 */
package com.pritafen.animemusicpiano;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher ("activity 000", the parent of every screen): lists the eight screens and opens the one tapped. */
public class Activity000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, getPackageName() + "." + screens[position])));
        setContentView(list);
    }
}
