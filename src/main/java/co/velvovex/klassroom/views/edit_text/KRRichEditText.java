/*
 * Combines an HTML rich editor, a formatting toolbar, a color palette grid and a post button into
 * one comment input. Formatting buttons send a command to the editor and flip a local flag. The
 * editor's decoration callback then rebuilds every flag from the style names it reports, and
 * updateButtonsState repaints the toolbar, the palette and the adapter selection from those flags
 * and textColor. Each editor text change passes through an internal TextWatcher to an optional
 * external watcher and then into setSendButtonActive. Edit mode, entered through setIsEditMode,
 * changes the post icons and makes a post click publish a comment_update event instead of calling
 * the caller's listener.
 */
package co.velvovex.klassroom.views.edit_text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRColorAdapter;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.DialogInput;
import co.velvovex.klassroom.model.KRAppEvent;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import richeditor.RichEditor;

public class KRRichEditText extends LinearLayout {

    private RichEditor EdtComment;
    private KRColorImageView btnPost;
    private LinearLayout disabledHint;
    private TextView txtStatusHint;
    private LinearLayout viewNewComment;
    /**
     * Toolbar state. The formatting flags mirror the styles the editor reports at the cursor, and
     * updateButtonsState reads all of them. isInEditMode also decides the post button's icon and
     * its click behavior.
     */
    private boolean isBold, isItalic, isStrikethrough, isUnderlined, isNumered, isBulled, isPaleteOpened, isTextStyleOpened, isInEditMode, isLink, isCode;

    /**
     * Caller-supplied watcher; while it is null, forwarding is skipped but the send button is
     * still toggled.
     */
    private TextWatcher textWatcher;
    private KRColorImageView btnBulletList,btnNumberList,btnLink,btnCode,btnTextColor,btnItalic, btnBold, btnStrikethrough, btnUnderline;
    private RecyclerView recyclerView;

    private HorizontalScrollView scrollViewStyles;
    private KRColorImageView imgTextStyle, imgClose;

    /**
     * Identifier sent with the comment_update event; only setIsEditMode assigns it.
     */
    private String commentID;

    public KRRichEditText(Context context) {
        super(context);
        init(context, null);
    }

    public KRRichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRRichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Current text color as an ARGB int. Wherever it is applied to the editor, 0 means "no color
     * chosen" and falls back to krTextBlack.
     */
    private int textColor = 0;
    KRColorAdapter colorAdapter;
    /**
     * Called by every constructor, and it binds every view field, so no other method works before
     * it has run. The listeners registered here all share the flag fields and textColor.
     */
    public void init(Context context,@Nullable AttributeSet attributeSet){
        LayoutInflater.from(getContext()).inflate(R.layout.view_rich_edittext_field, this);
        EdtComment = findViewById(R.id.edtComment);
        btnPost = findViewById(R.id.btnPost);
        disabledHint = findViewById(R.id.disabledHint);
        txtStatusHint = findViewById(R.id.txtStatusHint);
        viewNewComment = findViewById(R.id.viewNewComment);
        btnBold = findViewById(R.id.btnBold);
        btnItalic = findViewById(R.id.btnItalic);
        btnStrikethrough = findViewById(R.id.btnStrikethrough);
        btnUnderline = findViewById(R.id.btnUnderline);
        btnLink = findViewById(R.id.btnLink);
        btnCode = findViewById(R.id.btnCode);
        btnTextColor = findViewById(R.id.btnTextColor);
        btnBulletList = findViewById(R.id.btnBulletList);
        btnNumberList = findViewById(R.id.btnNumberList);
        recyclerView = findViewById(R.id.recyclerView);
        scrollViewStyles = findViewById(R.id.scrollViewStyles);
        imgTextStyle = findViewById(R.id.imgTextStyle);
        imgClose = findViewById(R.id.imgClose);

        // Forwards text events to the external watcher and toggles the send button
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                if (textWatcher != null) {
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
                // The post button is enabled only when the reported text has non-whitespace
                // content, so "  " trims to "" and disables it.
                boolean enableButtonSend = !s.toString().trim().isEmpty();
                setSendButtonActive(enableButtonSend);
            }
        };

        // Each editor change is wrapped in a SpannableStringBuilder to fit TextWatcher's Editable
        // signature. Only afterTextChanged is invoked on this path, so the external watcher's
        // beforeTextChanged and onTextChanged never run from it.
        if(EdtComment != null){
            EdtComment.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
                @Override
                public void onTextChange(String text) {
                    Editable editable = new SpannableStringBuilder(text);
                    watcher.afterTextChanged(editable);
                    // The current color is reapplied after every change so newly typed text keeps
                    // the chosen color.
                    if(textColor != 0) {
                        EdtComment.setTextColor(textColor);
                    }else {
                        EdtComment.setTextColor(getContext().getResources().getColor(R.color.krTextBlack));
                    }
                }
            });
        }

        // Assigned before the adapter is built at the end of init, so the palette starts with
        // black selected.
        textColor  = getContext().getResources().getColor(R.color.krTextBlack);

        EdtComment.setEditorBackgroundColor(getContext().getResources().getColor(R.color.krEditTextBackground));
        EdtComment.setEditorFontSize(14);

        // Each formatting toggle runs the editor command and flips its flag at once. The next
        // decoration callback overwrites the flag with the state the editor actually reports.
        btnBold.setOnClickListener(view -> {
            EdtComment.setBold();
            isBold = !isBold;
            updateButtonsState();
        });
        btnItalic.setOnClickListener(view -> {
            EdtComment.setItalic();
            isItalic = !isItalic;
            updateButtonsState();
        });

        btnBulletList.setOnClickListener(view -> {
            EdtComment.setBullets();
            isBulled = !isBulled;
            updateButtonsState();
        });

        btnNumberList.setOnClickListener(view -> {
            EdtComment.setNumbers();
            isNumered = !isNumered;
            updateButtonsState();

        });

        // Opens a dialog whose two inputs are prefilled from the editor's current link title and
        // URL. On OK it inserts a new link or updates the existing one.
        btnLink.setOnClickListener(view -> {
            // Single-element arrays let the input callbacks store the typed values where the OK
            // lambda can read them, since captured locals must be effectively final.
            final String[] title = new String[]{""};
            final String[] link = new String[]{""};

            EdtComment.clearFocusEditor();
            // When the cursor is not on a link, the editor's stored link is cleared before
            // getLinkTitle and getLinkUrl are read for the inputs.
            if(!isLink) {
                EdtComment.clearLink();
            }

            ArrayList<DialogInput> inputs = new ArrayList<>();
            inputs.add(new DialogInput(getContext().getString(R.string.lbl_text_editor_adding_link_name), EdtComment.getLinkTitle(), new DialogInput.OnTextChanged() {
                @Override
                public void onTextChanged(String text) {
                    title[0] = text;
                }
            }));
            inputs.add(new DialogInput(getContext().getString(R.string.lbl_text_editor_adding_link_link), EdtComment.getLinkUrl(), new DialogInput.OnTextChanged() {
                @Override
                public void onTextChanged(String text) {
                    link[0] = text;
                }
            }));

            ArrayList<DialogButton> buttons = new ArrayList<>();
            buttons.add(new DialogButton(getContext().getString(R.string.str_btn_ok), false, v -> {
                if(!(link[0].startsWith("http://") || link[0].startsWith("https://"))) {
                    link[0] = "http://" + link[0];
                }

                // A null URL means there is no link to edit, so a new one is inserted; otherwise
                // the existing link is replaced.
                if(EdtComment.getLinkUrl() == null) {
                    EdtComment.insertLink(link[0], title[0]);
                } else {
                    EdtComment.updateLink(link[0], title[0]);
                }
                EdtComment.clearLink();
                EdtComment.focusEditor();
            }));
            buttons.add(new DialogButton(getContext().getString(R.string.str_btn_cancel), true, v -> {

            }));

            new CustomAlertDialog.Builder(getContext())
                    .setTitle(R.string.lbl_text_editor_adding_lin_title)
                    .setDescription(R.string.lbl_text_editor_adding_link_desc)
                    .setButtonsVertical(buttons)
                    .setInputsVertical(inputs)
                    .setCancelable(true)
                    .show();
        });

        btnStrikethrough.setOnClickListener(view -> {
            EdtComment.setStrikeThrough();
            isStrikethrough = !isStrikethrough;
            updateButtonsState();
        });

        // Opening the palette hides the keyboard so the color grid has room. Closing it brings
        // back the keyboard and editor focus. updateButtonsState then sets the grid's visibility
        // again from isPaleteOpened.
        btnTextColor.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                 if (isPaleteOpened) {
                    recyclerView.setVisibility(View.GONE);
                    KeyboardUtil.showKeyboard(getContext(), EdtComment);
                    EdtComment.focusEditor();
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    KeyboardUtil.hideKeyboard(getContext());
                }
                isPaleteOpened = !isPaleteOpened;
                updateButtonsState();
            }
        });

        btnUnderline.setOnClickListener(view -> {
            EdtComment.setUnderline();
            isUnderlined = !isUnderlined;
            updateButtonsState();
        });

        // Toggles a code block and sets textColor to red while it is active and to black after
        // removing it. The editor color is not changed here; only the color button tint and the
        // adapter selection follow it.
        btnCode.setOnClickListener(v -> {
            if(isCode) {
                EdtComment.removeCodeBlock();
                isCode = false;
                textColor = getContext().getResources().getColor(R.color.krTextBlack);
            } else {
                EdtComment.setCodeBlock();
                isCode = true;
                textColor = getContext().getResources().getColor(R.color.krRed);
            }
            updateButtonsState();
        });

        // Opens the style row if it is not currently visible and closes it otherwise; either way,
        // the palette is closed.
        imgTextStyle.setOnClickListener(view -> {
            isTextStyleOpened = scrollViewStyles.getVisibility() != VISIBLE;
            isPaleteOpened = false;
            updateButtonsState();
        });

        // The close button is shown only in edit mode. It publishes comment_cancel and leaves this
        // view's own mode unchanged.
        imgClose.setOnClickListener(view -> {
            KlassroomManager.getInstance().triggerEvent(KRAppEvent.comment_cancel);
        });

        // Palette colors come from a resource array. With HORIZONTAL orientation,
        // GridLayoutManager's span count of 3 means three rows that scroll sideways.
        int colors[] = getResources().getIntArray(R.array.colors);
        colorAdapter = new KRColorAdapter(colors, textColor);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, RecyclerView.HORIZONTAL, false));

        colorAdapter.setOnColorSelectListener(new KRColorAdapter.OnColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                textColor = color;
                // A picked color of 0 is shown in the editor as black, but textColor stays 0, so
                // the color button tint and adapter selection receive 0.
                if(textColor != 0) {
                    EdtComment.setTextColor(color);
                }else {
                    EdtComment.setTextColor(getContext().getResources().getColor(R.color.krTextBlack));
                 }

                updateButtonsState();
            }

            @Override
            public void onColorDeselected() {

            }
        });
        recyclerView.setAdapter(colorAdapter);

        // The editor reports the active styles as a comma-separated string. Every flag is reset
        // first, so any style missing from the string turns off, and unknown names are ignored.
        // For example, "BOLD,LINK" leaves only isBold and isLink true.
        EdtComment.setOnDecorationChangeListener(new RichEditor.OnDecorationStateListener() {
            @Override
            public void onStateChangeListener(String text, List<RichEditor.Type> types, int color) {
                isBold = false;
                isItalic = false;
                isUnderlined = false;
                isStrikethrough = false;
                isNumered = false;
                isBulled = false;
                isLink = false;
                isCode = false;

                for (String type : text.split(",")) {
                    switch (type) {
                        case "BOLD":
                            isBold = true;
                            break;
                        case "ITALIC":
                            isItalic = true;
                            break;
                        case "UNDERLINE":
                            isUnderlined = true;
                            break;
                        case "STRIKETHROUGH":
                            isStrikethrough = true;
                            break;
                        case "ORDEREDLIST":
                            isNumered = true;
                            break;
                        case "UNORDEREDLIST":
                            isBulled = true;
                            break;
                        case "LINK":
                            isLink = true;
                            break;
                        case "PRE":
                            isCode = true;
                            break;
                    }
                }

                // Color priority: inside a code block the color is forced to red. While the
                // palette is open or the cursor is on a link, the current textColor is kept.
                // Otherwise the color the editor reports at the cursor is adopted.
                if (isCode) {
                    textColor = getContext().getResources().getColor(R.color.krRed);
                } else if (!isPaleteOpened && !isLink) {
                    textColor = color;
                }

                EdtComment.setTextColor(textColor);
                // Any decoration change closes the palette, so moving the cursor hides the color
                // grid on the next repaint.
                isPaleteOpened = false;
                updateButtonsState();
            }
        });

        // First paint, with every flag false: style row and palette hidden, all buttons
        // unselected.
        updateButtonsState();

        btnUnderline.setVisibility(GONE);
    }



    /**
     * Repaints all toolbar state from the flags and textColor and stores nothing itself. Any code
     * that changes a flag or textColor must call it afterwards for the UI to match.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateButtonsState(){
        Drawable shapeDrawableSelected = getContext().getDrawable(R.drawable.background_selected_icon);
        Drawable shapeDrawableNotSelected = getContext().getDrawable(R.drawable.background_post);
        int selectedColor = getContext().getResources().getColor(R.color.krBlue);
        int notSelectedColor = getContext().getResources().getColor(R.color.krTextBlack);

        btnBold.setBackground(isBold ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnBold.setImgColor(isBold ? selectedColor : notSelectedColor);

        btnItalic.setBackground(isItalic ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnItalic.setImgColor(isItalic ? selectedColor : notSelectedColor);

        btnStrikethrough.setBackground(isStrikethrough ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnStrikethrough.setImgColor(isStrikethrough ? selectedColor : notSelectedColor);

        btnUnderline.setBackground(isUnderlined ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnUnderline.setImgColor(isUnderlined ? selectedColor : notSelectedColor);

        btnNumberList.setBackground(isNumered ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnNumberList.setImgColor(isNumered ? selectedColor : notSelectedColor);

        btnBulletList.setBackground(isBulled ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnBulletList.setImgColor(isBulled ? selectedColor : notSelectedColor);

        btnLink.setBackground(isLink ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnLink.setImgColor(isLink ? selectedColor : notSelectedColor);

        btnCode.setBackground(isCode ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnCode.setImgColor(isCode ? selectedColor : notSelectedColor);

        btnTextColor.setBackground(isPaleteOpened ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnTextColor.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        btnTextColor.setBackground(isPaleteOpened ? shapeDrawableSelected : shapeDrawableNotSelected);
        btnTextColor.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // The close button is shown only in edit mode; setIsEditMode calls this method, which
        // keeps that visibility current.
        imgClose.setVisibility(isInEditMode ? VISIBLE : GONE);
        imgTextStyle.setImgColor(isTextStyleOpened ? getContext().getResources().getColor(R.color.krBlue) : getContext().getResources().getColor(R.color.krGrey));

        scrollViewStyles.setVisibility(isTextStyleOpened ? VISIBLE : GONE);
        recyclerView.setVisibility(isPaleteOpened ? VISIBLE : GONE);

        // Keeps the highlighted swatch in sync with textColor, including changes that come from
        // the editor.
        colorAdapter.setSelectedColor(textColor);
    }

    /**
     * Chooses the post icon by mode and state: in edit mode, check icons (blue when active);
     * otherwise, the send icon tinted blue or grey. The color filter is cleared first so no
     * earlier tint is left on the new image, and the button's enabled state is set to match at the
     * end.
     */
    public void setSendButtonActive(boolean active){
        btnPost.clearColorFilter();
        if(active){
            if(isInEditMode) {
                btnPost.setImageResource(R.drawable.ic_check_round_blue);
            }else {
                btnPost.setImageResource(R.drawable.icon_send_msg);
                btnPost.setImgColor(ContextCompat.getColor(getContext(),R.color.krBlue));
            }
        } else {
            if(isInEditMode) {
                btnPost.setImageResource(R.drawable.ic_check_round);
            }else {
                btnPost.setImageResource(R.drawable.icon_send_msg);
                btnPost.setImgColor(ContextCompat.getColor(getContext(),R.color.krGrey));
            }
        }
        enableSendButton(active);
    }

    public void setSendButtonImage(int imgID){
        btnPost.setImageResource(imgID);
    }

    /**
     * Takes a color resource ID, not a color int, and resolves it before tinting.
     */
    public void setSendButtonColor(int color){
        btnPost.setImgColor(getResources().getColor(color));
    }

    /**
     * The string is passed to the editor as HTML.
     */
    public void setEditTextText(String text){
        EdtComment.setHtml(text);
    }

    public void setEditTextHint(String text){
        EdtComment.setPlaceholder(text);
    }

    public void setEditTextHint(int text){
        EdtComment.setPlaceholder(getContext().getString(text));
    }

    /**
     * Focusing the editor also opens the soft keyboard; unfocusing hides it.
     */
    public void setFocused(boolean focused){
        if(focused) {
            EdtComment.requestFocus();
            KeyboardUtil.showKeyboard(getContext(), EdtComment);
        } else {
            EdtComment.clearFocus();
            KeyboardUtil.hideKeyboard(getContext());
        }

    }


    /**
     * The listener set in init forwards each change to this watcher's afterTextChanged, with the
     * text wrapped as an Editable, and still toggles the send button and reapplies the text color.
     */
    public void addTextChangedListener(final TextWatcher watcher){
        textWatcher = watcher;
    }

    /**
     * In edit mode a click ignores the given listener and publishes comment_update with
     * "commentID" and "text" (the editor's delta as a string). Outside edit mode a null listener
     * makes the click do nothing.
     */
    public void onSendButtonClickListened(View.OnClickListener listener){
        btnPost.setOnClickListener(v -> {
            if(isInEditMode){
                HashMap<String, Object> data = new HashMap<>();
                data.put("commentID", commentID);
                data.put("text", EdtComment.getDelta().toString());
                KlassroomManager.getInstance().triggerEvent(KRAppEvent.comment_update, data);
            } else if(listener != null){
                listener.onClick(v);
            }
        });

    }

    /**
     * Disabling swaps the whole input row for the hint view.
     */
    public void setCommentDisabled(boolean isDisabled){
        if(isDisabled){
            viewNewComment.setVisibility(GONE);
            disabledHint.setVisibility(VISIBLE);
        }else {
            viewNewComment.setVisibility(VISIBLE);
            disabledHint.setVisibility(GONE);
        }
    }

    /**
     * Passing false locks the editor and the post button while a send is pending. Passing true
     * clears the content by setting null HTML and unlocks both.
     */
    public void setTextSent(boolean sent){
        if(sent){
            btnPost.setEnabled(true);
            EdtComment.setHtml(null);
            EdtComment.setEnabled(true);
        } else {
            btnPost.setEnabled(false);
            EdtComment.setEnabled(false);
        }
    }

    public void enableSendButton(boolean enabled){
        btnPost.setEnabled(enabled);
    }

    public void enableTextField(boolean enabled){
        EdtComment.setEnabled(enabled);
    }

    public String getText(){
        return EdtComment.getText().toString();
    }

    /**
     * Stores the mode and the comment ID, then clears and refocuses the editor. It then recomputes
     * the post button from whether the current text is empty, re-enables the field and repaints so
     * the close button's visibility follows the mode.
     */
    public void setIsEditMode(String htmlText, String commentID, boolean enabled) {
        isInEditMode = enabled;
        this.commentID = commentID;
        if(enabled){
            EdtComment.clearFocusEditor();
            EdtComment.focusEditor();
        }else{
            EdtComment.clearFocusEditor();
            EdtComment.focusEditor();
        }

        setSendButtonActive(!EdtComment.getText().isEmpty());


        enableTextField(true);
        updateButtonsState();
    }
}
