/*
 * Runs a three-page onboarding pager whose SparkleMotion decor layers (backgrounds, text blocks,
 * finish, skip and forward buttons) are animated by the user's swipe. Once the client has a user,
 * connecting first if needed, and the root view has been laid out, the measured size sets the
 * translation distances. setUp then registers every decor animation before attaching the pager
 * adapter and circle indicator. The forward button moves the pager by animating a "motionX"
 * property and turning each frame into synthetic touch events sent to the ViewPager. The finish
 * and skip buttons open the book-creation and reminder screens, passing on the "klassID" argument.
 */
package co.velvovex.klassroom.fragment.klassbook.onboarding;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.viewpager.widget.ViewPager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.klassbook.KRCreateNewBookActivity;
import co.velvovex.klassroom.activity.klassbook.onboarding.KRKlassbookRemindActivity;
import co.velvovex.klassroom.adapter.ViewPagerAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRUserAction;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.ifttt.sparklemotion.Decor;
import com.ifttt.sparklemotion.Page;
import com.ifttt.sparklemotion.SparkleMotion;
import com.ifttt.sparklemotion.SparkleViewPagerLayout;
import com.ifttt.sparklemotion.animations.AlphaAnimation;
import com.ifttt.sparklemotion.animations.TranslationAnimation;
import com.viewpagerindicator.CirclePageIndicator;

public class KROnboardingFragment extends BaseFragment implements Animator.AnimatorListener, View.OnClickListener {

    private SparkleMotion sparkleMotion;
    private SparkleViewPagerLayout sparkleViewPagerLayout;
    /**
     * Set in onGlobalLayout before setUp runs, because the decor translations use these as pixel
     * distances and would move nothing if still 0.
     */
    private int windowHeight;
    private int windowWidth;
    /**
     * True only between onAnimationStart and onAnimationEnd; it gates both onClick and setMotionX.
     */
    private boolean mIsInAnimation;
    /**
     * X coordinate of the single synthetic pointer, reset to 0 at the start of each simulated
     * drag.
     */
    private float mLastMotionX;
    /**
     * Down time shared by the MOVE and UP events so the ViewPager treats them as one gesture with
     * the DOWN.
     */
    private long mMotionBeginTime;
    /**
     * Stays true when the klass from the arguments is not found; it picks the teacher or parent
     * wording for the texts.
     */
    private boolean isTeacher = true;

    /**
     * Root view kept for the layout listener in initAfter, which needs it after connect may have
     * finished asynchronously.
     */
    View myview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sparkle_kb_onboarding_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myview = view;

        sparkleViewPagerLayout = view.findViewById(R.id.view_pager_layout);

        // With a loaded user the setup runs at once; otherwise it waits for connect, and on error
        // shows an alert and closes the host activity, but only while the fragment is still
        // attached.
        if (KRClient.getInstance().getUser() != null) {
            initAfter();
        } else {
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    initAfter();
                }

                @Override
                public void onError(KRException exception) {
                    if (getActivity() != null) {
                        MessageDialog.showErrorAlert(getActivity(), exception);
                        getActivity().finish();
                    }
                }
            });
        }

    }

    private void initAfter(){
        // getArguments must be non-null here. Administration members count as teachers too. This
        // must run before setUp, since setupTextAnimation reads isTeacher.
        KRKlass klass = KRClient.getInstance().getKlasses().get(getArguments().getString("klassID"));
        if(klass != null){
            isTeacher = klass.getMember().isTeacher() || klass.getMember().isAdministration();
        }

        // initAfter may run from a connect callback, so the view can still be unmeasured at this
        // point.
        myview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Wait that the view is measured, since without that myview.getHeigth would return result 0
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed first so the decors are registered only once; later layout passes would
                // otherwise add every animation again.
                myview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The measured size is used when it exists; a width of 0 falls back to
                // ScreenConfig.getWindowSize, whose index 0 is the width and index 1 the height.
                Optional.ofNullable(myview)
                        .executeIfAbsent(() -> {
                            if (getActivity() != null) {
                                windowHeight = ScreenConfig.getWindowSize(getActivity())[1];
                                windowWidth = ScreenConfig.getWindowSize(getActivity())[0];
                            }
                        })
                        .ifPresent(view -> {
                            windowWidth = view.getWidth();
                            windowHeight = view.getHeight();

                            if (windowWidth == 0) {
                                windowHeight = ScreenConfig.getWindowSize(getActivity())[1];
                                windowWidth = ScreenConfig.getWindowSize(getActivity())[0];
                            }
                        });

                // Runs after the sizes are stored because the translation distances are read
                // during setUp.
                setUp();
            }
        });
    }

    private void setUp() {
        // Must come first, since every helper below calls sparkleMotion.animate.
        sparkleMotion = SparkleMotion.with(sparkleViewPagerLayout);

        // The page-0 background covers pages 0 to 1 and fades from 1 to 0 while page 0 scrolls
        // away.
        Decor firstDecor = getDecor(KROnboardingOption.getOptionByIndex(0).backgroundColorLayout, 0, 1);

        AlphaAnimation background0 = new AlphaAnimation(Page.singlePage(0), 1, 0);
        sparkleMotion.animate(background0).on(firstDecor);

        setupBackgrounds();
        // The page-0 text is built here with range 0 to 1 because setupTexts skips position 0.
        setupTextAnimation(KROnboardingOption.getOptionByIndex(0), 0, 1);
        setupTexts();
        fabButtonAnimation();
        finishButtonActions();
        setupBackButton();
        setupFabButton();
        skipButtonAnimation();
        setupSkipButton();

        // The adapter is set after the decors are registered, and before the indicator, which
        // needs a pager that already has an adapter.
        sparkleViewPagerLayout.getViewPager().setAdapter(new PagerAdapter());

        viewPagerIndicatorSetup(sparkleViewPagerLayout);
    }


    /**
     * For each option except position 0, the background spans position-1 to position+1. It fades
     * in during page position-1's scroll and out during page position's. Example: position 1 gives
     * range 0 to 2, fading in as page 0 scrolls and out as page 1 scrolls.
     */
    private void setupBackgrounds(){
        Stream.ofNullable(KROnboardingOption.values())
                .forEach(
                        onboardingOption -> {
                            if(onboardingOption.position != 0)
                                appearDisapear(
                                        getDecor(onboardingOption.backgroundColorLayout,onboardingOption.position-1,onboardingOption.position+1),
                                        onboardingOption.position-1);
                        }
                );
    }

    /**
     * Does nothing when the fragment has no view yet. Example: position 2 gives range 1 to 3, so
     * its text enters while page 1 scrolls.
     */
    private void setupTexts(){
        Optional.ofNullable(getView())
                .ifPresent(view -> Stream.ofNullable(KROnboardingOption.values())
                .forEach(
                        onboardingOption -> {
                            if(onboardingOption.position != 0){
                                setupTextAnimation(onboardingOption,onboardingOption.position-1,onboardingOption.position+1);
                            }
                        }
                ));
    }

    /**
     * Example with page 1: fades 0 to 1 across page 1's scroll and 1 to 0 across page 2's scroll.
     */
    private void appearDisapear(Decor decor, int page){
        AlphaAnimation show = new AlphaAnimation(Page.singlePage(page), 0, 1);
        sparkleMotion.animate(show).on(decor);
        AlphaAnimation hide = new AlphaAnimation(Page.singlePage(page+1), 1, 0);
        sparkleMotion.animate(hide).on(decor);
    }

    /**
     * The finish button lives on pages 1 to 2 and rises from a quarter of the window height while
     * fading in as page 1 scrolls. Example: a height of 2000 starts it 500 px lower.
     */
    private void finishButtonActions() {
        Decor decor = getDecor(R.layout.onboarding_button_finish, 1, 2);
        alphaFromBottomAnimation(decor, windowHeight/4, 1,true);

        Optional.ofNullable(getView())
                .ifPresent(view -> {
                    Button createGroupButton = view.findViewById(R.id.finish_onboarding_button);
                    createGroupButton.setText(R.string.kbi_discover);
                    createGroupButton.setOnClickListener(button -> {
                        // Disabled to ignore repeated taps while opening; it is re-enabled only
                        // inside the attached-activity branch.
                        createGroupButton.setEnabled(false);
                            if (getActivity() != null) {
                                openCreateKlassbook();
                                KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                                createGroupButton.setEnabled(true);
                            }
                    });
                });

    }

    /**
     * type is the book-creation check result. 0 opens nothing, 1 slides the new screen up, and any
     * other value slides it in from the right. The context casts require the host to be a
     * BaseActivity.
     */
    private void openCreateKlassbook(){
        // 0: creating a book is not possible
        int type = KRBookManager.checkCreateBookPossibility(getActivity(), true);
        if(type != 0){
            // The "kb_onboarding" navigation entry is dismissed before the create screen is
            // started.
            NavigationContoller.getInstance().dismiss("kb_onboarding",(BaseActivity) getContext());
            Intent generateIntent = new Intent(getActivity(), KRCreateNewBookActivity.class);
            if(getArguments() != null)
                generateIntent.putExtra("klassID", getArguments().getString("klassID"));

            // Marks "kb_generate" as the navigation root for the book-creation screen.
            generateIntent.putExtra("navigation_root", "kb_generate");
            startActivity(generateIntent);

            if(type == 1)
                // Opens from below to top
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter,R.anim.noanim);
            else{
                // Otherwise, open from right to left
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_right_enter,R.anim.noanim);
            }
        }
    }

    /**
     * Looks the view up by id; nothing happens when the fragment has no view.
     */
    private void disappearAnimation(int id){
        Optional.ofNullable(getView())
                .ifPresent(
                        view -> disappearAnimation(view.findViewById(id))
                );
    }

    private void disappearAnimation(View view){
        // Fades to 0.1 over 700 ms, then removes the view from layout with GONE.
        view.animate().alpha(0.1f).setDuration(700).withEndAction(() -> {
            view.setVisibility(View.GONE);
        }).start();
    }

    private void setupSkipButton() {
        Optional.ofNullable(getView())
                .ifPresent(view -> {
                    final Button skipOnboardingButton = view.findViewById(R.id.btnSkip);
                    skipOnboardingButton.setOnClickListener(button -> {
                        // Disabled during the tap to ignore repeats, then re-enabled after the
                        // reminder screen starts, only when an activity is attached.
                        skipOnboardingButton.setEnabled(false);
                        if (getActivity() != null) {
                            Intent alarmBuilderIntent = new Intent(getActivity(), KRKlassbookRemindActivity.class);
                            // Tells the reminder screen that it was opened from the
                            // "kb_onboarding" flow.
                            alarmBuilderIntent.putExtra("navigation", "kb_onboarding");

                            if(getArguments() != null)
                                alarmBuilderIntent.putExtra("klassID", getArguments().getString("klassID"));
                            startActivity(alarmBuilderIntent);
                            getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                            skipOnboardingButton.setEnabled(true);
                        }
                    });
                });
    }

    private void setupFabButton(){
        Optional.ofNullable(getView())
                .ifPresent(view -> {
                    final Button fab = view.findViewById(R.id.onboarding_fab_button);
                    // Clicks go to this fragment's onClick, which runs the simulated swipe.
                    fab.setOnClickListener(this);
                });
    }

    private void setupBackButton(){
        Optional.ofNullable(getView())
                .ifPresent(view -> {
                    final Button back = view.findViewById(R.id.imbBack);
                });
    }
    /**
     * fromRight moves X from `from` to 0 and fades 0 to 1; otherwise it moves X from 0 to `from`
     * and fades 1 to 0, both on one page's scroll.
     */
    private void alphaHorizontalAnimation(Decor decor, float from, int page, boolean fromRight){
        TranslationAnimation textLayoutFly = new TranslationAnimation(Page.singlePage(page), fromRight ?from : 0, 0, fromRight?0:from, 0, true);
        textLayoutFly.setInterpolator(new AccelerateInterpolator(.5f));
        AlphaAnimation textAlpha = new AlphaAnimation(Page.singlePage(page), fromRight?0:1,fromRight?1:0);
        sparkleMotion.animate(textLayoutFly, textAlpha).on(decor);
    }
    private void skipButtonAnimation() {
        Decor decor = getDecor(R.layout.onboarding_kb_skip_button, 0, 2);

        // Start and end alpha are both 1, so the skip button stays opaque on page 0.
        AlphaAnimation skipButtonAlpha = new AlphaAnimation(Page.singlePage(0), 1, 1);
        skipButtonAlpha.setInterpolator(new AccelerateInterpolator(2.5f));
        sparkleMotion.animate(skipButtonAlpha).on(decor);
    }

    /**
     * The forward button is on every page and fades 1 to 0 while page 1 scrolls toward the last
     * page.
     */
    private void fabButtonAnimation() {
        View view = LayoutInflater.from(sparkleViewPagerLayout.getContext()).inflate(R.layout.onboarding_kb_fab_button,
                sparkleViewPagerLayout, false);

        // define in which pages the decor item must be displayed
        Page startDecorPage = Page.allPages();

        Decor decor = new Decor.Builder(view)
                .setPage(startDecorPage)
                .withLayer().build();

        AlphaAnimation fabButtonAlpha = new AlphaAnimation(Page.singlePage(1), 1, 0);
        fabButtonAlpha.setInterpolator(new AccelerateInterpolator(2.5f));
        sparkleMotion.animate(fabButtonAlpha).on(decor);
    }

    /**
     * Inflated against the pager layout for its layout params, but not attached; the Decor adds it
     * and shows it over the page range.
     */
    private Decor getDecor(int layoutId, int startPage, int endPage) {
        View view = LayoutInflater.from(sparkleViewPagerLayout.getContext()).inflate(layoutId,
                sparkleViewPagerLayout, false);
        Page page = Page.pageRange(startPage, endPage);
        return new Decor.Builder(view)
                .setPage(page)
                .withLayer().build();
    }

    /**
     * isUp moves Y from windowSize to 0 and fades in; otherwise it moves Y from 0 to windowSize
     * and fades out.
     */
    private void alphaFromBottomAnimation(Decor decor, float windowSize, int page, boolean isUp) {
        TranslationAnimation textLayoutFly = new TranslationAnimation(Page.singlePage(page), 0, isUp ? windowSize:0, 0, !isUp ? windowSize:0,true);

        // use an interpolator to make the animation more natural
        textLayoutFly.setInterpolator(new AccelerateInterpolator(.5f));
        AlphaAnimation alphaAnimation = new AlphaAnimation(Page.singlePage(page), isUp ? 0:1, isUp ? 1:0);

        sparkleMotion.animate(textLayoutFly,alphaAnimation).on(decor);
    }

    /**
     * Horizontal-only translation with a caller-chosen acceleration factor.
     */
    private TranslationAnimation getTranslation(Page page, int fromX, int toX, float acellerator){
        TranslationAnimation textLayoutFly = new TranslationAnimation(page, fromX, toX, 0, 0, true);
        textLayoutFly.setInterpolator(new AccelerateInterpolator(acellerator));
        return textLayoutFly;
    }

    private void setupTextAnimation(KROnboardingOption onboardingOption, int fromPage, int toPage) {
        View view = LayoutInflater.from(sparkleViewPagerLayout.getContext()).inflate(onboardingOption.textLayoutRes,
                sparkleViewPagerLayout, false);

        // Title and description are chosen from isTeacher, so this must run after initAfter sets
        // it.
        KROnboardingOption.setupTitleAndDescription(onboardingOption,view,isTeacher);

        // define in which pages the decor item must be displayed
        Page startDecorPage = Page.pageRange(fromPage, toPage);
        Decor decor = new Decor.Builder(view)
                .setPage(startDecorPage)
                .withLayer().build();
        // Enters from one width to the right during fromPage's scroll and leaves one width to the
        // left during toPage-1's scroll. Example: range 1 to 3 enters on page 1 and leaves on page
        // 2.
        alphaHorizontalAnimation(decor, windowWidth, fromPage, true);
        alphaHorizontalAnimation(decor, -windowWidth, toPage-1, false);
    }

    /**
     * Same movement as alphaFromBottomAnimation but without the fade.
     */
    private void speedyFromBottomAnimation(Decor decor, float windowSize, int page, boolean isUp) {
        TranslationAnimation textLayoutFly = new TranslationAnimation(Page.singlePage(page), 0, isUp ? windowSize:0, 0, !isUp ? windowSize:0,true);

        // use an interpolator to make the animation more natural
        textLayoutFly.setInterpolator(new AccelerateInterpolator(.5f));
        sparkleMotion.animate(textLayoutFly).on(decor);
    }

    @Override
    public void onClick(View v) {
        // A second simulated drag during a running one would mix two touch streams in the pager,
        // so clicks are ignored until onAnimationEnd.
        if (mIsInAnimation) {
            return;
        }

        if (hasNextPage()) {
            scrollToNextPage();
        }
    }

    private void scrollToNextPage() {
        // ObjectAnimator calls setMotionX by reflection from the name "motionX", so renaming that
        // setter breaks the animation. Example: a pager 1080 px wide drags the pointer from x=0 to
        // x=-1080, one full page left.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "motionX", new float[] {
                0, -sparkleViewPagerLayout.getViewPager().getWidth()
        });
        animator.setInterpolator(new AccelerateInterpolator());
        // The fragment's listener callbacks send the DOWN at the start and the UP at the end of
        // the drag.
        animator.addListener(this);
        animator.setDuration(500);
        animator.start();
    }

    private void scrollToPrevPage() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "motionX", new float[] {
                sparkleViewPagerLayout.getViewPager().getWidth(), 0
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(this);
        animator.setDuration(500);
        animator.start();
    }

    public void setMotionX(float motionX) {
        // Frames outside the flagged window are dropped, so no MOVE is sent without a preceding
        // DOWN.
        if (!mIsInAnimation) {
            return;
        }
        mLastMotionX = motionX;
        long time = SystemClock.uptimeMillis();
        simulate(MotionEvent.ACTION_MOVE, mMotionBeginTime, time);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Cleared before the UP so the next click is accepted; the UP at the last x ends the drag
        // and the pager settles on the page.
        mIsInAnimation = false;
        long time = SystemClock.uptimeMillis();
        simulate(MotionEvent.ACTION_UP, mMotionBeginTime, time);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // no-op
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        // no-op
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Resetting x to 0 matches the animator's start value, so the first MOVE carries no jump.
        mLastMotionX = 0;
        mIsInAnimation = true;
        long time = SystemClock.uptimeMillis();
        // downTime equals eventTime for the DOWN, and that time is kept for the MOVE and UP events
        // of the same gesture.
        simulate(MotionEvent.ACTION_DOWN, time, time);
        mMotionBeginTime = time;
    }

    /**
     * Simulate a {@link MotionEvent}.
     *
     * @param action the action code
     * @param downTime downtime
     * @param eventTime time of now
     */
    @SuppressWarnings("deprecation")
    private void simulate(int action, long downTime, long eventTime) {
        // One finger pointer with id 0; only x is set in its coordinates, so y stays 0.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[1];
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
        properties[0] = pp;

        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[1];
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = mLastMotionX;
        pc.pressure = 1;
        pc.size = 1;
        pointerCoords[0] = pc;

        // Arguments after the coordinates: meta state 0, button state 0, x and y precision 1,
        // device id 0, edge flags 0, source 0, flags 0.
        MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, action,
                1, properties, pointerCoords, 0, 0, 1f,
                1f, 0, 0, 0, 0);

        int pointerCount = MotionEventCompat.getPointerCount(motionEvent);
        int pointerId = MotionEventCompat.getPointerId(motionEvent,
                MotionEventCompat.getActionIndex(motionEvent));
        int pointerIndex = MotionEventCompat.findPointerIndex(motionEvent, pointerId);
        // Dispatches only when the action's pointer id maps to a valid index in this event.
        if (pointerIndex > -1 && pointerIndex < pointerCount) {
            sparkleViewPagerLayout.getViewPager().dispatchTouchEvent(motionEvent);
        }

    }

    private boolean hasNextPage() {
        // With 3 pages this is true on pages 0 and 1, so the forward button does nothing on page
        // 2.
        return sparkleViewPagerLayout.getViewPager().getCurrentItem() + 1 < sparkleViewPagerLayout.getViewPager().getAdapter().getCount();
    }

    private static class PagerAdapter extends ViewPagerAdapter {

        @Override
        protected View getView(int position, ViewGroup container) {
            // Pages 0 and 1 both inflate sparkle_page_3 and page 2 inflates sparkle_page_4. Any
            // other index gets an empty View.
            switch (position) {
                case 1:
                case 0:
                    return buildThirdPage(container);
                case 2:
                    return buildDemoPage(container);
                default:
                    return new View(container.getContext());
            }
        }

        private View buildSecondPage(ViewGroup container) {
            return LayoutInflater.from(container.getContext()).inflate(R.layout.sparkle_page_2,
                    container, false);
        }

        private View buildThirdPage(ViewGroup container) {
            return LayoutInflater.from(container.getContext()).inflate(R.layout.sparkle_page_3,
                    container, false);
        }

        private View buildDemoPage(ViewGroup container) {
            return LayoutInflater.from(container.getContext()).inflate(R.layout.sparkle_page_4,
                    container, false);
        }

        @Override
        public int getCount() {
            // Fixed at 3, which is the page range the decor animations are set up for.
            return 3;
        }
    }


    private void viewPagerIndicatorSetup(SparkleViewPagerLayout sparkleViewPagerLayout) {


        Optional.ofNullable(getView())
                .ifPresent(view -> {
                    final CirclePageIndicator viewPagerIndicator = view.findViewById(R.id.view_pager_indicator);
                    final Button back = view.findViewById(R.id.imbBack);

                    viewPagerIndicator.setVisibility(View.VISIBLE);
                    viewPagerIndicator.setViewPager(sparkleViewPagerLayout.getViewPager());
                    // Registered on the indicator, which passes on the page changes it gets from
                    // the pager it was given.
                    viewPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            viewPagerIndicator.setVisibility(View.VISIBLE);
                            // The indicator is hidden on the last page, index 2, and shown on the
                            // others.
                            if (position == 2) {
                                viewPagerIndicator.setVisibility(View.GONE);
                            }

                            // The back button is hidden on the first page only.
                            back.setVisibility(position != 0 ? View.VISIBLE : View.GONE);

                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void remind(int periodicity){
        // Records the skip_kb_onboarding action for the current user id with the given
        // periodicity; getUser must be non-null here.
        KRClient.getInstance().addAction(new String[]{KRUserAction.skip_kb_onboarding.name(), KRClient.getInstance().getUser().getId()},periodicity,null);
    }
}
