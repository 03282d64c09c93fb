/*
 * Puts one activity's window into full-screen immersive mode.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.app.Activity;
import android.view.View;

public class DisableNavigationButtonsUtil {

    /**
     * Hides the navigation and status bars in sticky immersive mode: a swipe shows them only for a
     * moment.
     */
    public static void immerseNavigationButtons(Activity activity) {
        // The LAYOUT flags lay the content out as if the bars were hidden, so it does not jump
        // when a swipe shows them. The system can clear these flags, so the call may need
        // repeating.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
