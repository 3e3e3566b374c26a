// Stand-in for Google's User Messaging Platform, which no registry here serves: holds the listener
// told when a consent or privacy options form is dismissed.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
