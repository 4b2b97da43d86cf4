package com.norvivel.android.cooperativa.Utility;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * What a screen does when its request fails or its reply can't be read: a failed request is sent
 * again while the screen is shown, up to ATTEMPTS times in all, and then the member is told.
 */
public class RequestFailure {

    /** How many times a request that keeps failing is sent. A payment or transfer is sent once. */
    public static final int ATTEMPTS = 3;

    public static final String MESSAGE = "No se pudo completar la solicitud, favor de intentar más tarde.";

    /**
     * This only counts up, so a new instance starts again from zero.
     */
    private int failures;

    /** Counts a failure; true while the screen is shown and the request has attempts left. */
    public boolean retry(Activity activity) {
        // With ATTEMPTS 3, the first and second failures return true and the third returns false:
        // three sends in all. When the screen is gone, the && stops before the count, so the count
        // does not grow.
        return activity != null && !activity.isFinishing() && ++failures < ATTEMPTS;
    }

    /** Tells the member that the request failed, unless the screen is gone or closing. */
    public static void show(Activity activity) {
        // Nothing is shown for a null or closing activity. Only Ok closes the dialog.
        if (activity != null && !activity.isFinishing())
            new AlertDialog.Builder(activity)
                    .setMessage(MESSAGE)
                    .setPositiveButton("Ok", null)
                    .setCancelable(false)
                    .show();
    }
}
