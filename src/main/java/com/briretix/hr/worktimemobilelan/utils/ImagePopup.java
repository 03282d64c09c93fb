/*
 * Full-screen, title-less dialog with a transparent background that plays a one-shot Lottie
 * animation above a status message. It is built once in the constructor and reused by every
 * showPopup call. showPopup picks the checkmark or deniedmark animation and the matching text from
 * licenceValid. The animator listener closes the dialog when the animation ends, so the popup
 * dismisses itself after one play.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.briretix.hr.worktimemobilelan.R;

public class ImagePopup {
    public Activity activity;
    private Dialog dialog;
    private TextView dialogStatusMessage;
    LottieAnimationView animationView;

    public ImagePopup(Activity a) {
        activity = a;
        createDialog();
    }

    private void createDialog() {
        dialog = new Dialog(activity, R.style.DialogFullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        animationView = dialog.findViewById(R.id.animationView);
        animationView.setDrawingCacheEnabled(true);
        animationView.enableMergePathsForKitKatAndAbove(true);
        dialogStatusMessage = dialog.findViewById(R.id.dialogStatusMessage);
        // With looping off, onAnimationEnd fires after a single play, which is what closes the
        // dialog.
        animationView.loop(false);

        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d("debugApp", "Animation start");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("debugApp", "Animation end");
                // Auto-close path: the dialog is dismissed as soon as the animation finishes.
                cancelPopup();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Shows a Dialog, so it must run on the UI thread of an activity that is still alive.
     */
    public void showPopup(boolean licenceValid) {
        if (licenceValid) {
            animationView.setAnimation(R.raw.checkmark);
            dialogStatusMessage.setText("Aktivacija usje\u0161na!");
        } else {
            animationView.setAnimation(R.raw.deniedmark);
            dialogStatusMessage.setText("Aktivacija neusje\u0161na!");
        }

        dialog.show();

        // Playback is skipped when an animation is already running, e.g. a second showPopup before
        // the first play finished.
        if (dialog.isShowing() && !animationView.isAnimating()) {
            animationView.playAnimation();
        }
    }

    public boolean popupIsOpen(){
        return dialog.isShowing();
    }

    public void cancelPopup(){
        // Also used by the animation-end listener, so it may run after a caller has already closed
        // the popup.
        dialog.dismiss();
        dialog.cancel();
    }
}
