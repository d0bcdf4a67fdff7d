/*
 * Builds the help screen reached from settings, where each of four menu rows opens a different
 * destination. The navigation header belongs to the host activity: this screen retitles it and
 * gives it a back handler that pops this flow by its navigation name. Setup runs only when
 * arguments are present, in this order: read the arguments, bind the views and the header, then
 * attach click handlers and choose which rows are visible. The buy row and the support row both
 * depend on counts read from the KRClient singleton's cached klasses and the user's subscriptions.
 */
package co.velvovex.klassroom.fragment.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRSelectKlassActivity;
import co.velvovex.klassroom.activity.subscriptions.KRSubscriptionPlanActivity;
import co.velvovex.klassroom.activity.subscriptions.teacher.KRTeacherSubPlanActivity;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.settings.KRSettingMenuView;

import java.util.ArrayList;

public class KRContactUsFragment extends BaseFragment implements KREventListener {
    private KRSettingMenuView smvQuestion, smvBug, smvBuy;
    private KRSettingMenuView smvSupportService;
    private FrameLayout flSupDevider;

    /**
     * Bundle key under which newInstance stores the navigation name that initVariable reads back.
     */
    private static final String NAVIGATION_NAME = "navigation_name";
    private String navigationName;

    /**
     * Passes the name through arguments, not a constructor, so a fragment rebuilt by the fragment
     * manager still gets it.
     */
    public static KRContactUsFragment newInstance(String navigationName) {
        Bundle args = new Bundle();
        args.putString(NAVIGATION_NAME, navigationName);
        KRContactUsFragment fragment = new KRContactUsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView;

        // Inflated with no parent, so nothing is attached here; the fragment manager attaches the
        // returned view.
        rootView = inflater.inflate(R.layout.activity_help, null);

        initVariable(rootView);

        return rootView;
    }

    public void initVariable(View rootView) {
        Bundle args = getArguments();

        // Without arguments no views are bound and no handlers are set, so the inflated layout
        // stays inert.
        if (args != null) {
            navigationName = args.getString(NAVIGATION_NAME);

            _initAfter(rootView);
        }
    }

    public void _initAfter(View rootView) {
        initUI(rootView);
        updateUI();
    }

    private void initUI(View rootView) {
        // The header is found in the host activity, not in this layout, so other screens that
        // configure it share its state with this one.
        navigationHeaderView = getActivity().findViewById(R.id.navigationHeaderView);

        smvBug = (KRSettingMenuView) rootView.findViewById(R.id.smvBug);
        smvBuy = (KRSettingMenuView) rootView.findViewById(R.id.smvBuy);

        smvSupportService = (KRSettingMenuView) rootView.findViewById(R.id.smvSupportService);
        flSupDevider = (FrameLayout) rootView.findViewById(R.id.flSupDevider);
        smvQuestion = (KRSettingMenuView) rootView.findViewById(R.id.smvQuestion);

        navigationHeaderView.lblTitle.setText(getString(R.string.help_title));
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Goes back by popping the whole flow registered under navigationName rather than
                // a single fragment.
                NavigationContoller.getInstance().pop(navigationName, (BaseActivity) getActivity());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guarded because navigationHeaderView is assigned in initUI, which runs only when
        // arguments were present.
        if (navigationHeaderView != null) {
            navigationHeaderView.disableCloseButton();
        }
    }

    private void updateUI() {
        smvQuestion.setOnClickListener(v -> {
            // Tries an external viewer first; if startActivity throws, for example when no app
            // handles the link, the same link opens inside WebViewActivity with the help title.
            try {
                Intent uriIntent = new Intent(Intent.ACTION_VIEW);
                uriIntent.setData(Uri.parse(getString(R.string.help_zendesk_link)));
                startActivity(uriIntent);
            } catch (Exception e) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("api_url", getString(R.string.help_zendesk_link));
                intent.putExtra("title", getString(R.string.help_title));
                startActivity(intent);
            }
        });

        // Opens the bug-report form in the chat container under the tag help_bug and passes on the
        // same navigation name, so that form can dismiss this flow after sending.
        smvBug.setOnClickListener(v ->
                replaceFragmentWithAnimationPopUp(KRHelpBugFragment.newInstance(navigationName), true, R.id.lay_createchat_container, "help_bug"));

        smvBuy.setOnClickListener(v -> {
            // The count is taken at click time. Example: one open klass the user teaches gives 1,
            // so klass selection opens; none gives 0, so the teacher plan screen opens directly.
            if (getActiveKlasses() > 0) {
                openClassWithSkipOrDialog(true);
            } else {
                openTeacherSubscriptionScreen();
            }
        });

        smvSupportService.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), KRSubscriptionPlanActivity.class);
            // source, navigation and navigation_root identify this screen to the opened activity;
            // openKlassSelect and openTeacherSubscriptionScreen send the same three values.
            intent.putExtra("source", "settings_offer");
            intent.putExtra("navigation", "contuct_us");
            intent.putExtra("navigation_root", "contuct_us");
            startActivity(intent);
            // Called right after startActivity so the slide-up applies to this launch while the
            // current screen stays still.
            getActivity().overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        });

        // The support offer row and its divider show only when the user has no unexpired
        // subscription of their own. This is decided once per view creation, not again on resume.
        if (getActiveSubscriptionsCount() == 0) {
            smvSupportService.setVisibility(View.VISIBLE);
            flSupDevider.setVisibility(View.VISIBLE);
        }else{
            smvSupportService.setVisibility(View.GONE);
            flSupDevider.setVisibility(View.GONE);
        }

    }

    private void openClassWithSkipOrDialog(boolean skipDialog) {
        if (skipDialog) {
            openKlassSelect();
        } else {
            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(getContext().getText(R.string.str_settings_future_klass), false, (v) -> {
                openTeacherSubscriptionScreen();
            }));
            buttons.add(new DialogButton(getContext().getText(R.string.str_settings_select_klass), false, (v) -> {
                openKlassSelect();
            }));
            buttons.add(new DialogButton(getContext().getText(R.string.cancel), true, null));

            new CustomAlertDialog.Builder(getContext()).setTitle(R.string.app_name).setDescription(R.string.str_settings_select_klass_or_not).setButtonsVertical(buttons).setCancelable(true).show();
        }
    }

    /**
     * Counts klasses in the client cache that are not closed and in which the current member is a
     * teacher or owner. Example: three klasses, one closed and one where the user is only a
     * student, give 1.
     */
    private int getActiveKlasses() {
        int count = 0;
        for (KRKlass klass : KRClient.getInstance().getKlasses().values()) {
            if (!klass.isClosed()) {
                if (klass.getMember().isTeacher() || klass.getMember().isOwner()) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Counts subscriptions whose user id matches the current user's id, ignoring case, and that
     * are not expired. Entries with a null user id are skipped before the comparison.
     */
    private int getActiveSubscriptionsCount() {
        int count = 0;
        for (KRSubscription sub : KRClient.getInstance().getUser().getSubscriptions().values()) {
            if (sub.getUserID() != null && sub.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId()) && !sub.isExpired()) {
                count++;
            }
        }
        return count;
    }

    public void openKlassSelect() {
        Intent intent = new Intent(getContext(), KRSelectKlassActivity.class);
        intent.putExtra("source", "settings_offer");
        // The select type is sent as the text of the subscription_process enum constant.
        intent.putExtra("selectType", KRSelectKlassActivity.SelectKlassType.subscription_process.toString());
        intent.putExtra("navigation", "contuct_us");
        intent.putExtra("navigation_root", "contuct_us");
        startActivity(intent);
        // Applied directly after startActivity so the slide transition belongs to this launch.
        getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    private void openTeacherSubscriptionScreen() {
        Intent intent = new Intent(getContext(), KRTeacherSubPlanActivity.class);
        intent.putExtra("source", "settings_offer");
        intent.putExtra("navigation", "contuct_us");
        intent.putExtra("navigation_root", "contuct_us");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }
}
