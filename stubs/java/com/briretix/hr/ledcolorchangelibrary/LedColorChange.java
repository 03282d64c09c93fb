// Stand-in for the terminal's status LED (the LED colour library's LedColorChange), a device that
// is not here: it keeps and logs the active colour.
package com.briretix.hr.ledcolorchangelibrary;

import android.util.Log;

public class LedColorChange {

    private static final String TAG = "LedColorChange";

    /**
     * null until the app first sets a colour.
     */
    private static volatile AvailableActionsEnum activeLedColor;

    public static void changeActiveLedColor(AvailableActionsEnum ledColor) {
        activeLedColor = ledColor;
        Log.i(TAG, "LED: " + ledColor);
    }

    /**
     * The colour the LED shows now (read accessor of the stand-in, for runs and tests).
     */
    public static AvailableActionsEnum getActiveLedColor() {
        return activeLedColor;
    }
}
