/*
 * Collects every descendant of a view into one flat list, so callers such as the keyboard can
 * reach views nested at any depth.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewUtil {

    /**
     * Every view under the given one, at any depth, parents before their children; the given view
     * itself is not included.
     */
    public static List<View> getAllChildren(View view) {
        List<View> children = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                children.add(child);
                // Recursing before moving to the next sibling keeps each subtree right after its
                // root; a leaf returns an empty list, which ends the recursion.
                children.addAll(getAllChildren(child));
            }
        }
        return children;
    }
}
