package com.norbera.djsongmixer;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The equalizer of one deck: an Equalizer on the audio session that the mixer hands on, with one
 * bar a band. Back returns nothing; the deck plays on with the levels that were set.
 */
public class EqualizerView extends Activity implements SeekBar.OnSeekBarChangeListener {

    Equalizer equalizer;
    short minLevel;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_equalizer);
        // The same key that DjMixerActivity.eqA and eqB put the session id under.
        int audioSessionId = getIntent().getIntExtra(DjMixerActivity.extraKeyPrefix + "audioSessionId", 0);
        this.equalizer = new Equalizer(0, audioSessionId);
        this.equalizer.setEnabled(true);
        short[] levelRange = this.equalizer.getBandLevelRange();
        this.minLevel = levelRange[0];
        LinearLayout bandLayout = findViewById(R.id.ll_bands);
        for (short band = 0; band < this.equalizer.getNumberOfBands(); band++) {
            TextView label = new TextView(this);
            // getCenterFreq is in milliHertz.
            label.setText((this.equalizer.getCenterFreq(band) / 1000) + " Hz");
            bandLayout.addView(label);
            SeekBar bar = new SeekBar(this);
            bar.setTag(band);
            bar.setMax(levelRange[1] - levelRange[0]);
            bar.setProgress(this.equalizer.getBandLevel(band) - this.minLevel);
            bar.setOnSeekBarChangeListener(this);
            bandLayout.addView(bar);
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.equalizer.setBandLevel((Short) seekBar.getTag(), (short) (progress + this.minLevel));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
