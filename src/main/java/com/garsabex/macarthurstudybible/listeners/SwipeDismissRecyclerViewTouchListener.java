package com.garsabex.macarthurstudybible.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipe-to-dismiss for RecyclerView rows. A row the callbacks allow to be dismissed follows the
 * finger horizontally; swiped far or fast enough it slides out and collapses, and the callbacks
 * get the dismissed adapter positions, highest first. Swiping is paused while the list is dragged
 * (see makeScrollListener). Set as the RecyclerView's OnTouchListener.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    private static final int DISMISS_STATE_IDLE = 0;
    private static final int DISMISS_STATE_SWIPING = 1;

    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    private long mAnimationTime;

    // Fixed properties
    private RecyclerView mRecyclerView;
    private DismissCallbacks mCallbacks;
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Transient properties
    private List<PendingDismissData> mPendingDismisses = new ArrayList<PendingDismissData>();
    private int mDismissAnimationRefCount = 0;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition = RecyclerView.NO_POSITION;
    private View mDownView;
    private boolean mPaused;

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
    }

    /**
     * Returns a scroll listener that pauses swiping while the user drags the list. The caller
     * forwards its RecyclerView scroll events to it.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                mPaused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mRecyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }

                // Find the row that was touched
                Rect rect = new Rect();
                int childCount = mRecyclerView.getChildCount();
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                mDownView = null;
                for (int i = 0; i < childCount; i++) {
                    View child = mRecyclerView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }

                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    // NO_POSITION (-1) for a row that is being removed; canDismiss refuses it.
                    mDownPosition = mRecyclerView.getChildAdapterPosition(mDownView);
                    if (mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        mDownView = null;
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }

                if (mDownView != null && mSwiping) {
                    // Slide the row back
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling dismisses only in the direction of the drag
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }

                if (dismiss) {
                    // mDownView is cleared below, before the animation ends
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    ++mDismissAnimationRefCount;
                    mDownView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mSwiping) {
                    // Slide the row back
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);

                    // Stop the RecyclerView's own handling of this gesture (scrolling, presses)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mRecyclerView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    mCallbacks.onDismissStateChange(DISMISS_STATE_SWIPING);
                }

                if (mSwiping) {
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void resetTouchState() {
        if (mSwiping) {
            mCallbacks.onDismissStateChange(DISMISS_STATE_IDLE);
        }
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
    }

    private static class PendingDismissData implements Comparable<PendingDismissData> {
        private int mPosition;
        private View mView;
        private int mOriginalHeight;

        PendingDismissData(int position, View view, int originalHeight) {
            mPosition = position;
            mView = view;
            mOriginalHeight = originalHeight;
        }

        @Override
        public int compareTo(PendingDismissData other) {
            // Sort by descending position
            return other.mPosition - mPosition;
        }
    }

    /**
     * Collapses the dismissed row. When the last running dismiss animation ends, the callbacks get
     * all pending positions and the rows are restored, as the RecyclerView reuses them.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(mAnimationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                if (mDismissAnimationRefCount == 0) {
                    Collections.sort(mPendingDismisses);

                    int[] dismissPositions = new int[mPendingDismisses.size()];
                    for (int i = 0; i < mPendingDismisses.size(); i++) {
                        dismissPositions[i] = mPendingDismisses.get(i).mPosition;
                    }
                    mCallbacks.onDismiss(mRecyclerView, dismissPositions);

                    for (PendingDismissData pendingDismiss : mPendingDismisses) {
                        pendingDismiss.mView.setAlpha(1f);
                        pendingDismiss.mView.setTranslationX(0);
                        ViewGroup.LayoutParams viewLayoutParams = pendingDismiss.mView.getLayoutParams();
                        viewLayoutParams.height = pendingDismiss.mOriginalHeight;
                        pendingDismiss.mView.setLayoutParams(viewLayoutParams);
                    }

                    mPendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        mPendingDismisses.add(new PendingDismissData(dismissPosition, dismissView, lp.height));
        animator.start();
    }

    public interface DismissCallbacks {
        /**
         * Whether the row at this adapter position may be swiped away.
         */
        boolean canDismiss(int position);

        /**
         * The rows at these adapter positions were dismissed; positions are sorted highest first.
         */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);

        /**
         * 0 when no swipe is in progress, 1 while a row is being swiped.
         */
        void onDismissStateChange(int dismissState);
    }
}
