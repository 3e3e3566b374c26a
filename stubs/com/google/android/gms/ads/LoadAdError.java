// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the error of a failed
// load. The stand-in AdView never fails.
package com.google.android.gms.ads;

public class LoadAdError {
}
