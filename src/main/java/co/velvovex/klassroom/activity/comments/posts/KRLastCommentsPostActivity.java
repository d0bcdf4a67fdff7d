/*
 * Shows a class's latest post comments on the shared comment list screen. On setup it clears the
 * unread count, and it marks post notifications read on setup, start and reconnect. New, approved
 * or deleted post comments trigger a fresh fetch from the current time, and a new intent reruns
 * variable setup.
 */
package co.velvovex.klassroom.activity.comments.posts;

import android.content.Intent;

import co.velvovex.klassroom.activity.comments.KRListLastCommentsActivity;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;

import java.util.Date;
import java.util.HashMap;

public class KRLastCommentsPostActivity extends KRListLastCommentsActivity {

    @Override
    public void updateUI() {
        adapter = new KRLastCommentsPostAdapter(this, klass);

        super.updateUI();

        klass.setUnreadComments(0);
        klass.markNotification(null);
    }

    @Override
    public void initViews() {
        unprocessedCommentsCount = klass.getUnprocessedComments();

        super.initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored first, so that getIntent returns the new extras from here on.
        setIntent(intent);

        initVariable();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> dict) {
        super.onKREvent(event, dict);

        if ((event == KREvent.post_comment || event == KREvent.comment_approve || event == KREvent.post_comment_deleted) && adapter != null) {
            // Resetting the cursor to now makes the next page the newest comments, and the fetched
            // entries merge into the adapter's data by id.
            adapter.refDate = new Date();
            adapter.loadMore();
        }

        if (event == KREvent.app_connect && klass != null) {
            klass.markNotification(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (klass != null)
            klass.markNotification(null);
    }
}
