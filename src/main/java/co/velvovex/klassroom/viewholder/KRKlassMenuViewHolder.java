/*
 * Drives the slide-in klass menu of an activity. It finds the menu panel, dimming overlay and
 * toggle button in the activity's layout and fills the menu's header, quick-access, explore and
 * management sections for one of three pages (posts, klasswork, requests) according to the
 * member's role and the klass flags. Each item tap either starts an activity carrying the klass ID
 * or fires an app event through KlassroomManager, and then usually closes the menu. One flag,
 * isMenuVisible, is shared by showMenu, hideMenu, tapMenu and hideOnClick, so a repeated show or
 * hide does nothing. Badge counts and lock states are pushed separately through updateBadges and
 * updateLock from the klass counters and rules.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRKlassDetailsActivity;
import co.velvovex.klassroom.activity.KRListStudentActivity;
import co.velvovex.klassroom.activity.KRMediaGalleryActivity;
import co.velvovex.klassroom.activity.KRRequestFormActivity;
import co.velvovex.klassroom.activity.MemberListActivity;
import co.velvovex.klassroom.activity.albums.KRKlassAlbumsActivity;
import co.velvovex.klassroom.activity.appointments.KRAppointmentRequestActivity;
import co.velvovex.klassroom.activity.attendance.KRAttendanceActivity;
import co.velvovex.klassroom.activity.attendance.KRAttendanceFirstStepsActivity;
import co.velvovex.klassroom.activity.attendance.KRManageStudentsActivity;
import co.velvovex.klassroom.activity.availability.KRAvailabilityActivity;
import co.velvovex.klassroom.activity.comments.klasswork.KRLastCommentsKlassworkActivity;
import co.velvovex.klassroom.activity.comments.posts.KRLastCommentsPostActivity;
import co.velvovex.klassroom.activity.conference.KRConferenceDetailsActivity;
import co.velvovex.klassroom.activity.filterappointment.KRListAppointmentActivity;
import co.velvovex.klassroom.activity.filterdocument.KRListDocumentActivity;
import co.velvovex.klassroom.activity.filterevent.KRListEventActivity;
import co.velvovex.klassroom.activity.klassgroups.KRKlassGroupsActivity;
import co.velvovex.klassroom.activity.klasswork.KRKlassSubjectsActivity;
import co.velvovex.klassroom.activity.membersinvite.KRMemversInviteActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRKlassMenu;
import co.velvovex.klassroom.model.KRKlassMenuItem;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.views.KRSubscriptionOfferView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRKlassMenuView;

import java.util.ArrayList;

public class KRKlassMenuViewHolder {
    /**
     * Length in milliseconds of every slide and fade below; the menu panel and the overlay use the
     * same value, so both animations start and end together.
     */
    private final static int ANIMATION_DURATION = 200;
    /**
     * Chooses which management items getManagmentMenuItems builds; REQUEST is the only value that
     * changes the list, by leaving out the lists entry.
     */
    public enum MenuPlace {
        POST, KLASSWORK, REQUEST
    }

    /**
     * Activity whose layout holds the menu views; it also supplies strings, starts the target
     * screens and runs the transitions, and GenerateLetterHandler reads it to close dialogs and
     * show alerts.
     */
    Activity activity;
    KRKlassMenuView krKlassMenuView;
    /**
     * Klass whose role flags, rules and counters decide which items, badges and locks appear;
     * setKlass replaces it.
     */
    KRKlass klass;
    /**
     * Sliding panel whose end margin is animated between 0 (open) and minus 290 dp in pixels
     * (closed).
     */
    FrameLayout viewMenu;
    /**
     * Dimming layer faded between alpha 0 and 0.4 behind the menu; a tap on it closes the menu.
     */
    FrameLayout viewOverlay;
    LinearLayout viewBtnMenu;

    /**
     * All four views are looked up by ID in the activity's current content view, so the activity
     * must already have set a layout containing them; findViewById returns null for any ID it
     * can't find.
     */
    public KRKlassMenuViewHolder(Activity activity, KRKlass klass) {
        this.activity = activity;
        this.klass = klass;
        krKlassMenuView = activity.findViewById(R.id.kmvKlassMenu);
        viewMenu = activity.findViewById(R.id.viewMenu);
        viewOverlay = activity.findViewById(R.id.viewOverlay);
        viewBtnMenu = activity.findViewById(R.id.viewBtnMenu);
    }

    /**
     * Only swaps the reference used by later calls; no section, badge or lock is rebuilt here.
     */
    public void setKlass(KRKlass klass) {
        this.klass = klass;
    }

    // init menu basic
    private void initMenu() {
        // Each init*Menu method calls this before adding its own sections, and onResume calls it
        // as well; after clearing, it rebinds the toggle and overlay listeners and the conference,
        // attendance and subscription parts.
        krKlassMenuView.clearMenu();
        viewBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapMenu();
            }
        });
        viewOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        // The conference and attendance entries receive the klass itself; their taps open the
        // conference screen or the attendance flow, and both paths close the menu.
        krKlassMenuView.initViewMenuConference(klass, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectMembersForConferenceActivity(klass);
            }
        });

        krKlassMenuView.initViewMenuAttendance(klass, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attendance();
            }
        });

        krKlassMenuView.initMenuSubscription(klass);
    }

    // page khoa học
    public void initKlassworkMenu() {
        // Klasswork page: header, quick access (comments for everyone, three more items for
        // teachers), management, then badges.
        initMenu();

        // init header
        krKlassMenuView.initHeaderMenu(klass, activity.getString(R.string.str_menupost_klasswork), headerClickListener);

        // init menu quick access
        ArrayList<KRKlassMenuItem> items = new ArrayList<>();
        items.add(new KRKlassMenuItem(KRKlassMenu.last_komments_klasswork, R.drawable.ic_comments, activity.getString(R.string.str_menupost_comments)));
        // Teachers get scheduled klasswork and drafts, both set to blue badges with white text
        // through setBadgeRed(false), plus the subjects entry; a null member gets only the
        // comments item.
        if (klass.getMember() != null && klass.getMember().isTeacher()) {
            KRKlassMenuItem itemKlasswork = new KRKlassMenuItem(KRKlassMenu.scheduled_homework, R.drawable.ic_scheduled_message, activity.getString(R.string.str_menupost_scheduled_klasswork));
            itemKlasswork.setBadgeRed(false);
            itemKlasswork.setBadgeBackGroundColor(R.color.krBlue);
            itemKlasswork.setBadgeTextColor(R.color.white);
            items.add(itemKlasswork);

            KRKlassMenuItem draft = new KRKlassMenuItem(KRKlassMenu.draft, R.drawable.ic_homework_tocorrect, activity.getString(R.string.lbl_klasswork_tab_draft));
            draft.setBadgeRed(false);
            draft.setBadgeBackGroundColor(R.color.krBlue);
            draft.setBadgeTextColor(R.color.white);
            items.add(draft);

            items.add(new KRKlassMenuItem(KRKlassMenu.subjects, R.drawable.ic_subjects, activity.getString(R.string.lbl_klasswork_subjects)));
        }

        krKlassMenuView.initQuickAccessMenu(items, new KRKlassMenuView.KRMenuClickListener() {
            @Override
            public void onMenuClicked(KRKlassMenuItem item) {
                // Scheduled and draft items open no screen here: they fire an app event through
                // KlassroomManager and close the menu, leaving the reaction to whatever handles
                // the event.
                switch (item.getType()) {
                    case last_komments_klasswork:
                        listKlassworkComments();
                        break;
                    case scheduled_homework:
                        KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_menu_scheduled_homework);
                        hideMenu();
                        break;
                    case draft:
                        KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_menu_draft_homework);
                        hideMenu();
                        break;
                    case subjects:
                        openSubjects();
                        break;
                }
            }
        });

        // init menu quản lý
        ArrayList<KRKlassMenuItem> listManagementItems = getManagmentMenuItems(MenuPlace.KLASSWORK);
        // Management items for the klasswork page can include lists, since only MenuPlace.REQUEST
        // drops it.
        initManagmentMenu(listManagementItems);

        // Badges are pushed last, once every section of this page has been set up.
        updateBadges();
    }

    // page bài viết
    public void initPostsMenu() {
        // Posts page: header, quick access, explore and management sections, then badges.
        initMenu();

        // init header
        krKlassMenuView.initHeaderMenu(klass, activity.getString(R.string.str_menupost_posts), headerClickListener);

        // init menu quick access
        ArrayList<KRKlassMenuItem> listItems = new ArrayList<>();
        listItems.add(new KRKlassMenuItem(KRKlassMenu.last_komments_post, R.drawable.ic_comments, activity.getString(R.string.str_menupost_comments)));
        // Scheduled posts appear only for admins, owners and moderators; pinned posts and
        // favourites are added for every member.
        if (klass.isAdmin() || klass.isOwner() || klass.isModerator()) {
            KRKlassMenuItem itemMenuSchedule = new KRKlassMenuItem(KRKlassMenu.scheduled_posts, R.drawable.ic_scheduled_message, activity.getString(R.string.str_menupost_scheduledposts));
            itemMenuSchedule.setBadgeRed(false);
            itemMenuSchedule.setBadgeBackGroundColor(R.color.krBlue);
            itemMenuSchedule.setBadgeTextColor(R.color.white);
            listItems.add(itemMenuSchedule);
        }

        KRKlassMenuItem itemPin = new KRKlassMenuItem(KRKlassMenu.pinned_posts, R.drawable.ic_pinned_message, activity.getString(R.string.str_menupost_pin));
        itemPin.setBadgeRed(false);
        itemPin.setBadgeBackGroundColor(R.color.krBlue);
        itemPin.setBadgeTextColor(R.color.white);
        listItems.add(itemPin);
        listItems.add(new KRKlassMenuItem(KRKlassMenu.favorite, R.drawable.ic_bookmarked, activity.getString(R.string.str_menupost_favorites)));

        // init menu explore
        ArrayList<KRKlassMenuItem> listMenuExplores = new ArrayList<>();
        listMenuExplores.add(new KRKlassMenuItem(KRKlassMenu.albums, R.drawable.ic_menu_albums, activity.getString(R.string.str_menupost_albums), R.color.krBlue));
        listMenuExplores.add(new KRKlassMenuItem(KRKlassMenu.medias, R.drawable.ic_medias, activity.getString(R.string.str_menupost_media), 0));
        listMenuExplores.add(new KRKlassMenuItem(KRKlassMenu.documents, R.drawable.ic_documents, activity.getString(R.string.str_menupost_files), 0));
        listMenuExplores.add(new KRKlassMenuItem(KRKlassMenu.events, R.drawable.ic_events, activity.getString(R.string.str_menupost_events), 0));
        listMenuExplores.add(new KRKlassMenuItem(KRKlassMenu.appointments, R.drawable.ic_appointments, activity.getString(R.string.str_menupost_appointment), 0));

        // Calendar appears for teachers, admins and owners; the member is null-checked before
        // isTeacher, while isAdmin and isOwner are asked of the klass itself.
        if ((klass.getMember() != null && klass.getMember().isTeacher()) || klass.isAdmin() || klass.isOwner()) {
            listMenuExplores.add(new KRKlassMenuItem(KRKlassMenu.calendar, R.drawable.ic_calendar, activity.getString(R.string.str_menupost_calendar), R.color.krBlue));
        }

        // init menu quản lý
        ArrayList<KRKlassMenuItem> listItemsManagement = getManagmentMenuItems(MenuPlace.POST);
        initManagmentMenu(listItemsManagement);

        krKlassMenuView.initQuickAccessMenu(listItems, new KRKlassMenuView.KRMenuClickListener() {
            @Override
            public void onMenuClicked(KRKlassMenuItem item) {
                // Scheduled, pinned and favourite items follow the event-and-close pattern used on
                // the klasswork page; only the comments item opens a screen.
                switch (item.getType()) {
                    case last_komments_post:
                        listComments();
                        break;
                    case scheduled_posts:
                        KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_menu_scheduled_posts);

                        hideMenu();
                        break;
                    case pinned_posts:
                        KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_menu_pinned_posts);
                        hideMenu();
                        break;
                    case favorite:
                        KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_menu_favorite_posts);

                        hideMenu();
                        break;
                }
            }
        });

        krKlassMenuView.initExploreMenu(listMenuExplores, new KRKlassMenuView.KRMenuClickListener() {
            @Override
            public void onMenuClicked(KRKlassMenuItem item) {
                // Each explore item opens its own screen; documents, events and albums first pass
                // the history check inside their handlers, so a tap may leave the menu open if
                // that check fails.
                switch (item.getType()) {
                    case albums:
                        openAlbums();
                        break;
                    case medias:
                        gallery();
                        break;
                    case documents:
                        listDocument();
                        break;
                    case events:
                        listEvent();
                        break;
                    case appointments:
                        listAppointment();
                        break;
                    case calendar:
                        openCalendar();
                        break;
                }
            }
        });
        updateBadges();
    }

    // page cuộc hẹn
    public void initRequestsMenu() {
        // Requests page has no quick-access section, only header, explore (appointments, plus
        // calendar for teachers, admins and owners) and management.
        initMenu();

        // init header
        krKlassMenuView.initHeaderMenu(klass, activity.getString(R.string.str_menupost_requests), headerClickListener);

        // init menu explore
        ArrayList<KRKlassMenuItem> listMenuExplores = new ArrayList<>();
        listMenuExplores.add(new KRKlassMenuItem(KRKlassMenu.appointments, R.drawable.ic_appointments, activity.getString(R.string.str_menupost_appointment), 0));
        if ((klass.getMember() != null && klass.getMember().isTeacher()) || (klass.isAdmin() || klass.isOwner()))
            listMenuExplores.add(new KRKlassMenuItem(KRKlassMenu.calendar, R.drawable.ic_calendar, activity.getString(R.string.str_menupost_calendar), R.color.krBlue));

        // init menu quản lý
        ArrayList<KRKlassMenuItem> listItemsManagement = getManagmentMenuItems(MenuPlace.REQUEST);
        initManagmentMenu(listItemsManagement);

        krKlassMenuView.initExploreMenu(listMenuExplores, new KRKlassMenuView.KRMenuClickListener() {
            @Override
            public void onMenuClicked(KRKlassMenuItem item) {
                switch (item.getType()) {
                    case appointments:
                        listAppointment();
                        break;
                    case calendar:
                        openCalendar();
                        break;
                }
            }
        });
        updateBadges();
    }

    /**
     * Builds the role-based management list, e.g. an owner who is a teacher and can edit gets
     * members, lists, students, class_settings on POST, but members, students, class_settings on
     * REQUEST.
     */
    private ArrayList<KRKlassMenuItem> getManagmentMenuItems(MenuPlace place) {
        ArrayList<KRKlassMenuItem> listItemsManagement = new ArrayList<>();
        // Members is always added first, so the returned list is never empty.
        listItemsManagement.add(new KRKlassMenuItem(KRKlassMenu.members, R.drawable.ic_parents, activity.getString(R.string.str_menupost_members)));

        if (place != MenuPlace.REQUEST) {
            // canEdit is consulted only when getMember() is non-null, so a klass without a member
            // never gets the lists entry.
            if (klass.getMember() != null && klass.canEdit())
                listItemsManagement.add(new KRKlassMenuItem(KRKlassMenu.lists, R.drawable.ic_students_list, activity.getString(R.string.str_menupost_groups)));
        }

        // The teacher and parent checks are separate ifs, so a member for whom both return true
        // would get both students and my_children.
        if (klass.getMember() != null && klass.getMember().isTeacher())
            listItemsManagement.add(new KRKlassMenuItem(KRKlassMenu.students, R.drawable.ic_students, activity.getString(R.string.students)));

        if (klass.getMember() != null && klass.getMember().isParent())
            listItemsManagement.add(new KRKlassMenuItem(KRKlassMenu.my_children, R.drawable.ic_students, activity.getString(R.string.my_children)));

        if (klass.isAdmin() || klass.isOwner())
            listItemsManagement.add(new KRKlassMenuItem(KRKlassMenu.class_settings, R.drawable.ic_settings, activity.getString(R.string.str_menupost_class_settings)));

        return listItemsManagement;
    }

    /**
     * students and my_children both route to manageStudents, which picks the screen from the
     * member's type.
     */
    private void initManagmentMenu(ArrayList<KRKlassMenuItem> listItemsManagement) {
        krKlassMenuView.initManagementMenu(listItemsManagement, new KRKlassMenuView.KRMenuClickListener() {
            @Override
            public void onMenuClicked(KRKlassMenuItem item) {
                switch (item.getType()) {
                    case members:
                        listMember();
                        break;
                    case lists:
                        openLists();
                        break;
                    case students:
                        manageStudents();
                        break;
                    case my_children:
                        manageStudents();
                        break;
                    case class_settings:
                        settings();
                        break;
                }
            }
        });
    }

    private void openSelectMembersForConferenceActivity(KRKlass klass) {
        Intent intent = new Intent(activity, KRConferenceDetailsActivity.class);
        intent.putExtra("klassID", klass.getId());
        intent.putExtra("navigation_root", "conference");

        activity.startActivity(intent);
        // slide_up_enter animates the incoming screen and noanim keeps the current one still;
        // every navigation in this class uses this pair.
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

        hideMenu();
    }

    private void hideMenu() {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);

        // Guarded by isMenuVisible, so a call while the menu is already hidden or hiding returns
        // without starting another animation.
        if (isMenuVisible) {
            // The flag flips before the animation starts, so a tap during the 200 ms slide-out
            // already treats the menu as closed and opens it again.
            isMenuVisible = false;
            // Target end margin for the closed state: minus 290 dp in pixels, the same position
            // showMenu starts from.
            final float newRightMargin = MetricsHelper.dpToPx(-290);
            Animation hide = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewMenu.getLayoutParams();
                    // Margin moves from 0 at interpolatedTime 0 to newRightMargin at 1, e.g. at
                    // 0.5 it sits at half the closed offset.
                    layoutParams.setMarginEnd((int) (newRightMargin * interpolatedTime));
                    viewMenu.setLayoutParams(layoutParams);
                }
            };
            hide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewMenu.getLayoutParams();
                    // Writes the closed margin again when the animation ends, so the panel's
                    // resting position doesn't depend on the last frame applied.
                    layoutParams.setMarginEnd((int) newRightMargin);
                    viewMenu.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            hide.setDuration(ANIMATION_DURATION);
            viewMenu.startAnimation(hide);

            // hide overlay
            Animation fadeOut = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Overlay alpha falls from 0.4 to 0, e.g. at interpolatedTime 0.25 it is 0.4 -
                    // 0.1 = 0.3.
                    viewOverlay.setAlpha(0.4f - interpolatedTime * 0.4f);
                }
            };
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewOverlay.setAlpha(0);
                    // Set to GONE after the fade so the overlay no longer covers the screen or
                    // receives taps.
                    viewOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            fadeOut.setDuration(ANIMATION_DURATION);
            viewOverlay.startAnimation(fadeOut);
        }
    }

    /**
     * Starts false, so the menu counts as closed until showMenu runs; it changes when an animation
     * begins, not when it ends.
     */
    private boolean isMenuVisible;

    void showMenu() {
        if (!isMenuVisible) {
            isMenuVisible = true;
            // Both views go INVISIBLE first and become VISIBLE only in onAnimationStart, so
            // neither appears at its old margin or alpha before the first animated frame.
            viewMenu.setVisibility(View.INVISIBLE);
            viewOverlay.setVisibility(View.INVISIBLE);

            // Open offset in pixels from 290 dp times the screen density, e.g. 290 * 2 = 580 px at
            // density 2.
            int rightMarginWidth = (int) (290 * AppUtil.getDensity(activity));
            Animation show = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewMenu.getLayoutParams();
                    // Margin goes from -width at interpolatedTime 0 to 0 at 1; with width 580 and
                    // time 0.5 it is 580 * (0.5 - 1) = -290 px. Unlike hideMenu, no end listener
                    // rewrites the margin.
                    layoutParams.setMarginEnd((int) (rightMarginWidth * (interpolatedTime - 1)));
                    viewMenu.setLayoutParams(layoutParams);
                }
            };
            show.setDuration(ANIMATION_DURATION);
            show.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    viewMenu.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            viewMenu.startAnimation(show);

            // show overlay
            Animation fadeIn = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Overlay fades in from 0 to 0.4 alpha, e.g. 0.2 at interpolatedTime 0.5.
                    viewOverlay.setAlpha(0.4f * interpolatedTime);
                }
            };
            fadeIn.setDuration(ANIMATION_DURATION);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    viewOverlay.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            viewOverlay.startAnimation(fadeIn);
        }
    }

    /**
     * Bound to the menu button in initMenu; the current value of isMenuVisible decides the
     * direction.
     */
    private void tapMenu() {
        if (isMenuVisible)
            hideMenu();
        else
            showMenu();
    }

    /**
     * A klass without attendance goes to the first-steps screen, one with attendance to the
     * attendance screen; both get the klass ID and navigation_root "attendance".
     */
    private void attendance() {
        hideMenu();
        if (!this.klass.hasAttendance()) {
            Intent intent = new Intent(activity, KRAttendanceFirstStepsActivity.class);
            intent.putExtra("klassID", klass.getId());
            intent.putExtra("navigation_root", "attendance");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } else {
            Intent intent = new Intent(activity, KRAttendanceActivity.class);
            intent.putExtra("klassID", klass.getId());
            intent.putExtra("navigation_root", "attendance");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
        hideMenu();
    }

    /**
     * Refreshes attendance and the subscription plan from the stored klass, then runs initMenu to
     * clear the menu and rebind its listeners.
     */
    public void onResume() {
        krKlassMenuView.updateAttendance(this.klass);
        krKlassMenuView.updateMySubscriptionPlan(klass, KRSubscriptionOfferView.OPEN_SOURCE_MENU);
        initMenu();
    }

    private void manageStudents() {
        hideMenu();
        // getMember() is not null-checked here; this is reached only from the students and
        // my_children items, which are added only when getMember() is non-null. parentrelative
        // members get the student list, every other type the manage-students screen.
        if(klass.getMember().getType() == KRMemberType.parentrelative){
            Intent intent = new Intent(activity, KRListStudentActivity.class);
            intent.putExtra("klassID", klass.getId());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }else{
            Intent intent = new Intent(activity, KRManageStudentsActivity.class);
            intent.putExtra("klassID", klass.getId());
            intent.putExtra("navigation_root", "attendance");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
        hideMenu();
    }

    private void listDocument() {
        boolean canMemberSeeHistory = false;
        // canMemberSeeHistory is true when the client lock level is 2 or the klass rule
        // klass_feed_history is set; listComments, listEvent and openAlbums repeat this test, and
        // updateLock uses the same two conditions.
        if ((KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history)))
            canMemberSeeHistory = true;
        // The document screen opens and the menu closes only when AppUtil.verifyKlass returns
        // true; otherwise the menu stays open.
        if (AppUtil.verifyKlass(klass, activity, 1223, "timeline_documents", canMemberSeeHistory)) {
            Intent navigation = new Intent(activity, KRListDocumentActivity.class);
            navigation.putExtra("klassID", klass.getId());
            activity.startActivity(navigation);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            hideMenu();
        }
    }

    private void listComments() {
        // The unread reset and notification marking run before the check, so they apply even when
        // verifyKlass returns false; the badge shows the new count only once updateBadges runs
        // again.
        klass.setUnreadComments(0);
        klass.markNotification(null);
        boolean canMemberSeeHistory = false;
        if ((KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history)))
            canMemberSeeHistory = true;
        if (AppUtil.verifyKlass(klass, activity, 1223, "timeline_comments", canMemberSeeHistory)) {
            Intent navigation = new Intent(activity, KRLastCommentsPostActivity.class);
            navigation.putExtra("klassID", klass.getId());
            activity.startActivity(navigation);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            hideMenu();
        }
    }

    private void listKlassworkComments() {
        // Klasswork comments skip verifyKlass: the unread count is zeroed and the screen always
        // opens, with index 0.
        klass.setUnreadKlassworkComments(0);

        Intent navigation = new Intent(activity, KRLastCommentsKlassworkActivity.class);
        navigation.putExtra("klassID", klass.getId());
        navigation.putExtra("index", 0);
        activity.startActivity(navigation);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        hideMenu();
    }

    private void listMember() {
        Intent navigation = new Intent(activity, MemberListActivity.class);
        navigation.putExtra("klassID", klass.getId());
        activity.startActivity(navigation);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        hideMenu();
    }

    private void openLists() {
        // The menu closes before the check-free navigation, with isForViewLists set to true.
        hideMenu();
        Intent navigation = new Intent(activity, KRKlassGroupsActivity.class);
        navigation.putExtra("klassID", klass.getId());
        navigation.putExtra("isForViewLists", true);
        activity.startActivity(navigation);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    private void gallery() {
        hideMenu();
        Intent intent = new Intent(activity, KRMediaGalleryActivity.class);
        intent.putExtra("klassID", klass.getId());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        hideMenu();
    }

    private void settings() {
        Intent intent = new Intent(activity, KRKlassDetailsActivity.class);
        intent.putExtra("klassID", klass.getId());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        hideMenu();
    }

    private void listEvent() {
        boolean canMemberSeeHistory = false;
        if ((KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history)))
            canMemberSeeHistory = true;
        // As in listDocument the screen opens only after verifyKlass passes, but here the menu is
        // closed before the screen starts.
        if (AppUtil.verifyKlass(klass, activity, 1223, "timeline_events", canMemberSeeHistory)) {
            hideMenu();
            Intent into = new Intent(activity, KRListEventActivity.class);
            into.putExtra("klassID", klass.getId());
            activity.startActivity(into);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    private void openCalendar() {
        hideMenu();
        Intent intent = new Intent(activity, KRAvailabilityActivity.class);
        intent.putExtra("klassID", klass.getId());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        hideMenu();
    }

    private void listAppointment() {
        hideMenu();
        Intent intent = new Intent(activity, KRListAppointmentActivity.class);
        intent.putExtra("klassID", klass.getId());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        hideMenu();
    }

    private void openAlbums() {
        // The menu closes before the check, so it closes even when verifyKlass returns false and
        // no album screen opens.
        hideMenu();
        boolean canMemberSeeHistory = false;
        if ((KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history)))
            canMemberSeeHistory = true;
        if (AppUtil.verifyKlass(klass, activity, 1223, "timeline_albums", canMemberSeeHistory)) {
            Intent intent = new Intent(activity, KRKlassAlbumsActivity.class);
            intent.putExtra("klassID", klass.getId());
            intent.putExtra("isForViewAlbums", true);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    /**
     * Options are added in display order; the dialog's click index i maps straight back into
     * options, so the adapter and the list must keep the same order. Labels are the KRRequestType
     * constants' toString() values.
     */
    public void showRequestMenu() {
        final ArrayList<DialogOptionsItem> options = new ArrayList<>();
        options.add(new DialogOptionsItem(KRRequestType.absence.toString(), R.drawable.ic_absence, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                openRequest(KRRequestType.absence);
            }
        }));
        options.add(new DialogOptionsItem(KRRequestType.lateness.toString(), R.drawable.ic_delay, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                openRequest(KRRequestType.lateness);
            }
        }));
        options.add(new DialogOptionsItem(KRRequestType.information.toString(), R.drawable.ic_info, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                openRequest(KRRequestType.information);
            }
        }));
        options.add(new DialogOptionsItem(KRRequestType.appointment.toString(), R.drawable.ic_appointments, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                openRequest(KRRequestType.appointment);
            }
        }));
        options.add(new DialogOptionsItem(KRRequestType.question.toString(), R.drawable.ic_question, 0, new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                openRequest(KRRequestType.question);
            }
        }));

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(activity.getString(R.string.str_btn_contact_class));
        DialogOptionsAdaper adapter = new DialogOptionsAdaper(activity, options);
        adb.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DialogOptionsItem item = options.get(i);
                // An option with a null clickListener is skipped, so tapping it only dismisses the
                // dialog.
                if (item.clickListener != null)
                    item.clickListener.onClick();
            }
        });
        adb.show();
    }

    private void openRequest(KRRequestType requestType) {
        // Appointment requests get their own screen with an isParent flag; every other type opens
        // the generic form with the constant's name() as the type extra.
        if (requestType == KRRequestType.appointment) {
            Intent intent = new Intent(activity, KRAppointmentRequestActivity.class);
            intent.putExtra("klassID", klass.getId());
            KRMemberType myType = klass.getMember().getType();
            // isParent is true for parentrelative and student members, e.g. a student yields true
            // and a teacher false.
            boolean isParent = myType == KRMemberType.parentrelative || myType == KRMemberType.student;
            intent.putExtra("isParent", isParent);
            intent.putExtra("navigation_root", "appt");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } else {
            Intent intent = new Intent(activity, KRRequestFormActivity.class);
            intent.putExtra("type", requestType.name());
            intent.putExtra("klassID", klass.getId());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
        hideMenu();
    }

    /**
     * Reached from both the btn_invite_parent and btn_invite_family header buttons.
     */
    private void inviteParent() {
        Intent intent = new Intent(activity, KRMemversInviteActivity.class);
        intent.putExtra("klassID", klass.getId());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        hideMenu();
    }

    /**
     * The class-image header button leads to the klass settings screen.
     */
    private void openEditClassImage() {
        settings();
        hideMenu();
    }

    private void shareQrCode() {
        hideMenu();
        // Local copy of the field for the callbacks below, so the dialog works on the klass that
        // was current when it opened even if setKlass runs later.
        final KRKlass klass = this.klass;

        final ArrayList<DialogOptionsItem> listItems = new ArrayList<>();
        // Only admins, owners and teachers get the generate-letter option; for anyone else the
        // dialog opens under the klass name with an empty list.
        if ((this.klass.getMember().isAdmin() || this.klass.getMember().isOwner() || this.klass.getMember().isTeacher())) {
            listItems.add(new DialogOptionsItem(activity.getString(R.string.str_dialog_item_generate_letter_class), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    MessageDialog.showAlertMsg(activity, activity.getString(R.string.str_dialog_title_getletter_class), activity.getString(R.string.str_dialog_content_getletter_class),
                            (dialog, which) -> {
                                ProgressDlg.showProcess(activity, activity.getString(R.string.str_progress_geletter_class));
                                klass.generateLetter(new GenerateLetterHandler(KRKlassMenuViewHolder.this));
                            }, (dialog, which) -> {
                            });
                }
            }));
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(klass.getName());
        DialogOptionsAdaper adapter = new DialogOptionsAdaper(activity, listItems);
        adb.setAdapter(adapter, (dialogInterface, i) -> {
            DialogOptionsItem item = listItems.get(i);
            if (item.clickListener != null)
                item.clickListener.onClick();
        });
        adb.show();
    }

    /**
     * Set as a field initializer, so it exists before any init*Menu passes it to initHeaderMenu;
     * each header button maps to one action, and both invite buttons share inviteParent.
     */
    private KRKlassMenuView.KRMenuClickListener headerClickListener = new KRKlassMenuView.KRMenuClickListener() {
        @Override
        public void onMenuClicked(KRKlassMenuItem item) {
            switch (item.getType()) {
                case btn_class_img:
                    openEditClassImage();
                    break;
                case btn_contact_teacher:
                    showRequestMenu();
                    break;
                case btn_invite_parent:
                    inviteParent();
                    break;
                case btn_invite_family:
                    inviteParent();
                    break;
                case btn_share_qr:
                    shareQrCode();
                    break;
            }
        }
    };

    private void openSubjects() {
        Intent intent = new Intent(activity, KRKlassSubjectsActivity.class);
        intent.putExtra("klassID", klass.getId());
        // The cast picks the putExtra(String, String) overload, since a bare null would match
        // several overloads and not compile; this stores an explicit null subjectID.
        intent.putExtra("subjectID", (String) null);
        intent.putExtra("isForViewSubjects", true);
        intent.putExtra("navigation_root", "subjects");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        hideMenu();
    }

    public void updateBadges() {
        // Post-comments badge adds unprocessed and unread comments, e.g. 3 + 2 = 5.
        int unreadComments = klass.getUnprocessedComments() + klass.getUnreadComments();
        int pendingAppointments = klass.getPendingAppointments();
        int inSync = 0;
        // Parents see 0 on the students badge; everyone else gets klass.inSync().
        if(klass.getMember() != null && klass.getMember().isParent()) {
            // students is hidden for parents
            inSync = 0;
        }
        else {
            inSync = klass.inSync();
        }
        int pinnedCount = klass.getPinsCount();

        // prepare for klasswork draft badge
        krKlassMenuView.updateBadge(KRKlassMenu.draft, klass.getDraftKlasswork());

        // prepare for post badge
        krKlassMenuView.updateBadge(KRKlassMenu.last_komments_post, unreadComments);

        // prepare for request badge
        krKlassMenuView.updateBadge(KRKlassMenu.appointments, pendingAppointments);

        // Badges are sent for the keys of all three pages, whichever page was built.
        krKlassMenuView.updateBadge(KRKlassMenu.students, inSync);

        krKlassMenuView.updateBadge(KRKlassMenu.pinned_posts, pinnedCount);

        krKlassMenuView.updateBadge(KRKlassMenu.scheduled_posts, klass.getScheduledPosts());
        krKlassMenuView.updateBadge(KRKlassMenu.scheduled_homework, klass.getScheduledKlasswork());
        // The klasswork comments badge reads the counter that listKlassworkComments zeroes.
        krKlassMenuView.updateBadge(KRKlassMenu.last_komments_klasswork, klass.getUnreadKlassworkComments());
    }

    /**
     * Uses the klass argument, not the field. isActivated adds hasBeenUnlockedForMembers to the
     * two history conditions, e.g. lock level 1, rule off and not unlocked gives false, so
     * documents, events, albums and post comments are all locked.
     */
    public void updateLock(KRKlass klass) {
        boolean isActivated = klass.hasBeenUnlockedForMembers() || KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history);
        krKlassMenuView.updateLock(KRKlassMenu.documents, !isActivated);
        krKlassMenuView.updateLock(KRKlassMenu.events, !isActivated);
        krKlassMenuView.updateLock(KRKlassMenu.albums, !isActivated);
        krKlassMenuView.updateLock(KRKlassMenu.last_komments_post, !isActivated);
    }

    public void updateMySubscriptionPlan(KRKlass klass) {
        // Pass-through to the menu view using the given klass, not the stored one.
        krKlassMenuView.updateMySubscriptionPlan(klass, KRSubscriptionOfferView.OPEN_SOURCE_MENU);
    }

    public void updateAttendance(KRKlass klass) {
        // Pass-through to the menu view using the given klass, not the stored one.
        krKlassMenuView.updateAttendance(klass);
    }

    /**
     * Returns true only when the menu was open and its hide animation has been started; false
     * leaves the views and the flag unchanged.
     */
    public boolean hideOnClick() {
        if (isMenuVisible) {
            hideMenu();
            return true;
        }

        return false;
    }
}
