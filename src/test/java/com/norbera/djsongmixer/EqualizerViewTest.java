/*
 * Opens the equalizer from deck B's button and runs it against a device effect layer given by two
 * shadows. SessionAudioEffect records the session passed to native setup, and DeviceEqualizer
 * answers Equalizer's parameter reads with fixed values. The test checks four things: the effect
 * sits on deck B's audio session, there is one bar per band, each bar's range and position come
 * from the band levels, and moving a bar sets only its own band.
 */
package com.norbera.djsongmixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerViewTest.SessionAudioEffect.class, EqualizerViewTest.DeviceEqualizer.class})
public class EqualizerViewTest {

    /** Records the session that an effect is created on: ShadowAudioEffect's native_setup predates SDK 35's. */
    @Implements(AudioEffect.class)
    public static class SessionAudioEffect extends ShadowAudioEffect {
        /**
         * This is the session of the most recent native setup.
         */
        int audioSession;

        @Implementation
        protected int native_setup(Object effect, String type, String uuid, int priority, int audioSession,
                int deviceType, String deviceAddress, int[] id, Object[] desc, Parcel attribution, boolean probe) {
            this.audioSession = audioSession;
            // 0 is AudioEffect.SUCCESS, so Equalizer's constructor goes on.
            return 0;
        }
    }

    /**
     * A device's equalizer: five bands, no presets, band levels from -15 dB to +15 dB, each at 0, and
     * centre frequencies from 60 Hz, four times apart. The keys are Equalizer's PARAM_NUM_BANDS (0),
     * PARAM_LEVEL_RANGE (1), PARAM_BAND_LEVEL (2), PARAM_CENTER_FREQ (3) and PARAM_NUM_PRESETS (7),
     * the band following the key where it takes one.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends SessionAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // duplicate leaves the caller's position untouched but comes back big-endian, so
            // native order is set again to read the key as it was written.
            ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            switch (key.getInt(0)) {
                case 0:
                    // The band count is a short, so only the first 2 of the 4 bytes are returned.
                    return Optional.of(ByteBuffer.wrap(value.putShort((short) 5).array(), 0, 2));
                case 1:
                    // -1500 to 1500 millibels gives each bar a max of 3000.
                    value.putShort((short) -1500).putShort((short) 1500);
                    break;
                case 3:
                    // Band b gets 60000 mHz shifted left by 2b bits. For example, band 1 is 240000
                    // mHz, which shows as 240 Hz.
                    value.putInt(60000 << (2 * key.getInt(4)));
                    break;
                default:
                    // Band level and preset count both answer two zero bytes, so every band starts
                    // at 0 and there are no presets.
                    return Optional.of(ByteBuffer.wrap(new byte[2]));
            }
            return Optional.of(ByteBuffer.wrap(value.array()));
        }
    }

    @Test
    public void deckBsEqButtonOpensTheEqualizerOnItsSessionAndTheBarsSetTheBands() {
        DjMixerActivityTest.mediaOnDevice();
        DjMixerActivity mixer = Robolectric.buildActivity(DjMixerActivity.class).setup().get();
        assertTrue(mixer.findViewById(R.id.btn_eqB).performClick());
        assertTrue(mixer.childActivityOpen);
        Intent request = shadowOf(mixer).getNextStartedActivityForResult().intent;
        EqualizerView screen = Robolectric.buildActivity(EqualizerView.class, request).setup().get();

        Equalizer equalizer = screen.equalizer;
        // The effect must be built on deck B's own session, carried in the request intent.
        assertEquals(DjMixerActivity.deckPlayers[1].getAudioSessionId(), ((DeviceEqualizer) Shadow.extract(equalizer)).audioSession);
        assertTrue(equalizer.getEnabled());
        ViewGroup bands = (ViewGroup) screen.findViewById(R.id.ll_bands);
        List<SeekBar> bars = new ArrayList<>();
        for (int i = 0; i < bands.getChildCount(); i++) {
            if (bands.getChildAt(i) instanceof SeekBar) {
                bars.add((SeekBar) bands.getChildAt(i));
            }
        }
        assertEquals(5, bars.size());
        // Max is 1500 − (−1500) = 3000, and progress is level 0 − (−1500) = 1500.
        assertEquals(3000, bars.get(2).getMax());
        assertEquals(1500, bars.get(2).getProgress());
        // Labels and bars alternate in ll_bands, so child 2 is band 1's label.
        assertEquals("240 Hz", ((TextView) bands.getChildAt(2)).getText().toString());

        // Progress 2100 + min −1500 sets band 2 to 600, while band 1 keeps 0.
        bars.get(2).setProgress(2100);
        assertEquals(600, equalizer.getBandLevel((short) 2));
        assertEquals(0, equalizer.getBandLevel((short) 1));

        // Result code 0 is RESULT_CANCELED, what back gives.
        shadowOf(mixer).receiveResult(request, 0, null);
        assertFalse(mixer.childActivityOpen);
    }
}
