/*
 * Shows a row of reaction icons under a post; tapping one sends that reaction to the post and
 * hides the row once the server accepts it. setPost must be called to attach the post and wire the
 * icon clicks. Three of the icons are gated behind a klass check and have lock badges, which are
 * hidden once the post's klass has been unlocked for members.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRReaction;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.AppUtil;

public class PostAddReactionsView extends LinearLayout {
    ImageView love;
    ImageView smile;
    ImageView lol;
    ImageView cry;
    ImageView clap;
    ImageView magic;
    ImageView superklass;
    ImageView waouh;

    ImageView imgLockReact1;
    ImageView imgLockReact2;
    ImageView imgLockReact3;

    public PostAddReactionsView(Context context) {
        super(context);
        init();
    }

    public PostAddReactionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostAddReactionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PostAddReactionsView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private KRPost post;
    /**
     * Each icon is bound to the reaction named in its listener; calling this again rebinds all
     * listeners to the new post.
     */
    public void setPost(KRPost post) {
        this.post = post;
        love.setOnClickListener(v->{addReaction(KRReaction.thumbup);});
        smile.setOnClickListener(v->{addReaction(KRReaction.blueheart);});
        lol.setOnClickListener(v->{addReaction(KRReaction.lol);});
        cry.setOnClickListener(v->{addReaction(KRReaction.thankyou);});
        clap.setOnClickListener(v->{addReaction(KRReaction.clap);});

        magic.setOnClickListener(v->{
            // These three reactions are sent only when AppUtil.verifyKlass returns true for the
            // post's klass. The context must be an Activity for the cast to succeed.
            if (AppUtil.verifyKlass(post.getKlass(), (Activity) getContext(), 1223, "timeline_emojis")) {
                addReaction(KRReaction.magic);
            }
        });
        superklass.setOnClickListener(v->{
            if (AppUtil.verifyKlass(post.getKlass(), (Activity) getContext(), 1223, "timeline_emojis")) {
                addReaction(KRReaction.superklass);
            }
        });
        waouh.setOnClickListener(v->{
            if (AppUtil.verifyKlass(post.getKlass(), (Activity) getContext(), 1223, "timeline_emojis")) {
                addReaction(KRReaction.waouh);
            }
        });

        // Each lock badge is hidden when the klass has been unlocked for members and shown
        // otherwise; with no klass the badges keep their previous visibility.
        if (post.getKlass() != null) {
            imgLockReact1.setVisibility(post.getKlass().hasBeenUnlockedForMembers()? View.GONE : View.VISIBLE);
            imgLockReact2.setVisibility(post.getKlass().hasBeenUnlockedForMembers()? View.GONE : View.VISIBLE);
            imgLockReact3.setVisibility(post.getKlass().hasBeenUnlockedForMembers()? View.GONE : View.VISIBLE);
        }
    }

    private void init() {
        inflate(getContext(), R.layout.row_post_reactions, this);
        love = findViewById(R.id.img_addmood_love);
        smile = findViewById(R.id.img_addmood_smile);
        lol = findViewById(R.id.img_addmood_lol);
        cry = findViewById(R.id.img_addmood_cry);
        clap = findViewById(R.id.img_addmood_clap);
        magic = findViewById(R.id.img_addmood_magic);
        superklass = findViewById(R.id.img_addmood_superklass);
        waouh = findViewById(R.id.img_addmood_waouh);

        imgLockReact1 = findViewById(R.id.imgLockReact1);
        imgLockReact2 = findViewById(R.id.imgLockReact2);
        imgLockReact3 = findViewById(R.id.imgLockReact3);
    }

    private void addReaction(KRReaction reaction) {
        // Tapping before setPost does nothing. Only the success callback is handled, and it hides
        // the whole row, so no second reaction can be picked from it.
        if (post!= null) {
            post.addReaction(reaction, new KRApiHandler() {
                @Override
                public void onSuccess() {
                    setVisibility(GONE);
                }
            });
        }
    }
}
