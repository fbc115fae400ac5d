/*
 * Draws three gray filled circles, all on one centre, that grow from a start radius to half the
 * view height while fading out. The circles are staggered in time, and the cycle repeats while the
 * view is attached to a window. onSizeChanged stores the dimensions and start radius that the
 * animators and onDraw read. Each animator's update listener writes one radius and alpha pair and
 * invalidates, and onDraw paints all three pairs. Running animators are torn down before every
 * restart, so only one set runs at a time.
 */
package ir.bravalia.shafadoc.UI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AnimatingCircleView extends View {

    /**
     * Radius and alpha pairs for each circle are written by that circle's update listener and read
     * by onDraw; all stay 0 until the first update.
     */
    int firstCircleRadius = 0;
    int secondCircleRadius = 0;
    int thirdCircleRadius = 0;
    /**
     * Radius every cycle begins at, set in onSizeChanged from the width.
     */
    int startRadius = 0;
    int firstCircleAlpha = 0;
    int secondCircleAlpha = 0;
    int thirdCircleAlpha = 0;

    /**
     * Stays zero until onSizeChanged runs; while zero, onDraw paints nothing and no animator
     * starts.
     */
    int width = 0;
    int height = 0;
    Paint circlePaint;
    /**
     * Each field is replaced with a new instance on every cycle and kept so stopAnimations can
     * cancel whichever one is current.
     */
    ValueAnimator firstCircleValueAnimator;
    ValueAnimator secondCircleValueAnimator;
    ValueAnimator thirdCircleValueAnimator;


    public AnimatingCircleView(Context context) {
        this(context, null);
    }

    public AnimatingCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatingCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);


    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (width != 0 && height != 0) {


            // All three circles share one Paint, so colour and alpha are set again before each
            // draw; later circles are painted over earlier ones.
            circlePaint.setARGB(firstCircleAlpha, 166, 164, 164);
            canvas.drawCircle(width / 2, height / 2, firstCircleRadius, circlePaint);

            circlePaint.setARGB(secondCircleAlpha, 166, 164, 164);
            canvas.drawCircle(width / 2, height / 2, secondCircleRadius, circlePaint);

            circlePaint.setARGB(thirdCircleAlpha, 166, 164, 164);
            canvas.drawCircle(width / 2, height / 2, thirdCircleRadius, circlePaint);
        }


    }

    private void animateFirstCircle() {
        if (height != 0) {
            firstCircleValueAnimator = new ValueAnimator();
            // The end value is read from height when the animator is built, so a size change needs
            // new animators, which onSizeChanged provides.
            firstCircleValueAnimator.setIntValues(startRadius, height / 2);
            firstCircleValueAnimator.setDuration(2000);
            firstCircleValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    firstCircleRadius = (int) animator.getAnimatedValue();
                    // Alpha falls linearly as the radius grows: with height 400 the end radius is
                    // 200, and radius 100 gives 255 - 0.5 * 255 = 127.5, truncated to 127; at 200
                    // it reaches 0.
                    firstCircleAlpha = (int) (255.0 - ((double) firstCircleRadius / (height / 2)) * 255.0);
                    invalidate();
                }
            });
            firstCircleValueAnimator.start();
        }

    }

    private void animateSecondCircle() {
        if (height != 0) {
            secondCircleValueAnimator = new ValueAnimator();
            secondCircleValueAnimator.setIntValues(startRadius, height / 2);
            secondCircleValueAnimator.setDuration(2000);
            // Start delays of 0, 500 and 1000 ms stagger the three circles within one cycle.
            secondCircleValueAnimator.setStartDelay(500);
            secondCircleValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    secondCircleRadius = (int) animation.getAnimatedValue();
                    secondCircleAlpha = (int) (255.0 - ((double) secondCircleRadius / (height / 2)) * 255.0);
                    invalidate();
                }
            });
            secondCircleValueAnimator.start();
        }

    }

    private void animateThirdCircle() {
        if (height != 0) {
            thirdCircleValueAnimator = new ValueAnimator();
            thirdCircleValueAnimator.setIntValues(startRadius, height / 2);
            thirdCircleValueAnimator.setDuration(2000);
            thirdCircleValueAnimator.setStartDelay(1000);
            thirdCircleValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thirdCircleRadius = (int) animation.getAnimatedValue();
                    thirdCircleAlpha = (int) (255.0 - ((double) thirdCircleRadius / (height / 2)) * 255.0);
                    invalidate();


                }
            });
            thirdCircleValueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The third circle finishes last, at 1000 + 2000 ms, so restarting from its
                    // end makes the cycle loop with fresh animators.
                    startAnimations();

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            thirdCircleValueAnimator.start();
        }

    }


    public void startAnimations() {
        animateFirstCircle();
        animateSecondCircle();
        animateThirdCircle();
    }


    private void stopAnimations() {
        ValueAnimator[] animators = {firstCircleValueAnimator, secondCircleValueAnimator, thirdCircleValueAnimator};
        for (ValueAnimator animator : animators) {
            if (animator != null) {
                // Listeners are removed before cancel because cancel still reports onAnimationEnd,
                // which would otherwise call startAnimations and restart the loop.
                animator.removeAllListeners();
                animator.cancel();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Stopping first keeps a reattach from leaving a second set of animators running.
        stopAnimations();
        startAnimations();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimations();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh || w != oldw) {
            stopAnimations();
            this.height = h;
            this.width = w;
            // The start radius is half of width / 1.32; for example, a width of 330 gives 250,
            // then 125.
            this.startRadius = (int) (w / 1.32) / 2;
            invalidate();
            startAnimations();
        }

    }
}
