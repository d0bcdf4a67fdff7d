/*
 * Binds a member row in a sectioned list by forwarding every call to the KRMemberView that is the
 * item view itself. The init overloads accept members, students, klass students or users, and the
 * shorter forms fill in defaults before passing through. The setters forward dates, replies,
 * selection state and listeners to the same view.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.views.avatar.KRMemberView;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.util.Date;

public class MemberViewHolder extends SectionedViewHolder {
    KRMemberView memberView;

    public MemberViewHolder(View itemView) {
        super(itemView);
        // The cast means this holder only works when the item view is a KRMemberView.
        memberView = (KRMemberView) itemView;

        // Forces full width and content height; the params are LinearLayout ones, which suits a
        // LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        memberView.setLayoutParams(params);

    }

    public void initWithMember(KRMember member) {
        // Defaults the color to 0, as the short initWithStudent and initWithUser forms also do.
        this.initWithMember(member, 0);
    }

    public void initWithMember(KRMember member, int color) {
        this.memberView.initWithMember(member, color);
    }

    public void initWithStudent(KRStudent student) {
        this.initWithStudent(student, 0);
    }

    public void initWithStudent(KRStudent student, int color) {
        this.memberView.initWithStudent(student, color);
    }

    public void initWithMemberByStudent(KRMember member, KRStudent student, int color) {
        memberView.initWithMemberByStudent(member, student, color);
    }

    public void initWithStudent(KRStudent student, int color, int textSize, boolean avatarSmall) {
        this.memberView.initWithStudent(student, color, textSize, avatarSmall);
    }

    public void initWithKlassStudent(KRKlassStudent klassStudent) {
        // Defaults the text size to 0 and marks the student as not a teacher.
        initWithKlassStudent(klassStudent, 0, false);
    }

    public void initWithKlassStudent(KRKlassStudent klassStudent, int textSize, boolean isTeacher) {
        memberView.initWithKlassStudent(klassStudent, textSize, isTeacher);
    }

    public void initWithSelectableKlassStudent(KRKlassStudent klassStudent, int textSize) {
        memberView.initWithSelectableKlassStudent(klassStudent, textSize);
    }

    public void initWithUser(KRUser user) {
        this.initWithUser(user, 0);
    }

    public void initWithUser(KRUser user, int color) {
        memberView.initWithUser(user, color);
    }

    public void setDate(Date date) {
        memberView.setDate(date);
    }

    public void setReply(String reply) {
        memberView.setReply(reply);
    }

    /**
     * Selection mode and selected state are kept by the member view, not by this holder.
     */
    public void setSelectable(boolean isSelectable) {
        memberView.setSelectable(isSelectable);

    }

    public void setSelected(boolean isSelected) {
        memberView.setSelected(isSelected);
    }

    public void setOnCheckListener(KRMemberView.OnCheckListener onCheckListener) {
        memberView.setOnCheckListener(onCheckListener);
    }

    public void setOnOptionSelect(KRMemberView.OnOptionSelect onOptionSelect) {
        memberView.setOnOptionSelect(onOptionSelect);
    }

    /**
     * Exposes the view's checkbox so callers can read or change its checked state directly.
     */
    public CheckBox getCheckSelect() {
        return memberView.getCheckSelect();
    }

    public void setOnDeleteClickListener(View.OnClickListener onDeleteClickListener) {
        memberView.setOnDeleteClickListener(onDeleteClickListener);

    }
}
