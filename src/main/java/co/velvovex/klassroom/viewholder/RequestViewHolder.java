/*
 * Binds one class request, of type question, absence, lateness, care, information or appointment,
 * into a list row and routes taps on that row to the matching screen. initWithRequest fills every
 * widget from a KRRequest and stores it in the request field, which showRequest later reads.
 * Sender names come from KRClient's shared user map, keyed by user ID. The row's status line or
 * action button is chosen from four things: the request status, its type, whether the current user
 * is a recipient, and the isParent flag. The menu icon opens displayRequestOptions, which builds
 * an edit, cancel and delete list from the request's permissions and state.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRRequestDetailsActivity;
import co.velvovex.klassroom.activity.KRRequestFormActivity;
import co.velvovex.klassroom.activity.appointments.KRAppointmentDetailsActivity;
import co.velvovex.klassroom.activity.appointments.KRAppointmentRequestActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.attachment.RequestAttachmentView;
import co.velvovex.klassroom.views.containers.RoundedLinearLayout;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the views of one request row, looked up once, so a recycled row can be rebound to another
 * request by calling initWithRequest again.
 */
public class RequestViewHolder extends RecyclerView.ViewHolder {

    /**
     * Header widgets: the sender line, the post time and the sender's round thumbnail.
     */
    public TextView txtUsername;
    public TextView txtPostDate;
    public CircleImageView imgUserPic;

    /**
     * Status area: viewStatus carries the main outcome text and icon, while llViewedStatus carries
     * an extra line shown only for answered questions that have been viewed.
     */
    public LinearLayout viewStatus;
    public LinearLayout llViewedStatus;
    public ImageView imgStatus;
    public ImageView imgViewedStatus;
    public TextView lblStatus;
    public TextView lblViewedStatus;

    /**
     * viewAction wraps btnAction, which is shown in place of the status line when the current user
     * has something to do next.
     */
    public LinearLayout viewAction;
    public RoundedLinearLayout viewDate;
    private KRColorImageView imgType;

    public Button btnAction;
    public ImageView btnMenu;

    /**
     * Body text lines: the type label, then people, then dates, then up to 100 characters of the
     * request text.
     */
    public TextView lblRequestType;
    public TextView lblRequestFirstLine;
    public TextView lblRequestSecondLine;
    public TextView lblRequestThirdLine;

    /**
     * Month and day labels inside viewDate.
     */
    public TextView txtMonth;
    public TextView txtDay;

    public LinearLayout viewBody;

    public RequestAttachmentView viewAppt; //for presenting appt requests
    public LinearLayout viewAttach; //for presenting all other types of request
    public RoundedLinearLayout rllRequestContainer;


    /**
     * Request last bound by initWithRequest; showRequest reads it, so it must not be called before
     * a bind.
     */
    private KRRequest request;

    /**
     * Resolves every child view once by ID, so that a rebind only sets values and never searches
     * the view tree again.
     */
    public RequestViewHolder(View itemView) {
        super(itemView);
        this.txtUsername = (TextView) itemView.findViewById(R.id.txt_rowpost_username);
        this.txtPostDate = (TextView) itemView.findViewById(R.id.txt_rowpost_createdat);
        this.imgUserPic = (CircleImageView) itemView.findViewById(R.id.img_rowpost_userpic);

        this.viewStatus = (LinearLayout) itemView.findViewById(R.id.request_viewStatus);
        this.llViewedStatus = (LinearLayout) itemView.findViewById(R.id.llViewedStatus);
        imgStatus = (ImageView) itemView.findViewById(R.id.request_imgStatus);
        imgViewedStatus = (ImageView) itemView.findViewById(R.id.imgViewedStatus);
        lblStatus = (TextView) itemView.findViewById(R.id.request_lblStatus);
        lblViewedStatus = (TextView) itemView.findViewById(R.id.lblViewedStatus);

        viewAction = (LinearLayout) itemView.findViewById(R.id.request_viewAction);
        viewDate = (RoundedLinearLayout) itemView.findViewById(R.id.viewRoundDate);
        imgType = (KRColorImageView) itemView.findViewById(R.id.imgType);

        this.btnAction = (Button) itemView.findViewById(R.id.request_btnAction);
        this.btnMenu = (ImageView) itemView.findViewById(R.id.img_rowpost_detail);

        this.lblRequestType = (TextView) itemView.findViewById(R.id.request_lblRequestType);
        this.lblRequestFirstLine = (TextView) itemView.findViewById(R.id.request_lblRequestFirstLine);
        this.lblRequestSecondLine = (TextView) itemView.findViewById(R.id.request_lblRequestSecondLine);
        this.lblRequestThirdLine = (TextView) itemView.findViewById(R.id.request_lblRequestThirdLine);

        this.txtMonth = (TextView) itemView.findViewById(R.id.txtMonth);
        this.txtDay= (TextView) itemView.findViewById(R.id.txtDay);

        this.viewBody = (LinearLayout) itemView.findViewById(R.id.request_viewBody);

        this.viewAppt = (RequestAttachmentView) itemView.findViewById(R.id.viewAppt);
        this.viewAttach = (LinearLayout) itemView.findViewById(R.id.viewAttach);

        this.rllRequestContainer = (RoundedLinearLayout) itemView.findViewById(R.id.rllRequestContainer);

    }

    /**
     * Resets and refills the whole row for the given request. Every view whose state depends on
     * the request is set again on each call, because a recycled holder still shows the previous
     * request's values. The order matters in two places: the sender text is formatted per type
     * before the bold span is applied, and all status views are hidden before the status branches
     * show some of them again.
     */
    public void initWithRequest(final KRRequest request) {
        this.request = request;

        // On layouts that are not phone-sized the card gets a 12-unit corner radius.
        if (!ScreenConfig.isPhone(itemView.getContext()))
            rllRequestContainer.setCornerRadius(12);

        // The sender must be present in the client's user map, because the name and thumbnail are
        // read from this object with no null check.
        final KRUser user = KRClient.getInstance().getUsers().get(request.getUserID());
        this.btnMenu.setVisibility(request.getKlass().isClosed() ? View.GONE : View.VISIBLE);
        this.btnMenu.setOnClickListener(null);
        // The options menu is hidden for closed classes, and opening it passes the request
        // captured at bind time.
        this.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayRequestOptions(request);
            }
        });

        // Tapping either body view opens the same screen as the action button, through
        // showRequest.
        viewAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRequest();
            }
        });

        viewAppt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRequest();
            }
        });

        // Plain name first; each case of the type switch below replaces it with a sentence built
        // from the name.
        txtUsername.setText(user.getName());
        txtPostDate.setText(DateUtil.convertDateToPrettyString(request.getDate()));
        // Loads the sender thumbnail into the circular image, scaled to fit and center-cropped,
        // with the default profile image shown while loading and on error.
        Picasso.with(itemView.getContext()).load(user.getThumbImageUrl())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.img_profile)
                .fit()
                .centerCrop()
                .error(R.drawable.img_profile)
                .centerCrop()
                .fit()
                .into(imgUserPic);

        // Appointments use the attachment view and every other type uses viewAttach, so exactly
        // one of the two is visible; the date badge starts hidden.
        viewAppt.setVisibility(request.getType() == KRRequestType.appointment ? View.VISIBLE : View.GONE);
        viewAttach.setVisibility(request.getType() == KRRequestType.appointment ? View.GONE : View.VISIBLE);
        viewDate.setVisibility(View.GONE);

        // Sets the type colour, the sender sentence and the tinted type icon for each type. Care
        // and information share the yellow colour. Only appointments also feed the request to
        // viewAppt, with its own menu hidden.
        switch (request.getType()) {
            case question:
                lblRequestType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
                txtUsername.setText(itemView.getContext().getString(R.string.push_0_asked_a_question, user.getName()));
                imgType.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_question));
                imgType.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
                break;

            case absence:
                lblRequestType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krRed));
                txtUsername.setText(itemView.getContext().getString(R.string.push_0_informed_an_absence, user.getName()));
                imgType.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_absence));
                imgType.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krRed));
                break;

            case lateness:
                lblRequestType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krOrange));
                txtUsername.setText(itemView.getContext().getString(R.string.push_0_informed_a_lateness, user.getName()));
                imgType.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_delay));
                imgType.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krOrange));
                break;

            case care:
                lblRequestType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                txtUsername.setText(itemView.getContext().getString(R.string.push_0_requested_a_special_care, user.getName()));
                imgType.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_care));
                imgType.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                break;

            case information:
                lblRequestType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                txtUsername.setText(itemView.getContext().getString(R.string.push_0_asked_a_information, user.getName()));
                imgType.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_info));
                imgType.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                break;

            case appointment:
                lblRequestType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krNeonGreen));
                txtUsername.setText(itemView.getContext().getString(R.string.push_0_requested_an_appointment, user.getName()));
                viewAppt.hideMenu();
                viewAppt.setRequest(request);
                imgType.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_appointments));
                imgType.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krNeonGreen));
                break;
        }

        // Bolds characters 0 to name length of the sentence. That covers the name only when the
        // string resource puts the name first; for a name of 5 characters, characters 0 to 5 are
        // bolded.
        SpannableStringBuilder builder = new SpannableStringBuilder(txtUsername.getText());
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        txtUsername.setText(builder);

        // capitalize upper-cases only the first character of the type's string form, so question
        // becomes Question.
        this.lblRequestType.setText(StringUtils.capitalize(request.getType().toString()));

        // For appointments the first line depends on the direction. A sender sees who the request
        // went to. A recipient sees the requesting user's name together with the students
        // concerned.
        if(request.getType() == KRRequestType.appointment) {
            if (!request.isRecipient())
                lblRequestFirstLine.setText(itemView.getContext().getString(R.string.appt_title_1, request.displayRecipients()));
            else
                lblRequestFirstLine.setText(itemView.getContext().getString(R.string.appt_title_2, request.getUser().getName(), request.displayStudents()));
        }
        else {
            // For every other type this branch ends up listing the request's students.
            if (!request.isRecipient() && request.getType() == KRRequestType.appointment)
                this.lblRequestFirstLine.setText(request.displayRecipients());
            else
                this.lblRequestFirstLine.setText(request.displayStudents());
        }

        // The date line is shown when at least one of the start and end dates is present and
        // hidden when both are null.
        this.lblRequestSecondLine.setVisibility((request.getStartDate() == null && request.getEndDate() == null) ? View.GONE : View.VISIBLE);

        if (request.getStartDate() != null || request.getEndDate() != null) {
            // Start date alone first, or the end date when there is no start date. This is
            // replaced by a full range when both dates exist.
            lblRequestSecondLine.setText(DateUtil.convertDateToPrettyString(request.getStartDate() != null ? request.getStartDate() : request.getEndDate()));

            // With both dates present the line becomes a range showing weekday, date, year and
            // time, with abbreviated month names.
            if (request.getStartDate() != null && request.getEndDate() != null)
                lblRequestSecondLine.setText(DateUtils.formatDateRange(itemView.getContext(), request.getStartDate().getTime(), request.getEndDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));

        }

        // The text line is hidden for null or empty text. For null text the label is not updated
        // either, so only its visibility changes.
        this.lblRequestThirdLine.setVisibility((request.getText() == null || request.getText().isEmpty()) ? View.GONE : View.VISIBLE);

        // Caps the preview at 100 characters: a 250-character text shows its first 100, and a
        // 40-character text is shown whole.
        if (request.getText() != null)
            this.lblRequestThirdLine.setText(request.getText().substring(0, Math.min(100, request.getText().length())));

        // Start with the status line, viewed line and action button all hidden; each branch below
        // turns on only what it needs.
        viewStatus.setVisibility(View.GONE);
        llViewedStatus.setVisibility(View.GONE);
        viewAction.setVisibility(View.GONE);

        // A cancelled request shows a red close icon with the canceller's name and the cancel
        // time. The canceller must also exist in the user map.
        if (request.getStatus() == KRRequestStatus.cancelled) {
            viewStatus.setVisibility(View.VISIBLE);
            lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorRed));
            lblStatus.setText(itemView.getContext().getString(R.string.request_cancelled_by, KRClient.getInstance().getUsers().get(request.getCancelledBy()).getName(), DateUtil.convertDateToPrettyString(request.getCancelledAt())));
            imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_close));
            imgStatus.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorRed), PorterDuff.Mode.SRC_ATOP);
        }
        else if (request.getStatus() == KRRequestStatus.approved) {
            // Approved requests show a green checkmark. The label text is then chosen by type, and
            // a later check may swap the whole status line for a button.
            viewStatus.setVisibility(View.VISIBLE);
            lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorGreen));
            imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_checkmark));
            imgStatus.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorGreen), PorterDuff.Mode.SRC_ATOP);

            // Types other than appointment and question read as confirmed by the responder, at the
            // response time.
            if (request.getType() != KRRequestType.appointment && request.getType() != KRRequestType.question)
                lblStatus.setText(itemView.getContext().getString(R.string.request_confirmed_by, KRClient.getInstance().getUsers().get(request.getRespondedBy()).getName(), DateUtil.convertDateToPrettyString(request.getRespondedAt())));
            // Questions read as answered by the responder. The blue eye line is added only when
            // the question has been viewed and the current user is a recipient; its text uses the
            // requesting user's name and the viewed time.
            if (request.getType() == KRRequestType.question) {
                if(request.isViewed() && request.isRecipient()) {
                    llViewedStatus.setVisibility(View.VISIBLE);
                    lblViewedStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
                    imgViewedStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_eye));
                    imgViewedStatus.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.krBlue), PorterDuff.Mode.SRC_ATOP);
                    lblViewedStatus.setText(itemView.getContext().getString(R.string.request_confirmed_by, request.getUser().getName(), DateUtil.convertDateToPrettyString(request.getViewedAt())));
                }
                else {
                    llViewedStatus.setVisibility(View.GONE);
                }
                lblStatus.setText(itemView.getContext().getString(R.string.request_answered_by, KRClient.getInstance().getUsers().get(request.getRespondedBy()).getName(), DateUtil.convertDateToPrettyString(request.getRespondedAt())));
            }
            // Approved appointments use a fixed confirmed text with no name or time.
            if (request.getType() == KRRequestType.appointment)
                lblStatus.setText(itemView.getContext().getString(R.string.request_confirmed));
            // A sender who has an unviewed response gets a see-response button instead of the
            // status line. This overrides the label text set above, for any type.
            if(!request.isViewed() && request.getResponse() != null && !request.isRecipient()) {
                viewStatus.setVisibility(View.GONE);
                viewAction.setVisibility(View.VISIBLE);
                btnAction.setText(itemView.getContext().getString(R.string.request_action_seeresponse));
            }
        }
        else {
            // Any status other than cancelled or approved lands here, split first by whether the
            // current user is a recipient.
            if(request.isRecipient()) {
                // A pending request gives the recipient a button whose label depends on type:
                // approve for the four notice types, answer for questions, and suggest dates for
                // appointments.
                if (request.getStatus() == KRRequestStatus.pending) {
                    viewAction.setVisibility(View.VISIBLE);
                    if (request.getType() == KRRequestType.absence || request.getType() == KRRequestType.lateness || request.getType() == KRRequestType.care || request.getType() == KRRequestType.information)
                        btnAction.setText(itemView.getContext().getString(R.string.request_action_approve));
                    if (request.getType() == KRRequestType.question)
                        btnAction.setText(itemView.getContext().getString(R.string.request_action_answer));
                    // With the isParent flag set, a pending appointment shows an orange
                    // waiting-for-date status instead of the suggest-dates button.
                    if (request.getType() == KRRequestType.appointment) {
                        if(request.isParent()) {
                            viewAction.setVisibility(View.GONE);
                            viewStatus.setVisibility(View.VISIBLE);
                            lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorOrange));
                            imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_danger));
                            imgStatus.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorOrange), PorterDuff.Mode.SRC_ATOP);
                            lblStatus.setText(itemView.getContext().getString(R.string.request_waiting_date));
                        }
                        else
                            btnAction.setText(itemView.getContext().getString(R.string.request_action_suggest_dates));
                    }
                }
                else if (request.getStatus() == KRRequestStatus.awaitingresponse) {
                    // Awaiting a response: the orange warning style is prepared first. With
                    // isParent set, the status is then swapped for a choose button.
                    viewStatus.setVisibility(View.VISIBLE);
                    lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorOrange));
                    imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_danger));
                    imgStatus.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorOrange), PorterDuff.Mode.SRC_ATOP);
                    if ((request.isParent())) {
                        viewStatus.setVisibility(View.GONE);
                        viewAction.setVisibility(View.VISIBLE);
                        btnAction.setText(itemView.getContext().getString(R.string.request_action_choose));
                    }
                    else {
                        // Without the isParent flag the warning stays visible, and only
                        // appointments get the waiting-for-date text here.
                        viewStatus.setVisibility(View.VISIBLE);
                        viewAction.setVisibility(View.GONE);
                        if (request.getType() == KRRequestType.appointment)
                            lblStatus.setText(itemView.getContext().getString(R.string.request_waiting_date));
                    }
                }
            }
            else {
                // A sender of a pending request sees an orange warning: not seen for the four
                // notice types, and waiting for an answer for questions.
                if (request.getStatus() == KRRequestStatus.pending) {
                    viewStatus.setVisibility(View.VISIBLE);
                    lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorOrange));
                    imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_danger));
                    imgStatus.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorOrange), PorterDuff.Mode.SRC_ATOP);
                    if (request.getType() == KRRequestType.absence || request.getType() == KRRequestType.lateness || request.getType() == KRRequestType.care || request.getType() == KRRequestType.information)
                        lblStatus.setText(itemView.getContext().getString(R.string.request_not_seen));
                    if (request.getType() == KRRequestType.question)
                        lblStatus.setText(itemView.getContext().getString(R.string.request_waiting_answer));
                    // For a pending appointment sent by the current user, the isParent flag
                    // decides between a waiting-for-date status and a suggest-dates button.
                    if (request.getType() == KRRequestType.appointment) {
                        if(request.isParent()) lblStatus.setText(itemView.getContext().getString(R.string.request_waiting_date));
                        else {
                            viewStatus.setVisibility(View.GONE);
                            viewAction.setVisibility(View.VISIBLE);
                            btnAction.setText(itemView.getContext().getString(R.string.request_action_suggest_dates));
                        }
                    }
                }
                else if (request.getStatus() == KRRequestStatus.awaitingresponse) {
                    // The sender side of awaiting-response mirrors the recipient side: a choose
                    // button with isParent set, otherwise the warning, with waiting-for-date text
                    // for appointments.
                    lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorOrange));
                    imgStatus.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_danger));
                    imgStatus.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorOrange), PorterDuff.Mode.SRC_ATOP);
                    if ((request.isParent())) {
                        viewStatus.setVisibility(View.GONE);
                        viewAction.setVisibility(View.VISIBLE);
                        btnAction.setText(itemView.getContext().getString(R.string.request_action_choose));
                    }
                    else {
                        viewStatus.setVisibility(View.VISIBLE);
                        viewAction.setVisibility(View.GONE);
                        if (request.getType() == KRRequestType.appointment)
                            lblStatus.setText(itemView.getContext().getString(R.string.request_waiting_date));
                    }
                }
            }

            // For absence, lateness and care requests with a start date, the badge labels get the
            // upper-cased abbreviated month and the two-digit day in the device locale.
            if (request.getType() == KRRequestType.absence || request.getType() == KRRequestType.lateness || request.getType() == KRRequestType.care) {
                viewDate.setVisibility(View.GONE);

                if (request.getStartDate() != null) {
                    viewDate.setVisibility(View.GONE);
                    txtMonth.setText(new SimpleDateFormat("MMM", Locale.getDefault()).format(request.getStartDate()).toUpperCase());
                    txtDay.setText(new SimpleDateFormat("dd", Locale.getDefault()).format(request.getStartDate()));
                }
            }
            else
                viewDate.setVisibility(View.GONE);
        }

        // The action button always leads to showRequest. Which screen opens there follows the same
        // type, status and isParent rules that chose the button's label.
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRequest();
            }
        });
    }

    /**
     * Opens the screen for the stored request with a slide-up entry animation. The cast to
     * Activity requires the row to have been inflated with an Activity context.
     */
    private void showRequest() {
        // The appointment request screen receives the request ID, and the details screen receives
        // the whole request serialized through AppUtil. Both also get the class ID and an appt
        // navigation root.
        if(request.getType() == KRRequestType.appointment) {
            // With isParent set, only the awaiting-response state opens the request screen; this
            // matches the choose button shown for that state.
            if(request.isParent()) {
                if(request.getStatus() == KRRequestStatus.awaitingresponse) {
                    Intent i = new Intent(itemView.getContext(), KRAppointmentRequestActivity.class);
                    i.putExtra("klassID", request.getKlassID());
                    i.putExtra("requestID", request.getId());
                    i.putExtra("isParent", request.isParent());
                    i.putExtra("navigation_root", "appt");
                    itemView.getContext().startActivity(i);
                    ((Activity)itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
                else {
                    Intent i = new Intent(itemView.getContext(), KRAppointmentDetailsActivity.class);
                    i.putExtra("klassID", request.getKlassID());
                    i.putExtra("request", AppUtil.serializeObject(request));
                    i.putExtra("navigation_root", "appt");
                    itemView.getContext().startActivity(i);
                    ((Activity)itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }
            else {
                // Without the isParent flag, only the pending state opens the request screen; this
                // matches the suggest-dates button. Any other status opens details.
                if(request.getStatus() == KRRequestStatus.pending) {
                    Intent i = new Intent(itemView.getContext(), KRAppointmentRequestActivity.class);
                    i.putExtra("klassID", request.getKlassID());
                    i.putExtra("requestID", request.getId());
                    i.putExtra("isParent", request.isParent());
                    i.putExtra("navigation_root", "appt");
                    itemView.getContext().startActivity(i);
                    ((Activity)itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
                else {
                    Intent i = new Intent(itemView.getContext(), KRAppointmentDetailsActivity.class);
                    i.putExtra("request", AppUtil.serializeObject(request));
                    i.putExtra("klassID", request.getKlassID());
                    i.putExtra("navigation_root", "appt");
                    itemView.getContext().startActivity(i);
                    ((Activity)itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }
        }
        else {
            // Every non-appointment type opens the generic details screen, identified by request
            // ID and class ID.
            Intent i = new Intent(itemView.getContext(), KRRequestDetailsActivity.class);
            i.putExtra("requestID", request.getId());
            i.putExtra("klassID", request.getKlassID());
            itemView.getContext().startActivity(i);
            ((Activity)itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    /**
     * Builds a list of actions allowed for the request and shows it as a titled list dialog. Each
     * entry carries its own click callback, which the dialog runs by position.
     */
    private void displayRequestOptions(final KRRequest request) {
        // Returns with no dialog when the request can be edited but not deleted. As a result, the
        // generic edit entry below appears only when the request can also be deleted.
        if(request.canEdit() && !request.canDelete()) return;

        final ArrayList<DialogOptionsItem> options = new ArrayList<>();

        // The generic edit form is offered for non-appointment types only; it is identified by
        // request ID and class ID.
        if(request.canEdit() && request.getType() != KRRequestType.appointment)
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_request), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    Intent i = new Intent(itemView.getContext(), KRRequestFormActivity.class);
                    i.putExtra("requestID", request.getId());
                    i.putExtra("klassID", request.getKlassID());
                    itemView.getContext().startActivity(i);
                    ((Activity)itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }));

        // An appointment that is not approved and has no isParent flag can be edited in the
        // appointment request screen, with the same extras showRequest uses.
        if(request.getType() == KRRequestType.appointment && request.getStatus() != KRRequestStatus.approved && !request.isParent())
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_request_appointment), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    Intent i = new Intent(itemView.getContext(), KRAppointmentRequestActivity.class);
                    i.putExtra("klassID", request.getKlassID());
                    i.putExtra("requestID", request.getId());
                    i.putExtra("isParent", request.isParent());
                    i.putExtra("navigation_root", "appt");
                    itemView.getContext().startActivity(i);
                    ((Activity)itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }));

        // Cancelling is offered only for approved requests. Non-appointment types other than
        // questions can be cancelled only by a user who is not a recipient.
        if(request.getStatus() == KRRequestStatus.approved) {
            if (request.getType() != KRRequestType.appointment && request.getType() != KRRequestType.question && !request.isRecipient())
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_cancel_request), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Asks for a free-text reason in a four-line multi-line field inside a
                        // confirmation dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                        builder.setTitle(itemView.getContext().getString(R.string.str_dialog_title_cancel_request));
                        builder.setMessage(itemView.getContext().getString(R.string.str_dialog_content_cancel_request));

                        final EditText input = new EditText(itemView.getContext());

                        input.setLines(4);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        input.setHint(itemView.getContext().getString(R.string.str_dialog_content_cancel_request_hint));

                        builder.setView(input);

                        // OK passes whatever was typed, possibly an empty string, to
                        // request.cancel. The negative button only closes the dialog.
                        builder.setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String reason = input.getText().toString();
                                request.cancel(reason, null);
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
                }));
            // Approved appointments can be cancelled only while their start time is still in the
            // future. getStartDate must be non-null here, since its time is read without a check.
            if (request.getType() == KRRequestType.appointment && request.getStartDate().getTime() > new Date().getTime())
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_cancel_request_appointment), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Same reason dialog as the generic cancel, with appointment-specific
                        // title and message texts.
                        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                        builder.setTitle(itemView.getContext().getString(R.string.str_dialog_title_cancel_request_appt));
                        builder.setMessage(itemView.getContext().getString(R.string.str_dialog_content_cancel_request_appt));

                        final EditText input = new EditText(itemView.getContext());

                        input.setLines(4);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        input.setHint(itemView.getContext().getString(R.string.str_dialog_content_cancel_request_hint));

                        builder.setView(input);

                        builder.setPositiveButton(R.string.str_label_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String reason = input.getText().toString();
                                request.cancel(reason, null);
                            }
                        });
                        builder.setNegativeButton(R.string.str_label_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        MessageDialog.showDialog(builder);
                    }
                }));
        }
        // Delete is added whenever canDelete allows it, after a confirmation alert. Only the
        // positive choice calls request.delete; the other choice does nothing.
        if(request.canDelete()) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_request), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_request),
                            itemView.getContext().getString(R.string.str_dialog_content_delete_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    request.delete(null);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                }
            }));
        }

        // The adapter and the click handler share the same options list, so the tapped position
        // maps straight to the entry that was added in that order.
        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        builder.setTitle(R.string.str_dialog_options_title);
        DialogOptionsAdaper adapter = new DialogOptionsAdaper(itemView.getContext(), options);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Entries without a listener are ignored when tapped.
                DialogOptionsItem item = options.get(which);
                if (item.clickListener != null) {
                    item.clickListener.onClick();
                }
            }
        });

        builder.show();
    }

}
