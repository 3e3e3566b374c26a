/*
 * Checks the meter pages (sound, light, magnetic field, GPS speed and barometer) by feeding inputs
 * and asserting the formatted text. Sensor pages get values through sense. The sound meter reads
 * amplitudes from ShadowMicLevel, whose static level the test changes between timed polls. The GPS
 * page is fed through the location manager's shadow, both as a cached last-known location and as a
 * live update.
 */
package com.brirorio.dreamkit;

import android.Manifest;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Swaps MediaRecorder for a shadow whose getMaxAmplitude returns the static level set below.
 */
@Config(shadows = ShadowMicLevel.class)
public class MetersTest extends AppDriver {

    @Test
    public void soundMeterShowsTheMicrophoneLevelInDecibels() {
        grant(Manifest.permission.RECORD_AUDIO);
        click("Sound Meter");
        // Set before Start so the first reading uses it. The expectations fit 20·log10(amplitude):
        // 32767 gives ≈ 90.3, shown as 90, and 3277 gives ≈ 70.3, shown as 70.
        ShadowMicLevel.level = 32767;
        click("Start");
        assertTrue(shows("90 dB"));
        ShadowMicLevel.level = 3277;
        // Advancing 250 ms lets the next poll pick up the new level.
        advance(250);
        assertTrue(shows("70 dB"));
        // Zero amplitude shows 0 dB rather than the log of zero.
        ShadowMicLevel.level = 0;
        advance(250);
        assertTrue(shows("0 dB"));
        click("Stop");
        // Raising the level after Stop and waiting a second must not change the reading, which
        // shows polling has ended.
        ShadowMicLevel.level = 32767;
        advance(1000);
        assertTrue(shows("0 dB"));
    }

    @Test
    public void lightMeterShowsLux() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        click("Light Meter");
        assertTrue(shows("-- lux"));
        sense(light, 350f);
        assertTrue(shows("350 lux"));
        sense(light, 12000f);
        assertTrue(shows("12000 lux"));
    }

    @Test
    public void metalDetectorShowsFieldStrengthAndAxes() {
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        click("Metal Detector");
        // The magnitude is √(30² + 40²) = 50.
        sense(magnetic, 30f, -40f, 0f);
        assertTrue(shows("50 uT"));
        assertTrue(shows("X: 30  Y: -40  Z: 0"));
        sense(magnetic, 0f, 0f, -48f);
        assertTrue(shows("48 uT"));
        assertTrue(shows("X: 0  Y: 0  Z: -48"));
    }

    @Test
    public void gpsSpeedShowsSpeedAltitudePositionAndAccuracy() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The cached location has no altitude and no speed, hence "--" and 0.0 km/h.
        Location cached = new Location(LocationManager.GPS_PROVIDER);
        cached.setLatitude(48.85837);
        cached.setLongitude(2.29448);
        cached.setAccuracy(12f);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
        click("GPS Speed");
        assertTrue(shows("0.0 km/h"));
        assertTrue(shows("Altitude: --\nLat: 48.85837  Lon: 2.29448\nAccuracy: 12 m"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.85678);
        fix.setLongitude(151.21530);
        fix.setSpeed(10f);
        fix.setAltitude(58.4);
        fix.setAccuracy(4f);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Runs queued work so the simulated location reaches the page.
        idle();
        // 10 m/s × 3.6 = 36.0 km/h, and an altitude of 58.4 rounds to 58 m.
        assertTrue(shows("36.0 km/h"));
        assertTrue(shows("Altitude: 58 m\nLat: -33.85678  Lon: 151.21530\nAccuracy: 4 m"));
        // Refresh is expected to re-read the last known location, replacing the live one.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
        click("Refresh");
        assertTrue(shows("Altitude: --\nLat: 48.85837  Lon: 2.29448\nAccuracy: 12 m"));
    }

    @Test
    public void barometerShowsPressureAndEstimatedAltitude() {
        Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
        click("Barometer");
        sense(pressure, 1013.25f);
        // One decimal turns 1013.25 into 1013.3, and standard sea-level pressure gives 0 m.
        assertTrue(shows("1013.3 hPa"));
        assertTrue(shows("Estimated altitude: 0 m"));
        sense(pressure, 900f);
        assertTrue(shows("900.0 hPa"));
        // 44330·(1 − (900/1013.25)^(1/5.255)) ≈ 988.6, shown as 989. This matches the
        // standard-atmosphere formula.
        assertTrue(shows("Estimated altitude: 989 m"));
    }
}
