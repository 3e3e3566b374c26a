/*
 * Tests the flashlight tool. Each test registers a camera, grants the camera permission, opens the
 * tool, and reads the torch state of camera 0 from the shadow camera manager. Timed modes are
 * checked by advancing the main looper's clock in small steps: strobe toggling, the SOS pattern
 * sampled every 20 ms, and the auto-off presets. ShadowTorchStrength, registered for this class,
 * exposes a static lastLevel that the strength test resets and then reads.
 */
package com.brirorio.dreamkit;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowTorchStrength.class)
public class FlashlightTest extends AppDriver {

    private void openFlashlight() {
        grant(Manifest.permission.CAMERA);
        click("Flashlight + SOS");
    }

    private boolean torch() {
        // Camera id 0 is the id the back camera gets in these tests.
        return shadowOf(cameraManager()).getTorchMode("0");
    }

    @Test
    public void turnOnThenTurnOffSwitchesTheFlash() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        openFlashlight();
        click("Turn on");
        assertTrue(torch());
        assertTrue(shows("On"));
        click("Turn off");
        assertFalse(torch());
        assertTrue(shows("Off"));
        assertTrue(shows("Turn on"));
    }

    @Test
    public void strengthSliderChoosesTheLevelWhereTheFlashHasLevels() {
        ShadowTorchStrength.lastLevel = 0;
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true)
                .set(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL, 5);
        openFlashlight();
        SeekBar strength = nth(SeekBar.class, 0);
        // A maximum level of 5 gives a bar from 0 to 4, so the level is progress plus one:
        // progress 2 turns the torch on at level 3.
        assertEquals(4, strength.getMax());
        strength.setProgress(2);
        click("Turn on");
        assertEquals(3, ShadowTorchStrength.lastLevel);
        assertTrue(torch());
    }

    @Test
    public void withoutAFlashTurnOnFailsWithAToast() {
        // Only a front camera without a flash is listed, so turning on fails and the state stays
        // Off.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false);
        openFlashlight();
        click("Turn on");
        assertEquals("Could not turn on the flash.", lastToast());
        assertTrue(shows("Off"));
        assertTrue(shows("Turn on"));
    }

    @Test
    public void strobeTogglesAtItsFrequencyAndTurnOnLeavesASteadyTorch() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        openFlashlight();
        click("Strobe");
        assertTrue(shows("Strobe frequency: 8 Hz"));
        assertTrue(torch());
        advance(62);
        // At 8 Hz the torch is on at the start, off after 62 ms and on again after 124 ms.
        assertFalse(torch());
        advance(62);
        assertTrue(torch());

        click("Stop");
        assertFalse(torch());
        nth(SeekBar.class, 1).setProgress(19);
        // The frequency bar's progress is the frequency minus one: progress 19 shows 20 Hz.
        assertTrue(shows("Strobe frequency: 20 Hz"));
        click("Strobe");
        advance(34);
        assertTrue(torch());
        advance(1);
        assertFalse(torch());

        // Turn on ends the strobe: the torch stays on through a further second of clock.
        click("Turn on");
        assertTrue(torch());
        assertTrue(shows("Turn off"));
        advance(1000);
        assertTrue(torch());
    }

    @Test
    public void sosFlashesThreeShortThreeLongThreeShort() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        openFlashlight();
        click("SOS");
        assertTrue(shows("SOS active"));
        assertTrue(shows("Stop SOS"));
        StringBuilder seen = new StringBuilder();
        for (int ms = 0; ms < 5000; ms += 20) {
            seen.append(torch() ? '#' : '.');
            advance(20);
        }
        // 20 ms a character: 180 ms on is 9, 520 ms on is 26.
        String flashes = seen.toString().replaceAll("\\.+", " ").trim();
        // Nine flashes: three of 9 samples, three of 26 and three of 9. The dark runs between them
        // fold to single spaces, and trim drops the dark edges.
        assertEquals("######### ######### ######### ########################## ##########################"
                + " ########################## ######### ######### #########", flashes);
        click("Stop SOS");
        assertFalse(torch());
        assertTrue(shows("Off"));
    }

    @Test
    public void autoOffSwitchesTheTorchOffWhenItsTimeIsUp() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        openFlashlight();
        click("2 min");
        assertTrue(shows("Auto-off in 120 s"));
        assertTrue(torch());
        // The 2 min preset turns the torch on and switches it off 120,000 ms later: it is still on
        // at 119,990 ms and off 10 ms after that.
        advance(119_990);
        assertTrue(torch());
        advance(10);
        assertFalse(torch());
        assertTrue(shows("Off"));
        // A later preset replaces the earlier one's switch-off.
        click("30 s");
        click("5 min");
        assertTrue(shows("Auto-off in 300 s"));
        // The 30 s preset clicked first never fires: the torch is still on long after 30 s and
        // goes off only at 300 s.
        advance(299_990);
        assertTrue(torch());
        advance(10);
        assertFalse(torch());
    }
}
