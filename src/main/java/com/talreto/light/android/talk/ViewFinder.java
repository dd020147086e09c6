/*
 * Finds the view with a given id under a root. It tries findViewById on the view first, then
 * searches each child of a ViewGroup recursively, returning the first match, or null when nothing
 * matches or the root is null.
 */
package com.talreto.light.android.talk;

import android.view.View;
import android.view.ViewGroup;

public class ViewFinder {
    public static View findViewRecursive(View view, int id) {
        View v = null;
        if (view == null) return v;
        if ((v = view.findViewById(id)) != null) {
            return v;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                if ((v = findViewRecursive(((ViewGroup)view).getChildAt(i), id)) != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
