/*
 * Row view for one join request that shows either a request the user sent or one the user
 * received, and wires its buttons to confirmation flows. setJoinRequest chooses the visible state
 * and installs click handlers. acceptRequest, rejectRequest and cancelRequest each show dialogs,
 * then a progress dialog, and call the request's asynchronous API. On success they close the
 * progress dialog and notify the optional OnActionListener; on error they close it and show an
 * error alert. Every constructor runs init, so the child fields are set before setJoinRequest is
 * called.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KROrgKlassRequest;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class KRJoinRequestView extends LinearLayout {

    /**
     * Public so callers can reach the child views directly; init assigns all of them.
     */
    public TextView txtName;
    public TextView txtDate;
    public TextView txtDescription;
    public LinearLayout viewButtons;
    public ImageView imgProfile;
    public ImageView btnAccept;
    public ImageView btnReject;
    public TextView txtPosition;

    /**
     * Each method is called only after an asynchronous request call reports success, never on
     * error or when a dialog is dismissed.
     */
    public static interface OnActionListener{
        public void onAccept();
        public void onReject();
        public void onCancel();
    }

    /**
     * Class picked in the spinner of the organisation link dialog. It lives on the view, not on
     * the dialog, so a value from an earlier dialog stays until the spinner reports a selection
     * again. The accept button's handler reads it.
     */
    KRKlass savedKlass = null;
    OnActionListener onActionListener;
    private KRJoinRequest joinRequest;

    /**
     * The listener may stay null; every callback site checks for null before calling it.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public KRJoinRequestView(Context context) {
        super(context);
        init();
    }

    public KRJoinRequestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRJoinRequestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRJoinRequestView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Each branch sets the visibility of btnAccept, txtDescription and txtPosition and the text of
     * txtName and txtDate. Calling this again with a request of the other kind therefore leaves
     * none of those views in the previous request's state.
     */
    public void setJoinRequest(final KRJoinRequest jr) {
        this.joinRequest = jr;
        if (jr.isSent()) {
            txtName.setText(getContext().getString(R.string.str_guide_request_sent, jr.getKlassNaturalName()));
            txtDate.setText(DateUtil.convertDateToPrettyString(jr.getCreatedAt()));
            // Sent requests show the klass cover, and received ones the user's thumbnail; each
            // uses its own drawable while loading and on failure.
            Picasso.with(getContext())
                    .load(jr.getKlassCoverThumbUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.classroom).fit().centerCrop()
                    .error(R.drawable.classroom).fit().centerCrop()
                    .into(imgProfile);
            // For a sent request the reject button cancels the request instead of rejecting it,
            // and the accept button is hidden.
            btnReject.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelRequest(jr);
                }
            });
            txtDescription.setVisibility(GONE);
            txtPosition.setVisibility(GONE);
            btnAccept.setVisibility(GONE);
        } else {
            btnAccept.setVisibility(VISIBLE);
            Picasso.with(getContext())
                    .load(jr.getUserThumbImageUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.img_profile).fit().centerCrop()
                    .error(R.drawable.img_profile).fit().centerCrop()
                    .into(imgProfile);
            txtDate.setText(DateUtil.convertDateToPrettyString(jr.getCreatedAt()));
            // Organisation link requests get a fixed title and always show the description. Other
            // requests name the user and the klass and hide the position and description when
            // those are null or empty.
            if (jr instanceof KROrgKlassRequest) {
                txtPosition.setVisibility(GONE);
                txtDescription.setVisibility(VISIBLE);
                txtName.setText(getContext().getString(R.string.school_link_request));
            } else {
                txtPosition.setText(jr.getPosition());
                txtName.setText(getContext().getString(R.string.str_guide_request_received, jr.getUserFullname(), jr.getKlassNaturalName()));
                // Example: a null position or "" gives GONE, while "Teacher" gives VISIBLE; the
                // description follows the same rule.
                txtPosition.setVisibility(jr.getPosition() == null || jr.getPosition().isEmpty() ? GONE : VISIBLE);
                txtDescription.setVisibility(jr.getDescription() == null || jr.getDescription().isEmpty() ? GONE : VISIBLE);
            }
            // The text is set from displayDescription, not getDescription, and it is set even when
            // the view is hidden.
            txtDescription.setText(jr.displayDescription());
            btnAccept.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    acceptRequest(jr);
                }
            });
            btnReject.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    rejectRequest(jr);
                }
            });
        }
    }

    /**
     * Chooses one of three flows. Organisation link requests are linked to a klass, student and
     * parentrelative requests are accepted directly, and any other member type first needs the
     * user to type a confirmation word. Each branch ends the method, so only one flow runs per
     * call.
     */
    public void acceptRequest(final KRJoinRequest mRequest) {
        if (mRequest instanceof KROrgKlassRequest) {
            final KROrgKlassRequest kRequest = (KROrgKlassRequest) mRequest;
            // A request that already carries a klass id is linked after a single confirmation,
            // with null passed instead of a klass id.
            if (mRequest.getKlassID() != null) {
                MessageDialog.showAlertMsg(getContext(),
                        getContext().getString(R.string.str_dialog_title_request_accept),
                        getContext().getString(R.string.accept_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_jr_accept));
                                kRequest.link(null, new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(getContext());
                                        if (onActionListener != null) {
                                            onActionListener.onReject();
                                        }
                                    }

                                    @Override
                                    public void onError(KRException krException) {
                                        ProgressDlg.closeprocess(getContext());
                                        MessageDialog.showErrorAlert(getContext(), krException);
                                    }
                                });
                            }
                        }, null);
                return;
            }
            // If the client holds no klass there is nothing to link to. The alert's button
            // finishes the hosting activity, so the context must be an Activity or the cast
            // throws.
            if (KRClient.getInstance().getKlasses().values().size() == 0) {
                MessageDialog.showAlertMsg(getContext(),
                        getContext().getString(R.string.new_class),
                        getContext().getString(R.string.create_class_first),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ((Activity) getContext()).finish();
                            }
                        });
                return;
            }
            // Copies the map values into a list so that spinner positions index klasses; the order
            // follows the map's iteration over its values.
            final ArrayList<KRKlass> klasses = new ArrayList<>();
            for (KRKlass klass : KRClient.getInstance().getKlasses().values()) {
                klasses.add(klass);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.choose_klass_accept_title));
            builder.setMessage(getContext().getString(R.string.choose_klass_accept));

            Spinner spinner = new Spinner(getContext());
            builder.setView(spinner);
            spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, klasses));
            // Records every selection in savedKlass, and clears it when nothing is selected, for
            // the positive button below.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    savedKlass = klasses.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    savedKlass = null;
                }
            });

            builder.setPositiveButton(R.string.str_btn_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // With no selection the user is told so, and that alert's button restarts
                    // acceptRequest from the top, rebuilding the klass list and the dialog.
                    if (savedKlass != null) {
                        MessageDialog.showAlertMsg(getContext(),
                                getContext().getString(R.string.str_dialog_title_request_accept),
                                getContext().getString(R.string.accept_request_link, savedKlass.getName()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_jr_accept));
                                        // savedKlass is read here, when the second confirmation is
                                        // pressed, not when the spinner dialog's button was
                                        // pressed.
                                        kRequest.link(savedKlass.getId(), new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                                ProgressDlg.closeprocess(getContext());
                                                if (onActionListener != null) {
                                                    onActionListener.onReject();
                                                }
                                            }

                                            @Override
                                            public void onError(KRException krException) {
                                                ProgressDlg.closeprocess(getContext());
                                                MessageDialog.showErrorAlert(getContext(), krException);
                                            }
                                        });
                                    }
                                }, null);
                    } else {
                        MessageDialog.showAlertMsg(getContext(),
                                getContext().getString(R.string.app_name),
                                getContext().getString(R.string.str_dialog_accept_error),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        acceptRequest(mRequest);
                                    }
                                });

                    }
                }
            });

            // Cancelling only dismisses the dialog; the listener is not called and savedKlass
            // keeps its value.
            builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            MessageDialog.showDialog(builder);

            return;
        }
        // Student and parentrelative requests are accepted at once, behind only a progress dialog,
        // with no confirmation step.
        if (mRequest.getType() == KRMemberType.student || mRequest.getType() == KRMemberType.parentrelative) {
            ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_jr_accept));
            mRequest.accept(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    ProgressDlg.closeprocess(getContext());
                    if (onActionListener != null) {
                        onActionListener.onAccept();
                    }
                }

                @Override
                public void onError(KRException krException) {
                    ProgressDlg.closeprocess(getContext());
                    MessageDialog.showErrorAlert(getContext(), krException);
                }
            });
        } else {
            // Any other member type needs a typed confirmation. The dialog message is formatted
            // with the type's toString.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.str_dialog_title_request_accept));
            builder.setMessage(getContext().getString(R.string.str_dialog_content_request_accept, mRequest.getType().toString()));

            final EditText input = new EditText(getContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setHint(getContext().getString(R.string.str_hint_accept));
            builder.setView(input);
            builder.setPositiveButton(getContext().getText(R.string.str_btn_accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String m_Text = input.getText().toString();
                    // The typed text is compared, ignoring case, against a localized string and
                    // two fixed literals, with no trimming. Example: "ok" passes, while " ok"
                    // fails and shows the error alert.
                    if (m_Text.equalsIgnoreCase(getContext().getString(R.string.str_accept_ok)) || m_Text.equalsIgnoreCase("OK") || m_Text.equalsIgnoreCase("\u041e\u041a")) {
                        ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_jr_accept));
                        mRequest.accept(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(getContext());
                                if (onActionListener != null) {
                                    onActionListener.onAccept();
                                }
                            }

                            @Override
                            public void onError(KRException krException) {
                                ProgressDlg.closeprocess(getContext());
                                MessageDialog.showErrorAlert(getContext(), krException);
                            }
                        });
                    } else {
                        MessageDialog.showAlertMsg(getContext(),
                                getContext().getString(R.string.app_name),
                                getContext().getString(R.string.str_dialog_delete_sign_error),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Each failed attempt opens a fresh confirmation dialog
                                        // through a new acceptRequest call, with no limit on
                                        // retries.
                                        acceptRequest(mRequest);
                                    }
                                });
                    }
                }
            });
            builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            MessageDialog.showDialog(builder);
        }
    }

    /**
     * Both branches confirm first and then call reject. Organisation link requests use the link
     * request's two-argument reject with null as its first argument, and other requests use the
     * one-argument form.
     */
    public void rejectRequest(final KRJoinRequest mRequest) {
        if (mRequest instanceof KROrgKlassRequest) {
            final KROrgKlassRequest kRequest = (KROrgKlassRequest) mRequest;
            MessageDialog.showAlertMsg(getContext(),
                    getContext().getString(R.string.str_dialog_title_request_reject),
                    getContext().getString(R.string.str_dialog_content_request_reject),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Shown only after the user confirms; closeprocess runs first in both
                            // callbacks, so the progress dialog is dismissed whatever the outcome.
                            ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_jr_reject));
                            kRequest.reject(null, new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(getContext());
                                    if (onActionListener != null) {
                                        onActionListener.onReject();
                                    }
                                }

                                @Override
                                public void onError(KRException krException) {
                                    ProgressDlg.closeprocess(getContext());
                                    MessageDialog.showErrorAlert(getContext(), krException);
                                }
                            });
                        }
                    }, null);
        } else {
            MessageDialog.showAlertMsg(getContext(),
                    getContext().getString(R.string.str_dialog_title_request_reject),
                    getContext().getString(R.string.str_dialog_content_request_reject),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_jr_reject));
                            mRequest.reject(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(getContext());
                                    if (onActionListener != null) {
                                        onActionListener.onReject();
                                    }
                                }

                                @Override
                                public void onError(KRException krException) {
                                    ProgressDlg.closeprocess(getContext());
                                    MessageDialog.showErrorAlert(getContext(), krException);
                                }
                            });
                        }
                    }, null);
        }
    }

    /**
     * Reached from the reject button of a sent request; after confirmation it calls cancel and, on
     * success, notifies onCancel.
     */
    public void cancelRequest(final KRJoinRequest mRequest) {
        MessageDialog.showAlertMsg(getContext(),
                getContext().getString(R.string.str_dialog_title_request_cancel),
                getContext().getString(R.string.str_dialog_content_request_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        ProgressDlg.showProcess(getContext(), getContext().getString(R.string.str_guide_jr_cancel));
                        mRequest.cancel(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(getContext());
                                if (onActionListener != null) {
                                    onActionListener.onCancel();
                                }
                            }

                            @Override
                            public void onError(KRException krException) {
                                ProgressDlg.closeprocess(getContext());
                                MessageDialog.showErrorAlert(getContext(), krException);

                            }
                        });
                    }
                }, null);
    }

    /**
     * Inflates the row layout into this view and caches its children. The profile image is looked
     * up by an id that differs from its field name.
     */
    private void init() {
        inflate(getContext(), R.layout.row_received, this);

        viewButtons = (LinearLayout) findViewById(R.id.viewButtons);
        txtDate = (TextView) findViewById(R.id.txtDate);
        imgProfile = (ImageView) findViewById(R.id.comment_imgUser);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtName = (TextView) findViewById(R.id.txtName);
        txtPosition = (TextView) findViewById(R.id.txtPosition);

        btnAccept = (ImageView) findViewById(R.id.btnAccept);
        btnReject = (ImageView) findViewById(R.id.btnReject);
    }

}
