/*
 * Binds one KRPost into a feed row. initWithPost first decides whether the post is unlocked. If it
 * is, it fills the author header, body text, reactions, counters, sign or reply controls and the
 * type badge. If not, it hides the content and sets up only the type badge and an unlock button.
 * Body text comes from the formatted Delta when one converts, otherwise from processText, which
 * turns angle-bracket tags into mentions and tappable links. Several actions go back through the
 * shared ListContainerAdapter, which holds the read-more cache and the open reaction picker and
 * re-binds rows through updateItem. Selection mode is separate: setSelectable toggles an overlay,
 * and taps on it flip isSelected and notify the OnSelectListener.
 */
package co.velvovex.klassroom.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.KRCreatePostActivity;
import co.velvovex.klassroom.activity.KRKlassCommentActivity;
import co.velvovex.klassroom.activity.ReactionListActivity;
import co.velvovex.klassroom.activity.ViewListActivity;
import co.velvovex.klassroom.activity.klassgroups.KRKlassGroupsActivity;
import co.velvovex.klassroom.activity.webView.WebViewActivity;
import co.velvovex.klassroom.adapter.DialogOptionsAdaper;
import co.velvovex.klassroom.adapter.ListContainerAdapter;
import co.velvovex.klassroom.model.DialogOptionsItem;
import co.velvovex.klassroom.model.KRLanguage;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberType;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRReaction;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRuleParameter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.KRManageMediaUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.util.TextUtil;
import co.velvovex.klassroom.views.PostAddReactionsView;
import co.velvovex.klassroom.views.attachment.KRLayoutAtachmentView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import delta.Delta;

import deltatospannable.ConverterDeltaToSpanned;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Holds references to every child view, looked up once in the constructor, plus the KRPost from
 * the latest bind. Listeners attached in initWithPost capture the post passed to that call.
 */
public class PostViewHolder extends RecyclerView.ViewHolder {
    /**
     * Set through setSelectListener. It is called only when isSelectable is true at the moment of
     * the tap.
     */
    private OnSelectListener onSelectListener;

    /**
     * Fired after a tap in selection mode has already flipped the selected state and repainted the
     * row. It takes no arguments, so the receiver has to know which row changed some other way.
     */
    public interface OnSelectListener {
        void onPostSelected();
    }

    /**
     * Recomputed on every initWithPost call. It picks between the full content branch and the
     * locked branch, which shows only the type badge and the unlock button.
     */
    private boolean unlocked = false;
    /**
     * Fixed at construction. When false, this holder never attaches click handlers to the comment
     * counter or the comment button.
     */
    private boolean openComment;
    /**
     * Gates both the container tap handler and the repaint in setSelected.
     */
    private boolean isSelectable = false;
    /**
     * setSelected records this value even when the row is not selectable. setSelectable(true)
     * repaints the row as unchecked without touching this flag.
     */
    private boolean isSelected = false;
    /**
     * The post from the most recent initWithPost. actionSign, processText and the download helpers
     * all read it, so none of them can run before the first bind.
     */
    private KRPost post;
    /**
     * Shared by all rows. Its readMoreCache and addReactionsInstance are read and written here,
     * and its updateItem re-binds this post after a change.
     */
    private ListContainerAdapter postAdapter;
    /**
     * Hidden while locked. When unlocked it is made visible and given the post to render.
     */
    private KRLayoutAtachmentView laAttachment;
    public TextView txtUsername;
    public TextView txtPostDate;
    public CircleImageView imgUserPic;
    public TextView txtText;
    public TextView txtReadMore;
    public TextView txtTranslate;
    public ImageView imgUserReaction;
    public ImageView imgAddReaction;
    public TextView txtComments;
    public TextView txtViews;
    public ImageView imgViews;
    /**
     * While unlocked, shown only when the post has at least one comment or reaction.
     */
    public FrameLayout viewAboveFooter;
    public LinearLayout viewComments;
    public LinearLayout viewComment;
    public LinearLayout viewReact;
    public TextView txtType;
    /**
     * Reply input row. It is visible only to a parentrelative member who has not yet viewed a
     * reply-required post that they do not own.
     */
    LinearLayout viewReplyTextView;
    EditText edtReplyTextView;
    /**
     * Shows the reply text stored on the post, for reply posts that the current user viewed and
     * did not author.
     */
    LinearLayout viewReply;
    TextView txtReply;
    public TextView txtAlbum;
    public TextView txtAddedListsName;
    public TextView txtReactions;
    public LinearLayout layoutReactions;
    public LinearLayout layoutReactionsImages;
    public LinearLayout layoutBody;
    public LinearLayout viewViews;

    /**
     * Holds btnSign, whose label switches between sign and reply depending on which one the post
     * requires.
     */
    public LinearLayout viewSignBtn;
    public TextView btnSign;
    /**
     * The only content block shown when the post is locked.
     */
    public LinearLayout viewLocked;
    public Button btnUnlock;

    public FrameLayout postFooterDivider;
    public FrameLayout postFooter;
    public ImageView btnMenu;
    public ImageView imgFavorite;
    public ImageView imgScheduled;
    public ImageView imgPin;
    public ImageView imgMute;
    public ImageView imgAddedToAlbum;
    public ImageView imgAddedToList;
    public ConstraintLayout rlAddedToListContainer;
    /**
     * Checkbox icon for selection mode. setSelected and setSelectable swap it between the checked
     * and unchecked drawables.
     */
    private ImageView imgSelectPost;

    /**
     * Reaction picker. Every unlocked bind hides it, a tap on viewReact opens it, and the adapter
     * records which picker is currently open.
     */
    public PostAddReactionsView postAddReactionsView;
    /**
     * Overlay that receives taps in selection mode. It is visible and clickable only while the row
     * is selectable.
     */
    private final View viewPostContainer;
    /**
     * Card wrapping the row. Its corners are rounded on non-phone screens, and it stops being
     * clickable in selection mode.
     */
    private final CardView cardViewPostContainer;

    /**
     * Resolves every child view once, so binding never searches the view tree. openComment and the
     * adapter stay fixed for the life of the holder.
     */
    public PostViewHolder(View v, ListContainerAdapter postAdapter, boolean openComment) {
        super(v);
        this.openComment = openComment;
        this.postAdapter = postAdapter;
        laAttachment = v.findViewById(R.id.laAttachment);
        txtUsername = (TextView) v.findViewById(R.id.txt_rowpost_username);
        txtPostDate = (TextView) v.findViewById(R.id.txt_rowpost_createdat);
        imgUserPic = (CircleImageView) v.findViewById(R.id.img_rowpost_userpic);
        txtText = (TextView) v.findViewById(R.id.txt_rowpost_text);
        // Needed so the ClickableSpan links built by processText react to taps. Without it the
        // spans are colored but inert.
        txtText.setMovementMethod(LinkMovementMethod.getInstance());
        txtReadMore = (TextView) v.findViewById(R.id.txt_rowpost_showmore);

        txtTranslate = (TextView) v.findViewById(R.id.txt_rowpost_translate);
        imgUserReaction = (ImageView) v.findViewById(R.id.img_rowpost_userreaction);
        imgAddReaction = (ImageView) v.findViewById(R.id.img_rowpost_addreaction);
        txtComments = (TextView) v.findViewById(R.id.txt_rowpost_comments);
        txtViews = (TextView) v.findViewById(R.id.txt_rowpost_views);
        imgViews = (ImageView) v.findViewById(R.id.img_rowpost_eye);
        viewAboveFooter = v.findViewById(R.id.post_above_footer);
        viewComments = v.findViewById(R.id.viewComments);
        viewComment = v.findViewById(R.id.viewComment);
        viewReact = v.findViewById(R.id.viewReact);
        txtType = v.findViewById(R.id.txtType);
        viewReplyTextView = v.findViewById(R.id.viewReplyTextView);
        edtReplyTextView = v.findViewById(R.id.edtReplyTextView);
        viewReply = v.findViewById(R.id.viewReply);
        txtReply = v.findViewById(R.id.txtReply);
        txtAlbum = v.findViewById(R.id.txtAlbum);
        txtAddedListsName = v.findViewById(R.id.txtAddedListsName);
        txtReactions = (TextView) v.findViewById(R.id.txt_rowpost_reactions);
        layoutReactions = v.findViewById(R.id.layout_rowpost_reactions);
        layoutReactionsImages = v.findViewById(R.id.layout_rowpost_reactions_img);
        layoutBody = v.findViewById(R.id.post_body);
        viewViews = v.findViewById(R.id.post_viewViews);
        viewSignBtn = v.findViewById(R.id.post_viewSignBtn);
        btnSign = v.findViewById(R.id.post_btnSign);

        viewLocked = v.findViewById(R.id.viewLocked);
        btnUnlock = v.findViewById(R.id.btnUnlock);

        postFooterDivider = v.findViewById(R.id.post_footer_divider);
        postFooter = v.findViewById(R.id.post_footer);
        btnMenu = v.findViewById(R.id.img_rowpost_detail);
        imgFavorite = (ImageView) v.findViewById(R.id.img_rowpost_favorite);
        imgScheduled = (ImageView) v.findViewById(R.id.img_rowpost_scheduled);
        imgPin = (ImageView) v.findViewById(R.id.img_rowpost_pin);
        imgMute = (ImageView) v.findViewById(R.id.img_rowpost_mute);
        imgAddedToAlbum = (ImageView) v.findViewById(R.id.img_rowpost_added_to_album);
        imgAddedToList = v.findViewById(R.id.imgAddedToList);
        rlAddedToListContainer = v.findViewById(R.id.rlAddedToListContainer);
        imgSelectPost = (ImageView) v.findViewById(R.id.img_select_post);
        // The mute icon is tinted dark gray once, here. Binds only toggle its visibility, so the
        // tint is never reapplied. This relies on the layout giving imgMute a drawable.
        Drawable drawable = imgMute.getDrawable();
        drawable.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.colorDarkGray), PorterDuff.Mode.SRC_ATOP);

        postAddReactionsView = (PostAddReactionsView) v.findViewById(R.id.post_mood_options);
        viewPostContainer = v.findViewById(R.id.view_post_container);
        cardViewPostContainer = v.findViewById(R.id.cardView_post_container);
    }

    /**
     * Rebinds the whole row from post. forceUnlock shows the content even when the klass state and
     * rules would lock it. Rows are recycled, so most views are set explicitly visible or gone on
     * each call rather than left at their layout defaults.
     */
    public void initWithPost(final KRPost post, boolean forceUnlock) {
        // Corner radius becomes 12dp only off phones. On phones the radius from the layout is left
        // as it is.
        if (!ScreenConfig.isPhone(itemView.getContext())) {
            cardViewPostContainer.setRadius(MetricsHelper.dpToPx(12.0f));
        }
        this.post = post;

        // Unlocked when any of three things holds: the klass has a member record and has been
        // unlocked for members, the caller forces it, or the klass rule klass_feed_history is
        // true. Example: a post with no klass and forceUnlock false stays locked, because both
        // klass terms need a non-null klass.
        unlocked = (post.getKlass() != null && post.getKlass().getMember() != null && post.getKlass().hasBeenUnlockedForMembers()) || forceUnlock || (post.getKlass() != null && post.getKlass().getRules().getBool(KRRuleParameter.klass_feed_history));

        // The author. Its name and thumbnail URL are read without a null check, so a bound post
        // must carry a user.
        final KRUser user = post.getUser();

        // Closed klasses get no menu button. displayPostOptions also returns early for them.
        btnMenu.setVisibility((post.getKlass() != null && post.getKlass().isClosed()) ? View.GONE : View.VISIBLE);

        KRClient.getInstance();
        // Header text is the author name, followed by a space and the localized edited word when
        // the post was edited. The two parts are styled separately below.
        String str = user.getName();
        if (post.isEdited()) {
            str += " " + itemView.getContext().getString(R.string.edited);
        }
        // The album line appears only when the post names an album. The album name inside the
        // formatted string is made bold.
        txtAlbum.setVisibility(post.getAlbumName() == null ? View.GONE : View.VISIBLE);
        if (post.getAlbumName() != null) {
            String albumName = itemView.getContext().getString(R.string.in_album, post.getAlbumName());
            SpannableString spannableString = TextUtil.styleText(new SpannableString(albumName), post.getAlbumName(), Typeface.BOLD, 0, 0);
            txtAlbum.setText(spannableString);
        }
        SpannableString spannableString = new SpannableString(str);
        // styleText is applied twice to the same span. The first call bolds the author name. The
        // second italicizes the edited word in the subtitle color, passing 0.8f where the name
        // call passes 0.
        spannableString = TextUtil.styleText(spannableString, user.getName(), Typeface.BOLD, 0, 0);
        spannableString = TextUtil.styleText(spannableString, itemView.getContext().getString(R.string.edited), Typeface.ITALIC, ContextCompat.getColor(itemView.getContext(), R.color.krSubtitle), 0.8f);

        txtUsername.setText(spannableString);
        txtPostDate.setText(DateUtil.convertDateToPrettyString(post.getDate()));

        // Loads the author thumbnail center-cropped to fill the circle view. The profile image
        // shows while loading and again if the load fails.
        Picasso.with(itemView.getContext()).load(user.getThumbImageUrl()).fit().centerCrop().placeholder(R.drawable.img_profile).fit().centerCrop().error(R.drawable.img_profile).centerCrop().fit().into(imgUserPic);


        // A locked post hides the body, attachments, reply views, footer and picker, and shows
        // viewLocked instead. The unlocked branch below adjusts several of these again.
        layoutBody.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        laAttachment.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        viewReplyTextView.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        viewReply.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        viewAboveFooter.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        postFooterDivider.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        postFooter.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        viewLocked.setVisibility(unlocked ? View.GONE : View.VISIBLE);
        postAddReactionsView.setVisibility(unlocked ? View.VISIBLE : View.GONE);



        // Status icons follow the post flags whether the post is locked or not. The album icon
        // shows when the album ID is non-empty.
        imgFavorite.setVisibility(post.isFavorite() ? View.VISIBLE : View.GONE);
        imgScheduled.setVisibility(post.isScheduled() ? View.VISIBLE : View.GONE);
        imgPin.setVisibility(post.isPinned() ? View.VISIBLE : View.GONE);
        imgMute.setVisibility(post.isMute() ? View.VISIBLE : View.GONE);
        imgAddedToAlbum.setVisibility(TextUtil.isNullOrEmpty(post.getAlbumID()) ? View.GONE : View.VISIBLE);

        // The list chip needs both a klass and at least one list. The values of the lists map form
        // the comma-joined label, and its keys are the list IDs passed on.
        if ((post.getKlass()!= null) && (post.getLists().size() > 0)){
            rlAddedToListContainer.setVisibility(View.VISIBLE);
            txtAddedListsName.setText(TextUtils.join(", ", post.getLists().values()));
            // Opens the groups screen with infoOnly set and list as the navigation root. The
            // post's list IDs are passed as an ArrayList extra.
            rlAddedToListContainer.setOnClickListener(v -> {
                Intent intent = new Intent(itemView.getContext(), KRKlassGroupsActivity.class);
                intent.putExtra("klassID", post.getKlass().getId());
                intent.putExtra("listID", new ArrayList<>(post.getLists().keySet()));
                intent.putExtra("infoOnly", true);
                intent.putExtra("navigation_root", "list");
                itemView.getContext().startActivity(intent);
                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            });
        } else {
            rlAddedToListContainer.setVisibility(View.GONE);
        }

        // Unlocked branch: fills the content, counters, sign and reply state, reactions,
        // attachments and type badge.
        if (unlocked) {
            btnMenu.setOnClickListener(null);
            // Replaces the handler from a previously bound post with one that opens this post's
            // options.
            btnMenu.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPostOptions(post);
                }
            });

            // The comment counter shows only when there is at least one comment.
            viewComments.setVisibility(post.getCommentsCount() > 0 ? View.VISIBLE : View.GONE);
            // Both the counter and the comment button open the comment screen for this klass and
            // post. If openComment is false, neither gets a handler from this holder.
            if(openComment) {
                viewComments.setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(itemView.getContext(), KRKlassCommentActivity.class);
                        intent.putExtra("klassID", post.getKlassID());
                        intent.putExtra("postID", post.getId());
                        itemView.getContext().startActivity(intent);
                        ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                    }
                });

                viewComment.setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    Intent intent = new Intent(itemView.getContext(), KRKlassCommentActivity.class);
                    intent.putExtra("klassID", post.getKlassID());
                    intent.putExtra("postID", post.getId());
                    itemView.getContext().startActivity(intent);
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_leave);
                    }
                });
            }



            // A null or empty text hides layoutBody. Otherwise the text source is chosen below.
            if (post.getText() != null && !post.getText().isEmpty()) {
                layoutBody.setVisibility(View.VISIBLE);
                ConverterDeltaToSpanned converterDeltaToSpanned = new ConverterDeltaToSpanned(null, itemView.getContext());
                Spanned spanned = new SpannableString("");
                // Translated posts and posts without formatted text both go through processText on
                // the raw text. Only an untranslated post with formatted text is rendered from its
                // Delta, passing txtText and 15 to the converter. If conversion throws, it falls
                // back to processText.
                if (post.isTranslated()) {
                    spanned = processText(post.getText());
                } else if (post.getFormattedText() == null) {
                    spanned = processText(post.getText());
                } else {
                    try {
                        spanned = converterDeltaToSpanned.convert(new Delta(post.getFormattedText().toString()), txtText, 15);
                    } catch (Exception e) {
                        spanned = processText(post.getText());
                    }
                }
                // Text of 200 or more characters is cut to its first 200 unless the post ID is in
                // the adapter's readMoreCache. Example: a 250-character body shows characters 0 to
                // 199 plus the read-more link. After a tap the ID is cached, and the re-bind shows
                // all 250.
                if (spanned.length() >= 200 && !postAdapter.readMoreCache.contains(post.getId())) {
                    txtReadMore.setVisibility(View.VISIBLE);
                    txtText.setText(spanned.subSequence(0, 200));
                } else {
                    txtReadMore.setVisibility(View.GONE);
                    txtText.setText(spanned);
                }

                txtReadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cache lives in the adapter, so the expanded state survives recycling
                        // of this holder. updateItem then re-binds the row with the full text.
                        postAdapter.readMoreCache.add(post.getId());
                        postAdapter.updateItem(post);
                    }
                });

                // The translate link appears only when the post allows translation. Its label
                // names the current user's post language through KRLanguage.
                if (!this.post.canTranslate()) {
                    txtTranslate.setVisibility(View.GONE);
                } else {
                    txtTranslate.setText(itemView.getContext().getString(R.string.str_label_translate, KRLanguage.language(KRClient.getInstance().getUser().getPostLanguage())));
                    txtTranslate.setVisibility(View.VISIBLE);
                    txtTranslate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A progress dialog stays up while translate runs, and both outcomes
                            // close it. On success the adapter re-binds the row, so the next bind
                            // takes the translated path if the post now reports isTranslated.
                            ProgressDlg.showProcess(itemView.getContext(), "");
                            post.translate(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    postAdapter.updateItem(post);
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
            } else {
                layoutBody.setVisibility(View.GONE);
            }

            // The icon for the user's current reaction is found by resource name icon_mood_ plus
            // the reaction name. Tapping it calls removeReaction with a default handler. The row
            // is not re-bound from here.
            if (post.getUserReaction() != null) {
                imgUserReaction.setVisibility(View.VISIBLE);
                imgUserReaction.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), AppUtil.getResId("icon_mood_" + post.getUserReaction().name(), R.drawable.class)));
                imgUserReaction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        post.removeReaction(new KRApiHandler<>());
                    }
                });
            } else {
                imgUserReaction.setVisibility(View.GONE);
            }

            txtComments.setText(String.valueOf(post.getCommentsCount()));
            // Example: 0 comments and 2 reactions sum to 2, so the area shows. With both counts at
            // zero it hides.
            viewAboveFooter.setVisibility(post.getCommentsCount() + post.getReactionsCount() > 0 ? View.VISIBLE : View.GONE);
            // The react button shows only when the user has not reacted and the klass is absent or
            // isGhost() returns false.
            viewReact.setVisibility(post.getUserReaction() == null && (post.getKlass() == null || !post.getKlass().isGhost()) ? View.VISIBLE : View.GONE);

            // The counter row, the sign button, the text color and the click handler are reset
            // first, because each branch below sets only the ones it needs.
            viewViews.setVisibility(View.GONE);
            viewSignBtn.setVisibility(View.GONE);

            txtViews.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorClassName));
            txtViews.setOnClickListener(null);
            // Signature mode. Admins, owners and the author see a signed count linked to the
            // viewers list, unless their member type is parentrelative or student. Others who
            // already signed see a blue confirmation. Everyone else gets the sign button.
            if (post.isRequireSignature()) {

                btnSign.setText(R.string.str_btn_sign);
                // This first case also needs a klass. Its member type test excludes parentrelative
                // and student members, even when they are admins, owners or the author.
                if (post.getKlass() != null && (post.getKlass().isAdmin() || post.getKlass().isOwner() || post.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId())) && post.getKlass().getMember().getType() != KRMemberType.parentrelative && post.getKlass().getMember().getType() != KRMemberType.student) {
                    // Without a campaign the label gets the signed count and max(signed, active
                    // members). With a campaign it gets only the signed count. Example: 7
                    // signatures in a klass of 5 active members passes 7 and 7, not 7 and 5.
                    if (post.getCampaignID() == null) {
                        viewViews.setVisibility(View.VISIBLE);
                        txtViews.setText(itemView.getContext().getString(R.string.str_label_sign, post.getViewsCount(), Math.max(post.getViewsCount(), post.getKlass().getActiveMembers().size())));
                        imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                        txtViews.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                intent.putExtra("klassID", post.getKlassID());
                                intent.putExtra("postID", post.getId());
                                itemView.getContext().startActivity(intent);
                                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                            }
                        });
                    } else {
                        viewViews.setVisibility(View.VISIBLE);
                        txtViews.setText(itemView.getContext().getString(R.string.str_label_signed, post.getViewsCount()));
                        imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                        txtViews.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                intent.putExtra("klassID", post.getKlassID());
                                intent.putExtra("postID", post.getId());
                                itemView.getContext().startActivity(intent);
                                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                            }
                        });
                    }
                } else if (post.isViewed()) {
                    if ((post.getKlass() != null && (post.getKlass().isAdmin() || post.getKlass().isOwner())) || post.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId())) {
                        if (post.getCampaignID() == null) {
                            viewViews.setVisibility(View.VISIBLE);
                            // Without a klass the active-member total falls back to 0, so the max
                            // is just the signed count.
                            txtViews.setText(itemView.getContext().getString(R.string.str_label_sign, post.getViewsCount(), Math.max(post.getViewsCount(), post.getKlass() != null ? post.getKlass().getActiveMembers().size() : 0)));
                            imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                            txtViews.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                    intent.putExtra("klassID", post.getKlassID());
                                    intent.putExtra("postID", post.getId());
                                    itemView.getContext().startActivity(intent);
                                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                                }
                            });
                        } else {
                            viewViews.setVisibility(View.VISIBLE);
                            txtViews.setText(itemView.getContext().getString(R.string.str_label_signed, post.getViewsCount()));
                            imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                            txtViews.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                    intent.putExtra("klassID", post.getKlassID());
                                    intent.putExtra("postID", post.getId());
                                    itemView.getContext().startActivity(intent);
                                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                                }
                            });
                        }
                    } else {
                        // Other viewers who signed see a static blue label with no click handler.
                        viewViews.setVisibility(View.VISIBLE);
                        imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                        txtViews.setText(itemView.getContext().getString(R.string.str_label_issigned));
                        txtViews.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
                    }
                } else {
                    // Not yet signed: show the sign button, which runs actionSign's
                    // name-confirmation dialog.
                    viewSignBtn.setVisibility(View.VISIBLE);
                    btnSign.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionSign();
                        }
                    });
                }

            } else if (post.isRequireReply()) {
                // Reply mode relabels the same button. Its first case uses exactly the visibility
                // rule of viewReplyTextView below, so the button and the reply input always appear
                // together.
                btnSign.setText(R.string.str_btn_reply);
                if (post.isRequireReply() && !post.isViewed() && !post.isOwner() && (post.getKlass() != null && post.getKlass().getMember() != null && post.getKlass().getMember().getType() == KRMemberType.parentrelative)) {
                    viewSignBtn.setVisibility(View.VISIBLE);
                    btnSign.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // actionSign reads the reply from edtReplyTextView, which is visible
                            // whenever this button is.
                            actionSign();
                        }
                    });
                } else if (((post.getKlass() != null && (post.getKlass().isAdmin() || post.getKlass().isOwner())) || post.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId())) && post.getKlass() != null && (post.getKlass().getMember().getType() != KRMemberType.parentrelative && post.getKlass().getMember().getType() != KRMemberType.student)) {
                    if (post.getCampaignID() == null) {
                        viewViews.setVisibility(View.VISIBLE);
                        txtViews.setText(itemView.getContext().getString(R.string.str_label_reply, post.getViewsCount(), Math.max(post.getViewsCount(), post.getKlass().getActiveMembers().size())));
                        imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                        txtViews.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                intent.putExtra("klassID", post.getKlassID());
                                intent.putExtra("postID", post.getId());
                                itemView.getContext().startActivity(intent);
                                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                            }
                        });
                    } else {
                        viewViews.setVisibility(View.VISIBLE);
                        txtViews.setText(itemView.getContext().getString(R.string.str_label_replied, post.getViewsCount()));
                        imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                        txtViews.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                intent.putExtra("klassID", post.getKlassID());
                                intent.putExtra("postID", post.getId());
                                itemView.getContext().startActivity(intent);
                                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                            }
                        });
                    }
                } else if (post.isViewed()) {
                    if ((post.getKlass() != null && (post.getKlass().isAdmin() || post.getKlass().isOwner())) || post.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId())) {
                        if (post.getCampaignID() == null) {
                            viewViews.setVisibility(View.VISIBLE);
                            txtViews.setText(itemView.getContext().getString(R.string.str_label_reply, post.getViewsCount(), Math.max(post.getViewsCount(), post.getKlass() != null ? post.getKlass().getActiveMembers().size() : 0)));
                            imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                            txtViews.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                    intent.putExtra("klassID", post.getKlassID());
                                    intent.putExtra("postID", post.getId());
                                    itemView.getContext().startActivity(intent);
                                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                                }
                            });
                        } else {
                            viewViews.setVisibility(View.VISIBLE);
                            txtViews.setText(itemView.getContext().getString(R.string.str_label_replied, post.getViewsCount()));
                            imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                            txtViews.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                    intent.putExtra("klassID", post.getKlassID());
                                    intent.putExtra("postID", post.getId());
                                    itemView.getContext().startActivity(intent);
                                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                                }
                            });
                        }
                    } else {
                        viewViews.setVisibility(View.VISIBLE);
                        imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_check));
                        txtViews.setText(itemView.getContext().getString(R.string.str_label_isreplied));
                        txtViews.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
                    }
                } else {
                    // Anyone else gets neither the action button nor a counter.
                    viewSignBtn.setVisibility(View.GONE);
                }
            } else {
                // Plain posts always show the counter row. Only admins, owners and the author get
                // a count and a link to the viewers list. Everyone else gets an empty label.
                viewViews.setVisibility(View.VISIBLE);
                if ((post.getKlass() != null && (post.getKlass().isAdmin() || post.getKlass().isOwner())) || post.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId())) {
                    if (post.getCampaignID() == null) {
                        // Example: 3 views in a klass of 10 active members passes 3 and 10. A post
                        // with no klass passes 3 and 3.
                        txtViews.setText(itemView.getContext().getString(R.string.str_label_view, post.getViewsCount(), Math.max(post.getViewsCount(), post.getKlass() != null ? post.getKlass().getActiveMembers().size() : 0)));
                        txtViews.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                intent.putExtra("klassID", post.getKlassID());
                                intent.putExtra("postID", post.getId());
                                itemView.getContext().startActivity(intent);
                                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                            }
                        });
                    } else {
                        txtViews.setText(itemView.getContext().getString(R.string.str_label_viewed, post.getViewsCount()));
                        txtViews.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(itemView.getContext(), ViewListActivity.class);
                                intent.putExtra("klassID", post.getKlassID());
                                intent.putExtra("postID", post.getId());
                                itemView.getContext().startActivity(intent);
                                ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                            }
                        });
                    }
                } else {
                    txtViews.setText("");
                }

                // Viewed posts color the counter text and the eye icon blue, unviewed posts red.
                // The eye icon is set again before tinting, so a check icon left by an earlier
                // sign or reply bind does not carry over.
                if (post.isViewed()) {
                    txtViews.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krBlue));
                    imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_views));
                    Drawable drawable = imgViews.getDrawable();
                    drawable.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.krBlue), PorterDuff.Mode.SRC_ATOP);
                } else {
                    txtViews.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.krRed));
                    imgViews.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icon_views));
                    Drawable drawable = imgViews.getDrawable();
                    drawable.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.krRed), PorterDuff.Mode.SRC_ATOP);
                }
            }

            // Reaction summary: the total count plus one icon per reaction key. removeAllViews
            // runs first so that recycled rows do not pile up icons from earlier posts.
            if (post.getReactionsCount() > 0) {
                layoutReactions.setVisibility(View.VISIBLE);
                txtReactions.setText("" + post.getReactionsCount());
                layoutReactionsImages.removeAllViews();
                Iterator<String> keys = post.getReactions().keys();
                while (keys.hasNext()) {
                    // Keys must be names of KRReaction constants. valueOf throws
                    // IllegalArgumentException for any other string.
                    KRReaction reaction = KRReaction.valueOf(keys.next());
                    GifImageView imageView = new GifImageView(itemView.getContext());
                    try {
                        // Tries the animated resource icon_mood_ plus the name plus _gif at 30dp.
                        // If that throws, it falls back to the static icon_mood_ plus the name at
                        // 25dp. Example: at display density 2.0 that is 60px against 50px.
                        imageView.setLayoutParams(new LinearLayout.LayoutParams((int) (30.0f * itemView.getContext().getResources().getDisplayMetrics().density), (int) (30.0f * itemView.getContext().getResources().getDisplayMetrics().density)));
                        GifDrawable gifDrawable = new GifDrawable(itemView.getContext().getResources(), AppUtil.getResId("icon_mood_" + reaction.name() + "_gif", R.drawable.class));
                        imageView.setImageDrawable(gifDrawable);
                    } catch (Exception e) {
                        imageView.setLayoutParams(new LinearLayout.LayoutParams((int) (25.0f * itemView.getContext().getResources().getDisplayMetrics().density), (int) (25.0f * itemView.getContext().getResources().getDisplayMetrics().density)));
                        imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), AppUtil.getResId("icon_mood_" + reaction.name(), R.drawable.class)));
                    }
                    layoutReactionsImages.addView(imageView);
                }
            } else {
                layoutReactions.setVisibility(View.GONE);
            }


            // The picker closes on every bind. Tapping viewReact first asks the adapter to remove
            // the open picker, then shows this one and stores it as addReactionsInstance, so the
            // adapter tracks one picker at a time.
            postAddReactionsView.setVisibility(View.GONE);
            viewReact.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postAdapter.removeReactions();
                    postAddReactionsView.setVisibility(View.VISIBLE);
                    postAdapter.addReactionsInstance = postAddReactionsView;
                }
            });

            layoutReactions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reaction list screen takes klass_id and post_id extras, unlike the
                    // klassID and postID keys used for the other screens.
                    Intent intent = new Intent(itemView.getContext(), ReactionListActivity.class);
                    intent.putExtra("klass_id", post.getKlassID());
                    intent.putExtra("post_id", post.getId());
                    itemView.getContext().startActivity(intent);
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            });

            // Forced visible again here, then given the post whose attachments it renders.
            laAttachment.setVisibility(View.VISIBLE);
            laAttachment.setPost(post);

            // The badge defaults to a capitalized purple message label. The first matching kind
            // then wins, in this order: event, checklist, poll, location, videos, attachments,
            // URL, klassbook.
            txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krPurple));
            txtType.setText(StringUtils.capitalize(itemView.getContext().getString(R.string.type_message)));

            if (post.getEvent() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krRed));
                txtType.setText(R.string.type_event);
            } else if (post.getChecklist() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krOrange));
                txtType.setText(R.string.type_list);
            } else if (post.getPoll() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krBrown));
                txtType.setText(R.string.type_poll);
            } else if (post.getLocation() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krIndigo));
                txtType.setText(R.string.type_location);
            } else if (post.getVideos().size() > 0) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                txtType.setText(R.string.type_media);
            } else if (post.getAttachments().size() > 0) {
                if (post.getImages().size() > 0) {
                    txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                    txtType.setText(R.string.type_media);
                }
                if (post.getAudios().size() > 0) {
                    txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                    txtType.setText(R.string.type_media);
                }
                if (post.getDocuments().size() > 0) {
                    txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krTurquoise));
                    txtType.setText(R.string.type_document);
                }
            } else if (post.getUrl() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krPurple));
                txtType.setText(R.string.type_message);
            } else if (post.getKlassbook() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                txtType.setText(R.string.type_klassbook);
            }

            // Passes the post to the picker; the reaction chosen there applies to this post.
            postAddReactionsView.setPost(post);

            // Translated text aligns to the view's end edge when the user's post language is ar or
            // he, the right-to-left codes. Every other case aligns to the start edge.
            if (post.isTranslated() &&
                    (KRClient.getInstance().getUser().getPostLanguage().equalsIgnoreCase("ar") ||
                    KRClient.getInstance().getUser().getPostLanguage().equalsIgnoreCase("he"))) {
                txtText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            } else {
                txtText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }



            // The same rule as the reply button above: an unviewed reply post not owned by the
            // user, for a parentrelative member.
            viewReplyTextView.setVisibility(post.isRequireReply() && !post.isViewed() && !post.isOwner() && (post.getKlass() != null && post.getKlass().getMember() != null && post.getKlass().getMember().getType() == KRMemberType.parentrelative) ? View.VISIBLE : View.GONE);
            // Shows the stored reply on a reply post the user has viewed, when someone else
            // authored the post and the reply text is non-empty.
            viewReply.setVisibility(post.isRequireReply() && post.isViewed() && !post.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getId()) && !TextUtil.isNullOrEmpty(post.getUserText()) ? View.VISIBLE : View.GONE);
            txtReply.setText(post.getUserText());
            // Clears any draft typed into a recycled row, so it cannot be sent as the reply to a
            // different post.
            edtReplyTextView.setText(null);
        } else {
            // Locked branch: only the type badge and the unlock button are set up. The badge order
            // here is event, checklist, poll, location, URL, attachments, videos, klassbook. So a
            // post with both a URL and videos reads as a message while locked, but as media once
            // unlocked.
            txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krPurple));
            txtType.setText(R.string.type_message);

            if (post.getEvent() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krRed));
                txtType.setText(R.string.type_event);
            } else if (post.getChecklist() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krOrange));
                txtType.setText(R.string.type_list);
            } else if (post.getPoll() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krBrown));
                txtType.setText(R.string.type_poll);
            } else if (post.getLocation() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krIndigo));
                txtType.setText(R.string.type_location);
            } else if (post.getUrl() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krPurple));
                txtType.setText(R.string.type_message);
            } else if (post.getAttachments().size() > 0) {
                if (post.getImages().size() > 0) {
                    txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                    txtType.setText(R.string.type_media);
                }
                if (post.getAudios().size() > 0) {
                    txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                    txtType.setText(R.string.type_media);
                }
                if (post.getDocuments().size() > 0) {
                    txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krTurquoise));
                    txtType.setText(R.string.type_document);
                }
            } else if (post.getVideos().size() > 0) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                txtType.setText(R.string.type_media);
            } else if (post.getKlassbook() != null) {
                txtType.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.krYellow));
                txtType.setText(R.string.type_klassbook);
            }


            btnUnlock.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the klass, the hosting activity, 1223 and the unlock_post tag to
                    // AppUtil.verifyKlass. The row shows its content only on a later bind where
                    // the unlock conditions or forceUnlock hold.
                    AppUtil.verifyKlass(post.getKlass(), (Activity) itemView.getContext(), 1223,"unlock_post");
                }
            });
        }
    }

    /**
     * Reply posts send the trimmed text from the reply box through post.view. Signature posts
     * first have the user retype their name in a dialog. In both cases view is called with no
     * handler, so this row is not refreshed from here.
     */
    public void actionSign() {
        if(post.isRequireReply()) {
            // Whitespace-only input counts as empty because of trim, so it shows the enter_reply
            // error instead of sending.
            if(edtReplyTextView.getText().toString().trim().isEmpty()) {
                MessageDialog.showErrorAlert(itemView.getContext(), new KRException(itemView.getContext().getString(R.string.enter_reply)));
            } else {
                // The reply text is stored on the post before view is called, so the post carries
                // the text when the call is made.
                post.setUserText(edtReplyTextView.getText().toString().trim());
                post.view(null);
            }
        } else {
            // Signature confirmation: a dialog with a text field, where OK checks the typed name
            // and Cancel just closes.
            AlertDialog.Builder signPostConfirmBox = new AlertDialog.Builder(itemView.getContext());
            signPostConfirmBox.setTitle(itemView.getContext().getString(R.string.app_name));
            signPostConfirmBox.setMessage(itemView.getContext().getString(R.string.str_dialog_post_sign, KRClient.getInstance().getUser().getName()));
            final EditText input = new EditText(itemView.getContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            // Prefilled with the user's name, so tapping OK without editing passes the check.
            input.setText(KRClient.getInstance().getUser().getName());
            signPostConfirmBox.setView(input);
            signPostConfirmBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The match ignores case, so typing ABC passes for a stored name of abc. Any
                    // other difference shows an error.
                    if (input.getText().toString().equalsIgnoreCase(KRClient.getInstance().getUser().getName())) {
                        post.view(null);
                    } else {
                        MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.app_name), itemView.getContext().getString(R.string.str_dialog_post_sign_error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the error runs actionSign again, which opens a fresh
                                // dialog. The user loops until the name matches or they cancel.
                                actionSign();
                            }
                        });
                    }
                }
            });
            signPostConfirmBox.setNegativeButton(R.string.str_btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
            MessageDialog.showDialog(signPostConfirmBox);
        }
    }

    // Replaces "<id|name>" tags with highlighted mentions and other "<...>" tags with clickable links
    private SpannableStringBuilder processText(String str) {
        // A non-greedy match takes the shortest tag each time. Example: see <42|Name> at <x.org>
        // gives two matches, <42|Name> and <x.org>, not one match spanning both.
        Pattern pattern = Pattern.compile("<(.*?)>");
        Matcher matcher = pattern.matcher(str);
        StringBuffer stringBuffer = new StringBuffer();
        SpannableStringBuilder result = new SpannableStringBuilder();

        while (matcher.find()) {
            matcher.start();
            matcher.end();
            // Each pass empties the buffer, so after appendReplacement it holds only the text
            // since the previous tag plus this replacement. That text is then appended to result.
            stringBuffer.setLength(0);
            String expression = matcher.group();
            // Removes every angle bracket in the match, not only the outer pair.
            expression = expression.replace("<", "").replace(">", "");
            String replacement = expression;
            boolean isLink = true;

            // Exactly one pipe makes a mention, with the member ID before it and the fallback
            // label after it. Any other shape stays a link. Example: <42|> splits to one element,
            // because split drops trailing empty strings, so it becomes a link.
            String[] arr = expression.split("\\|");
            if (arr.length == 2) {
                String memberId = arr[0];
                replacement = "@" + arr[1];
                isLink = false;
                // Members are checked before students, so an ID present in both shows the member's
                // user name. An unknown ID keeps the label from the tag.
                if (post.getKlass() != null && post.getKlass().getMembers().containsKey(memberId)) {
                    replacement = "@" + post.getKlass().getMembers().get(memberId).getUser().getName();
                } else {
                    if (post.getKlass() != null && post.getKlass().getStudents().containsKey(memberId)) {
                        replacement = "@" + post.getKlass().getStudents().get(memberId).getFullName();
                    }
                }
            }

            // appendReplacement reads "$" and "\" in the replacement as group references and
            // escapes. Member names and link text are quoted so they are appended as written.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replacement));
            result.append(stringBuffer.toString());

            // The replacement always ends the chunk just appended, so its span starts
            // replacement.length() back from the end. Example: result holds 3 characters, then see
            // @Sam is appended for a length of 11, so the span covers 7 to 11.
            int spanStart = result.length() - replacement.length();
            // Mentions and links both get the primary color. Only links also get a ClickableSpan.
            result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary)), spanStart, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (isLink) {
                final String link = (expression.indexOf("http") == 0 ? "" : "http://") + expression;
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        // Tries any app that handles ACTION_VIEW first. If starting it throws, for
                        // example because no activity handles the URI, the in-app WebViewActivity
                        // loads the link instead.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(link));
                            itemView.getContext().startActivity(i);
                        } catch (Exception e) {
                            Intent intent = new Intent(itemView.getContext(), WebViewActivity.class);
                            intent.putExtra("api_url", link);
                            intent.putExtra("title", itemView.getContext().getString(R.string.str_title_opened_link));
                            itemView.getContext().startActivity(intent);
                        }
                    }
                };
                result.setSpan(clickableSpan, spanStart, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // appendTail copies the text after the last tag. With no tags at all, the whole string is
        // appended unstyled.
        stringBuffer.setLength(0);
        matcher.appendTail(stringBuffer);
        result.append(stringBuffer.toString());

        return result;
    }

    /**
     * Builds the options in display order: flag, mute or unmute, favorite or unfavorite, then
     * edit, copy, pin or unpin and delete where allowed, then one save entry per media kind
     * present.
     */
    private void displayPostOptions(final KRPost post) {
        // Posts without a klass or in a closed klass get no menu. This also guarantees a klass for
        // the download helpers reached from here.
        if (post.getKlass() == null || post.getKlass().isClosed()) {
            return;
        }
        final ArrayList<DialogOptionsItem> options = new ArrayList<>();
        // Flag opens an email chooser addressed to the app's report address, with the post ID in
        // the subject. plain/text is set as the MIME type.
        options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_title_flag_post), new DialogOptionsItem.OnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{itemView.getContext().getString(R.string.app_email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, itemView.getContext().getString(R.string.app_email_report_subject, post.getId()));
                ((Activity) itemView.getContext()).startActivity(Intent.createChooser(intent, itemView.getContext().getString(R.string.app_email_report_subject, post.getId())));
            }
        }));
        if (post.isMute()) {
            // Mute and unmute both ask for confirmation first. The negative button does nothing,
            // and the change is sent with no handler.
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_unmute), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_item_unmute), itemView.getContext().getString(R.string.str_dialog_content_unmute_post), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            post.mute(false, null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }));
        } else {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_mute), 0, 0, new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_item_mute), itemView.getContext().getString(R.string.str_dialog_content_mute_post), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            post.mute(true, null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }));
        }
        // Favorite toggles at once, without confirmation, and passes no handler, so the row is not
        // refreshed from here.
        if (post.isFavorite()) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_unfavorite), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    post.favorite(false, null);
                }
            }));
        } else {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_favorite), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    post.favorite(true, null);
                }
            }));
        }
        // Edit needs a klass and canEdit. It opens the post editor with the klass and post IDs.
        if (post.getKlass() != null && post.canEdit()) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_edit_post), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {


                    Intent intent = new Intent(itemView.getContext(), KRCreatePostActivity.class);
                    intent.putExtra("klassID", post.getKlassID());
                    intent.putExtra("postID", post.getId());
                    itemView.getContext().startActivity(intent);
                    ((Activity) itemView.getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);

                }
            }));
        }
        if (post.getText() != null && !post.getText().isEmpty()) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_copy_text), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    // Copies the processed plain text, so mentions appear as @names and links lose
                    // their brackets, even when the post has formatted text.
                    SpannableStringBuilder span = processText(post.getText());
                    AppUtil.copyToClipBoard(itemView.getContext(), span.toString());
                }
            }));
        }

        // Pin and delete share the canDelete check. Only delete asks for confirmation.
        if (post.getKlass() != null && post.canDelete()) {
            if (post.isPinned()) {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_unpin), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        post.pin(false, null);
                    }
                }));
            } else {
                options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_pin), new DialogOptionsItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        post.pin(true, null);
                    }
                }));
            }
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_delete_post), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    MessageDialog.showAlertMsg(itemView.getContext(), itemView.getContext().getString(R.string.str_dialog_title_delete_post), itemView.getContext().getString(R.string.str_dialog_content_delete_post), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            post.delete(null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }));
        }
        // Each save entry appears only when the post has media of that kind.
        if (post.getImages().size() > 0) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_images), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    downloadImage();
                }
            }));
        }
        if (post.getVideos().size() > 0) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_videos), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    downloadVideo();
                }
            }));
        }
        if (post.getAudios().size() > 0) {
            options.add(new DialogOptionsItem(itemView.getContext().getString(R.string.str_dialog_item_post_save_audios), new DialogOptionsItem.OnClickListener() {
                @Override
                public void onClick() {
                    downloadAudio();
                }
            }));
        }

        // The clicked position indexes options directly, because the adapter is built from the
        // same list. An entry without a listener does nothing.
        AlertDialog.Builder ab = new AlertDialog.Builder(itemView.getContext());
        ab.setTitle(R.string.str_dialog_options_title);
        ab.setAdapter(new DialogOptionsAdaper(itemView.getContext(), options),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichRadio) {
                        DialogOptionsItem option = options.get(whichRadio);
                        if (option.clickListener != null) {
                            option.clickListener.onClick();
                        }
                    }
                });
        ab.show();
    }

    /**
     * The tap handler is installed here rather than in initWithPost, and it reads isSelectable at
     * tap time. So setSelectable can be called before or after this.
     */
    public void setSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
        viewPostContainer.setOnClickListener(v -> {
            if (onSelectListener != null && isSelectable) {
                // Flips isSelected, passes the new value to setSelected for repainting, then
                // notifies the listener. Example: an unselected row becomes selected and gets the
                // checked icon.
                setSelected(isSelected = !isSelected);
                onSelectListener.onPostSelected();
            }
        });
    }

    /**
     * Always records the flag, but repaints only in selection mode. Selected shows the
     * blue_color_picker background with a checked icon. Unselected shows a transparent background
     * with the unchecked icon.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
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
     * Entering selection mode moves clicks from the card to the overlay, shows an unchecked box,
     * and makes the menu button INVISIBLE so it keeps its space. Leaving restores card clicks,
     * hides the overlay and the checkbox, and shows the menu button again.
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
            btnMenu.setVisibility(View.INVISIBLE);
        } else {
            cardViewPostContainer.setClickable(true);
            viewPostContainer.setClickable(false);
            imgSelectPost.setVisibility(View.GONE);
            viewPostContainer.setVisibility(View.GONE);
            btnMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only from displayPostOptions, which has already returned for posts without a klass, so
     * getKlass() is non-null here. Images are saved under DOWNLOAD_DIR and the klass name only if
     * verifyKlass approves. The extra flag is true when the author's username matches the current
     * user's, ignoring case.
     */
    private void downloadImage() {
        KRUser user = post.getUser();
        if (AppUtil.verifyKlass(post.getKlass(), (Activity) itemView.getContext(), 1223, "timeline_download_image", user != null && user.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()))) {
            KRManageMediaUtil.saveImages((Activity) itemView.getContext(), post.getImages(), Constants.DOWNLOAD_DIR, post.getKlass().getName(), null);
        }
    }

    /**
     * Same flow as downloadImage, with the timeline_download_video tag and the post's videos.
     */
    private void downloadVideo() {
        KRUser user = post.getUser();
        if (AppUtil.verifyKlass(post.getKlass(), (Activity) itemView.getContext(), 1223, "timeline_download_video", user != null && user.getUsername().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername()))) {
            KRManageMediaUtil.saveVideos((Activity) itemView.getContext(), post.getVideos(), Constants.DOWNLOAD_DIR, post.getKlass().getName(), null);
        }
    }

    /**
     * Uses the four-argument verifyKlass without the author flag, then saves the audios under
     * DOWNLOAD_DIR and the klass name.
     */
    private void downloadAudio() {
        if (AppUtil.verifyKlass(post.getKlass(), (Activity) itemView.getContext(), 1223, "timeline_download_audio")) {
            KRManageMediaUtil.saveAudios((Activity) itemView.getContext(), post.getAudios(), Constants.DOWNLOAD_DIR, post.getKlass().getName(), null);
        }
    }
}
