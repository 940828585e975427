/*
 * Both public methods pass their color resource to create, which makes a long Snackbar on the
 * given view and sets its background.
 */
package com.veltaren.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.veltaren.motolive.R;

/**
 * Snackbars de informação e de erro, diferenciadas pela cor. Quem chama exibe com show().
 */
public class SnackbarCreator {

    public static Snackbar createInfoSnackbar(Context context, View view, String msg) {
        return create(context, view, msg, R.color.snackbar_info);
    }

    public static Snackbar createErrorSnackbar(Context context, View view, String msg) {
        return create(context, view, msg, R.color.snackbar_error);
    }

    private static Snackbar create(Context context, View view, String msg, int color) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        // getColor turns the resource id into the color value that setBackgroundColor expects.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, color));
        return snackbar;
    }
}
