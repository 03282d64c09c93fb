/*
 * Shows a confirmation dialog whose positive button runs an action chosen by requestCode: open the
 * home-app settings, open this package's overlay-permission screen, or leave kiosk mode and end
 * the process. The settings screens are started for result with the same request code, so the
 * calling Activity's onActivityResult receives that code. The negative button, and the positive
 * button for any other code, only close the dialog.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;

import com.briretix.hr.worktimemobilelan.R;

public class DialogUtil {

    /**
     * context must be an Activity for the two settings cases, because it is cast to Activity to
     * start them and to set the transition.
     */
    public static void showAlertDialog(Context context, String title, String message, String positive, String negative, int requestCode){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // set title
        alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher_round);
        // setCancelable(false) means the back key and taps outside do not close the dialog, so the
        // user must press one of the two buttons.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(positive,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        switch (requestCode){
                            case Constants.HOME_SETTINGS_REQ_CODE:
                                dialog.cancel();
                                Intent intentHome = new Intent();
                                intentHome.setAction(Settings.ACTION_HOME_SETTINGS);
                                ((Activity)context).startActivityForResult(intentHome, Constants.HOME_SETTINGS_REQ_CODE);
                                ((Activity)context).overridePendingTransition(R.anim.mainfadein, R.anim.mainfadeout);
                                break;
                            case Constants.OVERLAY_PERMISSION_REQ_CODE:
                                dialog.cancel();
                                // The package: URI limits the permission screen to this app.
                                // DisableStatusBarUtil's TYPE_APPLICATION_OVERLAY window needs
                                // this permission on Android 8 and later.
                                Intent intentOverlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + context.getPackageName()));
                                ((Activity)context).startActivityForResult(intentOverlay, Constants.OVERLAY_PERMISSION_REQ_CODE);
                                ((Activity)context).overridePendingTransition(R.anim.mainfadein, R.anim.mainfadeout);
                                break;
                            case Constants.EXIT_KIOSK_REQ_CODE:
                                dialog.cancel();
                                // Clearing preferred activities removes this app as the default
                                // handler it was set for, such as home. The status-bar overlay is
                                // then removed, and System.exit ends the process, so nothing after
                                // it runs.
                                context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
                                DisableStatusBarUtil.enableStatusBar(context);
                                System.exit(0);
                                break;
                        }
                    }
                }).setNegativeButton(negative,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
        // getButton only returns the buttons after show() has created them, which is why the
        // colouring comes last.
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
    }
}
