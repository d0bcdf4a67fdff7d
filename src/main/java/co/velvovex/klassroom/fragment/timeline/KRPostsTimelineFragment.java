/*
 * Post timeline for one klass. Each updateUI resets the klass's post state, builds a KRPostAdapter
 * once, marks the klass read, zeroes its unread post count and wires pull-to-refresh to a
 * timeline_load_post app event. Some manager events act under any menu: count updates, klass
 * edits, connection changes, subscriptions and membership changes. Per-post events act only when
 * the adapter's current menu is one it offers and the post belongs to the shown klass.
 */
package co.velvovex.klassroom.fragment.timeline;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.velvovex.klassroom.adapter.KRBaseTimelineAdapter;
import co.velvovex.klassroom.adapter.KRPostAdapter;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;

import java.util.Date;
import java.util.HashMap;

public class KRPostsTimelineFragment extends KRBaseTimelineFragment {

    @Override
    public void updateUI() {
        if (mKlass != null) {
            // Runs on every updateUI, including the call from the subscription event below.
            mKlass.resetPosts();

            if (adapter == null) {
                adapter = new KRPostAdapter(getContext(), mKlass);
                rvContainer.setAdapter(adapter);
                adapter.setOnNewMenuSelectListener(new KRBaseTimelineAdapter.OnNewMenuSelectListener() {
                    @Override
                    public void onNewMenuSelected(KRPostMenu menu, String _filter) {
                        filter = _filter;
                        selectedMenu = menu;
                    }
                });
            }

            // Opening or rebuilding the timeline counts as reading it, so the klass is marked and
            // its unread count cleared.
            mKlass.mark(null);
            mKlass.setUnreadPosts(0);
            swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeToRefresh.setRefreshing(true);

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("selectedMenu", selectedMenu);
                    KlassroomManager.getInstance().triggerEvent(KRAppEvent.timeline_load_post, params);
                }
            });
        }
        super.updateUI();
    }

    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> params) {
        super.onKREvent(event, params);
        if (mKlass == null) return;
        if (rvContainer == null) return;
        // The cast relies on updateUI having set a KRPostAdapter.
        KRPostAdapter mAdapter = (KRPostAdapter) rvContainer.getAdapter();
        KRPostMenu selectedMenu = mAdapter.selectedMenu;

        if (event == KREvent.counts_updated) {
            mAdapter.updateItem(0);
        }

        if (event == KREvent.klass_edited) {
            mAdapter.loadMore();
        }

        if (event == KREvent.app_connect || event == KREvent.app_disconnect) {
            // Both connect and disconnect re-mark the klass as read.
            mKlass.mark(null);
        }

        if (event == KREvent.subscription) {
            mAdapter.loadMore();
            // Reruns updateUI, which again resets posts, marks the klass read and re-attaches the
            // refresh listener.
            updateUI();
        }

        if (event == KREvent.klass_joined || event == KREvent.klass_left || event == KREvent.member_removed) {
            mAdapter.updateItem(0);
            // Membership changes clear loaded posts and page again from now; unlike klasswork, the
            // reference date is the current time.
            mAdapter.refDate = new Date();
            mAdapter.getPosts().clear();
            mAdapter.loadMore();
        }

        if (event == KREvent.member_removed) {
            // member_removed goes through both blocks, and this one requires a "klass" entry in
            // params because its id is read without a null check.
            KRKlass klass = (KRKlass) params.get("klass");
            if (klass.getId().equalsIgnoreCase(mKlass.getId())) {
                mAdapter.updateItem(0);
            }
        }

        boolean shouldMenuSelected = mAdapter.menu.contains(selectedMenu);
        if (shouldMenuSelected) {
            if (event == KREvent.post_viewed || event == KREvent.post_comment ||
                    event == KREvent.post_comment_deleted || event == KREvent.post_reaction) {
                KRPost post = (KRPost) params.get("post");
                // Prefers the post object and falls back to an id lookup in the adapter's map.
                if (post == null) {
                    post = mAdapter.getPosts().get((String) params.get("postID"));
                }
                if (post != null) {
                    if (mKlass.getId().equalsIgnoreCase(post.getKlassID())) {
                        int index = mAdapter.getItems().indexOf(post);
                        if (index != -1) {
                            // Post rows sit two positions after their list index: item 0 is at
                            // position 2, item 5 at position 7.
                            mAdapter.updateItem(index + 2);
                        }
                        // The unread count is cleared even when the post has no row, because the
                        // user is on this timeline.
                        mKlass.setUnreadPosts(0);
                    }
                }
            }

            if (event == KREvent.post) {
                KRPost post = (KRPost) params.get("post");
                if (post != null) {
                    if (mKlass.getId().equalsIgnoreCase(post.getKlassID())) {
                        // Adds the post or replaces it by id before rebuilding the list.
                        mAdapter.getPosts().put(post.getId(), post);
                        mAdapter.updateItems();
                        mKlass.setUnreadPosts(0);
                    }
                }
            }

            if (event == KREvent.post_deleted) {
                KRPost post = (KRPost) params.get("post");
                if (post == null) {
                    post = mAdapter.getPosts().get((String) params.get("postID"));
                }
                if (post != null) {
                    if (mKlass.getId().equalsIgnoreCase(post.getKlassID())) {
                        mAdapter.getPosts().remove(post.getId());
                        mAdapter.updateItems();
                        mKlass.setUnreadPosts(0);
                    }
                }
            }

            if (event == KREvent.app_connect) {
                // Reconnect keeps loaded posts and pages again from the current time.
                mAdapter.refDate = new Date();
                mAdapter.loadMore();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
