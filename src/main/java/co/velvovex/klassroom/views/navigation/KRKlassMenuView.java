/*
 * Builds a class menu: the layout is inflated once at construction, then a header is filled from a
 * KRKlass and three sections (quick access, explore, management) are built from lists of menu
 * items. Each built item view is stored in a map keyed by the item's type, so updateBadge and
 * updateLock can later change one row without rebuilding. Each section's map also acts as a
 * built-flag: an init method returns early while its map is non-empty, so clearMenu must run
 * before a section can be rebuilt. Clicks go to a KRMenuClickListener as KRKlassMenuItem objects,
 * except the conference and attendance rows, which take a plain View.OnClickListener.
 */
package co.velvovex.klassroom.views.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.KRKlassMenu;
import co.velvovex.klassroom.model.KRKlassMenuItem;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.KRSubscriptionOfferView;
import co.velvovex.klassroom.views.avatar.KRAvatarView;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class KRKlassMenuView extends LinearLayout {
    private TextView txtMenuName;
    private KRColorImageView imgQrCode;
    private KRAvatarView imgKlass;
    private TextView txtKlassName;
    private TextView txtKlassId;
    private TextView txtManagment;
    private LinearLayout llQuickAccess;
    private LinearLayout llQuickAccessContainer;
    private LinearLayout llExplore;
    private LinearLayout llExploreContainer;
    private LinearLayout llManagment;
    private LinearLayout llManagmentContainer;
    private KRSubscriptionOfferView subscriptionOfferView;
    private ImageView imgLockConference;
    private LinearLayout viewMenuAttendance;
    private LinearLayout viewMenuConference;
    private Button btnMenuInvite;
    private Button btnMenuContact;

    private FrameLayout imgMenuAttendanceAM;
    private FrameLayout imgMenuAttendancePM;
    private TextView txtAcces;
    private TextView txtExplore;

    public KRKlassMenuView(Context context) {
        super(context);
        init(context, null);
    }

    public KRKlassMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRKlassMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public KRKlassMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Inflates view_class_menu into this view and caches the child references that every public
     * method uses, so those methods can only be called after construction has finished.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_class_menu, this);
        txtMenuName = (TextView) findViewById(R.id.txtMenuName);
        txtKlassName = (TextView) findViewById(R.id.txtKlassName);
        txtKlassId = (TextView) findViewById(R.id.txtKlassId);
        txtManagment = (TextView) findViewById(R.id.txtManagment);
        imgKlass = (KRAvatarView) findViewById(R.id.imgKlass);
        imgQrCode = (KRColorImageView) findViewById(R.id.imgQrCode);
        llQuickAccess = (LinearLayout) findViewById(R.id.llQuickAccess);
        llQuickAccessContainer = (LinearLayout) findViewById(R.id.llQuickAccessContainer);
        llExplore = (LinearLayout) findViewById(R.id.llExplore);
        llExploreContainer = (LinearLayout) findViewById(R.id.llExploreContainer);
        llManagment = (LinearLayout) findViewById(R.id.llManagment);
        llManagmentContainer = (LinearLayout) findViewById(R.id.llManagmentContainer);
        viewMenuConference = (LinearLayout) findViewById(R.id.viewMenuConference);
        viewMenuAttendance = (LinearLayout) findViewById(R.id.viewMenuAttendance);
        imgMenuAttendanceAM = (FrameLayout) findViewById(R.id.imgAttAM);
        imgMenuAttendancePM = (FrameLayout) findViewById(R.id.imgAttPM);
        subscriptionOfferView = (KRSubscriptionOfferView) findViewById(R.id.subscriptionOfferView);
        imgLockConference = (ImageView) findViewById(R.id.imgLockConference);
        btnMenuInvite = (Button) findViewById(R.id.btnMenuInvite);
        btnMenuContact = (Button) findViewById(R.id.btnMenuContact);

        if(attrs != null) {
            context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.KRExpandableContainerView,
                    0, 0).recycle();
        }

    }

    /**
     * klass must be non-null because it is read directly, while listener may be null and every
     * click handler checks it before forwarding.
     */
    public void initHeaderMenu(KRKlass klass , String menuTitle, KRMenuClickListener listener)
    {
        txtMenuName.setText(menuTitle);
        txtKlassName.setText(klass.getName());
        txtKlassId.setText(klass.getKey());
        imgKlass.initWithImage(klass.getClassPhotoUrl() , klass.getName());

        // QR CODE
        imgQrCode.setVisibility(View.INVISIBLE);
        // The null check on getMember() comes first because a class with no member object can
        // still qualify through the admin or owner flags.
        if(klass.isAdmin() || klass.isOwner() || (klass.getMember() != null && klass.getMember().isTeacher())) {
            imgQrCode.setVisibility(View.VISIBLE);
        }

        imgQrCode.setOnClickListener(view -> {
            if(listener != null) {
                listener.onMenuClicked(new KRKlassMenuItem(KRKlassMenu.btn_share_qr));
            }
        });

        imgKlass.setOnClickListener(view -> {
            if(listener != null) {
                listener.onMenuClicked(new KRKlassMenuItem(KRKlassMenu.btn_class_img));
            }
        });

        /*
        Invite and contact buttons
         */
        btnMenuInvite.setVisibility(GONE);
        btnMenuContact.setVisibility((GONE));

        if(klass.canEditSoft()) {
            // Invite parents
            btnMenuInvite.setText(R.string.invite_parents);
            btnMenuInvite.setVisibility(VISIBLE);

            btnMenuInvite.setOnClickListener(view -> {
                if(listener != null) {
                    listener.onMenuClicked(new KRKlassMenuItem(KRKlassMenu.btn_invite_parent));
                }
            });
        }

        // Runs after the canEditSoft block, so when both checks are true the text and listener are
        // replaced: the button reads invite_family and a click reports btn_invite_family, not
        // btn_invite_parent.
        if(klass.canContactTeacher()) {
            // Invite Family
            btnMenuInvite.setText(R.string.invite_family);
            btnMenuInvite.setVisibility(VISIBLE);

            btnMenuInvite.setOnClickListener(view -> {
                if(listener != null) {
                    listener.onMenuClicked(new KRKlassMenuItem(KRKlassMenu.btn_invite_family));
                }
            });
        }

        // Uses the same condition as the family invite, so the contact button and the family
        // invite always appear together.
        if(klass.canContactTeacher()) {
            btnMenuContact.setVisibility(VISIBLE);

            btnMenuContact.setOnClickListener(view -> {
                if(listener != null) {
                    listener.onMenuClicked(new KRKlassMenuItem(KRKlassMenu.btn_contact_teacher));
                }
            });
        }

    }

    public void initViewMenuConference(KRKlass klass,  View.OnClickListener clickListener) {

        // Shown only to a teacher member, an admin or the owner; the listener is attached even
        // when the row is GONE.
        viewMenuConference.setVisibility((klass.getMember() != null &&  klass.getMember().isTeacher()) || klass.isAdmin() || klass.isOwner() ? VISIBLE : GONE);

        // Click mini conference
        viewMenuConference.setOnClickListener(clickListener);

        // The lock icon is hidden on every call, whatever the class's roles.
        imgLockConference.setVisibility(GONE);

    }

    public void initViewMenuAttendance(KRKlass klass, View.OnClickListener clickListener) {
        // && binds tighter than ||, so this is the same role test as the conference row: teacher
        // member, owner or admin.
        viewMenuAttendance.setVisibility(klass.getMember() != null && klass.getMember().isTeacher() || klass.isOwner() || klass.isAdmin() ? VISIBLE : GONE);

        // Click on attendance
        viewMenuAttendance.setOnClickListener(clickListener);
    }

    public void updateAttendance(KRKlass klass)
    {

        // The one-argument getTodayAttendance(null) is only called while the attendance row is not
        // GONE, so initViewMenuAttendance should run first to set that visibility.
        if(viewMenuAttendance.getVisibility() != GONE) {
            klass.getTodayAttendance(null);
        }

        // Both indicators are reset to red first, so a value left over from an earlier call cannot
        // stay green.
        imgMenuAttendanceAM.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.krRed));
        imgMenuAttendancePM.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.krRed));

        // The value selects which indicators turn green: 1 turns the AM one green, 2 the PM one,
        // and 3 both. Any other value, such as 0, leaves both red.
        if(klass.getTodayAttendance() == 1)
        {
            imgMenuAttendanceAM.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.krGreenNeon));
        }

        if(klass.getTodayAttendance() == 2)
        {
            imgMenuAttendancePM.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.krGreenNeon));
        }

        if(klass.getTodayAttendance() == 3)
        {
            imgMenuAttendanceAM.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.krGreenNeon));
            imgMenuAttendancePM.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.krGreenNeon));
        }
    }

    public void initMenuSubscription(KRKlass klass)
    {
        // Always passes OPEN_SOURCE_MENU as the source, whereas updateMySubscriptionPlan lets the
        // caller choose the source.
        subscriptionOfferView.initMenuSubscription(klass, KRSubscriptionOfferView.OPEN_SOURCE_MENU);
    }

    /*
    Quick Access
     */

    HashMap<KRKlassMenu, KRKlassMenuItemView> qAccess = new HashMap<>();
    public void initQuickAccessMenu(ArrayList<KRKlassMenuItem> menuItems, KRMenuClickListener listener) {
        // A non-empty map means this section was already built, so the call is ignored until
        // clearMenu empties it; an empty list builds nothing and leaves the map empty, so a later
        // call can still build.
        if(qAccess.size() != 0) {
            return;
        }

        for(KRKlassMenuItem item : menuItems) {
            KRKlassMenuItemView view = new KRKlassMenuItemView(getContext());
            view.setIconResource(item.getIcon());
            view.setIconColorRes(item.getIconColor());
            view.setText(item.getText());
            view.setLocked(item.isLocked());
            view.setBadgeCount(item.getBadgeCount());
            // A background colour of 0 means no custom colour was given, so the red flag chooses
            // the badge style; any other value sets explicit background and text colours.
            if(item.getBadgeBackGroundColor() == 0) {
                view.setBadgeRed(item.isBadgeRed());
            } else {
                view.seBadgeColor(item.getBadgeBackGroundColor(), item.getBadgeTextColor());
            }

            view.setOnClickListener(view1 -> {
                if(listener != null) {
                    listener.onMenuClicked(item);
                }
            });

            // Add to list
            qAccess.put(item.getType(), view);

            // Set inside the loop, so the section header only becomes visible when the list
            // contains at least one item.
            llQuickAccessContainer.setVisibility(VISIBLE);
            llQuickAccess.addView(view);
        }
    }

    /*
    Explore
     */
    HashMap<KRKlassMenu, KRKlassMenuItemView> explore = new HashMap<>();
    /**
     * Same build-once flow as the quick access section, except that item badge colours are ignored
     * here.
     */
    public void initExploreMenu(ArrayList<KRKlassMenuItem> menuItems, KRMenuClickListener listener) {
        if(explore.size() != 0) {
            return;
        }

        for(KRKlassMenuItem item : menuItems) {
            KRKlassMenuItemView view = new KRKlassMenuItemView(getContext());
            view.setIconResource(item.getIcon());
            view.setIconColorRes(item.getIconColor());
            view.setText(item.getText());
            view.setLocked(item.isLocked());
            view.setBadgeCount(item.getBadgeCount());

            view.setOnClickListener(view1 -> {
                if(listener != null) {
                    listener.onMenuClicked(item);
                }
            });

            // Add to list
            explore.put(item.getType(), view);

            llExploreContainer.setVisibility(VISIBLE);
            llExplore.addView(view);
        }

    }

    /*
    Management
     */
    HashMap<KRKlassMenu, KRKlassMenuItemView> managment = new HashMap<>();
    /**
     * Same build-once flow, but every row starts unlocked with no badge whatever the item says;
     * updateLock and updateBadge can still change the rows afterwards.
     */
    public void initManagementMenu(ArrayList<KRKlassMenuItem> menuItems, KRMenuClickListener listener) {
        if(managment.size() != 0) {
            return;
        }

        for(KRKlassMenuItem item : menuItems) {
            KRKlassMenuItemView view = new KRKlassMenuItemView(getContext());
            view.setIconResource(item.getIcon());
            view.setIconColorRes(item.getIconColor());
            view.setText(item.getText());
            view.setLocked(false);
            view.setBadgeCount(0);

            view.setOnClickListener(view1 -> {
                if(listener != null) {
                    listener.onMenuClicked(item);
                }
            });

            managment.put(item.getType(), view);

            llManagmentContainer.setVisibility(VISIBLE);
            llManagment.addView(view);
        }

    }

    /*
    Clear menu
     */
    public void clearMenu() {
        // Besides emptying the layouts, clearing the three maps below resets the build-once
        // guards, so the init methods will build their sections again.
        llManagment.removeAllViews();
        llExplore.removeAllViews();
        llQuickAccess.removeAllViews();

        llManagmentContainer.setVisibility(GONE);
        llExploreContainer.setVisibility(GONE);
        llQuickAccessContainer.setVisibility(GONE);

        managment.clear();
        explore.clear();
        qAccess.clear();
    }

    public void updateBadge(KRKlassMenu menu, int badge) {
        // The maps are checked in a fixed order: explore, quick access, then management. A type
        // present in more than one section is updated only in the first section found, and a type
        // found in none is ignored.
        if(explore.containsKey(menu)) {
            explore.get(menu).setBadgeCount(badge);
        } else if(qAccess.containsKey(menu)) {
            qAccess.get(menu).setBadgeCount(badge);
        } else if(managment.containsKey((menu))) {
            managment.get(menu).setBadgeCount(badge);
        }
    }

    public void updateLock(KRKlassMenu menu, boolean locked) {
        // Uses the same lookup order and the same no-op for an unknown type as updateBadge.
        if(explore.containsKey(menu)) {
            explore.get(menu).setLocked(locked);
        } else if(qAccess.containsKey(menu)) {
            qAccess.get(menu).setLocked(locked);
        } else if(managment.containsKey((menu))) {
            managment.get(menu).setLocked(locked);
        }
    }

    /*
    PaymentPlan Icon View
     */

    public void updateMySubscriptionPlan(KRKlass klass, String openSource)
    {

        // Same delegation as initMenuSubscription, but the open source is supplied by the caller.
        subscriptionOfferView.initMenuSubscription(klass, openSource);
    }

    /**
     * Receives the exact item object from the section lists, or a new KRKlassMenuItem wrapping a
     * KRKlassMenu constant for the header controls.
     */
    public interface KRMenuClickListener {
        void onMenuClicked(KRKlassMenuItem item);
    }
}
