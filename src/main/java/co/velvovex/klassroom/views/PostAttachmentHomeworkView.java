/*
 * Shows a homework post: its title, the assignment text (hidden when empty), a due-date line and
 * an estimated-time row (hidden when the minutes are 0). Tapping the card opens the homework
 * details screen. Below that sits an action row. A views counter links to the viewer list, but
 * only for non-campaign posts seen by a klass admin, the owner or the post's author. A trash icon
 * appears when the post can be deleted and asks for confirmation first. The counter's color shows
 * whether the current user has viewed the post, and showActions set to false hides the whole
 * action row.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.ViewListActivity;
import co.velvovex.klassroom.activity.filterhomework.KRHomeworkDetailsActivity;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.sdk.model.KRPostHomework;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.TextUtil;

public class PostAttachmentHomeworkView extends LinearLayout {
    TextView txtTitle;
    TextView txtAssignment;
    TextView txtETA;
    TextView txtDate;
    LinearLayout viewETA;
    public TextView txtViews;
    public ImageView imgViews;
    public ImageView imgTrash;
    public LinearLayout viewViews;

    private KRPost post;

    public PostAttachmentHomeworkView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentHomeworkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentHomeworkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentHomeworkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shows the views row and the trash icon by default.
     */
    public void setPost(KRPost post) {
        setPost(post, true);
    }

    /**
     * Every widget state is set on each call, so a reused view does not keep anything from a
     * previous post.
     */
    public void setPost(final KRPost post, boolean showActions) {
        this.post = post;
        KRPostHomework homework = post.getHomework();
        txtTitle.setText(homework.getDefaultTitle());
        txtAssignment.setText(homework.getAssignment());
        txtDate.setText(getContext().getString(R.string.to_do_for, DateUtil.convertDateToShortPrettyString(getContext(), homework.getDueDate())));
        // TextUtil.isNullOrEmpty hides the assignment for both null and empty text.
        txtAssignment.setVisibility(TextUtil.isNullOrEmpty(homework.getAssignment()) ? GONE : VISIBLE);
        viewETA.setVisibility(homework.getMinutes() == 0 ? GONE : VISIBLE);
        viewViews.setVisibility(View.GONE);
        txtViews.setTextColor(ContextCompat.getColor(getContext(), R.color.colorClassName));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), KRHomeworkDetailsActivity.class);
                intent.putExtra("postID", post.getId());
                intent.putExtra("klassID", post.getKlassID());
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });

        // Resets the action row to visible, the trash icon to hidden and the counter to no
        // listener before the permission checks below decide again.
        viewViews.setVisibility(View.VISIBLE);
        imgTrash.setVisibility(View.GONE);
        txtViews.setOnClickListener(null);
        // Posts with a campaign id never show a count.
        if (post.getCampaignID() == null) {
            // The author check compares the current user's id case-insensitively. In the count,
            // the denominator is the larger of views and active members, so it never reads below
            // the numerator: 12 views with 10 active members shows 12 of 12.
            if (post.getKlass().isAdmin() || post.getKlass().isOwner() || post.getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getId())) {

                //Views
                txtViews.setText(getContext().getString(R.string.str_label_view,
                        post.getViewsCount(),
                        Math.max(post.getViewsCount(), post.getKlass().getActiveMembers().size())));
                // Only viewers who see the count can open the list of who viewed the post.
                txtViews.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), ViewListActivity.class);
                        intent.putExtra("klassID", post.getKlassID());
                        intent.putExtra("postID", post.getId());
                        getContext().startActivity(intent);
                        ((Activity) getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    }
                });

            } else {
                //Views
                txtViews.setText("");
            }
        } else {
            //Views
            txtViews.setText("");
        }

        // The trash icon asks for confirmation first. Only the positive button deletes, and the
        // negative button does nothing.
        if (post.canDelete()) {
            imgTrash.setVisibility(View.VISIBLE);
            imgTrash.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageDialog.showAlertMsg(getContext(), getContext().getString(R.string.str_dialog_title_delete_post), getContext().getString(R.string.str_dialog_content_delete_post), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Deletes with no callback, so this view does not change itself after
                            // the deletion.
                            post.delete(null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        // nothing
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                }
            });
        }

        // Blue means the current user has viewed the post and red means not. The icon is set again
        // before tinting, and SRC_ATOP colors only its drawn pixels.
        if (post.isViewed()) {
            txtViews.setTextColor(ContextCompat.getColor(getContext(), R.color.krBlue));
            imgViews.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_views));
            imgViews.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krBlue), PorterDuff.Mode.SRC_ATOP);
        } else {
            txtViews.setTextColor(ContextCompat.getColor(getContext(), R.color.krRed));
            imgViews.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_views));
            imgViews.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krRed), PorterDuff.Mode.SRC_ATOP);
        }
        // Runs last, after the listeners are attached, so with showActions false the counter and
        // the trash icon are hidden even though they stay wired.
        if(!showActions) {
            viewViews.setVisibility(View.GONE);
            imgTrash.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the homework row layout and caches its children. Every constructor calls this
     * before setPost.
     */
    private void init() {
        inflate(getContext(), R.layout.row_attach_homework, this);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtAssignment = (TextView) findViewById(R.id.txtAssignment);
        txtDate = (TextView) findViewById(R.id.txtDate);
        viewETA = (LinearLayout) findViewById(R.id.viewETA);
        txtETA = (TextView) findViewById(R.id.txtETA);
        txtViews = (TextView) findViewById(R.id.txt_rowpost_views);
        imgViews = (ImageView) findViewById(R.id.img_rowpost_eye);
        imgTrash = (ImageView) findViewById(R.id.imgTrash);
        viewViews = (LinearLayout) findViewById(R.id.post_viewViews);
    }
}
