/*
 * Tests the home grid, the website link, and the consent and ad banner. The home page shows 19
 * tool cards, each with an Open label. Back leaves a tool for home, and back from home finishes
 * the activity. The link tests inspect the intents the activity started, first with no browser
 * known and then with a named browser package registered in the shadow package manager. The banner
 * test checks the banner's height and position, then changes the orientation and expects a new
 * AdView in the same container.
 */
package com.brirorio.dreamkit;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeAndAdsTest extends AppDriver {

    @Test
    public void opensOnTheHomeGridAndBackLeavesAToolThenTheApp() {
        assertTrue(shows("Pocket tools that feel fast and polished"));
        assertTrue(shows("toolmaker.example"));
        assertTrue(shows("Light, measure, magnify, calculate and read sensors in one clean app."));
        // Each tool card carries one Open label, so 19 labels means 19 cards.
        assertEquals(19, withText("Open").size());

        click("Compass");
        assertTrue(shows("Magnetic azimuth and heading"));
        assertFalse(shows("Toolbox"));
        back();
        assertTrue(shows("Toolbox"));
        // The first back returns to the grid without finishing; the second back finishes the
        // activity.
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
        // Where back on the home grid only moves the task to the background, the same activity
        // comes back, and back from a tool must still return home.
        click("Compass");
        back();
        assertTrue(shows("Toolbox"));
    }

    @Test
    public void websiteLinkOpensChromeFirstThenAnyBrowserElseToasts() {
        click("toolmaker.example");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://toolmaker.example"), browser.getData());
        // With no browser known, the intent names no package, so any matching handler can take it.
        assertNull(browser.getPackage());

        Intent chrome = new Intent(Intent.ACTION_VIEW, Uri.parse("https://toolmaker.example"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage("com.android.chrome");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.chrome";
        info.activityInfo.name = "com.google.android.apps.chrome.Main";
        // Both the resolve entry and the activity are registered, so a lookup of the
        // package-specific intent finds them, and the second click aims at that package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(chrome, info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"));
        click("toolmaker.example");
        assertEquals("com.android.chrome", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void noBrowserGivesAToast() {
        // With activity checking on, starting an intent that nothing resolves throws, and the app
        // answers with a toast.
        shadowOf(app).checkActivities(true);
        click("toolmaker.example");
        assertEquals("No browser found to open the link.", lastToast());
    }

    @Test
    public void consentShowsPrivacyLinkAndAdsLoadABannerOfItsOwnHeight() {
        assertTrue(shows("Privacy"));
        View banner = adView();
        FrameLayout container = (FrameLayout) banner.getParent();
        assertEquals(View.VISIBLE, container.getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;
        // The banner is 50 dp tall, which at this test's density is 50 times the density in
        // pixels, rounded.
        assertEquals(Math.round(50 * density), banner.getHeight());
        View grid = (View) container.getParent();
        // A container top below the middle of the grid's height places the banner in the lower
        // half.
        assertTrue(container.getTop() > grid.getHeight() / 2);

        click("Privacy");
        assertTrue(shows("Privacy"));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The helpers still read the same activity field, and the container from before the change
        // must hold exactly one child, so the new banner has taken the old one's place in it.
        controller.configurationChange(landscape);
        advance(20);
        assertNotSame(banner, adView());
        assertEquals(1, container.getChildCount());
    }
}
