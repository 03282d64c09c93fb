/*
 * Colors status buttons in two steps. getBackgroundColorForButton turns a status code into a color
 * int, preferring the hex string stored for that status in FragmentUserEntry.STATUSES_HMAP. When
 * that entry is missing, empty or malformed, it falls back to resource colors.
 * formatDrawableForStatusButton then paints that color into the layer_item layer of a layered
 * drawable, adds a fixed grey border and sets the result as the view's background.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrawableFormatUtil {

    public static void formatDrawableForStatusButton(Context context, View button, int color, int element_id){
        // mutate gives this button its own drawable state, so recoloring it does not change other
        // views loaded from the same resource; the resource must be a layer-list or the cast
        // throws.
        LayerDrawable layerDrawable = (LayerDrawable) context.getResources().getDrawable(element_id).mutate();
        // If the layer-list has no layer_item layer this is null and setStroke throws.
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.layer_item);

        int borderPx = context.getResources().getDimensionPixelSize(R.dimen._3sdp);

        gradientDrawable.setStroke(borderPx, context.getResources().getColor(R.color.colorStatusWidgetBorderGrey));
        gradientDrawable.setColor(color);

        button.setBackground(layerDrawable);
    }

    public static int getBackgroundColorForButton(Context context, int status) {
        // A status is looked up only if its entry exists and has a non-empty color string;
        // otherwise the numeric fallbacks below apply.
        if (FragmentUserEntry.STATUSES_HMAP.containsKey(status) && (FragmentUserEntry.STATUSES_HMAP.get(status).color != null && FragmentUserEntry.STATUSES_HMAP.get(status).color.length() > 0)) {
            String color = formatHexColorString(FragmentUserEntry.STATUSES_HMAP.get(status).color);

            // An empty result means the stored string failed validation, e.g. "FF0000" for status
            // 0 falls through and yields colorArrival.
            if (color.length() > 0) {
                return Color.parseColor(color);
            }
        }

        // Status 0 maps to colorArrival, 1 to colorError and every other code to colorStatus.
        if (status == 0) {
            return context.getResources().getColor(R.color.colorArrival);
        } else if (status == 1) {
            return context.getResources().getColor(R.color.colorError);
        } else {
            return context.getResources().getColor(R.color.colorStatus);
        }
    }

    /**
     * Returns the color with a leading # if it has 3, 6 or 8 lowercase hex digits, else an empty
     * string; 3 digits are doubled, as Color.parseColor reads 6 or 8. For example, "ff0000" becomes
     * "#ff0000", "f00" becomes "#ff0000" and "FF0000" becomes "".
     */
    private static String formatHexColorString(String color) {
        // check and append # prefix if not available
        if (!color.startsWith("#")) {
            color = "#" + color;
        }

        // matches() requires the whole string to fit, so "##ff0000" or "#ff0000 " is rejected; 8
        // digits are read by Color.parseColor as alpha followed by RGB.
        String regex = "#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})";
        Pattern colorPattern = Pattern.compile(regex);
        Matcher m = colorPattern.matcher(color);

        if (m.matches()) {
            return color.length() == 4 ? color.replaceAll("#(.)(.)(.)", "#$1$1$2$2$3$3") : color;
        } else {
            return "";
        }
    }

}
