/*
 * Shows a poll attached to a post: its question, whether answers are anonymous, when it ends, and
 * its options as a list. setPost first picks a results adapter or a voting adapter for the
 * options. It then fills the text views and wires the results label to open a results screen for
 * the post. The poll data, the post's klass and the signed-in user are all read from the post and
 * the client singleton, so each must be present when setPost runs.
 */
package co.velvovex.klassroom.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.postpoll.KRPollResultsActivity;
import co.velvovex.klassroom.adapter.KRPollElementAdapter;
import co.velvovex.klassroom.adapter.KRPollElementResultAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.KlassroomClient;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.sdk.model.KRPostPoll;
import co.velvovex.klassroom.util.DateUtil;

import java.util.Date;

public class PostAttachmentPollView extends LinearLayout {
    RecyclerView listOptions;
    TextView txtResults;
    TextView txtAnonymous;
    TextView txtPollEnds;
    TextView txtQuestion;

    private KRPost post;


    public PostAttachmentPollView(Context context) {
        super(context);

        init();
    }

    public PostAttachmentPollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PostAttachmentPollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public PostAttachmentPollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public void setPost(final KRPost post){
        this.post = post;

        // The layout manager and adapter are replaced on every call, so a reused view never keeps
        // the previous post's option list.
        listOptions.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
        // Results replace voting when the user already has an answer (getUserPoll is non-zero),
        // the end time has passed, the viewer owns the post but the poll does not allow
        // self-participation, or the klass is a ghost. For example, an unanswered poll ending
        // tomorrow in a normal klass, seen by a non-owner, gets the voting adapter.
        if(post.getUserPoll() != 0 || post.getPoll().getEnds().getTime() < new Date().getTime() || (post.isOwner() && !post.getPoll().isSelfParticipate()) || post.getKlass().isGhost()){
            KRPollElementResultAdapter fileAdapter = new KRPollElementResultAdapter(getContext(), post);
            listOptions.setAdapter(fileAdapter);
        }else{
            KRPollElementAdapter fileAdapter = new KRPollElementAdapter(getContext(), post);
            listOptions.setAdapter(fileAdapter);
        }

        KRPostPoll poll = post.getPoll();

        txtQuestion.setText(poll.getQuestion());

        if(poll.isAnonymous()){
            txtAnonymous.setText(getContext().getString(R.string.poll_ano));
        }else{
            txtAnonymous.setText(getContext().getString(R.string.poll_not_ano));
        }

        // Both time tests compare milliseconds with a fresh Date. An end time equal to now counts
        // as still open here and in the adapter choice above.
        if(poll.getEnds().getTime() >= new Date().getTime()){
            txtPollEnds.setText(getContext().getString(R.string.poll_ends, DateUtil.convertDateToPrettyString(getContext(), poll.getEnds())));
        }else{
            txtPollEnds.setText(getContext().getString(R.string.poll_ended));
        }

        txtResults.setText(getContext().getString(R.string.view_results));
        // Anonymous polls always hide the label. A named poll shows it only when the post's user
        // id equals the signed-in username, ignoring case.
        txtResults.setVisibility(poll.isAnonymous() || !poll.isAnonymous() && !post.getUserID().equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername()) ? View.GONE: View.VISIBLE);
        txtResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The results screen gets only the klass id and post id, not the serialized post.
                Intent intent = new Intent(getContext(), KRPollResultsActivity.class);

                intent.putExtra("klass_id", post.getKlassID());
                intent.putExtra("post_id", post.getId());

                // After the activity starts, the context is cast to Activity for the transition,
                // so this view needs an Activity context.
                getContext().startActivity(intent);

                ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });
    }

    private void init(){
        inflate(getContext(), R.layout.view_post_attach_poll, this);

        listOptions = (RecyclerView)findViewById(R.id.lst_attachfile_list);
        txtResults = (TextView)findViewById(R.id.txtResults);
        txtAnonymous = (TextView)findViewById(R.id.txtAnonymous);
        txtPollEnds = (TextView)findViewById(R.id.txtPollEnds);
        txtQuestion = (TextView)findViewById(R.id.txtQuestion);
    }
}
