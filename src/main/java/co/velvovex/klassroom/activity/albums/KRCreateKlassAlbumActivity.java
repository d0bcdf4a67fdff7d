/*
 * Creates a new album for a class or edits an existing one. The class is taken from the client
 * cache or fetched, and then _initAfter binds the views. updateUI sets the title, wires the back
 * and save actions, and pre-fills the fields when editing. Save stays hidden until the trimmed
 * name is non-empty; this is checked by checkValid on every name change. On save the album goes to
 * klass.saveAlbum under a progress dialog, and the screen is popped on success.
 */
package co.velvovex.klassroom.activity.albums;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassAlbum;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KREditText;

public class KRCreateKlassAlbumActivity extends BaseActivity {

    private TextView txtSave;
    private KREditText txtAlbumName;
    private KREditText txtAlbumDescription;
    private KRKlass klass;
    private String albumID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_klass_album);

        initVariables();
    }

    private void initVariables() {
        final String strKlassID = getIntent().getStringExtra("klassID");
        albumID = getIntent().getStringExtra("albumID");
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (klass == null) {
            // klass not cached, fetch klasses from server
            KRClient.getInstance().getKlasses( new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    // Unlike the album details screen, this goes on even if the class is still
                    // missing after the fetch.
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    public void _initAfter() {
        initUI();
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        txtSave = findViewById(R.id.txtSave);
        txtAlbumName = findViewById(R.id.txtAlbumName);
        txtAlbumDescription = findViewById(R.id.txtAlbumDescription);
    }

    private void updateUI() {

        // The title depends only on whether an id was passed, even if that id is not among the
        // class's albums.
        if (albumID != null) {
            navigationHeaderView.lblTitle.setText(getString(R.string.edit_album));
        } else {
            navigationHeaderView.lblTitle.setText(R.string.create_new_album);
        }

        //listeners

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRCreateKlassAlbumActivity.this.finish();
                KRCreateKlassAlbumActivity.this.overridePendingTransition(R.anim.noanim, R.anim.slide_right_leave);
            }
        });

        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh album is used unless albumID names an existing one; in that case the
                // object from klass.getAlbums() is changed directly before the save call.
                KRKlassAlbum album = new KRKlassAlbum();
                if (albumID != null && klass.getAlbums().containsKey(albumID)) {
                   album = klass.getAlbums().get(albumID);
                }
                album.setName(txtAlbumName.getText().toString().trim());
                album.setDescription(txtAlbumDescription.getText().toString().trim());
                ProgressDlg.showProcess(KRCreateKlassAlbumActivity.this, null);
                klass.saveAlbum(album, new KRApiHandler() {
                    @Override
                    public void onSuccess() {
                        ProgressDlg.closeprocess(KRCreateKlassAlbumActivity.this);
                        NavigationContoller.getInstance().pop(navigationName, KRCreateKlassAlbumActivity.this);
                    }

                    @Override
                    public void onError(KRException e) {
                        ProgressDlg.closeprocess(KRCreateKlassAlbumActivity.this);
                        MessageDialog.showErrorAlert(KRCreateKlassAlbumActivity.this, e);
                    }
                });
            }
        });
        // Starts hidden, and the text watcher decides when it appears.
        txtSave.setVisibility(View.GONE);

        txtAlbumName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkValid();
            }
        });
        // The watcher is attached before this pre-fill, so setting a non-empty name here runs
        // checkValid and shows the save button.
        if (albumID != null && klass.getAlbums().containsKey(albumID)) {
            KRKlassAlbum album = klass.getAlbums().get(albumID);
            txtAlbumName.setText(album.getName());
            txtAlbumDescription.setText(album.getDescription());
        }
    }

    public void checkValid() {
        // A name of only spaces counts as empty: "  " trims to "" and keeps save hidden.
        if (txtAlbumName.getText().toString().trim().isEmpty()) {
            txtSave.setVisibility(View.GONE);
        } else {
            txtSave.setVisibility(View.VISIBLE);
        }

    }
}
