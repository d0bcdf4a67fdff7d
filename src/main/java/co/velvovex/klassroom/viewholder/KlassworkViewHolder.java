/*
 * Binds one klasswork item and its klass into a recycled list row and routes taps from that row to
 * other screens. The constructor looks up the child views once. initWithHomework must run before
 * any tap handler fires, because openKlasswork, actionToDo and the translate handler read the
 * klasswork and klass fields it stores. Binding fills the text (formatted or plain, cut at 200
 * characters), the subject tag, the attached lists and a set of status icons whose choice depends
 * on whether the member is a parent. A separate selection mode, driven by setSelectable,
 * setSelected and setSelectListener, overlays a checkbox and moves tap handling from the card to
 * the overlay.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.klassgroups.KRKlassGroupsActivity;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkBridgeActivity;
import co.velvovex.klassroom.activity.klasswork.KRKlassworkCreateActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.ListContainerAdapter;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRKlassworkStatusManager;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRKlassworkStudentStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.avatar.KRAvatarView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRIconTextView;
import co.velvovex.klassroom.views.text_view.MaterialBadgeTextView;

import delta.Delta;

import deltatospannable.ConverterDeltaToSpanned;

import java.util.ArrayList;

public class KlassworkViewHolder extends RecyclerView.ViewHolder {
    private boolean unlocked = false;

    public TextView txtChecked;
    public LinearLayout layoutBody;
    public KRColorImageView imgMenu;
    public KRAvatarView imgHomework;
    public TextView txtText;
    public TextView txtAction;
    public KRIconTextView itvReturned;
    public KRIconTextView itvChecked;
    public KRIconTextView itvAttachments;
    public KRIconTextView itvComments;
    public KRIconTextView itvSent;
    public KRIconTextView itvNotDo;
    public KRIconTextView itvRead;
    public MaterialBadgeTextView txtBadge;
    public FrameLayout postFooter;
    public FrameLayout viewAboveFooter;
    public ConstraintLayout rlAddedToListContainer;
    public TextView txtAddedListsName;
    public LinearLayout llAction;
    public TextView txtType;
    private TextView txtTranslate;
    private ImageView imgSelectPost;
    private CardView cardViewPostContainer;
    private View viewPostContainer;

    /**
     * isSelected is toggled by taps on the overlay, but its look is repainted only while
     * isSelectable is true.
     */
    private boolean isSelectable = false;
    private boolean isSelected = false;
    private OnSelectListener onSelectListener;

    /**
     * Both are set on each bind. klass may be null; then no status icon is shown and the intents
     * carry an empty klass ID.
     */
    private KRKlasswork klasswork;
    private KRKlass klass;
    private TextView txtReadMore;
    /**
     * Receives the klasswork after a successful translation so the list can refresh this row.
     */
    private ListContainerAdapter postAdapter;
    private boolean openComment;

    public KlassworkViewHolder(View itemView, ListContainerAdapter listContainerAdapter, boolean openComment) {
        super(itemView);
        this.openComment = openComment;
        this.postAdapter = listContainerAdapter;
        imgMenu = itemView.findViewById(R.id.imgMenu);
        imgHomework = itemView.findViewById(R.id.imgHomework);
        txtText = itemView.findViewById(R.id.txtText);
        // Without this movement method, clickable spans in the text (links added by Linkify or
        // produced by the Delta converter) would not respond to taps.
        txtText.setMovementMethod(LinkMovementMethod.getInstance());
        txtAction = itemView.findViewById(R.id.txtAction);

        itvReturned = itemView.findViewById(R.id.itvReturned);
        itvChecked = itemView.findViewById(R.id.itvChecked);
        itvAttachments = itemView.findViewById(R.id.itvAttachments);
        itvComments = itemView.findViewById(R.id.itvComments);
        itvSent = itemView.findViewById(R.id.itvSent);
        itvNotDo = itemView.findViewById(R.id.itvNotDo);
        itvRead = itemView.findViewById(R.id.itvRead);
        rlAddedToListContainer = itemView.findViewById(R.id.rlAddedToListContainer);
        txtAddedListsName = itemView.findViewById(R.id.txtAddedListsName);
        txtBadge = itemView.findViewById(R.id.txtBadge);

        viewAboveFooter = itemView.findViewById(R.id.post_above_footer);
        llAction = itemView.findViewById(R.id.llAction);
        txtType = itemView.findViewById(R.id.txtType);

        // Default icon. The parent branch of initWithHomework re-initialises it with a status
        // drawable and shows it; every other bind leaves it hidden.
        imgHomework.initWithDrawable(R.drawable.ic_klasswork, R.color.krPrimary);
        layoutBody = itemView.findViewById(R.id.post_body);
        postFooter = itemView.findViewById(R.id.post_footer);
        imgSelectPost = itemView.findViewById(R.id.img_select_post);
        viewPostContainer = itemView.findViewById(R.id.view_post_container);
        cardViewPostContainer = itemView.findViewById(R.id.cardView_post_container);
        txtReadMore = itemView.findViewById(R.id.txt_rowpost_showmore);
        txtTranslate = itemView.findViewById(R.id.txt_rowpost_translate);
    }

    public void initWithHomework(KRKlasswork item, KRKlass klass) {
        this.klasswork = item;
        this.klass = klass;

        // Hidden first because the row may be recycled from a klasswork that had lists. It is
        // shown only when a klass is given and the item has at least one list.
        rlAddedToListContainer.setVisibility(View.GONE);
        if (klass != null) {
            if (item.getLists() != null && item.getLists().size() > 0) {
                rlAddedToListContainer.setVisibility(View.VISIBLE);
                // The lists map is read as ID to name. The names are joined for display, so two
                // lists named A and B show as "A, B", and the IDs go to the groups screen as the
                // listID extra.
                txtAddedListsName.setText(TextUtils.join(", ", item.getLists().values()));
                rlAddedToListContainer.setOnClickListener(view -> {
                    Intent itAddedList = new Intent(itemView.getContext(), KRKlassGroupsActivity.class);
                    itAddedList.putExtra("klassID", item.getKlass().getId());
                    itAddedList.putExtra("listID", new ArrayList<String>(item.getLists().keySet()));
                    itAddedList.putExtra("infoOnly", true);
                    itAddedList.putExtra("navigation_root", "list");
                    // The transition override right after startActivity casts the item view's
                    // context, so that context must be an Activity.
                    itemView.getContext().startActivity(itAddedList);
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                });
            } else {
                rlAddedToListContainer.setVisibility(View.GONE);
            }
        } else {
            rlAddedToListContainer.setVisibility(View.GONE);
        }

        // Non-phone screens get 12dp card corners; on phones the radius is left unchanged.
        if (!ScreenConfig.isPhone(itemView.getContext())) {
            cardViewPostContainer.setRadius(MetricsHelper.dpToPx(12f));
        }

        ConverterDeltaToSpanned converterDeltaToSpanned = new ConverterDeltaToSpanned(null, itemView.getContext());
        Spanned spannedMsg = new SpannableString("");

        // Translated items and items without formatted text use plain getText. Otherwise the
        // formatted text is parsed as a Delta and converted to spans, and the code falls back to
        // plain text if parsing or conversion throws.
        if ((item).isTranslated()) {
            spannedMsg = new SpannableString(item.getText());
        } else if (item.getFormattedText() == null) {
            spannedMsg = new SpannableString(item.getText());
        } else {
            try {
                spannedMsg = converterDeltaToSpanned.convert(new Delta(item.getFormattedText().toString()), txtText, 15);
            } catch (Exception e) {
                spannedMsg = new SpannableString(item.getText());
            }
        }

        // Texts under 200 characters are shown whole and the read-more link is hidden. At 200 or
        // more, only the first 200 characters are shown: a 250-character text shows characters 0
        // to 199. An exactly 200-character text is shown complete but still gets the link.
        if (spannedMsg.length() < 200) {
            txtReadMore.setVisibility(View.GONE);
            txtText.setText(spannedMsg);
        } else {
            txtReadMore.setVisibility(View.VISIBLE);
            txtText.setText(spannedMsg.subSequence(0, 200));
        }

        // Links are detected only for the two plain-text cases above. Converted Delta spans are
        // left as produced. The plain fallback after a failed conversion is also left unlinked,
        // because getFormattedText is non-null there.
        if (item.isTranslated() || item.getFormattedText() == null) {
            LinkifyCompat.addLinks(txtText, Linkify.ALL);
        }

        txtReadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openKlasswork();
            }
        });

        // The badge count is reset to zero on every bind so a recycled row never keeps an old
        // count; only the non-parent reply branch sets it again.
        txtBadge.setBadgeCount(0);
        itvComments.setText(String.valueOf(item.getCommentsCount()));
        itvAttachments.setText(String.valueOf(item.getAttachmentsCount()));
        // The color string goes straight to Color.parseColor, which accepts forms such as #RRGGBB
        // and throws IllegalArgumentException on a string it cannot parse.
        if (item.getSubject() != null && item.getSubject().getColor() != null) {
            txtType.setBackgroundColor(Color.parseColor(item.getSubject().getColor()));
        }
        // The subject name is upper-cased; a missing subject or name shows N/A.
        txtType.setText(item.getSubject() != null && item.getSubject().getName() != null ? item.getSubject().getName().toUpperCase() : "N/A");

        // Every status view starts hidden on each bind, since a recycled row may still show icons
        // from its previous item. The branches below turn on only the views that apply, and with a
        // null klass none of them are shown.
        txtBadge.setVisibility(View.GONE);
        imgHomework.setVisibility(View.GONE);
        itvNotDo.setVisibility(View.GONE);
        itvReturned.setVisibility(View.GONE);
        itvSent.setVisibility(View.GONE);
        itvChecked.setVisibility(View.GONE);
        itvRead.setVisibility(View.GONE);
        txtAction.setVisibility(View.GONE);

        // Non-parent members see aggregate counts across the klass. Parent members, in the else-if
        // branch, see the statuses of the works of the member's students.
        if (klass != null && !klass.getMember().isParent()) {
            if (item.isRequireReply()) {
                // When replies are required, itvSent is styled with the corrected status and shows
                // getCorrectedCount. itvReturned is styled with the sent status and shows
                // getSentCount.
                KRKlassworkStatusManager statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.corrected, item.isRequireReply());
                itvSent.setVisibility(View.VISIBLE);
                itvSent.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                itvSent.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                itvSent.setIconResource(statusManager.getDrawable());

                statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.sent, item.isRequireReply());
                itvReturned.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                itvReturned.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                itvReturned.setIconResource(statusManager.getDrawable());
                itvReturned.setVisibility(View.VISIBLE);

                itvReturned.setText(String.valueOf(item.getSentCount()));
                itvSent.setText(String.valueOf(item.getCorrectedCount()));

                // The badge counts sent works not yet corrected, clamped at zero. Sent 5 and
                // corrected 3 give 2; sent 3 and corrected 5 give 0 rather than -2. The difference
                // is cast to int after clamping.
                txtBadge.setBadgeCount((int)Math.max(0, item.getSentCount() - item.getCorrectedCount()));
            } else {
                // Without required replies, only the done count is shown.
                KRKlassworkStatusManager statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.done, item.isRequireReply());
                itvChecked.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                itvChecked.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                itvChecked.setIconResource(statusManager.getDrawable());
                itvChecked.setVisibility(View.VISIBLE);
                itvChecked.setText(String.valueOf(item.getDoneCount()));
            }
            // The not-done icon appears only when at least one is counted under it.
            if (item.getNotCount() > 0) {
                KRKlassworkStatusManager statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.notdo, item.isRequireReply());
                itvNotDo.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                itvNotDo.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                itvNotDo.setIconResource(statusManager.getDrawable());
                itvNotDo.setVisibility(View.VISIBLE);
                itvNotDo.setText(String.valueOf(item.getNotCount()));
            }
        } else if (klass != null) {
            // lowestStatus starts at corrected and keeps the status with the smallest ordinal
            // among the member's students. The header icon therefore reflects the student furthest
            // behind in enum order. A student with no work entry sets it to none and shows the
            // action link, whatever value was found before.
            KRKlassworkStudentStatus lowestStatus = KRKlassworkStudentStatus.corrected;
            for (String key : klass.getMember().getStudents().keySet()) {
                if ((item).getWorks().get(key) == null) {
                    txtAction.setVisibility(View.VISIBLE);
                    lowestStatus = KRKlassworkStudentStatus.none;
                    continue;
                }
                // This compares enum ordinals, so the result depends on the declaration order of
                // KRKlassworkStudentStatus. A later student whose status has a smaller ordinal
                // than none can still replace it.
                if (lowestStatus.ordinal() > (item).getWorks().get(key).getLastStatus().ordinal()) {
                    lowestStatus = (item).getWorks().get(key).getLastStatus();
                }
                // Each student's last status turns on its own indicator, so several icons can be
                // visible at once when students differ; none and viewed only show the action link.
                // Unlike the non-parent branch, no counts are set here.
                switch ((item).getWorks().get(key).getLastStatus()) {
                    case none:
                        txtAction.setVisibility(View.VISIBLE);
                        break;
                    case sent:
                        itvSent.setVisibility(View.VISIBLE);
                        KRKlassworkStatusManager statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.sent, item.isRequireReply());
                        itvSent.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvSent.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvSent.setIconResource(statusManager.getDrawable());
                        break;
                    case done:
                        itvChecked.setVisibility(View.VISIBLE);
                        statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.done, item.isRequireReply());
                        itvChecked.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvChecked.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvChecked.setIconResource(statusManager.getDrawable());
                        break;
                    case notdo:
                        itvNotDo.setVisibility(View.VISIBLE);
                        statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.notdo, item.isRequireReply());
                        itvNotDo.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvNotDo.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvNotDo.setIconResource(statusManager.getDrawable());
                        break;
                    case view_corrected:
                        itvRead.setVisibility(View.VISIBLE);
                        statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.view_corrected, item.isRequireReply());
                        itvRead.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvRead.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvRead.setIconResource(statusManager.getDrawable());
                        break;
                    case corrected:
                        itvReturned.setVisibility(View.VISIBLE);
                        statusManager = new KRKlassworkStatusManager(KRKlassworkStudentStatus.corrected, item.isRequireReply());
                        itvReturned.setIconColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvReturned.setTextColor(itemView.getResources().getColor(statusManager.getColor()));
                        itvReturned.setIconResource(statusManager.getDrawable());
                        break;
                    case viewed:
                        txtAction.setVisibility(View.VISIBLE);
                        break;
                }
            }

            // The combined lowest status picks both the header drawable and its color.
            KRKlassworkStatusManager statusManager = new KRKlassworkStatusManager(lowestStatus, item.isRequireReply());
            imgHomework.initWithDrawable(statusManager.getHomeworkDrawable(), statusManager.getColor());
            imgHomework.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind. The menu handler uses the item captured here,
        // while openKlasswork and actionToDo read the fields set at the top of this method.
        imgMenu.setOnClickListener(view -> displayPostOptions(item));
        txtAction.setOnClickListener(view -> actionToDo());
        itemView.setOnClickListener(view -> openKlasswork());
        txtText.setOnClickListener(view -> openKlasswork());

        // The translate link appears only when the klasswork allows translation. Its label names
        // the current user's post language as resolved by KRLanguage.
        if (!this.klasswork.canTranslate()) {
            txtTranslate.setVisibility(View.GONE);
        } else {
            txtTranslate.setText(itemView.getContext().getString(R.string.str_label_translate, KRLanguage.language(KRClient.getInstance().getUser().getPostLanguage())));
            txtTranslate.setVisibility(View.VISIBLE);
            txtTranslate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A progress dialog is shown before the request and closed on both success and
                    // error. On success the klasswork is handed to the adapter's updateItem first,
                    // then the dialog is closed.
                    ProgressDlg.showProcess(itemView.getContext(), "");
                    klasswork.translate(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            postAdapter.updateItem(klasswork);
                            ProgressDlg.closeprocess(itemView.getContext());
                        }

                        @Override
                        public void onError(KRException e) {
                            ProgressDlg.closeprocess(itemView.getContext());
                        }
                    });
                }
            });

        }
    }

    /**
     * Draft klassworks open KRKlassworkCreateActivity. Any other status opens the bridge screen
     * with navigation_root set to klasswork. A null klass sends an empty klass ID.
     */
    public void openKlasswork() {
        if (klasswork.getStatus() == KRKlassworkStatus.draft) {
            Intent itHomeworkCreate = new Intent(itemView.getContext(), KRKlassworkCreateActivity.class);
            itHomeworkCreate.putExtra("klassID", klass != null ? klass.getId() : "");
            itHomeworkCreate.putExtra("klassworkID", klasswork != null ? klasswork.getId() : "");
            itemView.getContext().startActivity(itHomeworkCreate);
        } else {
            Intent itWork = new Intent(itemView.getContext(), KRKlassworkBridgeActivity.class);
            itWork.putExtra("klassID", klass != null ? klass.getId() : "");
            itWork.putExtra("klassworkID", klasswork != null ? this.klasswork.getId() : "");
            itWork.putExtra("navigation_root", "klasswork");
            itemView.getContext().startActivity(itWork);
        }
    }

    /**
     * Opens the bridge screen with the same extras as the non-draft path of openKlasswork,
     * whatever the klasswork's status.
     */
    public void actionToDo() {
        Intent itDetailKlasswork = new Intent(itemView.getContext(), KRKlassworkBridgeActivity.class);
        itDetailKlasswork.putExtra("klassID", klass != null ? klass.getId() : "");
        itDetailKlasswork.putExtra("klassworkID", klasswork != null ? klasswork.getId() : "");
        itDetailKlasswork.putExtra("navigation_root", "klasswork");
        itemView.getContext().startActivity(itDetailKlasswork);
    }

    /**
     * Builds an options dialog for the item; nothing is shown when the item is null or its klass
     * is missing or closed. Options are added in a fixed order (edit, copy text, delete), each
     * only when its condition holds. The dialog opens even if none of them apply.
     */
    private void displayPostOptions(KRKlasswork item) {
        if (item != null) {
            if (item.getKlass() == null || item.getKlass().isClosed()) {
                return;
            }
            final ArrayList<DialogOptionsItem> options = new ArrayList<>();
            if (item.canEdit()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.edit_homework), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        Intent itEditHomework = new Intent(itemView.getContext(), KRKlassworkCreateActivity.class);
                        itEditHomework.putExtra("klassworkID", item.getId());
                        itEditHomework.putExtra("klassID", item.getKlassID());
                        itemView.getContext().startActivity(itEditHomework);
                        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                    }
                }));
            }
            // Copy is offered only when the text is non-empty.
            if (!item.getText().isEmpty()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_copy_text), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        AppUtil.copyToClipBoard(itemView.getContext(), item.getText());
                    }
                }));
            }
            if (item.canDelete()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_post), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Deletion runs only after the user confirms the alert; the negative
                        // button does nothing.
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_post), itemView.getContext().getString(R.string.str_dialog_content_delete_klasswork), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                item.delete(null);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                }));
            }
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(itemView.getContext());
            dialog.setTitle(R.string.str_dialog_options_title);
            DialogOptionsAdaper dialogOptionsAdaper = new DialogOptionsAdaper(itemView.getContext(), options);
            // The adapter and this click handler share the same options list, so the tapped
            // position maps directly to the option drawn at that position.
            dialog.setAdapter(dialogOptionsAdaper, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogOptionsItem dialogOptionsItem = options.get(which);
                    if (dialogOptionsItem.clickListener != null) {
                        dialogOptionsItem.clickListener.onClick();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * An overlay tap toggles selection, repaints it and notifies the listener. This happens only
     * while the holder is selectable and the listener given here is non-null.
     */
    public void setSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
        viewPostContainer.setOnClickListener(v -> {
            if (onSelectListener != null && isSelectable) {
                isSelected = !isSelected;
                setSelected(isSelected);
                onSelectListener.onPostSelected();
            }
        });
    }

    /**
     * The flag is always stored, but the background and checkbox change only in selectable mode. A
     * later setSelectable(true) repaints the row as unchecked without clearing the stored flag.
     */
    public void setSelected(boolean selected) {
        this.isSelected = selected;
        if (!isSelectable) return;
        if (selected) {
            viewPostContainer.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.blue_color_picker));
            imgSelectPost.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.icon_check));
        } else {
            viewPostContainer.setBackgroundColor(Color.TRANSPARENT);
            imgSelectPost.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.icon_uncheck));
        }
    }

    /**
     * In selectable mode the overlay, not the card, takes taps, the unchecked checkbox is shown,
     * and the menu is hidden as INVISIBLE so the layout keeps its space. Leaving the mode reverses
     * this and removes the overlay with GONE.
     */
    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
        if (selectable) {
            cardViewPostContainer.setClickable(false);
            viewPostContainer.setClickable(true);
            viewPostContainer.setVisibility(View.VISIBLE);
            imgSelectPost.setVisibility(View.VISIBLE);
            viewPostContainer.setBackgroundColor(Color.TRANSPARENT);
            imgSelectPost.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.icon_uncheck));
            imgMenu.setVisibility(View.INVISIBLE);
        } else {
            cardViewPostContainer.setClickable(true);
            viewPostContainer.setClickable(false);
            imgSelectPost.setVisibility(View.GONE);
            viewPostContainer.setVisibility(View.GONE);
            imgMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after each selection toggle; the new state is not passed.
     */
    public interface OnSelectListener {
        void onPostSelected();
    }
}
