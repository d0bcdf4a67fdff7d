/*
 * Lists the classes the user can pick from and routes the pick by the selection type passed in:
 * either creating a class book or opening the teacher subscription plans. newInstance packs the
 * navigation name, type, optional page and force flag into arguments. onCreateView runs initUI,
 * initVariable and updateUI in that order, because updateUI reads the views and the type set up by
 * the first two. updateUI configures the header for the type, picks a list layout for phone or
 * larger screens and reloads the adapter. For book creation, createBook records a user action,
 * then either offers a choice when force is set and the class already has active books, or
 * directly requests a new book and pushes the generating-book screen.
 */
package co.velvovex.klassroom.fragment.klassbook.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRSelectKlassActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditingActivity;
import co.velvovex.klassroom.activity.subscriptions.teacher.KRTeacherSubPlanActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.KRSelectKlassAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRUserAction;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRSelectKlassFragment extends BaseFragment {

    private RecyclerView                    lstClass;

    private KRSelectKlassAdapter            adpClass;
    private VerticalMenuLayoutManager verticalMenuLayoutManager;

    private String                          navigationName;
    /**
     * Optional; forwarded to the generating-book screen and null when newInstance received no
     * page.
     */
    private String                          page = null;
    /**
     * Read from the arguments in updateUI, not in initVariable. When it is true and the class
     * already has active books, createBook asks the user first and passes true to the generate
     * call.
     */
    private boolean                         force = false;

    /**
     * Default that stays in effect when there are no arguments to parse.
     */
    private KRSelectKlassActivity.SelectKlassType   selectType = KRSelectKlassActivity.SelectKlassType.klassbook_create_process;

    public KRSelectKlassFragment(){
    }

    /**
     * Overload without a page; the "page" key is then never written, so initVariable reads null.
     */
    public static KRSelectKlassFragment newInstance(String navigationName, KRSelectKlassActivity.SelectKlassType type, boolean force){
        return newInstance(navigationName, type, null, force);
    }

    public static KRSelectKlassFragment newInstance(String navigationName, KRSelectKlassActivity.SelectKlassType type, String page, boolean force){

        Bundle b = new Bundle();
        b.putString("navigationName", navigationName);
        // Stored as text and parsed back with valueOf in initVariable, so this text must equal a
        // constant's name. A null type throws here.
        b.putString("selectType", type.toString());
        if (page != null){
            b.putString("page", page);
        }
        b.putBoolean("force", force);

        KRSelectKlassFragment instance = new KRSelectKlassFragment();
        instance.setArguments(b);

        return instance;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.activity_select_class, null);

        // The order matters: initUI binds the header and list, initVariable sets selectType, and
        // updateUI then relies on both.
        initUI(view);
        initVariable(view);
        updateUI(view);

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void initVariable(View view){
        if (getArguments() != null){
            navigationName = getArguments().getString("navigationName");
            page = getArguments().getString("page");
            // valueOf throws if the stored text matches no constant.
            selectType = KRSelectKlassActivity.SelectKlassType.valueOf(
                    getArguments().getString("selectType")
            );
        }
    }

    private void initUI(View view){

        navigationHeaderView = view.findViewById(R.id.navigationHeaderView);

        lstClass = view.findViewById(R.id.lst_classlist_class);
    }

    /**
     * Sets up the header by selection type, the list adapter and layout, and the item-click
     * routing, then loads the list.
     */
    public void updateUI(View view){

        force = getArguments().getBoolean("force", false);

        navigationHeaderView.lblTitle.setText(R.string.str_title_select_class);
        // klassbook_create_process only sets a subtitle. subscription_process also adds a skip
        // action that opens the plans without a class. Any other type leaves the subtitle and
        // action unset.
        switch (selectType) {
            case klassbook_create_process :{
                navigationHeaderView.setSubTitle(getString(R.string.lbl_kb_choose_class), false);
            }
            break;
            case subscription_process :{

                navigationHeaderView.setSubTitle(getString(R.string.str_settings_choose_klass), false);
                navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
                    @Override
                    public void onAction() {
                        openTeacherSubscriptionScreen(null);
                    }
                });
                navigationHeaderView.setActionText(R.string.btn_skip);

            }
            break;
        }
        // Back finishes the hosting activity with a reverse slide instead of popping the fragment
        // back stack.
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });

        adpClass = new KRSelectKlassAdapter(getContext(), lstClass, selectType);
        lstClass.setAdapter(adpClass);

        // Phones get a vertical list. Other screens get a wrapping row flexbox that centres each
        // line and stretches items on the cross axis, so classes flow into rows.
        if (ScreenConfig.isPhone(getContext())){
            verticalMenuLayoutManager = new VerticalMenuLayoutManager(getContext());
            lstClass.setLayoutManager(verticalMenuLayoutManager);
        } else {
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
            layoutManager.setFlexWrap(FlexWrap.WRAP);
            layoutManager.setFlexDirection(FlexDirection.ROW);

            layoutManager.setAlignItems(AlignItems.STRETCH);
            layoutManager.setJustifyContent(JustifyContent.CENTER);
            lstClass.setLayoutManager(layoutManager);
        }

        // Sends a tapped class to book creation or to the plans for that class, by selectType.
        adpClass.setItemClickListener(new KRSelectKlassAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(KRKlass klass) {
                switch (selectType){

                    case klassbook_create_process :{
                        createBook(klass);
                    }
                    break;
                    case subscription_process :
                        openTeacherSubscriptionScreen(klass);
                        break;
                }
            }
        });
        adpClass.reload();
    }

    /**
     * Pushes the template picker for the class under the back stack name "select_type", with slide
     * animations for both push and pop.
     */
    private void openTypeSelect(KRKlass klass){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_leave, R.anim.slide_left_enter, R.anim.slide_right_leave);
        transaction.replace(R.id.lay_createchat_container, KRSelectBookTypeFragment.newInstance(klass.getId(), navigationName));
        transaction.addToBackStack("select_type");
        transaction.commit();
    }

    /**
     * Same as openTypeSelect, but pushes the cover picker under "select_cover".
     */
    private void openCoverSelect(KRKlass klass){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_leave, R.anim.slide_left_enter, R.anim.slide_right_leave);
        transaction.replace(R.id.lay_createchat_container, KRSelectBookCoverFragment.newInstance(klass.getId(), navigationName));
        transaction.addToBackStack("select_cover");
        transaction.commit();
    }

    /**
     * The class id extra is added only when a class was picked, so the header's skip action sends
     * none. The source is always "settings_offer".
     */
    private void openTeacherSubscriptionScreen(KRKlass klass) {
        Intent subscriptionIntent = new Intent(getContext(), KRTeacherSubPlanActivity.class);
        if (klass != null){
            subscriptionIntent.putExtra("klassID", klass.getId());
        }
        subscriptionIntent.putExtra("source", "settings_offer");
        subscriptionIntent.putExtra("navigation", navigationName);
        startActivity(subscriptionIntent);
        getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
    }

    /**
     * Records the close_kb_discover action for this class with a handler that ignores the result,
     * then looks for existing books.
     */
    private void createBook(KRKlass klass){
        KRClient.getInstance().addAction(
                new String[]{KRUserAction.close_kb_discover.name(), klass.getId()},
                0,
                new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                    }
                }
        );

        // Keeps active books whose class id matches case-insensitively. An empty result, or force
        // being false, goes straight to generation in the else branch.
        ArrayList<KRBook> activeList = KRBookManager.getInstance().getActiveBooksList();
        ArrayList<KRBook> filteredList = new ArrayList<>();

        for (KRBook book : activeList){
            if (book.getKlassID().equalsIgnoreCase(klass.getId())){

                filteredList.add(book);
            }
        }

        // Both conditions are needed to prompt: force must be set and the class must already have
        // at least one active book.
        if (force && filteredList.size() > 0){

            // Most recently updated book first
            Collections.sort(filteredList, new Comparator<KRBook>() {
                @Override
                public int compare(KRBook o1, KRBook o2) {

                    // The arguments are swapped to get descending order. With update values 5 and
                    // 9, comparing o2 = 9 to o1 = 5 is positive, so 9 sorts first.
                    return o2.getLastUpdated().compareTo(o1.getLastUpdated());
                }
            });

            // After sorting, index 0 is the newest book, and it is the one the "go to" option
            // opens.
            KRBook latestBook = filteredList.get(0);

            // Three options in fixed order. The dialog maps the tapped row index back into this
            // list, so the adapter rows and this list must stay aligned.
            ArrayList<DialogOptionsItem> options = new ArrayList<>();
            options.add(
                    new DialogOptionsItem(getString(R.string.create_new_klassbook), new DialogOptionsItem.OnClickListener() {
                        @Override
                        public void onClick() {
                            ProgressDlg.showProcess(getActivity(), getString(R.string.str_kb_book_preparing));
                            // On this path force is true, so the generate call receives true,
                            // unlike the direct path below, which passes false.
                            KRBook.generateKlassbook(klass.getId(), force, new KRApiHandler<KRBook>() {
                                @Override
                                public void onSuccess(KRBook object) {
                                    if (getActivity() == null) return;

                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_leave, R.anim.slide_left_enter, R.anim.slide_right_leave);
                                    // The page is forwarded so the generating screen receives it,
                                    // unlike the template picker's call, which omits it.
                                    transaction.replace(R.id.lay_createchat_container, KRGeneratingBookFragment.newInstance(object.getBookID(), navigationName, page));
                                    transaction.addToBackStack("generating_book");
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
                    })
            );
            options.add(new DialogOptionsItem(getString(R.string.go_to_klasbook), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    // Opens the editor on the most recently updated book, then finishes this
                    // activity so it leaves the task's back stack.
                    Intent intent = new Intent(getContext(), KRBookEditingActivity.class);
                    intent.putExtra("bookID", latestBook.getBookID());
                    getContext().startActivity(intent);
                    ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    getActivity().finish();
                }
            }));
            // Cancel does nothing itself; picking any row of an adapter list closes the dialog
            // anyway.
            options.add(
                    new DialogOptionsItem(getString(R.string.cancel), new DialogOptionsItem.OnClickListener() {
                        @Override
                        public void onClick() {

                        }
                    })
            );

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.already_created_klassbook);
            builder.setAdapter(
                    new DialogOptionsAdaper(getContext(), options),
                    (dialog, which) -> {
                        DialogOptionsItem item = options.get(which);
                        if (item.clickListener != null){
                            item.clickListener.onClick();
                        }
                    });
            builder.show();

        } else {
            // Reached when force is false or the class has no active books; generation starts
            // immediately with false.
            ProgressDlg.showProcess(getActivity(), getString(R.string.str_kb_book_preparing));
            KRBook.generateKlassbook(klass.getId(), false, new KRApiHandler<KRBook>() {
                @Override
                public void onSuccess(KRBook object) {
                    // The response can arrive after the fragment is detached, so a null activity
                    // stops any transaction.
                    if (getActivity() == null) return;

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_leave, R.anim.slide_left_enter, R.anim.slide_right_leave);
                    transaction.replace(R.id.lay_createchat_container, KRGeneratingBookFragment.newInstance(object.getBookID(), navigationName, page));
                    transaction.addToBackStack("generating_book");
                    // Allows the commit even if state was saved during the request, at the cost of
                    // this transaction not being restored.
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

}
