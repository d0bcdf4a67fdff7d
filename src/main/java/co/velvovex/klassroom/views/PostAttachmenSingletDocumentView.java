/*
 * Row view for one document attachment. Every constructor runs init, which inflates the layout and
 * finds the name, size and extension labels. setAttachment fills those labels and makes the whole
 * row clickable. A tap asks the system to view the attachment's URL, and then marks the owning
 * post as viewed if it is not already. setAttachment depends on init having run first.
 */
package co.velvovex.klassroom.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.model.KRAttachment;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.util.TextUtil;

public class PostAttachmenSingletDocumentView extends LinearLayout {

    private KRAttachment post;

    TextView txtFileName;

    TextView txtSize;

    TextView txtExtension;

    public PostAttachmenSingletDocumentView(Context context) {
        super(context);
        init();
    }

    public PostAttachmenSingletDocumentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmenSingletDocumentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostAttachmenSingletDocumentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setAttachment(final KRAttachment attachment, final KRPost post) {

        /**
         * ASSIGN VARS
         */
        txtFileName.setText(attachment.getName());
        txtExtension.setText(attachment.getExension());
        // The raw byte count from the attachment is converted to readable text before it is shown.
        txtSize.setText(TextUtil.humanReadableByteCount(attachment.getSize(), true));

        /**
         * SET CLICK
         */
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_VIEW with the URL as data lets the system choose an installed app that
                // can handle that kind of link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(attachment.getUrl()));
                try {
                    // The context of the tapped view is used to start the activity.
                    v.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can view this URL; nothing is opened.
                }

                // The post is marked viewed after the viewer is launched, or when no app can
                // open it, and only while it is still unviewed.
                if (!post.isViewed()) {
                    post.view(null);
                }

            }
        });

    }

    /**
     * Finds the three labels that setAttachment writes to, so it must run before setAttachment.
     */
    private void init() {

        inflate(getContext(), R.layout.row_attach_file, this);

        this.txtFileName = (TextView) findViewById(R.id.txt_rowattachfile_name);
        this.txtSize = (TextView) findViewById(R.id.txt_rowattachfile_size);
        this.txtExtension = (TextView) findViewById(R.id.txt_rowattachfile_extension);

    }

}
