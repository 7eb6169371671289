/*
 * Stand-in for the helper class of the UI template the app was built on; no registry serves it.
 * It holds only the method the app calls, doing its real work: colouring the status bar.
 */
package com.material.components.utils;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class Tools {

    public static void setSystemBarColor(Activity act, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            act.getWindow().setStatusBarColor(ContextCompat.getColor(act, colorRes));
        }
    }
}
