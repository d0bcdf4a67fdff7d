/*
 * Binds the header card at the top of a klass timeline list in one of three modes: posts
 * (initWithKlassPost), requests (initWithKlassRequest) or homework (initWithKlassHomework). Each
 * mode sets up the share bar, counter rows, tabs and the filter spinner, and initMenuList builds
 * three role-dependent menu lists (pmenu, rmenu, hmenu) that decide which entries the spinner
 * offers. Choices from the spinner, tabs or counter rows go through selectMenuItem and onChange,
 * which store selectedMenu and fire a timeline_change_filter_menu event through KlassroomManager
 * carrying the menu, the subject filter id and a reset flag. The spinner is wired only while its
 * listener is null, so cleanSpinners must run before a rebind that should rebuild it from scratch.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRCreatePostActivity;
import co.velvovex.klassroom.activity.KRRequestFormActivity;
import co.velvovex.klassroom.activity.MemberListActivity;
import co.velvovex.klassroom.activity.appointments.KRAppointmentRequestActivity;
import co.velvovex.klassroom.activity.comments.posts.KRLastCommentsPostActivity;
import co.velvovex.klassroom.activity.filterappointment.KRListAppointmentActivity;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkCreateActivity;
import co.velvovex.klassroom.activity.membersinvite.KRMemversInviteActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.KRHelpQuestionsAdapter;
import co.velvovex.klassroom.listener.PostMenuListener;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassSubject;
import co.velvovex.klassroom.sdk.klassroom.model.KRMember;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.KRShareSomethingView;
import co.velvovex.klassroom.views.KRSubscriptionOfferView;
import co.velvovex.klassroom.views.containers.RoundedLinearLayout;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.search_view.KRSearchView;
import co.velvovex.klassroom.views.spinner.KRSpinner;
import co.velvovex.klassroom.views.tab.KRTopTabView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Every listener set up here reads the shared fields klass, selectedMenu, selectedFilter and
 * tabMenu when it fires, not when it is created, so binding a new klass changes what
 * earlier-attached listeners open or broadcast.
 */
public class CoverViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * imgPostdetailClassimage8 is hidden in request and homework modes, and imgLockFilter is shown
     * whenever the filter spinner is left disabled.
     */
    public ImageView imgPostdetailClassimage8, imgLockFilter;

    /**
     * Replaced by each init call; intents built in the click handlers read klass.getId() at click
     * time, so they target the klass bound last.
     */
    public KRKlass klass;

    /**
     * Current timeline filter, first set from the constructor's filter argument. Which of rmenu,
     * hmenu or pmenu contains it decides the spinner's content, and onChange compares against it
     * to skip repeated selections.
     */
    private KRPostMenu selectedMenu = null;
    /**
     * Subject chosen in homework mode; it starts as an empty KRKlassSubject, and
     * initWithKlassHomework swaps it for an "all" entry whenever its id is null.
     */
    private KRKlassSubject selectedFilter = new KRKlassSubject();

    private LinearLayout llKlassContact;
    public Button btnContact, btnMenuInvite;
    public CardView cvTop;
    public ImageView imgClassPic;
    public RoundedLinearLayout memberOverlay;
    public RelativeLayout btnMemberDetail;
    public TextView txtMemberLabel;
    /**
     * Three avatar slots; loadMembers fills at most this many, and the stop at three there must
     * match this array length.
     */
    public CircleImageView[] imgMembers;
    public LinearLayout viewUnRequests;
    public TextView lblUnRequest;
    public ImageView imgUnRequest;
    public LinearLayout viewRequests;
    public LinearLayout viewPosts;
    public TextView lblRequests;
    public TextView lblPosts;
    public ImageView imgRequests;
    public ImageView imgPosts;
    public MaterialBadgeTextView requestsBadge;
    public LinearLayout viewUnprocessedComments;
    public ImageView imgUnprocessedComments;
    public TextView lblUnprocessedComments;
    public LinearLayout viewUnreadRequests;
    public ImageView imgUnreadRequests;
    public TextView lblUnreadRequests;
    public LinearLayout viewUpcomingAppointments;
    public ImageView imgUpcomingAppointments;
    public TextView lblUpcomingAppointments;
    public LinearLayout viewPendingAppointments;
    public TextView lblPendingAppointments;
    public ImageView imgPendingAppointments;
    public KRShareSomethingView viewNewPost;
    public KRSearchView svSearch;

    public FrameLayout flViewMember;
    /**
     * Post-mode spinner entries; together with rmenu and hmenu it is filled by initMenuList and
     * emptied by cleanSpinners, and an empty list makes the spinner setup rebuild all three.
     */
    private ArrayList<KRPostMenu> pmenu = new ArrayList<>();
    /**
     * Request-mode spinner entries; they are the same for every role, and setSelectedMenu restyles
     * the posts/requests toggle only when selectedMenu is not among them.
     */
    public ArrayList<KRPostMenu> rmenu = new ArrayList<>();

    public PostMenuListener postMenuListener;
    /**
     * Homework-mode spinner entries; the contents depend on the member's role, either
     * to_correct/draft/scheduled or to_do/to_read after homework.
     */
    public ArrayList<KRPostMenu> hmenu = new ArrayList<>();

    public LinearLayout viewPinned;
    public ImageView imgPinned;

    public TextView lblPinned;
    public TextView txtCoverOwner;
    public TextView txtCoverName;
    /**
     * Shown only in homework mode while the klass reports klasswork to do; the other two modes
     * hide it on every bind.
     */
    private final TextView txtIgnoreAll;
    public LinearLayout llPostRequestTabs;

    /**
     * Maps a tab index to its menu; the tab listeners look entries up by index at tap time, so the
     * order here must match the label, colour and flag arrays passed to tabView.setOptions.
     */
    private ArrayList<KRPostMenu> tabMenu = new ArrayList<>();
    private KRSpinner spnFilter;
    private KRTopTabView tabView;
    /**
     * Subject entries behind the spinner in homework mode, with the "all" entry first. Its
     * emptiness also tells onChange and onChangeOuter which spinner setup to refresh: empty means
     * the menu spinner, non-empty the subject spinner.
     */
    private  ArrayList<KRKlassSubject> klassworkSubjectFilter = new ArrayList<>();
    private final KRSubscriptionOfferView subscriptionOfferView;
    /**
     * Records whether the klass had no subjects when the subject spinner was last built, so
     * initKlassworkSpinner rebuilds it once subjects appear.
     */
    boolean wasSubjectsEmpty = false;

    /**
     * Looks up every view and attaches click handlers whose targets depend only on the bound
     * klass's id or on shared state; klass must be non-null because loadMembers reads its active
     * members before any init call runs.
     */
    public CoverViewHolder(View itemView, KRKlass klass, KRPostMenu filter) {
        super(itemView);
        this.klass = klass;
        btnContact = (Button) itemView.findViewById(R.id.btn_postdetail_contact);
        btnMenuInvite = (Button) itemView.findViewById(R.id.btnMenuInvite);
        imgClassPic = (ImageView) itemView.findViewById(R.id.imgPostdetailClassimage);
        imgLockFilter = (ImageView) itemView.findViewById(R.id.imgLockFilter);
        btnMemberDetail = (RelativeLayout) itemView.findViewById(R.id.layout_view_member);
        txtMemberLabel = (TextView) itemView.findViewById(R.id.txt_member_count_label);
        memberOverlay = itemView.findViewById(R.id.memberOverlay);
        viewUnRequests = (LinearLayout) itemView.findViewById(R.id.layout_view_unprocessed_request);
        viewPosts = (LinearLayout) itemView.findViewById(R.id.viewPosts);
        imgPosts = (ImageView) itemView.findViewById(R.id.imgPosts);
        lblPosts = (TextView) itemView.findViewById(R.id.lblPosts);
        spnFilter = (KRSpinner) itemView.findViewById(R.id.spnFilter);
        requestsBadge = itemView.findViewById(R.id.requestsBadge);
        llKlassContact = (LinearLayout) itemView.findViewById(R.id.llKlassContact);
        imgPostdetailClassimage8 = (ImageView) itemView.findViewById(R.id.imgPostdetailClassimage8);
        flViewMember = (FrameLayout) itemView.findViewById(R.id.flViewMember);
        llPostRequestTabs = itemView.findViewById(R.id.llPostRequestTabs);
        viewRequests = (LinearLayout) itemView.findViewById(R.id.viewRequests);
        imgRequests = (ImageView) itemView.findViewById(R.id.imgRequests);
        lblRequests = (TextView) itemView.findViewById(R.id.lblRequests);
        viewUnprocessedComments = (LinearLayout) itemView.findViewById(R.id.viewUnprocessedComments);
        imgUnprocessedComments = (ImageView) itemView.findViewById(R.id.imgUnprocessedComments);
        lblUnprocessedComments = (TextView) itemView.findViewById(R.id.lblUnprocessedComments);
        viewUnreadRequests = (LinearLayout) itemView.findViewById(R.id.layout_view_unread_request);
        imgUnreadRequests = (ImageView) itemView.findViewById(R.id.coverView_imgUnreadRequest);
        lblUnreadRequests = (TextView) itemView.findViewById(R.id.coverView_txtUnreadRequests);
        viewPinned = (LinearLayout) itemView.findViewById(R.id.layout_view_pin_post);
        imgPinned = (ImageView) itemView.findViewById(R.id.coverView_imgPinned);
        lblPinned = (TextView) itemView.findViewById(R.id.coverView_txtPinned);
        viewUpcomingAppointments = itemView.findViewById(R.id.viewUpcomingAppointments);
        imgUpcomingAppointments = itemView.findViewById(R.id.imgUpcomingAppointments);
        lblUpcomingAppointments = itemView.findViewById(R.id.lblUpcomingAppointments);
        viewPendingAppointments = itemView.findViewById(R.id.viewPendingAppointments);
        imgPendingAppointments = itemView.findViewById(R.id.imgPendingAppointments);
        lblPendingAppointments = itemView.findViewById(R.id.lblPendingAppointments);
        viewNewPost = (KRShareSomethingView) itemView.findViewById(R.id.viewNewPost);
        imgUnRequest = (ImageView) itemView.findViewById(R.id.coverView_imgUnprocessedRequest);
        lblUnRequest = (TextView) itemView.findViewById(R.id.coverView_txtUnprocessedRequests);
        txtCoverName = itemView.findViewById(R.id.txtCoverName);
        txtCoverOwner = itemView.findViewById(R.id.txtCoverOwner);
        txtIgnoreAll = itemView.findViewById(R.id.txtIgnoreAll);
        cvTop = itemView.findViewById(R.id.cvTop);
        subscriptionOfferView = itemView.findViewById(R.id.subscriptionOfferView);
        svSearch = itemView.findViewById(R.id.svSearch);
        tabView = itemView.findViewById(R.id.tabView);

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRequestMenu();
            }
        });
        btnMenuInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteParent();
            }
        });
        // This row does not change selectedMenu itself; it fires timeline_tab_request with
        // unprocessed_requests and leaves the switch to whoever handles that event. The unread row
        // below does the same with unread_requests.
        viewUnRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("selectedMenu", KRPostMenu.unprocessed_requests);
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_tab_request, params);

            }
        });
        viewUnreadRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("selectedMenu", KRPostMenu.unread_requests);
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_tab_request, params);

            }
        });
        // Unlike the request rows, the pinned row changes the filter locally through
        // selectMenuItem, which forces a broadcast even if pin is already selected.
        viewPinned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMenuItem(KRPostMenu.pin, true);
            }
        });

        viewUnprocessedComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listComments();
            }
        });
        viewUpcomingAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listAppointments();
            }
        });
        viewPendingAppointments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listPendingAppointments();
            }
        });
        viewPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        viewRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Slot ids are resolved by name through AppUtil.getResId, so the layout must define
        // img_member_0, img_member_1 and img_member_2 to match the array length of 3.
        imgMembers = new CircleImageView[3];
        for (int i = 0; i < imgMembers.length; i++) {
            String imgId = "img_member_" + i;
            int resId = AppUtil.getResId(imgId, R.id.class);
            imgMembers[i] = (CircleImageView) itemView.findViewById(resId);
        }
        loadMembers();
        this.postMenuListener = postMenuListener;
        this.selectedMenu = filter;
        // A null listener marks the spinner as not wired, so the first initSpinner or
        // initKlassworkSpinner call builds its adapter and attaches a listener.
        spnFilter.setOnItemSelectedListener(null);
        // Only non-phone screens get rounded corners on the top card, 12 dp converted to pixels
        // through MetricsHelper.
        if(!ScreenConfig.isPhone(itemView.getContext())){
            cvTop.setRadius(MetricsHelper.dpToPx(12.0F));
        }
    }

    /**
     * Passes the current subject id along, or null when selectedFilter is null; with triggerChange
     * true, onChange broadcasts even when menu equals the current selection.
     */
    public void selectMenuItem(KRPostMenu menu, boolean triggerChange){
            onChange(menu, selectedFilter==null? null:selectedFilter.getId(),triggerChange);
    }

    /**
     * Post mode. The share bar is shown only when the klass is not closed, not isMember, not ghost
     * and not disabled, and tapping it opens post creation. Every counter row is hidden first and
     * shown only for a positive count. The singular string is used for a count of 1 and the plural
     * for more; for example, getPinsCount() of 3 formats str_label_pin_post_p with 3.
     */
    public void initWithKlassPost(final KRKlass klass) {
        this.klass = klass;
        btnMenuInvite.setVisibility(klass.canEditSoft() ? View.VISIBLE : View.GONE);
        // initMenuList must run before initSpinner so the spinner picks its entries from lists
        // that match this klass's role.
        initMenuList(klass);

        viewNewPost.clearView();
        viewNewPost.addIcon(R.drawable.ic_medias);
        viewNewPost.addIcon(R.drawable.ic_documents);
        viewNewPost.addIcon(R.drawable.ic_events);
        viewNewPost.addIcon(R.drawable.ic_location);
        viewNewPost.addIcon(R.drawable.ic_microphone);
        viewNewPost.addIcon(R.drawable.ic_options_new);
        viewNewPost.setAvatarUrl(klass.getMember().getUser().getThumbImageUrl(), klass.getMember().getUser().getName());
        viewNewPost.setText(R.string.str_label_post_something);
        viewNewPost.setVisibility(!klass.isClosed() && !klass.isMember() && !klass.isGhost() && !klass.isDisabled() ? View.VISIBLE:View.GONE);
        viewNewPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPost();
            }
        });
        // Post mode hides this tab strip, and the request and homework modes use tabView instead.
        llPostRequestTabs.setVisibility(View.GONE);

        btnContact.setVisibility(klass.canContactTeacher() ? View.VISIBLE : View.GONE);
        Picasso.with(itemView.getContext()).load(klass.getCoverThumbUrl()).fit().centerCrop()
                .placeholder(R.drawable.classroom).fit().centerCrop()
                .error(R.drawable.classroom).fit().centerCrop()
                .into(imgClassPic);
        loadMembers();

        ((View) btnMemberDetail.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(itemView.getContext(), MemberListActivity.class);
                intent.putExtra("klassID", klass.getId());
                itemView.getContext().startActivity(intent);
                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });

        viewUnprocessedComments.setVisibility(View.GONE);
        // Because the branch requires a count above zero, the singular string is used only for
        // exactly one item; the same rule applies to each counter row below.
        if (klass.getUnprocessedComments() > 0) {
            viewUnprocessedComments.setVisibility(View.VISIBLE);
            lblUnprocessedComments.setText(itemView.getContext().getString(klass.getUnprocessedComments() <= 1 ? R.string.str_label_unprocessed_comments_s : R.string.str_label_unprocessed_comments_p, klass.getUnprocessedComments()));
        }
        viewPinned.setVisibility(View.GONE);
        if (klass.getPinsCount() > 0) {
            viewPinned.setVisibility(View.VISIBLE);
            lblPinned.setText(itemView.getContext().getString(klass.getPinsCount() <= 1 ? R.string.str_label_pin_post_s : R.string.str_label_pin_post_p, klass.getPinsCount()));
        }
        viewUnRequests.setVisibility(View.GONE);
        if (klass.getUnprocessedRequests() > 0) {
            viewUnRequests.setVisibility(View.VISIBLE);
            lblUnRequest.setText(itemView.getContext().getString(klass.getUnprocessedRequests() <= 1 ? R.string.str_label_unprocessed_requests_s : R.string.str_label_unprocessed_requests_p, klass.getUnprocessedRequests()));
        }
        viewUnreadRequests.setVisibility(View.GONE);
        if (klass.getUnreadRequests() > 0) {
            viewUnreadRequests.setVisibility(View.VISIBLE);
            lblUnreadRequests.setText(itemView.getContext().getString(klass.getUnreadRequests() <= 1 ? R.string.str_label_unread_requests_s : R.string.str_label_unread_requests_p, klass.getUnreadRequests()));
        }

        viewUpcomingAppointments.setVisibility(View.GONE);
        if (klass.getUpcomingAppointments() > 0) {
            viewUpcomingAppointments.setVisibility(View.VISIBLE);
            lblUpcomingAppointments.setText(itemView.getContext().getString(klass.getUpcomingAppointments() <= 1 ? R.string.str_label_upcoming_requests_s : R.string.str_label_upcoming_requests_p, klass.getUpcomingAppointments()));
        }

        viewPendingAppointments.setVisibility(View.GONE);
        if (klass.getPendingAppointments() > 0) {
            viewPendingAppointments.setVisibility(View.VISIBLE);
            lblPendingAppointments.setText(itemView.getContext().getString(klass.getPendingAppointments() <= 1 ? R.string.str_label_pending_requests_s : R.string.str_label_pending_requests_p, klass.getPendingAppointments()));
        }
        imgUnprocessedComments.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.krRed), PorterDuff.Mode.SRC_ATOP);

        txtCoverName.setText(klass.getName());
        txtCoverOwner.setText(itemView.getContext().getString(R.string.str_label_classowner, TextUtils.join(", ", klass.getOwnersName())));
        // The badge adds both request counts; for example, 2 unread and 3 unprocessed show 5.
        requestsBadge.setBadgeCount(klass.getUnreadRequests()+klass.getUnprocessedRequests());
        txtIgnoreAll.setVisibility(View.GONE);
        // If the spinner is already wired, initSpinner only resyncs its selection and the tab to
        // selectedMenu instead of rebuilding it.
        initSpinner();
        updateMySubscriptionPlan();
    }

    /**
     * Picks the lists by role. For members who are not admin, owner or moderator, hmenu gets
     * to_correct/draft/scheduled unless the member type is parentrelative or student, which get
     * to_do/to_read. Admins, owners and moderators also get scheduled in pmenu, and their hmenu is
     * to_do/to_read only for the parentrelative or administration types. rmenu is identical in all
     * four cases. Each call replaces the lists with new objects.
     */
    private void initMenuList(KRKlass klass) {
        if (!klass.isAdmin() && !klass.isOwner() && !klass.isModerator()) {
            if (klass.getMember().getType() != KRMemberType.parentrelative && klass.getMember().getType() != KRMemberType.student) {
                pmenu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.post, KRPostMenu.pin, KRPostMenu.favorite, KRPostMenu.event
                        , KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.location));
                rmenu = new ArrayList<>(Arrays.asList(KRPostMenu.request, KRPostMenu.unprocessed_requests, KRPostMenu.unread_requests, KRPostMenu.question, KRPostMenu.absence, KRPostMenu.lateness, KRPostMenu.care));
                hmenu = new ArrayList<>(Arrays.asList(KRPostMenu.homework, KRPostMenu.klasswork_to_correct, KRPostMenu.klasswork_draft, KRPostMenu.klasswork_scheduled));
            } else {
                pmenu = new ArrayList<>(Arrays.asList(
                        KRPostMenu.post, KRPostMenu.pin, KRPostMenu.favorite, KRPostMenu.event
                        , KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.location));
                rmenu = new ArrayList<>(Arrays.asList(KRPostMenu.request, KRPostMenu.unprocessed_requests, KRPostMenu.unread_requests, KRPostMenu.question, KRPostMenu.absence, KRPostMenu.lateness, KRPostMenu.care));
                hmenu = new ArrayList<>(Arrays.asList(KRPostMenu.homework, KRPostMenu.klasswork_to_do, KRPostMenu.klasswork_to_read));

            }
        } else if (klass.getMember().getType() != KRMemberType.parentrelative && klass.getMember().getType() != KRMemberType.administration) {
            pmenu = new ArrayList<>(Arrays.asList(KRPostMenu.post, KRPostMenu.scheduled, KRPostMenu.pin, KRPostMenu.favorite, KRPostMenu.event
                    , KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.location));
            rmenu = new ArrayList<>(Arrays.asList(KRPostMenu.request, KRPostMenu.unprocessed_requests, KRPostMenu.unread_requests, KRPostMenu.question, KRPostMenu.absence, KRPostMenu.lateness, KRPostMenu.care));
            hmenu = new ArrayList<>(Arrays.asList(KRPostMenu.homework, KRPostMenu.klasswork_to_correct, KRPostMenu.klasswork_draft, KRPostMenu.klasswork_scheduled));
        } else {
            pmenu = new ArrayList<>(Arrays.asList(KRPostMenu.post, KRPostMenu.scheduled, KRPostMenu.pin, KRPostMenu.favorite, KRPostMenu.event
                    , KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.location));
            rmenu = new ArrayList<>(Arrays.asList(KRPostMenu.request, KRPostMenu.unprocessed_requests, KRPostMenu.unread_requests, KRPostMenu.question, KRPostMenu.absence, KRPostMenu.lateness, KRPostMenu.care));
            hmenu = new ArrayList<>(Arrays.asList(KRPostMenu.homework, KRPostMenu.klasswork_to_do, KRPostMenu.klasswork_to_read));

        }
    }

    /**
     * Request mode. The share bar shows only for a parent member on an open, non-ghost, enabled
     * klass and opens the request type picker. Most header parts are hidden, and tabView shows
     * three tabs: all, unprocessed and unread. The search view is given the caller's query
     * listener.
     */
    public void initWithKlassRequest(KRKlass klass, SearchView.OnQueryTextListener onQueryTextListener, KRPostMenu filter) {
        // Cleared first so that repeated binds leave tabMenu with exactly the three entries added
        // below, aligned with the three tab labels.
        tabMenu.clear();
        this.klass = klass;
        this.selectedMenu = filter;
        initMenuList(klass);

        viewNewPost.clearView();
        viewNewPost.addIcon(R.drawable.ic_absence);
        viewNewPost.addIcon(R.drawable.ic_delay);
        viewNewPost.addIcon(R.drawable.ic_appointments);
        viewNewPost.addIcon(R.drawable.ic_info);
        viewNewPost.addIcon(R.drawable.ic_question);
        viewNewPost.setAvatarUrl(klass.getMember().getUser().getThumbImageUrl(), klass.getMember().getUser().getName());
        viewNewPost.setText(R.string.str_label_request_something);
        viewNewPost.setOnClickListener((v) -> showRequestMenu());
        viewNewPost.setVisibility(
                !klass.isClosed()
                && klass.getMember().isParent()
                && !klass.isGhost()
                && !klass.isDisabled()
                        ? View.VISIBLE:View.GONE);

        svSearch.setVisibility(View.VISIBLE);
        // These settings are queued with post, so they run later on the UI thread rather than
        // during this call; the listener is attached only once that queued block runs.
        svSearch.post(()-> {
            svSearch.setSearchHint(R.string.search_a_request);
            svSearch.setTypingTimeout(300);
            svSearch.setMinCharToSearch(0);
            svSearch.setOnQueryTextListener(onQueryTextListener);
        });

        llPostRequestTabs.setVisibility(View.GONE);
        viewUnRequests.setVisibility(View.GONE);
        txtIgnoreAll.setVisibility(View.GONE);
        viewUnreadRequests.setVisibility(View.GONE);
        viewUpcomingAppointments.setVisibility(View.GONE);
        viewPendingAppointments.setVisibility(View.GONE);
        viewUnprocessedComments.setVisibility(View.GONE);
        viewPinned.setVisibility(View.GONE);
        llKlassContact.setVisibility(View.GONE);
        imgClassPic.setVisibility(View.GONE);
        imgPostdetailClassimage8.setVisibility(View.GONE);
        flViewMember.setVisibility(View.GONE);
        tabView.setVisibility(View.VISIBLE);
        tabMenu.add(KRPostMenu.request);
        tabMenu.add(KRPostMenu.unprocessed_requests);
        tabMenu.add(KRPostMenu.unread_requests);

        // The three arrays are indexed like tabMenu; for example, position 1 pairs
        // str_request_tab_unprocessed with krOrange and unprocessed_requests.
        tabView.setOptions(
                new String[]{
                        itemView.getContext().getString(R.string.str_request_tab_all),
                        itemView.getContext().getString(R.string.str_request_tab_unprocessed),
                        itemView.getContext().getString(R.string.str_request_tab_unread)
                },
                new int[]{
                        R.color.krPrimary,
                        R.color.krOrange,
                        R.color.krRed
                },
                new int[]{
                        0,
                        1,
                        1,
                }
        );
        // A listener is attached only while none is set, so whichever mode binds tabView first
        // keeps its listener. Because it reads tabMenu at tap time, it still follows the rebuilt
        // entries.
        if(tabView.getOnSelectListener()==null){
            tabView.setListener(new KRTopTabView.OnSelectListener() {
                @Override
                public void onSelectIndex(int index) {
                    selectMenuItem(tabMenu.get(index), true);
                }
            });
        }
        // Badge positions come from tabMenu.indexOf, which gives 1 for unprocessed_requests and 2
        // for unread_requests with the order built above.
        tabView.setBadgeCountForTab(klass.getUnprocessedRequests(), tabMenu.indexOf(KRPostMenu.unprocessed_requests));
        tabView.setBadgeCountForTab(klass.getUnreadRequests(), tabMenu.indexOf(KRPostMenu.unread_requests));

        // The appointment rows were hidden with the others above and are shown again here only
        // when the klass has such appointments, using the same singular and plural rule as post
        // mode.
        viewUpcomingAppointments.setVisibility(View.GONE);
        if (klass.getUpcomingAppointments() > 0) {
            viewUpcomingAppointments.setVisibility(View.VISIBLE);
            lblUpcomingAppointments.setText(itemView.getContext().getString(klass.getUpcomingAppointments() <= 1 ? R.string.str_label_upcoming_requests_s : R.string.str_label_upcoming_requests_p, klass.getUpcomingAppointments()));
        }

        viewPendingAppointments.setVisibility(View.GONE);
        if (klass.getPendingAppointments() > 0) {
            viewPendingAppointments.setVisibility(View.VISIBLE);
            lblPendingAppointments.setText(itemView.getContext().getString(klass.getPendingAppointments() <= 1 ? R.string.str_label_pending_requests_s : R.string.str_label_pending_requests_p, klass.getPendingAppointments()));
        }
        initSpinner();
        updateMySubscriptionPlan();
    }

    /**
     * Homework mode. The share bar is shown to non-parent members and opens klasswork creation.
     * The tabs and badges differ for parents and others, and the spinner lists subjects instead of
     * menus.
     */
    public void initWithKlassHomework(KRKlass klass, SearchView.OnQueryTextListener searchTextListener) {
        tabMenu.clear();
        // A null id means no subject is chosen yet, for example after construction or
        // cleanSpinners. selectedFilter then becomes a fresh "all" entry with a null id, which is
        // added to the subject list only while that list is empty.
        if (selectedFilter.getId()==null) {
            KRKlassSubject all = new KRKlassSubject();
            all.setName(itemView.getContext().getString(R.string.lbl_klasswork_tab_all));
            all.setId(null);
            selectedFilter = all;
            if (klassworkSubjectFilter.size() == 0)
                klassworkSubjectFilter.add(all);
        }
        this.klass = klass;
        initMenuList(klass);

        viewNewPost.clearView();
        viewNewPost.addIcon(R.drawable.ic_link);
        viewNewPost.addIcon(R.drawable.ic_camera_lines, R.color.krPurple);
        viewNewPost.addIcon(R.drawable.ic_microphone);
        viewNewPost.addIcon(R.drawable.ic_medias);
        viewNewPost.addIcon(R.drawable.ic_documents);

        viewNewPost.setAvatarUrl(klass.getMember().getUser().getThumbImageUrl(), klass.getMember().getUser().getName());
        viewNewPost.setText(R.string.str_label_share_work);
        viewNewPost.setVisibility(
                !klass.isClosed()
                        && !klass.getMember().isParent()
                        && !klass.isGhost()
                        && !klass.isDisabled()
                        ? View.VISIBLE:View.GONE);


        svSearch.setVisibility(View.VISIBLE);
        svSearch.post(()-> {
            svSearch.setSearchHint(R.string.search_a_homework);
            svSearch.setTypingTimeout(300);
            svSearch.setMinCharToSearch(0);
            svSearch.setOnQueryTextListener(searchTextListener);
        });

        tabView.setVisibility(View.VISIBLE);
        // Parents get all, to do and to read, with badges from getDoKlasswork and
        // getReadKlasswork. Other members get all, to correct and draft, where draft shows a plain
        // count through setCountForTab instead of a badge.
        if(klass.getMember().isParent()){
            tabMenu.add(KRPostMenu.homework);
            tabMenu.add(KRPostMenu.klasswork_to_do);
            tabMenu.add(KRPostMenu.klasswork_to_read);

            tabView.setOptions(
                    new String[]{
                            itemView.getContext().getString(R.string.lbl_klasswork_tab_all),
                            itemView.getContext().getString(R.string.lbl_klasswork_tab_to_do),
                            itemView.getContext().getString(R.string.lbl_klasswork_tab_to_read)
                    },
                    new int[]{
                            R.color.krPrimary,
                            R.color.krOrange,
                            R.color.krRed
                    },
                    new int[]{
                            0,
                            1,
                            1
                    }
            );
            tabView.setBadgeCountForTab(klass.getDoKlasswork(), tabMenu.indexOf(KRPostMenu.klasswork_to_do));
            tabView.setBadgeCountForTab(klass.getReadKlasswork(), tabMenu.indexOf(KRPostMenu.klasswork_to_read));
        }else {
            tabMenu.add(KRPostMenu.homework);
            tabMenu.add(KRPostMenu.klasswork_to_correct);
            tabMenu.add(KRPostMenu.klasswork_draft);

            tabView.setOptions(
                    new String[]{
                            itemView.getContext().getString(R.string.str_request_tab_all),
                            itemView.getContext().getString(R.string.lbl_klasswork_tab_to_correct),
                            itemView.getContext().getString(R.string.lbl_klasswork_tab_draft)
                    },
                    new int[]{
                            R.color.krPrimary,
                            R.color.krOrange,
                            R.color.krLightOrange
                    },
                    new int[]{
                            0,
                            1,
                            0
                    }
            );
            tabView.setBadgeCountForTab(klass.getCorrectKlasswork(), tabMenu.indexOf(KRPostMenu.klasswork_to_correct));
            tabView.setCountForTab(klass.getDraftKlasswork(), tabMenu.indexOf(KRPostMenu.klasswork_draft));
        }

        if(tabView.getOnSelectListener()==null){
            tabView.setListener(new KRTopTabView.OnSelectListener() {
                @Override
                public void onSelectIndex(int index) {
                    // This listener passes selectedFilter.getId() directly, without the null check
                    // selectMenuItem performs.
                    onChange(tabMenu.get(index), selectedFilter.getId(), true);
                }
            });
        }

        viewNewPost.setOnClickListener((v) -> {
            Intent intent = new Intent(itemView.getContext(), KRKlassworkCreateActivity.class);
            intent.putExtra("klassID", klass.getId());
            itemView.getContext().startActivity(intent);
            ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        });

        viewUpcomingAppointments.setVisibility(View.GONE);
        viewPendingAppointments.setVisibility(View.GONE);
        viewUnprocessedComments.setVisibility(View.GONE);
        viewPinned.setVisibility(View.GONE);
        viewUnreadRequests.setVisibility(View.GONE);
        llPostRequestTabs.setVisibility(View.GONE);
        viewUnRequests.setVisibility(View.GONE);
        llKlassContact.setVisibility(View.GONE);
        imgClassPic.setVisibility(View.GONE);
        imgPostdetailClassimage8.setVisibility(View.GONE);
        flViewMember.setVisibility(View.GONE);
        // Homework mode uses the subject spinner, and because klassworkSubjectFilter is now
        // non-empty, later onChange calls also refresh through initKlassworkSpinner.
        initKlassworkSpinner();
        updateMySubscriptionPlan();
        initIgnoreAllButton();
    }

    /**
     * Shows "ignore all" only while getDoKlasswork() is above zero. Confirming the dialog shows
     * progress and calls klass.ignoreNotificationKlasswork. Success closes progress, zeroes the
     * local count and asks KRClient to reload klasswork counts. An error closes progress, shows
     * the error and reloads the counts as well. The negative button does nothing.
     */
    private void initIgnoreAllButton() {

        if(klass.getDoKlasswork() > 0) {
            txtIgnoreAll.setVisibility(View.VISIBLE);
            txtIgnoreAll.setOnClickListener(v -> {
                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.app_name)
                        , itemView.getContext().getString(R.string.lbl_klasswork_ignore_all)
                        , (dialog, which) -> {
                            ProgressDlg.showProcess(itemView.getContext(),null);
                            klass.ignoreNotificationKlasswork(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    // The button stays visible after success; it is hidden only on
                                    // the next bind, which sees the count set to zero here.
                                    ProgressDlg.closeprocess(itemView.getContext());
                                    klass.setDoKlasswork(0);
                                    KRClient.getInstance().getCountsKlasswork();
                                }

                                @Override
                                public void onError(KRException error) {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                    MessageDialog.showErrorAlert(itemView.getContext(), error);
                                    KRClient.getInstance().getCountsKlasswork();
                                }
                            });
                        }, (dialogInterface, i) -> {

                        });
            });
        }else {
            txtIgnoreAll.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the menu, then highlights Posts (white text and icon on the blue background) and dims
     * Requests when the menu is not in rmenu. When the menu is a request menu, neither button is
     * restyled.
     */
    public void setSelectedMenu(KRPostMenu selectedMenu){
        this.selectedMenu = selectedMenu;
        if(!rmenu.contains(selectedMenu)) {

            lblPosts.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            imgPosts.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            viewPosts.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.background_post_blue));

            lblRequests.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krText));
            imgRequests.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.krPurple), PorterDuff.Mode.SRC_ATOP);
            viewRequests.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.background_post));

        }
    }
    /**
     * Builds the menu spinner on the first call after the listener is cleared, otherwise only
     * resyncs it. The list is chosen by checking rmenu, then hmenu, then pmenu, so a selectedMenu
     * found in none of them, such as null, falls through to pmenu with an initial index of -1.
     */
    public void initSpinner() {
        if (spnFilter.getOnItemSelectedListener() == null) {
            // Empty lists, for example after cleanSpinners, are rebuilt from the current klass
            // before one is chosen.
            if (rmenu.size() == 0 || hmenu.size() == 0 || pmenu.size() == 0) {
                initMenuList(klass);
            }
            ArrayList<KRPostMenu> _menu;
            if (rmenu.contains(selectedMenu)) {
                _menu = rmenu;
            } else if (hmenu.contains(selectedMenu)) {
                _menu = hmenu;
            } else {
                _menu = pmenu;
            }
            spnFilter.initDefaultSpinner(new KRHelpQuestionsAdapter<>(itemView.getContext(), _menu), _menu.indexOf(selectedMenu));
            // The spinner is enabled when the klass has been unlocked for members, the client lock
            // level equals 2, or the klass_feed_history rule is true. The lock icon uses the same
            // condition and stays visible otherwise.
            spnFilter.setEnabled(klass.hasBeenUnlockedForMembers() || KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history));
            imgLockFilter.setVisibility(View.VISIBLE);
            if (klass.hasBeenUnlockedForMembers() || KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history)) {
                imgLockFilter.setVisibility(View.GONE);
            }
            spnFilter.setOnItemSelectedListener(new KRSpinner.OnItemSelectedListener<KRPostMenu>() {
                @Override
                public void onItemSelected(KRPostMenu menu) {

                    // Picking the current menu again does nothing. Otherwise all three branches
                    // call selectMenuItem, so the change is broadcast only when the previous
                    // selectedMenu belongs to one of the lists.
                    if(menu!=selectedMenu) {
                        if (rmenu.contains(selectedMenu)) {
                            selectMenuItem(menu, true);
                        } else if (hmenu.contains(selectedMenu)) {
                            selectMenuItem(menu, true);
                        } else if (pmenu.contains(selectedMenu)) {
                            selectMenuItem(menu, true);
                        }
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });
        } else {
            // Resync path: the spinner jumps to the menu's index in its list, and the tab follows
            // when the menu has one. A request menu without a tab, such as question or absence,
            // clears the tab selection instead.
            if (rmenu.contains(selectedMenu)) {
                spnFilter.setSelected(rmenu.indexOf(selectedMenu));
            } else if (hmenu.contains(selectedMenu)) {
                spnFilter.setSelected(hmenu.indexOf(selectedMenu));
            } else {
                spnFilter.setSelected(pmenu.indexOf(selectedMenu));
            }
            if(tabMenu.contains(selectedMenu)){
                tabView.setSelectedIndex(tabMenu.indexOf(selectedMenu));
            }else if(rmenu.contains(selectedMenu)){
                tabView.deselectAll();
            }
        }
    }

    /**
     * Rebuilds the subject spinner when it is not wired yet, when both the subject list and the
     * klass's subjects are empty, or when subjects have appeared since the last build. Otherwise
     * it only resyncs the spinner to selectedFilter and the tab to selectedMenu.
     */
    public void initKlassworkSpinner() {
        // Rebuild the subject filter when it is not set up yet or the klass subjects have just become available
        if (spnFilter.getOnItemSelectedListener() == null || (klassworkSubjectFilter.size() == 0 && klass.getSubjects().isEmpty()) || (wasSubjectsEmpty && !klass.getSubjects().isEmpty())) {
            // Recorded before the rebuild so that a build made with no subjects triggers one more
            // rebuild once subjects arrive.
            wasSubjectsEmpty = klass.getSubjects().isEmpty();
            if (rmenu.size() == 0 || hmenu.size() == 0 || pmenu.size() == 0) {
                initMenuList(klass);
            }

            ArrayList<KRKlassSubject> klassSubjects = new ArrayList<>(klass.getSubjects().values());
            // Sorts by lower-cased name, so "art", "Biology" and "chemistry" come out in that
            // order regardless of case; every subject name must be non-null.
            Collections.sort(klassSubjects, new Comparator<KRKlassSubject>() {
                @Override
                public int compare(KRKlassSubject s1, KRKlassSubject s2) {
                    return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
                }
            });



            // Sorted subjects are appended after whatever the list already holds, such as the
            // "all" entry added by initWithKlassHomework.
            klassworkSubjectFilter.addAll(klassSubjects);
            // Index 0 selects the first entry, which is the "all" entry when initWithKlassHomework
            // has added it.
            spnFilter.initDefaultSpinner(new KRHelpQuestionsAdapter<>(itemView.getContext(), klassworkSubjectFilter), 0);
            spnFilter.setEnabled(klass.hasBeenUnlockedForMembers() || KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history));
            imgLockFilter.setVisibility(View.VISIBLE);
            if (klass.hasBeenUnlockedForMembers() || KRClient.getInstance().getLockLevel() == 2 || klass.getRules().getBool(KRRuleParameter.klass_feed_history)) {
                imgLockFilter.setVisibility(View.GONE);
            }
            spnFilter.setOnItemSelectedListener(new KRSpinner.OnItemSelectedListener<KRKlassSubject>() {
                @Override
                public void onItemSelected(KRKlassSubject subject) {
                    // A change is detected by name ignoring case, not by id; for example, picking
                    // "Math" while "math" is selected does nothing.
                    if (!subject.getName().equalsIgnoreCase(selectedFilter.getName())) {
                        selectedFilter = subject;
                        // Keeps the current tab menu and broadcasts the new subject id with a
                        // reset.
                        onChange(selectedMenu, selectedFilter.getId(), true);
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });
        } else {
            // The spinner is moved only if selectedFilter is found in the list, using
            // KRKlassSubject's equals; otherwise it keeps its current position.
            if (klassworkSubjectFilter.contains(selectedFilter)) {
                spnFilter.setSelected(klassworkSubjectFilter.indexOf(selectedFilter));
            }
            if(tabMenu.contains(selectedMenu)){
                tabView.setSelectedIndex(tabMenu.indexOf(selectedMenu));
            }else if(selectedMenu == KRPostMenu.klasswork_scheduled){
                tabView.deselectAll();
            }
        }
    }

    /**
     * Broadcasts timeline_change_filter_menu when the menu differs from the current one or
     * shouldReset is true, storing the menu first so the spinner refresh below resyncs to it. The
     * unprocessed-label colour and setSelectedMenu run on every call, even when nothing is
     * broadcast.
     */
    public void onChange(KRPostMenu selectedMenu, String filter, boolean shouldReset){
        if (selectedMenu != this.selectedMenu || shouldReset) {
            this.selectedMenu = selectedMenu;
            HashMap<String, Object> params = new HashMap<>();
            params.put("selectedMenu", selectedMenu);
            params.put("shouldReset", shouldReset);
            params.put("filter", filter);
            KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_change_filter_menu, params);

            // An empty subject list means post or request mode, so the menu spinner is refreshed;
            // otherwise the subject spinner is.
            if (klassworkSubjectFilter.size() == 0) {
                initSpinner();
            } else {
                initKlassworkSpinner();
            }
        }
        // The unprocessed-requests label turns colorPrimary while that filter is active and
        // colorRed otherwise.
        if (selectedMenu == KRPostMenu.unprocessed_requests) {
            lblUnRequest.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));

        } else {

            lblUnRequest.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorRed));
        }
        setSelectedMenu(selectedMenu);
    }

    /**
     * Same state and spinner update as onChange, but it fires no event and leaves the label colour
     * and the posts/requests toggle unchanged.
     */
    public void onChangeOuter(KRPostMenu selectedMenu, String filter, boolean shouldReset){
        if (selectedMenu != this.selectedMenu || shouldReset) {
            this.selectedMenu = selectedMenu;
            if (klassworkSubjectFilter.size() == 0) {
                initSpinner();
            } else {
                initKlassworkSpinner();
            }
        }
    }
    /**
     * Hides every avatar, the count label and the overlay, then fills up to three slots in the
     * iteration order of getActiveMembers(). A member without a user gets the classroom drawable.
     * With more than three members the total is shown over the avatars; for example, 7 members
     * show three avatars and "7".
     */
    public void loadMembers() {
        txtMemberLabel.setVisibility(View.GONE);
        memberOverlay.setVisibility(View.GONE);
        for (int i = 0; i < imgMembers.length; i++) {
            imgMembers[i].setVisibility(View.GONE);
        }
        int i = 0;
        for (KRMember member : klass.getActiveMembers().values()) {
            if (member.getUser() != null)
                Picasso.with(itemView.getContext()).load(member.getUser().getThumbImageUrl()).fit().centerCrop()
                        .placeholder(R.drawable.classroom).fit().centerCrop()
                        .error(R.drawable.classroom).fit().centerCrop()
                        .into(imgMembers[i]);
            else {
                Picasso.with(itemView.getContext()).load(R.drawable.classroom).fit().centerCrop()
                        .placeholder(R.drawable.classroom).fit().centerCrop()
                        .error(R.drawable.classroom).fit().centerCrop()
                        .into(imgMembers[i]);
            }
            imgMembers[i].setVisibility(View.VISIBLE);
            i++;
            // Stopping at three keeps i inside imgMembers, which has exactly three slots.
            if (i == 3) {
                break;
            }
        }
        if (klass.getActiveMembers().size() > 3) {
            txtMemberLabel.setVisibility(View.VISIBLE);
            memberOverlay.setVisibility(View.VISIBLE);
            txtMemberLabel.setText(String.valueOf(klass.getActiveMembers().size()));
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Opens post creation for this klass with the slide-up animation; the context must be an
     * Activity for the cast below.
     */
    public void createPost() {
        Intent intent = new Intent(itemView.getContext(), KRCreatePostActivity.class);
        intent.putExtra("klassID", klass.getId());
        itemView.getContext().startActivity(intent);
        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Opens the member invite screen for this klass; the caller's button is visible only when
     * klass.canEditSoft() is true.
     */
    private void inviteParent() {
        Intent intent = new Intent(itemView.getContext(), KRMemversInviteActivity.class);
        intent.putExtra("klassID", klass.getId());
        itemView.getContext().startActivity(intent);
        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Offers five request types in a dialog, labelled by each KRRequestType's toString with a
     * matching icon. The position of an item in options is the index the dialog reports back, so
     * the adapter and the click handler must share this same list.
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


        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());

        builder.setTitle(itemView.getContext().getString(R.string.str_btn_contact_class));
        builder.setAdapter(new DialogOptionsAdaper(itemView.getContext(), options), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogOptionsItem item = options.get(which);
                if (item.clickListener != null) {
                    item.clickListener.onClick();
                }
            }
        });
        builder.show();

    }

    /**
     * Appointments go to KRAppointmentRequestActivity, with isParent true for parentrelative or
     * student members and navigation_root set to "appt". Every other type opens
     * KRRequestFormActivity with the type's enum name as the "type" extra.
     */
    private void openRequest(KRRequestType type) {

        if (type == KRRequestType.appointment) {
            Intent i = new Intent(itemView.getContext(), KRAppointmentRequestActivity.class);
            i.putExtra("klassID", klass.getId());
            KRMemberType memberType = klass.getMember().getType();
            i.putExtra("isParent", memberType == KRMemberType.parentrelative || memberType == KRMemberType.student);
            i.putExtra("navigation_root", "appt");
            ((Activity) itemView.getContext()).startActivity(i);
            ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        } else {
            Intent intent = new Intent(itemView.getContext(), KRRequestFormActivity.class);
            intent.putExtra("type", type.name());
            intent.putExtra("klassID", klass.getId());
            itemView.getContext().startActivity(intent);
            ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
        }
    }

    /**
     * Opens the latest-comments screen for this klass with an "index" extra of 1.
     */
    private void listComments() {
        Intent intent = new Intent(itemView.getContext(), KRLastCommentsPostActivity.class);
        intent.putExtra("klassID", klass.getId());
        intent.putExtra("index", 1);
        itemView.getContext().startActivity(intent);
        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Opens the appointment list for this klass; listPendingAppointments below opens the same
     * screen but adds a "defaultTab" extra of 2.
     */
    private void listAppointments() {
        Intent intent = new Intent(itemView.getContext(), KRListAppointmentActivity.class);
        intent.putExtra("klassID", klass.getId());
        itemView.getContext().startActivity(intent);
        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }
    private void listPendingAppointments() {
        Intent intent = new Intent(itemView.getContext(), KRListAppointmentActivity.class);
        intent.putExtra("klassID", klass.getId());
        intent.putExtra("defaultTab", 2);
        itemView.getContext().startActivity(intent);
        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    /**
     * Refreshes the subscription offer for the current klass; every init mode calls this last or
     * near last.
     */
    private void updateMySubscriptionPlan() {
        subscriptionOfferView.initMenuSubscription(this.klass, KRSubscriptionOfferView.OPEN_SOURCE_COVER);
    }

    /**
     * Returns the holder to its unwired state: it stores filter as the menu, clears the spinner
     * listener so the next spinner setup rebuilds it, resets the subject choice and list so
     * initWithKlassHomework recreates the "all" entry, clears the tab options and empties all
     * three menu lists so initMenuList runs again.
     */
    public void cleanSpinners(KRPostMenu filter) {
        this.selectedMenu = filter;
        spnFilter.setOnItemSelectedListener(null);
        selectedFilter = new KRKlassSubject();
        klassworkSubjectFilter.clear();
        tabView.clearOptions();
        pmenu.clear();
        hmenu.clear();
        rmenu.clear();
    }
}
