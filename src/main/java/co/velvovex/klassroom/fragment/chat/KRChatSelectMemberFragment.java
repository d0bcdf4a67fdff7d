/*
 * Lets the user pick members of one class, either to start a new chat or to change the members of
 * an existing one. The caller must call setKlass, and setChat for edit mode, before the view is
 * created, because initUI reads both. A single HashSet of chosen members is shared with the list
 * adapter and toggled on each tap; the Done button is shown only while that set is not empty. Done
 * branches on edit versus new mode and on whether more than one member is chosen, which decides
 * whether the user is first asked for a title. Results go back through the create, update and back
 * listener interfaces.
 */
package co.velvovex.klassroom.fragment.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRSelectMemberAdapter;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.google.common.collect.Iterables;

import java.util.HashSet;

public class KRChatSelectMemberFragment extends BaseFragment {

    /**
     * Two segment tabs, each with an underline bar, that switch the adapter between its member and
     * student views.
     */
    private TextView btnByMember, btnByStudent;
    private FrameLayout lineByMember, lineByStudent;
    private SearchView searchView;

    private RecyclerView lstMember;
    private TextView btnDone;

    private boolean isByMember = true;
    private KRKlass klass;
    private KRSelectMemberAdapter memberListAdapter;

    /**
     * The selected members. The same instance is handed to the adapter, so toggles made here are
     * what the adapter sees.
     */
    private HashSet<KRMember> members = new HashSet<>();
    private OnBackListener onBackListener;
    private OnCreateChatListener onCreateChatListener;
    private OnUpdateChatListener onUpdateChatListener;

    /**
     * When non-null the screen edits this chat's members; when null, Done creates a new chat.
     */
    private KRChat chat;

    /**
     * Must be set before onCreateView runs, since the adapter is built from it in initUI.
     */
    public void setKlass(KRKlass klass) {
        this.klass = klass;
    }

    public void setChat(KRChat chat) {
        this.chat = chat;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.activity_select_member_list, null);
        // initVariable finds the views that initUI then configures, so the order matters.
        initVariable(rootView);
        initUI(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initVariable(View rootView) {
        navigationHeaderView = (KRNavigationHeaderView) rootView.findViewById(R.id.navigationHeaderView);
        btnByMember = (TextView) rootView.findViewById(R.id.memberList_btnByMember);
        btnByStudent = (TextView) rootView.findViewById(R.id.memberList_btnByStudent);
        lineByMember = (FrameLayout) rootView.findViewById(R.id.memberList_lineByMember);
        lineByStudent = (FrameLayout) rootView.findViewById(R.id.memberList_lineByStudent);
        searchView = (SearchView) rootView.findViewById(R.id.memberList_search);
        lstMember = (RecyclerView) rootView.findViewById(R.id.lst_memberlist_list);
        btnDone = (TextView) rootView.findViewById(R.id.selectMember_btnDone);

        lstMember.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
        // The set is still empty here, so this hides Done until a member is selected or edit mode
        // preloads members.
        checkValid();
    }

    public void initUI(View rootView) {
        navigationHeaderView.lblTitle.setText(R.string.str_title_select_members);
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                if (onBackListener != null) {
                    onBackListener.onBack();
                }
            }
        });
        // The adapter starts in member mode because isByMember starts as true.
        memberListAdapter = new KRSelectMemberAdapter(getContext(), klass, isByMember);
        lstMember.setAdapter(memberListAdapter);

        // Edit mode preselects the chat's current members, leaving out the creator and any ID no
        // longer in the class's member map. Example: chat members {A (creator), B, C} with class
        // members {A, B} gives members = {B}.
        if (chat != null) {
            for (String memberId : chat.getMembers().keySet()) {
                if (!memberId.equalsIgnoreCase(chat.getCreatedBy()) && chat.getKlass().getMembers().containsKey(memberId)) {
                    members.add(chat.getKlass().getMembers().get(memberId));
                }
            }
            memberListAdapter.setSelectedMembers(members);
            // Shows Done when the preloaded set is non-empty.
            checkValid();
        }

        memberListAdapter.setOnClickListener(new KRSelectMemberAdapter.OnClickListener() {
            @Override
            public void onClick(KRMember member) {
                // Each tap toggles membership, so tapping a member twice leaves them unselected.
                if (members.contains(member)) {
                    members.remove(member);
                } else {
                    members.add(member);
                }
                // This reassigns the same set reference the adapter already holds.
                memberListAdapter.selectedMembers = members;
                checkValid();
            }
        });
        // The adapter itself handles search text changes.
        searchView.setOnQueryTextListener(memberListAdapter);
        btnByMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Updates the tab visuals first, then reloads the adapter's items for the chosen
                // mode; the student tab below mirrors this with false.
                isByMember = true;
                updateSegment();
                memberListAdapter.updateItems(isByMember);
            }
        });
        btnByStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isByMember = false;
                updateSegment();
                memberListAdapter.updateItems(isByMember);
            }
        });
        updateSegment();
        // The initial load uses the no-argument overload rather than passing isByMember.
        memberListAdapter.updateItems();
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createChat();
            }
        });
    }

    /**
     * The active tab shows its underline and primary colour. The other tab's underline is
     * INVISIBLE, not GONE, so the tab row keeps its layout.
     */
    public void updateSegment() {
        lineByMember.setVisibility(isByMember ? View.VISIBLE : View.INVISIBLE);
        lineByStudent.setVisibility(isByMember ? View.INVISIBLE : View.VISIBLE);
        btnByMember.setTextColor(ContextCompat.getColor(getContext(), isByMember ? R.color.colorPrimary : R.color.colorDarkGray));
        btnByStudent.setTextColor(ContextCompat.getColor(getContext(), isByMember ? R.color.colorDarkGray : R.color.colorPrimary));
    }


    private void createChat() {
        // Stops here when the class check fails; the numeric and string arguments are passed
        // through unchanged.
        if (!AppUtil.verifyKlass(klass, getActivity(), 1223, "chat_start", true)){
            return;
        }
        if (chat != null) {
            // With two or more members, a title dialog appears prefilled with the current title.
            // Yes sends the trimmed text; No sends null.
            if (members.size() > 1) {
                AlertDialog.Builder alertBox = new AlertDialog.Builder(getContext());
                alertBox.setTitle(getString(R.string.app_name));
                alertBox.setMessage(getString(R.string.str_dialog_chat_title));
                final EditText input = new EditText(getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint(getString(R.string.enter_title));
                final String chatTitle = this.chat.getTitle();
                input.setText(chatTitle);
                alertBox.setView(input);
                alertBox.setPositiveButton(R.string.str_label_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String txtTitle = input.getText().toString().trim();
                                _updateChat(txtTitle);
                            }
                        });
                alertBox.setNegativeButton(R.string.str_label_no,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        _updateChat(null);
                    }
                });
                MessageDialog.showDialog(alertBox);
            } else {
                // With a single member in edit mode, the update is sent with no title prompt.
                _updateChat(null);
            }

        } else {
            if (members.size() > 1) {
                AlertDialog.Builder alertBox = new AlertDialog.Builder(getContext());
                alertBox.setTitle(getString(R.string.app_name));
                alertBox.setMessage(getString(R.string.str_dialog_chat_title));
                final EditText input = new EditText(getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint(getString(R.string.enter_title));
                alertBox.setView(input);
                alertBox.setPositiveButton(R.string.str_label_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String txtTitle = input.getText().toString().trim();
                                _createChat(txtTitle);
                            }
                        });
                alertBox.setNegativeButton(R.string.str_label_no,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        _createChat(null);
                    }
                });
                MessageDialog.showDialog(alertBox);
            } else {
                // Done is only visible while the set is non-empty, so this branch has exactly one
                // member. The activity is finished and the listener receives the result of
                // findOrCreateIM for that member, with no network call made here.
                getActivity().finish();
                if (onCreateChatListener != null){
                    onCreateChatListener.onCreateChat(KRChat.findOrCreateIM(Iterables.get(members, 0)));
                }
            }
        }

    }

    private void _updateChat(String txtTitle) {
        // Done stays disabled while the request is in flight to block repeat taps, and both
        // callbacks enable it again.
        btnDone.setEnabled(false);
        ProgressDlg.showProcess(getContext(), getString(R.string.updating_chat));
        // A null title is passed whenever the title dialog was skipped or declined.
        chat.updateMembers(members, txtTitle, new KRApiHandler<KRChat>() {
            @Override
            public void onSuccess() {
                btnDone.setEnabled(true);
                ProgressDlg.closeprocess(getContext());
                // On success the host activity is finished, then the listener gets the same chat
                // object this fragment was given.
                getActivity().finish();
                if (onUpdateChatListener != null){
                    onUpdateChatListener.onUpdateChat(chat);
                }
            }

            @Override
            public void onError(KRException e) {
                btnDone.setEnabled(true);
                ProgressDlg.closeprocess(getContext());
                // On failure the screen stays open with the selection intact, so the user can tap
                // Done again.
                MessageDialog.showAlertMsg(getContext(), getString(R.string.str_title_error), e.getMessage());
            }
        });
    }

    private void _createChat(String txtTitle) {
        btnDone.setEnabled(false);
        ProgressDlg.showProcess(getContext(), getString(R.string.creating_chat));
        // Creation is keyed by the class ID, together with the current selected set and the
        // optional title.
        KRChat.create(klass.getId(), members, txtTitle, new KRApiHandler<KRChat>() {
            @Override
            public void onSuccess(KRChat krChat) {
                btnDone.setEnabled(true);
                ProgressDlg.closeprocess(getContext());
                getActivity().finish();
                if (onCreateChatListener != null){
                    onCreateChatListener.onCreateChat(krChat);
                }
            }

            @Override
            public void onError(KRException e) {
                btnDone.setEnabled(true);
                ProgressDlg.closeprocess(getContext());
                MessageDialog.showAlertMsg(getContext(), getString(R.string.str_title_error), e.getMessage());
            }
        });
    }

    public void setOnCreateChatListener(OnCreateChatListener onCreateChatListener) {
        this.onCreateChatListener = onCreateChatListener;
    }

    public void setOnUpdateChatListener(OnUpdateChatListener onUpdateChatListener) {
        this.onUpdateChatListener = onUpdateChatListener;
    }

    public void setOnBackListener(OnBackListener onBackListener) {
        this.onBackListener = onBackListener;
    }

    public void checkValid() {
        // GONE rather than INVISIBLE, so an empty selection removes Done from the layout entirely.
        btnDone.setVisibility(members.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Implemented by the caller; in the class-selection flow it pops the back stack back to the
     * class list.
     */
    public interface OnBackListener{
        void onBack();
    }

    public interface OnCreateChatListener{
        void onCreateChat(KRChat chat);
    }

    public interface OnUpdateChatListener{
        void onUpdateChat(KRChat chat);
    }
}
