/*
 * Tests the stopwatch, timer, screen light, vibrator, counter and password tools, each opened
 * through its card. advance() moves the main looper's clock so that ticks, countdowns and finishes
 * fall due at exact times. Robolectric's shadows record what reached the vibrator, the tone
 * generator and the window's brightness. VibrationLog reads the waveform amplitudes the shadow
 * vibrator kept, and play() picks a vibration mode and a pulse count before playing once.
 */
package com.brirorio.dreamkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EverydayToolsTest extends AppDriver {

    @Test
    public void stopwatchRunsPausesLapsAndResets() {
        click("Stopwatch + Timer");
        click("Start");
        advance(1250);
        assertTrue(shows("00:01.2"));
        click("Lap");
        click("Pause");
        advance(5000);
        // A paused stopwatch stays at 00:01.2 through 5 s of clock.
        assertTrue(shows("00:01.2"));
        click("Start");
        advance(64_000);
        click("Lap");
        // After resuming, 64 s more gives 1.25 + 64 = 65.25 s, shown as 01:05.2. Laps are listed
        // newest first, one to a line.
        assertTrue(shows("01:05.2\n00:01.2\n"));
        click("Reset");
        assertTrue(shows("00:00.0"));
        assertFalse(shows("01:05.2\n00:01.2\n"));
    }

    @Test
    public void timerCountsDownTheMinutesAndBuzzes() {
        click("Stopwatch + Timer");
        nth(EditText.class, 0).setText("1");
        // Index 1, because the stopwatch's Start button is the first clickable view showing Start.
        click("Start", 1);
        advance(30_000);
        assertTrue(shows("00:30"));
        advance(30_000);
        assertTrue(shows("00:00"));
        // On reaching zero, the vibrator ran for 450 ms and exactly one tone played.
        assertEquals(450, shadowOf(vibrator()).getMilliseconds());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void timerStopKeepsTheTimeLeftAndABadDurationToasts() {
        click("Stopwatch + Timer");
        nth(EditText.class, 0).setText("2");
        click("Start", 1);
        advance(10_000);
        click("Stop");
        advance(200_000);
        // Stopping 10 s into a 2-minute timer leaves 01:50, and the further 200 s of clock change
        // nothing.
        assertTrue(shows("01:50"));
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        nth(EditText.class, 0).setText("");
        click("Start", 1);
        assertEquals("Enter a valid duration.", lastToast());
    }

    @Test
    public void screenLightOpensAtFullBrightnessWithColoursAndRestoresOnLeaving() {
        float before = activity.getWindow().getAttributes().screenBrightness;
        click("Screen Light");
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The Brightness label's parent is the controls group, and the controls' parent is the
        // page. The controls' first child holds the colour swatches, and the third swatch is
        // clicked.
        ViewGroup controls = (ViewGroup) withText("Brightness").get(0).getParent();
        View page = (View) controls.getParent();
        ((ViewGroup) controls.getChildAt(0)).getChildAt(2).performClick();
        assertEquals(Color.rgb(255, 59, 48), ((ColorDrawable) page.getBackground()).getColor());
        nth(SeekBar.class, 0).setProgress(0);
        // Progress 0 gives 0.05 instead of 0, while progress 60 gives 0.6: progress over 100, with
        // the bottom raised.
        assertEquals(0.05f, activity.getWindow().getAttributes().screenBrightness, 0f);
        nth(SeekBar.class, 0).setProgress(60);
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0f);
        back();
        // Leaving with back puts the window's brightness back to its value from before the tool
        // opened.
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Reads the waveform steps Robolectric's vibrator recorded, as amplitudes 0..255. */
    private static class VibrationLog extends ShadowVibrator {
        static List<Integer> amplitudes() {
            List<Integer> amplitudes = new ArrayList<>();
            // Each recorded segment is cast to StepSegment; any other segment type throws a
            // ClassCastException.
            for (Object segment : vibrationEffectSegments) {
                amplitudes.add(Math.round(((StepSegment) segment).getAmplitude() * 255));
            }
            return amplitudes;
        }
    }

    private void play(int mode, int pulses) {
        nth(Spinner.class, 0).setSelection(mode);
        advance(20);
        // The pulse bar's progress is the count minus one, so one pulse is progress 0.
        nth(SeekBar.class, 2).setProgress(pulses - 1);
        click("Play once");
    }

    @Test
    public void vibratorPlaysOnceLoopsAndStops() {
        click("Vibrator");
        assertTrue(shows("Strength: 75%"));
        click("Play once");
        // The default pattern is a 0 ms wait, 600 ms on and 180 ms off; a repeat of -1 plays it
        // once.
        assertArrayEquals(new long[]{0, 600, 180}, shadowOf(vibrator()).getPattern());
        assertEquals(-1, shadowOf(vibrator()).getRepeat());
        assertTrue(shows("Playing once"));
        // Progress 150 shows 200 ms and progress 0 shows a 50 ms pause, so both bars start at 50
        // ms. Strength 254 reads 100% and yields amplitude 255 in the pattern below.
        nth(SeekBar.class, 0).setProgress(150);
        nth(SeekBar.class, 1).setProgress(0);
        nth(SeekBar.class, 3).setProgress(254);
        assertTrue(shows("Duration / pulse: 200 ms"));
        assertTrue(shows("Pause: 50 ms"));
        assertTrue(shows("Strength: 100%"));
        click("Loop");
        assertArrayEquals(new long[]{0, 200, 50}, shadowOf(vibrator()).getPattern());
        assertEquals(Arrays.asList(0, 255, 0), VibrationLog.amplitudes());
        // A repeat index of 0 loops the whole pattern from its start.
        assertEquals(0, shadowOf(vibrator()).getRepeat());
        assertTrue(shows("Looping"));
        click("Stop");
        assertTrue(shadowOf(vibrator()).isCancelled());
        assertTrue(shows("Stopped"));
    }

    @Test
    public void vibratorPatternModesShapeTheirSteps() {
        click("Vibrator");
        play(1, 2);
        assertTrue(shows("Mode: Pulse train"));
        // Two pulses repeat the 600 ms on, 180 ms off pair after the leading 0.
        assertArrayEquals(new long[]{0, 600, 180, 600, 180}, shadowOf(vibrator()).getPattern());
        play(2, 1);
        assertArrayEquals(new long[]{0, 200, 90, 300, 180}, shadowOf(vibrator()).getPattern());
        assertEquals(Arrays.asList(0, 192, 0, 131, 0), VibrationLog.amplitudes());
        play(3, 4);
        // Four pulses raise the amplitude evenly, 48 at a time, from 48 up to 192.
        assertEquals(Arrays.asList(0, 48, 0, 96, 0, 144, 0, 192, 0), VibrationLog.amplitudes());
        play(4, 1);
        // Three 200 ms pulses, three 600 ms pulses and three more 200 ms pulses, with 180 ms gaps
        // and a final 360 ms gap.
        assertArrayEquals(new long[]{0, 200, 180, 200, 180, 200, 180, 600, 180, 600, 180, 600, 180,
                200, 180, 200, 180, 200, 180, 360}, shadowOf(vibrator()).getPattern());
    }

    @Test
    public void vibratorWithoutAMotorSaysSo() {
        shadowOf(vibrator()).setHasVibrator(false);
        click("Vibrator");
        assertTrue(shows("This device does not report a vibration motor."));
        // With no motor reported, the tool shows its message and none of its play controls.
        assertFalse(shows("Play once"));
    }

    @Test
    public void counterCountsAndKeepsItsValue() throws InterruptedException {
        click("Counter");
        click("+1");
        click("+1");
        click("+1");
        click("-1");
        assertTrue(shows("2"));
        assertEquals(2, prefs().getInt("counter_value", 0));
        // The old activity is destroyed and a new one started, and the count of 2 comes back from
        // counter_value in the toolbox preferences.
        controller.pause().stop().destroy();
        activity = start().get();
        click("Counter");
        assertTrue(shows("2"));
        click("Reset");
        assertTrue(shows("0"));
        click("-1");
        assertTrue(shows("-1"));
    }

    private String password() {
        // The password is the first child of the Generate button's parent.
        return ((TextView) ((ViewGroup) withText("Generate").get(0).getParent()).getChildAt(0)).getText().toString();
    }

    @Test
    public void passwordIsGeneratedAtTheChosenLength() {
        click("Password");
        // The allowed characters leave out I, O, l, 0 and 1 and add eight symbols.
        String allowed = "[A-HJ-NP-Za-km-z2-9!@#$%+\\-_]";
        String first = password();
        assertTrue(first, first.matches(allowed + "{16}"));
        click("Generate");
        // Two 16-character draws coming out equal counts as a failure.
        assertFalse(first.equals(password()));
        nth(SeekBar.class, 0).setProgress(0);
        // Length is progress plus 4: progress 0 gives 4, and progress 48 gives 52.
        assertTrue(shows("Length: 4"));
        click("Generate");
        assertTrue(password().matches(allowed + "{4}"));
        nth(SeekBar.class, 0).setProgress(48);
        assertTrue(shows("Length: 52"));
        click("Generate");
        assertTrue(password().matches(allowed + "{52}"));
    }
}
