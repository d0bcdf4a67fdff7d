/*
 * Binds one klass to a list row and handles what the user does with that row. initWithKlass stores
 * the klass and styles the row either as the demo klass or as a regular klass, setting colors,
 * badge count, muted and closed markers, tablet width and the cover thumbnail. It then wires the
 * row click, the long click and the menu button. A long click or the menu button runs
 * displayKlassOptions, which builds a menu from the user's roles; each action asks for
 * confirmation, then calls KRClient or KRKlass with a progress dialog shown until the callback. A
 * row click runs goClassDetail, which either starts the demo sandbox and reconnects, or checks
 * required klass and user info before opening the timeline through showKlass.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KREditKlassActivity;
import co.velvovex.klassroom.activity.KREditUserInfoActivity;
import co.velvovex.klassroom.activity.KRKlassDetailsActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.activity.membersinvite.KRMemversInviteActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.image_view.KRImageView;
import co.velvovex.klassroom.views.shapeofview.ClippingView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.common.collect.Iterables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Holds the child views of one row, looked up once in the constructor, so each bind only updates
 * them. A RecyclerView reuses one holder for different klasses, so initWithKlass sets every color,
 * visibility, text and size on both the demo and regular paths instead of relying on what the last
 * bind left.
 */
public class KRKlassViewHolder extends RecyclerView.ViewHolder {

    /**
     * The klass bound by the latest initWithKlass call. displayKlassOptions, goClassDetail and
     * showKlass all read it, so none of them can run before the first bind.
     */
    private KRKlass klass;
    /**
     * Copied from the klass on each bind and used only to pick the styling branch in
     * initWithKlass; displayKlassOptions and goClassDetail ask klass.isDemo() directly.
     */
    private boolean isDemo = false;
    private TextView txtName;
    private TextView txtID;
    private TextView txtOwner;
    private ImageView imgThumb;
    /**
     * Palette of color resource ids for the stripe on regular rows, chosen by list position modulo
     * its length, so the colors repeat every four rows.
     */
    private int[] colors = {R.color.krPurple, R.color.krRed, R.color.krYellow, R.color.krTurquoise};
    private KRColorImageView btnMenu;
    /**
     * Read only inside initWithKlass, so a change made through showMenuButton takes effect on the
     * next bind, not on the row as it is shown now.
     */
    private boolean showMenuButton = true;
    /**
     * Read only inside initWithKlass, where it is combined with klass.isClosed(); false hides the
     * closed overlay even for a closed klass.
     */
    private boolean showClosedImage = true;
    private FrameLayout layoutClosed;
    /**
     * May be null, because findViewById returns null when the row layout has no such view; every
     * use below checks for null first.
     */
    private TextView txtBottomTitle;
    private ClippingView rrvContainer;
    private FrameLayout flRowContainer;
    private KRImageView imgBackground;
    private FrameLayout viewColor;
    private KRColorImageView btnUnmute;
    /**
     * Shows the sum of the klass's pending and unread counters on regular rows, and a fixed count
     * of one on the demo row.
     */
    private MaterialBadgeTextView badge;

    public KRKlassViewHolder(View itemView) {
        super(itemView);

        // The lookups happen once per holder, not once per bind, so later binds touch the views
        // through these fields only.
        imgThumb = itemView.findViewById(R.id.img_rowclass_thumb);
        txtName = itemView.findViewById(R.id.txt_rowclass_name);
        txtID = itemView.findViewById(R.id.txt_rowclass_id);
        txtOwner = itemView.findViewById(R.id.txt_rowclass_owner);
        txtBottomTitle = itemView.findViewById(R.id.txtBottomTitle);
        rrvContainer = itemView.findViewById(R.id.rrvContainer);
        flRowContainer = itemView.findViewById(R.id.flRowContainer);
        imgBackground = itemView.findViewById(R.id.imgBackground);

        btnUnmute = itemView.findViewById(R.id.btn_unmute);
        // Gives the unmute icon's drawable a grey SRC_ATOP tint once, when the holder is created;
        // each bind later calls setImgColor on the same view as well.
        btnUnmute.getDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorGrey), PorterDuff.Mode.SRC_ATOP);

        btnMenu = itemView.findViewById(R.id.btn_rowclass_menu);
        layoutClosed = itemView.findViewById(R.id.lay_rowclass_closed);

        viewColor = itemView.findViewById(R.id.viewColor);

        badge = itemView.findViewById(R.id.txt_rowclass_badge);
    }

    /**
     * Fills the row from the klass and attaches its listeners. The index only selects the stripe
     * color for regular rows, and isWideScreen only matters for the demo row on a tablet. It reads
     * showMenuButton and showClosedImage, so those setters must be called before this method for
     * their values to apply.
     */
    public void initWithKlass(KRKlass klass, int index, boolean isWideScreen)
    {
        this.klass = klass;
        // Stored so the branch below and any later code see the demo flag of the klass now bound,
        // not of an earlier one.
        this.isDemo = this.klass.isDemo();

        // Both flags are set on every bind so that the click and long-click listeners below can
        // fire.
        itemView.setLongClickable(true);
        itemView.setClickable(true);

        // The row's width and side margins can only be changed when its layout params are flexbox
        // ones and the device is a tablet. In every other case params stays null, and all the
        // width changes below are skipped.
        ViewGroup.LayoutParams _layoutParams = flRowContainer.getLayoutParams();
        FlexboxLayoutManager.LayoutParams params = null;
        if (ScreenConfig.isTablet(itemView.getContext()) && _layoutParams instanceof FlexboxLayoutManager.LayoutParams)
        {
            // All width and margin changes go into this params object and are written back to
            // flRowContainer once, after the demo and regular branches.
            params = (FlexboxLayoutManager.LayoutParams) _layoutParams;
        }
        // The demo row shows fixed strings and a special background instead of the klass's own
        // name, key and owners.
        if (isDemo)
        {
            txtName.setText(itemView.getContext().getString(R.string.demo_klass_name));
            // A fixed literal is shown here rather than klass.getKey().
            txtID.setText("klassroom.demo");
            txtOwner.setText(itemView.getContext().getString(R.string.demo_klass_description));

            // The stripe, unmute and closed markers are hidden, because the demo row has no
            // membership or closed state to show.
            viewColor.setVisibility(View.GONE);
            btnUnmute.setVisibility(View.GONE);
            layoutClosed.setVisibility(View.GONE);

            // A fixed count of one, so the demo row always carries a badge whatever counters the
            // klass holds.
            badge.setBadgeCount(1);

            // These listeners are set again after the branch for every klass; setting a listener
            // on a view replaces the one set before it.
            itemView.setOnLongClickListener((View v) -> {
                displayKlassOptions();
                return true;
            });

            itemView.setOnClickListener((View view) -> {
                if (view.getId() != R.id.btn_rowclass_menu)
                {
                    goClassDetail();
                }
            });

            // Light text colors match the demo background image; the regular branch sets the dark
            // ones back, so a reused holder never keeps the wrong colors.
            txtName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            txtOwner.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            txtID.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.lightBlue));
            // A 3 dp border at 30 percent white marks the demo card; the regular branch resets it
            // to 0 dp and transparent.
            rrvContainer.setBorderWidthDp(3);
            rrvContainer.setBorderColor(ContextCompat.getColor(itemView.getContext(), R.color.white_30));
            if (ScreenConfig.isTablet(itemView.getContext()))
            {
                if (params != null)
                {
                    // On a wide tablet the demo card is 440 dp wide and centred by equal side
                    // margins of 30 percent of the spare width. At a density of 2 and size[0] of
                    // 1600 px, the width is 880 px and each margin is (1600 - 880) * 0.3 = 216 px,
                    // with the cast cutting off any fraction.
                    if (isWideScreen)
                    {
                        int[] size = ScreenConfig.getWindowSize(itemView.getContext());
                        params.width = MetricsHelper.dpToPx(440);
                        params.leftMargin = params.rightMargin = (int) ((size[0] - params.width)*0.3);
                    }
                    else {
                        // On a narrow tablet the demo card takes the same 300 dp width as regular
                        // cards, with no side margins.
                        params.width = MetricsHelper.dpToPx(300);
                        params.leftMargin = params.rightMargin = 0;
                    }
                }
                // The tablet and phone backgrounds are separate drawables; the choice follows
                // ScreenConfig.isTablet, not the width chosen above.
                imgBackground.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.background_demo_class_tablet));
            }
            else {
                imgBackground.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.background_demo_class));
            }
            btnMenu.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            btnUnmute.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.white));

            // txtBottomTitle may be missing from the layout, so it is only recoloured when found.
            if (txtBottomTitle != null)
            {
                txtBottomTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            }
        }
        else {
            // Resets the width to 300 dp with zero margins. Without this, a holder that last
            // showed the wide demo card would keep its 440 dp width and centring margins when
            // reused for a regular klass.
            if (ScreenConfig.isTablet(itemView.getContext()) && params != null)
            {
                params.width = MetricsHelper.dpToPx(300);
                params.leftMargin = params.rightMargin = 0;
            }
            // Restores the regular text, border, background and icon colors over anything a demo
            // bind left behind.
            txtName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krText));
            txtOwner.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krSubtitle));
            txtID.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
            rrvContainer.setBorderWidthDp(0);
            rrvContainer.setBorderColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
            imgBackground.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.background_post));
            btnMenu.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krGrey));
            btnUnmute.setImgColor(ContextCompat.getColor(itemView.getContext(), R.color.krGrey));
            if (txtBottomTitle != null)
            {
                txtBottomTitle.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krTextBlack));
            }
            // Picks the stripe color by position: index 5 gives 5 % 4 = 1, krRed, and index 8
            // gives 0, krPurple.
            viewColor.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), colors[index % colors.length]));
            viewColor.setVisibility(View.VISIBLE);
            txtName.setText(klass.getName());
            txtID.setText(klass.getKey());
            // The owner names are joined with a comma and a space and put into the label string;
            // owners named A and B give "A, B".
            txtOwner.setText(itemView.getContext().getString(R.string.str_label_classowner, TextUtils.join(", ",klass.getOwnersName())));

            // The unmute icon shows only when the user has a membership in this klass and that
            // membership is muted; a klass with no membership always hides it.
            btnUnmute.setVisibility(klass.getMember() != null && klass.getMember().isMute() ? View.VISIBLE : View.GONE);
            // The closed overlay needs both the holder's showClosedImage flag and a closed klass.
            layoutClosed.setVisibility(showClosedImage && klass.isClosed() ? View.VISIBLE : View.GONE);

            // The badge is the plain sum of ten counters: for example, two unread posts, one
            // pending appointment and zero for the rest give a badge of 3.
            badge.setBadgeCount(klass.getPendingAppointments() +
                    klass.getUnprocessedRequests() +
                    klass.getUnreadRequests() +
                    klass.getUnreadPosts() +
                    klass.getUnreadComments() +
                    klass.getUnprocessedComments() +
                    klass.getUnreadKlassworkComments()+
                    klass.getDoKlasswork() +
                    klass.getCorrectKlasswork() +
                    klass.getReadKlasswork());
        }

        // Writes the changed width and margins back so the flexbox layout uses them; on phones, or
        // with non-flexbox params, nothing is written.
        if (ScreenConfig.isTablet(itemView.getContext()) && params != null)
        {
            flRowContainer.setLayoutParams(params);
        }

        // A row click opens the klass through goClassDetail unless the clicked view's id is the
        // menu button's.
        itemView.setOnClickListener((View view) -> {
            if (view.getId() != R.id.btn_rowclass_menu)
            {
                goClassDetail();
            }
        });

        // Returning true marks the long press as handled, so it does not also count as a click.
        itemView.setOnLongClickListener((View v) -> {
            displayKlassOptions();
            return true;
        });

        // Applies the showMenuButton flag as it is at bind time.
        btnMenu.setVisibility(showMenuButton ? View.VISIBLE : View.GONE);
        // Loads the cover thumbnail cropped to the view's size, showing the classroom drawable
        // both while loading and when the load fails.
        Picasso.with(itemView.getContext()).load(klass.getCoverThumbUrl()).fit().centerCrop().placeholder(R.drawable.classroom).fit().centerCrop().error(R.drawable.classroom).fit().centerCrop().into(imgThumb);

        // Only the last listener set on a view is kept, so after these three calls a tap on the
        // menu button runs displayKlassOptions, with the click sound turned off.
        btnMenu.setOnClickListener(null);
        btnMenu.setSoundEffectsEnabled(false);
        btnMenu.setOnClickListener((View view) -> {

        });
        btnMenu.setOnClickListener((View view) -> {
            displayKlassOptions();
        });
    }

    /**
     * Builds and shows a list dialog of actions for the bound klass. The items added depend on the
     * user's roles and the klass's closed and mute state, and they appear in the order added.
     * Nearly every action first asks for confirmation through MessageDialog, then shows a progress
     * dialog around an asynchronous call; success only hides the progress, and an error also shows
     * the exception's message.
     */
    private void displayKlassOptions()
    {
        // The lambdas below capture this local, so they act on the klass bound when the menu
        // opened, even if the holder is rebound to another klass before the user taps an item.
        KRKlass k = klass;
        ArrayList<DialogOptionsItem> items = new ArrayList<>();
        // Clears the flag on the application singleton each time the menu opens, before any item
        // is chosen.
        KRApplication.getInstance().isInsideClass = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        // The demo klass gets one item only, which deletes the demo sandbox.
        if (klass.isDemo())
        {
            builder.setTitle(itemView.getContext().getString(R.string.demo_klass_name));
            items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.demo_klass_menu_delete_title), 0, 0, () -> {
                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.demo_klass_menu_delete_title), itemView.getContext().getString(R.string.demo_klass_menu_delete_description),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.demo_klass_progress_delete));
                        // The user property is set with no handler, before the sandbox delete
                        // starts and whatever that delete returns.
                        KRClient.getInstance().getUser().setProperty("hideDemo", true, null);
                        KRClient.getInstance().deleteSandbox(new KRApiHandler() {
                                                                 @Override
                                                                 public void onSuccess() {
                                                                     ProgressDlg.closeprocess(itemView.getContext());
                                                                 }

                                                                 @Override
                                                                 public void onError(KRException exception) {
                                                                     ProgressDlg.closeprocess(itemView.getContext());
                                                                     // On failure, the progress dialog is closed first,
                                                                     // and the server's message is then shown under the
                                                                     // generic error title.
                                                                     MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                                                 }
                                                             });
                    }
                }, (dialog, which) -> {

                });
            }));
        }
        else {
            builder.setTitle(k.getName());
            // The invite item needs only canEditSoft, a check separate from the admin and owner
            // checks below.
            if (k.canEditSoft())
            {
                items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.invite_member), 0, 0, () -> {
                    // Passes the klass id under the key "klassID". The transition call casts the
                    // context to Activity, so it needs the row to sit inside an Activity; any
                    // other context makes the cast throw ClassCastException.
                    Intent intentMembersInvite = new Intent(itemView.getContext(), KRMemversInviteActivity.class);
                    intentMembersInvite.putExtra("klassID", k.getId());
                    itemView.getContext().startActivity(intentMembersInvite);
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }));
            }
            // Without a membership there is no mute state, so neither the mute item nor the unmute
            // item is added.
            if (k.getMember() != null)
            {
                if (k.getMember().isMute())
                {
                    items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_unmute), 0, 0, () -> {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_item_unmute), itemView.getContext().getString(R.string.str_dialog_content_unmute_class), (dialog, which) -> {
                            // Called with a null handler, so no progress dialog or error is shown
                            // for the mute change, and the row's unmute icon changes only on a
                            // later bind.
                            k.mute(false, null);
                        }, (dialog, which) -> {
                        });
                    }));
                }
                else {
                    items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_mute), 0, 0, () -> {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_item_mute), itemView.getContext().getString(R.string.str_dialog_content_mute_class), (dialog, which) -> {
                            k.mute(true, null);
                        }, (dialog, which) -> {
                        });
                    }));
                }
            }
            // Admins and owners both get edit and generate letter; the edit item opens
            // KRKlassDetailsActivity with the "klassID" extra.
            if (k.isAdmin() || k.isOwner())
            {
                items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_class), 0, 0, () -> {
                    Intent intentEditKlassInfo = new Intent(itemView.getContext(), KRKlassDetailsActivity.class);
                    intentEditKlassInfo.putExtra("klassID", k.getId());
                    itemView.getContext().startActivity(intentEditKlassInfo);
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }));
                items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_generate_letter_class), 0, 0, () -> {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_getletter_class), itemView.getContext().getString(R.string.str_dialog_content_getletter_class), (dialog, which) -> {
                        ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_geletter_class));
                        // Generate letter is the only action here whose success also shows a
                        // message, the letter response text under the app name.
                        k.generateLetter(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                ProgressDlg.closeprocess(itemView.getContext());
                                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.app_name), itemView.getContext().getString(R.string.str_dialog_response_getletter_class));
                            }

                            @Override
                            public void onError(KRException exception) {
                                ProgressDlg.closeprocess(itemView.getContext());
                                MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                            }
                        });
                    }, (dialog, which) -> {
                    });
                }));
            }
            // Owners get close or open, depending on the current state, plus leave when shared,
            // plus delete; everyone else gets only leave.
            if (k.isOwner())
            {
                // Only one of close and open is offered, chosen from isClosed() when the menu is
                // built.
                if (!k.isClosed())
                {
                    items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_close_class), 0, 0, () -> {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_close_class), itemView.getContext().getString(R.string.str_dialog_content_close_class), (dialog, which) -> {
                            ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_close_class));
                            k.close(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                }

                                @Override
                                public void onError(KRException exception) {
                                    ProgressDlg.closeprocess(itemView.getContext());
                                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                }
                            });
                        }, (dialog, which) -> {
                        });
                    }));
                }
                else {
                    items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_open_class), 0, 0, () -> {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_open_class), itemView.getContext().getString(R.string.str_dialog_content_open_class), new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int which) {
                                                           ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_open_class));
                                                           k.open(new KRApiHandler() {
                                                               @Override
                                                               public void onSuccess() {
                                                                   ProgressDlg.closeprocess(itemView.getContext());
                                                               }

                                                               @Override
                                                               public void onError(KRException exception) {
                                                                   ProgressDlg.closeprocess(itemView.getContext());
                                                                   MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                                               }
                                                           });
                                                       }
                                                   }, (dialog, which) -> {
                        });
                    }));
                }

                // Leaving is offered only to an owner who shares the klass with another owner; a
                // sole owner, with one entry in getOwners(), can only close or delete.
                if (k.getOwners().size() > 1)
                {
                    items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_class), 0, 0, new DialogOptionsItem.OnClickListener() {
                        @Override
                        public void onClick() {
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_leave_class), itemView.getContext().getString(R.string.str_dialog_content_leave_class), (dialog, which) -> {
                                ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_leave_class));
                                k.leave(new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(itemView.getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(itemView.getContext());
                                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                    }));
                }

                // Deleting takes one confirmation for a closed klass and two for an open one; the
                // open case also offers to close the klass instead.
                items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_class), 0, 0, new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        // A closed klass goes straight to one confirmation and then k.delete.
                        if (k.isClosed())
                        {
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_class), itemView.getContext().getString(R.string.str_dialog_content_delete_class), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_delete_class));
                                    k.delete(new KRApiHandler() {
                                        @Override
                                        public void onSuccess() {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                        }

                                        @Override
                                        public void onError(KRException exception) {
                                            ProgressDlg.closeprocess(itemView.getContext());
                                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                        }
                                    });
                                }
                            }, (dialog, which) -> {
                            });
                        }
                        else {
                            // An open klass gets a three-button dialog: delete leads to a second
                            // confirmation before k.delete, close instead leads to the close
                            // confirmation, and cancel only dismisses it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                            builder.setTitle(itemView.getContext().getString(R.string.str_dialog_title_delete_class));
                            builder.setMessage(itemView.getContext().getString(R.string.str_dialog_content_delete_class));
                            builder.setPositiveButton(itemView.getContext().getString(R.string.str_dialog_button_delete_class), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_class), itemView.getContext().getString(R.string.str_dialog_content_delete_class), new DialogInterface.OnClickListener() {
                                                               @Override
                                                               public void onClick(DialogInterface dialog, int which) {
                                                                   ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_delete_class));
                                                                   k.delete(new KRApiHandler() {
                                                                       @Override
                                                                       public void onSuccess() {
                                                                           ProgressDlg.closeprocess(itemView.getContext());
                                                                       }

                                                                       @Override
                                                                       public void onError(KRException exception) {
                                                                           ProgressDlg.closeprocess(itemView.getContext());
                                                                           MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                                                       }
                                                                   });
                                                               }
                                                           }, (dialog1, which1) -> {
                                    });
                                }
                            });
                            // The three-button dialog is dismissed before the close confirmation
                            // is shown, so the two dialogs are never on screen together.
                            builder.setNeutralButton(itemView.getContext().getString(R.string.str_dialog_button_close_instead_class), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_close_class), itemView.getContext().getString(R.string.str_dialog_content_close_class), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_close_class));
                                            k.close(new KRApiHandler() {
                                                @Override
                                                public void onSuccess() {
                                                    ProgressDlg.closeprocess(itemView.getContext());
                                                }

                                                @Override
                                                public void onError(KRException exception) {
                                                    ProgressDlg.closeprocess(itemView.getContext());
                                                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                                }
                                            });
                                        }
                                    }, (dialog1, which1) -> {
                                    });
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                                dialog.dismiss();
                            });
                            // Shown through MessageDialog rather than builder.show(), unlike the
                            // options dialog at the end of this method.
                            MessageDialog.showDialog(builder);
                        }
                    }
                }));
            }
            else {
                // Non-owners leaving an open klass see the plain leave confirmation text.
                if (!k.isClosed())
                {
                    items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_class), 0, 0, () -> {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_leave_class), itemView.getContext().getString(R.string.str_dialog_content_leave_class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_leave_class));
                                k.leave(new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(itemView.getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(itemView.getContext());
                                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }));
                }
                else {
                    // Non-owners leaving a closed klass get the same leave item label but the
                    // leaveclose title and text in the confirmation.
                    items.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_leave_class), 0, 0, new DialogOptionsItem.OnClickListener() {
                        @Override
                        public void onClick() {
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_leaveclose_class), itemView.getContext().getString(R.string.str_dialog_content_leaveclose_class), (dialog, which) -> {
                                ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.str_progress_leave_class));
                                k.leave(new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        ProgressDlg.closeprocess(itemView.getContext());
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(itemView.getContext());
                                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_title_error), exception.getMessage());
                                    }
                                });
                            }, (dialog, which) -> {

                            });
                        }
                    }));
                }
            }
        }

        // The adapter draws the items, and a tap runs the callback of the item at the same
        // position in the list, so the list order and the shown order must stay the same; items
        // with no callback do nothing.
        builder.setAdapter(new DialogOptionsAdaper(itemView.getContext(), items), (dialog, which) -> {
            DialogOptionsItem item = items.get(which);
            if (item.clickListener != null) {
                item.clickListener.onClick();
            }
        });

        // builder.show() creates and shows the dialog; all item work happens later, in the
        // callbacks.
        builder.show();
    }

    /**
     * Opens the bound klass. The demo path restarts the sandbox session before opening a timeline,
     * while the regular path may show a prompt to fill in missing info instead of opening the
     * klass.
     */
    private void goClassDetail()
    {
        if (klass.isDemo())
        {
            // The progress dialog stays up through the sandbox start and reconnect, and every
            // success or error path below closes it.
            ProgressDlg.showProcess(itemView.getContext(), itemView.getContext().getString(R.string.demo_klass_progress_enter));
            // Stops any running sandbox with no handler before starting a new one, without waiting
            // for the stop to finish.
            KRClient.getInstance().stopSandbox(null);
            KRClient.getInstance().startSandbox(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // After the sandbox starts, the client disconnects and connects again; the
                    // timeline opens only once that connect succeeds.
                    KRClient.getInstance().disconnect();
                    KRClient.getInstance().connect(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            ProgressDlg.closeprocess(itemView.getContext());
                            // This local shadows the field and holds the first klass in the
                            // client's klass collection after reconnecting, not the bound demo
                            // klass. Guava's Iterables.get throws IndexOutOfBoundsException if
                            // that collection is empty.
                            KRKlass klass = Iterables.get(KRClient.getInstance().getKlasses().values(), 0);
                            Intent intentTimeline = new Intent(itemView.getContext(), KRKlassTimelineActivity.class);
                            intentTimeline.putExtra("klass_id", klass.getId());
                            itemView.getContext().startActivity(intentTimeline);
                        }

                        @Override
                        public void onError(KRException exception) {
                            ProgressDlg.closeprocess(itemView.getContext());
                            // Both failure paths show the same demo error string instead of the
                            // exception's own message.
                            MessageDialog.showErrorAlert(itemView.getContext(), new KRException(itemView.getContext().getString(R.string.demo_klass_error)));
                        }
                    });
                }

                @Override
                public void onError(KRException exception) {
                    ProgressDlg.closeprocess(itemView.getContext());
                    MessageDialog.showErrorAlert(itemView.getContext(), new KRException(itemView.getContext().getString(R.string.demo_klass_error)));
                }
            });
        }
        else {
            KRKlass k = klass;

            // A null klass does nothing on the regular path.
            if (k != null)
            {
                // Admins and owners must have complete klass info before entering; plain members
                // must have a post language set.
                if (k.isAdmin() || k.isOwner())
                {
                    // Any missing field stops entry. Capacity 0 with a school set shows the first
                    // update message; a school of null shows the second one, whatever the capacity
                    // and language are. Either prompt's button opens KREditKlassActivity with the
                    // "klassID" extra.
                    if (k.getCapacity() == 0 || k.getLanguage() == null || k.getSchool() == null)
                    {
                        if (k.getSchool() == null)
                        {
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_update_classinfo), itemView.getContext().getString(R.string.str_dialog_content_update_classinfo2), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(itemView.getContext(), KREditKlassActivity.class);
                                    intent.putExtra("klassID", k.getId());
                                    itemView.getContext().startActivity(intent);
                                }
                            });
                        }
                        else {
                            MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_update_classinfo), itemView.getContext().getString(R.string.str_dialog_content_update_classinfo), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(itemView.getContext(), KREditKlassActivity.class);
                                    intent.putExtra("klassID", k.getId());
                                    itemView.getContext().startActivity(intent);
                                }
                            });
                        }
                    }
                    else if (k.isMember() && KRClient.getInstance().getUser().getPostLanguage() == null)
                    {
                        // With complete klass info, an admin or owner who is also a member still
                        // needs a post language before entering; the button opens the user info
                        // editor.
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_update_user), itemView.getContext().getString(R.string.str_dialog_content_update_user), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intentEditUserInfo = new Intent(itemView.getContext(), KREditUserInfoActivity.class);
                                itemView.getContext().startActivity(intentEditUserInfo);
                            }
                        });
                    }
                    else {
                        // Every check has passed, so the timeline opens directly.
                        showKlass();
                    }
                }
                else if (k.isMember() && KRClient.getInstance().getUser().getPostLanguage() == null)
                {
                    // The same post-language check as above, applied here to members who are
                    // neither admin nor owner.
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_update_user), itemView.getContext().getString(R.string.str_dialog_content_update_user), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentEditUserInfo = new Intent(itemView.getContext(), KREditUserInfoActivity.class);
                            itemView.getContext().startActivity(intentEditUserInfo);
                        }
                    });
                }
                else {
                    // A non-member who is not admin or owner opens the timeline with no checks.
                    showKlass();
                }
            }
        }
    }

    /**
     * Opens the timeline for the klass bound to this holder, with no dialog.
     */
    private void showKlass()
    {
        Intent intentTimeline = new Intent(itemView.getContext(), KRKlassTimelineActivity.class);
        // The timeline reads the id under "klass_id", while the edit and invite screens use
        // "klassID", so each key must match the activity it is sent to.
        intentTimeline.putExtra("klass_id", klass.getId());
        itemView.getContext().startActivity(intentTimeline);
    }

    /**
     * Stores the flag only; the row changes on the next initWithKlass.
     */
    public void showMenuButton(boolean val) {
        showMenuButton = val;
    }

    /**
     * Unlike the two flag setters, this writes to the view at once, and does nothing when the
     * layout has no bottom title view.
     */
    public void setBottomTitle(String val) {
        if (txtBottomTitle != null) {
            txtBottomTitle.setText(val);
        }
    }

    /**
     * Stores the flag only; the closed overlay is updated on the next initWithKlass.
     */
    public void showClosedImage(boolean val) {
        showClosedImage = val;
    }
}
