/*
 * Lets the user pick a template for a new class book and, for a non-blank choice, asks the server
 * to generate one. newInstance stores the class id and navigation name as arguments. onCreateView
 * binds views in initUI, then initVariable resolves the class from the client's cache or, when it
 * is not cached, fetches the class list and resolves it in the callback before calling updateUI.
 * updateUI wires the header, the start button and the strategy views, with the album option
 * hidden. Tapping a strategy stores it, checkValid enables the start button once any strategy is
 * set, and createBook then runs the generation request and pushes the generating-book screen.
 */
package co.velvovex.klassroom.fragment.klassbook.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.KRBookStrategyView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

public class KRSelectBookTypeFragment extends BaseFragment {

    private KRBookStrategyView            bsvTimeline;
    private KRBookStrategyView            bsvAlbum;
    private KRBookStrategyView            bsvBlank;
    private Button                        btnStart;
    private String                        navigationName;

    /**
     * Choices the user can tap; these are the only values stored in selectedStrategy.
     */
    private enum Strategy{
        BY_GALLERY,
        BY_MONTH,
        BLANK
    }

    /**
     * Null means nothing has been chosen yet, which keeps the start button disabled in checkValid.
     */
    private Strategy selectedStrategy = null;

    /**
     * Set in initVariable; updateUI formats its name and createBook reads its id, so both must run
     * only after it is non-null.
     */
    private KRKlass klass = null;

    /**
     * The argument keys "klassID" and "navigationName" must match the keys read back in
     * initVariable.
     */
    public static KRSelectBookTypeFragment newInstance(String id, String navigationName){
        Bundle b = new Bundle();
        b.putString("klassID", id);
        b.putString("navigationName", navigationName);
        KRSelectBookTypeFragment instance = new KRSelectBookTypeFragment();
        instance.setArguments(b);
        return instance;
    }

    public KRSelectBookTypeFragment(){    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_create_book_type, null);
        initUI(view);
        initVariable(view);

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Looks the class up by id in the client's in-memory map. When it is missing, the class list
     * is requested and the lookup is retried in onSuccess, so updateUI then runs asynchronously.
     * Without arguments updateUI is never called, and the header and start button stay unwired.
     */
    public void initVariable(View view){
        if (getArguments() != null){
            navigationName = getArguments().getString("navigationName");

            String klassID = getArguments().getString("klassID");
            klass = KRClient.getInstance().getKlasses().get(klassID);

            if (klass == null){
                KRClient.getInstance().getKlasses(new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        klass = KRClient.getInstance().getKlasses().get(klassID);
                        updateUI(view);
                    }
                });
            } else {
                updateUI(view);
            }
        }
    }

    /**
     * Only looks up views; listeners are attached later in updateUI, once the class is known.
     */
    public void initUI(View view){
        navigationHeaderView = view.findViewById(R.id.navigationHeaderView);

        bsvTimeline = view.findViewById(R.id.bsvTimeline);
        bsvAlbum = view.findViewById(R.id.bsvAlbum);
        bsvBlank = view.findViewById(R.id.bsvBlank);

        btnStart = view.findViewById(R.id.btnStart);
    }

    private void updateUI(View view){

        navigationHeaderView.lblTitle.setText(R.string.lbl_kb_choose_template);
        navigationHeaderView.setSubTitle(
                getString(R.string.str_label_for_val, klass.getName())
                , false
        );

        // Fewer than two back stack entries means there is no earlier step in this flow to return
        // to, so a close button is shown. onBack uses the same boundary to either pop one step or
        // dismiss the whole flow by navigationName.
        if (getParentFragmentManager().getBackStackEntryCount() < 2){

            navigationHeaderView.enableCloseButton();
        }
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {

                if (getParentFragmentManager().getBackStackEntryCount() > 1){
                    getParentFragmentManager().popBackStack();
                } else {
                    NavigationContoller.getInstance().dismiss(navigationName, (BaseActivity) getActivity());
                }
            }
        });
        btnStart.setOnClickListener(v -> createBook());
        // With the album view gone, only the timeline and blank options can be tapped.
        bsvAlbum.setVisibility(View.GONE);
        initSelectables();
        // Runs once here so the button starts dimmed and disabled, because selectedStrategy is
        // still null at this point.
        checkValid();
    }

    /**
     * A request is made only for a non-blank strategy; for BLANK the tap does nothing. The
     * generate call receives the class id and false, and it does not receive the chosen strategy.
     */
    private void createBook(){

        if (selectedStrategy != Strategy.BLANK){

            ProgressDlg.showProcess(getContext(), "");
            KRBook.generateKlassbook(klass.getId(), false, new KRApiHandler<KRBook>() {
                @Override
                public void onSuccess(KRBook object) {
                    // The response can arrive after the fragment is detached; returning early
                    // avoids using a null activity.
                    if (getActivity() == null) return;
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_leave, R.anim.slide_left_enter, R.anim.slide_right_leave);
                    transaction.replace(R.id.lay_createchat_container, KRGeneratingBookFragment.newInstance(object.getBookID(), navigationName));
                    transaction.addToBackStack("generating_book");
                    // Allows the commit even if state was saved while the request was in flight,
                    // at the cost of this transaction not being restored.
                    transaction.commitAllowingStateLoss();

                    ProgressDlg.closeprocess(getContext());
                }

                @Override
                public void onError(KRException e) {
                    if (getActivity() == null) return;
                    ProgressDlg.closeprocess(getContext());
                    MessageDialog.showErrorAlert(getContext(), e);
                }
            });
        }
    }

    private void initSelectables(){
        bsvBlank.initStrategy(
                getString(R.string.lbl_kb_blank_strategy),
                getString(R.string.lbl_kb_blank_strategy_dec),
                R.drawable.ic_plus,
                false
        );
        bsvAlbum.initStrategy(
                getString(R.string.lbl_kb_album_strategy),
                getString(R.string.lbl_kb_album_strategy_desc),
                R.drawable.ic_menu_albums,
                false
        );
        bsvTimeline.initStrategy(
                getString(R.string.lbl_kb_timeline_strategy),
                getString(R.string.lbl_kb_timeline_strategy_desc),
                R.drawable.ic_posts,
                false
        );
        // Each listener stores its own strategy and selects only its own view, so exactly one of
        // the three views is marked selected.
        bsvBlank.setOnClickListener(view -> {
            selectedStrategy = Strategy.BLANK;
            bsvBlank.setSelected(true);
            bsvAlbum.setSelected(false);
            bsvTimeline.setSelected(false);

            checkValid();
        });
        bsvAlbum.setOnClickListener(view -> {
            selectedStrategy = Strategy.BY_GALLERY;
            bsvBlank.setSelected(false);
            bsvAlbum.setSelected(true);
            bsvTimeline.setSelected(false);

            checkValid();
        });
        bsvTimeline.setOnClickListener(view -> {
            selectedStrategy = Strategy.BY_MONTH;
            bsvBlank.setSelected(false);
            bsvAlbum.setSelected(false);
            bsvTimeline.setSelected(true);

            checkValid();
        });
    }

    /**
     * Alpha 0.3 and disabled while nothing is chosen; any choice restores full opacity and enables
     * the button.
     */
    private void checkValid(){
        if (selectedStrategy == null){
            btnStart.setAlpha(.3f);
            btnStart.setEnabled(false);
        } else {
            btnStart.setAlpha(1.f);
            btnStart.setEnabled(true);
        }
    }

}
