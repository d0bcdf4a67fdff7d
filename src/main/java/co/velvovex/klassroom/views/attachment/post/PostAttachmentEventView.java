/*
 * Renders a post's event as a card with its title, a formatted date range, a month and day badge,
 * an optional location and a cover image. Tapping the card opens KREventDetailsActivity for the
 * post, and the calendar button opens a calendar app's edit screen prefilled with the event. The
 * badge and both click paths read the event taken from the post when setPost runs, so setPost must
 * be called before the card is shown and called again to rebind it.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KREventDetailsActivity;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostEvent;
import co.velvovex.klassroom.views.containers.RoundedLinearLayout;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

public class PostAttachmentEventView extends LinearLayout {
    TextView title;
    TextView dateTime;
    TextView month;
    TextView day;
    TextView location;
    ImageView cover;
    ImageView btnCalendar;
    /*KEEP ROUNDEDLAYOUT!!!!*/
    public RoundedLinearLayout layout;

    public PostAttachmentEventView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PostAttachmentEventView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_post_attach_event, this);
        title = (TextView) findViewById(R.id.txt_attachevent_title);
        dateTime = (TextView) findViewById(R.id.txt_attachevent_period);
        month = (TextView) findViewById(R.id.txt_attachevent_month);
        day = (TextView) findViewById(R.id.txt_attachevent_date);
        location = (TextView) findViewById(R.id.txt_attachevent_location);
        cover = (ImageView) findViewById(R.id.img_attachevent_picture);
        btnCalendar = (ImageView) findViewById(R.id.btn_attachevent_add);
        layout = (RoundedLinearLayout) findViewById(R.id.layout);

    }
    private KRPost post;
    /**
     * Requires post.getEvent() to return an event with non-null start and end dates; its location
     * may be null.
     */
    public void setPost(KRPost post)
    {
        this.post = post;
        final KRPostEvent event = post.getEvent();
        title.setText(event.getTitle());
        // The range is formatted with time, weekday, date and year, all abbreviated, in the
        // device's locale and time zone.
        dateTime.setText(DateUtils.formatDateRange(getContext(), event.getStartDate().getTime(), event.getEndDate().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        // Month and day come from the start date only, in the default locale, so a start on the
        // 5th shows as 05.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
        month.setText(dateFormat.format(event.getStartDate()));
        dateFormat = new SimpleDateFormat("dd");
        day.setText(dateFormat.format(event.getStartDate()));
        location.setVisibility((event.getLocation() != null)? VISIBLE: GONE);
        // Only the setText is guarded by this if, so the Picasso load below runs for every event.
        if (event.getLocation() != null)
            location.setText(event.getLocation());
            // Picasso fits and center-crops the cover into the ImageView and shows the classroom
            // drawable both while loading and if loading fails.
            Picasso.with(getContext())
                    .load(event.getCoverUrl())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.classroom)
                    .fit()
                    .centerCrop()
                    .into(cover);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), KREventDetailsActivity.class);
                // The details screen receives the post and klass ids under the keys postID and
                // klassID, plus navigation_root set to event.
                intent.putExtra("postID", post.getId());
                intent.putExtra("klassID", post.getKlassID());
                intent.putExtra("navigation_root", "event");
                // After the launch, the context is cast to Activity for the slide-up transition,
                // so this view must live in an Activity.
                getContext().startActivity(intent);
                ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });

        btnCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_EDIT with the calendar event item type asks a calendar app to open a new
                // event prefilled with its begin and end times in epoch milliseconds, its title,
                // its description and, when present, its location.
                Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
                calendarIntent.setType("vnd.android.cursor.item/event");

                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime());
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime());
                calendarIntent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
                calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
                if (event.getLocation() != null)
                    calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());

                ((Activity)getContext()).startActivity(calendarIntent);
            }
        });
    }
}
