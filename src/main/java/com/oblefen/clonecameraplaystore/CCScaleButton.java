/*
 * Provides an image button that shrinks and springs back when pressed. init, run from each
 * constructor, attaches a touch listener. On a press it scales the view to 70% on both axes over
 * 300 ms, and when the X shrink ends it scales back to full size over 100 ms. Each animation frame
 * invalidates the parent. The listener returns false, so the button's own touch handling,
 * including clicks, still runs.
 */
package com.oblefen.clonecameraplaystore;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.Log;

public class CCScaleButton extends ImageButton {
    private final String TAG = "CCScaleButton";

    public CCScaleButton(Context context) {
        super(context);
        init();
    }

    public CCScaleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CCScaleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Layout editor previews skip the listener, so animators are only built in a running app.
        if (isInEditMode() == false) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_POINTER_UP:
                            Log.i("=====pointer up");
                            break;
                        case MotionEvent.ACTION_DOWN:
                            // The animators are built fresh on every press, and ofFloat with one
                            // value animates from the view's scale at start time, so a first press
                            // goes from 1.0 down to 0.7.
                            final ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(v, "scaleX", 0.7f);
                            final ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(v, "scaleY", 0.7f);
                            scaleDownX.setDuration(300);
                            scaleDownY.setDuration(300);

                            AnimatorSet scaleDown = new AnimatorSet();
                            scaleDown.play(scaleDownX).with(scaleDownY);

                            // Only the X animator redraws the parent, but both run 300 ms in one
                            // set, so its frames cover the Y change too. Invalidating the parent
                            // repaints the area the shrinking view no longer covers.
                            scaleDownX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    View p = (View) v.getParent();
                                    p.invalidate();
                                }
                            });

                            scaleDownX.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                // Spring-back is chained to the end of the X shrink rather than to
                                // ACTION_UP, so every press plays 300 ms down then 100 ms up
                                // whether or not the finger has lifted. It also runs if the shrink
                                // is cancelled, since Android calls onAnimationEnd after
                                // onAnimationCancel.
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(v, "scaleX", 1f);
                                    ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(v, "scaleY", 1f);
                                    scaleUpX.setDuration(100);
                                    scaleUpY.setDuration(100);

                                    AnimatorSet scaleUp = new AnimatorSet();
                                    scaleUp.play(scaleUpX).with(scaleUpY);

                                    scaleUpX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            View p = (View) v.getParent();
                                            p.invalidate();
                                        }
                                    });

                                    scaleUp.start();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }
                            });

                            scaleDown.start();
                            Log.i("=====down");

                            break;
                        case MotionEvent.ACTION_MOVE:
                            Log.i("=====move");
                            break;
                        case MotionEvent.ACTION_UP:
                            Log.i("=====up");
                            break;
                    }

                    // Returning false leaves the event unconsumed, so ImageButton's own handling
                    // still sets the pressed state and fires click listeners.
                    return false;
                }
            });
        }
    }
}
