/*
 * Blocks touches on the status bar by placing a transparent window across the top of the screen
 * that swallows every touch, and removes that window again. The overlay view and the WindowManager
 * used to add it are kept in static fields. As a result, at most one overlay exists per process,
 * and enableStatusBar can remove it later from any context.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DisableStatusBarUtil {
    private static WindowManager manager;
    private static CustomViewGroup blockingView = null;
    public static void disableStatusBar(Context context) {
        // The guard makes repeated calls do nothing while an overlay is present, so only one view
        // is ever added.
        if (blockingView == null) {
            manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
            // Android 8 refuses the system types to apps; TYPE_APPLICATION_OVERLAY replaces them
            localLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            localLayoutParams.gravity = Gravity.TOP;
            // FLAG_NOT_TOUCH_MODAL lets touches outside the strip pass to the windows behind it,
            // and FLAG_NOT_FOCUSABLE keeps key focus with the app.
            localLayoutParams.flags = (
                    // this is to enable the notification to recieve touch events
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    // Draws over status bar
                    |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The height is 40 scaled pixels; for example, a scaledDensity of 2.0 gives a strip 80
            // px tall.
            localLayoutParams.height = (int) (40 * context.getResources().getDisplayMetrics().scaledDensity);
            localLayoutParams.format = PixelFormat.TRANSPARENT;

            blockingView = new CustomViewGroup(context);

            manager.addView(blockingView, localLayoutParams);
        }
    }

    public static void enableStatusBar(Context context) {
        // Does nothing when no overlay was added. Clearing blockingView lets a later
        // disableStatusBar call add a fresh one.
        if (blockingView != null) {
            manager.removeView(blockingView);
            blockingView = null;
        }
    }

    public static class CustomViewGroup extends ViewGroup {
        public CustomViewGroup(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        /**
         * Returning true claims every touch for this view, so touches inside the strip never reach
         * the status bar below it.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }
}
