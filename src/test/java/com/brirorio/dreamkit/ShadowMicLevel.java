package com.brirorio.dreamkit;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Robolectric's recorder hears nothing: this one hears the level a test sets. */
@Implements(MediaRecorder.class)
public class ShadowMicLevel extends ShadowMediaRecorder {
    static int level;
    /** The recorder started last, to read its state. */
    static ShadowMicLevel started;

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = this;
    }

    @Implementation
    protected int getMaxAmplitude() {
        return level;
    }
}
