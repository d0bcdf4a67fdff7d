/*
 * Shows a modal congratulations screen with a preview of the book named by the "bookID" intent
 * extra and a Next button that opens that book's klass timeline. onCreate binds the views, then
 * initVariable makes sure a user is connected (connecting first if needed) before _initAfter reads
 * the book from KRBookManager or loads it from the server. updateUI wires the header and the
 * button and renders the preview. A progress dialog opened in _initAfter is closed by whichever
 * path finishes loading. onConfigurationChanged renders the preview again once the book is known.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRKlassTimelineActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.klassbook.KRBookView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

public class KRShareCongratulationsActivity extends BaseActivity {

    private RelativeLayout rlPreviewContainer;
    private KRBookView bvPreview;
    private Button btnNext;

    private KRBook book;
    private String bookID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the flag already holds while the base class's
        // onCreate runs.
        showAsModalWindow = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klassbook_share_congratulations);

        // initUI must run first: initVariable can reach updateUI synchronously, and updateUI uses
        // the view fields bound here.
        initUI();
        initVariable();
    }

    public void initVariable() {
        // _initAfter runs only once a user exists, either directly or from the connect success
        // callback.
        if(KRClient.getInstance().getUser() == null){
            KRClient.getInstance().connect(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }

    private void _initAfter(){
        Intent i = getIntent();
        // This progress dialog is closed at the end of initBookPreview, in updateUI when the
        // preview is skipped, or in the load error callback.
        ProgressDlg.showProcess(this, "");
        if(i != null){
            bookID = i.getStringExtra("bookID");
            // A null result means the book is not held by the manager, so it is fetched by
            // loadBook before any UI is built.
            book = KRBookManager.getInstance().getBookById(bookID);

            if(book == null){
                loadBook();
            } else{
                updateUI();
            }
        }
    }


    private void loadBook(){
        KRBookManager.getInstance().loadBook(bookID, new KRApiHandler() {
            @Override
            public void onSuccess() {
                // The success callback carries no book, so it is looked up again by id from the
                // manager.
                book = KRBookManager.getInstance().getBookById(bookID);
                updateUI();
            }

            @Override
            public void onError(KRException ex) {
                ProgressDlg.closeprocess(KRShareCongratulationsActivity.this);
                MessageDialog.showErrorAlert(KRShareCongratulationsActivity.this, ex);
            }
        });
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        btnNext = findViewById(R.id.btnNext);
        rlPreviewContainer = findViewById(R.id.rlPreviewContainer);
        bvPreview = findViewById(R.id.bvPreview);
    }

    public void updateUI() {

        navigationHeaderView.lblTitle.setText(R.string.lbl_congratulations);
        navigationHeaderView.enableCloseButton();
        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().dismiss(navigationName, KRShareCongratulationsActivity.this);
            }
        });

        // Next dismisses this modal first, then starts the timeline for the book's klass with a
        // slide animation.
        btnNext.setOnClickListener(view -> {
            NavigationContoller.getInstance().dismiss(navigationName, this);

            Intent intent     = new Intent(this, KRKlassTimelineActivity.class);
            intent.putExtra("klass_id", this.book.getKlassID());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);

        });

        // The preview is built only in portrait or on tablets; on a landscape phone it is skipped
        // and only the progress dialog is closed.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || ScreenConfig.isTablet(this)){
            initBookPreview();
        } else {
            ProgressDlg.closeprocess(this);
        }
    }

    private void initBookPreview() {
        KRBookOptions.KRBookOptionsBuilder optionsBuilder = KRBookOptions.getBuilder().withPreviewPage(true);

        int[] size = ScreenConfig.getWindowSize(this);
        // Preview width is a fraction of the window width: 60% on phones, and on other devices 20%
        // in landscape or 40% in portrait. For example, a 1080 px wide phone gives 648, and a 2000
        // px wide landscape tablet gives 400.
        double w = size[0];
        if(!ScreenConfig.isPhone(this)){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                w = w * 0.2;
            } else{
                w = w * 0.4;
            }
        } else {
            w = w * 0.6;
        }
        optionsBuilder.withActualWidth((int) Math.round(w));

        optionsBuilder.withContainer(rlPreviewContainer);

        KRBookOptions options = optionsBuilder.build();

        bvPreview.setBook(book, options);

        ProgressDlg.closeprocess(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Unlike updateUI, this rebuilds the preview for the new window size in any orientation,
        // but only after the book has been set.
        if(book != null){
            initBookPreview();
        }
    }
}
