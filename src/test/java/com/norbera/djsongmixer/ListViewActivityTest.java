/*
 * Checks the song list round trip from deck B. The mixer's load button starts ListViewActivity for
 * a result, and the list reads rows from a provider registered under the media authority. The
 * chosen path comes back through receiveResult. The tests then check which MediaPlayer sits in the
 * deck array, along with its data source, looping and playing state. They also check that
 * childActivityOpen clears after a pick or after back.
 */
package com.norbera.djsongmixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    /** The device's music library: two songs, in title order. */
    public static class MusicLibrary extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The columns match MediaStore's _ID, TITLE and DATA. The query ignores projection,
            // selection and sort, so these rows come out in this order.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "_data"});
            cursor.addRow(new Object[]{1, "Morning Groove", "/sdcard/Music/groove.mp3"});
            cursor.addRow(new Object[]{2, "Night Drive", "/sdcard/Music/drive.mp3"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    DjMixerActivity mixer;
    MediaPlayer deckA;
    MediaPlayer deckB;
    Intent request;

    @Before
    public void openTheListFromDeckB() {
        DjMixerActivityTest.mediaOnDevice();
        // "media" is MediaStore's authority, so the list's EXTERNAL_CONTENT_URI query reaches
        // MusicLibrary.
        Robolectric.setupContentProvider(MusicLibrary.class, "media");
        mixer = Robolectric.buildActivity(DjMixerActivity.class).setup().get();
        // Both players are kept so that later asserts can check by identity which object each deck
        // holds.
        deckA = DjMixerActivity.deckPlayers[0];
        deckB = DjMixerActivity.deckPlayers[1];
        DjMixerActivityTest.touch(mixer.findViewById(R.id.iv_loadB));
        // This is the intent the mixer started; the list is built from it, and results are
        // delivered against it.
        request = shadowOf(mixer).getNextStartedActivityForResult().intent;
    }

    Intent pickSecondSong() {
        ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class, request).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.lv_songs);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Morning Groove", ((TextView) listView.getAdapter().getView(0, null, listView)).getText().toString());
        assertEquals("Night Drive", ((TextView) listView.getAdapter().getView(1, null, listView)).getText().toString());
        // This picks position 1, id 2, which is "Night Drive" with path /sdcard/Music/drive.mp3.
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 2);
        // Finishing with RESULT_OK shows that the touch ended the list with a pick.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        return shadowOf(list).getResultIntent();
    }

    @Test
    public void aPickedSongGoesOnTheDeckThatAskedAndPlaysIfItPlayedBefore() {
        assertEquals(ListViewActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(mixer).receiveResult(request, Activity.RESULT_OK, pickSecondSong());

        MediaPlayer loaded = DjMixerActivity.deckPlayers[1];
        // The deck's player must read the returned url as its data source.
        assertEquals(DataSource.toDataSource("/sdcard/Music/drive.mp3"), ((ShadowMediaPlayer) Shadow.extract(loaded)).getDataSource());
        assertTrue(loaded.isLooping());
        // Deck B was stopped before the pick, so the new track stays stopped, and deck A's player
        // is the same object as before.
        assertFalse(loaded.isPlaying());
        assertSame(deckA, DjMixerActivity.deckPlayers[0]);
        assertFalse(mixer.childActivityOpen);

        // Play B and then reload. Because B was playing when the list opened, the picked song must
        // play.
        DjMixerActivityTest.touch(mixer.findViewById(R.id.iv_playB));
        DjMixerActivityTest.touch(mixer.findViewById(R.id.iv_loadB));
        request = shadowOf(mixer).getNextStartedActivityForResult().intent;
        shadowOf(mixer).receiveResult(request, Activity.RESULT_OK, pickSecondSong());
        assertTrue(DjMixerActivity.deckPlayers[1].isPlaying());
    }

    @Test
    public void aSongThatCannotBeOpenedOrNoUrlKeepsTheDecksTrack() {
        // As on a device: a path that cannot be opened fails, and so does a call in the wrong state.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/gone.mp3"), new IOException("gone"));
        // The listener applies to every player created after this line.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        shadowOf(mixer).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("url", "/sdcard/Music/gone.mp3"));
        assertSame(deckB, DjMixerActivity.deckPlayers[1]);
        // This result carries no "url" extra at all.
        shadowOf(mixer).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertSame(deckB, DjMixerActivity.deckPlayers[1]);
        DjMixerActivityTest.touch(mixer.findViewById(R.id.iv_playB));
        // After both failed results, deck B's original player still works.
        assertTrue(deckB.isPlaying());
    }

    @Test
    public void backWithoutAPickKeepsTheDecksTrack() {
        // Back gives RESULT_CANCELED with no data intent.
        shadowOf(mixer).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertSame(deckB, DjMixerActivity.deckPlayers[1]);
        assertFalse(mixer.childActivityOpen);
    }
}
