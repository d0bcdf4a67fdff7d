/*
 * Lists the user's classes as the first step of starting a chat, and pushes a member picker for
 * whichever class is tapped. onCreateView inflates the layout, then initVariable finds the views
 * and initUI wires them, so those two must run in that order. On a phone the list is a single
 * vertical column; otherwise it is a flexbox grid of wrapped, centred rows. When the picker
 * reports a created chat, a non-tablet device opens the chat session screen, while a tablet
 * instead broadcasts an app event that carries the chat.
 */
package co.velvovex.klassroom.fragment.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRSelectKlassActivity;
import co.velvovex.klassroom.activity.chat.KRChatSessionActivity;
import co.velvovex.klassroom.adapter.KRSelectKlassAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.HashMap;

/**
 * Root screen of the create-chat flow; its back button closes the host activity rather than
 * popping a fragment.
 */
public class KRChatSelectKlassFragment extends BaseFragment {
    private RecyclerView lstClass;
    private VerticalMenuLayoutManager verticalMenuLayoutManager;
    private KRSelectKlassAdapter adpClass;
    private String strKeyword;
    private OnCreateChatListener onCreateChatListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_select_class, null);
        // initUI dereferences navigationHeaderView and lstClass, so the views must be looked up
        // first.
        initVariable(rootView);
        initUI(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initVariable(View rootView) {
        // navigationHeaderView is not declared here, so it is a field inherited from BaseFragment.
        navigationHeaderView = (KRNavigationHeaderView) rootView.findViewById(R.id.navigationHeaderView);
        lstClass = (RecyclerView) rootView.findViewById(R.id.lst_classlist_class);
    }

    public void initUI(View rootView) {
        navigationHeaderView.lblTitle.setText(R.string.str_title_select_class);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {

            @Override
            public void onBack() {
                // Finishes the whole host activity, and plays the reverse of the forward slide so
                // the screen leaves to the right.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });
        // The adapter runs in chat_create_process mode and is given the RecyclerView as well as
        // the context.
        adpClass = new KRSelectKlassAdapter(getContext(), lstClass, KRSelectKlassActivity.SelectKlassType.chat_create_process);
        lstClass.setAdapter(adpClass);
        if (ScreenConfig.isPhone(getContext())){
            verticalMenuLayoutManager = new VerticalMenuLayoutManager(getContext());
            lstClass.setLayoutManager(verticalMenuLayoutManager);
        }
        else{
            // Tablet-style grid: tiles fill each row left to right, wrap to a new row when full,
            // stretch to the row's height and are centred horizontally.
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
            flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            flexboxLayoutManager.setAlignItems(AlignItems.STRETCH);
            flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
            lstClass.setLayoutManager(flexboxLayoutManager);
        }

        adpClass.setItemClickListener(new KRSelectKlassAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(KRKlass klass) {
                // A fresh picker is built for each tap, and the class is set before the commit so
                // its initUI can build its member adapter from it.
                KRChatSelectMemberFragment chatSelectMemberFragment = new KRChatSelectMemberFragment();
                chatSelectMemberFragment.setKlass(klass);
                final FragmentManager fragMgr = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragMgr.beginTransaction();
                // In order these are enter, exit, pop-enter and pop-exit, so going back reverses
                // the forward slide.
                transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_leave, R.anim.slide_left_enter, R.anim.slide_right_leave);
                transaction.replace(R.id.lay_createchat_container, chatSelectMemberFragment);
                // Adding to the back stack is what lets popBackStackImmediate in the picker's
                // onBack return to this list.
                transaction.addToBackStack(null);
                transaction.commit();
                // The listeners are only read when the user taps inside the picker, so attaching
                // them after commit() is soon enough.
                chatSelectMemberFragment.setOnBackListener(new KRChatSelectMemberFragment.OnBackListener() {
                    @Override
                    public void onBack() {
                        fragMgr.popBackStackImmediate();
                    }
                });
                chatSelectMemberFragment.setOnCreateChatListener(new KRChatSelectMemberFragment.OnCreateChatListener() {
                    @Override
                    public void onCreateChat(KRChat chat) {
                        // Example: on a phone the chat ID and navigation_root "chat" go to the
                        // session activity, which slides in over no animation. On a tablet the
                        // chat is put under key "chat" and published as chat_going_be_created.
                        if (!ScreenConfig.isTablet(getContext())){
                            Intent intent = new Intent(getActivity(), KRChatSessionActivity.class);
                            intent.putExtra("chatID", chat.getId());
                            intent.putExtra("navigation_root", "chat");
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
                        }
                        else{

                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("chat", chat);
                            KlassroomManager.getInstance().triggerEvent(KRAppEvent.chat_going_be_created, map);
                        }
                    }
                });
            }
        });
        // Reload runs last, after the adapter, the layout manager and the click listener are all
        // in place.
        adpClass.reload();
    }

    public interface OnCreateChatListener{
        public void onCreateChat(KRChat chat);
    }

    public void setOnCreateChatListener(OnCreateChatListener onCreateChatListener) {
        this.onCreateChatListener = onCreateChatListener;
    }
}
