/*
 * Opens a single block of HTML in a rich editor for Klassbook text editing and returns the result
 * through a KRBookManager event instead of an activity result. Done sends
 * element_new_text_from_activity with an "html" entry holding the editor's Klassbook HTML. Back
 * sends the same event with a "close" entry. Either way the screen is then dismissed. The editor
 * is filled only when the intent carries "htmlToShow".
 */
package co.velvovex.klassroom.activity.klassbook;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.KRRichToolbarButtonType;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.attachment.post.KRPostMessageAttachmentView;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRRichTextToolbar;

import java.util.ArrayList;
import java.util.HashMap;

import richeditor.RichEditor;

public class KRBookEditTextActivity extends BaseActivity {

    private RichEditor txtMessage;

    private KRPostMessageAttachmentView postMessageAttachmentView;
    private KRRichTextToolbar editorToolbar;
    private String htmlToShow;
    private float fontSize;
    /**
     * CSS-style text read from the "newStyle" extra and given to the editor before the HTML is
     * loaded.
     */
    private String newStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_edit_text);

        initUI();
        initVariables();
    }

    private void initVariables() {
        if (getIntent() != null) {
            // Without "htmlToShow", updateUI never runs, so the editor stays empty and Done stays
            // in its initial state.
            if (getIntent().hasExtra("htmlToShow")) {
                htmlToShow = getIntent().getStringExtra("htmlToShow");
                // Defaults to 14 when the "fontSize" extra is absent.
                fontSize = getIntent().getFloatExtra("fontSize", 14);
                newStyle = getIntent().getStringExtra("newStyle");
                _initEditAfter();
            }
        }
    }

    private void _initEditAfter() {
        updateUI();
    }

    private void initUI() {
        txtMessage = findViewById(R.id.createPost_txtMessage);
        navigationHeaderView = findViewById(R.id.navigationHeaderView);

        postMessageAttachmentView = findViewById(R.id.createPost_postMessageAttachmentView);
        editorToolbar = postMessageAttachmentView.editorToolbar;

        //NavigationHeaderView

        navigationHeaderView.lblTitle.setText(R.string.str_title_edit_text);

        // Rich formatting permission is off, and a null handler is passed, so no upgrade alert is
        // given.
        editorToolbar.setPermissionAllowed(false, null);

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRBookEditTextActivity.this.onBack();
            }
        });
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                sendPost();
            }
        });

        postMessageAttachmentView.setRichTextVisible(true);
        navigationHeaderView.setActionText(R.string.str_btn_done);


        //RichTextBox
        editorToolbar.setIsExpandable(false);
        // Code blocks, ordered and unordered lists, alignment and links are removed from the
        // toolbar for this editor.
        ArrayList<KRRichToolbarButtonType> list = new ArrayList<>();
        list.add(KRRichToolbarButtonType.CODEBLOCK);
        list.add(KRRichToolbarButtonType.ORLIST);
        list.add(KRRichToolbarButtonType.UNLIST);
        list.add(KRRichToolbarButtonType.ALIGN);
        list.add(KRRichToolbarButtonType.LINK);

        editorToolbar.setButtonsToRemove(list);
        editorToolbar.setTextArea(txtMessage);
        editorToolbar.setEditTextHint(R.string.str_hint_type);
        // The toolbar is hidden but still linked to the text area, because setHtml, getText and
        // the text watcher all go through it.
        editorToolbar.setVisibility(View.GONE);
        editorToolbar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkValid();
            }
        });
    }

    public void updateUI() {
        ProgressDlg.closeprocess(this);
        postMessageAttachmentView.hideButtons();
        navigationHeaderView.lblTitle.setText(R.string.str_title_edit_text);
        navigationHeaderView.enableCloseButton();
        // Always uses size 14 here, whatever fontSize holds.
        txtMessage.setFontSize(14);
        txtMessage.setEditorNewStyle(newStyle);
        // The style is applied before the HTML is loaded into the editor.
        editorToolbar.setHtml(htmlToShow);

        checkValid();
    }

    private void onBack() {
        // The keyboard is hidden before the event is sent and the screen is dismissed.
        KeyboardUtil.hideKeyboard(this);
        HashMap<String, Object> data = new HashMap<>();
        // The "close" entry tells listeners of this event that the user left without confirming
        // new text.
        data.put("close", true);
        KRBookManager.getInstance().triggerEvent(KRBookEvent.element_new_text_from_activity, data);

        NavigationContoller.getInstance().dismiss(navigationName, KRBookEditTextActivity.this);
    }

    private void checkValid() {
        // Done is enabled only when the text has at least one non-whitespace character.
        if (editorToolbar.getText().trim().isEmpty()) {
            navigationHeaderView.setActionButtonEnabled(false);
        } else {
            navigationHeaderView.setActionButtonEnabled(true);
        }
    }

    private void sendPost() {
        KeyboardUtil.hideKeyboard(this);
        HashMap<String, Object> data = new HashMap<>();
        // The HTML is read from the editor's Klassbook-specific export rather than from the
        // toolbar text, so formatting is kept.
        data.put("html", txtMessage.getHtmlForKlassbook());
        KRBookManager.getInstance().triggerEvent(KRBookEvent.element_new_text_from_activity, data);

        NavigationContoller.getInstance().dismiss(navigationName, KRBookEditTextActivity.this);
    }
}
