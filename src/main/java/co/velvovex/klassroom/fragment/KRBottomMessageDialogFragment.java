/*
 * Shows a bottom sheet with an optional title, description, button, image and appointment date and
 * time, all taken from the arguments bundle that newInstance builds. onViewCreated reads those
 * arguments with defaults, binds the views in initUI and then fills them in updateUI. updateUI
 * hides each text part whose string is empty, and hides the appointment card when the timestamp is
 * 0. A press on the button dismisses the sheet and then notifies the listener set through
 * setOnButtonClickedListener, if there is one.
 */
package co.velvovex.klassroom.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.util.Date;

public class KRBottomMessageDialogFragment extends ExpandedBottomSheetDialogFragment {

    /**
     * Bundle keys written by newInstance and read back in onViewCreated; the suffix of each name
     * gives the stored type.
     */
    private static final String TITLE_MESSAGE_STRING = "title_message_string";
    private static final String DESCRIPTION_MESSAGE_STRING = "description_message_string";
    private static final String APPOINTMENT_DATE_LONG = "appointment_date_long";
    private static final String BUTTON_MESSAGE_STRING = "button_message_string";
    private static final String IMG_SOURCE_INT = "img_source_int";
    private Button btnConfirmButton;
    private ImageView imgCheck;

    private String titleMessage;
    private String descriptionMessage;
    private String buttonMessage;
    private int imgSource;
    /**
     * Appointment time in epoch milliseconds; 0 means there is no appointment and hides the card.
     */
    private long appointmentDateLong;
    private TextView txtAppointmentDate;
    private TextView txtAppointmentTime;
    private KRTitleTextView txtTitle;
    private CardView cvMyAppointment;
    private TextView txtDescription;

    private OnButtonClickedListener onButtonClickedListener;

    /**
     * Taken from the inflated view in onViewCreated and used by updateUI for date formatting and
     * drawable lookup, so updateUI must not run before it is set.
     */
    private Context context;


    public KRBottomMessageDialogFragment() {

    }

    /**
     * Pass an empty string for any text that should be hidden, and 0 for appointmentDate to hide
     * the appointment card; imgSource is a drawable resource id.
     */
    public static KRBottomMessageDialogFragment newInstance(String titleMessage, String descriptionMessage, String buttonMessage, int imgSource, long appointmentDate) {
        Bundle args = new Bundle();
        args.putString(TITLE_MESSAGE_STRING, titleMessage);
        args.putString(DESCRIPTION_MESSAGE_STRING, descriptionMessage);
        args.putString(BUTTON_MESSAGE_STRING, buttonMessage);
        args.putInt(IMG_SOURCE_INT, imgSource);
        args.putLong(APPOINTMENT_DATE_LONG, appointmentDate);

        KRBottomMessageDialogFragment fragment = new KRBottomMessageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_bottom_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        // Without arguments nothing is bound or filled in, and the layout stays as inflated.
        if (extras != null) {
            context = view.getContext();
            // Bundle.getString with a default also returns the default when null was stored, so a
            // null text passed to newInstance becomes "" and is hidden instead of failing isEmpty.
            titleMessage = extras.getString(TITLE_MESSAGE_STRING, "");
            descriptionMessage = extras.getString(DESCRIPTION_MESSAGE_STRING, "");
            buttonMessage = extras.getString(BUTTON_MESSAGE_STRING, "");
            // The drawable default applies only when the key is absent, and newInstance always
            // writes it.
            imgSource = extras.getInt(IMG_SOURCE_INT, R.drawable.ic_confirmed);
            appointmentDateLong = extras.getLong(APPOINTMENT_DATE_LONG, 0L);
            initUI(view);
            updateUI();
        }
    }

    private void initUI(View view) {
        btnConfirmButton = view.findViewById(R.id.btn_confirm);
        txtTitle = view.findViewById(R.id.txt_title);
        txtDescription = view.findViewById(R.id.txt_description);
        txtAppointmentDate = view.findViewById(R.id.txt_appointment_date);
        txtAppointmentTime = view.findViewById(R.id.txt_appointment_time);
        imgCheck = view.findViewById(R.id.img_comfirmed);
        cvMyAppointment = view.findViewById(R.id.cv_my_appointment);
    }

    private void updateUI() {
        if (!titleMessage.isEmpty()) {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(titleMessage);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        if (!descriptionMessage.isEmpty()) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(descriptionMessage);
        } else {
            txtDescription.setVisibility(View.GONE);
        }

        if (!buttonMessage.isEmpty()) {
            btnConfirmButton.setVisibility(View.VISIBLE);
            btnConfirmButton.setText(buttonMessage);
        } else {
            btnConfirmButton.setVisibility(View.GONE);
        }

        // For example, 0 hides the card, while any other millisecond count is shown twice: as a
        // short date and as a 24-hour time of the same instant.
        if (appointmentDateLong != 0L) {
            cvMyAppointment.setVisibility(View.VISIBLE);
            txtAppointmentDate.setText(DateUtil.convertDateToShortPrettyString(context, new Date(appointmentDateLong)));
            txtAppointmentTime.setText(DateUtil.convertTimeToString24H(context, new Date(appointmentDateLong)));
        } else {
            cvMyAppointment.setVisibility(View.GONE);
        }

        imgCheck.setImageDrawable(context.getDrawable(imgSource));

        // Dismisses first, so the listener runs after the sheet has started closing; the listener
        // is read at click time, so one set after the view is shown still receives the call.
        btnConfirmButton.setOnClickListener(v -> {
            dismiss();
            if (onButtonClickedListener != null) {
                onButtonClickedListener.onButtonClicked();
            }
        });
    }

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
        this.onButtonClickedListener = onButtonClickedListener;
    }

    /**
     * Callback for the single button, called with no data after the sheet is dismissed.
     */
    public interface OnButtonClickedListener {
        public void onButtonClicked();
    }
}
