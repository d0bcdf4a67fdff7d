/*
 * Binds one KRKlass to a RecyclerView row and, on long press, shows a dialog of actions chosen by
 * the user's role and the class's state. initWithKlass stores the class in a field that every
 * later method reads, so it must run first. displayKlassOptions fills a list of DialogOptionsItem
 * entries, each a label plus a callback, and shows them through DialogOptionsAdaper in an
 * AlertDialog. Most callbacks ask for confirmation, show ProgressDlg, then call an asynchronous
 * KRKlass operation whose KRApiHandler closes the progress and reports any error. goClassDetail
 * and showKlass either open the class timeline or first send the user to complete missing class or
 * profile data.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KREditKlassActivity;
import co.velvovex.klassroom.activity.KREditUserInfoActivity;
import co.velvovex.klassroom.activity.KRKlassDetailsActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.membersinvite.KRMemversInviteActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.avatar.KRKlassworkUserView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import java.util.ArrayList;

/**
 * Holds one row of the class list; the same holder can be rebound to another class as the list
 * scrolls.
 */
public class KRMiniKlassViewHolder extends RecyclerView.ViewHolder {

    /**
     * Avatar-style view that draws the class; it is looked up once in the constructor and reused
     * on every bind.
     */
    KRKlassworkUserView klassworkUserView;
    /**
     * Class currently bound to this row, set by initWithKlass and null until then; goClassDetail
     * checks it for null, showKlass does not.
     */
    private KRKlass klass;

    /**
     * The layout passed in must contain R.id.krKlassworkUserView, otherwise klassworkUserView is
     * null and the first bind fails.
     */
    public KRMiniKlassViewHolder(View itemView) {
        super(itemView);

        klassworkUserView = itemView.findViewById(R.id.krKlassworkUserView);
    }

    /**
     * Rebinding replaces the stored class and installs a fresh long-press listener, so a menu
     * opened afterwards always reflects the newest class.
     */
    public void initWithKlass(KRKlass klass, int position) {
        this.klass = klass;
        klassworkUserView.initWithKlass(klass);
        itemView.setLongClickable(true);
        itemView.setClickable(true);

        // Returning true consumes the long press, so no ordinary click fires after the options
        // dialog opens.
        itemView.setOnLongClickListener(view -> {
            displayKlassOptions();
            return true;
        });
    }

    /**
     * Passes straight through to the class view; the holder keeps no copy of this flag.
     */
    public void setCircleVisible(boolean visible) {
        klassworkUserView.setCircleVisible(visible);;
    }

    /**
     * Builds the option list anew on every long press, so each entry reflects the class's flags at
     * that moment; the entries appear in the order they are added below.
     */
    private void displayKlassOptions() {

        // The callbacks run later, after dialogs are confirmed; copying the field into a final
        // local lets them capture the class the menu was built for, even if the holder is rebound
        // in the meantime.
        final KRKlass k = klass;

        // The dialog's click handler indexes this same list, so position i in the adapter is entry
        // i here.
        ArrayList<DialogOptionsItem> arrayList = new ArrayList<DialogOptionsItem>();

        // The invite entry appears only when canEditSoft() is true and is the first entry when
        // present.
        if(k.canEditSoft()) {
            // The cast below needs itemView's context to be an Activity; any other context throws
            // ClassCastException when this entry is tapped.
            arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.invite_member), 0, 0, () -> {
                Intent intent = new Intent(itemView.getContext(), KRMemversInviteActivity.class);
                intent.putExtra("klassID", k.getId());
                itemView.getContext().startActivity(intent);
                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

            }));
        }

        // Exactly one of unmute or mute is always added, chosen by the member's current mute flag,
        // so every menu has at least this entry.
        if(k.getMember().isMute()) {
            arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_unmute), 0, 0, () -> {
                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_item_unmute), itemView.getContext().getString(R.string.str_dialog_content_unmute_class), (dialogInterface, i) -> {
                    // A null handler is passed here, so unlike the other actions no progress
                    // dialog or error message is shown for mute changes.
                    k.mute(false, null);
                }, (dialogInterface, i) -> {

                });
            }));
        } else {
            arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_mute), 0, 0, () -> {
                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_item_mute), itemView.getContext().getString(R.string.str_dialog_content_mute_class), (dialogInterface, i) -> {
                    // Same as the unmute branch but sets the mute flag to true after confirmation.
                    k.mute(true, null);
                }, (dialogInterface, i) -> {

                });
            }));
        }

        // Owners pass this check even when not admins, so every owner also gets the edit and
        // letter entries.
        if (k.isAdmin() || k.isOwner()) {

            arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_class), 0, 0, () -> {
                // Opens the details screen with the class ID under the key "klassID", the same key
                // used by the invite and edit screens.
                Intent intent = new Intent(itemView.getContext(), KRKlassDetailsActivity.class);
                intent.putExtra("klassID", k.getId());
                itemView.getContext().startActivity(intent);
                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

            }));

            // Two dialogs precede the call: the confirmation here, then the progress dialog shown
            // just before generateLetter starts.
            arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_generate_letter_class), 0, 0, () -> {
                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_getletter_class), itemView.getContext().getString(R.string.str_dialog_content_getletter_class), (dialogInterface, i) -> {
                    ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_geletter_class));
                    // Only on success is a second message shown; both callbacks close the progress
                    // dialog first so it never stays open after the call ends.
                    k.generateLetter(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(itemView.getContext());
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.app_name), itemView.getContext().getString(R.string.str_dialog_response_getletter_class));
                        }

                        @Override
                        public void onError(KRException exc) {
                            ProgressDlg.closeprocess(itemView.getContext());
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                        }
                    });
                }, (dialogInterface, i) -> {

                });
            }));

        }

        // Owner-only entries follow. Example: an owner of an open class with one owner and
        // canEditSoft true gets invite, mute, edit, letter, close and delete, six entries in all.
        if(k.isOwner()) {
            // Exactly one of close or open is offered, chosen by isClosed().
            if(!k.isClosed()) {
                arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_close_class), 0, 0, () -> {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_close_class), itemView.getContext().getString(R.string.str_dialog_content_close_class), (dialogInterface, i) -> {

                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_close_class));
                        // On success only the progress dialog is closed; the menu shows the new
                        // state only when it is rebuilt on the next long press.
                        k.close(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(itemView.getContext());

                            }

                            @Override
                            public void onError(KRException exc) {
                                ProgressDlg.closeprocess(itemView.getContext());
                                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                            }
                        });

                    }, (dialogInterface, i) -> {

                    });
                }));
            } else {
                // Mirrors the close entry, but calls open() once the owner confirms.
                arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_open_class), 0, 0, () -> {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_open_class), itemView.getContext().getString(R.string.str_dialog_content_open_class), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_open_class));
                            k.open(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                }

                                @Override
                                public void onError(KRException exc) {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                                }
                            });
                        }

                    }, (dialogInterface, i) -> {

                    });
                }));
            }

            // An owner may leave only while at least one other owner remains; with
            // getOwners().size() of 1 this entry is left out.
            if (k.getOwners().size() > 1) {
                arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_class), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_leave_class), itemView.getContext().getString(R.string.str_dialog_content_leave_class), (dialogInterface, i) -> {

                            ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_leave_class));

                            // Same leave call as for non-owners, with the same progress and error
                            // handling.
                            k.leave(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                }

                                @Override
                                public void onError(KRException exc) {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                                }
                            });

                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                }));
            }

            // Delete is offered to every owner, but the flow differs by state: a closed class
            // needs one confirmation, an open one goes through a three-button dialog first.
            arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_class), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    // Closed class: confirm once, then delete.
                    if (k.isClosed()) {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_class), itemView.getContext().getString(R.string.str_dialog_content_delete_class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_delete_class));
                                k.delete(new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(itemView.getContext());
                                    }

                                    @Override
                                    public void onError(KRException exc) {
                                        ProgressDlg.closeprocess(itemView.getContext());
                                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                                    }
                                });
                            }
                        }, (dialogInterface, i) -> {

                        });
                    } else {
                        // Open class: the builder offers Delete, Close instead and Cancel, so the
                        // owner can close the class rather than delete it.
                        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(itemView.getContext());
                        deleteBuilder.setTitle(itemView.getContext().getString(R.string.str_dialog_title_delete_class));
                        deleteBuilder.setMessage(itemView.getContext().getString(R.string.str_dialog_content_delete_class));
                        // Choosing Delete here still leads to a second confirmation, so deleting
                        // an open class needs two taps of approval.
                        deleteBuilder.setPositiveButton(itemView.getContext().getString(R.string.str_dialog_button_delete_class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_class), itemView.getContext().getString(R.string.str_dialog_content_delete_class), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_delete_class));
                                        k.delete(new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                            }

                                            @Override
                                            public void onError(KRException exc) {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                                            }
                                        });
                                    }
                                }, (dialogInterface, i) -> {

                                });
                            }
                        });

                        // Close instead runs the same close flow as the owner's close entry above.
                        deleteBuilder.setNeutralButton(itemView.getContext().getString(R.string.str_dialog_button_close_instead_class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The three-button dialog is dismissed before the close
                                // confirmation opens, so the two are never shown together.
                                dialog.dismiss();
                                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_close_class), itemView.getContext().getString(R.string.str_dialog_content_close_class), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_close_class));
                                        k.close(new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                            }

                                            @Override
                                            public void onError(KRException exc) {
                                                ProgressDlg.closeprocess(itemView.getContext());
                                                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                                            }
                                        });
                                    }
                                }, (dialogInterface, i) -> {

                                });
                            }
                        });

                        // Cancel only dismisses; nothing is sent.
                        deleteBuilder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        });
                        // Shown through MessageDialog.showDialog instead of builder.show(), unlike
                        // the main options menu.
                        MessageDialog.showDialog(deleteBuilder);
                    }
                }
            }));
        } else {
            // Non-owners can always leave; only the confirmation text changes with isClosed().
            // Example: a plain member of a closed class with canEditSoft false sees just mute or
            // unmute and leave.
            if(!k.isClosed()) {
                // Open class: a standard leave confirmation, then leave() with progress and error
                // handling.
                arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_class), 0, 0, () -> {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_leave_class), itemView.getContext().getString(R.string.str_dialog_content_leave_class), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_leave_class));
                            k.leave(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                }

                                @Override
                                public void onError(KRException exc) {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                                }
                            });
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }));
            } else {
                arrayList.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_class), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Closed class: the title and message use the leaveclose strings, but the
                        // call that follows is the same leave().
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_leaveclose_class), itemView.getContext().getString(R.string.str_dialog_content_leaveclose_class), (dialogInterface, i) -> {

                            ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_leave_class));
                            k.leave(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                }

                                @Override
                                public void onError(KRException exc) {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exc.getMessage());
                                }
                            });
                        }, (dialogInterface, i) -> {

                        });
                    }
                }));
            }
        }

        // The dialog title is the class name; the list above is its only content.
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        builder.setTitle(k.getName());
        // i is the tapped row's index in arrayList; entries without a listener are ignored instead
        // of throwing.
        builder.setAdapter(new DialogOptionsAdaper(itemView.getContext(), arrayList),(dialogInterface, i) -> {
            DialogOptionsItem item = arrayList.get(i);
            if(item.clickListener != null) {
                item.clickListener.onClick();
            }
        });
        builder.show();

    }

    /**
     * Decides what tapping the class should do; it does nothing when no class has been bound yet.
     */
    private void goClassDetail() {
        final KRKlass k = klass;
        if (k != null) {
            // Admins and owners must complete the class info before opening it
            if ((k.isAdmin() || k.isOwner()) && (k.getCapacity() == 0 || k.getLanguage() == null || k.getSchool() == null)) {
                // Example: an owner with school set but language null gets the update_classinfo
                // text, while any owner with no school gets update_classinfo2; both open
                // KREditKlassActivity with "klassID".
                if(k.getSchool() == null) {
                    // The confirmation only starts the edit screen; the timeline is not opened
                    // afterwards from here.
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_update_classinfo), itemView.getContext().getString(R.string.str_dialog_content_update_classinfo2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(itemView.getContext(), KREditKlassActivity.class);
                            intent.putExtra("klassID", k.getId());
                            itemView.getContext().startActivity(intent);
                        }
                    });
                } else {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_update_classinfo), itemView.getContext().getString(R.string.str_dialog_content_update_classinfo), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(itemView.getContext(), KREditKlassActivity.class);
                            intent.putExtra("klassID", k.getId());
                            itemView.getContext().startActivity(intent);
                        }
                    });
                }

            } else {
                // Reached by everyone not blocked above, including admins whose class data is
                // complete; a member whose own post language is unset is sent to edit their
                // profile instead of the timeline.
                if (k.isMember() && KRClient.getInstance().getUser().getPostLanguage() == null) {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_update_user), itemView.getContext().getString(R.string.str_dialog_content_update_user), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(itemView.getContext(), KREditUserInfoActivity.class);
                            itemView.getContext().startActivity(intent);
                        }
                    });
                } else {
                    // Non-members skip the post-language check and go straight to the timeline.
                    showKlass();
                }

            }
        }
    }

    /**
     * Reads the bound class without a null check, so it relies on goClassDetail's check or on
     * initWithKlass having run.
     */
    private void showKlass() {
        Intent intent = new Intent(itemView.getContext(), KRKlassTimelineActivity.class);
        // The timeline takes the ID under "klass_id", not the "klassID" key used by the other
        // screens here.
        intent.putExtra("klass_id", klass.getId());
        itemView.getContext().startActivity(intent);
    }
}
