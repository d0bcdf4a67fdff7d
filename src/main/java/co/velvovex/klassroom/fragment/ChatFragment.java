/*
 * Shows the signed-in user's chat list, switches between a list layout and an empty-state layout,
 * and offers per-chat actions and an availability switch. onCreateView builds the views, attaches
 * a fresh KRChatAdapter and sets visibility. The fragment is registered as a KlassroomClient event
 * listener from initUI until onDestroyView. Chat events make it reload the adapter and redo the
 * layout. Row taps open the chat. Long presses open an options dialog built from the chat's state.
 * Actions on a chat go to the KRChat object and report results through KRApiHandler callbacks that
 * close a progress dialog or show the error.
 */
package co.velvovex.klassroom.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRChatSessionActivity;
import co.velvovex.klassroom.activity.KRCreateChatActivity;
import co.velvovex.klassroom.activity.KRUpdateChatActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.KRChatAdapter;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.enumeration.KREvent;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.listener.KREventListener;
import co.velvovex.klassroom.sdk.model.KRChat;
import co.velvovex.klassroom.sdk.model.KRKlass;
import co.velvovex.klassroom.sdk.model.KRMember;
import co.velvovex.klassroom.views.KRNavigationHeaderView;
import co.velvovex.klassroom.views.MessageDialog;
import co.velvovex.klassroom.views.ProgressDlg;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chat list screen. It registers itself as an event listener in initUI, until its view is
 * destroyed, and refreshes the list when the client reports chat changes.
 */
public class ChatFragment extends BaseFragment implements KREventListener {

    private ImageButton btnCreateNav;
    private Switch btnOnline;
    private Button btnCreate;
    private LinearLayout layList;
    private RelativeLayout layEmpty;

    private ListView lstChat;

    /**
     * Created anew in each loadChat call and read by the row listeners, onKREvent, updateBadge and
     * onResume, so it must exist before any of them runs.
     */
    private KRChatAdapter adpChat;
    /**
     * The last availability value taken as current: read from the user in initUI and replaced only
     * when a setAvailable call succeeds. The switch listener compares against it, so calling
     * setChecked with this same value never opens a confirmation dialog.
     */
    boolean oldStatus = false;

    private String strKeyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, null);
        // initUI must run first, because loadChat sets the adapter on lstChat and updateUI changes
        // the visibility of layList, layEmpty and btnCreateNav, all of which initUI looks up.
        initUI(view);
        loadChat();
        updateUI();
        return view;
    }

    @Override
    public void onDestroyView() {
        // initUI adds the listener again when the view is next created.
        KlassroomClient.getInstance().removeEventListener(this);
        super.onDestroyView();
    }

    /**
     * Finds the views, registers the event listener and wires every click and switch handler; the
     * switch is set to the stored availability only after its listener is attached.
     */
    private void initUI(View view) {
        KlassroomClient.getInstance().addEventListener(this);

        navigationHeaderView = (KRNavigationHeaderView) view.findViewById(R.id.navigationHeaderView);
        navigationHeaderView.lblTitle.setText(R.string.str_title_chats);

        btnCreateNav = (ImageButton) view.findViewById(R.id.btn_chat_new);
        // Tints the navigation create icon white by drawing the colour over the drawable's own
        // pixels (SRC_ATOP), so transparent areas stay transparent.
        btnCreateNav.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        btnCreate = (Button) view.findViewById(R.id.btnGo);

        layList = (LinearLayout) view.findViewById(R.id.lay_chat_exist);
        layEmpty = (RelativeLayout) view.findViewById(R.id.lay_chat_empty);
        btnOnline = (Switch) view.findViewById(R.id.switch_chat_online);

        lstChat = (ListView) view.findViewById(R.id.lst_chat);
        lstChat.setLongClickable(true);
        lstChat.setClickable(true);

        // A long press on any row opens the same options dialog that the row menu button opens
        // through the item click handler below.
        lstChat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                KRChat chat = (KRChat) adpChat.getItem(position);
                displayChatOptions(chat);
                // Returning true marks the long press as consumed, so ListView does not also treat
                // it as a click and open the chat.
                return true;
            }
        });

        lstChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked view is the row itself, so the menu branch runs only when a row's
                // view carries the btn_rowclass_menu id; every other row opens the chat session
                // for that position.
                if (view.getId() == R.id.btn_rowclass_menu) {
                    KRChat chat = (KRChat) adpChat.getItem(position);
                    displayChatOptions(chat);
                } else {
                    KRChat chat = (KRChat) adpChat.getItem(position);
                    goChatDetail(position);
                }

            }
        });

        btnCreateNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChat();

            }
        });

        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChat();

            }
        });

        btnOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean available) {

                // setChecked also fires this listener, so this check keeps programmatic resets of
                // the switch to oldStatus (in initUI and after an error or cancel) from starting
                // another status change. Example: oldStatus false, user turns it on, true differs
                // from false, so changeStatus(true) runs.
                if(available != oldStatus) {
                    changeStatus(available);
                }

            }
        });
        // oldStatus is stored before setChecked so the listener sees an equal value and shows no
        // prompt while the view is being set up.
        oldStatus = KlassroomClient.getInstance().getUser().isAvailable();
       btnOnline.setChecked(oldStatus);


    }

    /**
     * Replaces any earlier adapter with a new one bound to this list, then asks it to reload its
     * rows.
     */
    private void loadChat() {

        adpChat = new KRChatAdapter(getActivity());
        lstChat.setAdapter(adpChat);
        adpChat.reload();
    }

    /**
     * Chooses the layout from the client's chat map size rather than the adapter's row count. With
     * zero chats the empty layout (holding btnGo) is shown and the navigation create button is
     * hidden, so only one create button is visible at a time.
     */
    public void updateUI() {

        int totalCount = KlassroomClient.getInstance().getChats().size();
        if(totalCount > 0) {
            layEmpty.setVisibility(View.GONE);
            layList.setVisibility(View.VISIBLE);
            btnCreateNav.setVisibility(View.VISIBLE);
        } else {
            layList.setVisibility(View.GONE);
            layEmpty.setVisibility(View.VISIBLE);
            btnCreateNav.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the action list in a fixed order: mute or unmute first, then creator-only items, then
     * close or open for creators. For example, an unmuted creator of an open group chat gets five
     * items: Mute, add/remove members, edit chat, delete group chat, close chat. A non-creator
     * always gets exactly two: mute or unmute, and leave.
     */
    private void displayChatOptions(final KRChat chat) {


        final ArrayList<DialogOptionsItem> options = new ArrayList<>();
        // Which of mute or unmute is offered depends on the current user's membership in this
        // chat. Each one asks for confirmation before calling KRChat.mute.
        if(chat.getMember().isMute()) {
            options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_unmute), 0, 0, new DialogOptionsItem.OnClickListener() {

                @Override
                public void onClick() {
                    MessageDialog.showAlertMsg(getContext(), getString(R.string.str_dialog_item_unmute), getString(R.string.str_dialog_content_unmute_chat),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes no KRApiHandler, so this screen shows no progress
                                    // dialog and no error for mute or unmute.
                                    chat.mute(false, null);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            }));
        } else {

            options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_mute), 0, 0, new DialogOptionsItem.OnClickListener() {

                @Override
                public void onClick() {
                    MessageDialog.showAlertMsg(getContext(), getString(R.string.str_dialog_item_mute), getString(R.string.str_dialog_content_mute_chat),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    chat.mute(true, null);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            }));
        }
        // Only the creator gets member management, the creator actions below, and close or reopen.
        // Other users only see a leave action.
        if(chat.isCreator()) {
            options.add(new DialogOptionsItem(getString(R.string.add_remove_members), 0, 0, new DialogOptionsItem.OnClickListener() {

                @Override
                public void onClick() {
                    // The update screen gets the chat's id under the "chatID" extra rather than
                    // the KRChat object.
                    Intent createChatIntent = new Intent(getActivity(), KRUpdateChatActivity.class);
                    createChatIntent.putExtra("chatID", chat.getId());
                    startActivity(createChatIntent);
                }
            }));
            // A creator can retitle or delete a group chat. For a one-to-one chat the creator is
            // only offered leave.
            if(chat.isGroupChat()) {
                options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_edit_chat), 0, 0, new DialogOptionsItem.OnClickListener() {

                    @Override
                    public void onClick() {

                        // An EditText is the dialog's only content view, prefilled with the
                        // current title so the user edits rather than retypes it.
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                        dialogBuilder.setTitle(getContext().getString(R.string.app_name));
                        dialogBuilder.setMessage(getString(R.string.str_dialog_chat_update_title));
                        // Set up the input
                        final EditText input = new EditText(getContext());
                        input.setHint(getString(R.string.enter_title));
                        // Specify the type of input expected
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        input.setText(chat.getTitle());
                        dialogBuilder.setView(input);

                        // Set up the buttons
                        dialogBuilder.setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Leading and trailing spaces are trimmed before the title is
                                // sent. The cancel button only closes the dialog.
                                String title = input.getText().toString().trim();
                                chat.updateTitle(title, null);
                            }
                        });
                        dialogBuilder.setNegativeButton(R.string.str_label_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });


                        MessageDialog.showDialog(dialogBuilder);

                    }
                }));
                options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_delete_groupchat), 0, 0, new DialogOptionsItem.OnClickListener() {

                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(getContext(), getString(R.string.str_dialog_title_delete_groupchat), getString(R.string.str_dialog_content_delete_groupchat), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress dialog opens before the asynchronous delete, and
                                // both callbacks close it, so it is dismissed whichever way the
                                // call ends. Errors show the exception's message in an alert.
                                ProgressDlg.showProcess(getContext(), getString(R.string.str_progress_delete_groupchat));
                                chat.delete(new KRApiHandler() {

                                    @Override
                                    public void onSuccess() {
                                        // Success only closes the progress dialog. The list itself
                                        // changes when the client reports a chat event to
                                        // onKREvent.
                                        ProgressDlg.closeprocess(getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(getContext());
                                        MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                }));
            } else {
                options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_leave_chat), 0, 0, new DialogOptionsItem.OnClickListener() {

                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(getContext(), getString(R.string.str_dialog_title_leave_chat), getString(R.string.str_dialog_content_leave_chat), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDlg.showProcess(getContext(), getString(R.string.str_progress_leave_chat));
                                chat.leave(new KRApiHandler() {

                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(getContext());
                                        MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                }));
            }

            // Exactly one of close or open is offered, chosen by the chat's current closed flag.
            // Both follow the same confirm, progress and callback pattern as delete.
            if(!chat.isClosed()) {
                options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_close_chat), 0, 0, new DialogOptionsItem.OnClickListener() {

                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(getContext(), getString(R.string.str_dialog_title_close_chat), getString(R.string.str_dialog_content_close_chat), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDlg.showProcess(getContext(), getString(R.string.str_progress_close_chat));
                                chat.close(new KRApiHandler() {

                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(getContext());
                                        MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                }));
            } else {
                options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_open_chat), 0, 0, new DialogOptionsItem.OnClickListener() {

                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(getContext(), getString(R.string.str_dialog_title_open_chat), getString(R.string.str_dialog_content_open_chat), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDlg.showProcess(getContext(), getString(R.string.str_progress_open_chat));
                                chat.open(new KRApiHandler() {

                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(getContext());
                                        MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                }));
            }
        } else {
            // Non-creators get a single leave action. A group chat and a one-to-one chat differ
            // only in the title and text of the confirmation dialog.
            if (chat.isGroupChat()) {
                options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_leave_chat), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(getContext(), getString(R.string.str_dialog_title_leave_groupchat), getString(R.string.str_dialog_content_leave_groupchat), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDlg.showProcess(getContext(), getString(R.string.str_progress_leave_chat));
                                chat.leave(new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(getContext());
                                        MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                }));

            } else {
                options.add(new DialogOptionsItem(getString(R.string.str_dialog_item_leave_chat), 0, 0, new DialogOptionsItem.OnClickListener() {

                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(getContext(), getString(R.string.str_dialog_title_leave_chat), getString(R.string.str_dialog_content_leave_chat), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDlg.showProcess(getContext(), getString(R.string.str_progress_leave_chat));
                                chat.leave(new KRApiHandler() {

                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(getContext());
                                        MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                }));
            }
        }

        // The dialog title is the chat's name. The options adapter is built from the same list
        // that the click handler indexes, so the position passed to the handler selects the
        // matching item.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(chat.getName());

        DialogOptionsAdaper adapter = new DialogOptionsAdaper(getActivity(), options);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An item with no click listener is shown but does nothing when chosen.
                DialogOptionsItem item = options.get(which);
                if (item.clickListener != null) {
                    item.clickListener.onClick();
                }
            }
        });
        builder.show();

    }

    /**
     * Reads the chat again by list position and passes only its id to the session screen under
     * "chatID".
     */
    private void goChatDetail(int position) {

        KRChat chat = (KRChat) adpChat.getItem(position);
        Intent intent = new Intent(getActivity(), KRChatSessionActivity.class);
        intent.putExtra("chatID", chat.getId());
        startActivity(intent);
    }

    /**
     * Counts classes, not members, despite the variable name: each open class with more than one
     * active member adds at most one to the count.
     */
    private void createChat() {
        // count open classes that have at least one member the user can chat with
       HashMap<String, KRKlass> klasses =   KlassroomClient.getInstance().getKlasses();

        int studentCount = 0;
        for(KRKlass klass : klasses.values()) {
            if(!klass.isClosed()) {
                HashMap<String, KRMember> members = klass.getActiveMembers();
                if(members.size() > 1) {
                    for(KRMember member : members.values()) {
                        // The check is whether this class's own member entry for the user can chat
                        // with the given member. The break stops at the first such member, so one
                        // class never adds more than one.
                        if (klass.getMember().canChat(member)) {
                            studentCount++;
                            break;
                        }
                    }
                }
            }
        }

        // Example: three classes, one closed, one with a single active member, one with a member
        // the user can chat with. The count is 1, so the create screen opens with memberMode true.
        // With two qualifying classes it is false. With none, an alert is shown and no screen
        // opens.
        if(studentCount == 0) {
            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.str_dialog_content_nochat));
        } else {

            Intent createChatIntent = new Intent(getActivity(), KRCreateChatActivity.class);
            createChatIntent.putExtra("memberMode", (studentCount == 1));
            startActivity(createChatIntent);
        }
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> data) {

        // Any chat lifecycle or message event, or a reconnect, reloads the rows and reselects the
        // empty or list layout. Because updateBadge reloads the adapter again, these events reload
        // it twice.
        if(event == KREvent.chat_created || event == KREvent.chat_edited ||
                event == KREvent.chat_open || event == KREvent.chat_closed ||
                event == KREvent.chat_deleted || event == KREvent.chat_leave ||
                event == KREvent.chat_left || event == KREvent.chat_message ||
                event == KREvent.chat_message_deleted || event == KREvent.app_connect) {

            adpChat.reload();
            updateUI();
            updateBadge();

        }

        // A counts update only reloads the rows. Layout visibility is left as it is.
        if(event == KREvent.counts_updated) {
            updateBadge();
        }

    }

    /**
     * Reloads the adapter only when it exists, so it does nothing if the adapter has not been
     * created yet.
     */
    private void updateBadge() {
        if(adpChat != null) {
            adpChat.reload();
        }

    }

    /**
     * Asks for confirmation before sending the new availability. The switch already shows the new
     * value while the dialog is open.
     */
    public void changeStatus(final boolean available) {

        if(available) {
            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.str_dialog_title_available),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KlassroomClient.getInstance().getUser().setAvailable(true, new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    // oldStatus changes only after the server accepts the new
                                    // value, so it keeps tracking the last confirmed state.
                                    oldStatus = available;
                                }

                                @Override
                                public void onError(KRException exception) {
                                    // Resetting the switch fires the checked listener with a value
                                    // equal to oldStatus, so no second confirmation appears. The
                                    // error message is then shown in an alert.
                                    btnOnline.setChecked(oldStatus);
                                    MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), exception.getMessage());
                                }
                            });
                        }
                    });

        } else {
            MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), getString(R.string.str_dialog_title_unavailable),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            KlassroomClient.getInstance().getUser().setAvailable(false, new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    oldStatus = available;
                                }

                                @Override
                                public void onError(KRException exception) {
                                    btnOnline.setChecked(oldStatus);
                                    MessageDialog.showAlertMsg(getActivity(), getString(R.string.str_title_error), exception.getMessage());
                                }
                            });
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling the change to unavailable puts the switch back to the
                            // confirmed value. The same equality check keeps this reset from
                            // prompting again.
                            btnOnline.setChecked(oldStatus);
                        }
                    });
        }
    }

    /**
     * onResume always follows onCreateView, so the adapter exists here. Reloading on each resume
     * brings in changes made in the chat, create or update screens that this fragment started.
     */
    @Override
    public void onResume() {
        super.onResume();
        adpChat.reload();
        updateUI();
    }
}
