/*
 * Writes the given cutout mode into a window's LayoutParams in one assignment, with no API-level
 * check of its own.
 */
package com.alnobex.spacetv.View;

import android.view.WindowManager;

/**
 * Sets layoutInDisplayCutoutMode on the given LayoutParams. That field exists only from API 28 on.
 */
public final class DisplayCutoutMode {
    public static void set(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
