/*
 * Shows one request as a list row and offers actions on it. Any constructor calls init, which
 * inflates the row layout and caches its child views. setRequest must then be called to store the
 * request, fill those views from it and attach the click handlers. Tapping the row opens the
 * request's details screen. Tapping the menu button builds a list of actions that fits the
 * request's state and shows them in a dialog: add to calendar, edit, respond, cancel with a
 * reason, or delete.
 */
package co.velvovex.klassroom.views.attachment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.InputType;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRRequestFormActivity;
import co.velvovex.klassroom.activity.appointments.KRAppointmentDetailsActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.avatar.KRAvatarView;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * The children come from the row_appointment layout. The public view fields are found once in init
 * and then read by setRequest and hideMenu.
 */
public class RequestAttachmentView extends LinearLayout {

    public LinearLayout viewDescription;
    public FrameLayout viewBadge;
    public TextView txtFirstName;
    public TextView txtLastName;
    public TextView txtDescription;
    public TextView txtTime;
    public TextView txtDate;
    public TextView txtDuration;
    public TextView txtStatus;
    public ImageView imgDescription;
    public KRAvatarView imgProfile;
    public ImageView btnMenu;
    /**
     * Stored by setRequest and read by showRequest. It stays null until setRequest has run.
     */
    private KRRequest request;


    /**
     * Every constructor ends in init, so the child views are found whichever constructor the
     * framework uses, including the two-argument one used when inflating from XML.
     */
    public RequestAttachmentView(Context context) {
        super(context);
        init();
    }

    public RequestAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RequestAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RequestAttachmentView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Only hides the button. setRequest still attaches its click listener, but a hidden button
     * can't be tapped.
     */
    public void hideMenu() {
        btnMenu.setVisibility(GONE);
    }


    /**
     * Fills every child view from the request and replaces both click listeners. Call it again to
     * rebind the same view to a different request.
     */
    public void setRequest(final KRRequest request) {
        this.request = request;
        txtStatus.setText(StringUtils.upperCase(request.getStatus().toString()));
        // This starting value never survives: the default branch covers every status not named, so
        // each path through the switch sets the colour.
        int color = R.color.krRed;
        // pending and awaitingresponse show orange, rejected and cancelled show red, and every
        // other status shows blue. The badge, the time and the status text all use the same
        // colour.
        switch (request.getStatus()) {
            case pending:
            case awaitingresponse:
                color = R.color.krOrange;
                break;
            case rejected:
            case cancelled:
                color = R.color.krRed;
                break;
            default:
                color = R.color.krBlue;
        }
        viewBadge.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        txtTime.setTextColor(ContextCompat.getColor(getContext(), color));
        txtStatus.setTextColor(ContextCompat.getColor(getContext(), color));
        // With no start date, both the date and the time are hidden, and their text is left
        // unchanged.
        txtDate.setVisibility(request.getStartDate() == null ? GONE : VISIBLE);
        txtTime.setVisibility(request.getStartDate() == null ? GONE : VISIBLE);

        if (request.getStartDate() != null) {
            txtDate.setText(DateUtil.convertDateToShortPrettyString(getContext(), request.getStartDate()));
            txtTime.setText(DateUtil.convertTimeToString(getContext(), request.getStartDate()));
        }
        // The duration is counted in whole minutes from start to end. For example, a start of
        // 09:00 and an end of 09:45 gives 45, which goes into d_minutes. The end time is then
        // added to the existing time text after " - ".
        txtDuration.setVisibility(request.getEndDate() == null ? GONE : VISIBLE);
        if (request.getEndDate() != null) {
            txtDuration.setText(getContext().getString(R.string.d_minutes, Minutes.minutesBetween(new DateTime(request.getStartDate()), new DateTime(request.getEndDate())).getMinutes()));
            txtTime.setText(txtTime.getText() + " - " + DateUtil.convertTimeToString(getContext(), request.getEndDate()));
        }
        // The text is hidden when it is null or empty. When it is shown, it is cut to its first
        // 100 characters, so a 250-character text shows characters 0 to 99.
        viewDescription.setVisibility(request.getText() == null || request.getText().isEmpty() ? GONE : VISIBLE);
        if (request.getText() != null) {
            txtDescription.setText(request.getText().substring(0, Math.min(100, request.getText().length())));
        }
        // Tints the icon's current drawable with the subtitle colour, using SRC_ATOP.
        imgDescription.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krSubtitle), PorterDuff.Mode.SRC_ATOP);

        // The first line names the other party. A recipient sees the request's user, and anyone
        // else sees the recipients list. TextUtil.styleText makes only the name bold.
        if (request.isRecipient()) {
            txtFirstName.setVisibility(VISIBLE);
            SpannableString ss = TextUtil.styleText(new SpannableString(getContext().getString(R.string.with_recipient, request.getUser().getName())), request.getUser().getName(), Typeface.BOLD, 0, 0.0F);
            txtFirstName.setText(ss);
        } else {
            txtFirstName.setVisibility(VISIBLE);
            SpannableString ss = TextUtil.styleText(new SpannableString(getContext().getString(R.string.with_recipient, request.displayRecipients())), request.displayRecipients(), Typeface.BOLD, 0, 0.0F);
            txtFirstName.setText(ss);
        }


        // The second line names the students, in bold in the same way.
        SpannableString ss = TextUtil.styleText(new SpannableString(getContext().getString(R.string.about_recipient, request.displayStudents())), request.displayStudents(), Typeface.BOLD, 0, 0.0F);
        txtLastName.setText(ss);

        // The avatar is only set when there is a first student. Otherwise this method leaves the
        // avatar view as it was.
        if (request.getFirstStudent() != null) {
            imgProfile.initWithImage(request.getFirstStudent().getThumbImageUrl(), request.getFirstStudent().getFullName());
        }

        // The menu lambda uses the request passed in here, while showRequest reads the field. Both
        // hold the same object after this call.
        btnMenu.setOnClickListener(v -> displayRequestOptions(request));
        setOnClickListener(v -> showRequest());
    }

    /**
     * Opens the details screen. It passes the request serialized by AppUtil, its klass ID and the
     * "appt" navigation root. The cast to Activity assumes the view's context is an Activity,
     * which overridePendingTransition needs for its slide-up animation.
     */
    private void showRequest() {
        Intent intent = new Intent(getContext(), KRAppointmentDetailsActivity.class);
        intent.putExtra("request", AppUtil.serializeObject(request));
        intent.putExtra("klassID", request.getKlassID());
        intent.putExtra("navigation_root", "appt");
        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }


    /**
     * Inflates row_appointment and attaches it to this view, then caches its children. This must
     * run before setRequest or hideMenu, since both use these fields.
     */
    private void init() {
        inflate(getContext(), R.layout.row_appointment, this);
        viewDescription = findViewById(R.id.viewDescription);
        viewBadge = findViewById(R.id.viewBadge);
        txtLastName = findViewById(R.id.txtLastName);
        txtFirstName = findViewById(R.id.txtFirstName);
        txtDescription = findViewById(R.id.txtDescription);
        txtTime = findViewById(R.id.txtTime);
        txtDate = findViewById(R.id.txtDate);
        txtDuration = findViewById(R.id.txtDuration);
        txtStatus = findViewById(R.id.txtStatus);
        imgDescription = findViewById(R.id.imgDescription);
        imgProfile = findViewById(R.id.imgProfile);
        btnMenu = findViewById(R.id.btnMenu);
    }

    /**
     * Builds the option list by checking each condition in turn, then shows it as a dialog. The
     * options appear in the same order as the checks below.
     */
    private void displayRequestOptions(final KRRequest request) {
        // The menu opens for every request. Each option below checks its own condition, so the
        // edit option appears whenever the request can be edited.
        {
            final ArrayList<DialogOptionsItem> options = new ArrayList<>();

            // Calendar export is only offered for approved requests whose start time is still in
            // the future.
            if (request.getStartDate() != null && request.getStartDate().getTime() > new Date().getTime() && request.getStatus() == KRRequestStatus.approved) {
                options.add(new DialogOptionsItem(getContext().getString(R.string.add_to_calendar), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        // An ACTION_EDIT intent with the event item type asks a calendar app to
                        // open a new event already filled with these extras.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, request.getStartDate().getTime());
                        // With no end date, the event lasts one hour. For example, a start at
                        // 14:00 ends at 15:00.
                        if (request.getEndDate() == null) {
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, request.getStartDate().getTime() + DateUtils.HOUR_IN_MILLIS);
                        } else {
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, request.getEndDate().getTime());
                        }
                        // For someone who is not a recipient of an appointment, the title names
                        // the recipients. Otherwise it names the request's user. Both titles also
                        // name the students.
                        if (!request.isRecipient() && request.getType() == KRRequestType.appointment) {
                            intent.putExtra(Events.TITLE, getContext().getString(R.string.appt_title_2, request.displayRecipients(), request.displayStudents()));
                        } else {
                            intent.putExtra(Events.TITLE, getContext().getString(R.string.appt_title_2, request.getUser().getName(), request.displayStudents()));
                        }
                        intent.putExtra(Events.DESCRIPTION, request.getText());


                        getContext().startActivity(intent);
                    }
                }));
            }

            // Edit passes only the ID and the klass ID, so the form screen is given no serialized
            // request.
            if (request.canEdit()) {
                options.add(new DialogOptionsItem(getContext().getString(R.string.str_dialog_item_edit_request), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(getContext(), KRRequestFormActivity.class);
                        intent.putExtra("requestID", request.getId());
                        intent.putExtra("klassID", request.getKlassID());
                        getContext().startActivity(intent);
                        ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    }
                }));
            }
            // A recipient of an appointment that awaits their response gets this option. It opens
            // the same details screen as tapping the row.
            if (request.getType() == KRRequestType.appointment && request.getStatus() == KRRequestStatus.awaitingresponse && request.isRecipient()) {
                options.add(new DialogOptionsItem(getContext().getString(R.string.str_dialog_item_edit_request_appointment), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        showRequest();
                    }
                }));
            }
            // Cancelling is allowed while the end time has not passed. An appointment already
            // under way can still be cancelled, even though calendar export checks the start time.
            if (request.getStatus() == KRRequestStatus.approved && request.getType() == KRRequestType.appointment && request.getEndDate() != null && request.getEndDate().getTime() > new Date().getTime()) {
                options.add(new DialogOptionsItem(getContext().getString(R.string.str_dialog_item_cancel_request_appointment), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getContext().getString(R.string.str_dialog_title_cancel_request_appt));
                        builder.setMessage(getContext().getString(R.string.str_dialog_content_cancel_request_appt));

                        // A four-line, multi-line text box collects a cancel reason. Its text,
                        // which may be empty, is passed to cancel when OK is pressed.
                        final EditText input = new EditText(getContext());
                        input.setLines(4);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        input.setHint(getContext().getString(R.string.str_dialog_content_cancel_request_hint));
                        builder.setView(input);

                        builder.setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String text = input.getText().toString();
                                request.cancel(text, null);
                            }
                        });
                        builder.setNegativeButton(R.string.str_label_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel just closes the dialog, and the request is not touched.
                                dialog.cancel();
                            }
                        });

                        MessageDialog.showDialog(builder);
                    }
                }));
            }
            // Deleting asks for confirmation first. Only the positive button calls delete, and the
            // negative listener does nothing.
            if (request.canDelete()) {
                options.add(new DialogOptionsItem(getContext().getString(R.string.str_dialog_item_delete_appt), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.str_dialog_title_delete_appt), getContext().getString(R.string.str_dialog_content_delete_appt), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.delete(null);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Canceled.
                            }
                        });
                    }
                }));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.str_dialog_options_title);
            // The adapter and this click handler share the same options list. The position of the
            // tapped row indexes straight into that list, so the two must stay in step. An empty
            // list still shows the dialog, just with no rows.
            builder.setAdapter(new DialogOptionsAdaper(getContext(), options), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    // The 'position' argument contains the index
                    // of the selected item
                    DialogOptionsItem item = options.get(position);
                    // An item with no listener is ignored when tapped.
                    if (item.clickListener != null) {
                        item.clickListener.onClick();
                    }
                }
            });
            builder.show();
        }
    }
}
