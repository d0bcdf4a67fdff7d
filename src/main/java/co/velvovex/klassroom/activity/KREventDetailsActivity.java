/*
 * Shows one event attached to a class post and lets the user copy it into the device calendar or,
 * for editable posts, open the event form. The class and post IDs come from the launching intent.
 * Each is looked up in KRClient's cached data first and fetched only when missing, and initUI runs
 * once both the post and its event are known. onResume repeats the post lookup and redraw whenever
 * the class is known, so the screen is rebuilt from the current post data each time it returns to
 * the foreground.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostEvent;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;

public class KREventDetailsActivity extends BaseActivity {
    TextView title, lblDescription;
    TextView dateTime, month, day, location;
    ImageView cover, btnCalendar;
    LinearLayout viewLocation;

    TextView btnEdit;

    KRKlass klass;
    KRPost post;
    /**
     * This placeholder is replaced by the post's event before initUI reads it.
     */
    KRPostEvent event = new KRPostEvent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);

        initVariables();
    }

    private void initVariables() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        title = findViewById(R.id.txt_attachevent_title);
        lblDescription = findViewById(R.id.eventDetails_lblDescription);
        dateTime = findViewById(R.id.txt_attachevent_period);
        month = findViewById(R.id.txt_attachevent_month);
        day = findViewById(R.id.txt_attachevent_date);
        location = findViewById(R.id.txt_attachevent_location);
        cover = findViewById(R.id.img_attachevent_picture);
        btnCalendar = (ImageView) findViewById(R.id.btn_attachevent_add);
        viewLocation = (LinearLayout) findViewById(R.id.viewLocation);
        btnEdit = findViewById(R.id.btnEdit);

        final String strKlassID = getIntent().getStringExtra("klassID");
        // The class is looked up in the cached class map by the "klassID" extra.
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if(klass == null) {
            // On a cache miss, all classes are fetched and the lookup is tried again. A class
            // still missing after that is handled in _initAfter.
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    _initAfter();
                }
            });
        }else {
            _initAfter();
        }
    }

    private void _initAfter() {
        // A class that cannot be found even after fetching closes the screen.
        if(klass == null) {
            onBack();
            return;
        }
        // The post is taken from the class's cached posts and loaded by ID only when absent.
        // initUI runs after the post is available in either case.
        post = klass.getPosts().get(getIntent().getStringExtra("postID"));
        if(post == null) {
            klass.loadPost(getIntent().getStringExtra("postID"), new KRApiHandler<KRPost>() {
                @Override
                public void onSuccess(KRPost postDetails) {
                    post = postDetails;
                    event = post.getEvent();
                    initUI();
                }
            });
        }else {
            event = post.getEvent();
            initUI();
        }
    }

    private void initUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_title_event);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KREventDetailsActivity.this.onBack();
            }
        });

        title.setText(event.getTitle());
        lblDescription.setText(event.getDescription());

        // Shows start and end as one range, including weekday, date, abbreviated month, year and
        // time.
        dateTime.setText(DateUtils
                .formatDateRange(this,
                        event.getStartDate().getTime(), event.getEndDate().getTime(),
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                                | DateUtils.FORMAT_SHOW_TIME));

        // The calendar-style badge is built from the start date only, in the default locale and
        // time zone; "dd" pads to two digits, so the 5th shows as "05".
        SimpleDateFormat sdfShortMonth = new SimpleDateFormat("MMM");
        month.setText(sdfShortMonth.format(event.getStartDate()));
        SimpleDateFormat sdfShortDate = new SimpleDateFormat("dd");
        day.setText(sdfShortDate.format(event.getStartDate()));

        if(event.getLocation() != null) {
            location.setText(event.getLocation());
        }

        // The location row is hidden entirely when the event has no location.
        viewLocation.setVisibility(event.getLocation() != null ? View.VISIBLE : View.GONE);

        Glide.with(this).load(event.getCoverThumbUrl()).fitCenter().placeholder(R.drawable.classroom).fitCenter().error(R.drawable.classroom).fitCenter().dontAnimate().into(cover);

        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new-calendar-event editor prefilled with the start and end milliseconds,
                // title and description, plus the location when there is one.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");

                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime());
                intent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
                intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());

                if(event.getLocation() != null) {
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
                }

                startActivity(intent);
            }
        });

        // The edit button is shown only when post.canEdit() allows it.
        btnEdit.setVisibility(post.canEdit() ? View.VISIBLE : View.GONE);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the event from the post again rather than from the field, serialises it
                // for the form, and opens the form in edit mode with the post and class IDs.
                KRPostEvent event = post.getEvent();
                Intent intent = new Intent(KREventDetailsActivity.this, KREventFormActivity.class);
                intent.putExtra("editMode", true);
                intent.putExtra("postID", post.getId());
                intent.putExtra("klassID", post.getKlassID());
                intent.putExtra("event", AppUtil.serializeObject(event));
                intent.putExtra("navigation", navigationName);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });
    }

    private void onBack() {
        finish();
        // Closes with a slide-up exit. This path is used by the header's close button and when the
        // class is missing.
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the class is cached at launch, onCreate has already built the screen, so it is
        // built a second time here.
        if(klass != null) {
            _initAfter();
        }
    }
}
