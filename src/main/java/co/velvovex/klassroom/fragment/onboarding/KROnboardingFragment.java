/*
 * Drives a five-page onboarding pager whose pictures, texts and buttons are SparkleMotion decors
 * moved by the pager's scroll rather than placed inside the pages. onViewCreated reads the window
 * size, registers every decor with its page-bound animations, then installs the adapter and the
 * page indicator. onStart plays a one-time timed intro on the logo that ends by advancing the
 * pager by itself. Paging from code does not call setCurrentItem: an ObjectAnimator drives the
 * public motionX setter, and the animator callbacks turn it into a fake down, move and up touch
 * sequence sent to the ViewPager, so the decors follow as on a real swipe. Skip and finish play an
 * exit animation, set the onboarding flag and relaunch SplashActivity in a fresh task.
 */
package co.velvovex.klassroom.fragment.onboarding;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.view.MotionEventCompat;
import androidx.viewpager.widget.ViewPager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.adapter.ViewPagerAdapter;
import co.velvovex.klassroom.fragment.common.CommonBaseFragment;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.AlphaDelayedAnimation;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.ifttt.sparklemotion.Decor;
import com.ifttt.sparklemotion.Page;
import com.ifttt.sparklemotion.SparkleMotion;
import com.ifttt.sparklemotion.SparkleViewPagerLayout;
import com.ifttt.sparklemotion.animations.AlphaAnimation;
import com.ifttt.sparklemotion.animations.ScaleAnimation;
import com.ifttt.sparklemotion.animations.TranslationAnimation;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Serves as the listener of its own paging animators and as the click listener of the forward
 * button; both roles share the mIsInAnimation flag.
 */
public class KROnboardingFragment extends CommonBaseFragment implements Animator.AnimatorListener, View.OnClickListener {
    /**
     * X of the simulated finger, reset to 0 at each drag start and updated by setMotionX; simulate
     * copies it into every synthetic event.
     */
    private float mLastMotionX;
    /**
     * Down time of the current simulated drag; the MOVE and UP events reuse it so the ViewPager
     * sees one continuous gesture.
     */
    private long mMotionBeginTime;
    /**
     * True between onAnimationStart and onAnimationEnd of a paging animator; it gates setMotionX
     * and turns forward-button clicks into no-ops while a drag runs.
     */
    private boolean mIsInAnimation;
    /**
     * Stops the intro from replaying on later onStart calls; it is reset only when the view is
     * created again.
     */
    private boolean mIntroStarted;
    private SparkleMotion sparkleMotion;
    private SparkleViewPagerLayout sparkleViewPagerLayout;
    /**
     * Window size in pixels, read in onViewCreated; every decor offset is a fraction of these, so
     * with no activity at that point they keep their previous value, 0 on first creation.
     */
    private int windowHeight;
    private int windowWidth;
    /**
     * Root view kept for onStart, which runs the intro on it.
     */
    View myview;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myview = view;
        mIntroStarted = false;

        sparkleViewPagerLayout = view.findViewById(R.id.view_pager_layout);

        Optional.ofNullable(getActivity()).ifPresent(a -> {
            // getWindowSize is read as [width, height], once per dimension.
            windowHeight = ScreenConfig.getWindowSize(a)[1];
            windowWidth = ScreenConfig.getWindowSize(a)[0];
        });

        // Every builder below registers on this instance and computes its pixel offsets from the
        // window size at build time, so both must be ready first and a later size change is not
        // reflected.
        sparkleMotion = SparkleMotion.with(sparkleViewPagerLayout);
        setupBackgrounds();
        buildDecorForPage2();
        buildDecorForPage3();
        buildDecorForPage4();
        buildDecorForPage1();
        setupTexts();
        finishButtonSetup();
        // The adapter is set before viewPagerIndicatorSetup because
        // CirclePageIndicator.setViewPager expects the pager to have an adapter already.
        sparkleViewPagerLayout.getViewPager().setAdapter(new PagerAdapter());

        viewPagerIndicatorSetup(sparkleViewPagerLayout);
    }

    /**
     * Each option's background spans pages position - 1 to position + 1, fading in as page
     * position - 1 scrolls and out as page position scrolls; for position 2 that is range 1..3, in
     * on page 1, out on page 2. A null values array gives an empty stream.
     */
    private void setupBackgrounds() {
        Stream.ofNullable(KROnboardingOption.values())
                .forEach(option -> appearDisapear(getDecor(option.backgroundColorLayout, option.position - 1, option.position + 1), option.position - 1));
    }

    /**
     * Inflates a text layout without attaching it and passes it on, so the finish click can fade
     * it together with the finish button.
     */
    private void finishButtonSetup() {
        View finishBtnView = LayoutInflater.from(sparkleViewPagerLayout.getContext()).
                inflate(R.layout.onboarding_fourth_text_layout, sparkleViewPagerLayout, false);
        finishButtonActions(finishBtnView);
    }

    /**
     * For each option adds a text decor over pages position - 1 to position + 1 and fills its
     * title and description in the root view; nothing is done while getView() is null.
     */
    private void setupTexts() {
        Optional.ofNullable(getView()).ifPresent(view ->
                Stream.ofNullable(KROnboardingOption.values()).forEach(option -> {
                    setupTextAnimation(option.textLayoutRes, option.position - 1, option.position + 1);
                    KROnboardingOption.setupTitleAndDescription(option, view);
                }));
    }

    /**
     * Two single-page alpha animations on one decor: 0 to 1 on startPage and 1 to 0 on startPage +
     * 1, so the decor is fully opaque only between those two scrolls.
     */
    private void appearDisapear(Decor decor, int startPage) {
        AlphaAnimation alphaAppear = new AlphaAnimation(Page.singlePage(startPage), 0f, 1f);
        sparkleMotion.animate(alphaAppear).on(decor);

        AlphaAnimation alphaDisappear = new AlphaAnimation(Page.singlePage(startPage + 1), 1f, 0f);
        sparkleMotion.animate(alphaDisappear).on(decor);
    }

    /**
     * Plays a timed, not scroll-driven, intro on the start logo and its text, then hands the logo
     * over to a scroll-bound decor and auto-swipes to page 1. The decor is created first, whether
     * or not the views are found.
     */
    private void setupInitialAnimation(View v) {
        Decor presLogo = getDecor(R.layout.onboarding_logo_layout, 0, 1);
        View imageView = v.findViewById(R.id.app_logo_start);
        View textView = v.findViewById(R.id.app_logo_start_text);

        // Without both views the intro and the automatic first swipe are skipped, leaving the user
        // on page 0.
        if (imageView != null && textView != null) {
            // Stage one: a 1.5 s fade to full opacity while growing to 110%.
            imageView.animate().alpha(1).setDuration(1500).
                    scaleX(1.1f).scaleY(1.1f).withEndAction(() -> {
                // Stage two, 500 ms: the image moves 90 dp left and shrinks, while the text,
                // started in the same step, slides 31 dp right and grows.
                int translationTextX = MetricsHelper.dpToPx(31);

                int translationX = -MetricsHelper.dpToPx(90);
                imageView.animate().translationX(translationX)
                        .alpha(1.0f)
                        .scaleX(0.6f)
                        .scaleY(0.59f)
                        .setDuration(500)
                        .withStartAction(() -> textView.animate().alpha(1f).scaleX(1.1f).scaleY(1.11f)
                                .translationX(translationTextX).setDuration(500).start()).withEndAction(() -> {
                    // Stage three hides both animated views; from here the presLogo decor carries
                    // the logo.
                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    // Lift of half the window minus 125 dp; with a 1920 px window at 3x density
                    // this is -960 + 375 = -585 px.
                    int translationY = -windowHeight / 2 + MetricsHelper.dpToPx(125);

                    // On page 0 the decor moves up from its layout position by translationY as the
                    // pager scrolls.
                    TranslationAnimation logo = new TranslationAnimation(Page.singlePage(0), 0, 0, 0, translationY, true);
                    logo.setInterpolator(new AccelerateInterpolator(0.5f));
                    sparkleMotion.animate(logo).on(presLogo);

                    translationY = -windowHeight / 2 + MetricsHelper.dpToPx(125);
                    // On page 1 it starts at that lifted spot and returns to 0 while fading out,
                    // so it is invisible once that scroll completes.
                    TranslationAnimation logo2 = new TranslationAnimation(Page.singlePage(1), 0, translationY, 0, 0, true);
                    AlphaAnimation alpha2 = new AlphaAnimation(Page.singlePage(1), 1f, 0f);
                    sparkleMotion.animate(logo2, alpha2).on(presLogo);

                    // The animations are registered before this call, so the automatic drag from
                    // page 0 to 1 already moves the decor.
                    scrollToNextPage();
                }).start();
            }).start();
        }
    }

    /**
     * Slides up from 1.5 window heights below as page 2 scrolls, then drops back by the same
     * amount as page 3 scrolls; there is no alpha change, so it leaves only by moving.
     */
    private void buildDecorForPage3() {
        Decor page3Decor = getDecor(R.layout.onboarding_third_page, 2, 4);
        speedyFromBottomAnimation(page3Decor, windowHeight * 3 / 2, 2, true);
        speedyFromBottomAnimation(page3Decor, windowHeight * 3 / 2, 3, false);
    }

    /**
     * The finish decor spans pages 3..5 and rises a quarter of the window from below with a
     * fade-in as page 3 scrolls.
     */
    private void finishButtonActions(View finishBtnView) {
        Decor buttonDecor = getDecor(R.layout.onboarding_button_finish, 3, 5);
        alphaFromBottomAnimation(buttonDecor, windowHeight / 4, 3, true);

        Optional.ofNullable(getView()).ifPresent(view -> {
            // Found in the root view; the click sequence matches setupSkipButton's, except that
            // the separately inflated finish text view also fades.
            View finishButton = view.findViewById(R.id.finish_onboarding_button);

            finishButton.setOnClickListener(viewB -> {
                // Disabled first so repeated taps cannot run the exit sequence or the activity
                // launch twice.
                finishButton.setEnabled(false);
                View v = view.findViewById(R.id.white_arc_ellipsis);

                AccelerateInterpolator interpolator = new AccelerateInterpolator(2.4f);
                // A 100 ms, 50 px dip, then in its end action a 1 s rise by nearly the whole
                // window height; the fades and the white frame start together with the rise.
                v.animate().translationY(50).setInterpolator(interpolator).setDuration(100).withEndAction(() -> {
                    v.animate().translationY(-windowHeight + v.getHeight() - 100).setInterpolator(interpolator).setDuration(1000).start();

                    disappearAnimation(finishButton);
                    disappearAnimation(finishBtnView);

                    disappearAnimation(R.id.purple_spark_imageView);
                    disappearAnimation(R.id.cyan_spark_imageView);
                    disappearAnimation(R.id.red_spark_imageView);
                    disappearAnimation(R.id.yellow_spark_imageView);

                    View whiteFrameView = view.findViewById(R.id.white_back_frame);
                    whiteFrameView.setVisibility(View.VISIBLE);
                    // The white frame waits 500 ms, then stretches to 14 times its height over 1.1
                    // s; only when that ends is the next screen started.
                    whiteFrameView.animate().setStartDelay(500).scaleY(14).setDuration(1100).withEndAction(() -> {
                        // NEW_TASK with CLEAR_TASK makes SplashActivity the root of a fresh task,
                        // dropping this activity from the back stack; the flag is then set and the
                        // host activity finished if still attached.
                        Intent intent = new Intent(getActivity(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        KRUtils.setFlagForKey("onboarding", true);
                        if(getActivity() != null)
                            getActivity().finish();

                    }).start();
                }).start();
            });
        });
    }

    /**
     * The id must resolve under the root view, since the View overload calls animate() on the
     * result directly.
     */
    private void disappearAnimation(int id) {
        Optional.ofNullable(getView()).ifPresent(v -> disappearAnimation(v.findViewById(id)));
    }

    /**
     * Fades to 10% over 700 ms, then takes the view out of layout with GONE.
     */
    private void disappearAnimation(View view) {
        view.animate().alpha(0.1f).setDuration(700).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    /**
     * Registers the unicorn, utility art, white background, forward and skip buttons and four
     * sparks, then wires the three navigation buttons through getView, which finds nothing while
     * it is null.
     */
    private void buildDecorForPage1() {
        unicornAnimation();

        utilsAnimation();

        whiteBackgroundAnimation();
        fabButtonAnimation();
        skipButtonAnimation();

        // Each spark spans pages 0..5 and moves from its (x, y) start in pixels to its layout
        // position during page 0; the two floats set the acceleration of the move and of the fade.
        sparkleAnimation(R.layout.spark_yellow_layout, 80, -40, 2.5f, 0.5f);
        sparkleAnimation(R.layout.spark_red_layout, 100, 300, 0.5f, 2.5f);
        sparkleAnimation(R.layout.spark_purple_layout, -200, 200, 3f, 3f);
        sparkleAnimation(R.layout.spark_cyan_layout, -100, 10, 0.5f, 2.3f);

        setupFabButton();
        setupBackButton();
        setupSkipButton();
    }

    /**
     * Skip exits from any page with the same sequence as the finish button, but only the skip
     * button and the sparks fade.
     */
    private void setupSkipButton() {
        Optional.ofNullable(getView()).ifPresent(view -> {
            Button skipButton = view.findViewById(R.id.btnSkip);
            skipButton.setOnClickListener(viewB -> {
                skipButton.setEnabled(false);
                View v = view.findViewById(R.id.white_arc_ellipsis);

                AccelerateInterpolator interpolator = new AccelerateInterpolator(2.4f);
                v.animate().translationY(50).setInterpolator(interpolator).setDuration(100).withEndAction(() -> {
                    v.animate().translationY(-windowHeight + v.getHeight() - 100).setInterpolator(interpolator).setDuration(1000).start();

                    disappearAnimation(skipButton);

                    disappearAnimation(R.id.purple_spark_imageView);
                    disappearAnimation(R.id.cyan_spark_imageView);
                    disappearAnimation(R.id.red_spark_imageView);
                    disappearAnimation(R.id.yellow_spark_imageView);

                    View whiteFrameView = view.findViewById(R.id.white_back_frame);
                    whiteFrameView.setVisibility(View.VISIBLE);
                    whiteFrameView.animate().setStartDelay(500).scaleY(14).setDuration(1100).withEndAction(() -> {
                        Intent intent = new Intent(getActivity(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        KRUtils.setFlagForKey("onboarding", true);
                        if(getActivity() != null)
                            getActivity().finish();

                    }).start();
                }).start();
            });
        });
    }

    /**
     * Clicks go to onClick, which advances one page unless a drag is running or the pager is on
     * its last page.
     */
    private void setupFabButton() {
        Optional.ofNullable(getView()).ifPresent(view -> {
            Button button = view.findViewById(R.id.onboarding_fab_button);
            button.setOnClickListener(this);
        });
    }

    /**
     * Back starts a rightward simulated drag on every tap, with no page or animation check.
     */
    private void setupBackButton() {
        Optional.ofNullable(getView()).ifPresent(view -> {
            ImageButton button = view.findViewById(R.id.imbBack);
            button.setOnClickListener(v -> scrollToPrevPage());
        });
    }

    /**
     * With isEnd the decor slides from translationWidth to its layout X while fading 0 to 1;
     * otherwise it slides from its layout X to translationWidth while fading out. Both run on
     * startPage.
     */
    private void alphaHorizontalAnimation(Decor decor, float translationWidth, int startPage, boolean isEnd) {
        TranslationAnimation logoAnimate = new TranslationAnimation(Page.singlePage(startPage), isEnd ? translationWidth : 0, 0, isEnd ? 0 : translationWidth, 0, true);
        logoAnimate.setInterpolator(new AccelerateInterpolator(0.5f));
        AlphaAnimation alpha = new AlphaAnimation(Page.singlePage(startPage), isEnd ? 0f : 1f, isEnd ? 1f : 0f);
        sparkleMotion.animate(logoAnimate, alpha).on(decor);
    }

    /**
     * The spark fades in on page 0 through AlphaDelayedAnimation; a larger alphaInterpolator keeps
     * it faint longer before it appears.
     */
    private void sparkleAnimation(int layoutRes, int startTransX, int endTransX, float transInterpolator, float alphaInterpolator) {
        Decor sparkDecor = getDecor(layoutRes, 0, 5);

        TranslationAnimation translationAnimation = getTranslation(Page.singlePage(0), startTransX, endTransX, transInterpolator);
        AlphaDelayedAnimation alphaAnimation = new AlphaDelayedAnimation(Page.singlePage(0), 0f, 1f);
        alphaAnimation.setInterpolator(new AccelerateInterpolator(alphaInterpolator));
        sparkleMotion.animate(translationAnimation, alphaAnimation).on(sparkDecor);
    }

    /**
     * Spans pages 0..4 and rises from half a window below to its layout position on page 0; factor
     * 0.2 gives t^0.4, a curve that starts fast and slows.
     */
    private void whiteBackgroundAnimation() {
        Decor whiteBackgroundDecor = getDecor(R.layout.onboarding_white_background, 0, 4);
        TranslationAnimation translation = getTranslation(Page.singlePage(0), 0, windowHeight / 2, 0.2f);
        sparkleMotion.animate(translation).on(whiteBackgroundDecor);
    }

    /**
     * Rises a third of the window and fades in on page 0, holds full opacity on page 1 and fades
     * out on page 3; page 2 has no alpha animation of its own.
     */
    private void skipButtonAnimation() {
        Decor skipButtonDecor = getDecor(R.layout.onboarding_skip_button, 0, 4);

        TranslationAnimation skipAnimateIn = getTranslation(Page.singlePage(0), 0, windowHeight / 3, 0.5f);

        AlphaAnimation alpha = new AlphaAnimation(Page.singlePage(0), 0f, 1f);
        AlphaAnimation alpha1 = new AlphaAnimation(Page.singlePage(1), 1, 1);
        AlphaAnimation alpha2 = new AlphaAnimation(Page.singlePage(3), 1, 0f);

        // Factor 2.5 gives t^5, so each fade happens late in its scroll.
        AccelerateInterpolator interpolator = new AccelerateInterpolator(2.5f);
        alpha.setInterpolator(interpolator);
        alpha1.setInterpolator(interpolator);
        alpha2.setInterpolator(interpolator);

        sparkleMotion.animate(skipAnimateIn, alpha, alpha1, alpha2).on(skipButtonDecor);
    }

    /**
     * Slides in like the skip button but has no fade-in, only the t^5 fade-out on page 3.
     */
    private void fabButtonAnimation() {
        Decor fabDecor = getDecor(R.layout.onboarding_fab_button, 0, 4);

        TranslationAnimation fabAnimateIn = getTranslation(Page.singlePage(0), 0, windowHeight / 3, 0.5f);
        AlphaAnimation alpha2 = new AlphaAnimation(Page.singlePage(3), 1f, 0f);
        AccelerateInterpolator interpolator = new AccelerateInterpolator(2.5f);

        alpha2.setInterpolator(interpolator);
        sparkleMotion.animate(fabAnimateIn, alpha2).on(fabDecor);
    }

    /**
     * Spans pages 0..2; enters from 1.5 window heights below with a fade-in on page 0 and drops
     * two thirds of a window while fading out on page 1.
     */
    private void utilsAnimation() {
        Decor utilsDecor = getDecor(R.layout.onboarding_first_utils, 0, 2);

        alphaFromBottomAnimation(utilsDecor, windowHeight * 3 / 2, 0, true);
        alphaFromBottomAnimation(utilsDecor, windowHeight * 2 / 3, 1, false);
    }

    /**
     * attachToRoot false keeps the view out of the hierarchy here; the pager layout only supplies
     * layout params. The decor shows for pages begin..end.
     */
    private Decor getDecor(int resource, int begin, int end) {
        View view = LayoutInflater.from(sparkleViewPagerLayout.getContext()).inflate(resource, sparkleViewPagerLayout, false);
        Page page = Page.pageRange(begin, end);
        return new Decor.Builder(view).setPage(page).withLayer().build();
    }

    /**
     * Spans pages 0..2; rises two thirds of a window with a fade-in on page 0 and sinks half a
     * window while fading out on page 1.
     */
    private void unicornAnimation() {
        Decor logoDecor = getDecor(R.layout.onboarding_unicorn, 0, 2);
        alphaFromBottomAnimation(logoDecor, windowHeight * 2 / 3, 0, true);
        alphaFromBottomAnimation(logoDecor, windowHeight / 2, 1, false);
    }

    /**
     * fromBottom moves from (0, windowOffset) to the layout position while fading in; otherwise it
     * moves down to windowOffset while fading out. Factor 0.5 gives t^(2 * 0.5) = t, so the curve
     * is linear.
     */
    private void alphaFromBottomAnimation(Decor logoDecor, float windowOffset, int page, boolean fromBottom) {
        TranslationAnimation logoAnimate = new TranslationAnimation(Page.singlePage(page), 0, fromBottom ? windowOffset : 0, 0, fromBottom ? 0 : windowOffset, true);
        logoAnimate.setInterpolator(new AccelerateInterpolator(0.5f));
        AlphaAnimation alpha = new AlphaAnimation(Page.singlePage(page), fromBottom ? 0f : 1f, fromBottom ? 1f : 0f);
        sparkleMotion.animate(logoAnimate, alpha).on(logoDecor);
    }

    private void buildDecorForPage2() {
        setupBackgroundNewsAnimation();
        setupForgroundNewsAnimation();
    }

    private void buildDecorForPage4() {
        setupBackgroundAccountAnimation();
        setupForgroundAccountAnimation();
    }

    /**
     * On page 3 it comes down from a third of a window above to its layout position and fades only
     * to 0.5, staying half transparent.
     */
    private void setupBackgroundAccountAnimation() {
        Decor topPortionBackgroundDecor = getDecor(R.layout.onboarding_background_account, 3, 4);

        Page page = Page.singlePage(3);

        TranslationAnimation logoAnimate = getTranslation(page, 0, -windowHeight / 3, 0.5f);

        AlphaAnimation alpha = new AlphaAnimation(page, 0, 0.5f);
        sparkleMotion.animate(logoAnimate, alpha).on(topPortionBackgroundDecor);
    }

    /**
     * Same entry as the background, but it fades to full opacity and grows from 70% to 110%;
     * factor 4.5 gives t^9, so almost all of the growth lands at the end of the scroll.
     */
    private void setupForgroundAccountAnimation() {
        Decor topPortionForegroundDecor = getDecor(R.layout.onboarding_foreground_account, 3, 4);

        Page page = Page.singlePage(3);

        TranslationAnimation logoAnimate = getTranslation(page, 0, -windowHeight / 3, 0.5f);
        AlphaAnimation alpha = new AlphaAnimation(page, 0f, 1f);
        ScaleAnimation scale = new ScaleAnimation(page, 0.7f, 0.7f, 1.1f, 1.1f);
        scale.setInterpolator(new AccelerateInterpolator(4.5f));
        sparkleMotion.animate(logoAnimate, alpha, scale).on(topPortionForegroundDecor);

    }

    /**
     * Spans pages 1..3; enters on page 1 like the account foreground and leaves on page 2 through
     * godByeAnimationPageTwo.
     */
    private void setupForgroundNewsAnimation() {
        Decor topPortionForegroundDecor = getDecor(R.layout.onboarding_foreground_news, 1, 3);
        Page pageRange = Page.singlePage(1);
        TranslationAnimation logoAnimate = getTranslation(pageRange, 0, -windowHeight / 3, 0.5f);
        AlphaAnimation alpha = new AlphaAnimation(pageRange, 0, 1f);
        ScaleAnimation scale = new ScaleAnimation(pageRange, 0.7f, 0.7f, 1.1f, 1.1f);
        scale.setInterpolator(new AccelerateInterpolator(4.5f));
        sparkleMotion.animate(logoAnimate, alpha, scale).on(topPortionForegroundDecor);

        godByeAnimationPageTwo(topPortionForegroundDecor, 1f);

    }

    /**
     * Exit shared by both news decors: on page 2 it rises a sixth of a window while fading from
     * startAlpha to 0; both callers pass 1, the alpha their entry ends at.
     */
    private void godByeAnimationPageTwo(Decor topPortionForegroundDecor, float startAlpha) {
        Page pageRange = Page.singlePage(2);
        TranslationAnimation logoAnimate1 = new TranslationAnimation(pageRange, 0, 0, 0, -windowHeight / 6, true);
        AlphaAnimation alpha1 = new AlphaAnimation(pageRange, startAlpha, 0f);
        sparkleMotion.animate(logoAnimate1, alpha1).on(topPortionForegroundDecor);
    }

    /**
     * Spans pages 1..3; comes down a third of a window with a fade-in on page 1, then takes the
     * shared page 2 exit.
     */
    private void setupBackgroundNewsAnimation() {
        Decor topPortionBackgroundDecor = getDecor(R.layout.onboarding_background_news, 1, 3);
        Page page = Page.singlePage(1);
        TranslationAnimation logoAnimate = getTranslation(page, 0, -windowHeight / 3, 0.5f);
        AlphaAnimation alpha = new AlphaAnimation(page, 0, 1f);
        sparkleMotion.animate(logoAnimate, alpha).on(topPortionBackgroundDecor);

        godByeAnimationPageTwo(topPortionBackgroundDecor, 1f);
    }

    /**
     * begin is passed as the start X and end as the start Y, and both end at 0, so the decor
     * always finishes at its layout position; getTranslation(p, 0, h / 3, f) moves a view up from
     * a third of a window below.
     */
    private TranslationAnimation getTranslation(Page page, int begin, int end, float interpolator) {
        TranslationAnimation logoAnimate = new TranslationAnimation(page, begin, end, 0, 0, true);
        logoAnimate.setInterpolator(new AccelerateInterpolator(interpolator));
        return logoAnimate;
    }

    private void setupTextAnimation(int resource, int startPage, int endPage) {
        View view = LayoutInflater.from(sparkleViewPagerLayout.getContext()).inflate(resource, sparkleViewPagerLayout, false);
        Page logoPageRange = Page.pageRange(startPage, endPage);
        Decor logoDecor = new Decor.Builder(view).setPage(logoPageRange).withLayer().build();

        // Every text but the first slides in from one window width to the right as startPage
        // scrolls; the page 0 text rises from two thirds of a window below with a delayed fade
        // instead.
        if (startPage > 0) {
            alphaHorizontalAnimation(logoDecor, windowWidth, startPage, true);
        } else {
            TranslationAnimation logoAnimate = getTranslation(Page.singlePage(0), 0, windowHeight * 2 / 3, 1f);
            AlphaDelayedAnimation alpha = new AlphaDelayedAnimation(Page.singlePage(0), 0f, 1f);
            alpha.setInterpolator(new AccelerateInterpolator());
            sparkleMotion.animate(alpha, logoAnimate).on(logoDecor);
        }
        // Every text leaves as endPage - 1 scrolls, sliding a full width left while fading; for
        // position 2 that is page 2.
        alphaHorizontalAnimation(logoDecor, -windowWidth, endPage - 1, false);
    }

    /**
     * Translation only, no fade: fromBottom comes up from windowOffset below, otherwise the decor
     * moves down by it.
     */
    private void speedyFromBottomAnimation(Decor logoDecor, float windowOffset, int lastPage, boolean fromBottom) {
        TranslationAnimation logoAnimate = new TranslationAnimation(Page.singlePage(lastPage), 0, fromBottom ? windowOffset : 0, 0, fromBottom ? 0 : windowOffset, true);
        logoAnimate.setInterpolator(new AccelerateInterpolator(0.5f));
        sparkleMotion.animate(logoAnimate).on(logoDecor);
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = myview;
        // The post waits 100 ms, and mIntroStarted stops a later onStart from replaying the intro
        // and its auto-swipe.
        if (view != null && !mIntroStarted) {
            mIntroStarted = true;
            view.postDelayed(() -> setupInitialAnimation(myview), 100);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.sparkle_demo_layout;
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while a simulated drag runs and on the last page.
        if (mIsInAnimation || !hasNextPage()) {
            return;
        }

        scrollToNextPage();
    }

    private void scrollToNextPage() {
        // The animator sets "motionX" through setMotionX from 0 to minus the pager width over 500
        // ms; dragging the finger a full width left moves the pager forward one page. With this
        // fragment as listener, start and end send the DOWN and UP events.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                this, "motionX", 0, -sparkleViewPagerLayout.getViewPager().getWidth());
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(this);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * This mirrors scrollToNextPage with motionX running from 0 to the width, so the
     * simulated finger moves rightward.
     */
    private void scrollToPrevPage() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                this, "motionX", 0, sparkleViewPagerLayout.getViewPager().getWidth());
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(this);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Must stay public with this name, as ObjectAnimator finds it by reflection from the "motionX"
     * property. Values outside a running drag are dropped, so no MOVE is sent without a DOWN
     * before it.
     */
    public void setMotionX(float value) {
        if (!mIsInAnimation) {
            return;
        }
        mLastMotionX = value;

        long time = SystemClock.uptimeMillis();
        simulate(MotionEvent.ACTION_MOVE, mMotionBeginTime, time);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The X is reset and the flag set before the DOWN, and its time is saved as the down time
        // of every later MOVE and UP.
        mLastMotionX = 0;
        mIsInAnimation = true;
        long time = SystemClock.uptimeMillis();
        simulate(MotionEvent.ACTION_DOWN, time, time);
        mMotionBeginTime = time;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared first so late setMotionX calls are ignored; the UP at the last X ends the
        // gesture and lets the ViewPager settle on a page.
        mIsInAnimation = false;

        long time = SystemClock.uptimeMillis();
        simulate(MotionEvent.ACTION_UP, mMotionBeginTime, time);
    }

    /**
     * No action here; cleanup is left to onAnimationEnd.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    // Feeds a fake single-finger drag to the view pager so it pages along with the decor animations.
    private void simulate(final int action, final long beginTime, final long time) {
        // Only X is filled; Y stays 0, and the single pointer has id 0 with pressure and size 1.
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = mLastMotionX;
        pc.pressure = 1f;
        pc.size = 1f;

        MotionEvent.PointerCoords[] pcs = {pc};

        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_FINGER;

        MotionEvent.PointerProperties[] pps = {pp};

        // After the coordinates: no meta or button state, precision 1 in X and Y, device 0, no
        // edge flags, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(
                beginTime, time, action, 1, pps, pcs, 0, 0, 1f, 1f, 0, 0, 0, 0);

        int actionIndex = MotionEventCompat.getActionIndex(event);
        int pointerId = MotionEventCompat.getPointerId(event, actionIndex);
        int pointerCount = MotionEventCompat.getPointerCount(event);
        int index = MotionEventCompat.findPointerIndex(event, pointerId);

        // Dispatches only when the pointer index found for the event lies inside its pointer
        // count.
        if (index > -1 && index < pointerCount) {
            sparkleViewPagerLayout.getViewPager().dispatchTouchEvent(event);
        }
    }

    /**
     * With five pages this is true for items 0 to 3; it reads the adapter, so it relies on the one
     * set in onViewCreated.
     */
    private boolean hasNextPage() {
        return sparkleViewPagerLayout.getViewPager().getCurrentItem() + 1 <
                sparkleViewPagerLayout.getViewPager().getAdapter().getCount();
    }

    private void viewPagerIndicatorSetup(SparkleViewPagerLayout sparkleViewPagerLayout) {
        Optional.ofNullable(getView()).ifPresent(view -> {
            CirclePageIndicator indicator = view.findViewById(R.id.view_pager_indicator);
            indicator.setViewPager(sparkleViewPagerLayout.getViewPager());
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Dots show only on pages 1 to 3 and are hidden on page 0 and page 4; before
                    // the first page change the layout's own visibility applies.
                    indicator.setVisibility(i < 1 || i > 3 ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        });
    }

    /**
     * Static, so it holds no reference to the fragment. Pages 0, 2, 3 and 4 inflate layouts; page
     * 1 is an empty View, so what shows there comes from the decors alone.
     */
    private static class PagerAdapter extends ViewPagerAdapter {

        @Override
        protected View getView(int position, ViewGroup parentView) {
            switch (position) {
                case 0:
                    return buildFirstPage(parentView);
                case 2:
                    return buildSecondPage(parentView);
                case 3:
                    return buildThirdPage(parentView);
                case 4:
                    return buildDemoPage(parentView);
                default:
                    return new View(parentView.getContext());
            }
        }

        private View buildFirstPage(ViewGroup parentView) {
            return LayoutInflater.from(parentView.getContext()).inflate(R.layout.sparkle_page_0, parentView, false);
        }

        private View buildSecondPage(ViewGroup parentView) {
            return LayoutInflater.from(parentView.getContext()).inflate(R.layout.sparkle_page_2, parentView, false);
        }

        private View buildThirdPage(ViewGroup parentView) {
            return LayoutInflater.from(parentView.getContext()).inflate(R.layout.sparkle_page_3, parentView, false);
        }

        private View buildDemoPage(ViewGroup parentView) {
            return LayoutInflater.from(parentView.getContext()).inflate(R.layout.sparkle_page_4, parentView, false);
        }

        /**
         * Fixes the pager at five pages, 0 to 4; hasNextPage, the indicator rule and the decor
         * page ranges are all built on this count.
         */
        public int getCount() {
            return 5;
        }
    }
}
