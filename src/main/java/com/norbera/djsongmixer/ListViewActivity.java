/*
 * Queries the device's music rows (id, title, file path), shows their titles in a list, and
 * answers a touch with that row's path. The cursor is read by both the adapter and the click
 * handler, so it stays open while the activity lives and is closed only in onDestroy.
 */
package com.norbera.djsongmixer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The song list: the device's music by title. Touching a song returns its file path under the
 * extra "url" to the deck that asked; back returns nothing and the deck keeps its track.
 */
public class ListViewActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Shared by the adapter and onItemClick. It is null only if the query returned none.
     */
    Cursor songCursor;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_list_view);
        // Only rows with IS_MUSIC non-zero are listed, sorted by title, so the list position is
        // the cursor row.
        this.songCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        ListView listView = findViewById(R.id.lv_songs);
        // CursorAdapter needs an "_id" column, which is why _ID is queried although only TITLE is
        // shown.
        listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, this.songCursor,
                new String[]{MediaStore.Audio.Media.TITLE}, new int[]{android.R.id.text1}, 0));
        listView.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions map one to one onto cursor rows, so moving there puts the touched song's DATA
        // under the cursor.
        this.songCursor.moveToPosition(position);
        Intent intent = new Intent();
        intent.putExtra("url", this.songCursor.getString(this.songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void onDestroy() {
        // ContentResolver.query may return null, and this check covers that case.
        if (this.songCursor != null) {
            this.songCursor.close();
        }
        super.onDestroy();
    }
}
