// Stand-in for the XUI library (com.xuexiang), which no registry here serves: only what the app calls.
package com.xuexiang.xui;

import android.app.Activity;

public class XUI {

    /**
     * Gives the screen an AppCompat theme without a title bar; called before super.onCreate.
     */
    public static void initTheme(Activity activity) {
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
    }
}
