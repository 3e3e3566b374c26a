/*
 * A single activity that builds its whole interface in code: a home grid of tool cards, and one
 * tool page at a time shown in the content frame between the header and an ad banner. Each tool
 * page builds its views, wires listeners, and may leave an activeCleanup and an activeRestart
 * runnable. runCleanup runs the cleanup whenever another page opens. The lifecycle callbacks stop
 * all live work on pause, rerun the restart on resume, and stop everything on destroy. Ads start
 * only after the consent flow allows requests, then load an adaptive banner sized to the
 * container. Nested custom views draw the level, ruler, protractor, compass, meters and card
 * glyphs, and an inner parser evaluates calculator input.
 */
package com.brirorio.dreamkit;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the state of every tool in fields because only one page is shown at a time. Torch, camera,
 * recorder and ticker fields outlive a page's views, so stopAllLiveWork can still reach them from
 * the lifecycle callbacks after the page is replaced.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * setupAds returns at once when this is empty, so no consent request, privacy link or banner
     * is created at all.
     */
    private static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    /**
     * The unit id given to every AdView that loadAdaptiveBanner creates.
     */
    private static final String ADMOB_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String ADMOB_TEST_BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";

    /**
     * Request codes key pendingPermissionActions, so each kind of permission request has its own
     * pending slot; a second request with the same code before the answer replaces the earlier
     * action.
     */
    private static final int REQ_CAMERA = 10;
    private static final int REQ_AUDIO = 11;
    private static final int REQ_LOCATION = 12;

    /**
     * Shared palette for backgrounds, text, borders and buttons; the hero colours feed only the
     * gradient on the home banner.
     */
    private static final int COLOR_PRIMARY = Color.rgb(15, 23, 42);
    private static final int COLOR_PRIMARY_SOFT = Color.rgb(30, 41, 59);
    private static final int COLOR_ACCENT = Color.rgb(20, 184, 166);
    private static final int COLOR_WARN = Color.rgb(245, 158, 11);
    private static final int COLOR_DANGER = Color.rgb(220, 38, 38);
    private static final int COLOR_BG = Color.rgb(246, 248, 250);
    private static final int COLOR_TEXT = Color.rgb(15, 23, 42);
    private static final int COLOR_MUTED = Color.rgb(100, 116, 139);
    private static final int COLOR_LINE = Color.rgb(226, 232, 240);
    private static final int COLOR_SOFT = Color.rgb(241, 245, 249);
    private static final int COLOR_CARD = Color.WHITE;
    private static final int COLOR_INK = Color.rgb(2, 6, 23);
    private static final int COLOR_HERO_A = Color.rgb(124, 58, 237);
    private static final int COLOR_HERO_B = Color.rgb(6, 182, 212);
    private static final int COLOR_HERO_C = Color.rgb(249, 115, 22);

    /**
     * Glyph ids are the switch keys in ToolGlyphView.onDraw; GLYPH_KIT draws the hero icon, and
     * any id without a case falls through to that same kit drawing.
     */
    private static final int GLYPH_FLASH = 0;
    private static final int GLYPH_MAGNIFIER = 1;
    private static final int GLYPH_MIRROR = 2;
    private static final int GLYPH_LEVEL = 3;
    private static final int GLYPH_RULER = 4;
    private static final int GLYPH_PROTRACTOR = 5;
    private static final int GLYPH_COMPASS = 6;
    private static final int GLYPH_SOUND = 7;
    private static final int GLYPH_LIGHT = 8;
    private static final int GLYPH_MAGNET = 9;
    private static final int GLYPH_GPS = 10;
    private static final int GLYPH_BAROMETER = 11;
    private static final int GLYPH_CONVERTER = 12;
    private static final int GLYPH_CALCULATOR = 13;
    private static final int GLYPH_TIMER = 14;
    private static final int GLYPH_SCREEN = 15;
    private static final int GLYPH_COUNTER = 16;
    private static final int GLYPH_PASSWORD = 17;
    private static final int GLYPH_KIT = 18;
    private static final int GLYPH_VIBRATION = 19;


    /**
     * Backing store for the level offsets, ruler calibration and counter value, so those survive
     * leaving the page and restarting the app.
     */
    private SharedPreferences prefs;
    /**
     * Every ticker (strobe, SOS, auto-off, sound meter, stopwatch, timer) and the ad-loading
     * repost run on this main-thread handler, so their view updates need no extra thread hop.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a request code to the action to run once the permission dialog answers;
     * onRequestPermissionsResult removes the entry, so each stored action runs at most once.
     */
    private final Map<Integer, Runnable> pendingPermissionActions = new HashMap<>();

    /**
     * System services are fetched once in onCreate and shared by every tool page.
     */
    private SensorManager sensorManager;
    private CameraManager cameraManager;
    private LocationManager locationManager;

    /**
     * Created once in setupRoot; pages only replace the children of content and change the header
     * texts and back button visibility.
     */
    private LinearLayout root;
    private LinearLayout header;
    private FrameLayout content;
    private FrameLayout adContainer;
    private TextView titleView;
    private TextView subtitleView;
    private Button backButton;
    private TextView privacyLink;

    /**
     * Stops whatever the current page started; set by the page builder, consumed by runCleanup,
     * and saved and restored across onPause.
     */
    private Runnable activeCleanup;
    /**
     * Starts again what the page's cleanup stopped when the activity paused; runCleanup clears it.
     * The sensor and GPS pages also make their first start through it.
     */
    private Runnable activeRestart;

    /**
     * Torch state is shared by the steady light, strobe, SOS and auto-off paths; torchOn is only
     * set true after a successful camera manager call and falls back to false on any failure.
     */
    private boolean torchOn;
    private boolean strobeActive;
    private boolean sosActive;
    /**
     * Each ticker reposts itself; keeping the instance lets stopStrobe and stopSos remove the
     * pending post.
     */
    private Runnable strobeRunnable;
    private Runnable sosRunnable;
    private Runnable autoOffRunnable;
    /**
     * One-based brightness level; maxTorchStrength stays 1 when the device reports no adjustable
     * strength, which also makes the slider a single position.
     */
    private int torchStrength = 1;
    private int maxTorchStrength = 1;
    /**
     * Id of the first rear camera with a flash, found once and then reused by every torch call.
     */
    private String torchCameraId;

    /**
     * Camera preview state used by both the magnifier and the mirror; the texture belongs to the
     * current camera page and the rest is rebuilt by openCamera and cleared by stopCamera.
     */
    private TextureView cameraTexture;
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private String openedCameraId;
    /**
     * Full sensor area from the characteristics; updateCameraPreview crops a centred part of it to
     * zoom.
     */
    private Rect cameraActiveArray;
    /**
     * Current zoom factor, from 1 up to cameraMaxZoom, which openCamera limits to at most 12.
     */
    private float cameraZoom = 1f;
    private float cameraMaxZoom = 1f;
    /**
     * Asks the preview request for torch flash mode; it lives only as long as the camera session
     * and stopCamera resets it.
     */
    private boolean cameraTorch;
    /**
     * While true the camera stays closed and the TextureView keeps its last frame; the page
     * restart checks it before reopening.
     */
    private boolean frozenPreview;

    /**
     * Recorder kept open only while the meter runs, so getMaxAmplitude can be polled; null
     * whenever stopped.
     */
    private MediaRecorder soundRecorder;
    private boolean soundMeterRunning;
    private Runnable soundMeterRunnable;

    /**
     * Stopwatch time is stopwatchElapsedBeforePause plus the time since stopwatchBase, both on the
     * elapsedRealtime clock, so display ticks never accumulate drift.
     */
    private long stopwatchBase;
    private long stopwatchElapsedBeforePause;
    private boolean stopwatchRunning;
    private Runnable stopwatchRunnable;
    /**
     * Countdown end on the elapsedRealtime clock; each tick derives the remaining time from it
     * instead of counting ticks.
     */
    private long timerEndAt;
    private boolean timerRunning;
    private Runnable timerRunnable;

    /**
     * Snapshot of the window attributes taken before any page changes brightness;
     * resetScreenBrightness copies its brightness back.
     */
    private WindowManager.LayoutParams originalWindowAttributes;

    private AdView adView;
    /**
     * Set by setupAds; null when ads are skipped, which the ad helpers check before use.
     */
    private ConsentInformation consentInformation;
    /**
     * Guards initializeMobileAdsAndLoadBanner so the several consent callbacks that may allow ads
     * start the SDK only once.
     */
    private boolean adsStartRequested;
    /**
     * True while the screen light page hides the banner; setAdContainerVisible keeps the container
     * gone whatever the ad listener reports.
     */
    private boolean adSuppressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences file shared by all tools that persist values.
        prefs = getSharedPreferences("toolbox", MODE_PRIVATE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Copied before any page touches brightness, so it holds the window's starting brightness
        // for later restores.
        originalWindowAttributes = new WindowManager.LayoutParams();
        originalWindowAttributes.copyFrom(getWindow().getAttributes());

        // Views must exist first: setupAds' callbacks update privacyLink and load into
        // adContainer, and showHome fills content and the header.
        setupRoot();
        setupAds();
        // The callback stays enabled, so every back press comes here: on a tool page (back button
        // shown) it returns to the grid instead of leaving.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backButton.getVisibility() == View.VISIBLE) {
                    showHome();
                } else {
                    // On the home grid the callback disables itself and re-dispatches, so the
                    // dispatcher falls through to the default behaviour of finishing the activity
                    // or moving the task back. It is enabled again for when the activity returns.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        // The home grid is the first page; it sets no cleanup or restart.
        showHome();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            // Lets the ad library pause its own work while the activity is hidden; resumed in
            // onResume.
            adView.pause();
        }
        // Torch, camera, recorder, sensors held by the page and tickers are all stopped when the
        // activity leaves the foreground. This also runs the open page's cleanup; the cleanup and
        // restart are kept, so the page still cleans up on leaving and restarts in onResume.
        Runnable cleanup = activeCleanup, restart = activeRestart;
        stopAllLiveWork();
        activeCleanup = cleanup;
        activeRestart = restart;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            // Matching resume for the pause in onPause.
            adView.resume();
        }
        // Reopens the camera, reregisters sensors, rerequests GPS or reapplies brightness,
        // depending on which page is open; pages that set no restart stay stopped until the user
        // starts them again.
        if (activeRestart != null) activeRestart.run();
    }

    @Override
    protected void onDestroy() {
        // Same teardown as on pause, but the cleanup and restart are not restored, since the
        // activity will not come back.
        stopAllLiveWork();
        if (adView != null) {
            // The ad view is destroyed and cleared, so a posted size callback in
            // loadAdaptiveBanner sees null and skips loading.
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change delivered here rebuilds the banner, so the adaptive size is
        // computed again for the new width and orientation, but only when consent already allows
        // ad requests.
        if (consentInformation != null && consentInformation.canRequestAds()) {
            loadAdaptiveBanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removing the entry means a repeated or stale result for the same code finds nothing and
        // is ignored.
        Runnable action = pendingPermissionActions.remove(requestCode);
        if (action == null) return;

        // An interrupted request returns no results and counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        // The action runs only when every requested permission was granted; a partial grant takes
        // the denied branch.
        if (granted) {
            action.run();
        } else {
            toast("Permission denied. You can enable it later in system settings.");
        }
    }

    private void setupRoot() {
        // Status and navigation bars get the darkest palette colour so they blend with the header
        // gradient.
        getWindow().setStatusBarColor(COLOR_INK);
        getWindow().setNavigationBarColor(COLOR_INK);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(COLOR_BG);

        header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The top padding adds the status bar height on top of 13 dp, so the header text sits
        // below the status bar area.
        header.setPadding(dp(16), getStatusBarHeight() + dp(13), dp(16), dp(13));
        // Three-stop horizontal gradient with square corners (radius 0).
        header.setBackground(gradient(new int[]{COLOR_INK, Color.rgb(49, 46, 129), Color.rgb(8, 145, 178)},
                GradientDrawable.Orientation.LEFT_RIGHT, 0));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        backButton = new Button(this);
        backButton.setText("<");
        backButton.setTextSize(22);
        backButton.setTextColor(Color.WHITE);
        backButton.setAllCaps(false);
        backButton.setGravity(Gravity.CENTER);
        backButton.setBackground(rounded(COLOR_PRIMARY_SOFT, COLOR_PRIMARY_SOFT, 8));
        // Hidden on the home grid; beginTool and showScreenLightTool show it, and the back
        // callback reads this visibility to decide between going home and leaving.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(v -> showHome());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        backParams.setMargins(0, 0, dp(12), 0);
        header.addView(backButton, backParams);

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(23);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(false);
        subtitleView = new TextView(this);
        subtitleView.setTextColor(Color.rgb(219, 234, 254));
        subtitleView.setTextSize(13);
        subtitleView.setSingleLine(false);
        titles.addView(titleView);
        titles.addView(subtitleView);
        // Width 0 with weight 1 lets the titles take all space left after the back button and the
        // two link chips, wrapping long titles onto more lines.
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView website = new TextView(this);
        website.setText("toolmaker.example");
        website.setTextColor(Color.argb(210, 255, 255, 255));
        website.setTextSize(11);
        website.setGravity(Gravity.CENTER);
        website.setSingleLine(true);
        website.setPadding(dp(9), dp(6), dp(9), dp(6));
        website.setBackground(rounded(Color.argb(32, 255, 255, 255), Color.argb(62, 255, 255, 255), 8));
        // Opens the site through openWebsite, which prefers one browser package and falls back to
        // any browser.
        website.setOnClickListener(v -> openWebsite("https://toolmaker.example"));
        website.setClickable(true);
        LinearLayout.LayoutParams websiteParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        websiteParams.setMargins(dp(10), 0, 0, 0);
        header.addView(website, websiteParams);

        privacyLink = new TextView(this);
        privacyLink.setText("Privacy");
        privacyLink.setTextColor(Color.argb(210, 255, 255, 255));
        privacyLink.setTextSize(11);
        privacyLink.setGravity(Gravity.CENTER);
        privacyLink.setSingleLine(true);
        privacyLink.setPadding(dp(9), dp(6), dp(9), dp(6));
        privacyLink.setBackground(rounded(Color.argb(32, 255, 255, 255), Color.argb(62, 255, 255, 255), 8));
        privacyLink.setOnClickListener(v -> showPrivacyOptions());
        privacyLink.setClickable(true);
        // Stays hidden until updatePrivacyOptionsVisibility learns from the consent state that a
        // privacy options entry point is required.
        privacyLink.setVisibility(View.GONE);
        LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        privacyParams.setMargins(dp(8), 0, 0, 0);
        header.addView(privacyLink, privacyParams);

        content = new FrameLayout(this);
        // Height 0 with weight 1 makes the content frame fill everything between the header and
        // the ad container.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        adContainer = new FrameLayout(this);
        adContainer.setBackgroundColor(COLOR_BG);
        adContainer.setPadding(0, dp(4), 0, dp(4));
        // Hidden until a banner is added; the ad listener and setAdSuppressed switch it
        // afterwards.
        adContainer.setVisibility(View.GONE);
        root.addView(adContainer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
    }

    private void setupAds() {
        if (ADMOB_APP_ID.isEmpty()) {
            return;
        }

        // Consent state is requested on every start; every outcome path below rechecks
        // canRequestAds before starting ads.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    updatePrivacyOptionsVisibility();
                    // Shows the consent form only if the consent state needs one; its dismissal
                    // callback rechecks whether ads may now be requested.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            formError -> {
                                updatePrivacyOptionsVisibility();
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsAndLoadBanner();
                                }
                            });
                    // Checked at once as well, since consent given in an earlier session can
                    // already allow ads before any form is shown.
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsAndLoadBanner();
                    }
                },
                consentError -> {
                    updatePrivacyOptionsVisibility();
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsAndLoadBanner();
                    }
                });
    }

    private void initializeMobileAdsAndLoadBanner() {
        // The consent callbacks can call this more than once; only the first call starts the SDK.
        if (adsStartRequested) {
            return;
        }
        adsStartRequested = true;
        // Initialization runs on a plain background thread; its completion callback posts the
        // banner load back to the main thread, where views may be touched.
        new Thread(() -> MobileAds.initialize(this, status -> mainHandler.post(this::loadAdaptiveBanner))).start();
    }

    private void loadAdaptiveBanner() {
        // Skipped once views are gone or the activity is finishing, so a late initialization
        // callback builds nothing.
        if (adContainer == null || isFinishing()) return;
        if (adView != null) {
            // A rebuild (for example after a configuration change) destroys the old banner before
            // a new one takes its place in the emptied container.
            adView.destroy();
        }
        adContainer.removeAllViews();

        adView = new AdView(this);
        adView.setAdUnitId(ADMOB_BANNER_UNIT_ID);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setAdContainerVisible(true);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                setAdContainerVisible(false);
            }
        });
        adContainer.addView(adView, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        // Shown at once so the container is laid out with a width; onAdFailedToLoad hides it again
        // if no ad arrives.
        setAdContainerVisible(true);

        // Posted so it runs after the container's layout pass, giving getAdaptiveAdWidth a real
        // width to measure.
        adContainer.post(() -> {
            // onDestroy may have cleared the view between the post and this run.
            if (adView == null) return;
            int adWidth = getAdaptiveAdWidth();
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth));
            adView.loadAd(new AdRequest.Builder().build());
        });
    }

    private int getAdaptiveAdWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts the container's inner width to dp; before layout the width is 0, so the screen
        // width is used. Example: 1080 px at density 2.625 gives 411 dp, and any result below 320
        // dp is raised to 320.
        int width = adContainer.getWidth() - adContainer.getPaddingLeft() - adContainer.getPaddingRight();
        if (width <= 0) {
            width = displayMetrics.widthPixels;
        }
        return Math.max(320, (int) (width / displayMetrics.density));
    }

    private void showPrivacyOptions() {
        // After the user closes the privacy form, the link visibility and the ad start are
        // rechecked, since the consent answer may have changed.
        UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
            updatePrivacyOptionsVisibility();
            if (consentInformation != null && consentInformation.canRequestAds()) {
                initializeMobileAdsAndLoadBanner();
            }
        });
    }

    private void updatePrivacyOptionsVisibility() {
        if (privacyLink == null || consentInformation == null) return;
        // Only the REQUIRED status shows the link; every other status, including not yet known,
        // hides it.
        boolean required = consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        privacyLink.setVisibility(required ? View.VISIBLE : View.GONE);
    }

    /**
     * Unsuppressing shows the container only if a banner exists; a failed load can still hide it
     * later through the listener.
     */
    private void setAdSuppressed(boolean suppressed) {
        adSuppressed = suppressed;
        setAdContainerVisible(!suppressed && adView != null);
    }

    private void setAdContainerVisible(boolean visible) {
        if (adContainer == null) return;
        // Suppression wins over a visible request, so a banner that finishes loading while the
        // screen light is open stays hidden.
        adContainer.setVisibility(visible && !adSuppressed ? View.VISIBLE : View.GONE);
    }

    private void showHome() {
        // Stops the previous page's work before its views are removed below.
        runCleanup();
        // Leaving the screen light page brings the banner back.
        setAdSuppressed(false);
        backButton.setVisibility(View.GONE);
        titleView.setText("Dreamkit");
        subtitleView.setText("Pocket tools that feel fast and polished");
        content.removeAllViews();

        ScrollView scroll = new ScrollView(this);
        // The grid keeps its natural height inside the scroll view rather than stretching to the
        // viewport.
        scroll.setFillViewport(false);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(14), dp(14), dp(14), dp(24));
        scroll.addView(container);

        addHero(container);
        addSectionHeader(container, "Toolbox", "19 useful tools, offline and ready.");

        // Order here is the grid order, filled left to right in rows of two; each listener opens
        // its page, and the camera and GPS pages ask for permission first.
        List<ToolItem> items = Arrays.asList(
                new ToolItem("Flashlight + SOS", "Torch, strobe, auto-off", GLYPH_FLASH, Color.rgb(249, 115, 22), "Fast", v -> showFlashlightTool()),
                new ToolItem("Magnifier", "Camera zoom, flash, freeze", GLYPH_MAGNIFIER, Color.rgb(6, 182, 212), "Popular", v -> showCameraTool(false)),
                new ToolItem("Mirror", "Front camera and screen light", GLYPH_MIRROR, Color.rgb(236, 72, 153), null, v -> showCameraTool(true)),
                new ToolItem("Bubble Level", "Surface, roll, pitch", GLYPH_LEVEL, Color.rgb(34, 197, 94), "Precise", v -> showLevelTool()),
                new ToolItem("Virtual Ruler", "mm, inches, adjustable gauges", GLYPH_RULER, Color.rgb(139, 92, 246), null, v -> showRulerTool()),
                new ToolItem("Protractor", "Touch angle from 0-180 deg", GLYPH_PROTRACTOR, Color.rgb(245, 158, 11), null, v -> showProtractorTool()),
                new ToolItem("Compass", "Azimuth and cardinal heading", GLYPH_COMPASS, Color.rgb(239, 68, 68), null, v -> showCompassTool()),
                new ToolItem("Sound Meter", "Approximate ambient noise", GLYPH_SOUND, Color.rgb(99, 102, 241), null, v -> showSoundMeterTool()),
                new ToolItem("Light Meter", "Ambient lux sensor", GLYPH_LIGHT, Color.rgb(234, 179, 8), null, v -> showLuxMeterTool()),
                new ToolItem("Metal Detector", "Magnetic field in uT", GLYPH_MAGNET, Color.rgb(71, 85, 105), null, v -> showMagnetTool()),
                new ToolItem("GPS Speed", "Speed, altitude, location", GLYPH_GPS, Color.rgb(59, 130, 246), null, v -> showGpsTool()),
                new ToolItem("Barometer", "Pressure and estimated altitude", GLYPH_BAROMETER, Color.rgb(16, 185, 129), null, v -> showBarometerTool()),
                new ToolItem("Converter", "Units, temperature, data", GLYPH_CONVERTER, Color.rgb(8, 145, 178), null, v -> showConverterTool()),
                new ToolItem("Calculator", "Quick expressions", GLYPH_CALCULATOR, Color.rgb(168, 85, 247), null, v -> showCalculatorTool()),
                new ToolItem("Stopwatch + Timer", "Laps and countdowns", GLYPH_TIMER, Color.rgb(244, 63, 94), null, v -> showTimerTool()),
                new ToolItem("Screen Light", "Color and brightness", GLYPH_SCREEN, Color.rgb(20, 184, 166), null, v -> showScreenLightTool()),
                new ToolItem("Vibrator", "Patterns, strength, loop", GLYPH_VIBRATION, Color.rgb(217, 70, 239), "New", v -> showVibratorTool()),
                new ToolItem("Counter", "Tally, score, inventory", GLYPH_COUNTER, Color.rgb(132, 204, 22), null, v -> showCounterTool()),
                new ToolItem("Password", "Local generator", GLYPH_PASSWORD, Color.rgb(15, 23, 42), "Private", v -> showPasswordTool())
        );

        // Two cards per row; with the 19 items here the loop makes 10 rows, and the last row pairs
        // the final card with a filler.
        for (int i = 0; i < items.size(); i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            container.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            addToolCard(row, items.get(i));
            if (i + 1 < items.size()) {
                addToolCard(row, items.get(i + 1));
            } else {
                // The filler takes the second slot so a lone card keeps half the row width instead
                // of stretching across it.
                addFiller(row);
            }
        }

        content.addView(scroll);
    }

    private void addHero(LinearLayout parent) {
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(dp(16), dp(16), dp(16), dp(14));
        // Diagonal three-stop gradient with 8 dp corners, raised by a small elevation.
        hero.setBackground(gradient(new int[]{COLOR_HERO_A, Color.rgb(14, 165, 233), COLOR_HERO_C},
                GradientDrawable.Orientation.TL_BR, 8));
        hero.setElevation(dp(3));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The kit glyph with a translucent white backdrop, since the hero gradient already
        // provides colour.
        ToolGlyphView glyph = new ToolGlyphView(this, GLYPH_KIT, Color.WHITE, false);
        LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(dp(64), dp(64));
        glyphParams.setMargins(0, 0, dp(12), 0);
        top.addView(glyph, glyphParams);

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Dreamkit");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(title);
        TextView body = new TextView(this);
        body.setText("Light, measure, magnify, calculate and read sensors in one clean app.");
        body.setTextColor(Color.argb(225, 255, 255, 255));
        body.setTextSize(13);
        body.setMaxLines(3);
        body.setPadding(0, dp(2), 0, 0);
        texts.addView(body);
        top.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        hero.addView(top);

        LinearLayout pills = new LinearLayout(this);
        pills.setOrientation(LinearLayout.HORIZONTAL);
        pills.setPadding(0, dp(14), 0, dp(10));
        // The pills share the row equally, each with weight 1.
        addSignalPill(pills, "19 tools");
        addSignalPill(pills, "Offline");
        addSignalPill(pills, "Fast access");
        hero.addView(pills);

        // Three equal-width stat boxes under the pills.
        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        addMiniStat(stats, "Light", "Flash + screen");
        addMiniStat(stats, "Measure", "Level + ruler");
        addMiniStat(stats, "Sensors", "Compass + lux");
        hero.addView(stats);

        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        heroParams.setMargins(0, 0, 0, dp(16));
        parent.addView(hero, heroParams);
    }

    private void addSignalPill(LinearLayout parent, String text) {
        TextView pill = new TextView(this);
        pill.setText(text);
        pill.setTextColor(Color.WHITE);
        pill.setTextSize(11);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(10), dp(6), dp(10), dp(6));
        pill.setBackground(rounded(Color.argb(44, 255, 255, 255), Color.argb(70, 255, 255, 255), 8));
        // Width 0 with weight 1, so every pill in the row gets the same share whatever its text
        // length.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(pill, params);
    }

    private void addMiniStat(LinearLayout parent, String title, String value) {
        LinearLayout stat = new LinearLayout(this);
        stat.setOrientation(LinearLayout.VERTICAL);
        stat.setPadding(dp(10), dp(9), dp(10), dp(9));
        // Translucent white fill and border so the stat boxes read on the gradient behind them.
        stat.setBackground(rounded(Color.argb(34, 255, 255, 255), Color.argb(54, 255, 255, 255), 8));
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(Color.WHITE);
        t.setTextSize(13);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        stat.addView(t);
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextColor(Color.argb(210, 255, 255, 255));
        v.setTextSize(10);
        v.setMaxLines(2);
        stat.addView(v);
        // Same equal-weight rule as the pills, so the three stats align in columns.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(stat, params);
    }

    private void addSectionHeader(LinearLayout parent, String title, String description) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.HORIZONTAL);
        section.setGravity(Gravity.CENTER_VERTICAL);
        section.setPadding(dp(2), 0, dp(2), dp(8));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        text.addView(titleView);
        TextView descView = new TextView(this);
        descView.setText(description);
        descView.setTextColor(COLOR_MUTED);
        descView.setTextSize(12);
        text.addView(descView);
        // The title block takes all width left over, pushing the fixed Ready badge to the right
        // edge.
        section.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView badge = new TextView(this);
        badge.setText("Ready");
        badge.setTextColor(COLOR_ACCENT);
        badge.setTextSize(12);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(10), dp(6), dp(10), dp(6));
        badge.setBackground(rounded(Color.rgb(236, 253, 245), Color.rgb(167, 243, 208), 8));
        section.addView(badge);

        parent.addView(section);
    }

    private void addToolCard(LinearLayout row, ToolItem item) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.setBackground(rounded(COLOR_CARD, COLOR_LINE, 8));
        card.setElevation(dp(1.5f));
        // The whole card is the tap target; the item's listener opens its tool.
        card.setOnClickListener(item.clickListener);
        card.setClickable(true);

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Tool glyphs draw on a solid accent-coloured tile.
        ToolGlyphView glyph = new ToolGlyphView(this, item.glyph, item.accent, true);
        LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        glyphParams.setMargins(0, 0, dp(8), 0);
        top.addView(glyph, glyphParams);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(item.title);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        text.addView(title);
        // Only items given a badge text show the extra accent-coloured line under the title.
        if (item.badge != null) {
            TextView badge = new TextView(this);
            badge.setText(item.badge);
            badge.setTextColor(item.accent);
            badge.setTextSize(10);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(0, dp(2), 0, 0);
            text.addView(badge);
        }
        top.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(top);

        TextView desc = new TextView(this);
        desc.setText(item.subtitle);
        desc.setTextColor(COLOR_MUTED);
        desc.setTextSize(11);
        desc.setMaxLines(2);
        desc.setPadding(0, dp(8), 0, 0);
        // Height 0 with weight 1 lets the description absorb spare card height, which pins the
        // accent bar row to the bottom of the fixed-height card.
        card.addView(desc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        View accentLine = new View(this);
        // A transparent stroke colour makes rounded skip the border, leaving only the accent fill.
        accentLine.setBackground(rounded(item.accent, Color.TRANSPARENT, 8));
        bottom.addView(accentLine, new LinearLayout.LayoutParams(dp(30), dp(4)));
        TextView cta = new TextView(this);
        cta.setText("Open");
        cta.setTextColor(COLOR_MUTED);
        cta.setTextSize(10);
        cta.setTypeface(Typeface.DEFAULT_BOLD);
        cta.setGravity(Gravity.END);
        bottom.addView(cta, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(bottom);

        // Fixed 132 dp height and weight 1 give every card the same size, with two equal columns
        // per row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(132), 1);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        row.addView(card, params);
    }

    private void addFiller(LinearLayout row) {
        View empty = new View(this);
        // Same size and margins as a card, so a half-empty row lines up with the rows above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(132), 1);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        row.addView(empty, params);
    }

    /**
     * Common start for most tool pages: ends the previous page, shows the back button and titles,
     * and returns an empty vertical body inside a fresh scroll view for the caller to fill.
     */
    private LinearLayout beginTool(String name, String description) {
        // Must come before removing views, so the old page's cleanup can still update its own
        // labels and release the camera or sensors it holds.
        runCleanup();
        // Clears suppression left by the screen light page.
        setAdSuppressed(false);
        backButton.setVisibility(View.VISIBLE);
        titleView.setText(name);
        subtitleView.setText(description);
        content.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(14), dp(14), dp(24));
        scroll.addView(body);
        content.addView(scroll);
        return body;
    }

    /**
     * Adds a white bordered panel to parent, with 12 dp below it, and returns it for the caller to
     * fill.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(rounded(COLOR_CARD, COLOR_LINE, 8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(12));
        parent.addView(card, params);
        return card;
    }

    /**
     * Bold centred text spanning the parent's width; pages keep the returned view to show live
     * readings.
     */
    private TextView headline(LinearLayout parent, String text, int textSize) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(COLOR_TEXT);
        view.setTextSize(textSize);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    /**
     * Muted explanatory text with vertical padding; returned so pages can update it later.
     */
    private TextView bodyText(LinearLayout parent, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(COLOR_MUTED);
        view.setTextSize(14);
        view.setPadding(0, dp(6), 0, dp(6));
        parent.addView(view);
        return view;
    }

    /**
     * White bold label on a rounded fill of the given colour, at least 46 dp high; the caller adds
     * it to a layout.
     */
    private Button actionButton(String text, int color) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(rounded(color, color, 8));
        button.setMinHeight(dp(46));
        return button;
    }

    /**
     * An action button with the dark soft fill, used for secondary actions.
     */
    private Button secondaryButton(String text) {
        Button button = actionButton(text, COLOR_PRIMARY_SOFT);
        button.setTextColor(Color.WHITE);
        return button;
    }

    /**
     * Every button gets weight 1 and a 50 dp height, so a row of n buttons splits the width into n
     * equal parts.
     */
    private void addButtonRow(LinearLayout parent, Button... buttons) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (Button button : buttons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(50), 1);
            params.setMargins(dp(3), dp(4), dp(3), dp(4));
            row.addView(button, params);
        }
        parent.addView(row);
    }

    private void showFlashlightTool() {
        LinearLayout page = beginTool("Flashlight + SOS", "LED torch, strobe and emergency signal");
        LinearLayout panel = card(page);

        TextView status = headline(panel, "Ready", 34);
        bodyText(panel, "Uses the camera flash. On supported Android 13+ phones, brightness can be adjusted.");

        SeekBar brightness = new SeekBar(this);
        // Reads the maximum torch level before the slider is sized; with no flash camera the
        // exception leaves a one-level slider.
        try {
            updateTorchCapabilities();
        } catch (CameraAccessException ignored) {
            maxTorchStrength = 1;
        }
        // Slider positions map to levels 1..max, so progress is level minus one. Example: a device
        // with 5 levels gives positions 0..4.
        brightness.setMax(Math.max(1, maxTorchStrength) - 1);
        brightness.setProgress(Math.max(0, torchStrength - 1));
        panel.addView(brightness);

        Button power = actionButton("Turn on", COLOR_ACCENT);
        Button strobe = secondaryButton("Strobe");
        Button sos = actionButton("SOS", COLOR_WARN);
        addButtonRow(panel, power, strobe, sos);

        TextView frequencyText = bodyText(panel, "Strobe frequency: 8 Hz");
        SeekBar frequency = new SeekBar(this);
        // Positions 0..19 stand for 1..20 Hz; position 7 starts at 8 Hz, matching the label above.
        frequency.setMax(19);
        frequency.setProgress(7);
        panel.addView(frequency);

        Button autoOff30s = secondaryButton("30 s");
        Button autoOff2min = secondaryButton("2 min");
        Button autoOff5min = secondaryButton("5 min");
        addButtonRow(panel, autoOff30s, autoOff2min, autoOff5min);

        LinearLayout screenCard = card(page);
        headline(screenCard, "Screen light", 20);
        bodyText(screenCard, "Useful when the flash is unavailable or too harsh.");
        Button screen = actionButton("Open screen light", COLOR_PRIMARY_SOFT);
        screenCard.addView(screen, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

        power.setOnClickListener(v -> withPermission(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA, () -> {
            // Read before stopping strobe and SOS, which clear torchOn: only a steady torch turns off.
            boolean turnOn = !torchOn || strobeActive || sosActive;
            mainHandler.removeCallbacks(autoOffRunnable);
            stopStrobe();
            stopSos();
            setTorch(turnOn);
            status.setText(torchOn ? "On" : "Off");
            power.setText(torchOn ? "Turn off" : "Turn on");
        }));
        brightness.setOnSeekBarChangeListener(new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored on every change so the next steady or auto-off start uses it, even while
                // the torch is off.
                torchStrength = progress + 1;
                // Only a user drag on a lit torch applies the level at once; during strobe and SOS
                // torchOn flips, so a change there may take effect on the next flash.
                if (fromUser && torchOn) {
                    setTorchWithStrength(torchStrength);
                    status.setText(String.format(Locale.US, "Power %d/%d", torchStrength, Math.max(1, maxTorchStrength)));
                }
            }
        });
        frequency.setOnSeekBarChangeListener(new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                frequencyText.setText(String.format(Locale.US, "Strobe frequency: %d Hz", progress + 1));
            }
        });
        // Camera permission is requested first; the toggle only runs once it is granted.
        strobe.setOnClickListener(v -> withPermission(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA, () -> {
            // SOS and strobe both drive the same torch, so starting one stops the other.
            stopSos();
            if (strobeActive) {
                stopStrobe();
                strobe.setText("Strobe");
                status.setText("Off");
            } else {
                // The slider position is read at start, so moving it later changes only the label
                // until strobe is restarted.
                startStrobe(frequency.getProgress() + 1);
                strobe.setText("Stop");
                status.setText("Strobe");
                // The power button goes back to Turn on because the strobe took over the torch and
                // a press should then give a steady light.
                power.setText("Turn on");
            }
        }));
        sos.setOnClickListener(v -> withPermission(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA, () -> {
            // Strobe is stopped first for the same reason SOS is stopped before a strobe start.
            stopStrobe();
            if (sosActive) {
                stopSos();
                sos.setText("SOS");
                status.setText("Off");
            } else {
                startSos();
                sos.setText("Stop SOS");
                status.setText("SOS active");
                power.setText("Turn on");
            }
        }));
        // Each preset turns the torch on steadily and schedules it off after the given
        // milliseconds.
        autoOff30s.setOnClickListener(v -> autoOffAfter(30_000, status));
        autoOff2min.setOnClickListener(v -> autoOffAfter(120_000, status));
        autoOff5min.setOnClickListener(v -> autoOffAfter(300_000, status));
        // Opens another page, so runCleanup switches the torch off before the screen light starts.
        screen.setOnClickListener(v -> showScreenLightTool());

        // runCleanup runs this when another page opens or the activity pauses, so strobe, SOS and
        // torch are switched off on leaving, and a pending auto-off is dropped. The page, still
        // shown after a pause, says so.
        activeCleanup = () -> {
            mainHandler.removeCallbacks(autoOffRunnable);
            stopStrobe();
            stopSos();
            setTorch(false);
            status.setText("Off");
            power.setText("Turn on");
            strobe.setText("Strobe");
            sos.setText("SOS");
        };
    }

    /**
     * Finds the flash camera and reads its maximum torch strength level, then clamps the stored
     * strength into 1..max; throws when no flash camera exists.
     */
    private void updateTorchCapabilities() throws CameraAccessException {
        String id = getTorchCameraId();
        CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
        // Reset to one level, so a device without the capability or on an older release gets plain
        // on/off.
        maxTorchStrength = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Integer max = cc.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL);
            // Only a maximum above 1 enables strength control, since one level means the plain
            // torch mode.
            if (max != null && max > 1) {
                maxTorchStrength = max;
            }
        }
        // Example: a stored level of 7 on a device with 4 levels becomes 4; a level of 0 becomes
        // 1.
        torchStrength = Math.max(1, Math.min(torchStrength, maxTorchStrength));
    }

    private String getTorchCameraId() throws CameraAccessException {
        // Cached after the first successful search, so each later torch toggle avoids scanning
        // every camera.
        if (torchCameraId != null) return torchCameraId;
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
            Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer lensFacing = cc.get(CameraCharacteristics.LENS_FACING);
            // The first camera that reports a flash and faces backwards is taken.
            if (Boolean.TRUE.equals(flash) && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                torchCameraId = id;
                return id;
            }
        }
        // Callers catch this: updateTorchCapabilities falls back to one level, and setTorch and
        // setTorchWithStrength show a toast.
        throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera flash found");
    }

    private void setTorch(boolean enabled) {
        // Only an off request while already off is skipped; an on request always goes through,
        // which reapplies the current strength.
        if (enabled == torchOn && !enabled) return;
        try {
            if (enabled) {
                setTorchWithStrength(torchStrength);
            } else {
                cameraManager.setTorchMode(getTorchCameraId(), false);
                torchOn = false;
            }
        } catch (Exception ex) {
            torchOn = false;
            toast("Flash is unavailable on this device.");
        }
    }

    private void setTorchWithStrength(int strength) {
        try {
            String id = getTorchCameraId();
            // Strength levels need Android 13 and more than one level; otherwise the plain on mode
            // is used. The level is clamped to 1..max again here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && maxTorchStrength > 1) {
                cameraManager.turnOnTorchWithStrengthLevel(id, Math.max(1, Math.min(strength, maxTorchStrength)));
            } else {
                cameraManager.setTorchMode(id, true);
            }
            // Set only after the call succeeded, so torchOn never claims a light that failed to
            // turn on.
            torchOn = true;
        } catch (Exception ex) {
            torchOn = false;
            toast("Could not turn on the flash.");
        }
    }

    private void startStrobe(int hz) {
        strobeActive = true;
        // Starting from off means the first tick, posted at once, turns the light on.
        torchOn = false;
        // Half a cycle per toggle: 8 Hz gives 1000 / 16 = 62 ms. From 15 Hz upward the result
        // falls below 35 ms, so those rates all toggle every 35 ms.
        int periodMs = Math.max(35, 1000 / Math.max(1, hz * 2));
        strobeRunnable = new Runnable() {
            @Override
            public void run() {
                // A tick already queued when stopStrobe ran sees the flag and stops without
                // reposting.
                if (!strobeActive) return;
                // Each tick flips the torch through setTorch, so a failed flash call leaves
                // torchOn false and the next tick tries to turn it on again.
                setTorch(!torchOn);
                mainHandler.postDelayed(this, periodMs);
            }
        };
        mainHandler.post(strobeRunnable);
    }

    private void stopStrobe() {
        strobeActive = false;
        if (strobeRunnable != null) {
            mainHandler.removeCallbacks(strobeRunnable);
            strobeRunnable = null;
        }
        // Leaves the torch off whatever phase the strobe was in.
        setTorch(false);
    }

    private void startSos() {
        sosActive = true;
        // Starting from a known off state keeps the light aligned with the pattern, whose first
        // entry is an on span.
        torchOn = false;
        final int shortOn = 180;
        final int shortGap = 160;
        final int longOn = 520;
        final int gap = 420;
        final int offGap = 1200;
        // Alternating on/off durations in ms: three short, three long, three short.
        final int[] pattern = new int[]{
                shortOn, shortGap, shortOn, shortGap, shortOn, gap,
                longOn, shortGap, longOn, shortGap, longOn, gap,
                shortOn, shortGap, shortOn, shortGap, shortOn, offGap
        };
        sosRunnable = new Runnable() {
            // Runs across all cycles; index modulo the pattern length picks the span, so the
            // pattern repeats forever until stopped.
            private int index;
            @Override
            public void run() {
                if (!sosActive) return;
                // Even indexes are on spans and odd ones off; with 18 entries the parity stays
                // aligned on every repeat. One full cycle lasts 1280 + 2300 + 2060 = 5640 ms.
                boolean on = index % 2 == 0;
                setTorch(on);
                int delay = pattern[index % pattern.length];
                index++;
                // The torch state set now is held for the span's duration before the next step.
                mainHandler.postDelayed(this, delay);
            }
        };
        mainHandler.post(sosRunnable);
    }

    private void stopSos() {
        sosActive = false;
        if (sosRunnable != null) {
            mainHandler.removeCallbacks(sosRunnable);
            sosRunnable = null;
        }
        // Whatever step the pattern was on, the torch ends off.
        setTorch(false);
    }

    private void autoOffAfter(long ms, TextView status) {
        // Goes through the camera permission like the buttons, then runs the switch-on below.
        withPermission(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA, () -> {
            // Strobe and SOS are stopped first so the timed light is steady.
            stopStrobe();
            stopSos();
            setTorch(true);
            // The milliseconds shown as whole seconds: 30000 gives "Auto-off in 30 s", and 120000
            // gives "120 s".
            status.setText(String.format(Locale.US, "Auto-off in %.0f s", ms / 1000f));
            // A new preset replaces the switch-off that an earlier one set.
            mainHandler.removeCallbacks(autoOffRunnable);
            autoOffRunnable = () -> {
                setTorch(false);
                status.setText("Off");
            };
            // The switch-off is a single delayed post; the page cleanup removes it if the page
            // closes earlier.
            mainHandler.postDelayed(autoOffRunnable, ms);
        });
    }

    private void showCameraTool(boolean mirror) {
        // The page is only built after the camera permission is granted; if it is denied the
        // current page stays.
        withPermission(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA, () -> showCameraToolGranted(mirror));
    }

    private void showCameraToolGranted(boolean mirror) {
        // Mirror mode uses the front camera and a screen-brightness toggle; magnifier mode uses
        // the rear camera and its flash.
        LinearLayout page = card(beginTool(mirror ? "Mirror" : "Magnifier", mirror ? "Front camera and screen brightness" : "Camera zoom, flash and frozen preview"));
        FrameLayout preview = new FrameLayout(this);
        preview.setBackgroundColor(Color.BLACK);
        // Stored in a field because openCamera reads the texture from there, not from this page's
        // locals.
        cameraTexture = new TextureView(this);
        preview.addView(cameraTexture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        page.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, dp(410)));

        TextView zoomText = bodyText(page, "Zoom: 1.0x");
        SeekBar zoom = new SeekBar(this);
        // 91 slider positions spread linearly from 1x up to the camera's maximum zoom.
        zoom.setMax(90);
        page.addView(zoom);

        Button effect = secondaryButton(mirror ? "Bright screen" : "Flash");
        Button freeze = secondaryButton("Freeze");
        Button reset = secondaryButton("1x");
        addButtonRow(page, effect, freeze, reset);

        // Horizontal flip, so the front camera preview acts like a mirror.
        if (mirror) cameraTexture.setScaleX(-1f);

        cameraTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The camera is opened only once the texture's surface exists, since the preview needs
            // that surface.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { openCamera(mirror); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }
            // Returning true lets the TextureView release the surface after the camera has been
            // stopped.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { stopCamera(); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
        });

        zoom.setOnSeekBarChangeListener(new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: with a maximum of 8x, position 45 gives 1 + 0.5 × 7 = 4.5x. Before a
                // camera opens the maximum is still 1, so every position gives 1x.
                cameraZoom = 1f + (progress / 90f) * Math.max(0f, cameraMaxZoom - 1f);
                zoomText.setText(String.format(Locale.US, "Zoom: %.1fx", cameraZoom));
                updateCameraPreview();
            }
        });
        effect.setOnClickListener(v -> {
            if (mirror) {
                // The mirror's button toggles full window brightness instead of a flash.
                toggleScreenBrightness(effect);
            } else {
                // The flash is set as a preview request setting, because the open camera device
                // owns the flash while the preview runs.
                cameraTorch = !cameraTorch;
                effect.setText(cameraTorch ? "Flash off" : "Flash");
                updateCameraPreview();
            }
        });
        freeze.setOnClickListener(v -> {
            frozenPreview = !frozenPreview;
            freeze.setText(frozenPreview ? "Resume" : "Freeze");
            // Freezing closes the camera entirely, and the TextureView keeps showing the last
            // frame. Resume opens a new session; the zoom comes back from cameraZoom, but the
            // flash starts off because stopCamera clears cameraTorch, and the Flash button says so.
            if (frozenPreview) stopCamera(); else openCamera(mirror);
            if (!mirror) effect.setText(cameraTorch ? "Flash off" : "Flash");
        });
        reset.setOnClickListener(v -> {
            // setProgress fires the slider listener only when the position changes, so zoom and
            // the preview are set directly too.
            zoom.setProgress(0);
            cameraZoom = 1f;
            updateCameraPreview();
        });

        // Restores brightness changed by the mirror button and releases the camera and its thread.
        activeCleanup = () -> {
            resetScreenBrightness();
            stopCamera();
        };
        // The flash and the bright screen come back off, as the cleanup left them.
        activeRestart = () -> {
            if (!frozenPreview) openCamera(mirror);
            effect.setText(mirror ? "Bright screen" : "Flash");
        };
    }

    private void openCamera(boolean mirror) {
        // Without an available texture there is nothing to render to; onSurfaceTextureAvailable
        // calls this again once it is.
        if (cameraTexture == null || !cameraTexture.isAvailable()) return;
        // Any earlier session, device and thread are closed first, so reopening or resuming never
        // holds two cameras.
        stopCamera();
        try {
            String cameraId = findCameraId(mirror);
            // Kept for the open call below.
            openedCameraId = cameraId;
            if (cameraId == null) {
                toast(mirror ? "Front camera not found." : "Rear camera not found.");
                return;
            }
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
            cameraActiveArray = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Float maxZoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // Clamps the reported digital zoom into 1..12: 10 stays 10, 20 becomes 12, and a
            // missing value gives 1.
            cameraMaxZoom = maxZoom == null ? 1f : Math.max(1f, Math.min(maxZoom, 12f));
            Size previewSize = choosePreviewSize(cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            SurfaceTexture texture = cameraTexture.getSurfaceTexture();
            if (texture == null) return;
            // The texture's buffer takes the chosen preview size so frames are produced at that
            // resolution.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            // Checked again right before opening, as openCamera also runs from the surface
            // callback and the restart.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // A new thread per open; camera callbacks and repeating requests run on its handler.
            startCameraThread();
            // Captured for the staleness check in onOpened: stopCamera clears cameraHandler, and a
            // reopen creates a new one, so a mismatch means this open is out of date.
            Handler handler = cameraHandler;
            cameraManager.openCamera(openedCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // A camera stopped or reopened before it finished opening is closed here.
                    if (cameraHandler != handler) {
                        camera.close();
                        return;
                    }
                    cameraDevice = camera;
                    // The session is created on the camera thread as soon as the device opens.
                    createPreviewSession(texture);
                }
                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    camera.close();
                    // A disconnected camera leaves no device; the session state is left for
                    // stopCamera to clear.
                    cameraDevice = null;
                }
                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    toast("Camera unavailable.");
                }
            }, cameraHandler);
        } catch (Exception ex) {
            toast("Could not open the camera.");
        }
    }

    private String findCameraId(boolean frontCamera) throws CameraAccessException {
        // Picks the first camera whose lens faces the wanted way; returns null when there is none,
        // which openCamera reports as a toast.
        int target = frontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
            Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == target) return id;
        }
        return null;
    }

    private Size choosePreviewSize(StreamConfigurationMap map) {
        // With no stream map, a 1280x720 buffer is used.
        if (map == null) return new Size(1280, 720);
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) return new Size(1280, 720);
        List<Size> list = new ArrayList<>(Arrays.asList(sizes));
        // Sorted by pixel area, largest first, so the first size that fits within 1920x1080 is the
        // biggest one that does. Example: 4032x3024, 1920x1080 and 1280x720 give 1920x1080.
        Collections.sort(list, (a, b) -> Integer.compare(b.getWidth() * b.getHeight(), a.getWidth() * a.getHeight()));
        for (Size size : list) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080) return size;
        }
        // If no size fits the limit, the smallest one available is used.
        return list.get(list.size() - 1);
    }

    private void startCameraThread() {
        // A dedicated looper keeps camera callbacks off the main thread; stopCamera quits it.
        cameraThread = new HandlerThread("CameraPreview");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    private void createPreviewSession(SurfaceTexture texture) {
        // The device may have been closed between opening and this call.
        if (cameraDevice == null) return;
        try {
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // Continuous autofocus keeps close-up subjects sharp while zooming.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The repeating preview starts only once the session exists, with the current
                    // zoom and flash applied straight away.
                    cameraSession = session;
                    updateCameraPreview();
                }
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    toast("Camera preview failed.");
                }
            }, cameraHandler);
        } catch (CameraAccessException ex) {
            toast("Camera unavailable.");
        }
    }

    private void updateCameraPreview() {
        // Zoom or flash changes before the session is configured are held in the fields and
        // applied from onConfigured.
        if (cameraSession == null || previewRequestBuilder == null) return;
        try {
            // Digital zoom: crop a centered region of the sensor's active array.
            if (cameraActiveArray != null && cameraZoom > 1f) {
                // Example: a 4000x3000 active array at 2x gives a 2000x1500 crop at left 1000, top
                // 750, centred on the sensor.
                int newWidth = (int) (cameraActiveArray.width() / cameraZoom);
                int newHeight = (int) (cameraActiveArray.height() / cameraZoom);
                int left = cameraActiveArray.left + (cameraActiveArray.width() - newWidth) / 2;
                int top = cameraActiveArray.top + (cameraActiveArray.height() - newHeight) / 2;
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + newWidth, top + newHeight));
            } else {
                // At 1x the crop is cleared, so the full field of view is used.
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, null);
            }
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, cameraTorch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // Replaces the running repeating request, so zoom and flash changes take effect on the
            // next frames.
            cameraSession.setRepeatingRequest(previewRequestBuilder.build(), null, cameraHandler);
        } catch (Exception ignored) {
        }
    }

    private void stopCamera() {
        // Closes the session, then the device, then the camera thread, clearing each field even
        // when close throws, so openCamera can always start over.
        try {
            if (cameraSession != null) cameraSession.close();
        } catch (Exception ignored) { }
        cameraSession = null;
        try {
            if (cameraDevice != null) cameraDevice.close();
        } catch (Exception ignored) { }
        cameraDevice = null;
        if (cameraThread != null) {
            // quitSafely lets callbacks already queued finish; the join waits at most 500 ms so
            // the main thread is not held up for long.
            cameraThread.quitSafely();
            try { cameraThread.join(500); } catch (InterruptedException ignored) { }
        }
        cameraThread = null;
        cameraHandler = null;
        // The flash setting ends with the session, so a reopened preview starts without torch.
        cameraTorch = false;
    }

    private void toggleScreenBrightness(Button effect) {
        // The attributes are edited and set back, because a change to the returned object only
        // takes effect through setAttributes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 1 means the window already forces full brightness, so the press restores the original
        // value instead.
        if (lp.screenBrightness == 1f) {
            resetScreenBrightness();
            effect.setText("Bright screen");
        } else {
            lp.screenBrightness = 1f;
            getWindow().setAttributes(lp);
            effect.setText("Auto brightness");
        }
    }

    private void showLevelTool() {
        LinearLayout page = card(beginTool("Bubble Level", "Pitch, roll and calibration"));
        LevelView level = new LevelView(this);
        page.addView(level, new LinearLayout.LayoutParams(MATCH_PARENT, dp(330)));
        TextView status = headline(page, "0.0 deg / 0.0 deg", 28);

        Button calibrate = secondaryButton("Calibrate here");
        Button reset = secondaryButton("Reset");
        addButtonRow(page, calibrate, reset);

        // The gravity sensor is preferred; a raw accelerometer is the fallback.
        Sensor sensor = bestSensor(Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            bodyText(page, "No accelerometer detected.");
            // No listener is registered and no cleanup or restart is set, so the page just shows
            // the message.
            return;
        }
        // Holds the latest uncalibrated pitch and roll, which Calibrate copies into offset.
        final float[] current = new float[2];
        // Offsets persist, so a calibration applies again the next time the page opens.
        final float[] offset = new float[]{prefs.getFloat("level_pitch", 0f), prefs.getFloat("level_roll", 0f)};
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Pitch comes from the x axis against the y-z plane and roll from y against z.
                // Example: lying flat gives x 0, y 0, z 9.8, so both angles are 0 before the
                // offset is taken off.
                float pitch = (float) Math.toDegrees(Math.atan2(-x, Math.sqrt(y * y + z * z))) - offset[0];
                float roll = (float) Math.toDegrees(Math.atan2(y, z)) - offset[1];
                // Raw (uncalibrated) angles, used when calibrating.
                current[0] = offset[0] + pitch;
                current[1] = offset[1] + roll;
                // Angles shown here and drawn by the view are already calibrated.
                level.setAngles(pitch, roll);
                status.setText(String.format(Locale.US, "%.1f deg / %.1f deg", pitch, roll));
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        // Stored as the restart so onResume registers the listener again after a pause.
        activeRestart = () -> sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
        // The first registration, done through the same runnable.
        activeRestart.run();
        calibrate.setOnClickListener(v -> {
            offset[0] = current[0];
            offset[1] = current[1];
            // Saved right away, so the calibration survives leaving the page.
            prefs.edit().putFloat("level_pitch", offset[0]).putFloat("level_roll", offset[1]).apply();
            toast("Level calibrated.");
        });
        reset.setOnClickListener(v -> {
            offset[0] = 0f;
            offset[1] = 0f;
            // Removing the keys makes later opens read the 0 defaults.
            prefs.edit().remove("level_pitch").remove("level_roll").apply();
            toast("Calibration reset.");
        });
        // Unregisters the listener when the page closes or the activity pauses.
        activeCleanup = () -> sensorManager.unregisterListener(listener);
    }

    private Sensor bestSensor(int preferred, int fallback) {
        // Falls back to the second sensor type when the first is absent; returns null when neither
        // exists.
        Sensor sensor = sensorManager.getDefaultSensor(preferred);
        return sensor != null ? sensor : sensorManager.getDefaultSensor(fallback);
    }

    private void showRulerTool() {
        LinearLayout page = card(beginTool("Virtual Ruler", "Physical measurement in mm and inches"));
        RulerView ruler = new RulerView(this);
        page.addView(ruler, new LinearLayout.LayoutParams(MATCH_PARENT, dp(350)));
        // The guides are not placed until the view is sized, so this first text is the prompt to
        // move the handles.
        TextView value = bodyText(page, ruler.measurementText());
        // The view calls this on each drag, so the label tracks the guides.
        ruler.setListener(() -> value.setText(ruler.measurementText()));

        Button minus = secondaryButton("- calibration");
        Button reset = secondaryButton("Reset");
        Button plus = secondaryButton("+ calibration");
        addButtonRow(page, minus, reset, plus);
        // Comparing the measured width of a known object with the reading shows which way to
        // adjust calibration.
        bodyText(page, "Precision tip: compare with a credit card (85.60 mm) and adjust calibration.");

        minus.setOnClickListener(v -> {
            // Each press changes the scale by 1 percent, kept within 0.75 to 1.25 by the view.
            ruler.adjustCalibration(-0.01f);
            value.setText(ruler.measurementText());
        });
        plus.setOnClickListener(v -> {
            ruler.adjustCalibration(0.01f);
            value.setText(ruler.measurementText());
        });
        reset.setOnClickListener(v -> {
            ruler.resetCalibration();
            value.setText(ruler.measurementText());
        });
    }

    private void showProtractorTool() {
        LinearLayout page = card(beginTool("Protractor", "Touch angle measurement"));
        ProtractorView protractor = new ProtractorView(this);
        page.addView(protractor, new LinearLayout.LayoutParams(MATCH_PARENT, dp(360)));
        // Matches the view's starting angle of 90 until the first touch.
        TextView value = headline(page, "90 deg", 30);
        // Shown rounded to whole degrees; the view clamps angles to 0..180.
        protractor.setListener(angle -> value.setText(String.format(Locale.US, "%.0f deg", angle)));
    }

    private void showCompassTool() {
        LinearLayout page = card(beginTool("Compass", "Magnetic azimuth and heading"));
        CompassView compass = new CompassView(this);
        page.addView(compass, new LinearLayout.LayoutParams(MATCH_PARENT, dp(330)));
        TextView value = headline(page, "--", 30);

        // Gravity or accelerometer plus the magnetometer together give the heading.
        Sensor acc = bestSensor(Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER);
        Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (acc == null || mag == null) {
            bodyText(page, "Compass unavailable: magnetic sensor missing.");
            return;
        }
        // Filtered copies of the latest readings, updated by lowPass on each event.
        final float[] gravity = new float[3];
        final float[] geomagnetic = new float[3];
        // Index 0 is gravity and 1 the magnetic field; a heading is only computed once both have
        // arrived.
        final boolean[] haveReadings = new boolean[2];
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                int type = event.sensor.getType();
                if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                    lowPass(event.values, geomagnetic);
                    haveReadings[1] = true;
                } else {
                    lowPass(event.values, gravity);
                    haveReadings[0] = true;
                }
                if (haveReadings[0] && haveReadings[1]) {
                    float[] R = new float[9];
                    float[] I = new float[9];
                    // Returns false when the two vectors give no usable rotation; the old heading
                    // then stays on screen.
                    if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {
                        float[] orientation = new float[3];
                        SensorManager.getOrientation(R, orientation);
                        float azimuth = (float) Math.toDegrees(orientation[0]);
                        // Maps the -180..180 range onto 0..360: -90 becomes 270.
                        azimuth = (azimuth + 360f) % 360f;
                        compass.setAzimuth(azimuth);
                        value.setText(String.format(Locale.US, "%.0f deg %s", azimuth, cardinal(azimuth)));
                    }
                }
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        // One unregister removes the listener from both sensors.
        activeCleanup = () -> sensorManager.unregisterListener(listener);
        // Registers both sensors; used for the first start and again after each resume.
        activeRestart = () -> {
            sensorManager.registerListener(listener, acc, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(listener, mag, SensorManager.SENSOR_DELAY_GAME);
        };
        activeRestart.run();
    }

    /**
     * Exponential smoothing that moves each value 12 percent toward the new reading. Example: from
     * 0 with readings of 10, the output goes 1.2, then 2.26, approaching 10 over later events.
     */
    private void lowPass(float[] input, float[] output) {
        float alpha = 0.12f;
        for (int i = 0; i < input.length && i < output.length; i++) {
            output[i] += alpha * (input[i] - output[i]);
        }
    }

    private String cardinal(float azimuth) {
        // Eight 45-degree sectors centred on each name.
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Rounding picks the nearest sector and % 8 folds 360 back to N. Example: 22 deg gives
        // 0.49, rounded 0, N; 23 deg gives 1, NE; 350 deg gives 8, which becomes N.
        return names[Math.round(azimuth / 45f) % 8];
    }

    private void showSoundMeterTool() {
        LinearLayout page = card(beginTool("Sound Meter", "Approximate sound level in dB"));
        // The scale runs to 120 dB, and the arc turns to the warning colour above 75 percent of
        // that.
        MeterView meter = new MeterView(this, 120f, "dB");
        page.addView(meter, new LinearLayout.LayoutParams(MATCH_PARENT, dp(210)));
        TextView value = headline(page, "-- dB", 32);
        Button start = actionButton("Start", COLOR_ACCENT);
        Button stop = secondaryButton("Stop");
        addButtonRow(page, start, stop);
        bodyText(page, "The result depends on the microphone and is not a certified meter.");

        // Microphone permission is asked for on Start; the meter starts only once it is granted.
        start.setOnClickListener(v -> withPermission(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO, () -> startSoundMeter(value, meter)));
        stop.setOnClickListener(v -> stopSoundMeter());
        // The recorder is released whenever the page closes or the activity pauses; no restart is
        // set, so the user presses Start again.
        activeCleanup = this::stopSoundMeter;
    }

    private void startSoundMeter(TextView value, MeterView meter) {
        // Starting twice first releases the earlier recorder, so only one holds the microphone.
        stopSoundMeter();
        try {
            // The recording is written to the cache directory, since only the amplitude is read.
            File file = new File(getCacheDir(), "sound-meter.3gp");
            // The context-taking constructor is used from Android 12 onward, the no-argument one
            // before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                soundRecorder = new MediaRecorder(this);
            } else {
                soundRecorder = new MediaRecorder();
            }
            // MediaRecorder needs this order: source, format, encoder, output file, then prepare
            // and start.
            soundRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            soundRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            soundRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            soundRecorder.setOutputFile(file.getAbsolutePath());
            soundRecorder.prepare();
            soundRecorder.start();
            soundMeterRunning = true;
            soundMeterRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!soundMeterRunning || soundRecorder == null) return;
                    try {
                        // getMaxAmplitude returns the peak since the previous call, so each 250 ms
                        // tick reads that window's peak; the floor of 1 keeps log10 away from
                        // zero.
                        int amp = Math.max(1, soundRecorder.getMaxAmplitude());
                        // Maps the peak to an approximate scale where full scale is 90 dB.
                        // Example: 3277 is one tenth of full scale, giving -20 + 90 = 70 dB; a
                        // peak of 1 gives a value below 0, which becomes 0.
                        double db = 20 * Math.log10(amp / 32767.0) + 90.0;
                        if (db < 0) db = 0;
                        if (db > 120) db = 120;
                        value.setText(String.format(Locale.US, "%.0f dB", db));
                        meter.setValue((float) db);
                    } catch (Exception ignored) {
                    }
                    // Polls again in 250 ms until the flag is cleared.
                    mainHandler.postDelayed(this, 250);
                }
            };
            mainHandler.post(soundMeterRunnable);
        } catch (IOException | RuntimeException ex) {
            stopSoundMeter();
            toast("Microphone unavailable.");
        }
    }

    private void stopSoundMeter() {
        // The flag stops a tick already queued; then the post is removed.
        soundMeterRunning = false;
        if (soundMeterRunnable != null) {
            mainHandler.removeCallbacks(soundMeterRunnable);
            soundMeterRunnable = null;
        }
        if (soundRecorder != null) {
            // stop can throw, for example when nothing was recorded yet, so release is attempted
            // on its own afterwards.
            try { soundRecorder.stop(); } catch (Exception ignored) { }
            try { soundRecorder.release(); } catch (Exception ignored) { }
            soundRecorder = null;
        }
    }

    private void showLuxMeterTool() {
        LinearLayout page = card(beginTool("Light Meter", "Ambient brightness"));
        MeterView meter = new MeterView(this, 2000f, "lux");
        page.addView(meter, new LinearLayout.LayoutParams(MATCH_PARENT, dp(220)));
        TextView value = headline(page, "-- lux", 32);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor == null) {
            bodyText(page, "Light sensor unavailable.");
            return;
        }
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The light sensor reports illuminance in lux as its first value.
                float lux = event.values[0];
                value.setText(String.format(Locale.US, "%.0f lux", lux));
                // The arc is drawn up to 2000 lux; brighter readings fill it while the text still
                // shows the true value.
                meter.setValue(Math.min(lux, 2000f));
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        activeCleanup = () -> sensorManager.unregisterListener(listener);
        // Uses the normal sensor rate, since light levels change slowly.
        activeRestart = () -> sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        activeRestart.run();
    }

    private void showMagnetTool() {
        LinearLayout page = card(beginTool("Metal Detector", "Magnetic field in microteslas"));
        MeterView meter = new MeterView(this, 250f, "uT");
        page.addView(meter, new LinearLayout.LayoutParams(MATCH_PARENT, dp(220)));
        TextView value = headline(page, "-- uT", 32);
        TextView axes = bodyText(page, "X: --  Y: --  Z: --");
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor == null) {
            bodyText(page, "Magnetic sensor unavailable.");
            return;
        }
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // Field strength is the length of the three-axis vector. Example: 30, 40 and 0 uT
                // give 50 uT.
                float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
                value.setText(String.format(Locale.US, "%.0f uT", magnitude));
                axes.setText(String.format(Locale.US, "X: %.0f  Y: %.0f  Z: %.0f", x, y, z));
                meter.setValue(Math.min(magnitude, 250f));
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        activeCleanup = () -> sensorManager.unregisterListener(listener);
        activeRestart = () -> sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
        activeRestart.run();
    }

    private void showGpsTool() {
        // Fine and coarse location are requested together under one request code.
        withPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION, this::showGpsToolGranted);
    }

    private void showGpsToolGranted() {
        LinearLayout page = card(beginTool("GPS Speed", "Speed, altitude and location"));
        TextView value = headline(page, "0.0 km/h", 38);
        TextView detail = bodyText(page, "Searching for GPS signal...");
        Button refresh = actionButton("Refresh", COLOR_ACCENT);
        page.addView(refresh, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                // Location speed is in metres per second, so 3.6 converts to km/h: 10 m/s shows
                // 36.0 km/h. Without a speed value 0 is shown.
                float kmh = location.hasSpeed() ? location.getSpeed() * 3.6f : 0f;
                value.setText(String.format(Locale.US, "%.1f km/h", kmh));
                // Altitude shows as dashes when the fix has none.
                String altitude = location.hasAltitude() ? String.format(Locale.US, "%.0f m", location.getAltitude()) : "--";
                detail.setText(String.format(Locale.US, "Altitude: %s\nLat: %.5f  Lon: %.5f\nAccuracy: %.0f m",
                        altitude, location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            }
            @Override public void onProviderDisabled(@NonNull String provider) {
                toast("Enable GPS for better accuracy.");
            }
            @Override public void onProviderEnabled(@NonNull String provider) { }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        };

        Runnable start = () -> {
            try {
                // Either location permission lets the updates start; with neither the start does
                // nothing.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
                // A cached GPS fix, if any, fills the screen before the first live update arrives.
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) listener.onLocationChanged(last);
                // GPS updates every second and network updates every 2 seconds, both with a 0 m
                // minimum distance, go to the same listener.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, listener);
            } catch (Exception ex) {
                toast("Location unavailable.");
            }
        };
        // Refresh runs the same start again, with the same listener.
        refresh.setOnClickListener(v -> start.run());
        start.run();
        // Removing the updates is wrapped in a try so a failure cannot break page changes or
        // pausing.
        activeCleanup = () -> {
            try { locationManager.removeUpdates(listener); } catch (Exception ignored) { }
        };
        // onResume repeats the full start, including the cached fix.
        activeRestart = start;
    }

    private void showBarometerTool() {
        LinearLayout page = card(beginTool("Barometer", "Atmospheric pressure and estimated altitude"));
        TextView value = headline(page, "-- hPa", 36);
        TextView altitude = bodyText(page, "Estimated altitude: --");
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (sensor == null) {
            bodyText(page, "Pressure sensor unavailable on this device.");
            return;
        }
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float pressure = event.values[0];
                // Estimates height from pressure against standard sea-level pressure, not the
                // local one. Example: 1000 hPa gives about 111 m.
                float meters = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure);
                value.setText(String.format(Locale.US, "%.1f hPa", pressure));
                altitude.setText(String.format(Locale.US, "Estimated altitude: %.0f m", meters));
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        activeCleanup = () -> sensorManager.unregisterListener(listener);
        activeRestart = () -> sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        activeRestart.run();
    }

    private void showConverterTool() {
        LinearLayout page = card(beginTool("Converter", "Common units and quick conversion"));
        Spinner category = new Spinner(this);
        Spinner from = new Spinner(this);
        Spinner to = new Spinner(this);
        EditText input = new EditText(this);
        input.setHint("Value");
        input.setTextSize(24);
        input.setSingleLine(true);
        // Signed decimal input, so negative temperatures can be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The result headline goes first on the page, above the spinners and input that follow.
        TextView result = headline(page, "0", 30);
        page.addView(category);
        page.addView(input);
        page.addView(from);
        page.addView(to);

        Map<String, String[]> units = converterUnits();
        List<String> cats = new ArrayList<>(units.keySet());
        // Categories appear in the map's insertion order.
        category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cats));

        // One-element holder, so the shared listener can call the recalculation defined further
        // down.
        Runnable[] recalc = new Runnable[1];
        AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A category change replaces both unit lists; the target list then defaults to its
                // second unit so the two sides differ.
                if (parent == category) {
                    String[] arr = units.get(cats.get(pos));
                    from.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, arr));
                    to.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, arr));
                    if (arr.length > 1) to.setSelection(1);
                }
                // Empty until recalc is assigned below; selections that arrive before then skip
                // the calculation.
                if (recalc[0] != null) recalc[0].run();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        category.setOnItemSelectedListener(selected);
        from.setOnItemSelectedListener(selected);
        to.setOnItemSelectedListener(selected);

        recalc[0] = () -> {
            try {
                // A comma is read as the decimal point. Example: "2,5" parses as 2.5.
                double val = Double.parseDouble(input.getText().toString().trim().replace(',', '.'));
                String cat = String.valueOf(category.getSelectedItem());
                String fromUnit = String.valueOf(from.getSelectedItem());
                String toUnit = String.valueOf(to.getSelectedItem());
                double converted = convertValue(cat, val, fromUnit, toUnit);
                result.setText(formatNumber(converted) + " " + toUnit);
            } catch (Exception ex) {
                // An empty or unreadable value, or a unit pair that has no factor, shows 0.
                result.setText("0");
            }
        };
        input.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable s) { recalc[0].run(); }
        });
        // Setting the text fires the watcher, which computes the first result.
        input.setText("1");
    }

    private Map<String, String[]> converterUnits() {
        // A LinkedHashMap keeps the order in which categories and units are listed for the
        // spinners.
        Map<String, String[]> map = new LinkedHashMap<>();
        map.put("Length", new String[]{"mm", "cm", "m", "km", "inch", "foot", "yard", "mile"});
        map.put("Weight", new String[]{"g", "kg", "oz", "lb"});
        map.put("Volume", new String[]{"ml", "L", "m3", "gal US"});
        map.put("Temperature", new String[]{"C", "F", "K"});
        map.put("Surface", new String[]{"cm2", "m2", "ft2", "acre"});
        map.put("Speed", new String[]{"m/s", "km/h", "mph", "knot"});
        map.put("Data", new String[]{"B", "KB", "MB", "GB", "TB"});
        return map;
    }

    private double convertValue(String cat, double value, String from, String to) {
        // Temperatures go through Celsius because their scales have offsets, not just factors.
        // Example: 212 F gives 100 C, then 373.15 K.
        if ("Temperature".equals(cat)) {
            double c;
            if ("F".equals(from)) c = (value - 32) * 5 / 9; else if ("K".equals(from)) c = value - 273.15; else c = value;
            if ("F".equals(to)) return c * 9 / 5 + 32;
            if ("K".equals(to)) return c + 273.15;
            return c;
        }
        // Factors to the base unit of each category.
        Map<String, Double> base = new HashMap<>();
        base.put("mm", 0.001); base.put("cm", 0.01); base.put("m", 1.0); base.put("km", 1000.0);
        base.put("inch", 0.0254); base.put("foot", 0.3048); base.put("yard", 0.9144); base.put("mile", 1609.344);
        base.put("g", 0.001); base.put("kg", 1.0); base.put("oz", 0.028349523125); base.put("lb", 0.45359237);
        base.put("ml", 0.001); base.put("L", 1.0); base.put("m3", 1000.0); base.put("gal US", 3.785411784);
        base.put("cm2", 0.0001); base.put("m2", 1.0); base.put("ft2", 0.09290304); base.put("acre", 4046.8564224);
        base.put("m/s", 1.0); base.put("km/h", 0.2777777778); base.put("mph", 0.44704); base.put("knot", 0.514444444);
        base.put("B", 1.0); base.put("KB", 1024.0); base.put("MB", 1048576.0); base.put("GB", 1073741824.0); base.put("TB", 1099511627776.0);
        // Converts to the base unit and back. Example: 3 foot to inch is 3 × 0.3048 / 0.0254 = 36;
        // data units step by 1024. A unit with no entry makes the unboxing throw, which the caller
        // turns into 0.
        return value * base.get(from) / base.get(to);
    }

    private void showCalculatorTool() {
        LinearLayout page = card(beginTool("Calculator", "Simple quick expressions"));
        TextView display = headline(page, "0", 32);
        display.setGravity(Gravity.END);
        // The typed expression, shared by all key listeners; the display mirrors it.
        StringBuilder expression = new StringBuilder();
        // Each string is one key row, one key per character; + sits on the bottom row below.
        String[] keys = new String[]{"789/", "456*", "123-", "0.()"};
        for (String row : keys) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < row.length(); i++) {
                String key = String.valueOf(row.charAt(i));
                Button button = secondaryButton(key);
                // Each key appends its character; nothing is checked until = is pressed.
                button.setOnClickListener(v -> {
                    expression.append(key);
                    display.setText(expression.toString());
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(58), 1);
                params.setMargins(dp(3), dp(3), dp(3), dp(3));
                line.addView(button, params);
            }
            page.addView(line);
        }
        Button clear = actionButton("C", COLOR_DANGER);
        Button del = secondaryButton("Back");
        Button plus = secondaryButton("+");
        Button equal = actionButton("=", COLOR_ACCENT);
        addButtonRow(page, clear, del, plus, equal);
        clear.setOnClickListener(v -> {
            expression.setLength(0);
            display.setText("0");
        });
        del.setOnClickListener(v -> {
            // Back drops the last character; an empty expression shows 0.
            if (expression.length() > 0) expression.deleteCharAt(expression.length() - 1);
            display.setText(expression.length() == 0 ? "0" : expression.toString());
        });
        plus.setOnClickListener(v -> {
            expression.append("+");
            display.setText(expression.toString());
        });
        equal.setOnClickListener(v -> {
            try {
                // Parsed only on =, with the precedence the parser enforces.
                double result = new ExpressionParser(expression.toString()).parse();
                // The formatted result replaces the expression, so further keys continue from it.
                expression.setLength(0);
                expression.append(formatNumber(result));
                display.setText(expression.toString());
            } catch (Exception ex) {
                // On a parse error the expression is kept, so Back can repair it.
                display.setText("Error");
            }
        });
    }

    private void showTimerTool() {
        LinearLayout page = beginTool("Stopwatch + Timer", "Time, laps and countdown");
        LinearLayout stopwatchCard = card(page);
        headline(stopwatchCard, "Stopwatch", 20);
        TextView stopwatchText = headline(stopwatchCard, "00:00.0", 36);
        Button swStart = actionButton("Start", COLOR_ACCENT);
        Button lap = secondaryButton("Lap");
        Button swReset = secondaryButton("Reset");
        addButtonRow(stopwatchCard, swStart, lap, swReset);
        TextView laps = bodyText(stopwatchCard, "");

        // Created per page open and stored in a field, so the cleanup and stopAllLiveWork can
        // remove its post.
        stopwatchRunnable = new Runnable() {
            @Override
            public void run() {
                if (!stopwatchRunning) return;
                // Elapsed time is derived from the clock on each tick, so a late tick does not
                // slow the display.
                long elapsed = stopwatchElapsedBeforePause + (SystemClock.elapsedRealtime() - stopwatchBase);
                stopwatchText.setText(formatDuration(elapsed, true));
                // Refreshes every 100 ms, matching the tenths digit.
                mainHandler.postDelayed(this, 100);
            }
        };
        swStart.setOnClickListener(v -> {
            stopwatchRunning = !stopwatchRunning;
            if (stopwatchRunning) {
                // Each resume starts a new interval from now, added on top of
                // stopwatchElapsedBeforePause.
                stopwatchBase = SystemClock.elapsedRealtime();
                swStart.setText("Pause");
                mainHandler.post(stopwatchRunnable);
            } else {
                // Pausing adds the finished interval to the total, so the next start continues
                // from it.
                stopwatchElapsedBeforePause += SystemClock.elapsedRealtime() - stopwatchBase;
                swStart.setText("Start");
            }
        });
        lap.setOnClickListener(v -> {
            // A lap taken while paused shows the stored total.
            long elapsed = stopwatchRunning ? stopwatchElapsedBeforePause + (SystemClock.elapsedRealtime() - stopwatchBase) : stopwatchElapsedBeforePause;
            // Each new lap is put above the earlier ones.
            laps.setText(formatDuration(elapsed, true) + "\n" + laps.getText());
        });
        swReset.setOnClickListener(v -> {
            stopwatchRunning = false;
            stopwatchElapsedBeforePause = 0;
            stopwatchText.setText("00:00.0");
            swStart.setText("Start");
            laps.setText("");
        });

        LinearLayout timerCard = card(page);
        headline(timerCard, "Timer", 20);
        TextView timerText = headline(timerCard, "05:00", 36);
        EditText minutesInput = new EditText(this);
        minutesInput.setHint("Minutes");
        minutesInput.setText("5");
        minutesInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        timerCard.addView(minutesInput);
        Button timerStart = actionButton("Start", COLOR_ACCENT);
        Button timerStop = secondaryButton("Stop");
        addButtonRow(timerCard, timerStart, timerStop);

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!timerRunning) return;
                long left = timerEndAt - SystemClock.elapsedRealtime();
                // At zero the countdown stops, shows 00:00, and buzzes once.
                if (left <= 0) {
                    timerRunning = false;
                    timerText.setText("00:00");
                    buzz();
                    return;
                }
                // Remaining time shown in whole seconds, truncated: 299750 ms shows 04:59.
                timerText.setText(formatDuration(left, false));
                mainHandler.postDelayed(this, 250);
            }
        };
        timerStart.setOnClickListener(v -> {
            try {
                long minutes = Long.parseLong(minutesInput.getText().toString().trim());
                // Example: 5 minutes ends 300000 ms from now on the elapsedRealtime clock.
                timerEndAt = SystemClock.elapsedRealtime() + minutes * 60_000;
                timerRunning = true;
                hideKeyboard(minutesInput);
                mainHandler.post(timerRunnable);
            } catch (NumberFormatException ex) {
                toast("Enter a valid duration.");
            }
        });
        // Clearing the flag stops the next tick; the display keeps the time left.
        timerStop.setOnClickListener(v -> timerRunning = false);

        // Leaving the page or pausing the activity stops both the stopwatch and the timer ticks.
        activeCleanup = () -> {
            stopwatchRunning = false;
            timerRunning = false;
            mainHandler.removeCallbacks(stopwatchRunnable);
            mainHandler.removeCallbacks(timerRunnable);
        };
    }

    private String formatDuration(long ms, boolean tenths) {
        // Negative input shows 00:00. Example: 65432 ms with tenths gives 01:05.4.
        long totalSeconds = Math.max(0, ms / 1000);
        long min = totalSeconds / 60;
        long sec = totalSeconds % 60;
        if (tenths) {
            long tenth = (ms % 1000) / 100;
            return String.format(Locale.US, "%02d:%02d.%d", min, sec, tenth);
        }
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    private void showScreenLightTool() {
        // Builds its own page instead of calling beginTool, because the light fills the whole
        // content frame instead of a scroll view.
        runCleanup();
        // Hides the banner so it does not cover the coloured light.
        setAdSuppressed(true);
        backButton.setVisibility(View.VISIBLE);
        titleView.setText("Screen Light");
        subtitleView.setText("Full-screen colored light");
        content.removeAllViews();
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(Color.WHITE);
        content.addView(page);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Stroke 0 equals Color.TRANSPARENT, so the panel gets no border.
        controls.setBackground(rounded(Color.argb(225, 15, 23, 42), 0, 8));
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        controlsParams.setMargins(dp(12), dp(12), dp(12), dp(12));
        page.addView(controls, controlsParams);

        int[] colors = new int[]{Color.WHITE, Color.rgb(255, 244, 214), Color.rgb(255, 59, 48), Color.rgb(52, 199, 89), Color.rgb(0, 122, 255)};
        LinearLayout colorRow = new LinearLayout(this);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int color : colors) {
            Button swatch = new Button(this);
            swatch.setText("");
            swatch.setBackground(rounded(color, Color.WHITE, 8));
            // Each swatch sets the page background to its colour.
            swatch.setOnClickListener(v -> page.setBackgroundColor(color));
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(0, dp(52), 1);
            swatchParams.setMargins(dp(4), 0, dp(4), dp(8));
            colorRow.addView(swatch, swatchParams);
        }
        controls.addView(colorRow);

        TextView brightnessText = new TextView(this);
        brightnessText.setText("Brightness");
        brightnessText.setTextColor(Color.WHITE);
        brightnessText.setTextSize(14);
        controls.addView(brightnessText);
        SeekBar brightness = new SeekBar(this);
        brightness.setMax(100);
        brightness.setProgress(100);
        controls.addView(brightness);
        SimpleSeek brightnessListener = new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Brightness never drops below 5 percent: positions 0 to 5 all give 0.05.
                lp.screenBrightness = Math.max(0.05f, progress / 100f);
                getWindow().setAttributes(lp);
            }
        };
        brightness.setOnSeekBarChangeListener(brightnessListener);
        // The page starts at full window brightness, matching the slider's starting position of
        // 100.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);
        // Leaving the page restores the brightness from the onCreate snapshot.
        activeCleanup = this::resetScreenBrightness;
        // The slider's listener applies its position again; an unchanged SeekBar would not call it.
        activeRestart = () -> brightnessListener.onProgressChanged(brightness, brightness.getProgress(), false);
    }

    private void showVibratorTool() {
        LinearLayout page = card(beginTool("Vibrator", "Adjustable haptic patterns"));
        // The system vibrator service; the page checks below that a motor is reported before
        // building controls.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        TextView status = headline(page, "Ready", 32);

        // Without a vibration motor the page shows only a message and sets no cleanup.
        if (vibrator == null || !vibrator.hasVibrator()) {
            bodyText(page, "This device does not report a vibration motor.");
            return;
        }

        // Amplitude control is queried only on Android 8 and later, where the waveform API with
        // amplitudes exists.
        bodyText(page, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl()
                ? "Amplitude control is available on this device."
                : "This device can vibrate. Strength may use the system default on some phones.");

        TextView modeText = bodyText(page, "Mode: Steady");
        Spinner waveform = new Spinner(this);
        String[] modes = new String[]{"Steady", "Pulse train", "Heartbeat", "Ramp", "SOS"};
        waveform.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, modes));
        page.addView(waveform);

        TextView durationText = bodyText(page, "Duration / pulse: 600 ms");
        SeekBar duration = new SeekBar(this);
        // Slider offsets: duration 50..2000 ms, pause 50..1000 ms, pulses 1..12, strength 1..255;
        // the labels and pattern builder add the same offsets.
        duration.setMax(1950);
        duration.setProgress(550);
        page.addView(duration);

        TextView pauseText = bodyText(page, "Pause: 180 ms");
        SeekBar pause = new SeekBar(this);
        pause.setMax(950);
        pause.setProgress(130);
        page.addView(pause);

        TextView pulsesText = bodyText(page, "Pulses / beats: 4");
        SeekBar pulses = new SeekBar(this);
        pulses.setMax(11);
        pulses.setProgress(3);
        page.addView(pulses);

        TextView strengthText = bodyText(page, "Strength: 75%");
        SeekBar strength = new SeekBar(this);
        strength.setMax(254);
        strength.setProgress(191);
        page.addView(strength);

        Runnable updateLabels = () -> {
            modeText.setText("Mode: " + waveform.getSelectedItem());
            int pulseCount = pulses.getProgress() + 1;
            durationText.setText("Duration / pulse: " + (duration.getProgress() + 50) + " ms");
            pauseText.setText("Pause: " + (pause.getProgress() + 50) + " ms");
            pulsesText.setText("Pulses / beats: " + pulseCount);
            // Strength shown as a percentage of 255. Example: position 191 is level 192, which
            // shows 75%.
            int percent = Math.round(((strength.getProgress() + 1) / 255f) * 100f);
            strengthText.setText("Strength: " + percent + "%");
        };

        SimpleSeek labelListener = new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabels.run();
            }
        };
        duration.setOnSeekBarChangeListener(labelListener);
        pause.setOnSeekBarChangeListener(labelListener);
        pulses.setOnSeekBarChangeListener(labelListener);
        strength.setOnSeekBarChangeListener(labelListener);
        waveform.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { updateLabels.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        Button play = actionButton("Play once", Color.rgb(217, 70, 239));
        Button loop = secondaryButton("Loop");
        Button stop = actionButton("Stop", COLOR_DANGER);
        addButtonRow(page, play, loop, stop);

        // The pattern is rebuilt from the current controls on each press, so changes apply to the
        // next play.
        Runnable playOnce = () -> {
            VibrationPattern pattern = buildVibrationPattern(
                    String.valueOf(waveform.getSelectedItem()),
                    duration.getProgress() + 50,
                    pause.getProgress() + 50,
                    pulses.getProgress() + 1,
                    Math.max(1, strength.getProgress() + 1));
            playVibration(vibrator, pattern, false);
            status.setText("Playing once");
        };
        Runnable playLoop = () -> {
            VibrationPattern pattern = buildVibrationPattern(
                    String.valueOf(waveform.getSelectedItem()),
                    duration.getProgress() + 50,
                    pause.getProgress() + 50,
                    pulses.getProgress() + 1,
                    Math.max(1, strength.getProgress() + 1));
            // Looping repeats from the start of the pattern until stopped or the page closes.
            playVibration(vibrator, pattern, true);
            status.setText("Looping");
        };

        play.setOnClickListener(v -> playOnce.run());
        loop.setOnClickListener(v -> playLoop.run());
        stop.setOnClickListener(v -> {
            vibrator.cancel();
            status.setText("Stopped");
        });
        // Any running or looping vibration stops when the page closes or the activity pauses.
        activeCleanup = () -> vibrator.cancel();
        // Sets the labels to the starting slider values.
        updateLabels.run();
    }

    private VibrationPattern buildVibrationPattern(String mode, int pulseMs, int gapMs, int pulses, int amplitude) {
        List<Long> timings = new ArrayList<>();
        List<Integer> amplitudes = new ArrayList<>();
        // Every pattern begins with a zero-length silent step, so the first real step is an on
        // span.
        timings.add(0L);
        amplitudes.add(0);

        if ("Pulse train".equals(mode)) {
            // Each pulse is one on span and one pause. Example: 4 pulses give 9 timings: 0, 600,
            // 180, 600, 180, 600, 180, 600, 180.
            for (int i = 0; i < pulses; i++) {
                addVibrationStep(timings, amplitudes, pulseMs, amplitude);
                addVibrationStep(timings, amplitudes, gapMs, 0);
            }
        } else if ("Heartbeat".equals(mode)) {
            // Each beat is a strong tap, a short gap, a weaker second beat, then the pause.
            // Example: 600 ms and 180 ms at level 192 give a 200 ms tap, 90 ms gap, 300 ms beat at
            // level 131, then 180 ms.
            int tap = Math.max(70, pulseMs / 3);
            int beatAmp = Math.max(1, Math.round(amplitude * 0.68f));
            for (int i = 0; i < pulses; i++) {
                addVibrationStep(timings, amplitudes, tap, amplitude);
                addVibrationStep(timings, amplitudes, Math.max(55, gapMs / 2), 0);
                addVibrationStep(timings, amplitudes, Math.max(90, pulseMs / 2), beatAmp);
                addVibrationStep(timings, amplitudes, gapMs, 0);
            }
        } else if ("Ramp".equals(mode)) {
            for (int i = 1; i <= pulses; i++) {
                // Strength climbs evenly over the pulses. Example: level 192 over 4 pulses gives
                // 48, 96, 144, 192.
                int step = Math.max(1, Math.round(amplitude * ((float) i / pulses)));
                addVibrationStep(timings, amplitudes, pulseMs, step);
                addVibrationStep(timings, amplitudes, gapMs, 0);
            }
        } else if ("SOS".equals(mode)) {
            // Short marks are a third of the duration (at least 90 ms) and long marks at least
            // three shorts. Example: 600 ms gives 200 ms and 600 ms.
            int shortMs = Math.max(90, pulseMs / 3);
            int longMs = Math.max(shortMs * 3, pulseMs);
            for (int i = 0; i < 3; i++) {
                addVibrationStep(timings, amplitudes, shortMs, amplitude);
                addVibrationStep(timings, amplitudes, gapMs, 0);
            }
            for (int i = 0; i < 3; i++) {
                addVibrationStep(timings, amplitudes, longMs, amplitude);
                addVibrationStep(timings, amplitudes, gapMs, 0);
            }
            for (int i = 0; i < 3; i++) {
                addVibrationStep(timings, amplitudes, shortMs, amplitude);
                addVibrationStep(timings, amplitudes, gapMs, 0);
            }
            // An extra double pause separates repeats when the pattern loops.
            addVibrationStep(timings, amplitudes, gapMs * 2L, 0);
        } else {
            // Steady mode: one on span then one pause.
            addVibrationStep(timings, amplitudes, pulseMs, amplitude);
            addVibrationStep(timings, amplitudes, gapMs, 0);
        }

        // Converts the lists to the primitive arrays the vibration APIs take.
        long[] timingArray = new long[timings.size()];
        int[] amplitudeArray = new int[amplitudes.size()];
        for (int i = 0; i < timings.size(); i++) {
            timingArray[i] = timings.get(i);
            amplitudeArray[i] = amplitudes.get(i);
        }
        return new VibrationPattern(timingArray, amplitudeArray);
    }

    private void addVibrationStep(List<Long> timings, List<Integer> amplitudes, long duration, int amplitude) {
        // Durations are at least 1 ms and amplitudes are kept within 0..255, the range the
        // waveform API takes.
        timings.add(Math.max(1L, duration));
        amplitudes.add(Math.max(0, Math.min(255, amplitude)));
    }

    private void playVibration(Vibrator vibrator, VibrationPattern pattern, boolean repeat) {
        // Cancelling first means a new press replaces whatever pattern is playing.
        vibrator.cancel();
        // Repeat index 0 loops the whole pattern from its start; -1 plays it once.
        int repeatIndex = repeat ? 0 : -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern.timings, pattern.amplitudes, repeatIndex));
        } else {
            // Before Android 8 only the timings are used; amplitudes have no effect there.
            vibrator.vibrate(pattern.timings, repeatIndex);
        }
    }

    /**
     * Parallel arrays: timings[i] lasts for amplitudes[i].
     */
    private static class VibrationPattern {
        final long[] timings;
        final int[] amplitudes;

        VibrationPattern(long[] timings, int[] amplitudes) {
            this.timings = timings;
            this.amplitudes = amplitudes;
        }
    }

    private void resetScreenBrightness() {
        // Only the brightness field is copied back; other attributes of the window stay as they
        // are.
        if (originalWindowAttributes != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = originalWindowAttributes.screenBrightness;
            getWindow().setAttributes(lp);
        }
    }

    private void showCounterTool() {
        LinearLayout page = card(beginTool("Counter", "Quick tally and score"));
        // One-element array so the click lambdas can change the count; its starting value is the
        // saved one.
        final int[] value = new int[]{prefs.getInt("counter_value", 0)};
        TextView count = headline(page, String.valueOf(value[0]), 56);
        Button minus = secondaryButton("-1");
        Button plus = actionButton("+1", COLOR_ACCENT);
        Button reset = secondaryButton("Reset");
        addButtonRow(page, minus, plus, reset);
        // Shared by all three buttons: shows, saves and gives a short tap after each change. The
        // count can go below zero.
        View.OnClickListener update = v -> {
            count.setText(String.valueOf(value[0]));
            prefs.edit().putInt("counter_value", value[0]).apply();
            tinyHaptic();
        };
        minus.setOnClickListener(v -> {
            value[0]--;
            update.onClick(v);
        });
        plus.setOnClickListener(v -> {
            value[0]++;
            update.onClick(v);
        });
        reset.setOnClickListener(v -> {
            value[0] = 0;
            update.onClick(v);
        });
    }

    private void showPasswordTool() {
        LinearLayout page = card(beginTool("Password", "Local generator without network access"));
        TextView output = headline(page, "", 22);
        SeekBar length = new SeekBar(this);
        // Positions 0..48 give lengths 4..52; position 12 starts at 16, matching the label.
        length.setMax(48);
        length.setProgress(12);
        TextView lengthText = bodyText(page, "Length: 16");
        page.addView(length);
        Button generate = actionButton("Generate", COLOR_ACCENT);
        page.addView(generate, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
        Runnable make = () -> {
            int n = length.getProgress() + 4;
            // The alphabet leaves out I, O, l, 0 and 1, which are easy to misread.
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%+-_";
            // Each character is drawn uniformly from the alphabet using a SecureRandom.
            SecureRandom random = new SecureRandom();
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < n; i++) {
                password.append(chars.charAt(random.nextInt(chars.length())));
            }
            output.setText(password.toString());
        };
        length.setOnSeekBarChangeListener(new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lengthText.setText(String.format(Locale.US, "Length: %d", progress + 4));
                // Only user drags generate a new password.
                if (fromUser) make.run();
            }
        });
        generate.setOnClickListener(v -> make.run());
        // A first password is shown when the page opens.
        make.run();
    }

    /**
     * Callback from ProtractorView with the angle in degrees, 0 to 180.
     */
    private interface AngleListener {
        void onAngle(float angle);
    }

    /**
     * Everything a home card needs: texts, glyph id, accent colour, an optional badge (null for
     * none) and the action on tap.
     */
    private static class ToolItem {
        final String title;
        final String subtitle;
        final int glyph;
        final int accent;
        final String badge;
        final View.OnClickListener clickListener;

        ToolItem(String title, String subtitle, int glyph, int accent, String badge, View.OnClickListener clickListener) {
            this.title = title;
            this.subtitle = subtitle;
            this.glyph = glyph;
            this.accent = accent;
            this.badge = badge;
            this.clickListener = clickListener;
        }
    }

    private class LevelView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float pitch;
        private float roll;

        LevelView(Context context) {
            super(context);
        }

        /**
         * Takes calibrated angles in degrees and redraws.
         */
        void setAngles(float pitch, float roll) {
            this.pitch = pitch;
            this.roll = roll;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // The dial radius is 38 percent of the shorter side, so it fits any aspect ratio.
            float radius = Math.min(w, h) * 0.38f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_LINE);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(Color.rgb(148, 163, 184));
            canvas.drawCircle(cx, cy, radius, paint);
            canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
            canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);
            canvas.drawCircle(cx, cy, dp(18), paint);

            // The bubble moves with roll sideways and pitch vertically, reaching 75 percent of the
            // radius at 18 degrees. Example: 9 degrees of roll places it 0.375 × radius right of
            // centre.
            float x = cx + clamp(roll / 18f, -1f, 1f) * radius * 0.75f;
            float y = cy + clamp(pitch / 18f, -1f, 1f) * radius * 0.75f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 20, 184, 166));
            canvas.drawCircle(x, y, dp(24), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, dp(24), paint);
        }
    }

    private class RulerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Runnable listener;
        /**
         * -1 marks guides not yet placed; onSizeChanged places them on first layout.
         */
        private float guideA = -1;
        private float guideB = -1;
        /**
         * 1 or 2: the guide that the current touch moves, chosen on touch down.
         */
        private int activeGuide = 0;

        RulerView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
        }

        void setListener(Runnable listener) {
            this.listener = listener;
        }

        void adjustCalibration(float delta) {
            // Calibration scales the physical pixel density and stays within 0.75 to 1.25.
            // Example: 1.00 plus 0.01 gives 1.01, and 1.25 plus 0.01 stays 1.25.
            float value = Math.max(0.75f, Math.min(1.25f, prefs.getFloat("ruler_cal", 1f) + delta));
            prefs.edit().putFloat("ruler_cal", value).apply();
            invalidate();
        }

        void resetCalibration() {
            prefs.edit().remove("ruler_cal").apply();
            invalidate();
        }

        String measurementText() {
            float dx = Math.abs(guideB - guideA);
            // Until both guides are placed, the prompt is returned instead of a distance.
            if (guideA < 0 || guideB < 0) return "Move the two handles to measure.";
            // Example: guides 500 px apart with xdpi 420 and calibration 1 give 500 / 420 × 25.4 =
            // 30.2 mm, shown as 1.19 in.
            float mm = pxToMm(dx);
            return String.format(Locale.US, "Distance: %.1f mm  |  %.2f in", mm, mm / 25.4f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Placed once at a quarter and three quarters of the width; later size changes keep
            // the user's positions.
            if (guideA < 0) {
                guideA = w * 0.25f;
                guideB = w * 0.75f;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            // Pixels per millimetre, from the physical density and the calibration.
            float pxPerMm = mmToPx(1f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, w, h, paint);
            paint.setColor(COLOR_TEXT);
            paint.setTextSize(dp(12));
            paint.setStrokeWidth(dp(1));
            // One tick per millimetre until the right edge, drawn both from the top and from the
            // bottom edge.
            for (int i = 0; i * pxPerMm < w; i++) {
                float x = i * pxPerMm;
                // Every 10th tick (1 cm) is longest and every 5th medium.
                int tick = i % 10 == 0 ? dp(52) : i % 5 == 0 ? dp(34) : dp(20);
                canvas.drawLine(x, 0, x, tick, paint);
                canvas.drawLine(x, h, x, h - tick, paint);
                if (i % 10 == 0) {
                    // Centimetre numbers next to the long ticks near both edges.
                    canvas.drawText(String.valueOf(i / 10), x + dp(2), dp(72), paint);
                    canvas.drawText(String.valueOf(i / 10), x + dp(2), h - dp(58), paint);
                }
            }
            drawGuide(canvas, guideA, COLOR_ACCENT);
            drawGuide(canvas, guideB, COLOR_WARN);
            paint.setColor(COLOR_PRIMARY);
            paint.setTextSize(dp(14));
            // The current reading is also drawn across the middle of the ruler.
            canvas.drawText(measurementText(), dp(12), h / 2f, paint);
        }

        private void drawGuide(Canvas canvas, float x, int color) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(color);
            canvas.drawLine(x, 0, x, getHeight(), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, getHeight() / 2f, dp(12), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A touch down takes the guide nearer to the finger; a tie picks the second.
                activeGuide = Math.abs(event.getX() - guideA) < Math.abs(event.getX() - guideB) ? 1 : 2;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                // The moved guide stays within the view's width.
                if (activeGuide == 1) guideA = clamp(event.getX(), 0, getWidth()); else guideB = clamp(event.getX(), 0, getWidth());
                if (listener != null) listener.run();
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Reports a click at the end of a touch, so accessibility services see the view as
                // clickable.
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        private float mmToPx(float mm) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // A physical density of 50 or less is taken as unreliable; the density-based value is
            // used instead.
            float xdpi = dm.xdpi > 50 ? dm.xdpi : dm.density * 160f;
            return mm / 25.4f * xdpi * prefs.getFloat("ruler_cal", 1f);
        }

        /**
         * The inverse of mmToPx, with the same density fallback and calibration.
         */
        private float pxToMm(float px) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float xdpi = dm.xdpi > 50 ? dm.xdpi : dm.density * 160f;
            return px / (xdpi * prefs.getFloat("ruler_cal", 1f)) * 25.4f;
        }
    }

    private class ProtractorView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private float angle = 90;
        private AngleListener listener;

        ProtractorView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
        }

        void setListener(AngleListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float cx = w / 2f;
            // The pivot sits at 82 percent of the height so the half circle above it fits in view.
            float cy = h * 0.82f;
            // The radius is limited by both width and height.
            float radius = Math.min(w * 0.45f, h * 0.72f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, w, h, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(COLOR_LINE);
            arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Draws the upper half circle from 180 to 360 degrees, plus the baseline.
            canvas.drawArc(arc, 180, 180, false, paint);
            canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
            paint.setTextSize(dp(12));
            paint.setColor(COLOR_MUTED);
            for (int i = 0; i <= 180; i += 10) {
                // Scale 0 is on the left and 180 on the right, so a tick at i is drawn at the
                // mathematical angle 180 - i.
                double rad = Math.toRadians(180 - i);
                float x1 = cx + (float) Math.cos(rad) * (radius - dp(18));
                float y1 = cy - (float) Math.sin(rad) * (radius - dp(18));
                float x2 = cx + (float) Math.cos(rad) * radius;
                float y2 = cy - (float) Math.sin(rad) * radius;
                canvas.drawLine(x1, y1, x2, y2, paint);
                // Numbers every 30 degrees, placed inside the tick ring.
                if (i % 30 == 0) {
                    canvas.drawText(i + "", cx + (float) Math.cos(rad) * (radius - dp(42)) - dp(8), cy - (float) Math.sin(rad) * (radius - dp(42)), paint);
                }
            }
            double rad = Math.toRadians(180 - angle);
            paint.setColor(COLOR_ACCENT);
            paint.setStrokeWidth(dp(4));
            canvas.drawLine(cx, cy, cx + (float) Math.cos(rad) * radius, cy - (float) Math.sin(rad) * radius, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, dp(8), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                float cx = getWidth() / 2f;
                float cy = getHeight() * 0.82f;
                float dx = event.getX() - cx;
                float dy = cy - event.getY();
                // dy grows upward, so raw is the usual math angle: 0 to the right, 90 straight up.
                float raw = (float) Math.toDegrees(Math.atan2(dy, dx));
                // Mirrored so that left is 0 and right is 180. Example: a touch straight above the
                // pivot gives 90; touches below the baseline give values past 180, which clamp to
                // 180.
                angle = clamp(180 - raw, 0, 180);
                if (listener != null) listener.onAngle(angle);
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    private class CompassView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path needle = new Path();
        private float azimuth;

        CompassView(Context context) {
            super(context);
        }

        void setAzimuth(float azimuth) {
            this.azimuth = azimuth;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            float radius = Math.min(w, h) * 0.38f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_SOFT);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(COLOR_LINE);
            canvas.drawCircle(cx, cy, radius, paint);

            canvas.save();
            // The card turns by the negative heading, so the N label stays pointing north while
            // the needle stays fixed.
            canvas.rotate(-azimuth, cx, cy);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dp(22));
            String[] labels = {"N", "E", "S", "O"};
            for (int i = 0; i < 4; i++) {
                // Labels are placed every 90 degrees starting at the top; N is drawn in the danger
                // colour.
                double rad = Math.toRadians(i * 90 - 90);
                paint.setColor(i == 0 ? COLOR_DANGER : COLOR_TEXT);
                canvas.drawText(labels[i], cx + (float) Math.cos(rad) * radius * 0.78f, cy + (float) Math.sin(rad) * radius * 0.78f + dp(8), paint);
            }
            paint.setStrokeWidth(dp(2));
            // A tick every 10 degrees, longer every 30 degrees.
            for (int i = 0; i < 360; i += 10) {
                double rad = Math.toRadians(i - 90);
                float inner = radius - dp(i % 30 == 0 ? 18 : 10);
                paint.setColor(COLOR_MUTED);
                canvas.drawLine(cx + (float) Math.cos(rad) * inner, cy + (float) Math.sin(rad) * inner, cx + (float) Math.cos(rad) * radius, cy + (float) Math.sin(rad) * radius, paint);
            }
            // The restore ends the rotation, so the needle below is drawn upright at the top of
            // the view.
            canvas.restore();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_DANGER);
            needle.reset();
            needle.moveTo(cx, cy - radius * 0.88f);
            needle.lineTo(cx - dp(12), cy);
            needle.lineTo(cx + dp(12), cy);
            needle.close();
            canvas.drawPath(needle, paint);
            paint.setColor(COLOR_PRIMARY);
            canvas.drawCircle(cx, cy, dp(8), paint);
        }
    }

    private class MeterView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private final float max;
        private final String unit;
        private float value;

        MeterView(Context context, float max, String unit) {
            super(context);
            this.max = max;
            this.unit = unit;
        }

        void setValue(float value) {
            this.value = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float inset = dp(22);
            // The oval is taller than the view, so the 140-degree arc at the top reads as a
            // shallow gauge.
            arc.set(inset, inset, w - inset, h * 1.8f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(18));
            paint.setColor(COLOR_LINE);
            // The grey track always spans the full sweep from 200 degrees.
            canvas.drawArc(arc, 200, 140, false, paint);
            // Above three quarters of the maximum the fill turns to the warning colour. Example:
            // 90 dB of 120, or 1500 lux of 2000.
            paint.setColor(value > max * 0.75f ? COLOR_WARN : COLOR_ACCENT);
            // The fill is proportional to value / max, clamped to the track. Example: 60 of 120
            // sweeps 70 degrees.
            float sweep = 140f * clamp(value / max, 0f, 1f);
            canvas.drawArc(arc, 200, sweep, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(COLOR_MUTED);
            paint.setTextSize(dp(14));
            canvas.drawText(unit, w / 2f, h - dp(24), paint);
        }
    }

    /**
     * Empty defaults, so pages only implement afterTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }

    /**
     * Empty defaults, so pages only implement onProgressChanged.
     */
    private static abstract class SimpleSeek implements SeekBar.OnSeekBarChangeListener {
        @Override public void onStartTrackingTouch(SeekBar seekBar) { }
        @Override public void onStopTrackingTouch(SeekBar seekBar) { }
    }

    // Recursive-descent parser for + - * / %, unary signs and parentheses.
    private class ExpressionParser {
        private final String text;
        /**
         * Starts before the first character; parse advances it once before reading.
         */
        private int pos = -1;
        /**
         * The current character, or -1 once the text is used up.
         */
        private int ch;

        ExpressionParser(String text) {
            this.text = text == null ? "" : text;
        }

        double parse() {
            nextChar();
            double value = parseExpression();
            // Leftover characters after a complete expression are an error. Example: "2)" parses
            // 2, then fails on the ")".
            if (pos < text.length()) throw new IllegalArgumentException("Unexpected");
            return value;
        }

        private void nextChar() {
            ch = (++pos < text.length()) ? text.charAt(pos) : -1;
        }

        /**
         * Skips spaces, then consumes the wanted character only if it is next.
         */
        private boolean eat(int charToEat) {
            while (ch == ' ') nextChar();
            if (ch == charToEat) {
                nextChar();
                return true;
            }
            return false;
        }

        /**
         * Lowest precedence: terms joined by + and -, evaluated left to right. Example: "2+3*4"
         * gives 2 + 12 = 14.
         */
        private double parseExpression() {
            double x = parseTerm();
            for (;;) {
                if (eat('+')) x += parseTerm();
                else if (eat('-')) x -= parseTerm();
                else return x;
            }
        }

        /**
         * Middle precedence: factors joined by *, / and %. Division by zero gives an infinite
         * double instead of throwing.
         */
        private double parseTerm() {
            double x = parseFactor();
            for (;;) {
                if (eat('*')) x *= parseFactor();
                else if (eat('/')) x /= parseFactor();
                else if (eat('%')) x %= parseFactor();
                else return x;
            }
        }

        private double parseFactor() {
            // Unary signs nest: "--3" gives 3.
            if (eat('+')) return parseFactor();
            if (eat('-')) return -parseFactor();
            // Start of a possible number, kept for the substring below.
            int start = pos;
            if (eat('(')) {
                double x = parseExpression();
                if (!eat(')')) throw new IllegalArgumentException("Missing )");
                return x;
            }
            // A factor must be a parenthesised expression or a number; anything else, including
            // the end of text, throws.
            if ((ch < '0' || ch > '9') && ch != '.') throw new IllegalArgumentException("Number expected");
            while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
            // Digits and dots are read greedily; Double.parseDouble rejects forms such as "1.2.3",
            // which also ends as Error.
            return Double.parseDouble(text.substring(start, pos));
        }
    }

    /**
     * Runs action now if every permission is held; otherwise stores it under requestCode and asks
     * only for the missing permissions.
     */
    private void withPermission(String[] permissions, int requestCode, Runnable action) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // Runs synchronously on the caller's thread when nothing is missing.
            action.run();
        } else {
            pendingPermissionActions.put(requestCode, action);
            // The answer arrives in onRequestPermissionsResult, which runs or drops the stored
            // action.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * The fields are cleared before the cleanup runs, so a cleanup that leads back here cannot run
     * a second time.
     */
    private void runCleanup() {
        // Clearing the restart means the page being left is not restarted by a later onResume.
        activeRestart = null;
        Runnable cleanup = activeCleanup;
        if (cleanup != null) {
            activeCleanup = null;
            cleanup.run();
        }
    }

    /**
     * After the page cleanup, each shared subsystem is stopped directly as well, so torch, camera,
     * recorder, tickers and brightness are reset whatever page set them; the calls can run when
     * nothing is active.
     */
    private void stopAllLiveWork() {
        runCleanup();
        stopStrobe();
        stopSos();
        setTorch(false);
        stopCamera();
        stopSoundMeter();
        stopwatchRunning = false;
        timerRunning = false;
        if (stopwatchRunnable != null) mainHandler.removeCallbacks(stopwatchRunnable);
        if (timerRunnable != null) mainHandler.removeCallbacks(timerRunnable);
        resetScreenBrightness();
    }

    /**
     * Rounded rectangle with a solid fill and a 1 dp border.
     */
    private GradientDrawable rounded(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // Color.TRANSPARENT (0) as the stroke means no border is drawn.
        if (stroke != Color.TRANSPARENT) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    /**
     * Gradient along the given orientation with rounded corners; radius 0 keeps square corners.
     */
    private GradientDrawable gradient(int[] colors, GradientDrawable.Orientation orientation, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(orientation, colors);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private class ToolGlyphView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int glyph;
        private final int accent;
        private final boolean coloredBackground;

        ToolGlyphView(Context context, int glyph, int accent, boolean coloredBackground) {
            super(context);
            this.glyph = glyph;
            this.accent = accent;
            this.coloredBackground = coloredBackground;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float size = Math.min(w, h);
            float cx = w / 2f;
            float cy = h / 2f;
            paint.setStyle(Paint.Style.FILL);
            // Accent tiles for tool cards; the hero uses a translucent white tile over its
            // gradient.
            paint.setColor(coloredBackground ? accent : Color.argb(42, 255, 255, 255));
            canvas.drawRoundRect(new RectF(0, 0, w, h), dp(8), dp(8), paint);
            paint.setStyle(Paint.Style.FILL);
            // A lighter highlight over the upper half of the tile.
            paint.setColor(Color.argb(coloredBackground ? 36 : 54, 255, 255, 255));
            canvas.drawRoundRect(new RectF(size * 0.12f, size * 0.10f, w - size * 0.08f, h * 0.48f), dp(8), dp(8), paint);
            paint.setColor(Color.WHITE);
            // The line width scales with the tile, at least 2 dp. Example: a 110 px tile gives
            // about 8 px.
            paint.setStrokeWidth(Math.max(dp(2), size * 0.075f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);

            // Every shape is placed as a fraction of size around the centre, so glyphs scale with
            // the tile.
            switch (glyph) {
                case GLYPH_FLASH:
                    drawFlash(canvas, cx, cy, size);
                    break;
                case GLYPH_MAGNIFIER:
                    canvas.drawCircle(cx - size * 0.08f, cy - size * 0.08f, size * 0.20f, paint);
                    canvas.drawLine(cx + size * 0.08f, cy + size * 0.08f, cx + size * 0.27f, cy + size * 0.27f, paint);
                    break;
                case GLYPH_MIRROR:
                    canvas.drawRoundRect(new RectF(cx - size * 0.20f, cy - size * 0.26f, cx + size * 0.20f, cy + size * 0.26f), dp(4), dp(4), paint);
                    canvas.drawLine(cx - size * 0.10f, cy + size * 0.34f, cx + size * 0.10f, cy + size * 0.34f, paint);
                    break;
                case GLYPH_LEVEL:
                    canvas.drawRoundRect(new RectF(cx - size * 0.30f, cy - size * 0.13f, cx + size * 0.30f, cy + size * 0.13f), dp(5), dp(5), paint);
                    // Filled parts switch the paint to FILL and back, since later drawing expects
                    // STROKE.
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx + size * 0.10f, cy, size * 0.075f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    break;
                case GLYPH_RULER:
                    canvas.drawRoundRect(new RectF(cx - size * 0.30f, cy - size * 0.16f, cx + size * 0.30f, cy + size * 0.16f), dp(4), dp(4), paint);
                    for (int i = 0; i < 4; i++) {
                        float x = cx - size * 0.18f + i * size * 0.12f;
                        canvas.drawLine(x, cy - size * 0.16f, x, cy - size * 0.02f, paint);
                    }
                    break;
                case GLYPH_PROTRACTOR:
                    canvas.drawArc(new RectF(cx - size * 0.30f, cy - size * 0.18f, cx + size * 0.30f, cy + size * 0.42f), 200, 140, false, paint);
                    canvas.drawLine(cx, cy + size * 0.12f, cx + size * 0.25f, cy - size * 0.04f, paint);
                    break;
                case GLYPH_COMPASS:
                    Path needle = new Path();
                    needle.moveTo(cx, cy - size * 0.32f);
                    needle.lineTo(cx + size * 0.13f, cy + size * 0.26f);
                    needle.lineTo(cx, cy + size * 0.14f);
                    needle.lineTo(cx - size * 0.13f, cy + size * 0.26f);
                    needle.close();
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(needle, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    break;
                case GLYPH_SOUND:
                    canvas.drawRoundRect(new RectF(cx - size * 0.11f, cy - size * 0.28f, cx + size * 0.11f, cy + size * 0.12f), dp(8), dp(8), paint);
                    canvas.drawArc(new RectF(cx - size * 0.26f, cy - size * 0.02f, cx + size * 0.26f, cy + size * 0.35f), 0, 180, false, paint);
                    canvas.drawLine(cx, cy + size * 0.28f, cx, cy + size * 0.38f, paint);
                    break;
                case GLYPH_LIGHT:
                    canvas.drawCircle(cx, cy, size * 0.16f, paint);
                    for (int i = 0; i < 8; i++) {
                        double angle = Math.PI * i / 4.0;
                        canvas.drawLine(cx + (float) Math.cos(angle) * size * 0.26f,
                                cy + (float) Math.sin(angle) * size * 0.26f,
                                cx + (float) Math.cos(angle) * size * 0.36f,
                                cy + (float) Math.sin(angle) * size * 0.36f, paint);
                    }
                    break;
                case GLYPH_MAGNET:
                    canvas.drawArc(new RectF(cx - size * 0.27f, cy - size * 0.23f, cx + size * 0.27f, cy + size * 0.33f), 180, 180, false, paint);
                    canvas.drawLine(cx - size * 0.27f, cy + size * 0.05f, cx - size * 0.27f, cy + size * 0.25f, paint);
                    canvas.drawLine(cx + size * 0.27f, cy + size * 0.05f, cx + size * 0.27f, cy + size * 0.25f, paint);
                    break;
                case GLYPH_GPS:
                    Path pin = new Path();
                    pin.moveTo(cx, cy + size * 0.34f);
                    pin.cubicTo(cx - size * 0.28f, cy, cx - size * 0.18f, cy - size * 0.30f, cx, cy - size * 0.30f);
                    pin.cubicTo(cx + size * 0.18f, cy - size * 0.30f, cx + size * 0.28f, cy, cx, cy + size * 0.34f);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(pin, paint);
                    // The pin's centre dot uses the accent colour, then the paint goes back to
                    // white stroke.
                    paint.setColor(accent);
                    canvas.drawCircle(cx, cy - size * 0.07f, size * 0.075f, paint);
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.STROKE);
                    break;
                case GLYPH_BAROMETER:
                    canvas.drawArc(new RectF(cx - size * 0.30f, cy - size * 0.20f, cx + size * 0.30f, cy + size * 0.40f), 205, 130, false, paint);
                    canvas.drawLine(cx, cy + size * 0.10f, cx + size * 0.21f, cy - size * 0.08f, paint);
                    break;
                case GLYPH_CONVERTER:
                    canvas.drawLine(cx - size * 0.28f, cy - size * 0.10f, cx + size * 0.22f, cy - size * 0.10f, paint);
                    canvas.drawLine(cx + size * 0.22f, cy - size * 0.10f, cx + size * 0.10f, cy - size * 0.22f, paint);
                    canvas.drawLine(cx + size * 0.22f, cy - size * 0.10f, cx + size * 0.10f, cy + size * 0.02f, paint);
                    canvas.drawLine(cx + size * 0.28f, cy + size * 0.14f, cx - size * 0.22f, cy + size * 0.14f, paint);
                    canvas.drawLine(cx - size * 0.22f, cy + size * 0.14f, cx - size * 0.10f, cy + size * 0.02f, paint);
                    canvas.drawLine(cx - size * 0.22f, cy + size * 0.14f, cx - size * 0.10f, cy + size * 0.26f, paint);
                    break;
                case GLYPH_CALCULATOR:
                    canvas.drawRoundRect(new RectF(cx - size * 0.24f, cy - size * 0.30f, cx + size * 0.24f, cy + size * 0.30f), dp(4), dp(4), paint);
                    for (int i = 0; i < 2; i++) {
                        float line = cx - size * 0.08f + i * size * 0.16f;
                        canvas.drawLine(line, cy - size * 0.04f, line, cy + size * 0.22f, paint);
                        canvas.drawLine(cx - size * 0.18f, cy + size * 0.02f + i * size * 0.12f, cx + size * 0.18f, cy + size * 0.02f + i * size * 0.12f, paint);
                    }
                    break;
                case GLYPH_TIMER:
                    canvas.drawCircle(cx, cy + size * 0.04f, size * 0.26f, paint);
                    canvas.drawLine(cx, cy + size * 0.04f, cx, cy - size * 0.12f, paint);
                    canvas.drawLine(cx, cy + size * 0.04f, cx + size * 0.12f, cy + size * 0.12f, paint);
                    canvas.drawLine(cx - size * 0.08f, cy - size * 0.30f, cx + size * 0.08f, cy - size * 0.30f, paint);
                    break;
                case GLYPH_SCREEN:
                    canvas.drawRoundRect(new RectF(cx - size * 0.30f, cy - size * 0.22f, cx + size * 0.30f, cy + size * 0.20f), dp(4), dp(4), paint);
                    canvas.drawLine(cx - size * 0.10f, cy + size * 0.33f, cx + size * 0.10f, cy + size * 0.33f, paint);
                    canvas.drawLine(cx, cy + size * 0.20f, cx, cy + size * 0.33f, paint);
                    break;
                case GLYPH_COUNTER:
                    canvas.drawLine(cx - size * 0.25f, cy, cx + size * 0.25f, cy, paint);
                    canvas.drawLine(cx, cy - size * 0.25f, cx, cy + size * 0.25f, paint);
                    canvas.drawRoundRect(new RectF(cx - size * 0.32f, cy - size * 0.32f, cx + size * 0.32f, cy + size * 0.32f), dp(5), dp(5), paint);
                    break;
                case GLYPH_PASSWORD:
                    canvas.drawCircle(cx - size * 0.10f, cy, size * 0.16f, paint);
                    canvas.drawLine(cx + size * 0.06f, cy, cx + size * 0.32f, cy, paint);
                    canvas.drawLine(cx + size * 0.22f, cy, cx + size * 0.22f, cy + size * 0.13f, paint);
                    break;
                case GLYPH_VIBRATION:
                    canvas.drawRoundRect(new RectF(cx - size * 0.11f, cy - size * 0.28f, cx + size * 0.11f, cy + size * 0.28f), dp(8), dp(8), paint);
                    canvas.drawLine(cx - size * 0.24f, cy - size * 0.18f, cx - size * 0.34f, cy - size * 0.30f, paint);
                    canvas.drawLine(cx - size * 0.25f, cy, cx - size * 0.38f, cy, paint);
                    canvas.drawLine(cx - size * 0.24f, cy + size * 0.18f, cx - size * 0.34f, cy + size * 0.30f, paint);
                    canvas.drawLine(cx + size * 0.24f, cy - size * 0.18f, cx + size * 0.34f, cy - size * 0.30f, paint);
                    canvas.drawLine(cx + size * 0.25f, cy, cx + size * 0.38f, cy, paint);
                    canvas.drawLine(cx + size * 0.24f, cy + size * 0.18f, cx + size * 0.34f, cy + size * 0.30f, paint);
                    break;
                case GLYPH_KIT:
                // The kit glyph also covers any id without its own case.
                default:
                    canvas.drawRoundRect(new RectF(cx - size * 0.28f, cy - size * 0.02f, cx + size * 0.28f, cy + size * 0.27f), dp(5), dp(5), paint);
                    canvas.drawArc(new RectF(cx - size * 0.18f, cy - size * 0.24f, cx + size * 0.18f, cy + size * 0.12f), 200, 140, false, paint);
                    canvas.drawLine(cx - size * 0.28f, cy + size * 0.09f, cx + size * 0.28f, cy + size * 0.09f, paint);
                    break;
            }
        }

        /**
         * A filled lightning bolt; the paint goes back to stroke afterwards.
         */
        private void drawFlash(Canvas canvas, float cx, float cy, float size) {
            Path bolt = new Path();
            bolt.moveTo(cx + size * 0.02f, cy - size * 0.34f);
            bolt.lineTo(cx - size * 0.18f, cy + size * 0.04f);
            bolt.lineTo(cx + size * 0.02f, cy + size * 0.04f);
            bolt.lineTo(cx - size * 0.02f, cy + size * 0.34f);
            bolt.lineTo(cx + size * 0.22f, cy - size * 0.08f);
            bolt.lineTo(cx + size * 0.02f, cy - size * 0.08f);
            bolt.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(bolt, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    private float clamp(float value, float min, float max) {
        // Clamps value into min..max, assuming min is not above max.
        return Math.max(min, Math.min(max, value));
    }

    private String formatNumber(double value) {
        // Magnitudes of 1000 and more, and non-zero ones below 0.01, use four significant digits
        // in %g form.
        if (Math.abs(value) >= 1000 || (Math.abs(value) < 0.01 && value != 0)) {
            return String.format(Locale.US, "%.4g", value);
        }
        // Otherwise four decimals with trailing zeros and a bare separator removed. Example: 2.5
        // gives "2.5000", then "2.5"; 3.0 gives "3".
        return String.format(Locale.US, "%.4f", value).replaceAll("0+$", "").replaceAll(",$", "").replaceAll("\\.$", "");
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is dismissed through the view's window token.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void openWebsite(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent chromeIntent = new Intent(Intent.ACTION_VIEW, uri);
            chromeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // A specific browser package is tried first; resolveActivity checks it can handle the
            // link.
            chromeIntent.setPackage("com.android.chrome");
            if (chromeIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(chromeIntent);
                return;
            }

            // Otherwise any app that handles a browsable view intent opens the link.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(browserIntent);
        } catch (Exception ex) {
            toast("No browser found to open the link.");
        }
    }

    private void tinyHaptic() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // An 18 ms tap at amplitude 50 on Android 8 and later; older releases get no tap,
                // and any failure is ignored.
                v.vibrate(VibrationEffect.createOneShot(18, 50));
            }
        } catch (Exception ignored) {
        }
    }

    private void buzz() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A 450 ms vibration when a vibrator service exists, using the waveform API
                    // where available.
                    v.vibrate(VibrationEffect.createOneShot(450, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(450);
                }
            }
            // An 80 percent volume tone on the alarm stream, played for 600 ms.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 80);
            tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);
            // The generator is released 100 ms after the tone ends, which frees its audio
            // resources.
            mainHandler.postDelayed(tg::release, 700);
        } catch (Exception ignored) {
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar height dimension; if it cannot be found the result is
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int dp(float value) {
        // Converts dp to pixels, rounding to nearest. Example: 16 dp at density 2.625 is 42 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
