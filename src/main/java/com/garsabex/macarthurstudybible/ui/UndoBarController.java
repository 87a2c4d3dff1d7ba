/*
 * Runs a show and hide cycle for an undo bar. showUndoBar sets the message and token, makes the
 * bar visible and schedules mHideRunnable on the handler. Hiding happens either by that timer or
 * by the Undo button: it cancels the schedule and fades the bar to alpha 0, and only when the fade
 * ends does it set the bar GONE and drop the token. Both paths share the animator, the handler and
 * the token, so each one first cancels the other's pending animation and callback. The constructor
 * hides the bar immediately, so it starts out GONE at alpha 0.
 */
package com.garsabex.macarthurstudybible.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

/**
 * Shows a message with an Undo button in the given bar view. The bar fades out after a delay, and
 * tapping Undo hides it and hands the token back to the listener.
 */
public class UndoBarController {

    private View mBarView;
    private TextView mMessageView;
    private ViewPropertyAnimator mBarAnimator;
    /**
     * A Handler built with no looper binds to the thread that constructs the controller, so the
     * timed hide runs on that thread.
     */
    private Handler mHideHandler = new Handler();

    private UndoListener mUndoListener;
    /**
     * Set by showUndoBar and cleared only when a hide finishes, either at once for an immediate
     * hide or at the end of the fade.
     */
    private Parcelable mUndoToken;

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUndoBar(false);
        }
    };

    public UndoBarController(View undoBarView, UndoListener undoListener, int messageViewResId, int undoButtonResId) {
        mBarView = undoBarView;
        mBarAnimator = mBarView.animate();
        mUndoListener = undoListener;

        mMessageView = (TextView) mBarView.findViewById(messageViewResId);
        mBarView.findViewById(undoButtonResId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is read before hiding, which clears it.
                Parcelable undoToken = mUndoToken;
                hideUndoBar(false);
                mUndoListener.onUndo(undoToken);
            }
        });

        hideUndoBar(true);
    }

    /**
     * Shows the bar with the message; a new call replaces the previous message and token. The bar
     * hides itself after the delay held by the integer resource hideDelayIntegerResId (ms).
     */
    public void showUndoBar(boolean immediate, CharSequence message, Parcelable undoToken, int hideDelayIntegerResId) {
        // A running fade-out is stopped without its end listener, which would hide the bar again.
        mBarAnimator.setListener(null);
        mBarAnimator.cancel();

        mUndoToken = undoToken;
        mMessageView.setText(message);

        mHideHandler.removeCallbacks(mHideRunnable);
        // The timer restarts on every call. For example, with a delay of 3000 ms, a show at 0 and
        // another at 2000 removes the first callback, and the bar hides at 5000.
        mHideHandler.postDelayed(mHideRunnable, mBarView.getResources().getInteger(hideDelayIntegerResId));

        mBarView.setVisibility(View.VISIBLE);
        if (immediate) {
            mBarView.setAlpha(1);
        } else {
            // Fades from whatever alpha the canceled animation left, so a half-faded bar returns
            // to full over the short animation time.
            mBarAnimator.alpha(1)
                    .setDuration(mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
    }

    private void hideUndoBar(boolean immediate) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mBarAnimator.setListener(null);
        mBarAnimator.cancel();
        if (immediate) {
            mBarView.setVisibility(View.GONE);
            mBarView.setAlpha(0);
            mUndoToken = null;
        } else {
            // Visibility and token are cleared only in onAnimationEnd. A showUndoBar before then
            // removes this listener first, so the bar stays visible with its new token.
            mBarAnimator.alpha(0)
                    .setDuration(mBarView.getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mBarView.setVisibility(View.GONE);
                            mUndoToken = null;
                        }
                    });
        }
    }

    public interface UndoListener {
        void onUndo(Parcelable token);
    }
}
