// Stand-in for Google's User Messaging Platform, which no registry here serves: a consent form
// error. The stand-in forms never fail.
package com.google.android.ump;

public class FormError {
}
