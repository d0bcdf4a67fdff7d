/*
 * Shows a post's poll either as votable options or as results, together with the question, whether
 * it is anonymous, its end time and an optional results link. Each constructor calls init() to
 * look up the views that setPost uses. setPost chooses between a selection adapter and a results
 * adapter, and wires single-choice voting, the multiple-choice cancel and submit buttons, and the
 * results screen launch. Votes go through post.vote, and the adapter chosen at bind time stays
 * until setPost runs again.
 */
package co.velvovex.klassroom.views.attachment.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.postpoll.KRPollResultsActivity;
import co.velvovex.klassroom.adapter.KRPollElementAdapter;
import co.velvovex.klassroom.adapter.KRPollElementResultAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostPoll;
import co.velvovex.klassroom.util.DateUtil;

import java.util.Date;
import java.util.Iterator;

public class PostAttachmentPollView extends LinearLayout {
    RecyclerView listOptions;
    TextView txtResults;
    TextView txtAnonymous;
    TextView txtTitle;
    TextView txtPollEnds;
    TextView txtQuestion;
    LinearLayout buttonsLayout;
    TextView btnCancel;
    TextView btnSubmit;

    private KRPost post;

    public PostAttachmentPollView(Context context) {
        super(context);

        init();
    }

    public PostAttachmentPollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PostAttachmentPollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public PostAttachmentPollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Buttons start hidden on each bind and appear only in the multiple-choice voting path once
     * something is selected.
     */
    public void setPost(KRPost post) {
        this.post = post;

        buttonsLayout.setVisibility(GONE);
        listOptions.setLayoutManager(new VerticalMenuLayoutManager(getContext()));

        // Voting is offered only if the user has not voted (getUserPoll is 0) and the poll has not
        // ended. The viewer must also not own the post unless self-participation is allowed, and
        // the post must have no klass or a klass that is not a ghost.
        if (
            post.getUserPoll() == 0 &&
            post.getPoll().getEnds().getTime() >= new Date().getTime() &&
            (
                !post.isOwner() ||
                post.getPoll().isSelfParticipate()
            ) &&
            (
                post.getKlass() == null ||
                !post.getKlass().isGhost()
            )
        ) {
            final KRPollElementAdapter fileAdapter = new KRPollElementAdapter(getContext(), post);
            listOptions.setAdapter(fileAdapter);

            // The adapter may already hold selections when it is created, so the buttons are set
            // from its current selection count.
            buttonsLayout.setVisibility(fileAdapter.getSelectedIndex().size() > 0 ? VISIBLE : GONE);

            fileAdapter.setOnSelectListener(new KRPollElementAdapter.OnSelectListener() {
                @Override
                public void onSelect(int position) {
                    // A single-choice poll sends the vote as soon as an option is chosen; a
                    // multiple-choice poll only updates the buttons and waits for submit.
                    if (!post.getPoll().isMultiple()) {
                        post.vote(position, true, null);
                    } else {
                        buttonsLayout.setVisibility(fileAdapter.getSelectedIndex().size() > 0 ? VISIBLE : GONE);
                    }
                }
            });

            // Cancel and submit handlers are only attached for multiple-choice polls, since
            // single-choice votes never use these buttons.
            if (post.getPoll().isMultiple()) {
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((KRPollElementAdapter) listOptions.getAdapter()).getSelectedIndex().clear();
                        // Clearing the map alone would not redraw the rows, so
                        // notifyDataSetChanged is needed to show them as unselected.
                        listOptions.getAdapter().notifyDataSetChanged();
                        buttonsLayout.setVisibility(fileAdapter.getSelectedIndex().size() > 0 ? VISIBLE : GONE);
                    }
                });

                btnSubmit.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The digits follow the selected-index map's key-set iteration order; for
                        // example, keys 1 and 3 give "13", which is sent as 13.
                        String voteIndex = "";

                        Iterator<Integer> indexIterator = ((KRPollElementAdapter)listOptions.getAdapter()).getSelectedIndex().keySet().iterator();

                        // Selected option indices are concatenated into a single number
                        while (indexIterator.hasNext()) {
                            voteIndex += indexIterator.next();
                        }

                        post.vote(Integer.parseInt(voteIndex), true, null);
                    }
                });
            }
        }else {
            // Any case that fails the voting check, such as an ended poll or an existing vote,
            // shows read-only results instead.
            final KRPollElementResultAdapter fileAdapter = new KRPollElementResultAdapter(getContext(), post);
            listOptions.setAdapter(fileAdapter);
        }

        KRPostPoll poll = post.getPoll();

        txtQuestion.setText(poll.getQuestion());

        if (poll.isAnonymous()) {
            txtAnonymous.setText(getContext().getString(R.string.poll_ano));
        } else {
            txtAnonymous.setText(getContext().getString(R.string.poll_not_ano));
        }

        // A poll is still running up to and including the exact millisecond of its end time, which
        // matches the check in the voting condition.
        if (poll.getEnds().getTime() >= new Date().getTime()) {
            txtTitle.setText(R.string.poll_running);
            txtPollEnds.setText(getContext().getString(R.string.poll_running_until, DateUtil.convertDateToPrettyString(getContext(), poll.getEnds())));
        } else {
            txtTitle.setText(getContext().getString(R.string.poll_ended));
            txtPollEnds.setText(getContext().getString(R.string.poll_ended_on, DateUtil.convertDateToPrettyString(getContext(), poll.getEnds())));
        }

        txtResults.setText(getContext().getString(R.string.view_results));

        // Taken together, this shows the link only for a poll that is not anonymous and whose post
        // user ID equals the current user's username, ignoring case.
        txtResults.setVisibility(
                !poll.isAnonymous()
                        && (
                        poll.isAnonymous()
                                || post.getUserID().equalsIgnoreCase(KRClient.getInstance().getUser().getUsername())
                ) ? VISIBLE : GONE
        );

        // The results screen gets the klass and post ids; the Activity cast requires an Activity
        // context.
        txtResults.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), KRPollResultsActivity.class);
                intent.putExtra("klass_id", post.getKlassID());
                intent.putExtra("post_id", post.getId());

                getContext().startActivity(intent);
                ((Activity)getContext()).overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
            }
        });
    }

    /**
     * Inflates the poll layout and caches the option list, the labels and the cancel and submit
     * buttons.
     */
    private void init() {
        inflate(getContext(), R.layout.view_post_attach_poll, this);

        listOptions = findViewById(R.id.lst_attachfile_list);
        txtResults = findViewById(R.id.txtResults);
        txtAnonymous = findViewById(R.id.txtAnonymous);
        txtTitle = findViewById(R.id.txtTitle);
        txtPollEnds = findViewById(R.id.txtPollEnds);
        txtQuestion = findViewById(R.id.txtQuestion);
        buttonsLayout = findViewById(R.id.buttonsLayout);
        btnCancel = findViewById(R.id.btnCancel);
        btnSubmit = findViewById(R.id.btnSubmit);
    }
}
