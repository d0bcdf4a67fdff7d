/*
 * Lists a class's albums sorted by name and works in one of two modes: a picker that returns the
 * chosen album ID to the caller, or a browser that opens album details. onCreate looks the class
 * up in the client cache, fetching the class list first when it is absent, and only then builds
 * the header, adapter and list through _initAfter. The data list is rebuilt by reloadData after
 * each delete and each album load in onResume. closeSwipedItem maps an album back to its row
 * through that same list. The isForViewAlbums extra picks the mode and also decides whether a
 * first-run instruction dialog may appear.
 */
package co.velvovex.klassroom.activity.albums;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRKlassAlbumsAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAlbum;
import co.velvovex.klassroom.util.AppPreferenceManager;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.zerobranch.layout.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRKlassAlbumsActivity extends BaseActivity {

    /**
     * Looked up from the "klassID" extra and stays null until that lookup succeeds, either from
     * the cache or after the class list fetch.
     */
    KRKlass klass;

    /**
     * Name-sorted copy of the class's albums. reloadData replaces it wholesale, so its indexes
     * match adapter rows only after the latest setData.
     */
    ArrayList<KRKlassAlbum> data = new ArrayList<>();
    private KRKlassAlbumsAdapter adapter;

    private RecyclerView lstAlbums;

    private Dialog instructionDialog;
    /**
     * Album ID passed in by the caller. It is handed to the adapter and returned unchanged when
     * the user backs out.
     */
    private String albumID;
    /**
     * Defaults to false when the extra is absent, so the screen opens as a picker unless told
     * otherwise.
     */
    private boolean isForViewAlbums;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klass_albums);

        initVariables();
    }

    private void initVariables() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        this.albumID = getIntent().getStringExtra("albumID");
        this.isForViewAlbums = getIntent().getBooleanExtra("isForViewAlbums", false);

        // On a cache miss the class list is fetched and the lookup is repeated in the success
        // callback. Only onSuccess is handled here, so the UI is built only after a successful
        // lookup.
        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (this.klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    KRKlassAlbumsActivity.this.klass = KRClient.getInstance().getKlasses().get(strKlassID);

                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    public void _initAfter() {
        // initUI must run first because updateUI dereferences navigationHeaderView and lstAlbums.
        initUI();
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        lstAlbums = findViewById(R.id.lstAlbums);
    }

    private void updateUI() {
        this.navigationHeaderView.lblTitle.setText(R.string.str_menupost_albums);

        this.navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                // Backing out returns the ID the screen was opened with, so the caller's selection
                // is left as it was.
                Intent retIntent = new Intent();
                retIntent.putExtra("albumID", albumID);
                setResult(Activity.RESULT_OK, retIntent);

                NavigationContoller.getInstance().dismiss(navigationName, KRKlassAlbumsActivity.this);
            }
        });
        this.navigationHeaderView.enableCloseButton();

        this.adapter = new KRKlassAlbumsAdapter(albumID, klass.canPost());
        // Rows are selectable only in picker mode; in browse mode a tap opens details instead.
        this.adapter.setSelectable(!isForViewAlbums);
        this.adapter.setOnAlbumSelectedListener(new KRKlassAlbumsAdapter.AlbumSelectedListener() {
            @Override
            public void onAlbumSelected(KRKlassAlbum album) {
                // Any row left swiped open is closed before leaving the screen.
                closeSwipedItem(album);

                if (!isForViewAlbums) {
                    Intent retIntent = new Intent();
                    // A null album becomes a null ID, so the caller receives an explicit empty
                    // selection.
                    retIntent.putExtra("albumID", album != null ? album.getId() : null);
                    setResult(Activity.RESULT_OK, retIntent);

                    NavigationContoller.getInstance().dismiss(navigationName, KRKlassAlbumsActivity.this);
                } else {
                    Intent detailIntent = new Intent(KRKlassAlbumsActivity.this, KRAlbumDetailsActivity.class);
                    detailIntent.putExtra("albumID", album != null ? album.getId() : null);
                    detailIntent.putExtra("klassID", klass.getId());
                    startActivity(detailIntent);
                    KRKlassAlbumsActivity.this.overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }
            }

            @Override
            public void onCreateAlbum() {
                Intent createIntent = new Intent(KRKlassAlbumsActivity.this, KRCreateKlassAlbumActivity.class);
                // The "navigation" extra tells the create screen it was opened from the albums
                // list.
                createIntent.putExtra("klassID", klass.getId());
                createIntent.putExtra("navigation", "albums");
                startActivity(createIntent);
                KRKlassAlbumsActivity.this.overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }

            @Override
            public void onEditAlbum(KRKlassAlbum album) {
                closeSwipedItem(album);

                Intent createIntent = new Intent(KRKlassAlbumsActivity.this, KRCreateKlassAlbumActivity.class);
                createIntent.putExtra("klassID", klass.getId());
                createIntent.putExtra("albumID", album.getId());
                createIntent.putExtra("navigation", "albums");
                startActivity(createIntent);
                KRKlassAlbumsActivity.this.overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }

            @Override
            public void onRemoveAlbum(KRKlassAlbum album) {
                // Deletion is confirmed first. The negative button only dismisses the alert.
                MessageDialog.showAlertMsg(
                        KRKlassAlbumsActivity.this,
                        getString(R.string.app_name),
                        getString(R.string.delete_album),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressDlg.showProcess(KRKlassAlbumsActivity.this, null);
                                klass.deleteAlbum(album.getId(), new KRApiHandler() {
                                    @Override
                                    public void onSuccess() {
                                        // The swiped row is closed before reloadData replaces
                                        // data, because closeSwipedItem finds the row through the
                                        // list that is still current.
                                        closeSwipedItem(album);

                                        ProgressDlg.closeprocess(KRKlassAlbumsActivity.this);

                                        reloadData();
                                    }

                                    @Override
                                    public void onError(KRException exception) {
                                        ProgressDlg.closeprocess(KRKlassAlbumsActivity.this);

                                        MessageDialog.showErrorAlert(KRKlassAlbumsActivity.this, exception);
                                    }
                                });
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
            }
        });

        lstAlbums.setAdapter(this.adapter);

        VerticalMenuLayoutManager layoutManager = new VerticalMenuLayoutManager(this);
        lstAlbums.setLayoutManager(layoutManager);

        // The dialog is always created, but it is shown only in browse mode and only until "Got
        // it" stores the preference flag. Tapping outside cancels it without storing the flag, so
        // it appears again on the next visit.
        instructionDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        instructionDialog.setContentView(R.layout.dialog_album_instruction);

        if (isForViewAlbums && !AppPreferenceManager.getInstance(this).getBoolean("isAlbumInstructionsShown", false)) {
            instructionDialog.show();
        }
        Button gotItBtn = instructionDialog.findViewById(R.id.button_got_it);
        instructionDialog.setCanceledOnTouchOutside(true);

        gotItBtn.setOnClickListener(view -> {
            instructionDialog.cancel();
            AppPreferenceManager.getInstance(this).setBoolean("isAlbumInstructionsShown", true);
        });

        // First fill comes from the albums already cached on the class; onResume then asks the
        // server for a fresh load.
        reloadData();
    }

    /**
     * Album rows sit one adapter position after their index in data, hence the +1. A row that is
     * not laid out has no view holder, yields null and is skipped.
     */
    private void closeSwipedItem(KRKlassAlbum album) {
        if (data.indexOf(album) == -1) return;
        RecyclerView.ViewHolder holder = lstAlbums.findViewHolderForAdapterPosition(data.indexOf(album) + 1);
        SwipeLayout swipeLayout = holder != null ? (SwipeLayout) holder.itemView : null;
        if (swipeLayout != null) swipeLayout.close(true);
    }

    private void reloadData() {
        data = new ArrayList<>();
        data.addAll(this.klass.getAlbums().values());

        // Names are compared without regard to case. For example, "art", "Biology" and "chess"
        // keep that order, whereas a plain compareTo would put "Biology" first.
        Collections.sort(data, new Comparator<KRKlassAlbum>() {
            @Override
            public int compare(KRKlassAlbum lhs, KRKlassAlbum rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        this.adapter.setData(data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate and after returning from the create or edit
        // screens, so albums are reloaded each time. While the class fetch is still pending, klass
        // is null and the load is skipped.
        if (this.klass != null) {
            this.klass.loadAlbums(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    reloadData();
                }
            });
        }
    }
}
