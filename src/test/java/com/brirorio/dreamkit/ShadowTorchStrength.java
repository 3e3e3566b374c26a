package com.brirorio.dreamkit;

import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

/**
 * Robolectric has no shadow for the torch strength API: this one records the level asked for and
 * lights the torch as the system would.
 */
@Implements(CameraManager.class)
public class ShadowTorchStrength extends ShadowCameraManager {
    static int lastLevel;

    @Implementation(minSdk = 33)
    protected void turnOnTorchWithStrengthLevel(String cameraId, int level) {
        lastLevel = level;
        setTorchMode(cameraId, true);
    }
}
