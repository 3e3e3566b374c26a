package com.brirorio.dreamkit;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Robolectric's capture session keeps no request: this one records the flash mode of the last
 * repeating preview request, which is what lights a camera's flash.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowPreviewRequests extends ShadowCameraCaptureSessionImpl {
    static volatile Integer lastFlashMode;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        lastFlashMode = request.get(CaptureRequest.FLASH_MODE);
        return super.setRepeatingRequest(request, callback, handler);
    }
}
