/*
 * Shows one file attachment as a row with its name, extension and formatted size; a tap hands its
 * URL to any app that can view it and then marks the owning post viewed. Every constructor calls
 * init, which finds the row widgets once, so setAttachment must come after construction and may be
 * called again to rebind the row.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.TextUtil;

public class PostAttachmenSingletDocumentView extends LinearLayout {
    TextView txtFileName;
    TextView txtSize;
    TextView txtExtension;
    public PostAttachmenSingletDocumentView(Context context) {
        super(context);
        init();
    }

    public PostAttachmenSingletDocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAttachmenSingletDocumentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PostAttachmenSingletDocumentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private KRAttachment post;
    /**
     * Both arguments are captured by the click listener, so the post marked viewed is the one
     * passed here, and the attachment's name, extension and URL are read again at tap time.
     */
    public void setAttachment(KRAttachment attachment, KRPost post)
    {
        txtFileName.setText(attachment.getName());
        txtExtension.setText(attachment.getExension());

        txtSize.setText(TextUtil.humanReadableByteCount(attachment.getSize(), true));
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                String url = null;
                // URLs containing /asset/ are used unchanged. Any other URL is lowercased and
                // every '.ext' substring in it is replaced by '/name', so a URL ending in
                // /files/ABC.PDF with extension pdf and name Report.pdf ends up ending in
                // /files/abc/Report.pdf.
                if (attachment.getUrl() != null && attachment.getUrl().indexOf("/asset/") < 0)
                {
                    url = attachment.getUrl().toLowerCase().replace("."+ attachment.getExension().toLowerCase(), "/" + attachment.getName());
                }
                else
                {
                    url = attachment.getUrl();
                }
                // A null URL skips the launch but still marks the post viewed below.
                if (url != null) {
                    browserIntent.setData(Uri.parse(url));
                    try {
                        v.getContext().startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app can view this URL; nothing is opened.
                    }
                }

                // The viewed check keeps the view call from repeating on every tap, and it runs
                // whether or not a viewer app was found.
                if(!post.isViewed())post.view(null);
            }
        });
    }
    private void init() {
        inflate(getContext(), R.layout.row_attach_file, this);
        txtFileName  = (TextView) findViewById(R.id.txt_rowattachfile_name);
        txtSize = (TextView) findViewById(R.id.txt_rowattachfile_size);
        txtExtension = (TextView) findViewById(R.id.txt_rowattachfile_extension);
    }
}
