/*
 * Builds two kinds of AlertDialog from a Context and returns them without showing them. The first
 * is a yes/no question whose positive button calls the given VoidFunction. The second is a message
 * with a single OK button. Both pass null as the button listener where nothing is to run, so those
 * buttons only close the dialog.
 */
package com.valsavan.luciddream.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.valsavan.luciddream.ui.main.view.VoidFunction;

/**
 * Builds the dialogs the settings screen shows; the caller shows them.
 */
public class DialogUtil {

    /**
     * Yes runs onYes, no only closes.
     */
    public static AlertDialog getYesNoDialog(String title, String message, Context context, VoidFunction onYes) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onYes.act())
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    /**
     * Sets a message with OK alone and no title; OK only closes the dialog.
     */
    public static AlertDialog getValidationDialog(String message, Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
