/*
 * Shows a post's homework as a row: the title (default text when blank), the assignment (hidden
 * when empty), the due date, and an estimated-time block that appears only when minutes is
 * nonzero. setPost must be called after construction. It binds the text and sets three click
 * targets. A tap on the row opens the homework details screen. A tap on the views label opens the
 * viewer list, but only for eligible users. A tap on the trash icon asks for confirmation and then
 * deletes the post. The click handlers cast the context to Activity for the slide transition, so
 * the view must live in an Activity. Each constructor calls init, which inflates the layout and
 * caches the child views.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.ViewListActivity;
import co.velvovex.klassroom.activity.filterhomework.KRHomeworkDetailsActivity;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostHomework;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;

public class PostAttachmentHomeworkView extends LinearLayout {

    TextView txtTitle;
    TextView txtAssignment;
    TextView txtDate;

    LinearLayout viewETA;

    TextView txtETA;

    public LinearLayout viewViews;
    public TextView txtViews;
    public ImageView imgViews;

    public ImageView imgTrash;

    private KRPost post;

    public PostAttachmentHomeworkView(Context context) {
        super(context);
        init();
    }

    public PostAttachmentHomeworkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmentHomeworkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmentHomeworkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Binds with interactions enabled, so the views counter and trash icon may show.
     */
    public void setPost(KRPost post){
        setPost(post, true);
    }

    /**
     * Can be called again to bind another post. Visibility, text and listeners are set again on
     * each call, so state from an earlier post does not carry over.
     */
    public void setPost(final KRPost post, boolean isInteractionsEnabled){

        this.post = post;
        final KRPostHomework homework = post.getHomework();

        txtTitle.setText(homework.getDefaultTitle());
        txtAssignment.setText(homework.getAssignment());

        // The due date is formatted by DateUtil and placed into the to_do_for string.
        txtDate.setText(getContext().getString(R.string.to_do_for, DateUtil.convertDateToShortPrettyString(getContext(), homework.getDueDate())));

        txtAssignment.setVisibility(TextUtil.isNullOrEmpty(homework.getAssignment()) ? View.GONE : View.VISIBLE);
        // A minutes value of 0 hides the estimated-time block; for example, 30 shows it.
        viewETA.setVisibility(homework.getMinutes() == 0 ? View.GONE : View.VISIBLE);


        viewViews.setVisibility(View.GONE);
        txtViews.setTextColor(ContextCompat.getColor(getContext(), R.color.colorClassName));


        // Passes postID and klassID so the details screen can find the post.
        PostAttachmentHomeworkView.this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent homework = new Intent(PostAttachmentHomeworkView.this.getContext(), KRHomeworkDetailsActivity.class);
                homework.putExtra("postID", post.getId());
                homework.putExtra("klassID", post.getKlassID());
                PostAttachmentHomeworkView.this.getContext().startActivity(homework);
                ((Activity) PostAttachmentHomeworkView.this.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });

        // From here the views block is visible; only the isInteractionsEnabled check at the end
        // hides it again.
        viewViews.setVisibility(View.VISIBLE);
        // Trash starts hidden so that a reused view that showed trash for an earlier post hides it
        // unless this post passes canDelete.
        imgTrash.setVisibility(View.GONE);

        // The view count is shown only for posts with no campaign id, and only to a class admin,
        // the class owner, or the post's author. The author's user id is compared
        // case-insensitively.
        if(post.getCampaignID() == null && (post.getKlass().isAdmin() || post.getKlass().isOwner() || post.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId()))){

            // The second number is max(views, active members), so it is never below the first. For
            // example, 4 views with 10 members gives 4 and 10, and 12 views with 10 members gives
            // 12 and 12.
            txtViews.setText(getContext().getString(R.string.str_label_view, post.getViewsCount(), Math.max(post.getViewsCount(), post.getKlass().getActiveMembers().size())));
            txtViews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent viewList = new Intent( PostAttachmentHomeworkView.this.getContext(), ViewListActivity.class);
                    viewList.putExtra("klassID", post.getKlassID());
                    viewList.putExtra("postID", post.getId());

                    PostAttachmentHomeworkView.this.getContext().startActivity(viewList);
                    ((Activity)PostAttachmentHomeworkView.this.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            });

        }else{
            // Clears the text and listener so that a reused view does not keep a clickable count
            // from an earlier post.
            txtViews.setText("");
            txtViews.setOnClickListener(null);
        }


        if (post.canDelete()) {
            imgTrash.setVisibility(VISIBLE);

            imgTrash.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    String title = getContext().getString(R.string.str_dialog_title_delete_post);
                    String msg = getContext().getString(R.string.str_dialog_content_delete_post);

                    MessageDialog.showAlertMsg(PostAttachmentHomeworkView.this.getContext(), title, msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes with a null argument to delete. The negative button does
                            // nothing beyond closing the dialog.
                            post.delete(null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });
        }

        // The count text and eye icon are tinted blue when the post has been viewed and red
        // otherwise. The drawable is loaded again before SRC_ATOP tinting.
        if(post.isViewed()){
            txtViews.setTextColor(ContextCompat.getColor(getContext(), R.color.krBlue));
            imgViews.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_views));
            imgViews.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krBlue), PorterDuff.Mode.SRC_ATOP);
        }else{
            txtViews.setTextColor(ContextCompat.getColor(getContext(), R.color.krRed));
            imgViews.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_views));
            imgViews.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.krRed), PorterDuff.Mode.SRC_ATOP);
        }

        // Runs last so it overrides the visibility set above for both the views block and the
        // trash icon.
        if(!isInteractionsEnabled){
            viewViews.setVisibility(GONE);
            imgTrash.setVisibility(GONE);
        }

    }

    /**
     * Inflates with this view as root, so findViewById below finds the layout's children directly.
     */
    private void init() {
        inflate(getContext(), R.layout.row_attach_homework, this);


        txtTitle = findViewById(R.id.txtTitle);
        txtAssignment = findViewById(R.id.txtAssignment);
        txtDate = findViewById(R.id.txtDate);

        viewETA = findViewById(R.id.viewETA);
        txtETA = findViewById(R.id.txtETA);

        txtViews = findViewById(R.id.txt_rowpost_views);
        imgViews = findViewById(R.id.img_rowpost_eye);
        imgTrash = findViewById(R.id.imgTrash);
        viewViews = findViewById(R.id.post_viewViews);
    }
}
