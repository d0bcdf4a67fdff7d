/*
 * Pages through a class's klasswork comment history for the last-comments list. Each call asks for
 * the page older than refDate, merges it into the shared data map and moves refDate back to the
 * oldest comment received.
 */
package co.velvovex.klassroom.activity.comments.klasswork;

import android.app.Activity;
import android.view.View;

import co.velvovex.klassroom.activity.comments.KRLastCommentsAdapter;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRComment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

import java.util.ArrayList;

public class KRLastCommentsKlassworkAdapter extends KRLastCommentsAdapter {

    public KRLastCommentsKlassworkAdapter(Activity _context, KRKlass _klass) {
        super(_context, _klass);
    }

    @Override
    public void loadMore() {
        super.loadMore();

        // Requests the page before refDate for the adapter's type. The reply holds the comments at
        // index 0 and, at index 1, a Boolean telling whether older ones remain.
        klass.commentKlassworkHistory(type, refDate, new KRApiHandler<ArrayList<Object>>() {
            @Override
            public void onSuccess(ArrayList<Object> result) {
                Boolean hasMore = (Boolean) result.get(1);
                final ArrayList<KRComment> items = (ArrayList<KRComment>) result.get(0);
                isLoading = false;
                reloadMore = hasMore;
                isFirstTime = false;

                for (KRComment item : items) {
                    // Keyed by comment id, so a comment fetched twice replaces its earlier entry
                    // instead of showing twice. Example: with refDate 10:00 and comments at 9:50
                    // and 9:40, refDate ends at 9:40.
                    data.put(item.getId(), item);
                    // The cursor passes every fetched comment, shown or not, so a page the tab
                    // filters out entirely still leads on to older comments.
                    if (item.getDate().getTime() < refDate.getTime())
                        refDate = item.getDate();
                }

                // The loader row stays visible only while older pages remain.
                if (loaderViewHolder != null) {
                    if (!hasMore)
                        loaderViewHolder.viewLoader.setVisibility(View.GONE);
                    else
                        loaderViewHolder.viewLoader.setVisibility(View.VISIBLE);
                }

                // Redraws the list from the merged data once the cursor and loader state are up to
                // date.
                updateItems();
            }

            @Override
            public void onError(KRException e) {
                // Cleared so that the loader row coming into view again asks for the page once
                // more.
                isLoading = false;
            }
        });
    }
}
