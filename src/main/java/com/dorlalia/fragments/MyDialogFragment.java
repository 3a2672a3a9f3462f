/*
 * Offers a video after a check-in: an alert dialog states both payouts, and its positive button
 * clicks the given video button, so the video runs through that button's own handler, while
 * "Later" only closes the dialog.
 */
package com.dorlalia.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

public class MyDialogFragment {

    public static void showDialog(Activity activity, int checkinPayout, int videoPayout, final Button videoBtn) {
        new AlertDialog.Builder(activity)
                .setTitle("Check-in")
                .setMessage("You collected " + checkinPayout + " Satoshi! Watch a video to get " + videoPayout + " Satoshi more.")
                .setPositiveButton("Watch video", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        videoBtn.performClick();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
