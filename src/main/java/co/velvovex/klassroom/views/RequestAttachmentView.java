/*
 * Fills a tappable card from a KRRequest. `init` inflates `row_request_body` into this layout and
 * caches its labels and date badge. `setRequest` writes a title line, a date line and a text
 * excerpt, shows a month/day badge only for appointments, and installs a click listener. A tap
 * calls `showRequest`, which opens `KRRequestDetailsActivity` for the request stored by the last
 * `setRequest` call.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRRequestDetailsActivity;
import co.velvovex.klassroom.sdk.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.model.KRRequest;
import co.velvovex.klassroom.util.DateUtil;

import java.text.SimpleDateFormat;

public class RequestAttachmentView extends LinearLayout {
    /**
     * Set by setRequest and read by showRequest when the view is tapped; it is null until
     * setRequest has run.
     */
    private KRRequest request;

    public TextView lblRequestFirstLine;
    public TextView lblRequestSecondLine;
    public TextView lblRequestThirdLine;
    public RoundedLinearLayout viewDate;
    public TextView txtMonth;
    public TextView txtDay;

    public RequestAttachmentView(Context context) {
        super(context);
        // Every constructor calls init, so the child views are bound whether the view is built in
        // code or inflated from XML, which uses the two-argument constructor.
        init();
    }

    public RequestAttachmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RequestAttachmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RequestAttachmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setRequest(KRRequest request) {
        this.request = request;

        // The badge is hidden first so that a view reused for a non-appointment request does not
        // keep a badge left over from an earlier appointment.
        viewDate.setVisibility(View.GONE);

        // Only the appointment case fills and shows the badge; every other type leaves it gone.
        // The "dd" pattern pads single-digit days, so the 7th of a month shows as 07.
        switch (request.getType()) {
            case appointment:
                SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM");
                txtMonth.setText(sdfMonth.format(request.getStartDate()));

                SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
                txtDay.setText(sdfDay.format(request.getStartDate()));

                viewDate.setVisibility(View.VISIBLE);

                break;
        }

        // When isRecipient is false the title shows the recipients; otherwise it shows the
        // students, plus the requesting user's name for appointments. Appointments wrap these
        // values in a string resource, while other types show them bare.
        if (request.getType() == KRRequestType.appointment) {
            if (!request.isRecipient()) {
                lblRequestFirstLine.setText(getContext().getString(R.string.appt_title_1, request.displayRecipients()));
            } else {
                lblRequestFirstLine.setText(getContext().getString(R.string.appt_title_2, request.getUser().getName(), request.displayStudents()));
            }
        } else if (!request.isRecipient()) {
            lblRequestFirstLine.setText(request.displayRecipients());
        } else {
            lblRequestFirstLine.setText(request.displayStudents());
        }

        // The second line is hidden only when both dates are null; a start date alone or an end
        // date alone is enough to show it.
        lblRequestSecondLine.setVisibility(request.getStartDate() == null && request.getEndDate() == null ? GONE : VISIBLE);
        if (request.getStartDate() != null || request.getEndDate() != null) {
            lblRequestSecondLine.setText(DateUtil.convertDateToPrettyString(request.getStartDate() != null ? request.getStartDate() : request.getEndDate()));

            // When there are both a start and an end date, the date range replaces the single
            // start date set just above.
            if (request.getEndDate() != null && request.getStartDate() != null) {
                lblRequestSecondLine.setText(DateUtils.formatDateRange(getContext(), request.getStartDate().getTime(), request.getEndDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL));
            }
        }

        // The third line is shown only for non-empty text, and it is cut to its first 100
        // characters. A 250-character text shows characters 0 to 99, while a 40-character text is
        // shown whole.
        lblRequestThirdLine.setVisibility((request.getText() == null || request.getText().isEmpty()) ? GONE : VISIBLE);
        if (request.getText() != null) {
            lblRequestThirdLine.setText(request.getText().substring(0, Math.min(100, request.getText().length())));
        }

        // Each setRequest call replaces the listener, and the click reads the request field at tap
        // time.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRequest();
            }
        });
    }

    private void showRequest() {
        Intent intent = new Intent(getContext(), KRRequestDetailsActivity.class);
        // Only the two ids travel to the details screen, under the keys "requestID" and "klassID",
        // not the request object itself.
        intent.putExtra("requestID", request.getId());
        intent.putExtra("klassID", request.getKlassID());
        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    private void init() {
        // Passing this as the root attaches the inflated layout as children of this view, so the
        // findViewById calls below search those children.
        inflate(getContext(), R.layout.row_request_body, this);

        lblRequestFirstLine = (TextView) findViewById(R.id.request_lblRequestFirstLine);
        lblRequestSecondLine = (TextView) findViewById(R.id.request_lblRequestSecondLine);
        lblRequestThirdLine = (TextView) findViewById(R.id.request_lblRequestThirdLine);

        txtMonth = (TextView) findViewById(R.id.txtMonth);
        txtDay = (TextView) findViewById(R.id.txtDay);

        viewDate = (RoundedLinearLayout) findViewById(R.id.viewDate);
    }
}
