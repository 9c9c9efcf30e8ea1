/*
 * Runs a two-deck DJ mixer screen: two looping deck MediaPlayers, six loop MediaPlayers, three
 * SoundPools for scratch and FX one-shots, and seek bars for the crossfader, per-deck level and FX
 * pitch. onCreate sets up the window and ads, then initAudioAndViews builds every player and
 * routes all touches and seek-bar changes back to this activity, where onTouch and
 * onProgressChanged dispatch by view id. A deck's volume is its level bar divided by maxVolume,
 * times its crossfader share. The player arrays are static, and onPause/onResume pause and restart
 * them through flags unless a song list or equalizer screen is open. openSongList records
 * pendingDeck so that onActivityResult knows which deck receives the chosen song.
 */
package com.norbera.djsongmixer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.IOException;
import java.util.Arrays;

public class DjMixerActivity extends Activity
        implements SoundPool.OnLoadCompleteListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so every instance of this activity shares one set, which initAudioAndViews releases
     * and recreates; index i pairs with loopResIds[i], loopViewIds[i] and loopImages[i].
     */
    static MediaPlayer[] loopPlayers = new MediaPlayer[6];
    /**
     * Set by onPause for each loop it actually paused, then read and cleared by onResume, so only
     * loops that were playing restart.
     */
    static boolean[] loopPausedFlags = new boolean[6];

    /**
     * Deck 0 is side A and deck 1 is side B everywhere; the index also picks the crossfader share,
     * (1 - crossfade) for deck 0 and crossfade for deck 1.
     */
    static MediaPlayer[] deckPlayers = new MediaPlayer[2];
    /**
     * Same pause and resume bookkeeping as loopPausedFlags, for the two decks.
     */
    static boolean[] deckPausedFlags = new boolean[2];

    /**
     * Created from fxResIds[0] in initAudioAndViews and released in releaseAllPlayers; the FX
     * button itself plays through fxSoundPool.
     */
    MediaPlayer fxPlayer;

    /**
     * Posted to handler with a 2000 ms delay on every onResume.
     */
    Runnable tickTask = new ActivityRunnable(this);

    SeekBar abVolumeBar;
    SeekBar levelBarA;
    SeekBar levelBarB;
    SeekBar pitchBar;
    /**
     * Sample id of the currently selected FX in fxSoundPool; replaced each time the FX arrows load
     * a new sample.
     */
    int fxSoundId;
    /**
     * Stream id returned by the last FX play; the pitch bar and the FX arrows change this stream's
     * rate.
     */
    int fxStreamId;
    ImageView loadButtonA;
    ImageView loadButtonB;

    SoundPool scratchPoolA;
    SoundPool scratchPoolB;
    SoundPool fxSoundPool;
    ImageView playButtonA;
    ImageView playButtonB;
    ImageView stopButtonA;
    ImageView stopButtonB;
    ImageView recordImageA;
    ImageView recordImageB;
    Button fxButton;
    ImageView syncButton;
    ImageView fxLeftButton;
    ImageView fxRightButton;
    /**
     * Sample id in scratchPoolA, played when record A is touched while deck 0 is playing.
     */
    int scratchSoundA;

    private Equalizer equalizer;
    AudioManager audioManager;
    Animation rotateAnimA;
    Animation rotateAnimB;
    String[] musicNames;
    String[] fxNames;
    int levelRange;
    /**
     * Highest STREAM_MUSIC index of the device; the level bars run from 0 to this value, so level
     * / maxVolume always lies between 0 and 1.
     */
    int maxVolume;
    /**
     * Band count reported for deck 0's session; any value other than 5 hides both equalizer
     * buttons.
     */
    int bandCount;
    int scratchSoundB;
    LinearLayout backLayout;

    /**
     * Default track for each deck, indexed by deck number.
     */
    int[] recordSoundIds = {
            R.raw.record1_beat, R.raw.record2_beat
    };

    /**
     * Order must match loopViewIds, since loop button i starts loopPlayers[i], built from
     * loopResIds[i].
     */
    final int[] loopResIds = {
            R.raw.loop10, R.raw.loop11, R.raw.loop12,
            R.raw.loop7, R.raw.loop8, R.raw.loop9
    };
    ImageView[] recordImages = new ImageView[2];
    final int[] recordViewIds = {
            R.id.iv_record1, R.id.iv_record2
    };

    int fxIndex = 0;

    int[] deckFlags = {0, 0};
    /**
     * Indexed by fxIndex, which onTouch wraps over fxNames.length, so fx_array must hold no more
     * entries than this array.
     */
    final int[] fxResIds = {
            R.raw.fx1, R.raw.fx2, R.raw.fx3, R.raw.fx4,
            R.raw.fx5, R.raw.fx6, R.raw.fx7, R.raw.fx8,
            R.raw.fx9, R.raw.fx10, R.raw.fx11, R.raw.fx12,
            R.raw.fx13, R.raw.fx14
    };
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private InterstitialAd facebookAd;
    private RelativeLayout adProgressLayout;
    /**
     * Prepended to the "audioSessionId" extra key that eqA and eqB send to the equalizer screen.
     */
    public static String extraKeyPrefix = null;

    /**
     * True while the song list or equalizer screen is in front, so onPause leaves the music
     * playing underneath; onActivityResult clears it.
     */
    boolean childActivityOpen = false;
    Handler handler = new Handler();
    /**
     * Deck, 0 or 1, that the next song result replaces; set by openSongList.
     */
    int pendingDeck = 0;
    ImageView[] loopImages = new ImageView[6];
    final int[] loopViewIds = {
            R.id.iv_loop1, R.id.iv_loop2, R.id.iv_loop3,
            R.id.iv_loop4, R.id.iv_loop5, R.id.iv_loop6
    };

    /**
     * Holds the activity it was built with; its run body is empty.
     */
    class ActivityRunnable
            implements Runnable {
        final DjMixerActivity activity;

        ActivityRunnable(DjMixerActivity activity) {
            this.activity = activity;
        }

        public void run() {
        }
    }

    /**
     * Builds a wide blue fill paint with alpha 88 of 255 and a thin white stroke paint with alpha
     * 188, and passes both to a new Line together with true.
     */
    private void initPaints(int i) {
        Paint lineFillPaint = new Paint();
        lineFillPaint.setStrokeWidth(5.0f);
        lineFillPaint.setAntiAlias(true);
        lineFillPaint.setColor(Color.argb(88, 0, 128, 255));
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(0.1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(188, 255, 255, 255));
        new Line(lineFillPaint, linePaint, true);
    }


    /**
     * level is a level-bar value from 0 to maxVolume. Deck 0 is scaled by (1 - crossfader) and
     * deck 1 by the crossfader, where the crossfader is abVolumeBar / 100. With maxVolume 15,
     * level 12 and crossfader 25: deck 0 gets 12 * 0.75 / 15 = 0.6, deck 1 gets 12 * 0.25 / 15 =
     * 0.2.
     */
    private void updateDeckVolume(int level, int deck) {
        float crossfade = this.abVolumeBar.getProgress() / 100.0f;
        // A playing deck is paused, given its new volume and restarted; a stopped deck only stores
        // the volume, which the next start then uses.
        if (deckPlayers[deck].isPlaying()) {
            deckPlayers[deck].pause();
            switch (deck) {
                case 0:
                    deckPlayers[deck].setVolume(level * (1.0f - crossfade) / this.maxVolume, level * (1.0f - crossfade) / this.maxVolume);
                    break;
                case 1:
                    deckPlayers[deck].setVolume(level * crossfade / this.maxVolume, level * crossfade / this.maxVolume);
                    break;
            }
            deckPlayers[deck].start();
            return;
        }
        switch (deck) {
            case 0:
                deckPlayers[deck].setVolume(level * (1.0f - crossfade) / this.maxVolume, level * (1.0f - crossfade) / this.maxVolume);
                return;
            case 1:
                deckPlayers[deck].setVolume(level * crossfade / this.maxVolume, level * crossfade / this.maxVolume);
                return;
            default:
                return;
        }
    }

    /**
     * Turns looping off on a playing player before stopping and releasing it; exceptions from stop
     * or release are logged so the caller carries on. onActivityResult uses it on a deck's
     * replaced player.
     */
    private void releasePlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.setLooping(false);
                }
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases and nulls both decks, fxPlayer and all six loops; because nulled slots are skipped,
     * a second call is harmless. initAudioAndViews calls it first, since the static arrays can
     * still hold players from an earlier instance.
     */
    private void releaseAllPlayers() {
        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckPlayers[i] != null) {
                try {
                    deckPlayers[i].release();
                    deckPlayers[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (this.fxPlayer != null) {
            try {
                this.fxPlayer.release();
                this.fxPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopPlayers[i] != null) {
                try {
                    loopPlayers[i].release();
                    loopPlayers[i] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * progress is the crossfader from 0 to 100, and both decks are recomputed against their
     * current level bars. With maxVolume 15, progress 50, level A 12 and level B 2, deck 0 gets
     * 0.5 * 12 / 15 = 0.4 and deck 1 gets 0.5 * 2 / 15, about 0.067.
     */
    private void updateCrossfade(int progress) {
        float levelA = (float) this.levelBarA.getProgress() / this.maxVolume;
        float levelB = (float) this.levelBarB.getProgress() / this.maxVolume;
        float crossfade = progress / 100.0f;
        for (int i = 0; i < deckPlayers.length; i++) {
            // A stopped deck only receives its volume, and continue skips the pause and restart
            // below.
            if (!deckPlayers[i].isPlaying()) {
                switch (i) {
                    case 0:
                        deckPlayers[i].setVolume((1.0f - crossfade) * levelA, (1.0f - crossfade) * levelA);
                        break;
                    case 1:
                        deckPlayers[i].setVolume(levelB * crossfade, levelB * crossfade);
                        break;
                }
                continue;
            }
            // A playing deck is paused around setVolume and then started again.
            deckPlayers[i].pause();
            switch (i) {
                case 0:
                    deckPlayers[i].setVolume((1.0f - crossfade) * levelA, (1.0f - crossfade) * levelA);
                    break;
                case 1:
                    deckPlayers[i].setVolume(levelB * crossfade, levelB * crossfade);
                    break;
            }
            deckPlayers[i].start();
        }
    }


    /**
     * playButtonId is the id of the play button whose icon is switched; deck is the deck index, 0
     * or 1.
     */
    private void togglePlayback(int playButtonId, int deck) {
        // The icon shows what the next press will do: s_play while paused, s_pause while playing.
        // The record image's rotation starts on play and is cancelled on pause.
        ImageView imageView = findViewById(playButtonId);
        if (deckPlayers[deck].isPlaying()) {
            deckPlayers[deck].pause();
            imageView.setImageResource(R.drawable.s_play);
            switch (deck) {
                case 0:
                    this.rotateAnimA.cancel();
                    return;
                case 1:
                    this.rotateAnimB.cancel();
                    return;
                default:
                    return;
            }
        } else {
            deckPlayers[deck].start();
            imageView.setImageResource(R.drawable.s_pause);
            switch (deck) {
                case 0:
                    this.recordImageA.startAnimation(this.rotateAnimA);
                    return;
                case 1:
                    this.recordImageB.startAnimation(this.rotateAnimB);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Rewinds every playing deck and loop to position 0 and then restarts them, loops first and
     * then decks, so they all begin again from the start together. Stopped players are left alone.
     * The local flags remember which players were playing, because isPlaying reports false once
     * they are paused.
     */
    private void syncDecks() {
        boolean[] deckWasPlaying = new boolean[2];
        boolean[] loopWasPlaying = new boolean[6];
        Arrays.fill(loopWasPlaying, false);
        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckPlayers[i].isPlaying()) {
                deckPlayers[i].pause();
                deckPlayers[i].seekTo(0);
                deckWasPlaying[i] = true;
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopPlayers[i].isPlaying()) {
                loopPlayers[i].pause();
                loopPlayers[i].seekTo(0);
                loopWasPlaying[i] = true;
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopWasPlaying[i]) {
                loopPlayers[i].start();
            }
        }
        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckWasPlaying[i]) {
                deckPlayers[i].start();
            }
        }
    }


    public void clearPressed(View view) {
    }

    /**
     * Opens the equalizer screen with deck 0's audio session id. Request code 1 is shared with the
     * song list, so the result reaches onActivityResult, which returns early when there is no
     * "url" extra; childActivityOpen keeps the music playing meanwhile.
     */
    public void eqA(View view) {
        Intent intent = new Intent(this, EqualizerView.class);
        intent.putExtra(extraKeyPrefix + "audioSessionId", deckPlayers[0].getAudioSessionId());
        this.childActivityOpen = true;
        Log.d("myLogs", "id = " + deckPlayers[0].getAudioSessionId());
        startActivityForResult(intent, 1);
    }

    /**
     * Same as eqA, for deck 1's session.
     */
    public void eqB(View view) {
        Intent intent = new Intent(this, EqualizerView.class);
        intent.putExtra(extraKeyPrefix + "audioSessionId", deckPlayers[1].getAudioSessionId());
        this.childActivityOpen = true;
        Log.d("myLogs", "id = " + deckPlayers[1].getAudioSessionId());
        startActivityForResult(intent, 1);
    }

    /**
     * Runs initPaints twice, with 1 and then 2.
     */
    public void linePressed(View view) {
        initPaints(1);
        initPaints(2);
    }

    /**
     * Location of the last chosen song, taken from the "url" extra and handed to setDataSource.
     */
    private String songUrl;

    /**
     * Swaps a new player into slot pendingDeck. A setDataSource error is only logged, and prepare
     * then decides the outcome: if prepare fails, the new player is released and the old one goes
     * back into the slot. On success the old player is released, and the new one loops, takes the
     * bar volumes, and starts only if the old one was playing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // No song came back, for example after back on the list; the deck keeps its current track.
        if (intent == null || intent.getStringExtra("url") == null) {
            this.childActivityOpen = false;
            return;
        }

        this.childActivityOpen = false;

        this.songUrl = intent.getStringExtra("url");

        // Read before the swap, because the new player is not playing.
        boolean isPlaying = deckPlayers[this.pendingDeck].isPlaying();
        MediaPlayer oldPlayer = deckPlayers[this.pendingDeck];

        // The new player goes into the slot at once so that applyDeckVolume and later calls act on
        // it; oldPlayer is kept for the rollback below.
        deckPlayers[this.pendingDeck] = new MediaPlayer();
        try {
            deckPlayers[this.pendingDeck].setDataSource(this.songUrl);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The stream type is set before prepare.
        deckPlayers[this.pendingDeck].setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            deckPlayers[this.pendingDeck].prepare();
        } catch (IllegalStateException | IOException e) {
            // A song that cannot be opened leaves the deck on its current track.
            e.printStackTrace();
            deckPlayers[this.pendingDeck].release();
            deckPlayers[this.pendingDeck] = oldPlayer;
            return;
        }
        // The old player is released only after the new one has prepared, so a failed load never
        // leaves the deck empty.
        releasePlayer(oldPlayer);
        deckPlayers[this.pendingDeck].setLooping(true);
        // A fresh player starts at full volume, so the crossfader and level bar are applied again.
        applyDeckVolume(this.pendingDeck);
        if (isPlaying) {
            deckPlayers[this.pendingDeck].start();
        }
    }

    /**
     * Returns RESULT_CANCELED to the caller and closes the mixer.
     */
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Window features are requested before setContentView, and the Google interstitial is created
     * before loadAdRequest dereferences it. The ad progress overlay is shown, then hidden by the 5
     * s timer, or sooner when the Facebook ad loads, or 2 s after an ad error.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen hides the status bar; keep-screen-on stops the display from sleeping while
        // this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dj_mixer);
        this.interstitialAd = createInterstitial();
        loadAdRequest();
        initAudioAndViews();
        adProgressLayout = findViewById(R.id.ll_Ad_Progress);
        adProgressLayout.setVisibility(View.VISIBLE);
        // Hides the overlay after 5000 ms whatever the ads do.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);
        loadFacebookAd();

    }


    /**
     * Releases the media players, the three SoundPools, the equalizer and the Facebook ad before
     * super.onDestroy; all of these are created in onCreate, so none is null here.
     */
    protected void onDestroy() {
        releaseAllPlayers();
        this.scratchPoolA.release();
        this.scratchPoolB.release();
        this.fxSoundPool.release();
        this.equalizer.release();
        this.facebookAd.destroy();
        super.onDestroy();
    }

    /**
     * Registered as the load listener of all three SoundPools.
     */
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
    }


    /**
     * Pauses and flags every playing deck and loop, but only when no child screen is open, so
     * music keeps running behind the song list and equalizer.
     */
    protected void onPause() {
        for (int i = 0; i < deckPlayers.length; i++) {
            if (!this.childActivityOpen && deckPlayers[i].isPlaying()) {
                deckPlayers[i].pause();
                deckPausedFlags[i] = true;
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (!this.childActivityOpen && loopPlayers[i].isPlaying()) {
                loopPlayers[i].pause();
                loopPausedFlags[i] = true;
            }
        }
        super.onPause();
    }

    /**
     * Each bar is dispatched by its view id; the level bars pass their raw progress, which is 0 to
     * maxVolume.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_AB_volume:
                updateCrossfade(progress);
                return;
            case R.id.sb_levelA_volume:
                updateDeckVolume(progress, 0);
                return;
            case R.id.sb_levelB_volume:
                updateDeckVolume(progress, 1);
                return;
            case R.id.sb_pitch_fx:
                // The rate is progress * 2 / 100, so progress 50 gives normal speed 1.0 and
                // progress 25 gives 0.5.
                this.fxSoundPool.setRate(this.fxStreamId, progress * 2 / 100.0f);
                return;
            default:
                return;
        }
    }

    /**
     * Restarts exactly the players that onPause flagged and clears their flags.
     */
    protected void onResume() {
        super.onResume();
        this.handler.postDelayed(this.tickTask, 2000);
        for (int i = 0; i < deckPlayers.length; i++) {
            if (deckPausedFlags[i]) {
                deckPlayers[i].start();
                deckPausedFlags[i] = false;
            }
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            if (loopPausedFlags[i]) {
                loopPlayers[i].start();
                loopPausedFlags[i] = false;
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Called once from onCreate. releaseAllPlayers runs first because the static arrays may still
     * hold players. Each SoundPool allows one stream at a time. The deck and loop players are
     * built before the equalizer, which needs deck 0's session, and the bars are configured before
     * applyDeckVolume reads them.
     */
    public void initAudioAndViews() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        releaseAllPlayers();
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.scratchPoolA = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        this.scratchPoolA.setOnLoadCompleteListener(this);
        this.scratchPoolB = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        this.scratchPoolB.setOnLoadCompleteListener(this);
        this.fxSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        this.fxSoundPool.setOnLoadCompleteListener(this);
        this.fxSoundId = this.fxSoundPool.load(this, R.raw.fx1, 1);
        this.scratchSoundA = this.scratchPoolA.load(this, R.raw.scratch3, 1);
        this.scratchSoundB = this.scratchPoolB.load(this, R.raw.scratch4, 1);
        this.rotateAnimA = AnimationUtils.loadAnimation(this, R.anim.rotate);
        this.rotateAnimB = AnimationUtils.loadAnimation(this, R.anim.rotate);
        this.fxPlayer = MediaPlayer.create(this, this.fxResIds[0]);
        this.fxNames = getResources().getStringArray(R.array.fx_array);
        this.musicNames = getResources().getStringArray(R.array.music_array);
        this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For a maximum of 15 this is 31.
        this.levelRange = (this.maxVolume * 2) + 1;
        // Clears leftover static flags so onResume does not restart loops that this instance never
        // paused.
        Arrays.fill(loopPausedFlags, false);
        for (int i = 0; i < deckPlayers.length; i++) {
            // MediaPlayer.create returns a prepared player, so the decks can start without a
            // separate prepare call.
            deckPlayers[i] = MediaPlayer.create(this, this.recordSoundIds[i]);
            deckPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
            deckPlayers[i].setLooping(true);
        }
        for (int i = 0; i < loopPlayers.length; i++) {
            loopPlayers[i] = MediaPlayer.create(this, this.loopResIds[i]);
            loopPlayers[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
            loopPlayers[i].setLooping(true);
        }
        // Attached to deck 0's session with priority 0; here it only supplies the band count, and
        // onDestroy releases it.
        this.equalizer = new Equalizer(0, deckPlayers[0].getAudioSessionId());
        this.bandCount = this.equalizer.getNumberOfBands();
        Log.d("myLogs", "mn " + this.bandCount);
        // The equalizer screens expect five bands; hide their buttons otherwise
        if (this.bandCount != 5) {
            findViewById(R.id.btn_eqB).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_eqA).setVisibility(View.INVISIBLE);
        }

        // Each loop button's touches go to onTouch, which matches the view id against loopViewIds.
        for (int i = 0; i < this.loopImages.length; i++) {
            this.loopImages[i] = findViewById(this.loopViewIds[i]);
            this.loopImages[i].setOnTouchListener(this);
        }
        this.fxLeftButton = findViewById(R.id.iv_fx_left);
        this.fxRightButton = findViewById(R.id.iv_fx_right);
        this.loadButtonA = findViewById(R.id.iv_loadA);
        this.loadButtonB = findViewById(R.id.iv_loadB);
        this.playButtonA = findViewById(R.id.iv_playA);
        this.playButtonB = findViewById(R.id.iv_playB);
        this.stopButtonA = findViewById(R.id.iv_stopA);
        this.stopButtonB = findViewById(R.id.iv_stopB);
        this.recordImageA = findViewById(R.id.iv_record1);
        this.recordImageB = findViewById(R.id.iv_record2);
        this.fxButton = findViewById(R.id.btn_fx);
        this.syncButton = findViewById(R.id.btn_sync);
        this.fxLeftButton.setOnTouchListener(this);
        this.fxRightButton.setOnTouchListener(this);
        this.loadButtonA.setOnTouchListener(this);
        this.loadButtonB.setOnTouchListener(this);
        this.playButtonA.setOnTouchListener(this);
        this.playButtonB.setOnTouchListener(this);
        this.stopButtonA.setOnTouchListener(this);
        this.stopButtonB.setOnTouchListener(this);
        this.recordImageA.setOnTouchListener(this);
        this.recordImageB.setOnTouchListener(this);
        this.fxButton.setOnTouchListener(this);
        this.syncButton.setOnTouchListener(this);
        this.abVolumeBar = findViewById(R.id.sb_AB_volume);
        this.levelBarA = findViewById(R.id.sb_levelA_volume);
        this.levelBarB = findViewById(R.id.sb_levelB_volume);
        this.pitchBar = findViewById(R.id.sb_pitch_fx);
        // The level bars span 0 to maxVolume; the crossfader spans 0 to 100 and starts at 50, an
        // even split.
        this.levelBarA.setMax(this.maxVolume);
        this.levelBarB.setMax(this.maxVolume);
        this.abVolumeBar.setMax(100);
        this.abVolumeBar.setProgress(50);
        // The int cast truncates, so with maxVolume 15 deck A starts at 12 (from 12.75) and deck B
        // at 2 (from 2.25).
        this.levelBarA.setProgress((int) (this.maxVolume * 0.85f));
        this.levelBarB.setProgress((int) (this.maxVolume * 0.15f));
        // The listeners are attached after the setProgress calls above, so those starting values
        // never reach onProgressChanged; the two applyDeckVolume calls below apply them instead.
        this.abVolumeBar.setOnSeekBarChangeListener(this);
        this.levelBarA.setOnSeekBarChangeListener(this);
        this.levelBarB.setOnSeekBarChangeListener(this);
        this.pitchBar.setOnSeekBarChangeListener(this);
        // With maxVolume 15 and the crossfader at 50, deck 0 gets 0.5 * 12 / 15 = 0.4 and deck 1
        // gets 0.5 * 2 / 15, about 0.067.
        applyDeckVolume(0);
        applyDeckVolume(1);
        Arrays.fill(deckPausedFlags, false);
        this.backLayout = findViewById(R.id.back_layout);

        for (int i = 0; i < this.recordImages.length; i++) {
            this.recordImages[i] = findViewById(this.recordViewIds[i]);
        }
    }

    /**
     * Builds a fresh request each time; also called from onAdClosed to load the next ad.
     */
    private void loadAdRequest() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }


    /**
     * Takes the ad unit from a string resource; the listener logs load failures and loads a new ad
     * after each close, so a later openSongList can show one.
     */
    private com.google.android.gms.ads.InterstitialAd createInterstitial() {
        com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.e("", "onAdFailedToLoad: " + error);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                loadAdRequest();
            }
        });
        return interstitial;
    }

    /**
     * Shows the ad only when one has loaded; otherwise nothing happens. Called from openSongList.
     */
    private void showInterstitialIfReady() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Builds and loads the Facebook interstitial. When it loads, the overlay is hidden and the ad
     * is shown at once; on an error the overlay is hidden 2 s later.
     */
    private void loadFacebookAd() {
        facebookAd = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));


        facebookAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (facebookAd != null && facebookAd.isAdLoaded()) {
                    adProgressLayout.setVisibility(View.GONE);

                    facebookAd.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        facebookAd.loadAd();
    }


    /**
     * Works like updateDeckVolume, but reads the deck's level from its own bar. Used at startup
     * and after a new song is loaded.
     */
    private void applyDeckVolume(int deck) {
        float crossfade = this.abVolumeBar.getProgress() / 100.0f;
        float levelA = (float) this.levelBarA.getProgress() / this.maxVolume;
        float levelB = (float) this.levelBarB.getProgress() / this.maxVolume;
        if (deckPlayers[deck].isPlaying()) {
            deckPlayers[deck].pause();
            switch (deck) {
                case 0:
                    deckPlayers[deck].setVolume((1.0f - crossfade) * levelA, (1.0f - crossfade) * levelA);
                    break;
                case 1:
                    deckPlayers[deck].setVolume(levelB * crossfade, levelB * crossfade);
                    break;
            }
            deckPlayers[deck].start();
            return;
        }
        switch (deck) {
            case 0:
                deckPlayers[deck].setVolume((1.0f - crossfade) * levelA, (1.0f - crossfade) * levelA);
                return;
            case 1:
                deckPlayers[deck].setVolume(levelB * crossfade, levelB * crossfade);
                return;
            default:
                return;
        }
    }

    /**
     * Acts only on a playing deck: it pauses, rewinds to 0, resets the icon to s_play and cancels
     * the rotation. A deck that is already paused keeps its position.
     */
    private void stopDeck(int playButtonId, int deck) {
        ImageView imageView = findViewById(playButtonId);
        if (deckPlayers[deck].isPlaying()) {
            deckPlayers[deck].pause();
            deckPlayers[deck].seekTo(0);
            imageView.setImageResource(R.drawable.s_play);
            switch (deck) {
                case 0:
                    this.rotateAnimA.cancel();
                    return;
                case 1:
                    this.rotateAnimB.cancel();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles only ACTION_DOWN and returns false in every case, so the event is never consumed.
     * Loop buttons are matched first through loopViewIds, and the remaining views through the
     * switch.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        for (int i = 0; i < this.loopImages.length; i++) {
            if (view.getId() == this.loopViewIds[i]) {
                // A playing loop is shown as off, paused and rewound so it starts from the
                // beginning next time; a stopped loop is shown as on and started.
                if (loopPlayers[i].isPlaying()) {
                    this.loopImages[i].setImageResource(R.drawable.btn_loop_off);
                    if (loopPlayers[i].isPlaying()) {
                        loopPlayers[i].pause();
                        loopPlayers[i].seekTo(0);
                    }
                } else {
                    this.loopImages[i].setImageResource(R.drawable.btn_loop_on);
                    if (!loopPlayers[i].isPlaying()) {
                        loopPlayers[i].start();
                    }
                }
            }
        }
        switch (view.getId()) {
            case R.id.btn_fx:
                // Adding 0.01 keeps the rate above 0 when the pitch bar is at 0; the returned
                // stream id lets later pitch changes reach this sound.
                this.fxStreamId = this.fxSoundPool.play(this.fxSoundId, 1.0f, 1.0f, 0, 0, this.pitchBar.getProgress() * 2 / 100.0f + 0.01f);
                break;
            case R.id.btn_sync:
                syncDecks();
                break;
            case R.id.iv_fx_left:
                // Wraps from the first FX to the last: with 14 names, index 0 becomes 14 here and
                // 13 after the decrement.
                this.fxIndex = this.fxIndex <= 0 ? this.fxNames.length : this.fxIndex;
                this.fxIndex--;
                this.fxButton.setText(this.fxNames[this.fxIndex]);
                // Each switch loads a new sample into the pool, and fxSoundId now points at it.
                this.fxSoundId = this.fxSoundPool.load(this, this.fxResIds[this.fxIndex], 1);
                // Applies the current pitch to the stream from the last FX play.
                this.fxSoundPool.setRate(this.fxStreamId, this.pitchBar.getProgress() * 2 / 100.0f);
                break;
            case R.id.iv_fx_right:
                // Wraps from the last FX to the first: with 14 names, index 13 becomes 0.
                this.fxIndex = this.fxIndex < this.fxNames.length - 1 ? this.fxIndex + 1 : 0;
                this.fxButton.setText(this.fxNames[this.fxIndex]);
                this.fxSoundId = this.fxSoundPool.load(this, this.fxResIds[this.fxIndex], 1);
                this.fxSoundPool.setRate(this.fxStreamId, this.pitchBar.getProgress() * 2 / 100.0f);
                break;
            case R.id.iv_loadA:

                openSongList(0);
                break;
            case R.id.iv_loadB:

                openSongList(1);
                break;
            case R.id.iv_playA:

                togglePlayback(R.id.iv_playA, 0);
                break;
            case R.id.iv_playB:

                togglePlayback(R.id.iv_playB, 1);
                break;
            case R.id.iv_record1:
                // A scratch sound plays only while deck 0 is playing.
                if (deckPlayers[0].isPlaying()) {
                    this.scratchPoolA.play(this.scratchSoundA, 1.0f, 1.0f, 0, 0, 1.0f);
                    break;
                }
                break;
            case R.id.iv_record2:
                // Same rule for record B and deck 1.
                if (deckPlayers[1].isPlaying()) {
                    this.scratchPoolB.play(this.scratchSoundB, 1.0f, 1.0f, 0, 0, 1.0f);
                    break;
                }
                break;
            case R.id.iv_stopA:

                stopDeck(R.id.iv_playA, 0);
                break;
            case R.id.iv_stopB:

                stopDeck(R.id.iv_playB, 1);
                break;
        }

        return false;
    }

    /**
     * childActivityOpen is set before the list starts so onPause leaves the music playing.
     * pendingDeck is stored before the result can arrive, since onActivityResult runs later on the
     * main thread. Any loaded interstitial is shown over the list.
     */
    private void openSongList(int pendingDeckNumber) {
        childActivityOpen = true;
        startActivityForResult(new Intent(this, ListViewActivity.class), 1);
        showInterstitialIfReady();
        pendingDeck = pendingDeckNumber;
    }
}
