/*
 * Runs the steps for starting a new klassbook inside one container view. On launch or on a new
 * intent it reads the extras and then takes one of three paths: it shows the generating screen for
 * a given book ID, asks the server to generate a book for a known klass, or chooses the klass
 * itself. With no klasses it shows an alert that closes the screen, with exactly one it generates
 * at once, and with several it shows a klass picker. Each step is a fragment swapped into the same
 * container and pushed on the back stack.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.KRSelectKlassActivity;
import co.velvovex.klassroom.fragment.klassbook.create.KRGeneratingBookFragment;
import co.velvovex.klassroom.fragment.klassbook.create.KRSelectBookCoverFragment;
import co.velvovex.klassroom.fragment.klassbook.create.KRSelectBookTypeFragment;
import co.velvovex.klassroom.fragment.klassbook.create.KRSelectKlassFragment;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

public class KRCreateNewBookActivity extends BaseActivity {
    /**
     * Last klass seen while counting the client's klasses; the cover and type screens call its
     * getId, so it must be set before either opens.
     */
    private KRKlass klass = null;
    /**
     * Page extra from the intent, forwarded to the klass picker and the generating fragment.
     */
    private String page = null;
    /**
     * Force extra, false when absent; passed to the generate request and to the klass picker.
     */
    private boolean force=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsModalWindow = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_chat);

        initVariable();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so initVariable reads the new extras rather than those the
        // activity first started with.
        this.setIntent(intent);
        initVariable();
    }


    private void initVariable() {
        force=getIntent().getBooleanExtra("force",false);
        if(getIntent()!=null){
            page = getIntent().getStringExtra("page");
        }
        // A book ID wins: the book already exists, so the generating screen opens with no server
        // call. A klass ID is used only when the client's klass map holds it, otherwise the choice
        // falls back to counting klasses.
        if(getIntent()!=null&&getIntent().hasExtra("bookID")){
            openGeneratingPage(getIntent().getStringExtra("bookID"));
        }else if(getIntent()!=null&&getIntent().hasExtra("klassID")&&
                (getIntent().getStringExtra("klassID")!=null)&&KRClient.getInstance().getKlasses().get(getIntent().getStringExtra("klassID"))!=null){
            createBook(getIntent().getStringExtra("klassID"));
        }else {
            // Keeps the last klass iterated; with one entry ctr ends at 1 and klass is that entry,
            // so it can be generated directly.
            int ctr = 0;
            for (KRKlass kj : KRClient.getInstance().getKlasses().values()) {
                klass = kj;
                ctr++;
            }

            if (ctr == 0) {
                // Closes any open progress dialog first; confirming the alert finishes the
                // activity because there is no klass to build a book for.
                ProgressDlg.closeprocess(this);

                MessageDialog.showAlertMsg(KRCreateNewBookActivity.this, getString(R.string.app_name),
                        getString(R.string.str_dialog_content_class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            } else if (ctr == 1) {
                createBook(klass.getId());
            } else {
                // A klassID extra reaching this branch was not found in the klass map, so the user
                // is told before picking another klass.
                if(getIntent().getStringExtra("klassID")!=null){
                    MessageDialog.showAlertMsg(this, getString(R.string.app_name), getString(R.string.str_dialog_dont_exists_class));
                }
                openKlassSelect();
            }
        }
    }

    public void openCoverSelect() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.lay_createchat_container, KRSelectBookCoverFragment.newInstance(klass.getId(), navigationName));
        // Named back stack entries let Back return to the previous step.
        fragmentTransaction.addToBackStack("select_cover");
        fragmentTransaction.commit();
    }

    public void openKlassSelect() {
        ProgressDlg.closeprocess(this);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.lay_createchat_container, KRSelectKlassFragment.newInstance(navigationName, KRSelectKlassActivity.SelectKlassType.klassbook_create_process,page,force));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void openTypeSelect() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.lay_createchat_container, KRSelectBookTypeFragment.newInstance(klass.getId(), navigationName));
        fragmentTransaction.addToBackStack("select_type");
        fragmentTransaction.commit();
    }

    private void createBook(String krKlassID) {
        // The dialog stays up until the server replies; both callbacks close it.
        ProgressDlg.showProcess(this, getString(R.string.str_kb_book_preparing));
        KRBook.generateKlassbook(krKlassID, this.force,new KRApiHandler<KRBook>() {
            @Override
            public void onSuccess(KRBook obj) {
                // The new book's ID opens the generating screen, which closes the dialog itself
                // before the explicit close below.
                openGeneratingPage(obj.getBookID());
                ProgressDlg.closeprocess(KRCreateNewBookActivity.this);
            }

            @Override
            public void onError(KRException krException) {
                ProgressDlg.closeprocess(KRCreateNewBookActivity.this);
                MessageDialog.showErrorAlert(KRCreateNewBookActivity.this, krException);
            }
        });
    }

    private void openGeneratingPage(String bookID) {
        ProgressDlg.closeprocess(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Slide animations apply both when this screen is pushed and when it is popped.
        fragmentTransaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_left_leave, R.anim.slide_left_enter, R.anim.slide_right_leave);
        fragmentTransaction.replace(R.id.lay_createchat_container, KRGeneratingBookFragment.newInstance(bookID, navigationName,page));
        fragmentTransaction.addToBackStack("generating_book");
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
