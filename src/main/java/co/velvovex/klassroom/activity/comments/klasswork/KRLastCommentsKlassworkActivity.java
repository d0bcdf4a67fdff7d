/*
 * Shows a class's latest klasswork comments by plugging a klasswork adapter and the unprocessed
 * count into the shared comment list screen. It redraws the rows when klasswork comments are added
 * or deleted. It marks klasswork notifications read when the list is set up, when the screen
 * starts and when the app reconnects.
 */
package co.velvovex.klassroom.activity.comments.klasswork;

import co.velvovex.klassroom.activity.comments.KRListLastCommentsActivity;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;

import java.util.HashMap;

public class KRLastCommentsKlassworkActivity extends KRListLastCommentsActivity {

    @Override
    public void updateUI() {
        adapter = new KRLastCommentsKlassworkAdapter(this, klass);

        super.updateUI();

        klass.markNotificationKlasswork(null);
    }

    @Override
    public void initViews() {
        unprocessedCommentsCount = klass.getUnprocessedComments();

        super.initViews();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> dict) {
        super.onKREvent(event, dict);

        // Only redraws from the adapter's current data and fetches no new page, unlike the posts
        // screen.
        if ((event == KREvent.klasswork_comment || event == KREvent.klasswork_comment_deleted) && adapter != null)
            adapter.updateItems();

        if (event == KREvent.app_connect && klass != null)
            klass.markNotificationKlasswork(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (klass != null)
            klass.markNotificationKlasswork(null);
    }
}
