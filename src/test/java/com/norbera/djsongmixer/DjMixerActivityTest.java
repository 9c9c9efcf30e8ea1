/*
 * Drives DjMixerActivity under Robolectric and checks its decks, pads and volumes through the
 * views and static player arrays it exposes. Each test starts from a freshly set-up mixer whose
 * media sources all report a minute of sound. A test acts through touch events, seek bar progress
 * or lifecycle calls. It then reads back player state, icon resource ids and recorded sound pool
 * calls. Each touch runs the main looper afterwards, so any work it posted is done before the
 * asserts.
 */
package com.norbera.djsongmixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DjMixerActivityTest.RateSoundPool.class)
public class DjMixerActivityTest {

    /** SoundPool.setRate is native; this records the last call. */
    @Implements(SoundPool.class)
    public static class RateSoundPool extends ShadowSoundPool {
        /**
         * Both stay 0 until setRate is first called, and each call overwrites them.
         */
        int rateStreamId;
        float rate;

        @Implementation
        protected void setRate(int streamId, float rate) {
            this.rateStreamId = streamId;
            this.rate = rate;
        }
    }

    /**
     * The controller is kept so that tests can pause and resume the same activity.
     */
    ActivityController<DjMixerActivity> controller;
    DjMixerActivity activity;

    @Before
    public void startMixer() {
        // This must come before setup, because the loop players already report the provider's
        // duration right after it.
        mediaOnDevice();
        controller = Robolectric.buildActivity(DjMixerActivity.class).setup();
        activity = controller.get();
    }

    /** The device's decoders are not here: every source holds a minute of sound. */
    static void mediaOnDevice() {
        // Every data source maps to 60000 ms of sound with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static void touch(View view) {
        // Only an ACTION_DOWN at (0, 0) is sent, with no ACTION_UP. Whatever a test expects from a
        // touch must therefore happen on the down alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int id) {
        touch(activity.findViewById(id));
    }

    int icon(int id) {
        // This is the resource id the drawable was created from, compared with R.drawable values
        // such as s_play and s_pause.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static float volume(MediaPlayer player) {
        // Only the left channel is read; every expected volume in these tests is compared with it
        // alone.
        return ((ShadowMediaPlayer) Shadow.extract(player)).getLeftVolume();
    }

    static void at(MediaPlayer player, int position) {
        ((ShadowMediaPlayer) Shadow.extract(player)).setCurrentPosition(position);
    }

    @Test
    public void startPreparesPlayersAndVolumesAndHidesTheAdOverlayAfterTheAdError() {
        for (MediaPlayer player : DjMixerActivity.deckPlayers) {
            assertFalse(player.isPlaying());
            assertTrue(player.isLooping());
        }
        for (MediaPlayer player : DjMixerActivity.loopPlayers) {
            assertEquals(60000, player.getDuration());
        }
        assertEquals(15, activity.maxVolume);
        assertEquals(0.4f, volume(DjMixerActivity.deckPlayers[0]), 0.001f);
        // Deck B's level of 2 out of maxVolume 15, at the crossfader's starting half share, gives
        // 2/15 × 0.5 ≈ 0.067.
        assertEquals(2f / 15 * 0.5f, volume(DjMixerActivity.deckPlayers[1]), 0.001f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_eqA).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_eqB).getVisibility());

        View overlay = activity.findViewById(R.id.ll_Ad_Progress);
        // The two idles bracket the moment the overlay goes: it is still shown at 1900 ms and gone
        // by 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void playTogglesDeckIconAndRecord() {
        touch(R.id.iv_playB);
        assertTrue(DjMixerActivity.deckPlayers[1].isPlaying());
        assertFalse(DjMixerActivity.deckPlayers[0].isPlaying());
        assertEquals(R.drawable.s_pause, icon(R.id.iv_playB));
        // While deck B plays, its record image carries rotateAnimB.
        assertEquals(activity.rotateAnimB, activity.recordImageB.getAnimation());

        touch(R.id.iv_playB);
        assertFalse(DjMixerActivity.deckPlayers[1].isPlaying());
        assertEquals(R.drawable.s_play, icon(R.id.iv_playB));
    }

    @Test
    public void stopPausesAndRewindsAPlayingDeck() {
        touch(R.id.iv_playA);
        // Moving the position to 7000 ms makes the rewind to 0 visible.
        at(DjMixerActivity.deckPlayers[0], 7000);
        touch(R.id.iv_stopA);
        assertFalse(DjMixerActivity.deckPlayers[0].isPlaying());
        assertEquals(0, DjMixerActivity.deckPlayers[0].getCurrentPosition());
        assertEquals(R.drawable.s_play, icon(R.id.iv_playA));
    }

    @Test
    public void crossfaderAndLevelBarsSetDeckVolumesAndStartNoStoppedDeck() {
        touch(R.id.iv_playA);
        // At the crossfader's half share, level 15 of 15 gives deck B 0.5, and level 9 gives deck
        // A 9/15 × 0.5 = 0.3.
        activity.levelBarB.setProgress(15);
        assertEquals(0.5f, volume(DjMixerActivity.deckPlayers[1]), 0.001f);
        activity.levelBarA.setProgress(9);
        assertEquals(0.3f, volume(DjMixerActivity.deckPlayers[0]), 0.001f);

        // Progress 25 shifts the shares to 0.75 for A and 0.25 for B. Deck A then gets 9/15 × 0.75
        // = 0.45 and deck B gets 15/15 × 0.25 = 0.25.
        activity.abVolumeBar.setProgress(25);
        assertEquals(9f / 15 * 0.75f, volume(DjMixerActivity.deckPlayers[0]), 0.001f);
        assertEquals(0.25f, volume(DjMixerActivity.deckPlayers[1]), 0.001f);
        // Changing volumes must neither start stopped deck B nor stop playing deck A.
        assertTrue(DjMixerActivity.deckPlayers[0].isPlaying());
        assertFalse(DjMixerActivity.deckPlayers[1].isPlaying());
        assertEquals(R.drawable.s_play, icon(R.id.iv_playB));
    }

    @Test
    public void effectPadWrapsBothWaysAndPlaysAtThePitchBarsRate() {
        // The first left touch wraps to "Yeah", and the next right touch wraps back to "Air Horn".
        touch(R.id.iv_fx_left);
        assertEquals("Yeah", activity.fxButton.getText().toString());
        touch(R.id.iv_fx_right);
        assertEquals("Air Horn", activity.fxButton.getText().toString());
        touch(R.id.iv_fx_right);
        assertEquals("Siren", activity.fxButton.getText().toString());

        // The pitch is set before the pad plays: the playback of R.raw.fx2, the "Siren" pad, must
        // carry rate 0.51 at progress 25.
        activity.pitchBar.setProgress(25);
        touch(R.id.btn_fx);
        ShadowSoundPool.Playback playback = shadowOf(activity.fxSoundPool).getResourcePlaybacks(R.raw.fx2).get(0);
        assertEquals(0.51f, playback.rate, 0.001f);

        // Moving the pitch bar while the effect sounds must retune that same stream, so the shadow
        // sees setRate on fxStreamId with 2.0 at progress 100.
        activity.pitchBar.setProgress(100);
        RateSoundPool pool = Shadow.extract(activity.fxSoundPool);
        assertEquals(activity.fxStreamId, pool.rateStreamId);
        assertEquals(2.0f, pool.rate, 0.001f);
    }

    @Test
    public void loopPadStartsAndStopsItsLoop() {
        touch(R.id.iv_loop4);
        assertTrue(DjMixerActivity.loopPlayers[3].isPlaying());
        assertEquals(R.drawable.btn_loop_on, icon(R.id.iv_loop4));
        // Moving the loop to 5000 ms makes the rewind on stop visible.
        at(DjMixerActivity.loopPlayers[3], 5000);

        touch(R.id.iv_loop4);
        assertFalse(DjMixerActivity.loopPlayers[3].isPlaying());
        assertEquals(0, DjMixerActivity.loopPlayers[3].getCurrentPosition());
        assertEquals(R.drawable.btn_loop_off, icon(R.id.iv_loop4));
    }

    @Test
    public void syncRestartsPlayingDecksAndLoopsFromTheStart() {
        touch(R.id.iv_playB);
        touch(R.id.iv_loop2);
        at(DjMixerActivity.deckPlayers[1], 4000);
        at(DjMixerActivity.loopPlayers[1], 3000);
        // Deck A stays stopped at 2000 ms and must be left there. Only players that play restart
        // from 0.
        at(DjMixerActivity.deckPlayers[0], 2000);

        touch(R.id.btn_sync);
        assertTrue(DjMixerActivity.deckPlayers[1].isPlaying());
        assertTrue(DjMixerActivity.loopPlayers[1].isPlaying());
        assertEquals(0, DjMixerActivity.deckPlayers[1].getCurrentPosition());
        assertEquals(0, DjMixerActivity.loopPlayers[1].getCurrentPosition());
        assertFalse(DjMixerActivity.deckPlayers[0].isPlaying());
        assertEquals(2000, DjMixerActivity.deckPlayers[0].getCurrentPosition());
    }

    @Test
    public void scratchPlaysOnlyWhileTheDeckPlays() {
        // Touching record A before deck A plays must not scratch; once deck A plays, only pool A
        // sounds.
        touch(R.id.iv_record1);
        assertFalse(shadowOf(activity.scratchPoolA).wasResourcePlayed(R.raw.scratch3));
        touch(R.id.iv_playA);
        touch(R.id.iv_record1);
        assertTrue(shadowOf(activity.scratchPoolA).wasResourcePlayed(R.raw.scratch3));
        assertFalse(shadowOf(activity.scratchPoolB).wasResourcePlayed(R.raw.scratch4));
    }

    @Test
    public void leavingPausesWhatPlaysAndComingBackRestartsIt() {
        touch(R.id.iv_playA);
        touch(R.id.iv_loop6);
        // Pause stops both players, and resume restarts only those that played, so deck B stays
        // stopped.
        controller.pause();
        assertFalse(DjMixerActivity.deckPlayers[0].isPlaying());
        assertFalse(DjMixerActivity.loopPlayers[5].isPlaying());
        controller.resume();
        assertTrue(DjMixerActivity.deckPlayers[0].isPlaying());
        assertTrue(DjMixerActivity.loopPlayers[5].isPlaying());
        assertFalse(DjMixerActivity.deckPlayers[1].isPlaying());

        // Under the song list the music plays on.
        touch(R.id.iv_loadA);
        controller.pause();
        assertTrue(DjMixerActivity.deckPlayers[0].isPlaying());
        assertTrue(DjMixerActivity.loopPlayers[5].isPlaying());
    }

    @Test
    public void lineAndClearButtonsReachTheirHandlers() {
        // performClick returns true only when a click listener is set. Each assert therefore
        // checks that children 1 and 2 of the sync button's row have handlers.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.btn_sync).getParent();
        assertTrue(row.getChildAt(1).performClick());
        assertTrue(row.getChildAt(2).performClick());
    }
}
