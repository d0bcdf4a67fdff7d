/*
 * Shows a tag-or-untag toggle for one student on one attachment. initWithName stores the class,
 * student id and attachment, puts the student's first name in both labels, and picks the mode from
 * attachment.hasTag. Tapping the tag label adds the tag and switches to tagged mode. Tapping
 * remove takes the tag off and switches back. Both click handlers use attachment and studentID, so
 * initWithName must run before the user can tap.
 */
package co.velvovex.klassroom.views.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

public class KRTagView extends LinearLayout {

    private KRKlass klass;
    private KRAttachment attachment;
    private String studentID;
    private TextView txtTag;
    private LinearLayout layoutRemove;
    private TextView txtRemove, txtRemoveDesc;

    public KRTagView(Context context) {
        super(context);
        init();
    }

    public KRTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRTagView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this, so the child views exist and both handlers are wired before
     * initWithName sets any text.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_add_remove_tag, this);

        txtTag = findViewById(R.id.txtTag);
        txtRemove = findViewById(R.id.txtRemove);
        txtRemoveDesc = findViewById(R.id.txtRemoveDesc);
        layoutRemove = findViewById(R.id.layoutRemove);
        txtTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view switches to tagged mode right after this call and reads no result from
                // it.
                attachment.addTag(studentID, null);
                setIsTaggedMode(true);
            }
        });

        txtRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                attachment.removeTag(studentID, null);
                setIsTaggedMode(false);

            }
        });
    }

    public void initWithName(KRKlass klass, String userID, KRAttachment attachment) {
        this.klass = klass;
        this.attachment = attachment;
        studentID = userID;

        // Looks the student up in the class by userID, so userID must be a key of
        // klass.getStudents(); both labels embed that first name.
        txtTag.setText(getContext().getString(R.string.str_label_tag_in_picture, klass.getStudents().get(userID).getFirstName()));
        txtRemoveDesc.setText(getContext().getString(R.string.str_label_tagged_in_picture, klass.getStudents().get(userID).getFirstName()));

        // The starting mode comes from the attachment's current tag state, so a student who is
        // already tagged opens on the remove row.
        setIsTaggedMode(attachment.hasTag(userID));
    }

    /**
     * Exactly one control is visible at a time: tagged mode shows the remove row, untagged mode
     * shows the tag label.
     */
    public void setIsTaggedMode(boolean isTaggedMode) {
        if(isTaggedMode) {
            txtTag.setVisibility(GONE);
            layoutRemove.setVisibility(VISIBLE);
        }
        else {
            txtTag.setVisibility(VISIBLE);
            layoutRemove.setVisibility(GONE);
        }
    }
}
