/*
 * Tests the magnifier and mirror tools. Each test registers cameras with a chosen lens facing,
 * flash and zoom limit, grants the camera permission, opens the tool by its card, and then hands
 * the preview its surface. The preview's horizontal scale shows whether the image is mirrored, and
 * the zoom bar's label is checked against each camera's maximum. ShadowPreviewRequests, registered
 * for the whole class, exposes a static lastFlashMode that the tests clear and then read.
 */
package com.brirorio.dreamkit;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@Config(shadows = ShadowPreviewRequests.class)
public class CameraToolsTest extends AppDriver {

    @Test
    public void magnifierZoomsUpToTheCameraMaximumWithFlashFreezeAndOneX() throws InterruptedException {
        // The front camera is listed first, so the magnifier must pick the back camera by its lens
        // facing, not by its place in the list.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true)
                .set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        grant(Manifest.permission.CAMERA);
        click("Magnifier");
        assertEquals(1f, surfaceReady().getScaleX(), 0f);
        SeekBar zoom = nth(SeekBar.class, 0);
        // Progress 45 shows 4.5x, a tenth of the progress, which is below this camera's maximum of
        // 8.
        zoom.setProgress(45);
        assertTrue(shows("Zoom: 4.5x"));
        click("Flash");
        assertTrue(shows("Flash off"));
        click("Freeze");
        assertTrue(shows("Resume"));
        // Cleared so that the poll below waits for a request made after Resume, not one left over
        // from before.
        ShadowPreviewRequests.lastFlashMode = null;
        click("Resume");
        assertTrue(shows("Freeze"));
        // The camera reopens on its own thread, with the flash off.
        for (int i = 0; i < 100 && ShadowPreviewRequests.lastFlashMode == null; i++) {
            // Bounded at 100 rounds of 20 ms, about 2 s. If no request arrives, the unboxing cast
            // below fails on the null value.
            Thread.sleep(20);
            idle();
        }
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) ShadowPreviewRequests.lastFlashMode);
        // The button label names the next action, so Flash off means the torch was just turned on,
        // as the torch mode of the latest request confirms.
        click("Flash");
        assertTrue(shows("Flash off"));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) ShadowPreviewRequests.lastFlashMode);
        click("1x");
        assertTrue(shows("Zoom: 1.0x"));
        // No toast means the tool reported no camera error at any point.
        assertNull(lastToast());
    }

    @Test
    public void magnifierWithoutABackCameraSaysSo() throws InterruptedException {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false);
        grant(Manifest.permission.CAMERA);
        click("Magnifier");
        surfaceReady();
        // With only a front camera listed, the magnifier reports the missing back camera with a
        // toast.
        assertEquals("Rear camera not found.", lastToast());
    }

    @Test
    public void mirrorFlipsTheFrontCameraAndBrightensTheScreen() throws InterruptedException {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false)
                .set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        grant(Manifest.permission.CAMERA);
        click("Mirror");
        assertEquals(-1f, surfaceReady().getScaleX(), 0f);
        // Progress 90 would be 9.0x, but the label stops at this camera's maximum of 4.
        nth(SeekBar.class, 0).setProgress(90);
        assertTrue(shows("Zoom: 4.0x"));
        float before = activity.getWindow().getAttributes().screenBrightness;
        click("Bright screen");
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        click("Auto brightness");
        assertEquals(before, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(shows("Bright screen"));
        // Also pins the starting value to the system default, so the restore returns to no
        // override at all.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, before, 0f);
        assertNull(lastToast());
    }
}
