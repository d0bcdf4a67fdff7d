/*
 * A header bar for app screens that inflates its own layout and wires the back, right-action and
 * left-action controls to optional listeners. It also shows three kinds of banner on demand: call
 * banners, a server-status banner and a mini music player. The call banners read state from the
 * KRClient singleton and recolor the window status bar as they show or hide. The mini player
 * follows a LiveData visibility flag observed from init. The code casts the hosting context to
 * LifecycleOwner, Activity and BaseActivity in different places, so the view must live inside an
 * activity that is all three.
 */
package co.velvovex.klassroom.views.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.HomeActivity;
import co.velvovex.klassroom.activity.conference.KRConferenceActivity;
import co.velvovex.klassroom.activity.conference.KRManageCallsActivity;
import co.velvovex.klassroom.activity.conference.KRManageCallsFragment;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.KlassFragment;
import co.velvovex.klassroom.fragment.chat.KRChatMenuFragment;
import co.velvovex.klassroom.fragment.settings.KRSettingFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewLeftActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.ActivityScreen;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.player.music.lib.SongPlayerViewModel;
import co.velvovex.klassroom.player.music.lib.model.ASong;
import co.velvovex.klassroom.player.music.lib.model.PlayerViewType;
import co.velvovex.klassroom.player.music.main.presentation.playlist.KRBottomDialogMusicFragment;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRServerStatus;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.BaseStatusBar;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.tab.KRTopTabView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.github.florent37.shapeofview.shapes.ArcView;

public class KRNavigationHeaderView extends LinearLayout {

    /**
     * The three listeners stay null until their setters run, and each click handler checks for
     * null at click time, so a tap on an unassigned control does nothing.
     */
    KRNavigationHeaderViewListener listener;
    KRNavigationHeaderViewActionListener actionListener;
    KRNavigationHeaderViewLeftActionListener actionLeftListener;
    ImageView btnBack;
    /**
     * These labels are public so callers can set title text and colors directly instead of going
     * through setters.
     */
    public TextView lblTitle, lblSubTitle, lblAction, lblLeftAction;

    ImageView btnLeftAction;

    private FrameLayout flNVLeftView;

    private KRColorImageView btnAction;

    /**
     * The banner and action containers are toggled between VISIBLE and GONE by the methods below,
     * and their state persists until another call changes it.
     */
    private ConstraintLayout clCall, clActiveCall, clActiveJitsi, clServerError, clAction, clLeftAction, clMiniPlayer;
    public TextView txtCallText, txtActiveCallText, txtServerError, txtManageCalls;

    private ImageButton btnAcceptCall;

    private ArcView arcViewContainer;
    private BaseStatusBar statusBar;
    private KRTopTabView nvTopTabView;
    private RelativeLayout rlContainer;
    private ImageView imgNavBar;

    private KRTextView txtPlayerTitle;
    private KRColorImageView imgbPlayPause, imgbPlayerClose;

    private KRColorImageView imgUserAvatar;

    /**
     * Kept in a field so repeated initPlayerView(true) calls pass the same observer instance;
     * LiveData ignores re-adding an observer already attached to the same owner.
     */
    private final Observer<ASong> playerDataObserver = new Observer<ASong>() {
        @Override
        public void onChanged(ASong song) {
            txtPlayerTitle.setText(song.getTitle());
        }
    };

    private final Observer<Boolean> isPlayObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isPlaying) {
            // False shows the play icon so a tap resumes playback; true shows the pause icon.
            if (!isPlaying) {
                imgbPlayPause.setImageResource(R.drawable.ic_play_white);
            } else {
                imgbPlayPause.setImageResource(R.drawable.ic_pause_white);
            }
        }
    };

    /**
     * Every constructor funnels into init, so the view is fully bound whether it is built in code
     * or inflated from XML.
     */
    public KRNavigationHeaderView(Context context) {
        super(context);
        init();
    }

    public KRNavigationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRNavigationHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public KRNavigationHeaderView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }


    /**
     * color is a color resource id, not a color int. SRC_IN keeps the bar image's alpha shape and
     * replaces its pixels with that color.
     */
    public void setBackgroundImageColor(int color) {

        imgNavBar.setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Inflates the layout into this view and caches every child, then hides the action and back
     * controls until a listener setter reveals them. The click handlers are attached once here and
     * look up the listener fields when tapped, so listeners may be set at any later time.
     */
    private void init() {
        inflate(getContext(), R.layout.view_navigationheader, this);
        lblTitle = findViewById(R.id.navigationheader_lblTitle);
        lblSubTitle = findViewById(R.id.navigationheader_subTitle);
        lblAction = findViewById(R.id.navigationheader_lblAction);
        lblLeftAction = findViewById(R.id.navigationheader_lblLeftAction);
        btnBack = findViewById(R.id.navigationheader_btnBack);
        imgNavBar = findViewById(R.id.imgNavBar);
        btnAction = findViewById(R.id.navigationheader_btnAction);
        btnLeftAction = findViewById(R.id.navigationheader_btnLeftAction);

        clAction = findViewById(R.id.navigationheader_clAction);
        clLeftAction = findViewById(R.id.navigationheader_clLeftAction);

        clCall = findViewById(R.id.clCall);
        clActiveCall = findViewById(R.id.clActiveCall);
        clActiveJitsi = findViewById(R.id.clActiveJitsi);
        btnAcceptCall = findViewById(R.id.btnAcceptCall);

        clServerError = findViewById(R.id.clServerError);
        txtCallText = findViewById(R.id.txtCallText);
        txtServerError = findViewById(R.id.txtServerError);
        txtActiveCallText = findViewById(R.id.txtActiveCallText);
        txtManageCalls = findViewById(R.id.txtManageCalls);

        imgUserAvatar = findViewById(R.id.imgUserAvatar);
        statusBar = findViewById(R.id.statusBar);
        nvTopTabView = findViewById(R.id.nvTopTabView);
        flNVLeftView = findViewById(R.id.flNVLeftView);

        arcViewContainer = findViewById(R.id.arcViewContainer);
        rlContainer = findViewById(R.id.rlContainer);

        //init mini player view
        clMiniPlayer = findViewById(R.id.clMiniPlayer);
        imgbPlayPause = findViewById(R.id.imgbPlayPause);
        txtPlayerTitle = findViewById(R.id.txtPlayerTitle);
        imgbPlayerClose = findViewById(R.id.imgbPlayerClose);

        clAction.setVisibility(GONE);
        btnBack.setVisibility(View.GONE);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });
        btnAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {

                    actionListener.onAction();
                }
            }
        });
        lblAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionListener != null) {

                    actionListener.onAction();
                }
            }
        });
        btnLeftAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionLeftListener != null) {

                    actionLeftListener.onAction();
                }
            }
        });
        lblLeftAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionLeftListener != null) {

                    actionLeftListener.onAction();
                }
            }
        });
        imgUserAvatar.setImageResource(R.drawable.ic_video_call);

        // Skipped in the layout editor preview, so the preview does not reach the KlassroomManager
        // singleton or cast its context.
        if (!isInEditMode()) {
            // Observes for the lifetime of the hosting context, which is cast to LifecycleOwner.
            KlassroomManager.getInstance().musicManager.getSongPlayerViewModel().isVisibleData().observe((LifecycleOwner) getContext(), new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isVisible) {
                    // The mini player appears only when the player reports visible and the device
                    // is a tablet or the player view type is STICKY. For example, a phone with a
                    // non-sticky type keeps it hidden even when isVisible is true.
                    initPlayerView(isVisible && (ScreenConfig.isTablet(getContext()) || KlassroomManager.getPlayerViewType(KRNavigationHeaderView.this.getContext()) == PlayerViewType.STICKY));
                }
            });
        }
    }

    public ImageView getBtnBack() {
        return btnBack;
    }

    /**
     * Swaps the back icon for a white close icon and hides the left-action container; the back
     * button's own visibility is left unchanged.
     */
    public void enableCloseButton() {
        btnBack.setImageResource(R.drawable.icon_new_close);
        btnBack.getDrawable().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        clLeftAction.setVisibility(View.GONE);
    }

    public void disableCloseButton() {
        btnBack.setImageResource(R.drawable.icon_back);
        btnBack.getDrawable().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        clLeftAction.setVisibility(View.GONE);
    }

    public void setSubTitle(String strSubTitle) {
        setSubTitle(strSubTitle, true);
    }

    /**
     * The subtitle label becomes visible on every call. Uppercasing uses the default locale, so
     * "Math" becomes "MATH" unless toUpperCase is false.
     */
    public void setSubTitle(String strSubTitle , boolean toUpperCase) {
        lblSubTitle.setVisibility(View.VISIBLE);
        String subTitle = toUpperCase ? strSubTitle.toUpperCase() : strSubTitle;
        lblSubTitle.setText(subTitle);
    }

    /**
     * marginTop is in dp and is converted to pixels. The cast requires the title's parent in the
     * layout to be a ConstraintLayout.
     */
    public void setTitleTopMargin(int marginTop) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) lblTitle.getLayoutParams();
        lp.topMargin = MetricsHelper.dpToPx(marginTop);
        lblTitle.setLayoutParams(lp);
    }

    // MARK: Listener
    public void setListener(KRNavigationHeaderViewListener listener) {
        // Setting any listener, even null, reveals the back button; with null, taps are ignored.
        this.listener = listener;
        btnBack.setVisibility(View.VISIBLE);
    }
    public void setActionListener(KRNavigationHeaderViewActionListener actionListener) {
        this.actionListener = actionListener;
        clAction.setVisibility(View.VISIBLE);
        btnAction.setVisibility(View.VISIBLE);
    }
    /**
     * The left action takes the back button's slot, so the back button is hidden.
     */
    public void setLeftActionListener(KRNavigationHeaderViewLeftActionListener listener) {
        this.actionLeftListener = listener;
        clLeftAction.setVisibility(View.VISIBLE);
        btnLeftAction.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);
    }
    /**
     * visiblity takes a View constant (VISIBLE, INVISIBLE or GONE) and affects only the container,
     * not the stored listener.
     */
    public void setActionButtonVisible(int visiblity) {
        clAction.setVisibility(visiblity);
    }
    /**
     * Also hides the back button, whatever visibility is passed.
     */
    public void setLeftActionButtonVisible(int visiblity) {
        clLeftAction.setVisibility(visiblity);
        btnBack.setVisibility(View.GONE);

    }
    /**
     * Disabling blocks clicks on both the icon and the label and tints them the disabled color.
     * Enabling restores white. The icon branch needs btnAction to already hold a drawable.
     */
    public void setActionButtonEnabled(boolean enabled) {
        btnAction.setEnabled(enabled);
        lblAction.setEnabled(enabled);
        if (enabled) {
            this.btnAction.getDrawable().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            this.lblAction.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
        } else {
            this.btnAction.getDrawable().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.krDisabled), PorterDuff.Mode.SRC_ATOP);
            this.lblAction.setTextColor(ContextCompat.getColor(this.getContext(), R.color.krDisabled));
        }
    }
    public void setLeftActionButtonEnabled(boolean enabled) {
        btnLeftAction.setEnabled(enabled);
        lblLeftAction.setEnabled(enabled);
        if (enabled) {
            this.btnLeftAction.getDrawable().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            this.lblLeftAction.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
        } else {
            this.btnLeftAction.getDrawable().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.krDisabled), PorterDuff.Mode.SRC_ATOP);
            this.lblLeftAction.setTextColor(ContextCompat.getColor(this.getContext(), R.color.krDisabled));
        }
    }
    /**
     * Text mode and image mode are mutually exclusive: this hides the icon, setActionButtonImage
     * hides the label, and the last call wins.
     */
    public void setActionText(int resId) {
        btnAction.setVisibility(View.GONE);
        lblAction.setVisibility(View.VISIBLE);
        lblAction.setText(resId);
    }
    public void setLeftActionText(int resId) {
        btnLeftAction.setVisibility(View.GONE);
        lblLeftAction.setVisibility(View.VISIBLE);
        lblLeftAction.setText(resId);
        btnBack.setVisibility(View.GONE);
    }

    /**
     * Shows the icon in place of the label and tints it white through the custom image view.
     */
    public void setActionButtonImage(int resId) {
        btnAction.setVisibility(View.VISIBLE);
        lblAction.setVisibility(View.GONE);
        btnAction.setImageResource(resId);
        btnAction.setImgColor(ContextCompat.getColor(this.getContext(), R.color.colorWhite));
    }

    /**
     * padding is in dp and is applied equally to all four sides of the action icon.
     */
    public void setButtonActionPadding(int padding) {
        final int convertedPadding = MetricsHelper.dpToPx(padding);
        btnAction.setPadding(convertedPadding, convertedPadding, convertedPadding, convertedPadding);
    }

    public void setLeftActionButtonImage(int resId) {
        btnLeftAction.setVisibility(View.VISIBLE);
        lblLeftAction.setVisibility(View.GONE);
        btnLeftAction.setImageResource(resId);
        btnLeftAction.getDrawable().setColorFilter(ContextCompat.getColor(this.getContext(), R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        btnBack.setVisibility(View.GONE);

    }

    public KRNavigationHeaderViewListener getListener() {
        return listener;
    }

    /**
     * Entry point for call banners. Banners show only when the client reports an active call and
     * has a user; otherwise both are hidden and the status bar returns to transparent.
     */
    public void updateCallHeader() {
        if (KRClient.getInstance().hasActiveCall() && KRClient.getInstance().getUser() != null) {
            showCallHeader();
        } else {
            hideActiveCallHeader();
            hideJoinCallHeader();
        }
    }

    /**
     * Chooses between a banner to return to the call the user is in and a banner offering to join
     * existing calls.
     */
    private void showCallHeader() {
        if (KRClient.getInstance().getCurrentActiveCall() != null) {
            // we are active
            hideJoinCallHeader();
            // Runs after the hide above because each hide resets the status bar to transparent;
            // the reverse order would leave a visible banner under a transparent bar.
            showActiveCallHeader();

        } else {
            // not in a call: offer to join one
            hideActiveCallHeader();
            showJoinCallHeader();
        }
    }


    /**
     * The context must be an Activity. The translucent flag is cleared and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added because setStatusBarColor only takes effect when
     * the window draws the bar background itself.
     */
    private void changeStatusBarColor(int colorId) {

        Window window = ((Activity) getContext()).getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        // finally change the color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getContext(), colorId));
    }

    /**
     * With more than one active call, the banner shows the count and a manage-calls link. With
     * exactly one call, it shows that call's title and a join label. Both paths lead to the same
     * call-management routing.
     */
    public void showJoinCallHeader() {
        changeStatusBarColor(R.color.default_weekend_day_text_color);
        clCall.setVisibility(VISIBLE);

        int activeCallCount = KRClient.getInstance().getAllActiveCalls().size();
        KRClient.getInstance().getAllScheduledCalls().size();

        if (KRClient.getInstance().getAllActiveCalls().size() > 1) {
            txtManageCalls.setText(R.string.jitsi_header_manage_calls);

            // For example, three active calls format the string resource with 3.
            txtCallText.setText(getContext().getString(R.string.jitsi_header_active_conferences, activeCallCount));
            btnAcceptCall.setOnClickListener(view -> openManageCallsActivity());
            txtManageCalls.setOnClickListener(view -> openManageCallsActivity());
        } else {
            if(activeCallCount == 1){
                KRCall krCall = KRClient.getInstance().getAllActiveCalls().get(0);
                txtCallText.setText(krCall.getTitle());
                txtManageCalls.setText(R.string.lbl_join_the_call);
                btnAcceptCall.setVisibility(View.VISIBLE);
                btnAcceptCall.setOnClickListener(view -> openManageCallsActivity());
            }
        }
    }

    /**
     * Routes by the screen the application last recorded. On the home activity or one of its tab
     * fragments, it asks HomeActivity to select its calls section. On the manage-calls activity it
     * does nothing, to avoid stacking a duplicate. Anywhere else it starts KRManageCallsActivity.
     */
    private void openManageCallsActivity() {
        ActivityScreen lastScreen = KRApplication.getInstance().lastActivityScreen;
        if (lastScreen instanceof HomeActivity) {
            KRApplication.getInstance().getHomeActivity().selectCallsManually();
        } else if (lastScreen instanceof KlassFragment || lastScreen instanceof KRChatMenuFragment ||
                lastScreen instanceof KRSettingFragment || lastScreen instanceof KRManageCallsFragment) {
            KRApplication.getInstance().getHomeActivity().selectCallsManually();
        } else if (lastScreen instanceof KRManageCallsActivity) {
            // already on the manage calls screen
        } else {
            Intent i = new Intent(getContext(), KRManageCallsActivity.class);
            getContext().startActivity(i);
        }
    }

    /**
     * Public entry point that hides the join banner itself before coloring the status bar and
     * showing the return-to-conference row.
     */
    public void showActiveCallHeader() {
        hideJoinCallHeader();
        changeStatusBarColor(R.color.default_weekend_day_text_color);
        clActiveCall.setVisibility(VISIBLE);
        txtActiveCallText.setText(getContext().getString(R.string.jitsi_header_return_conf));
        clActiveCall.setOnClickListener(view -> {
            Intent i = new Intent(getContext(), KRConferenceActivity.class);
            // The current active call is read when the row is tapped, not when the banner was
            // shown.
            i.putExtra("callID", KRClient.getInstance().getCurrentActiveCall().getId());
            i.putExtra("isOngoingCall", true);
            getContext().startActivity(i);
        });
    }

    /**
     * Both hide methods reset the status bar to transparent, so any show method must run after
     * them.
     */
    private void hideActiveCallHeader() {
        changeStatusBarColor(R.color.transparent);
        clActiveCall.setVisibility(GONE);
    }

    private void hideJoinCallHeader() {
        changeStatusBarColor(R.color.transparent);
        clCall.setVisibility(GONE);
    }

    /**
     * The banner is made visible with the status text first, then the switch decides. Connected,
     * connecting and disconnecting hide it; disconnected shows it red and reconnecting shows it
     * orange.
     */
    public void updateServerStatus(KRServerStatus serverStatus) {
        clServerError.setVisibility(VISIBLE);
        txtServerError.setText(serverStatus.toString());

        switch (serverStatus) {
            case connected: {
                clServerError.setVisibility(GONE);
                break;
            }
            case connecting: {
                clServerError.setVisibility(GONE);
                break;
            }
            case disconnecting: {
                clServerError.setVisibility(GONE);
                break;
            }
            case disconnected: {
                clServerError.setVisibility(VISIBLE);
                clServerError.setBackgroundColor(getResources().getColor(R.color.krRed));
                txtServerError.setText(serverStatus.toString());
                break;
            }
            case reconnecting: {
                clServerError.setVisibility(VISIBLE);
                clServerError.setBackgroundColor(getResources().getColor(R.color.krOrange));
                txtServerError.setText(serverStatus.toString());
                break;
            }
        }

    }

    /**
     * color is a color resource id resolved through the context's resources.
     */
    public void setSubTitleTextColor(int color) {
        lblSubTitle.setTextColor(getContext().getResources().getColor(color));
    }

    public void setStatusBarVisibility(boolean isVisible) {
        statusBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public KRTopTabView getTopTabView() {
        return this.nvTopTabView;
    }

    /**
     * Holds at most one custom view, replacing any view added earlier.
     */
    public void addLeftActionView(View view) {
        flNVLeftView.removeAllViews();
        flNVLeftView.addView(view);
        flNVLeftView.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the container; the child view stays attached until the next addLeftActionView
     * removes it.
     */
    public void clearLeftActionView() {
        flNVLeftView.setVisibility(View.GONE);
    }

    /**
     * Restyles the header for the tablet chat menu: a flat arc, a white background, an untinted
     * action icon, no status bar and grey top tabs.
     */
    public void initChatMenuTabletNavigation() {
        arcViewContainer.setArcHeightDp(0);
        rlContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        btnAction.clearColorFilter();

        statusBar.setVisibility(View.GONE);
        // A max height of zero keeps the mini player collapsed even if initPlayerView later sets
        // it visible.
        clMiniPlayer.setMaxHeight(0);
        nvTopTabView.setTabBackground(ContextCompat.getColor(getContext(), R.color.krGreyLight));
        nvTopTabView.setDeSelectedColor(ContextCompat.getColor(getContext(), R.color.krGrey));
        nvTopTabView.useDefaultGradientColors(true);
    }

    /**
     * When visible, it registers the song and play-state observers and shows the player. When
     * hidden, it only hides the player and leaves the observers registered. The click handlers are
     * reattached on every call, replacing the previous ones.
     */
    public void initPlayerView(Boolean visible) {
        SongPlayerViewModel playerViewModel = KlassroomManager.getInstance().musicManager.getSongPlayerViewModel();

        if (visible) {
            playerViewModel.getPlayerData().observe((LifecycleOwner) getContext(), playerDataObserver);
            playerViewModel.isPlayData().observe((LifecycleOwner) getContext(), isPlayObserver);
            clMiniPlayer.setVisibility(VISIBLE);
        } else {
            clMiniPlayer.setVisibility(GONE);
        }
        imgbPlayPause.setImgColor(ContextCompat.getColor(getContext(), R.color.white));

        imgbPlayPause.setOnClickListener(v -> {
            // Toggles play and pause; the icon then updates through isPlayObserver rather than
            // here.
            KlassroomManager.getInstance().musicManager.toggle();
        });

        imgbPlayerClose.setOnClickListener(v -> {
            KlassroomManager.getInstance().musicManager.stop();
        });

        clMiniPlayer.setOnClickListener(v -> {
            KRBottomDialogMusicFragment dialogMusicFragment = new KRBottomDialogMusicFragment();
            // Opens the playlist as a bottom dialog; the context must be a BaseActivity for its
            // fragment manager.
            dialogMusicFragment.show(((BaseActivity) getContext()).getSupportFragmentManager(), "musicPlayList");
        });
    }
}
