/*
 * Lets the user preview and send a post that shares a Klassbook book to a klass, or edit an
 * existing post of that kind. The "postID" intent extra chooses the mode. In edit mode the klass
 * is resolved first and the post is read from it. In create mode the book is resolved from the
 * manager cache or loaded, and the sale details from the extras fill a prefilled HTML message.
 * Both paths end in updateUI, which fills the editor and loads the book cover as an attachment
 * thumbnail on a background thread. Send runs sendPost, then a confirmation dialog, then an
 * optional shareKlass call for new posts, and finally __sendPost, which uploads the post and
 * navigates away.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRPostType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPostKlassbook;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.attachment.post.KRPostMessageAttachmentView;
import co.velvovex.klassroom.views.avatar.KRAvatarView;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.edit_text.KRRichTextToolbar;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import richeditor.RichEditor;

public class KRBookCreatePostActivity extends BaseActivity {


    private KRPost post;
    /**
     * Non-null only in edit mode; onBack, updateUI, __sendPost and the dialog in _sendPost all
     * branch on it.
     */
    private KRPost editPost;

    /**
     * Create-mode state read from the intent; these values feed shareKlass and the generated HTML
     * text.
     */
    private String bookID;
    private KRBook book;
    private KRKlass klass;

    private RichEditor txtMessage;

    private KRTextView txtUserName;
    private KRAvatarView imgUser;

    private KRPostMessageAttachmentView postMessageAttachmentView;
    /**
     * Filled by the background cover-loading runnable in updateUI and then copied into the
     * attachment view's own lists.
     */
    ArrayList<Object> attachments = new ArrayList<>();
    ArrayList<Object> thumbAttachments = new ArrayList<>();
    private KRRichTextToolbar editorToolbar;
    /**
     * Filled from the "productType" extra; used as the key for the product's currency symbol, as
     * the text before the format suffix, and in shareKlass.
     */
    private String productID;
    private double price;
    private boolean isCash;
    private boolean isCheck;
    private String checkLabel;
    /**
     * Defaults to the current time when the intent has no "date" extra.
     */
    private Date date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_create_post);

        initUI();
        initVariables();
    }

    private void initVariables() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("postID")) {
                final String strKlassID = getIntent().getStringExtra("klassID");
                // Assigns and tests in one step: if the klass is not in the client cache, all
                // klasses are fetched and the lookup is retried in the callback.
                if ((klass = KRClient.getInstance().getKlasses().get(strKlassID)) == null) {
                    KRClient.getInstance().getKlasses(new KRApiHandler() {
                        @Override
                        public void onSuccess() {
                            klass = KRClient.getInstance().getKlasses().get(strKlassID);
                            _initEditAfter();
                        }
                    });
                } else {
                    _initEditAfter();
                }
            } else {
                bookID = getIntent().getStringExtra("bookID");
                productID = getIntent().getStringExtra("productType");
                checkLabel = getIntent().getStringExtra("checkLabel");
                // The price arrives as a string extra and is parsed here, so it must be a numeric
                // string.
                price = Double.parseDouble(getIntent().getStringExtra("price"));
                date = new Date(getIntent().getLongExtra("date", new Date().getTime()));
                isCheck = getIntent().getBooleanExtra("isCheck", false);
                isCash = getIntent().getBooleanExtra("isCash", false);

                // Uses the cached book when there is one; otherwise loadBook fetches it and calls
                // updateUI itself.
                if ((book = KRBookManager.getInstance().getBookById(bookID)) == null) {
                    loadBook();
                } else {
                    updateUI();
                }
            }
        }
    }

    private void _initEditAfter() {
        // Requires klass to be resolved, which is why both branches above call this only after the
        // klass lookup.
        editPost = klass.getPosts().get(getIntent().getStringExtra("postID"));
        updateUI();
    }

    private void loadBook() {
        KRBookManager.getInstance().loadBook(bookID, new KRApiHandler() {
            @Override
            public void onSuccess() {
                book = KRBookManager.getInstance().getBookById(bookID);
                updateUI();
            }

            @Override
            public void onError(KRException error) {
                // On failure the progress dialog is closed and the error is shown, and updateUI is
                // not called.
                ProgressDlg.closeprocess(KRBookCreatePostActivity.this);
                MessageDialog.showErrorAlert(KRBookCreatePostActivity.this, error);
            }
        });
    }


    private void initUI() {
        txtMessage = findViewById(R.id.createPost_txtMessage);
        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        imgUser = findViewById(R.id.imgUser);
        txtUserName = findViewById(R.id.txtUserName);

        postMessageAttachmentView = findViewById(R.id.createPost_postMessageAttachmentView);
        editorToolbar = postMessageAttachmentView.editorToolbar;

        //NavigationHeaderView

        navigationHeaderView.lblTitle.setText(R.string.str_title_preview_post);
        navigationHeaderView.setSubTitle(getString(R.string.str_title_modify_post_necessary), false);

        // Rich formatting is turned off; tapping it shows the upgrade alert for the book's klass,
        // or for the edit-mode klass when no book is loaded.
        editorToolbar.setPermissionAllowed(false, (view) -> AppUtil.showUpgradeAlert(book != null ? book.getKlass() : klass, KRBookCreatePostActivity.this, "richEditText", navigationName));

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                KRBookCreatePostActivity.this.onBack();
            }
        });
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
                sendPost();
            }
        });

        postMessageAttachmentView.setRichTextVisible(true);
        navigationHeaderView.setActionText(R.string.str_btn_send);


        //RichTextBox
        editorToolbar.setIsExpandable(false);
        editorToolbar.setTextArea(txtMessage);
        editorToolbar.setEditTextHint(R.string.str_hint_type);
        // Only afterTextChanged matters: every edit re-checks whether Send may be enabled.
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
        // Runs at the end of both loading paths, so it closes any progress dialog that is still
        // open.
        ProgressDlg.closeprocess(this);
        postMessageAttachmentView.hideButtons();
        if (editPost != null) {
            navigationHeaderView.lblTitle.setText(R.string.str_title_edit_post);
            navigationHeaderView.enableCloseButton();
            if (editPost.getUser() != null) {
                imgUser.initWithImage(editPost.getUser().getThumbImageUrl(), editPost.getUser().getFirstName());
                txtUserName.setText(editPost.getUser().getFullname());
            }

            // Edit Text
            if (editPost.getFormattedText() != null) {
                // Editing restores the rich-text delta when the post has one and otherwise falls
                // back to the plain text.
                editorToolbar.setDelta(editPost.getFormattedText().toString());
            } else {
                editorToolbar.setDelta(editPost.getText());
            }

            // Glide's blocking get() waits for the cover bitmap, so the work runs on a new thread.
            // The image is scaled to fit within 320x320. If loading fails, a generic file icon is
            // used as the thumbnail instead.
            Runnable runnable = () -> {
                if (editPost.getKlassbook() != null) {

                    try {
                        thumbAttachments.add(Glide.with(KRBookCreatePostActivity.this)
                                .asBitmap()
                                .load(editPost.getKlassbook().getCoverUrl())
                                .fitCenter().into(320, 320).get());
                    } catch (ExecutionException | InterruptedException e) {
                        thumbAttachments.add(BitmapFactory.decodeResource(KRBookCreatePostActivity.this.getResources(), R.drawable.icon_attach_file));
                    }

                    postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.document;
                    attachments.add(editPost.getKlassbook());
                    postMessageAttachmentView.attachments.addAll(attachments);
                    postMessageAttachmentView.thumbAttachments.addAll(thumbAttachments);
                    // postOnAnimation moves the reload back onto the view's UI thread after the
                    // attachment lists are filled off-thread.
                    postMessageAttachmentView.postOnAnimation(() -> postMessageAttachmentView.reloadAttachment());
                }
            };
            new Thread(runnable).start();
        } else {
            /* Create Post */
            if (book.getUser() != null) {
                imgUser.initWithImage(book.getUser().getThumbImageUrl(), book.getUser().getFirstName());
                txtUserName.setText(book.getUser().getFullname());
            }

            //Load Attachment
            Runnable runnable = () -> {
                if (book != null) {

                    try {
                        thumbAttachments.add(Glide.with(KRBookCreatePostActivity.this)
                                .asBitmap()
                                .load(book.getCoverUrl())
                                .fitCenter().into(320, 320).get());
                    } catch (ExecutionException | InterruptedException e) {
                        thumbAttachments.add(BitmapFactory.decodeResource(KRBookCreatePostActivity.this.getResources(), R.drawable.icon_attach_file));
                    }

                    postMessageAttachmentView.selectedType = KRPostMessageAttachmentView.Type.document;
                    attachments.add(book);
                    postMessageAttachmentView.attachments.addAll(attachments);
                    postMessageAttachmentView.thumbAttachments.addAll(thumbAttachments);
                    postMessageAttachmentView.postOnAnimation(() -> postMessageAttachmentView.reloadAttachment());
                }
            };
            new Thread(runnable).start();
            // Create mode prefills the editor with the generated sale summary from getHtml.
            editorToolbar.setHtml(getHtml());
        }

        // Sets the initial Send state, because setting text programmatically may not go through
        // the watcher.
        checkValid();
    }

    private void onBack() {
        // New posts are popped from the navigation stack, while edits are dismissed.
        if (editPost == null) {
            NavigationContoller.getInstance().pop(navigationName, KRBookCreatePostActivity.this);
        } else {
            NavigationContoller.getInstance().dismiss(navigationName, KRBookCreatePostActivity.this);
        }
    }

    private void checkValid() {
        // Whitespace-only text counts as empty, so the text must contain visible characters to be
        // sent.
        if (editorToolbar.getText().trim().isEmpty()) {
            navigationHeaderView.setActionButtonEnabled(false);
        } else {
            navigationHeaderView.setActionButtonEnabled(true);
        }
    }

    private void sendPost() {
        KRPost post = new KRPost();
        // The klass ID comes from the resolved klass, or from the book when no klass is set. In
        // edit mode the existing post object replaces this new one right after, so the ID applies
        // only to new posts.
        post.setKlassID(klass == null ? book.getKlassID() : klass.getId());
        if (editPost != null) {
            post = editPost;
        } else {
            post.setKlassbook(new KRPostKlassbook(book.getId(), book.getCoverUrl()));
        }

        try {
            // The editor delta must parse as a JSON object. If it fails, the error is shown and
            // nothing is sent.
            post.setFormattedText(new JSONObject(editorToolbar.getDelta()));
        } catch (JSONException e) {
            ProgressDlg.closeprocess(KRBookCreatePostActivity.this);
            navigationHeaderView.setActionButtonEnabled(true);
            MessageDialog.showErrorAlert(KRBookCreatePostActivity.this, new KRException(e));
            e.printStackTrace();
            return;
        }

        post.setText(editorToolbar.getText());

        // Every post sent from this screen is marked as requiring a reply.
        post.setRequireReply(true);

        _sendPost(post);
    }

    private void _sendPost(final KRPost post) {
        // When editing, the dialog asks whether to remind recipients. Yes sends with remind set
        // and No sends without it, so either answer sends the update.
        if (editPost != null) {
            MessageDialog.showAlertMsg(this, getString(R.string.app_name),
                    getString(R.string.remind_update_post),
                    R.string.str_label_yes,
                    R.string.str_label_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            __sendPost(post, true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            __sendPost(post, false);
                        }
                    }
            );
        } else {
            ArrayList<DialogButton> listBtn = new ArrayList<>();
            // For a new post, Yes first shares the book with the klass and then sends without a
            // reminder; No only closes the progress dialog and sends nothing.
            listBtn.add(new DialogButton(getText(R.string.str_label_yes), false, v -> {
                shareBook(post, false);
            }));
            listBtn.add(new DialogButton(getText(R.string.str_label_no), true, v -> {
                ProgressDlg.closeprocess(KRBookCreatePostActivity.this);
            }));
            new CustomAlertDialog.Builder(this).setTitle(R.string.app_name).setDescription(R.string.str_kb_share_want_to_share).setButtonsVertical(listBtn).setCancelable(true).show();
        }
    }

    private void shareBook(KRPost post, boolean remind) {
        ProgressDlg.showProcess(KRBookCreatePostActivity.this, "");
        // The post is sent only after the share call succeeds. On error, Send is enabled again so
        // the user can retry.
        book.shareKlass(productID, date, new KRApiHandler() {
            @Override
            public void onSuccess() {
                __sendPost(post, remind);
            }

            @Override
            public void onError(KRException error) {
                ProgressDlg.closeprocess(KRBookCreatePostActivity.this);
                navigationHeaderView.setActionButtonEnabled(true);
                MessageDialog.showErrorAlert(KRBookCreatePostActivity.this, error);
            }
        });
    }

    private void __sendPost(KRPost post, boolean remind) {

        ProgressDlg.showProcess(KRBookCreatePostActivity.this, "");

        // A reminder is sent as a message-type remind. Without one the remind type is cleared,
        // which also resets any value an edited post already had.
        if (remind) {
            post.setRemindType(KRPostType.message);
        } else {
            post.setRemindType(null);
        }

        // Send stays disabled while the upload runs and is enabled again only on error.
        navigationHeaderView.setActionButtonEnabled(false);
        post.send(null, new KRApiHandler() {

            @Override
            public void onSuccess() {
                // After a new post the progress dialog stays open while the congratulations screen
                // opens; after an edit it is closed before going back.
                if (editPost == null) {
                    openCongratulationScreen();
                } else {
                    ProgressDlg.closeprocess(KRBookCreatePostActivity.this);
                    onBack();
                }
            }

            @Override
            public void onError(KRException error) {
                ProgressDlg.closeprocess(KRBookCreatePostActivity.this);
                navigationHeaderView.setActionButtonEnabled(true);
                MessageDialog.showErrorAlert(KRBookCreatePostActivity.this, error);
            }

            @Override
            public void onProgress(final long bytesWritten, final long totalSize) {
                // Progress callbacks may arrive off the UI thread, so the dialog update is posted
                // to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (ProgressDlg.pd != null) {
                            // Multiplying by 1.0d avoids integer division. For example, 300 of
                            // 1200 bytes gives 0.25 * 100 = 25 percent.
                            final int percent = (int) ((bytesWritten * 1.0d / totalSize) * 100);
                            ProgressDlg.pd.setProgress(0);
                            ProgressDlg.pd.setProgress(percent);
                        }
                    }
                });
            }
        });
    }

    private void openCongratulationScreen() {
        Intent intent = new Intent(KRBookCreatePostActivity.this, KRShareCongratulationsActivity.class);
        // Passes the book ID and this flow's navigation name so the next screen can continue in
        // the same navigation stack.
        intent.putExtra("bookID", book.getBookID());
        intent.putExtra("navigation", navigationName);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
    }

    private String getHtml() {
        // Fills the four format arguments of the resource in the order format, price, payment
        // method, date. Newlines are then turned into HTML breaks for the rich editor.
        return getString(R.string.str_kb_share_post_text_html, getFormatString(), getPriceString(), getPaymentMethodString(), getDateString()).replace("\n", "<br>");
    }

    private String getDateString() {
        if (date != null) {
            return DateUtil.convertDateToShortPrettyStringWithDay(date);
        } else {
            // A missing date is shown as "-".
            return "-";
        }
    }

    private String getPriceString() {
        DecimalFormat df = new DecimalFormat();
        // The currency symbol is a suffix for both positive and negative numbers. With the default
        // pattern in an English locale, a price of 1234.5 and symbol S give "1,234.5S".
        String symbol = KRClient.getInstance().getProductObjects().get(productID).getSymbol();
        df.setPositiveSuffix(symbol);
        df.setNegativeSuffix(symbol);
        return df.format(price);
    }

    private String getFormatString() {
        // Splits on a literal dot and uses the second part in upper case. For example, "abc.def"
        // gives "DEF" and "a.b.c" gives "B"; an ID with no dot gives "-".
        String[] pt = productID.split("\\.");
        if (pt.length > 1) {
            return pt[1].toUpperCase();
        } else {
            return "-";
        }
    }

    private String nl2br(String string, boolean isXhtml) {
        String breakTag = (isXhtml) ? "<br />" : "<br>";
        return (string + "").replace("/([^>\r\n]?)(\r\n|\n\r|\r|\n)/g",
                "$1" + breakTag + "$2");
    }

    private String getPaymentMethodString() {
        String method = getString(R.string.str_kb_share_payment_by_check_cash, checkLabel);
        String check = getString(R.string.str_kb_share_payment_by_check, checkLabel);
        String cash = getString(R.string.str_kb_share_payment_by_cash);

        // When both are set, the combined check-and-cash text is used. Check alone also needs a
        // non-empty label; otherwise the cash flag is tested next, and "-" is used when neither
        // applies.
        if (isCheck && isCash) {
            return method;
        } else if (isCheck && !checkLabel.isEmpty()) {
            return check;
        } else if (isCash) {
            return cash;
        } else {
            return "-";
        }
    }
}
