/*
 * A list row that shows one person or photo: an avatar, a name whose last part is greyed, and
 * optional role, description, date, reply, badge, check box and action icon. The constructors
 * inflate the row layout and hide the date, check box, action icon and reply. Then one of the
 * initWith methods binds a model, recording the id that row clicks report, and keeps the bound
 * KRMember only when it was given one. Setters called after a bind add a date, a reply, selection,
 * an option icon or a delete icon on top of that bind.
 */
package co.velvovex.klassroom.views.avatar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.DimensionUtil;
import co.velvovex.klassroom.util.TextUtil;

import java.util.Date;

public class KRMemberView extends LinearLayout {

    /**
     * Last KRMember bound by initWithMember or initWithMemberByStudent; initWithStudent (for a
     * non-null student), initWithPhoto and the klass-student and user binds set it back to null.
     */
    KRMember member;

    @Nullable
    KRAvatarView imgAvatar;
    @Nullable
    TextView txtName;
    @Nullable
    TextView txtRole;
    @Nullable
    TextView txtDescription;
    @Nullable
    TextView txtDate;
    @Nullable
    public ImageView imgSelect;
    @Nullable
    TextView txtReply;
    @Nullable
    public FrameLayout line;
    @Nullable
    ImageView imgPrime;

    LinearLayout viewReply;

    FrameLayout flAvatarContainer;

    CheckBox checkSelect;

    LinearLayout llMemberViewContainer;

    OnCheckListener onCheckListener;

    OnOptionSelect onOptionSelect;

    /**
     * Id passed to OnCheckListener when the row is clicked; initWithPhoto does not set it, so a
     * photo row keeps whatever id the view held before.
     */
    String id;

    /**
     * Colour resources picked by the color or index argument modulo 4, e.g. 5 % 4 = 1 gives krRed;
     * a negative argument gives a negative index and throws ArrayIndexOutOfBoundsException.
     */
    private int[] colors = {R.color.krPurple, R.color.krRed, R.color.krLightOrange, R.color.krTurquoise};

    public KRMemberView(@NonNull Context context) {
        super(context);
        init();
    }

    public KRMemberView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KRMemberView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KRMemberView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates row_member_child into this view and looks the children up by id; the layout must
     * contain the four views hidden below, or the calls on them throw NullPointerException.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_member_child, this);
        imgAvatar = findViewById(R.id.imgAvatar);
        txtName = findViewById(R.id.txt_memberchild_name);
        txtRole = findViewById(R.id.txt_memberchild_role);
        txtDescription = findViewById(R.id.txt_memberchild_description);
        txtDate = findViewById(R.id.txt_memberchild_date);
        checkSelect = findViewById(R.id.check_memberchild_select);
        txtReply = findViewById(R.id.txtReply);
        viewReply = findViewById(R.id.viewReply);
        line = findViewById(R.id.line);
        flAvatarContainer = findViewById(R.id.fl_avatar_container);
        llMemberViewContainer = findViewById(R.id.ll_memberViewContainer);
        imgPrime = findViewById(R.id.imgPrime);
        imgSelect = findViewById(R.id.img_memberchild_select);

        // The date, action icon, check box and reply stay hidden until setDate, setOnOptionSelect,
        // setSelectable, setReply or a klass-student bind turns them on.
        imgSelect.setVisibility(GONE);
        txtDate.setVisibility(GONE);
        checkSelect.setVisibility(GONE);
        viewReply.setVisibility(GONE);
    }

    public void initWithMember(KRMember member) {
        initWithMember(member, 0);
    }

    /**
     * The description is shown only when the member belongs to a klass and the description is
     * non-empty. Prime members get a thick orange avatar border and the prime badge; other members
     * have both cleared, so a reused row that showed a prime member loses them.
     */
    public void initWithMember(KRMember member, int color) {
        this.id = member.getId();
        imgAvatar.initWithImage(member.getUser().getThumbImageUrl(), member.getUser().getName(), colors[color % colors.length]);
        txtName.setText(member.getUser().getName());
        txtRole.setText(member.getRoleString());
        if (member.getKlass() != null) {
            txtDescription.setText(member.getDescription());
            txtDescription.setVisibility(TextUtil.isNullOrEmpty(member.getDescription()) ? GONE : VISIBLE);
        } else {
            txtDescription.setVisibility(GONE);
        }

        txtRole.setVisibility(TextUtil.isNullOrEmpty(member.getRoleString()) ? GONE : VISIBLE);
        if (member.isPrime()) {
            // The scaled width is truncated to int: density 2.75 gives 2.75 * 5 = 13 px.
            imgAvatar.setBorder((int) (AppUtil.getDensity() * 5), R.color.krOrange);
            imgPrime.setVisibility(VISIBLE);
        } else {
            imgAvatar.setBorder(0, R.color.krOrange);
            imgPrime.setVisibility(GONE);
        }

        // Greys the space and last name: for "Ana Lee" the first name has length 3 and end = 3 + 1
        // + 3 = 7, so the span covers [3, 7), which is " Lee" and ends at the string's length.
        // First and last names must be non-null, since length() is called on them.
        int firstNameLength = member.getUser().getFirstName().length();
        int lastNameLength = member.getUser().getLastName().length();
        int end = firstNameLength + 1;
        end = end + lastNameLength;
        String fullName = member.getUser().getFirstName() + " " + member.getUser().getLastName();
        Spannable spannable = new SpannableString(fullName);
        spannable.setSpan(
                new ForegroundColorSpan(Color.parseColor("#6E7587")),
                firstNameLength,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtName.setText(spannable, TextView.BufferType.SPANNABLE);

        this.member = member;
    }

    public void initWithStudent(KRStudent student) {
        initWithStudent(student, 0);
    }

    /**
     * Shows the divider when showLine is true and listSize is anything but 1, so a one-item list
     * gets no divider but a listSize of 0 does; the divider is set even when the student is null.
     */
    public void initWithStudent(KRStudent student, int color, int listSize, boolean showLine) {
        if (listSize != 1 && showLine) {
            line.setVisibility(VISIBLE);
        } else {
            line.setVisibility(GONE);
        }
        initWithStudent(student, color);
    }

    /**
     * A null student returns before touching any view, leaving the previous bind's id, avatar,
     * name and member in place. Otherwise the name is shown last name first, and role,
     * description, badge, border and reply are cleared.
     */
    public void initWithStudent(KRStudent student, int color) {
        if (student == null) {
            return;
        }
        this.id = student.getId();
        imgAvatar.initWithImage(student.getThumbImageUrl(), student.getFullName(), colors[color % colors.length]);
        int firstNameLength = student.getFirstName().length();
        int lastNameLength = student.getLastName().length();
        int end = firstNameLength + 1;
        end = end + lastNameLength;
        String fullName = student.getLastName() + " " + student.getFirstName();
        // Styling of the last name is handed to TextUtil.styleText with a bold typeface and the
        // same grey used by the other binds.
        SpannableString spannableString = TextUtil.styleText(
                new SpannableString(fullName),
                student.getLastName(),
                Typeface.BOLD,
                Color.parseColor("#6E7587"),
                0.0F
        );
        txtName.setText(spannableString);
        txtRole.setVisibility(GONE);
        txtDescription.setVisibility(GONE);
        imgPrime.setVisibility(GONE);
        imgAvatar.setBorder(0, R.color.krOrange);
        viewReply.setVisibility(GONE);

        this.member = null;
    }


    /**
     * Shows the member's user as initWithMember does, but takes the row id from the student, so
     * row clicks report the student's id; the student must be non-null.
     */
    public void initWithMemberByStudent(KRMember member, KRStudent student, int color) {
        this.id = student.getId();
        imgAvatar.initWithImage(member.getUser().getThumbImageUrl(), member.getUser().getName(), colors[color % colors.length]);
        txtName.setText(member.getUser().getName());
        txtRole.setText(member.getRoleString());
        if (member.getKlass() != null) {
            txtDescription.setText(member.getDescription());
            txtDescription.setVisibility(TextUtil.isNullOrEmpty(member.getDescription()) ? GONE : VISIBLE);
        } else {
            txtDescription.setVisibility(GONE);
        }

        txtRole.setVisibility(TextUtil.isNullOrEmpty(member.getRoleString()) ? GONE : VISIBLE);
        if (member.isPrime()) {
            imgAvatar.setBorder((int) (AppUtil.getDensity() * 5), R.color.krOrange);
            imgPrime.setVisibility(VISIBLE);
        } else {
            imgAvatar.setBorder(0, R.color.krOrange);
            imgPrime.setVisibility(GONE);
        }

        int firstNameLength = member.getUser().getFirstName().length();
        int lastNameLength = member.getUser().getLastName().length();
        int end = firstNameLength + 1;
        end = end + lastNameLength;
        String fullName = member.getUser().getFirstName() + " " + member.getUser().getLastName();
        Spannable spannable = new SpannableString(fullName);
        spannable.setSpan(
                new ForegroundColorSpan(Color.parseColor("#6E7587")),
                firstNameLength,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtName.setText(spannable, TextView.BufferType.SPANNABLE);

        this.member = member;
    }

    /**
     * Shows a photo with its index as the name, e.g. index 6 shows "6" with avatar colour 6 % 4 =
     * 2, krLightOrange.
     */
    public void initWithPhoto(String imgUrl, int index) {
        imgAvatar.initWithImage(imgUrl, "photo", colors[index % colors.length]);
        txtName.setText(String.valueOf(index));
        txtRole.setVisibility(GONE);
        txtDescription.setVisibility(GONE);
        imgPrime.setVisibility(GONE);
        imgAvatar.setBorder(0, R.color.krOrange);
        viewReply.setVisibility(GONE);

        this.member = null;
    }

    public void initWithKlassStudent(KRKlassStudent klassStudent) {
        initWithKlassStudent(klassStudent, 0, false);
    }

    /**
     * Binds a klass student with a settings icon for options. The description defaults to the
     * please_link text and appears only when showDescription is true.
     */
    public void initWithKlassStudent(KRKlassStudent klassStudent, int color, boolean showDescription) {
        this.id = klassStudent.getId();
        imgAvatar.initWithImage(klassStudent.getThumbImageUrl(), klassStudent.getFullName(), colors[color % colors.length]);
        int firstNameLength = klassStudent.getFirstName().length();
        int lastNameLength = klassStudent.getLastName().length();
        int end = firstNameLength + 1;
        end = end + lastNameLength;
        String fullName = klassStudent.getFirstName() + " " + klassStudent.getLastName();
        Spannable spannable = new SpannableString(fullName);
        spannable.setSpan(
                new ForegroundColorSpan(Color.parseColor("#6E7587")),
                firstNameLength,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtName.setText(spannable, TextView.BufferType.SPANNABLE);

        txtDescription.setText(getContext().getString(R.string.please_link));

        // Each condition is checked before the next lookup, so a missing klass id, klass, parent
        // id or parent student leaves the default text instead of throwing.
        if (klassStudent.getKlassID() != null) {
            KRKlass klass = KRClient.getInstance().getKlasses().get(klassStudent.getKlassID());
            if (klass != null && klassStudent.getParentID() != null && klass.getStudents().get(klassStudent.getParentID()) != null) {
                txtDescription.setText(getContext().getString(R.string.linked_student, klass.getStudents().get(klassStudent.getParentID()).getFullName()));
            }
        }

        txtRole.setVisibility(GONE);
        txtDescription.setVisibility(showDescription ? VISIBLE : GONE);
        imgPrime.setVisibility(klassStudent.isLinked() ? VISIBLE : GONE);
        viewReply.setVisibility(GONE);
        // The lambda reads the onOptionSelect field when the icon is clicked, so setOnOptionSelect
        // may be called before or after this bind.
        imgSelect.setOnClickListener(
                view -> {
                    if (onOptionSelect != null) {
                        onOptionSelect.select();
                    }
                }
        );

        if (klassStudent.isLinked()) {
            // The density is cast to int before multiplying, so 2.75 gives 2 * 5 = 10 px here, not
            // the 13 px of the prime border.
            imgAvatar.setBorder((int) AppUtil.getDensity() * 5, R.color.krBlue);
            imgPrime.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_linked));
        } else {
            imgAvatar.setBorder(0, R.color.krOrange);
            imgPrime.setImageDrawable(null);
        }

        imgSelect.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_settings));
        imgSelect.setVisibility(VISIBLE);
        // Resetting rotation to 0 clears any rotation left on the icon of a reused row.
        imgSelect.setRotation(0);

        this.member = null;
    }

    /**
     * Binds a klass student like initWithKlassStudent but hides the description and makes the row
     * selectable, so the check box shows and row clicks report the klass student's id.
     */
    public void initWithSelectableKlassStudent(KRKlassStudent klassStudent, int color) {
        this.id = klassStudent.getId();
        imgAvatar.initWithImage(klassStudent.getThumbImageUrl(), klassStudent.getFullName(), colors[color % colors.length]);
        int firstNameLength = klassStudent.getFirstName().length();
        int lastNameLength = klassStudent.getLastName().length();
        int end = firstNameLength + 1;
        end = end + lastNameLength;
        String fullName = klassStudent.getFirstName() + " " + klassStudent.getLastName();
        Spannable spannable = new SpannableString(fullName);
        spannable.setSpan(
                new ForegroundColorSpan(Color.parseColor("#6E7587")),
                firstNameLength,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtName.setText(spannable, TextView.BufferType.SPANNABLE);

        txtRole.setVisibility(GONE);
        txtDescription.setVisibility(GONE);
        imgPrime.setVisibility(klassStudent.isLinked() ? VISIBLE : GONE);
        viewReply.setVisibility(GONE);
        imgSelect.setOnClickListener(
                view -> {
                    if (onOptionSelect != null) {
                        onOptionSelect.select();
                    }
                }
        );
        setSelectable(true);
        if (klassStudent.isLinked()) {
            imgAvatar.setBorder((int) AppUtil.getDensity() * 5, R.color.krBlue);
            imgPrime.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_linked));
        } else {
            imgAvatar.setBorder(0, R.color.krOrange);
            imgPrime.setImageDrawable(null);
        }

        setSelectable(true);
        imgSelect.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_settings));
        imgSelect.setVisibility(VISIBLE);
        imgSelect.setRotation(0);

        this.member = null;
    }

    public void initWithUser(KRUser user) {
        initWithUser(user, 0);
    }

    /**
     * Binds a plain user: resets the border and clears the role and description text. The
     * visibility of role, description, badge, reply and action icon stays as an earlier bind left
     * it.
     */
    public void initWithUser(KRUser user, int color) {
        imgAvatar.setBorder(0, R.color.krOrange);
        this.id = user.getId();
        imgAvatar.initWithImage(user.getThumbImageUrl(), user.getName(), colors[color % colors.length]);
        int firstNameLength = user.getFirstName().length();
        int lastNameLength = user.getLastName().length();
        int end = firstNameLength + 1;
        end = end + lastNameLength;
        String fullName = user.getFirstName() + " " + user.getLastName();
        Spannable spannable = new SpannableString(fullName);
        spannable.setSpan(
                new ForegroundColorSpan(Color.parseColor("#6E7587")),
                firstNameLength,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtName.setText(spannable, TextView.BufferType.SPANNABLE);

        txtRole.setText(null);
        txtDescription.setText(null);

        this.member = null;
    }

    public void setDate(Date date) {
        if (date != null){
            String dateString = DateUtil.convertDateToPrettyString(date);
            txtDate.setText(dateString);
            txtDate.setVisibility(VISIBLE);
        } else {
            txtDate.setVisibility(GONE);
        }
    }

    /**
     * A null or whitespace-only reply hides the reply view, e.g. "  " trims to empty and gives
     * GONE. Hiding keeps the old text until the next non-blank reply replaces it.
     */
    public void setReply(String reply) {
        if (reply != null && !reply.trim().isEmpty()) {
            txtReply.setText(reply);
            viewReply.setVisibility(VISIBLE);
        } else {
            viewReply.setVisibility(GONE);
        }
    }

    /**
     * Installs the row click listener for either value; false only hides the check box. The
     * listener field is read at click time, so setOnCheckListener may come before or after, and
     * while it is null a click does nothing.
     */
    public void setSelectable(boolean selectable) {
        checkSelect.setVisibility(selectable ? VISIBLE : GONE);
        setOnClickListener(view -> {
            if (onCheckListener != null) {
                onCheckListener.onSelect(id);
            }
        });
    }

    /**
     * Only checks or unchecks the box; super is not called, so the view's own selected state stays
     * unchanged.
     */
    @Override
    public void setSelected(boolean isSelected) {
        checkSelect.setChecked(isSelected);
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    /**
     * A non-null listener shows the settings icon and routes its clicks to that listener; null
     * only clears the field and leaves the icon and its click listener as they were.
     */
    public void setOnOptionSelect(OnOptionSelect onOptionSelect) {
        this.onOptionSelect = onOptionSelect;

        if (onOptionSelect != null) {
            imgSelect.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_settings));
            imgSelect.setVisibility(VISIBLE);
            imgSelect.setRotation(0);

            imgSelect.setOnClickListener(
                    view -> {
                        if (onOptionSelect != null) {
                            onOptionSelect.select();
                        }
                    }
            );
        }
    }

    /**
     * Exposes the check box so callers can read or change its state directly.
     */
    public CheckBox getCheckSelect() {
        return checkSelect;
    }

    /**
     * A non-null listener turns the action icon into a trash icon that forwards clicks, and
     * shrinks the row: icon height 28 dp, avatar 38 x 38 dp, avatar container 46 dp high, outer
     * minimum height 0. No bind method restores these sizes, so they stay on a reused row; null
     * changes nothing.
     */
    public void setOnDeleteClickListener(View.OnClickListener onClickListener) {
        if (onClickListener != null) {
            ViewGroup.LayoutParams params = imgSelect.getLayoutParams();
            params.height = DimensionUtil.dp2px(getContext(), 28);
            imgSelect.setRotation(0);
            imgSelect.setLayoutParams(params);

            ViewGroup.LayoutParams layoutParams = imgAvatar.getLayoutParams();
            layoutParams.height = DimensionUtil.dp2px(getContext(), 38);
            layoutParams.width = DimensionUtil.dp2px(getContext(), 38);
            imgAvatar.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams flAvatarContainerLayoutParams = flAvatarContainer.getLayoutParams();
            flAvatarContainerLayoutParams.height = DimensionUtil.dp2px(getContext(), 46);
            flAvatarContainer.setLayoutParams(flAvatarContainerLayoutParams);
            flAvatarContainer.setMinimumHeight(DimensionUtil.dp2px(getContext(), 46));

            llMemberViewContainer.setMinimumHeight(0);

            imgSelect.setVisibility(VISIBLE);
            imgSelect.setImageDrawable(getContext().getDrawable(R.drawable.icon_trash));
            imgSelect.setOnClickListener(
                    view -> {
                        onClickListener.onClick(view);
                    }
            );
        }
    }

    /**
     * Receives the id stored by the last bind when the row is clicked.
     */
    public interface OnCheckListener {
        void onSelect(String id);
    }

    public interface OnOptionSelect {
        void select();
    }
}
