/*
 * Displays a PDF from one of two sources: a local Uri passed as "pdfUri", or else a file
 * downloaded from "pdfUrl" into the app's download folder under "pdfFileName". initVariable reads
 * the extras and closes the screen when neither is present. initUI then binds the views, and
 * updateUI shows a progress dialog and picks the source. The download runs in a background
 * AsyncTask whose results are posted back to the UI thread. Both display paths set up the same
 * PDFView builder with this activity as the page change, load and page error listener.
 */
package co.velvovex.klassroom.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.List;

public class PdfViewActivity extends BaseActivity implements
        OnPageChangeListener,
        OnLoadCompleteListener,
        OnPageErrorListener {

    private static final String TAG = PdfViewActivity.class.getSimpleName();

    private PDFView pdfView;
    private Integer pageNumber = 0;
    private Uri pdfUri = null;
    private String pdfUrl;
    private String pdfFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        initVariable();
    }

    private void initVariable() {

        Intent intent = getIntent();

        // With neither extra there is nothing to show, and returning here also skips initUI, so no
        // views are bound.
        if (intent == null || (!intent.hasExtra("pdfUri") && !intent.hasExtra("pdfUrl"))) {
            finish();
            return;
        }

        if(intent.hasExtra("pdfUri")) {
            pdfUri = Uri.parse(intent.getStringExtra("pdfUri"));
        }

        if(intent.hasExtra("pdfUrl")) {
            pdfUrl = intent.getStringExtra("pdfUrl");
        }

        pdfFileName = intent.getStringExtra("pdfFileName");

        initUI();
        updateUI();
    }

    private void initUI() {
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        pdfView = findViewById(R.id.pdfView);
    }

    private void updateUI() {

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, PdfViewActivity.this);
                finish();
            }
        });

        ProgressDlg.showProcess(this, "");

        // A local Uri wins when both extras are given. The progress dialog opened just above is
        // closed by whichever display or download path runs.
        if (pdfUri != null) {
            displayFromUri(pdfUri);
        } else if (pdfUrl != null) {
            downloadPdfFromInternet(pdfUrl, pdfFileName);
        }
    }

    private void displayFromUri(Uri pdfUri) {
        // A Uri needs no download, so the progress dialog opened in updateUI closes before loading
        // starts.
        ProgressDlg.closeprocess(this);
        pdfView.fromUri(pdfUri)
                .defaultPage(0)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(20) // in dp
                .pageSnap(true)
                .onPageError(this)
                .load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // page is zero-based, so the subtitle adds one: the first page of a 12-page document shows
        // "1 / 12".
        pageNumber = page;
        navigationHeaderView.lblTitle.setText(pdfFileName);
        navigationHeaderView.setSubTitle(String.format("%s / %s", page + 1, pageCount), false);
    }

    @Override
    public void loadComplete(int nbPages) {
        pdfView.getDocumentMeta();
        List<PdfDocument.Bookmark> tableOfContents = pdfView.getTableOfContents();
        printBookmarksTree(tableOfContents, "-");
    }

    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {
            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // Page rendering errors are wrapped in a KRException and shown as an error alert, and the
        // viewer stays open.
        MessageDialog.showErrorAlert(PdfViewActivity.this, new KRException(t));
    }

    private void downloadPdfFromInternet(String url, String fileName) {

        // async download
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread: it creates the folder if needed and saves the file
                // there, and every UI change is posted back with runOnUiThread.
                File fileFolder = new File(Constants.getDownloadDir(PdfViewActivity.this));
                fileFolder.mkdirs();

                try {
                    File pdfFile = new File(fileFolder + "/" + fileName);

                    // Rejects a name whose canonical path falls outside the download folder, such
                    // as "../x.pdf". Such a name gets the same error alert as a failed download.
                    if (!pdfFile.getCanonicalPath().startsWith(fileFolder.getCanonicalPath() + File.separator)) {
                        throw new Exception(getString(R.string.str_err_something_wrong));
                    }

                    // saveFileFromUrl reports success as a boolean. A false result is turned into
                    // an exception so both kinds of failure share the catch block below.
                    if(AppUtil.saveFileFromUrl(url, pdfFile)) {
                        runOnUiThread(() -> {
                            displayFromFile(pdfFile);
                        });
                    }
                    else {
                        throw new Exception(getString(R.string.str_err_something_wrong));
                    }

                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The alert shows the exception's message, and tapping its button
                            // closes the activity because there is no document to display.
                            MessageDialog.showAlertMsg(PdfViewActivity.this,
                                    getString(R.string.app_name),
                                    ex.getLocalizedMessage(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                    });
                }

                // Posted after either outcome so the progress dialog is also closed on failure; on
                // success, displayFromFile closes it as well.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDlg.closeprocess(PdfViewActivity.this);
                    }
                });

                return null;
            }
        }.execute();
    }

    /**
     * Same viewer setup as displayFromUri but reading the saved file, with 20 dp spacing and page
     * snapping between pages.
     */
    private void displayFromFile(File pdfFile) {
        ProgressDlg.closeprocess(this);

        pdfView.fromFile(pdfFile)
                .defaultPage(0)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(20) // in dp
                .pageSnap(true)
                .onPageError(this)
                .load();
    }
}
