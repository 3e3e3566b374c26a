/*
 * Drives the measuring pages (bubble level, virtual ruler, protractor and compass) through the
 * app's UI and checks the text each one shows. Sensor tests register a fake sensor with addSensor,
 * open the page, then feed readings with sense before asserting. Ruler and protractor tests first
 * advance time so their views have a size, then send touch events at coordinates derived from that
 * size. Calibration tests also read the app's preferences, so they cover both the on-screen result
 * and what is kept.
 */
package com.brirorio.dreamkit;

import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MeasureToolsTest extends AppDriver {

    /**
     * Builds a gravity vector rolled about the x axis with no pitch. For example, 10 deg gives y =
     * 9.81·sin 10 ≈ 1.70 and z ≈ 9.66, which the page should read as "0.0 deg / 10.0 deg".
     */
    private static float[] tiltedBy(double rollDeg) {
        double rad = Math.toRadians(rollDeg);
        // A real sensor is never exactly level: x is a hair off zero.
        return new float[]{-0.001f, (float) (9.81 * Math.sin(rad)), (float) (9.81 * Math.cos(rad))};
    }

    @Test
    public void levelReadsPitchAndRollAndCalibratesToTheCurrentPose() {
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        click("Bubble Level");
        sense(gravity, tiltedBy(0));
        assertTrue(shows("0.0 deg / 0.0 deg"));
        // x = -4.905 and z ≈ 8.496 with y = 0 is a pure 30 deg pitch, so roll stays 0.
        sense(gravity, -9.81f * 0.5f, 0f, 9.81f * 0.8660254f);
        assertTrue(shows("30.0 deg / 0.0 deg"));
        sense(gravity, tiltedBy(10));
        assertTrue(shows("0.0 deg / 10.0 deg"));

        // Calibrating at a 10 deg roll stores that roll as an offset. The same pose then reads 0,
        // and the pitch-only pose reads a roll of 0 − 10 = −10 while pitch is unchanged.
        click("Calibrate here");
        assertEquals("Level calibrated.", lastToast());
        sense(gravity, tiltedBy(10));
        assertTrue(shows("0.0 deg / 0.0 deg"));
        sense(gravity, -9.81f * 0.5f, 0f, 9.81f * 0.8660254f);
        assertTrue(shows("30.0 deg / -10.0 deg"));
        assertEquals(10f, prefs().getFloat("level_roll", 0f), 0.01f);
    }

    @Test
    public void levelCalibrationIsKeptAcrossStartsUntilReset() throws InterruptedException {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        click("Bubble Level");
        sense(accelerometer, tiltedBy(10));
        click("Calibrate here");
        // The activity is fully destroyed and a new one started, so the offset can only survive
        // through the preferences, not through memory.
        controller.pause().stop().destroy();

        activity = start().get();
        click("Bubble Level");
        sense(accelerometer, tiltedBy(10));
        assertTrue(shows("0.0 deg / 0.0 deg"));
        click("Reset");
        assertEquals("Calibration reset.", lastToast());
        assertFalse(prefs().contains("level_roll"));
        sense(accelerometer, tiltedBy(10));
        assertTrue(shows("0.0 deg / 10.0 deg"));
    }

    @Test
    public void levelWithoutASensorSaysSo() {
        // No sensor is added here, so the page has nothing to register with.
        click("Bubble Level");
        assertTrue(shows("No accelerometer detected."));
    }

    /**
     * Finds the ruler's drawing view as the first child of the layout holding the tip text. This
     * breaks if that layout's child order changes.
     */
    private View ruler() {
        return ((LinearLayout) withText("Precision tip: compare with a credit card (85.60 mm) and adjust calibration.")
                .get(0).getParent()).getChildAt(0);
    }

    /**
     * Mirrors the page's expected formula, mm = px / (xdpi · calibration) · 25.4. For example, at
     * xdpi 160 and calibration 1, 160 px gives "Distance: 25.4 mm  |  1.00 in".
     */
    private String distance(float px, float calibration) {
        float xdpi = activity.getResources().getDisplayMetrics().xdpi;
        float mm = px / (xdpi * calibration) * 25.4f;
        return String.format(Locale.US, "Distance: %.1f mm  |  %.2f in", mm, mm / 25.4f);
    }

    @Test
    public void rulerMeasuresBetweenItsGuidesWithAKeptCalibration() {
        click("Virtual Ruler");
        // Lets layout run so the ruler has a non-zero width to measure against.
        advance(20);
        View ruler = ruler();
        int width = ruler.getWidth();
        assertTrue(width > 0);
        touch(ruler, MotionEvent.ACTION_DOWN, 10, 50);
        // Dragging a guide from 10 to 0 is expected to leave a gap of 0.75 of the width, which
        // places the other guide at three quarters.
        touch(ruler, MotionEvent.ACTION_MOVE, 0, 50);
        assertTrue(shows(distance(width * 0.75f, 1f)));
        // A new press at the right edge moves the nearer guide there, so the guides span the full
        // width.
        touch(ruler, MotionEvent.ACTION_DOWN, width, 50);
        assertTrue(shows(distance(width, 1f)));

        click("+ calibration");
        click("+ calibration");
        // Two presses from 1.00 give 1.02, so each step is 0.01.
        assertEquals(1.02f, prefs().getFloat("ruler_cal", 1f), 0.0001f);
        assertTrue(shows(distance(width, 1.02f)));
        // Forty steps down from 1.02 would reach 0.62, but the value is expected to stop at 0.75,
        // its lower bound.
        for (int i = 0; i < 40; i++) click("- calibration");
        assertEquals(0.75f, prefs().getFloat("ruler_cal", 1f), 0.0001f);
        click("Reset");
        assertFalse(prefs().contains("ruler_cal"));
        assertTrue(shows(distance(width, 1f)));
    }

    @Test
    public void protractorReadsTheTouchAngleFromZeroToOneEighty() {
        click("Protractor");
        advance(20);
        assertTrue(shows("90 deg"));
        View protractor = ((LinearLayout) withText("90 deg").get(0).getParent()).getChildAt(0);
        float cx = protractor.getWidth() / 2f;
        // The expected pivot is at the horizontal centre, 82 % of the way down.
        float cy = protractor.getHeight() * 0.82f;
        // A point level with the pivot on its left is 0 deg. Up and right at 45 deg is 135 deg. A
        // point below the baseline on the right is clamped to 180 deg.
        touch(protractor, MotionEvent.ACTION_DOWN, cx - 100, cy);
        assertTrue(shows("0 deg"));
        touch(protractor, MotionEvent.ACTION_MOVE, cx + 100, cy - 100);
        assertTrue(shows("135 deg"));
        touch(protractor, MotionEvent.ACTION_MOVE, cx + 100, cy + 50);
        assertTrue(shows("180 deg"));
    }

    /**
     * Gravity points straight down z. A horizontal field of 30 uT is rotated so the computed
     * heading equals azimuthDeg, plus a vertical −40 uT component.
     */
    private void headFor(Sensor gravity, Sensor magnetic, double azimuthDeg) {
        double rad = Math.toRadians(azimuthDeg);
        // Enough readings for the low-pass filter to settle on them.
        for (int i = 0; i < 120; i++) {
            sense(gravity, 0f, 0f, 9.81f);
            sense(magnetic, (float) (-30 * Math.sin(rad)), (float) (30 * Math.cos(rad)), -40f);
        }
    }

    @Test
    public void compassNamesTheHeadingAcrossTheWrap() {
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        click("Compass");
        assertTrue(shows("--"));
        headFor(gravity, magnetic, 90);
        // The expectations imply eight 45 deg sectors centred on the compass points. Since 337 <
        // 337.5 it reads NW, 350 reads N, 23 > 22.5 reads NE, and 200 falls in S (157.5–202.5).
        assertTrue(shows("90 deg E"));
        headFor(gravity, magnetic, 337);
        assertTrue(shows("337 deg NW"));
        headFor(gravity, magnetic, 350);
        assertTrue(shows("350 deg N"));
        headFor(gravity, magnetic, 23);
        assertTrue(shows("23 deg NE"));
        headFor(gravity, magnetic, 200);
        assertTrue(shows("200 deg S"));
    }

    @Test
    public void compassWithoutAMagneticSensorSaysSo() {
        // Only an accelerometer is present, so the heading cannot be computed.
        addSensor(Sensor.TYPE_ACCELEROMETER);
        click("Compass");
        assertTrue(shows("Compass unavailable: magnetic sensor missing."));
    }
}
