/*
 * Shows a post's event as a card: the title, a formatted date range, a month and day badge taken
 * from the start date, an optional location and a cover image loaded by Picasso. Tapping the card
 * opens the event details screen with the post and klass ids as extras. The calendar button sends
 * an ACTION_EDIT intent that fills in the event's times, title, description and location for a
 * calendar app.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KREventDetailsActivity;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.sdk.model.KRPostEvent;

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

    private KRPost post;

    public PostAttachmentEventView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentEventView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentEventView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentEventView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setPost(final KRPost post) {
        this.post = post;

        // The event and both of its dates are used without null checks.
        final KRPostEvent event = post.getEvent();
        title.setText(event.getTitle());
        // Formats start and end as one range string. The flags add the weekday, year and time, and
        // abbreviate month and weekday names.
        dateTime.setText(DateUtils.formatDateRange(getContext(), event.getStartDate().getTime(), event.getEndDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
        // Uses the default locale and time zone. "MMM" gives the abbreviated month name, and "dd"
        // gives a two-digit day, so the 5th shows as 05.
        SimpleDateFormat parsed = new SimpleDateFormat("MMM");
        month.setText(parsed.format(event.getStartDate()));
        SimpleDateFormat parsed2 = new SimpleDateFormat("dd");
        day.setText(parsed2.format(event.getStartDate()));

        // Only null hides the location; an empty string still leaves the row visible.
        location.setVisibility(event.getLocation() != null ? View.VISIBLE : View.GONE);
        if (event.getLocation() != null) {
            location.setText(event.getLocation());
        }
        // The classroom drawable is shown both while loading and on failure. fit() waits until the
        // ImageView has been measured.
        Picasso.with(getContext()).load(event.getCoverUrl()).fit().centerCrop().
                placeholder(R.drawable.classroom).fit().centerCrop().error(R.drawable.classroom).fit().centerCrop().into(cover);
        // A click on the whole card, not on a child, opens the details screen.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), KREventDetailsActivity.class);
                intent.putExtra("postID", post.getId());
                intent.putExtra("klassID", post.getKlassID());
                // The transition call that follows casts the context to Activity, so this view
                // must be inflated with an Activity context.
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });

        btnCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An edit intent with the calendar event item MIME type. Begin and end times are
                // passed as epoch milliseconds from the event's Date objects.
                Intent calIntent = new Intent(Intent.ACTION_EDIT);
                calIntent.setType("vnd.android.cursor.item/event");
                calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime());
                calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime());
                calIntent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
                calIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());

                // The location extra is added only when present, leaving the calendar app's field
                // empty otherwise.
                if (event.getLocation() != null) {
                    calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
                }
                ((Activity) getContext()).startActivity(calIntent);

            }
        });
    }

    /**
     * Runs in every constructor, so all child views are looked up before setPost.
     */
    private void init() {
        inflate(getContext(), R.layout.view_post_attach_event, this);
        title = (TextView) findViewById(R.id.txt_attachevent_title);
        dateTime = (TextView) findViewById(R.id.txt_attachevent_period);
        month = (TextView) findViewById(R.id.txt_attachevent_month);
        day = (TextView) findViewById(R.id.txt_attachevent_date);
        location = (TextView) findViewById(R.id.txt_attachevent_location);
        cover = (ImageView) findViewById(R.id.img_attachevent_picture);
        btnCalendar = (ImageView) findViewById(R.id.btn_attachevent_add);
    }
}
