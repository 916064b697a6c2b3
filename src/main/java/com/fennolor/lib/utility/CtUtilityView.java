/*
 * Walks a view tree depth first. It detaches drawable callbacks and click, long-click and touch
 * listeners from each view, then empties every ViewGroup once its children are done.
 */
package com.fennolor.lib.utility;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Releases a view tree when its screen is destroyed, so that drawables and listeners
 * no longer hold the activity.
 */
public class CtUtilityView {

    public static void unbindReferences(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback stops the drawable from pointing back to the view.
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            if (image != null) {
                image.setCallback(null);
            }
        }
        // AdapterView throws on setOnClickListener and on removeAllViews, so it is skipped here
        // and below, and its children stay attached.
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }
        view.setOnTouchListener(null);
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            // Children are released before removeAllViews, because after that call getChildAt no
            // longer reaches them.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindReferences(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
