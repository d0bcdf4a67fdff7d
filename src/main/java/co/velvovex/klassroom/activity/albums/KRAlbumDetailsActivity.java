/*
 * Shows the posts of one class album and lets the user switch albums, filter by post type and pick
 * posts to add to the album. onCreate reads the class and album ids from the intent and resolves
 * the class from the client cache, fetching it if absent. _initAfter then binds the views once,
 * and updateUI rebuilds the list adapter, header, add controls and both spinners. updateUI runs
 * again whenever the select-mode flag or the current album changes. In select mode the add icon
 * sends the chosen posts, and refreshAlbum reloads the albums and returns to browsing. Global
 * client events and touches go to whichever adapter the list currently holds.
 */
package co.velvovex.klassroom.activity.albums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRKlassAlbumDetailsAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.KRPostMenu;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAlbum;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class KRAlbumDetailsActivity extends BaseActivity implements KREventListener {

    private KRKlass klass;
    private KRKlassAlbum album;
    private String albumID;
    private RecyclerView lstAlbumPosts;
    private KRKlassAlbumDetailsAdapter adapter;
    private Spinner spnFilter;
    private CardView cardViewFilterContainer;
    private CardView cardViewAlbumNameContainer;
    private Spinner spnAlbums;
    private TextView txtAlbumCount;
    private TextView txtAlbumName;
    private KRColorImageView imgAddPost;
    private Button btnAddPost;
    /**
     * False while browsing the album, true while picking posts to add; the back button, the add
     * icon and the header text all branch on it.
     */
    private Boolean isSelectMode = false;
    /**
     * Each spinner fires onItemSelected for its initial selection; these flags, reset by every
     * updateUI, let that first callback be swallowed instead of being treated as a user choice.
     */
    private Boolean isAlbumSpinnerInitialized = false;
    private Boolean isFilterSpinnerInitialized = false;
    /**
     * Spinner positions index this list directly, so its order is both the order shown in the
     * filter and the value passed to filterBy.
     */
    ArrayList<KRPostMenu> pmenu = new ArrayList<KRPostMenu>(Arrays.asList(KRPostMenu.post, KRPostMenu.event, KRPostMenu.photo, KRPostMenu.video, KRPostMenu.document, KRPostMenu.audio, KRPostMenu.list, KRPostMenu.poll, KRPostMenu.homework, KRPostMenu.location));

    // mutable counter shared by the send callbacks
    private class SimpleCounter {
        private int counter = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_klass_album_details);

        initVariables();
    }

    private void initVariables() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        albumID = getIntent().getStringExtra("albumID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (klass == null) {
            // klass not cached, fetch klasses from server; the screen closes if it is still missing
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (klass == null) {
                        // The screen closes without _initAfter, so the views stay unbound; this is
                        // why later callbacks check klass or lstAlbumPosts for null.
                        finish();
                        return;
                    }
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    public void _initAfter() {
        // album stays unset when no id was passed or the id is not among the class's albums.
        if (albumID != null && klass.getAlbums().containsKey(albumID)) {
            album = klass.getAlbums().get(albumID);
        }

        // initUI must run first because updateUI uses every view it binds.
        initUI();
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        lstAlbumPosts = findViewById(R.id.lstAlbums);
        spnFilter = findViewById(R.id.spnFilter);
        cardViewFilterContainer = findViewById(R.id.cardView_filter_container);
        cardViewAlbumNameContainer = findViewById(R.id.cardView_album_name_container);
        spnAlbums = findViewById(R.id.spnAlbums);
        txtAlbumCount = findViewById(R.id.txt_album_count);
        txtAlbumName = findViewById(R.id.txt_album_title);
        imgAddPost = findViewById(R.id.kimg_add_post);
        btnAddPost = findViewById(R.id.btnAddPost);
    }

    private void updateUI() {
        navigationHeaderView.lblTitle.setText("");

        // In select mode, back leaves select mode and rebuilds the screen instead of closing it.
        navigationHeaderView.setListener(() -> {
            if (isSelectMode) {
                isSelectMode = false;
                updateUI();
            } else {
                NavigationContoller.getInstance().dismiss(navigationName, KRAlbumDetailsActivity.this);
            }
        });
        navigationHeaderView.enableCloseButton();

        // A new adapter is built on every call, so selections held by the previous adapter are not
        // carried over when the album changes or select mode ends.
        adapter = new KRKlassAlbumDetailsAdapter(klass, album);
        lstAlbumPosts.setAdapter(adapter);
        adapter.reloadPosts(isSelectMode, true);

        // Hidden until the adapter reports whether it is empty; it then shows only for an empty
        // list in a class that allows posting.
        btnAddPost.setVisibility(View.GONE);
        adapter.setOnAdapterEmptyListener(new KRKlassAlbumDetailsAdapter.OnAdapterEvantListener() {
            @Override
            public void onEmptyAdapter(boolean isEmpty) {
                btnAddPost.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                if (!klass.canPost()) {
                    btnAddPost.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPostSelected() {
                // Plural text only for more than one selection: 2 selected gives album_posts with
                // 2, while 0 or 1 gives album_post.
                txtAlbumCount.setText(getString(adapter.getSelectedItemsSize() > 1 ? R.string.album_posts : R.string.album_post, adapter.getSelectedItemsSize()));
            }
        });

        VerticalMenuLayoutManager manager = new VerticalMenuLayoutManager(this);
        lstAlbumPosts.setLayoutManager(manager);

        // The same icon enters select mode and, once there, confirms the selection.
        imgAddPost.setOnClickListener(view -> {
            if (isSelectMode) {
                addNewPosts(adapter.getSelectedItems());
            } else {
                goToSelectMode();
            }
        });

        if (isSelectMode) {
            cardViewAlbumNameContainer.setVisibility(View.INVISIBLE);
            cardViewAlbumNameContainer.setClickable(false);
            navigationHeaderView.lblTitle.setText(getString(R.string.album_select_posts));
            // On entering select mode the count text always uses the plural string; the singular
            // or plural choice applies only after a post is selected.
            txtAlbumCount.setText(getString(R.string.album_posts, adapter.getSelectedItemsSize()));
            imgAddPost.setImageDrawable(getDrawable(R.drawable.aar_ic_check));
        } else {
            txtAlbumCount.setVisibility(View.VISIBLE);
            navigationHeaderView.lblTitle.setText("");

            cardViewAlbumNameContainer.setVisibility(View.VISIBLE);
            cardViewAlbumNameContainer.setClickable(true);
            imgAddPost.setImageDrawable(getDrawable(R.drawable.icon_add));
            txtAlbumName.setText(album.getName());
            // Counts of 0 or 1 use the singular string; 3 posts gives album_posts filled with 3.
            txtAlbumCount.setText(getString((album.getPostsCount() <= 1) ? R.string.album_post : R.string.album_posts, album.getPostsCount()));
        }

        // Checked after both branches, so it hides the add icon in either mode for classes where
        // posting is not allowed.
        if (!klass.canPost()) {
            imgAddPost.setVisibility(View.GONE);
        }

        btnAddPost.setOnClickListener(view -> {
            goToSelectMode();
        });

        // Reset before rebuilding the spinners so that each new adapter's initial selection
        // callback is consumed rather than acted on.
        isAlbumSpinnerInitialized = false;
        isFilterSpinnerInitialized = false;
        initFilterSpinner();
        initAlbumsSpinner();

    }

    /**
     * Sends every selected post. The progress dialog is closed by refreshAlbum after all sends
     * succeed, or by the first error. With no post selected nothing is sent and no dialog shows.
     */
    private void addNewPosts(HashSet<KRPost> posts) {
        if (!posts.isEmpty())
            ProgressDlg.showProcess(KRAlbumDetailsActivity.this, getString(R.string.str_progress_adding_posts_to_album));
        // A holder object is used because the anonymous callbacks cannot modify a local int.
        final SimpleCounter counter = new SimpleCounter();
        counter.counter = 0;
        for (KRPost post : posts) {
            post.send(null, new KRApiHandler() {
                @Override
                public void onSuccess() {
                    counter.counter++;

                    // The refresh waits for every send: with 3 posts only the third success
                    // reloads the album, and after any failure the count never reaches the size.
                    if (counter.counter == posts.size()) {
                        refreshAlbum();
                    }
                }

                @Override
                public void onError(KRException e) {
                    ProgressDlg.closeprocess(KRAlbumDetailsActivity.this);
                    MessageDialog.showAlertMsg(KRAlbumDetailsActivity.this, getString(R.string.str_title_error), e.getMessage());
                }
            });
        }
    }

    private void refreshAlbum() {
        // Reloads the class's albums so the album's posts and count include the new additions.
        if (album != null && klass != null) {
            klass.loadAlbums(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // If the album no longer exists after the reload, the screen stays as it was,
                    // but the dialog is still closed.
                    if (klass.getAlbums().containsKey(album.getId())) {
                        album = klass.getAlbums().get(album.getId());
                        isSelectMode = false;
                        updateUI();
                    }
                    ProgressDlg.closeprocess(KRAlbumDetailsActivity.this);
                }

                @Override
                public void onError(KRException e) {
                    ProgressDlg.closeprocess(KRAlbumDetailsActivity.this);
                    MessageDialog.showAlertMsg(KRAlbumDetailsActivity.this, getString(R.string.str_title_error), e.getMessage());
                }
            });
        }
    }

    private void goToSelectMode() {
        isSelectMode = true;
        updateUI();
    }

    public void initFilterSpinner() {
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, pmenu);
        spnFilter.setAdapter(adapter);
        spnFilter.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // After the swallowed first callback, each choice filters the activity's
                        // list adapter (the field, not the local ArrayAdapter) while keeping the
                        // current mode.
                        if (isFilterSpinnerInitialized) {
                            KRAlbumDetailsActivity.this.adapter.filterBy(pmenu.get(position), isSelectMode);
                        } else {
                            isFilterSpinnerInitialized = true;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        // Tapping the card opens the spinner's dropdown.
        cardViewFilterContainer.setOnClickListener(view -> spnFilter.performClick());
    }

    private void initAlbumsSpinner() {
        List<String> albumNames = new ArrayList<>();
        // Names and albums come from two passes over the same values view, so spinner position i
        // maps to albumList.get(i).
        List<KRKlassAlbum> albumList = new ArrayList<>(klass.getAlbums().values());
        for (KRKlassAlbum album : klass.getAlbums().values()) {
            albumNames.add(album.getName());
        }

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, albumNames);
        // The listener of the last rebuild must not hear this set-up's selection: it would use up the reset flag.
        spnAlbums.setOnItemSelectedListener(null);
        spnAlbums.setAdapter(adapter);
        // indexOf compares with equals and gives -1 when album is null or not in the list.
        int index = albumList.indexOf(album);
        spnAlbums.setSelection(index);
        spnAlbums.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // album is updated even on the swallowed first callback, which reports the
                        // selection made during set-up.
                        album = albumList.get(position);
                        if (isAlbumSpinnerInitialized) {
                            updateUI();
                        } else {
                            isAlbumSpinnerInitialized = true;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        cardViewAlbumNameContainer.setOnClickListener(view -> spnAlbums.performClick());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (klass != null) {
            // Reads the list's current adapter, which shadows the field, and refreshes its items
            // when the screen returns to the front.
            KRKlassAlbumDetailsAdapter adapter = (KRKlassAlbumDetailsAdapter) lstAlbumPosts.getAdapter();

            if (adapter != null) {
                adapter.updateItems();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);

        // Runs for every touch after normal dispatch, so children still receive the event.
        // Coordinates are truncated to whole pixels. lstAlbumPosts is unbound until _initAfter.
        KRKlassAlbumDetailsAdapter adapter = lstAlbumPosts == null ? null : (KRKlassAlbumDetailsAdapter) lstAlbumPosts.getAdapter();
        if (adapter != null) {
            // Each touch passes its truncated coordinates to the adapter, e.g. (120.7, 45.2)
            // becomes (120, 45).
            adapter.removeReactions((int) ev.getX(), (int) ev.getY());
        }
        return result;
    }

    // global events
    @Override
    public void onKREvent(KREvent event, HashMap<String, Object> userInfo) {
        // BaseActivity handles the event first; nothing below runs until the list has an adapter.
        super.onKREvent(event, userInfo);

        KRKlassAlbumDetailsAdapter adapter = lstAlbumPosts == null ? null : (KRKlassAlbumDetailsAdapter) lstAlbumPosts.getAdapter();
        if (adapter == null) {
            return;
        }

        // For reaction, view and comment events, the post object is used if supplied; otherwise it
        // is looked up by postID among the adapter's posts. It updates only when its class id
        // matches, ignoring case.
        if (event == KREvent.post_reaction || event == KREvent.post_viewed || event == KREvent.post_comment || event == KREvent.post_comment_deleted) {
            KRPost post = (KRPost) userInfo.get("post");
            if (post == null) {
                post = adapter.getPosts().get((String) userInfo.get("postID"));
            }
            if (post != null) {
                if (klass.getId().equalsIgnoreCase(post.getKlassID())) {
                    adapter.updateItem(post);
                }
            }
        }
        // A new post is stored under its id, replacing any entry with that id, and then the whole
        // list refreshes.
        if (event == KREvent.post) {
            KRPost post = (KRPost) userInfo.get("post");
            if (post != null) {
                // check if this item belong to this class
                if (klass.getId().equalsIgnoreCase(post.getKlassID())) {
                    adapter.getPosts().put(post.getId(), post);
                    adapter.updateItems();
                }
            }
        }
        // A deleted post must already be among the adapter's posts, since its class is read from
        // that stored object.
        if (event == KREvent.post_deleted) {
            KRPost post = adapter.getPosts().get((String) userInfo.get("postID"));
            if (post != null) {
                // check if this item belong to this class
                if (klass.getId().equalsIgnoreCase(post.getKlassID())) {
                    adapter.getPosts().remove(post.getId());
                    adapter.updateItems();
                }
            }
        }
        if (event == KREvent.app_connect) {
            // On reconnect the adapter's reference date is moved to now before reloading, and the
            // second argument here is false, unlike the initial load.
            adapter.refDate = new Date();
            adapter.reloadPosts(isSelectMode, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with an OK result triggers a rebuild.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            updateUI();
        }
    }
}
