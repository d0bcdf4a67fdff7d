/*
 * Static helpers that run looping scroll-and-fade animations on a view. Each public start method
 * first records the requested loop state in shouldAnimate. It builds an AnimatorSet only when the
 * view is non-null and isAnimate is false. It attaches a listener that marks isAnimate for the
 * run, shows the view and gives it a hardware layer. When the run ends, the listener hides the
 * view and calls the same start method again while shouldAnimate is still true. Both flags are
 * static and shared by every view and animation type.
 */
package co.velvovex.klassroom.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

public class AnimationUtil {
    /**
     * Times are in milliseconds; the return leg of the two-phase scrolls runs SCROLL_DURATION -
     * 200 = 800 ms.
     */
    public static final long SCROLL_DURATION=1000;
    public static final long HIDE_DELAY = 500;
    public static final long SHOW_DURATION = 500;
    public static final long HIDE_DURATION = 500;


   /**
    * The end listener switches on this value to decide which start method to call again.
    */
   static enum AnimationType
    {
      scrollTopBottom,scrollTop,scrollLeft,scrollLeftRight,scrollRightLeft
    }
   /**
    * True from the start to the end of any set started here; while it is true, start calls for any
    * view build nothing.
    */
   public static boolean isAnimate;
    /**
     * Last value passed to any start method; the end listener reads it, so passing false lets the
     * current cycle finish and then stops the loop.
     */
    public static boolean shouldAnimate;


    /**
     * Moves the view from +h/2 to -h/2 while dimming to 0.6 over 1000 ms, then back to +h/2 at
     * full opacity over 800 ms. Example: height 200 goes 100, then -100, then 100. It uses the
     * view's own height, so a view with zero height does not move.
     */
    public static void scrollTopBottomAnimation(View view, boolean  should)
    {
        // Stored before the guard so that a call with false stops a running loop even though it
        // starts nothing new.
        shouldAnimate=should;

        if (view != null && !isAnimate) {
            AnimatorSet animSet = new AnimatorSet();
            AnimatorSet animSet1 = new AnimatorSet();
            AnimatorSet animSet2 = new AnimatorSet();
             int h = view.getHeight();
            final float orgY = h/2.0F;
            final float toY = -h/2.0F;
            final float toY2 = h/2.0F;
            ObjectAnimator translationUpY = ObjectAnimator
                    .ofFloat(view, View.TRANSLATION_Y, orgY,toY );
            ObjectAnimator alphaUp2 = ObjectAnimator
                    .ofFloat(view, View.ALPHA, 1, 0.6F);
            animSet1.setDuration(SCROLL_DURATION).playTogether(translationUpY,alphaUp2);


            ObjectAnimator translationUpY2 = ObjectAnimator
                    .ofFloat(view, View.TRANSLATION_Y, toY,toY2 );
            ObjectAnimator alphaUp3 = ObjectAnimator
                    .ofFloat(view, View.ALPHA, 0.6F, 1.0F);
            animSet2.setDuration(SCROLL_DURATION-200).playTogether(translationUpY2,alphaUp3);


            // Sequential play starts the return leg only after the first leg ends, so one cycle
            // lasts 1800 ms.
            animSet.playSequentially(animSet1,animSet2);
            animSet.addListener(getRepeatableAnimationListener(view, AnimationType.scrollTopBottom));

            animSet.start();


        }
    }


    /**
     * Horizontal counterpart of the top-bottom scroll, based on the view's own width. Example:
     * width 300 goes 150, then -150, then 150.
     */
    public static void scrollRightToLeftAnimation(View view, boolean should)
    {

        shouldAnimate=should;

        if (view != null && !isAnimate) {
            AnimatorSet animSet = new AnimatorSet();
            AnimatorSet animSet1 = new AnimatorSet();
            AnimatorSet animSet2 = new AnimatorSet();
            int w = view.getWidth();
            final float orgX = w/2.0F;
            final float toX = -w/2.0F;
            final float toX2 = w/2.0F;
            ObjectAnimator translationLeftX = ObjectAnimator
                    .ofFloat(view, View.TRANSLATION_X, orgX,toX );
            ObjectAnimator alphaUp2 = ObjectAnimator
                    .ofFloat(view, View.ALPHA, 1, 0.6F);
            animSet1.setDuration(SCROLL_DURATION).playTogether(translationLeftX,alphaUp2);


            ObjectAnimator translationRightX = ObjectAnimator
                    .ofFloat(view, View.TRANSLATION_X, toX,toX2 );
            ObjectAnimator alphaUp3 = ObjectAnimator
                    .ofFloat(view, View.ALPHA, 0.6F, 1.0F);
            animSet2.setDuration(SCROLL_DURATION-200).playTogether(translationRightX,alphaUp3);


            animSet.playSequentially(animSet1,animSet2);
            animSet.addListener(getRepeatableAnimationListener(view, AnimationType.scrollRightLeft));
            animSet.start();

        }

        if(view != null)
        {
            view.animate().start();
        }

    }

    /**
     * Plays three sets together. The view fades and scales in over 0-500 ms, while it moves from
     * half the parent's height to minus that over 1000 ms. The hide set's 500 ms delay makes it
     * fade out over 500-1000 ms. Example: parent height 400 moves the view from 200 to -200.
     */
    public static void scrollTopAnimation(View view, boolean should)
    {
        shouldAnimate=should;

        if (view != null && !isAnimate) {
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(
                showAnimatorSet2(view), scrollUpAnimatorSet(view),hideAnimatorSet2(view));
            animSet.addListener(getRepeatableAnimationListener(view, AnimationType.scrollTop));
            animSet.start();

        }
        view.animate().alphaBy(0).start();
    }


    /**
     * Same timing as scrollTopAnimation, but the view moves horizontally across half the parent's
     * width either side of its position.
     */
    public static void scrollLeftAnimation(View view, boolean should)
    {
        shouldAnimate=should;

        if (view != null && !isAnimate) {
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(
                showAnimatorSet2(view), scrollLeftAnimatorSet(view),hideAnimatorSet2(view));
            animSet.addListener(getRepeatableAnimationListener(view, AnimationType.scrollLeft));
            animSet.start();

        }
        view.animate().alphaBy(0).start();
    }

    /**
     * The returned listener captures the view and type, so each restart reuses them without the
     * caller calling again.
     */
    private static AnimatorListenerAdapter getRepeatableAnimationListener(
        final View view, final AnimationType type) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // Set on start, not when the set is built, so the guard only takes effect once the
                // set is running.
                isAnimate=true;
                view.setVisibility(View.VISIBLE);
                // A hardware layer is held only while the set runs and is released in
                // onAnimationEnd.
                view.setLayerType(View.LAYER_TYPE_HARDWARE,null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
                // Cleared before the restart below; otherwise the restarted start method would see
                // isAnimate true and build nothing.
                isAnimate=false;
                // The view is GONE between cycles and stays GONE after the loop stops;
                // onAnimationStart makes it visible again.
                view.setVisibility(View.GONE);
                view.setLayerType(View.LAYER_TYPE_NONE, null);

                // Restart the same animation while it is still requested
                switch (type)
                {
                    case scrollTopBottom:
                        if (shouldAnimate)
                        {
                            scrollTopBottomAnimation(view, shouldAnimate);
                        }

                        break;
                    case scrollTop:
                        if (shouldAnimate)
                        {
                            scrollTopAnimation(view, shouldAnimate);
                        }

                        break;
                    case scrollLeft:
                        if (shouldAnimate)
                        {
                            scrollLeftAnimation(view, shouldAnimate);
                        }

                        break;
                    case scrollRightLeft:
                        if (shouldAnimate)
                        {
                            scrollRightToLeftAnimation(view, shouldAnimate);
                        }

                        break;
                    default:
                        break;
                }

            }
        };
    }

    /**
     * Fades in from fully transparent while scaling from 0.2 to 1.4 over 500 ms.
     */
    private static AnimatorSet showAnimatorSet(View view) {
        AnimatorSet showAnimatorSet = new AnimatorSet();
        showAnimatorSet.setDuration(SHOW_DURATION).playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1),
            ObjectAnimator.ofFloat(view, View.SCALE_X, 0.2f, 1.4f),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.2f, 1.4f));

        return showAnimatorSet;
    }

    /**
     * Milder entry than showAnimatorSet: alpha 0.2 to 1 and scale 0.8 to 1, over 500 ms.
     */
    private static AnimatorSet showAnimatorSet2(View view) {
        AnimatorSet showAnimatorSet = new AnimatorSet();
        showAnimatorSet.setDuration(SHOW_DURATION).playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, 0.2f, 1f),
            ObjectAnimator.ofFloat(view, View.SCALE_X, 0.8f, 1f),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.8f, 1f));

        return showAnimatorSet;
    }
    /**
     * The view's parent must be a ViewGroup, or the cast fails. The distance comes from the
     * parent's height, not the view's height.
     */
    private static AnimatorSet scrollUpAnimatorSet(View view)
    {
        AnimatorSet animSet = new AnimatorSet();
        ViewGroup parent = (ViewGroup) view.getParent();
        int h = parent.getHeight();
        final float orgY = (h/2.0F);
        final float toY = -orgY;
        ObjectAnimator translationUpY = ObjectAnimator
            .ofFloat(view, View.TRANSLATION_Y, orgY,toY );

        animSet.setDuration(SCROLL_DURATION).play(translationUpY);
        return animSet;
    }


    /**
     * Mirror of scrollUpAnimatorSet: moves from minus half the parent's height to plus half.
     */
    private static AnimatorSet scrollDownAnimatorSet(View view)
    {
        AnimatorSet animSet = new AnimatorSet();
        ViewGroup parent = (ViewGroup) view.getParent();
        int h = parent.getHeight();
        final float orgY = -(h/2.0F);
        final float toY = -orgY;
        ObjectAnimator translationUpY = ObjectAnimator
            .ofFloat(view, View.TRANSLATION_Y, orgY,toY );

        animSet.setDuration(SCROLL_DURATION).play(translationUpY);
        return animSet;
    }

    /**
     * Moves from half the parent's width to minus that over 1000 ms; the parent must be a
     * ViewGroup.
     */
    private static AnimatorSet scrollLeftAnimatorSet(View view) {
        AnimatorSet animSet = new AnimatorSet();
        ViewGroup parent = (ViewGroup) view.getParent();
        int w = parent.getWidth();
        final float orgX = w/2.0F;
        final float toX = -orgX;

        ObjectAnimator translationLeftX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, orgX, toX);
        animSet.setDuration(SCROLL_DURATION).play(translationLeftX);

        return animSet;
    }
    private static AnimatorSet hideAnimatorSet(View view) {
        AnimatorSet hideAnimatorSet = new AnimatorSet();
        hideAnimatorSet.setDuration(HIDE_DURATION).playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0),
            ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.2f),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.2f));
        // The 500 ms delay plus 500 ms duration end the hide at 1000 ms, together with the 1000 ms
        // scroll.
        hideAnimatorSet.setStartDelay(HIDE_DELAY);
        return hideAnimatorSet;
    }

    /**
     * Like hideAnimatorSet, but the scale shrinks only to 0.8.
     */
    private static AnimatorSet hideAnimatorSet2(View view) {
        AnimatorSet hideAnimatorSet = new AnimatorSet();
        hideAnimatorSet.setDuration(HIDE_DURATION).playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0),
            ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.8f),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.8f));
        hideAnimatorSet.setStartDelay(HIDE_DELAY);
        return hideAnimatorSet;
    }


}
