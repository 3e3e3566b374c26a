/*
 * Checks how pages react to permission answers and to leaving or pausing the activity. Permission
 * tests open a page, answer the pending request with answerPermissions, and check the denial toast
 * or the page text. Lifecycle tests start live work (torch, camera preview thread, recorder,
 * sensor listeners, timers, screen brightness), then leave with back or pause the controller and
 * check that the work stopped. Resuming must restart it. ShadowMicLevel.started is static, so
 * recorder checks read the recorder started last.
 */
package com.brirorio.dreamkit;

import android.Manifest;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowMicLevel.class)
public class PermissionsLifecycleTest extends AppDriver {
    /**
     * The toast expected whenever any requested permission is refused.
     */
    private static final String DENIED = "Permission denied. You can enable it later in system settings.";

    @Test
    public void aDeniedPermissionCancelsTheActionWithAToastAndAGrantRunsIt() {
        // Opening the page requests only the camera permission before showing anything.
        click("Magnifier");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(false);
        assertEquals(DENIED, lastToast());
        // A refusal keeps the home screen showing "Toolbox".
        assertTrue(shows("Toolbox"));

        click("Magnifier");
        answerPermissions(true);
        assertTrue(shows("Camera zoom, flash and frozen preview"));
    }

    @Test
    public void oneOfTwoLocationPermissionsDeniedCancelsGpsSpeed() {
        click("GPS Speed");
        // Both location permissions are asked for at once, and refusing either one cancels the
        // page.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(true, false);
        assertEquals(DENIED, lastToast());
        assertFalse(shows("Speed, altitude and location"));

        // With coarse location already granted, only the missing fine permission is requested.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        click("GPS Speed");
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(true);
        assertTrue(shows("Speed, altitude and location"));
    }

    @Test
    public void aDeniedMicrophoneLeavesTheSoundMeterStopped() {
        // The field is static and outlives earlier tests, so it is cleared to prove no recorder
        // starts here.
        ShadowMicLevel.started = null;
        click("Sound Meter");
        click("Start");
        answerPermissions(false);
        assertEquals(DENIED, lastToast());
        assertTrue(shows("-- dB"));
        assertNull(ShadowMicLevel.started);
    }

    @Test
    public void aRecorderStartedByAGrantWhileItsDialogPausedTheAppStopsOnLeaving() {
        click("Sound Meter");
        click("Start");
        // The system's permission dialog pauses the activity; the answer comes before it resumes.
        controller.pause();
        // Answering while paused checks that a recorder started then is still tied to the page's
        // lifecycle.
        answerPermissions(true);
        controller.resume();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, ShadowMicLevel.started.getState());
        back();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowMicLevel.started.getState());
    }

    /**
     * Scans every live thread for one named "CameraPreview", which is how the preview is detected
     * as running.
     */
    private boolean cameraThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CameraPreview") && thread.isAlive()) return true;
        }
        return false;
    }

    @Test
    public void leavingAPageStopsItsTorchCameraRecorderSensorsAndTickers() throws InterruptedException {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        click("Flashlight + SOS");
        click("SOS");
        // Opening the screen light while SOS runs is expected to leave the torch off.
        click("Open screen light");
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        assertTrue(shows("Full-screen colored light"));
        // Two seconds is long enough for any leftover SOS ticker to have lit the torch.
        advance(2000);
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        back();

        click("Magnifier");
        surfaceReady();
        assertTrue(cameraThreadAlive());
        back();
        assertFalse(cameraThreadAlive());

        click("Sound Meter");
        click("Start");
        back();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowMicLevel.started.getState());

        addSensor(Sensor.TYPE_LIGHT);
        click("Light Meter");
        // One registered listener while open, none after leaving.
        assertEquals(1, shadowOf(sensorManager()).getListeners().size());
        back();
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());

        click("Stopwatch + Timer");
        nth(EditText.class, 0).setText("1");
        // Index 1 picks the timer's Start, not the stopwatch's.
        click("Start", 1);
        back();
        // 120 s outlasts a timer of 1 whether it counts seconds or minutes, so no tone means
        // leaving stopped it.
        advance(120_000);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void pausingTheActivityStopsLiveWorkAndResumingRestartsIt() throws InterruptedException {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        click("Flashlight + SOS");
        click("Turn on");
        controller.pause();
        // Pausing turns the torch off, and resuming does not relight it, so the button still
        // offers "Turn on".
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));
        controller.resume();
        assertTrue(shows("Turn on"));
        click("2 min");
        back();
        assertFalse(shadowOf(cameraManager()).getTorchMode("0"));

        click("Magnifier");
        surfaceReady();
        controller.pause();
        assertFalse(cameraThreadAlive());
        controller.resume();
        assertTrue(cameraThreadAlive());

        back();
        click("Sound Meter");
        click("Start");
        controller.pause();
        // Pausing releases the recorder rather than only stopping it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowMicLevel.started.getState());
        controller.resume();

        back();
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        click("Metal Detector");
        controller.pause();
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(sensorManager()).getListeners().size());

        back();
        // The window brightness before the page, which a pause must restore.
        float before = activity.getWindow().getAttributes().screenBrightness;
        click("Screen Light");
        controller.pause();
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0f);
        controller.resume();
        // On resume the page sets full brightness again.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void theBannerIsHiddenWhileScreenLightIsOpen() {
        // The banner's container is what gets hidden, not the ad view itself.
        View container = (View) adView().getParent();
        click("Screen Light");
        assertEquals(View.GONE, container.getVisibility());
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // Lets the relayout after rotation run, so the check sees the state after the
        // configuration change.
        advance(20);
        assertEquals(View.GONE, container.getVisibility());
        back();
        assertEquals(View.VISIBLE, container.getVisibility());
        // Other pages show the banner, so hiding applies only to the screen light.
        click("Counter");
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
