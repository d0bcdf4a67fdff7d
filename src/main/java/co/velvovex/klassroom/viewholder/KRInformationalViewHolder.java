/*
 * Builds an informational card area for a class, picking prompt cards from the class state, the
 * member's role and the user actions stored in the KRClient singleton. initWithKlass clears the
 * container and hides it, then runs a teacher/administration block and a parent block in that
 * order, and each block adds at most one card and shows the container again. Every card's close
 * listener records a user action keyed by the same string array that the card's condition tests,
 * then calls the optional OnUpdateListener.
 */
package co.velvovex.klassroom.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRUserAction;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.KRClassPhotoTakenView;
import co.velvovex.klassroom.views.KRFirstStepsAttendanceView;
import co.velvovex.klassroom.views.KRKlassbookPresaleView;
import co.velvovex.klassroom.views.KRPhotoTakenView;
import co.velvovex.klassroom.views.KRTakePhotoView;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class KRInformationalViewHolder extends RecyclerView.ViewHolder {
    RecyclerView.Adapter adapter;
    LinearLayout informativeWrapperView;
    LinearLayout informativeView;
    ImageView imgPostSeparator;
    CardView cvInformation;
    private KRKlass klass;
    private OnUpdateListener onUpdateListener;

    public KRInformationalViewHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView);
        this.adapter = adapter;
        this.informativeWrapperView = (LinearLayout)itemView.findViewById(R.id.informativeWrapperView);
        this.informativeView = (LinearLayout)itemView.findViewById(R.id.informativeView);
        this.imgPostSeparator = (ImageView)itemView.findViewById(R.id.imgPostSeparator);
        this.cvInformation = (CardView)itemView.findViewById(R.id.cvInformation);
    }

    /**
     * hide and show always switch the container and the separator image together, so the separator
     * is visible only while a card is shown.
     */
    private void hide() {
        this.informativeView.setVisibility(View.GONE);
        this.imgPostSeparator.setVisibility(View.GONE);
    }

    private void show() {
        this.informativeView.setVisibility(View.VISIBLE);
        this.imgPostSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every bind and starts by removing all views and hiding, so a recycled holder never
     * keeps a card from an earlier class. The two role blocks are separate ifs, so a member who
     * passes both tests gets a card from each.
     */
    public void initWithKlass(final KRKlass klass) {
        // On non-phone screens the card gets a 12dp corner radius, and phones keep whatever radius
        // the layout gives it.
        if (!ScreenConfig.isPhone(this.itemView.getContext())) {
            this.cvInformation.setRadius(MetricsHelper.dpToPx(12.0f));
        }
        this.informativeView.removeAllViews();
        this.hide();
        // Teacher / administration
        if (!klass.isClosed() && (klass.getMember().isTeacher() || klass.getMember().isAdministration())) {
            // Unless one of these actions exists, open classes show the presale card below to
            // teachers and administration. close_kb_discover with this class id is the key that
            // the presale card's onClose records, while kb_teacher_off carries no class id and so
            // applies to every class.
            if (KRClient.getInstance().hasAction(new String[]{KRUserAction.kb_teacher_off.name()}) ||
                    KRClient.getInstance().hasAction(new String[]{KRUserAction.close_kb_discover.name(), klass.getId()})) {

                // Only owners and admins go on to the attendance or photo cards; other teachers
                // and administration members get no card in this branch.
                if (klass.getMember().isOwner() || klass.getMember().isAdmin()) {
                    // Photo cards come only after the class has attendance or its first-steps card
                    // was dismissed, so attendance is prompted before the class photo.
                    if ((klass.hasAttendance() || KRClient.getInstance().hasAction(new String[]{KRUserAction.close_attendance.name(), klass.getId()}))) {
                        // Case with no class photo and the take-photo card not dismissed: prompt
                        // to take one, with setParent(false) here versus true in the parent block.
                        if (klass.getClassPhotoUrl() == null &&
                                !KRClient.getInstance().hasAction(new String[]{KRUserAction.close_klasspic.name(), klass.getId()})) {
                            KRTakePhotoView krTakePhotoView = new KRTakePhotoView(this.itemView.getContext());
                            krTakePhotoView.setParent(false);
                            krTakePhotoView.initWithKlass(klass);
                            this.informativeView.addView(krTakePhotoView);
                            // Turning clipping off lets the card draw past the container's padding
                            // and bounds, and the same pair of calls follows every addView in this
                            // method.
                            this.informativeView.setClipToPadding(false);
                            this.informativeView.setClipChildren(false);
                            krTakePhotoView.setOnCloseListener(new KRTakePhotoView.OnCloseListener() {
                                @Override
                                public void onClose(int userActionId) {
                                    // Records the exact key the condition above tests, with the id
                                    // the card passes in, then notifies the owner; the null check
                                    // makes the listener optional.
                                    KRClient.getInstance().addAction(new String[]{KRUserAction.close_klasspic.name(), klass.getId()}, userActionId, null);
                                    if (onUpdateListener != null) {
                                        onUpdateListener.onUpdate();
                                    }
                                }
                            });
                            this.show();
                        } else
                            if (klass.getClassPhotoUrl() != null &&
                                !KRClient.getInstance().hasAction(new String[]{KRUserAction.close_klasspic.name(), "f", klass.getId()})) {
                            // Reached when a photo exists; if the photo is missing and the
                            // take-photo card was dismissed, neither card shows. The extra "f"
                            // element makes this dismissal key differ from the take-photo one, so
                            // closing one card does not record the other's key.
                            KRClassPhotoTakenView krClassPhotoTakenView = new KRClassPhotoTakenView(this.itemView.getContext());
                            krClassPhotoTakenView.initWithKlass(klass);
                            this.informativeView.addView(krClassPhotoTakenView);
                            this.informativeView.setClipToPadding(false);
                            this.informativeView.setClipChildren(false);
                            krClassPhotoTakenView.setOnCloseListener(new KRClassPhotoTakenView.OnCloseListener() {
                                @Override
                                public void onClose(int userActionId) {
                                    KRClient.getInstance().addAction(new String[]{KRUserAction.close_klasspic.name(), "f", klass.getId()}, userActionId, null);
                                    if (onUpdateListener != null) {
                                        onUpdateListener.onUpdate();
                                    }
                                }
                            });
                            this.show();
                        }
                    }
                    else if (!(KRClient.getInstance().hasAction(new String[]{KRUserAction.close_attendance.name(), klass.getId()}))) {
                        // Case with no attendance and the first-steps attendance card not yet
                        // dismissed: show that card.
                        KRFirstStepsAttendanceView krFirstStepsAttendanceView = new KRFirstStepsAttendanceView(this.itemView.getContext());
                        krFirstStepsAttendanceView.initWithKlass(klass);
                        this.informativeView.addView(krFirstStepsAttendanceView);
                        this.informativeView.setClipToPadding(false);
                        this.informativeView.setClipChildren(false);
                        krFirstStepsAttendanceView.setOnCloseListener(new KRFirstStepsAttendanceView.OnCloseListener() {
                            @Override
                            public void onClose(int userActionId) {
                                KRClient.getInstance().addAction(new String[]{KRUserAction.close_attendance.name(), klass.getId()}, userActionId, null);
                                if (onUpdateListener != null) {
                                    onUpdateListener.onUpdate();
                                }
                            }
                        });
                        this.show();
                    }
                }
            }
            else {
                // Presale card, whose onClose records close_kb_discover for this class, one of the
                // two actions that the check above tests.
                KRKlassbookPresaleView krKlassbookPresaleView = new KRKlassbookPresaleView(this.itemView.getContext());
                krKlassbookPresaleView.initWithKlass(klass);
                this.informativeView.addView(krKlassbookPresaleView);
                this.informativeView.setClipToPadding(false);
                this.informativeView.setClipChildren(false);
                krKlassbookPresaleView.setOnCloseListener(new KRKlassbookPresaleView.OnCloseListener() {
                    @Override
                    public void onClose(int userActionId) {
                        KRClient.getInstance().addAction(new String[]{KRUserAction.close_kb_discover.name(), klass.getId()}, userActionId, null);
                        if (onUpdateListener != null) {
                            onUpdateListener.onUpdate();
                        }
                    }
                });
                this.show();
            }
        }
        // Klassbook Preview Parent
        if (klass.getMember().getType() == KRMemberType.parentrelative) {
            // Parent photo cards need either a dismissed presale card for this class, or
            // kb_parent_off on an open class when the current time is at most one month before its
            // end date. Joda's minusMonths clamps the day, so an end on the 31st gives a cutoff on
            // the last day of a shorter previous month. Otherwise, including closed classes and
            // the final month, the presale card shows unless it was dismissed.
            if ((KRClient.getInstance().hasAction(new String[]{KRUserAction.kb_parent_off.name()}) && !klass.isClosed() &&
                    new Date().getTime() <= new DateTime(klass.getEndDate().getTime()).minusMonths(1).toDate().getTime()) ||
                    KRClient.getInstance().hasAction(new String[]{KRUserAction.close_kb_discover.name(), klass.getId()})) {
                // The check above can pass for a closed class through the dismissal alone, and
                // such a class gets no parent card.
                if (!klass.isClosed()) {
                    // Walks the member's own student ids and stops at the first one that yields a
                    // card, so a parent sees at most one child card; the map's key order decides
                    // which child comes first.
                    for (String studentId: klass.getMember().getStudents().keySet()) {
                        // Takes the year of the class start date; for a class starting in year Y,
                        // a child last photographed in Y-1 gets the take-photo card, one
                        // photographed in Y gets the photo-taken card, and one with a later year
                        // gets none.
                        Calendar startCalendar = Calendar.getInstance();
                        startCalendar.setTime(klass.getStartDate());
                        int year = startCalendar.get(Calendar.YEAR);
                        final KRStudent student = klass.getStudents().get(studentId);
                        // Ids with no matching student in the class map are skipped.
                        if (student != null) {
                            if (student.getLastPictureYear() < year && !KRClient.getInstance().hasAction(new String[]{KRUserAction.close_childpic.name(), student.getId(), String.valueOf(year)})){
                                KRTakePhotoView krTakePhotoView = new KRTakePhotoView(this.itemView.getContext());
                                // This take-photo card gets setParent(true) and the student,
                                // unlike the teacher one, which gets only the class.
                                krTakePhotoView.setParent(true);
                                krTakePhotoView.initWithKlass(klass, student);
                                this.informativeView.addView(krTakePhotoView);
                                this.informativeView.setClipToPadding(false);
                                this.informativeView.setClipChildren(false);
                                krTakePhotoView.setOnCloseListener(new KRTakePhotoView.OnCloseListener() {
                                    @Override
                                    public void onClose(int userActionId) {
                                        // The dismissal key holds the student id and the start
                                        // year, so it covers only that child in classes starting
                                        // that year.
                                        KRClient.getInstance().addAction(new String[]{KRUserAction.close_childpic.name(), student.getId(), String.valueOf(year)}, userActionId, null);
                                        if (onUpdateListener != null) {
                                            onUpdateListener.onUpdate();
                                        }
                                    }
                                });
                                this.show();
                                // Ends the loop after the first card is added.
                                break;
                            }
                            else if (student.getLastPictureYear() == year &&
                                    !KRClient.getInstance().hasAction(new String[]{KRUserAction.close_childpic.name(), "f", student.getId(), String.valueOf(year)})){
                                // Same "f" pattern as the class photo: a separate dismissal key
                                // from the take-photo card for the same child and year.
                                KRPhotoTakenView krPhotoTakenView = new KRPhotoTakenView(this.itemView.getContext());
                                krPhotoTakenView.initWithKlass(klass, student, year);
                                this.informativeView.addView(krPhotoTakenView);
                                this.informativeView.setClipToPadding(false);
                                this.informativeView.setClipChildren(false);
                                krPhotoTakenView.setOnCloseListener(new KRPhotoTakenView.OnCloseListener() {
                                    @Override
                                    public void onClose(int userActionId) {
                                        KRClient.getInstance().addAction(new String[]{KRUserAction.close_childpic.name(), "f", student.getId(), String.valueOf(year)}, userActionId, null);
                                        if (onUpdateListener != null) {
                                            onUpdateListener.onUpdate();
                                        }
                                    }
                                });
                                this.show();
                                // Ends the loop here too, keeping the parent block to a single
                                // card.
                                break;
                            }
                        }
                    }
                }
            }
            else {
                // Same presale card and dismissal key as in the teacher block.
                KRKlassbookPresaleView krKlassbookPresaleView = new KRKlassbookPresaleView(this.itemView.getContext());
                krKlassbookPresaleView.initWithKlass(klass);
                this.informativeView.addView(krKlassbookPresaleView);
                this.informativeView.setClipToPadding(false);
                this.informativeView.setClipChildren(false);
                krKlassbookPresaleView.setOnCloseListener(new KRKlassbookPresaleView.OnCloseListener() {
                    @Override
                    public void onClose(int userActionId) {
                        KRClient.getInstance().addAction(new String[]{KRUserAction.close_kb_discover.name(), klass.getId()}, userActionId, null);
                        if (onUpdateListener != null) {
                            onUpdateListener.onUpdate();
                        }
                    }
                });
                this.show();
            }
        }
    }

    /**
     * Optional, since each close listener checks it for null before calling.
     */
    public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    /**
     * Called right after a card's onClose records its dismissal action.
     */
    public interface OnUpdateListener {
        void onUpdate();
    }
}
