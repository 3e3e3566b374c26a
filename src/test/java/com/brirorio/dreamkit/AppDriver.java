/*
 * Base class for the UI tests. Before each test, launch() starts MainActivity through a launcher
 * intent and stores the application, the controller and the activity in protected fields that
 * every helper reads. Helpers find views by walking the decor view tree, skipping any subtree that
 * is not VISIBLE, and act on them as a user would: clicking by shown text, pressing back,
 * touching, or feeding sensor events. Each action then idles the main looper, so the work it
 * posted has run before the test checks the result. Other helpers play the system's part: granting
 * or answering permissions, registering cameras and sensors, and handing a preview its surface.
 */
package com.brirorio.dreamkit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as Android starts a launcher activity and drives it the way a user does:
 * views are found and clicked by their text.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /**
     * launch() sets these fields again before each test. Helpers read the activity field rather
     * than asking the controller, so a test that starts a new activity must assign it here itself.
     */
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void launch() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        controller = start();
        activity = controller.get();
    }

    /**
     * setup() takes the activity through create, start and resume. The loop then runs at most 20
     * rounds of a 10 ms sleep and a looper idle, about 200 ms in all, and ends early once an
     * AdView is in the tree. The last idle runs whatever the final round left posted, even when no
     * banner arrived.
     */
    protected ActivityController<MainActivity> start() throws InterruptedException {
        // The same action and category a home screen uses, with the component set explicitly to
        // MainActivity in the application's package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The ads SDK starts on a worker thread, which posts the banner back to the main looper.
        for (int i = 0; i < 20 && adView(started.get()) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        return started;
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock, so delayed work
     * stays queued; timed behaviour needs advance() instead.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, running what falls due, layout and drawing included. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Grants at the application level, so the app's permission checks see these permissions as
     * granted.
     */
    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The system's answer to the last permission request: granted or denied for each. */
    protected void answerPermissions(boolean... granted) {
        // Results are matched to the recorded request by position, so pass one flag for each
        // requested permission, in the same order.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission was asked for", request);
        int[] results = new int[granted.length];
        for (int i = 0; i < granted.length; i++) {
            results[i] = granted[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivered the way the system does, which also ends the request in progress.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The request code and the permission names come from the recorded request, so the
        // activity's result handling receives exactly what it asked for.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    /** Every shown view of the type, in layout order. */
    protected <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root(), type, found);
        return found;
    }

    /**
     * Depth-first, parent before children, so the list follows layout order. A view that is
     * INVISIBLE or GONE is dropped together with all of its descendants, even ones that are
     * themselves VISIBLE.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /**
     * The index counts only shown views of the type; an index past the end throws from the list.
     */
    protected <T extends View> T nth(Class<T> type, int index) {
        return all(type).get(index);
    }

    protected List<TextView> withText(String text) {
        List<TextView> found = new ArrayList<>();
        for (TextView view : all(TextView.class)) {
            // contentEquals compares the whole text of any CharSequence, styled text included, so
            // "2" does not match a view showing "12".
            if (text.contentEquals(view.getText())) found.add(view);
        }
        return found;
    }

    protected boolean shows(String text) {
        return !withText(text).isEmpty();
    }

    protected void click(String text) {
        click(text, 0);
    }

    /** Clicks the index-th clickable view showing the text, or the card that holds it. */
    protected void click(String text, int index) {
        // Each matching text view is walked up its parents until one has a click listener, so text
        // inside a card clicks the card. Text with no clickable ancestor is skipped, and two
        // matching texts in one card add that card twice.
        List<View> targets = new ArrayList<>();
        for (View view : withText(text)) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view.hasOnClickListeners()) targets.add(view);
        }
        // For example, click("Start", 1) needs at least two clickable targets and fails with this
        // message otherwise.
        if (targets.size() <= index) throw new AssertionError("nothing clickable shows \"" + text + "\"");
        targets.get(index).performClick();
        idle();
    }

    /**
     * Goes through the back dispatcher, so the activity's registered back callbacks decide what
     * happens.
     */
    protected void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    protected void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0, and the coordinates are relative to the
        // view. The event is recycled after dispatch, so nothing may keep it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    protected String lastToast() {
        // Null when no toast has been shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    protected SharedPreferences prefs() {
        // The private preferences file toolbox (mode 0), where the app keeps state such as the
        // counter's value.
        return app.getSharedPreferences("toolbox", 0);
    }

    protected Sensor addSensor(int type) {
        // The sensor is registered with the shadow sensor manager so the app's lookups find it;
        // sense() then feeds it values.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    protected void sense(Sensor sensor, float... values) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        idle();
    }

    /** A camera that the camera manager lists, with the characteristics a phone reports. */
    protected ShadowCameraCharacteristics addCamera(String id, int lensFacing, boolean flash) {
        // Only lens facing and flash availability are set here. Callers can set more keys on the
        // returned shadow, such as the maximum digital zoom, before the app reads them.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameraManager()).addCamera(id, characteristics);
        return shadow;
    }

    /** The system's part: the preview's TextureView gets its SurfaceTexture and tells its listener. */
    protected TextureView surfaceReady() throws InterruptedException {
        // Takes the first shown TextureView, so a camera tool must already be open.
        TextureView preview = nth(TextureView.class, 0);
        SurfaceTexture surface = new SurfaceTexture(false);
        preview.setSurfaceTexture(surface);
        // Calls the listener directly with a 1280 by 720 size, the callback the system makes once
        // the surface exists.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
        // The camera opens on its own thread.
        Thread.sleep(100);
        // Runs whatever the camera thread has posted to the main looper by the end of the fixed
        // 100 ms wait.
        idle();
        return preview;
    }

    protected CameraManager cameraManager() {
        return (CameraManager) app.getSystemService(Application.CAMERA_SERVICE);
    }

    protected SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
    }

    protected View adView() {
        return adView(activity);
    }

    /**
     * The same walk as all(), so a banner in a hidden container counts as absent. It returns null
     * instead of throwing, which lets start() poll for the banner.
     */
    private static View adView(MainActivity activity) {
        List<AdView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), AdView.class, found);
        return found.isEmpty() ? null : found.get(0);
    }
}
