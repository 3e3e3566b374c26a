// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the listener AdView
// reports its loads to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
