// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a banner size in dp.
// The anchored adaptive size keeps the width asked for and a fixed banner height.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    static final int BANNER_HEIGHT_DP = 50;

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT_DP);
    }
}
