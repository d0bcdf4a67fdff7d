/*
 * Lets the user create a subject for a class, or edit an existing one, by setting its name and a
 * color picked from a grid, then saves it through the class. Startup first resolves the class from
 * the KRClient cache or fetches it, and only then binds the views and fills the form. The name
 * field drives whether Save is enabled, and the color adapter's callback updates newColor, which
 * saveSubject reads.
 */
package co.velvovex.klassroom.activity.klasswork;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.adapter.KRColorAdapter;
import co.velvovex.klassroom.item_decorator.KRHorizontalSpaceItemDecorator;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassSubject;
import co.velvovex.klassroom.util.ColorUtil;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText;

public class KRCreateKlassSubjectActivity extends BaseActivity {
    private  ConstraintLayout  clSubjectEdit;
    private  KRFloatLabeledEditText edtSubject;
    private  RecyclerView recyclerView;
    private KRColorAdapter colorAdapter;

    private KRKlass klass;
    /**
     * Comes from the subjectID extra, and null means create mode. A non-null ID that is not in the
     * class's subject map falls back to a blank form and a new subject.
     */
    private String subjectID;


    /**
     * Color picked so far, as an ARGB int. initEditView sets it to the subject's color or the
     * picker default, and each selection replaces it; deselection leaves it unchanged.
     */
    private int newColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_klass_subject);
        initVariables();

    }

    private void initVariables() {
        String strKlassID = getIntent().getStringExtra("klassID");
        this.subjectID = getIntent().getStringExtra("subjectID");

        this.klass = KRClient.getInstance().getKlasses().get(strKlassID);
        if (this.klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    // initUI runs only from here, so the header and form views are bound only
                    // after the class has been resolved.
                    _initAfter();
                }
            });
        } else {
            _initAfter();
        }
    }


    public void _initAfter(){
        initUI();
        updateUI();
    }

    private void initUI(){
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        clSubjectEdit = findViewById(R.id.clSubjectEdit);
        edtSubject = findViewById(R.id.edtSubject);
        recyclerView = findViewById(R.id.recyclerView);
    }
    private void updateUI() {
        if(subjectID!=null){
            navigationHeaderView.lblTitle.setText(getString(R.string.edit_subject));
        }else{
            navigationHeaderView.lblTitle.setText(R.string.create_subject);
        }

         navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                finish();
                overridePendingTransition(R.anim.noanim, R.anim.slide_right_leave);
            }
        });

        // Stays disabled until check() sees a non-empty name. In edit mode the name is set before
        // the watcher is attached, so initEditView runs check() once after attaching it.
        navigationHeaderView.setActionButtonEnabled(false);
        navigationHeaderView.setActionListener(() -> saveSubject());
        navigationHeaderView.setActionText(R.string.str_btn_save);

    if(subjectID!=null &&this.klass.getSubjects().containsKey(subjectID)){
        initEditView(this.klass.getSubjects().get(subjectID));
    }else{
        initEditView(null);
    }

    }


    /**
     * Edits the cached subject in place when its ID is known, otherwise builds a new
     * KRKlassSubject. On success the screen is popped; on error an alert is shown and the form
     * stays open for another try.
     */
    private void saveSubject(){
        KRKlassSubject subject = new KRKlassSubject();
        if(subjectID!=null &&this.klass.getSubjects().containsKey(subjectID)) {
             subject = this.klass.getSubjects().get(subjectID);
        }

        subject.setName(edtSubject.getText());

        // A color of -1 is not written, which leaves the subject's stored color as it was.
        if(newColor!=-1){
            subject.setColor(ColorUtil.toHexColorString(newColor));
        }


        ProgressDlg.showProcess(this,null);
        this.klass.saveSubject(subject, new KRApiHandler<KRKlassSubject>(){
            @Override
            public void onSuccess(KRKlassSubject subject) {
                super.onSuccess();
                ProgressDlg.closeprocess(KRCreateKlassSubjectActivity.this);
                NavigationContoller.getInstance().pop(navigationName,KRCreateKlassSubjectActivity.this);

            }
            @Override
            public void onError(KRException error) {
                ProgressDlg.closeprocess(KRCreateKlassSubjectActivity.this);
                MessageDialog.showErrorAlert(KRCreateKlassSubjectActivity.this, error);
            }
        });

    }

    public void initEditView(KRKlassSubject theSubject) {

        int[] defaultColors = getResources().getIntArray(R.array.colors);

        if(theSubject!=null){
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for anything else, so the stored color string must be in
            // one of those forms.
            newColor = Color.parseColor(theSubject.getColor());
            colorAdapter = new KRColorAdapter(defaultColors, newColor);
            edtSubject.setText(theSubject.getName());
        }else{
            newColor = getResources().getColor(R.color.pickerDefaultColor);
            colorAdapter = new KRColorAdapter(defaultColors, getResources().getColor(R.color.pickerDefaultColor));
        }



        // Three rows scroll horizontally, so the colors fill columns of three and
        // defaultColors.length / 3 below is the column count.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.HORIZONTAL, false));

        colorAdapter.setOnColorSelectListener(new KRColorAdapter.OnColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                newColor = color;
            }

            @Override
            public void onColorDeselected() {

            }
        });
        recyclerView.setAdapter(colorAdapter);

        float gridItemSize = MetricsHelper.dpToPx(KRColorAdapter.ITEM_WIDTH_PX);
       float matchRow = ScreenConfig.getWindowSize(this)[0] / gridItemSize;
        int rowSlots = (int) (matchRow + 0.5);
        // Compares the column count with how many columns fit across. With a 1080 px window and
        // 200 px items, matchRow is 5.4 and rowSlots rounds to 5; with more than 5 columns, shift
        // is (int)(200 * (5 - 5.4 - 0.5) / 5) = -36, so the decorator is built with 36.
        if (defaultColors.length / 3 > rowSlots) {
            int shift = (int) (gridItemSize * (rowSlots - matchRow - 0.5f) / (float) rowSlots);
            recyclerView.addItemDecoration(new KRHorizontalSpaceItemDecorator(-shift, true));
        }

        TextWatcher subjectNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                check();
            }
        };
        // The watcher re-runs check() after every edit, so Save is enabled only while the name is
        // non-empty.
        edtSubject.addTextChangedListener(subjectNameWatcher);
        check();



        // The keyboard's action key becomes Done, and pressing it only hides the keyboard,
        // returning true to consume the event; saving stays with the header button. Other actions
        // return false so they keep their default handling.
        edtSubject.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        edtSubject.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtil.hideKeyboardImplicit(KRCreateKlassSubjectActivity.this);
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * A name made only of spaces counts as valid, since the text is not trimmed before the
     * emptiness test.
     */
    private void check(){
        boolean isValid =  !edtSubject.getText().isEmpty() ;
        if(isValid){
            navigationHeaderView.setActionButtonEnabled(true);
        }else{
            navigationHeaderView.setActionButtonEnabled(false);
        }
    }
}
