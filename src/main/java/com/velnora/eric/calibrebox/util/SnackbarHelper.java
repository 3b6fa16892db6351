package com.velnora.eric.calibrebox.util;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

/**
 * Gives snackbars the app's colours before they are shown.
 */
public final class SnackbarHelper {
    private static WeakReference<Context> backgroundContext;
    private static int backgroundColor;

    /**
     * Snackbars shown in the view's window take color as their background; 0 gives back the
     * default background.
     */
    public static void applyBackground(View view, int color) {
        backgroundContext = new WeakReference<>(view.getContext());
        backgroundColor = color;
    }

    /**
     * Styles the snackbar (action in the accent colour, background set through applyBackground)
     * and returns it, ready to be shown.
     */
    public static Snackbar show(Snackbar snackbar) {
        if (AppSettings.accentColor != 0) snackbar.setActionTextColor(AppSettings.accentColor);
        if (backgroundColor != 0 && backgroundContext != null && backgroundContext.get() == snackbar.getContext())
            snackbar.getView().setBackgroundColor(backgroundColor);
        return snackbar;
    }
}
