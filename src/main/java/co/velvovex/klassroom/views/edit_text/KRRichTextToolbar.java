/*
 * Connects a formatting toolbar and a color palette to a RichEditor that is supplied later through
 * setTextArea. The toolbar inflates its own layout, and once an editor arrives it builds the
 * button models and installs the editor listeners. Button clicks call editor commands and flip
 * local format flags right away. The editor's decoration callback later reports the formats at the
 * caret as a comma-separated string, which resets and re-derives those flags. updateButtonsState
 * is the single place that pushes the flags into the button models, the palette and the style
 * panel. setButtonsToRemove must come before setTextArea, and the editing methods need an editor
 * attached.
 */
package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRColorAdapter;
import co.velvovex.klassroom.adapter.KRRichToolbarButtonAdapter;
import co.velvovex.klassroom.item_decorator.KRHorizontalSpaceItemDecorator;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.DialogInput;
import co.velvovex.klassroom.model.KRRichToolbarButtonModel;
import co.velvovex.klassroom.model.KRRichToolbarButtonType;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.applikeysolutions.cosmocalendar.utils.snap.GravitySnapHelper;
import com.google.gson.Gson;

import delta.Delta;
import delta.Op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import richeditor.AlignType;
import richeditor.RichEditor;

public class KRRichTextToolbar extends LinearLayout {

    private KRColorImageView imgTextStyle;
    private CardView cardTextStyle;
    private RecyclerView recyclerView, rvRichToolbar;
    private ExpandableLayout expandableLayout;
    private RichEditor edtComment;
    /**
     * Format flags for the caret position, written both by the click handler (an immediate toggle)
     * and by the decoration callback (the editor's report). isPaleteOpened tracks whether the
     * color grid is shown, and isTextStyleOpened tracks whether the expandable style panel is
     * open.
     */
    private boolean isTextStyleOpened = false, isPaleteOpened = false, isBold = false, isItalic = false, isStrikethrough = false, isUnderlined = false, isLink = false, isCodeBlock = false, isBulled = false, isNumered = false, isCode = false ;
    KRColorAdapter colorAdapter;

    KRRichToolbarButtonAdapter adapter;
    /**
     * A value of 0 counts as "no color": the text-change listener and onColorSelected then fall
     * back to krTextBlack. initAfter replaces this 0 with krTextBlack before the palette is built.
     */
    private int textColor = 0;
    private AlignType alignType = AlignType.ALIGN_LEFT;
    /**
     * One model per button type, handed to the adapter on creation and again through updateItems
     * after each state change. A type missing from the map has no button, and setButtonActive and
     * setButtonEnabled ignore it.
     */
    private HashMap<KRRichToolbarButtonType, KRRichToolbarButtonModel> buttonModels = new HashMap<>();
    /**
     * canGoBack and canGoForward come only from the CANGOBACK and CANGOFORWARD tokens and control
     * whether undo and redo are enabled. isNotAllowed diverts every toolbar click to
     * onNotAllowedClickListener.
     */
    private boolean canGoBack, canGoForward, isNotAllowed;
    private KRRichToolbarButtonAdapter.KRRichButtonClickListener onNotAllowedClickListener;
    private TextWatcher textWatcher;
    /**
     * Read only by initToolbarButtons, so changes after the buttons are built have no effect until
     * setTextArea runs again.
     */
    private ArrayList<KRRichToolbarButtonType> buttonsToRemove = new ArrayList<>();
    CardView cardViewAttachmentMinMax;
    KRColorImageView imgAttachmentMinMax;

    public KRRichTextToolbar(Context context) {
        super(context);
        init(context, null);
    }

    public KRRichTextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRRichTextToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * When this runs from a constructor, edtComment is still null because only setTextArea assigns
     * it, so the editor wiring waits for setTextArea.
     */
    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_rich_toolbar, this);
        recyclerView = findViewById(R.id.recyclerView);
        expandableLayout = findViewById(R.id.expandableLayoutToolbar);
        imgTextStyle = findViewById(R.id.imgTextStyle);
        cardTextStyle = findViewById(R.id.cardTextStyle);
        rvRichToolbar = findViewById(R.id.rvRichToolbar);
        cardViewAttachmentMinMax = findViewById(R.id.cardViewAttachmentMinMax);
        imgAttachmentMinMax = findViewById(R.id.imgAttachmentMinMax);
        if (edtComment != null) {
            initAfter();
        }
    }


    /**
     * Runs on every setTextArea call with a non-null editor. The button map is rebuilt each time,
     * but the adapter and its click handler are created only once. The palette setup guards
     * against adding a second decoration or snap helper.
     */
    private void initAfter() {
        initToolbarButtons();
        // Forwards to the watcher given through addTextChangedListener, read at call time so it
        // can be set before or after this method runs. In the shown code only afterTextChanged is
        // ever invoked.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher!=null){
                    textWatcher.beforeTextChanged(s, start,count,after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher!=null){
                    textWatcher.onTextChanged(s, start,before,count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher!=null){
                    textWatcher.afterTextChanged(s);
                }
            }
        };
        if (edtComment != null) {
            edtComment.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
                @Override
                public void onTextChange(String text) {
                    // Wraps the editor's string so a TextWatcher can receive it as an Editable.
                    // The text color is then reapplied after each change, using krTextBlack when
                    // textColor is 0.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    watcher.afterTextChanged(ssb);
                    if (textColor != 0) {
                        edtComment.setTextColor(textColor);
                    } else {
                        edtComment.setTextColor(getContext().getResources().getColor(R.color.krTextBlack));
                    }
                }
            });
            edtComment.setEditorFontSize(14);
            edtComment.setEditorBackgroundColor(getContext().getResources().getColor(R.color.white));
            // Rebuilds the format state from the editor's report at the caret.
            edtComment.setOnDecorationChangeListener(new RichEditor.OnDecorationStateListener() {
                @Override
                public void onStateChangeListener(String text, List<RichEditor.Type> types, int colorText) {

                    // All flags are cleared first, so any format absent from the token string
                    // switches off. alignType is not reset, so it keeps its last value when no
                    // JUSTIFY token arrives.
                    isBold = false;
                    isItalic = false;
                    isUnderlined = false;
                    isStrikethrough = false;
                    isNumered = false;
                    isBulled = false;
                    isLink = false;
                    isCode = false;
                    isCodeBlock = false;
                    canGoBack = false;
                    canGoForward = false;
                    // Example: "BOLD,JUSTIFYCENTER,CANGOBACK" sets isBold, center alignment and
                    // canGoBack, and leaves every other flag false. Unknown tokens match no case
                    // and are ignored.
                    for (String property : text.split(",")) {
                        switch (property) {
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
                                isCodeBlock = true;
                                break;
                            case "JUSTIFYCENTER":
                                alignType = AlignType.ALIGN_CENTER;
                                break;
                            case "JUSTIFYFULL":
                                alignType = AlignType.ALIGN_JUSTIFY;
                                break;
                            case "JUSTIFYLEFT":
                                alignType = AlignType.ALIGN_LEFT;
                                break;
                            case "JUSTIFYRIGHT":
                                alignType = AlignType.ALIGN_RIGHT;
                                break;
                            case "CANGOBACK":
                                canGoBack = true;
                                break;
                            case "CANGOFORWARD":
                                canGoForward = true;
                                break;
                        }
                    }
                    // A code block forces black text. While the palette is open or the caret is on
                    // a link, the editor's colorText is ignored and the current textColor is kept.
                    // Closing the palette here means any state report from the editor hides the
                    // color grid.
                    if (isCodeBlock) {
                        textColor = getContext().getResources().getColor(R.color.krTextBlack);
                    } else if (!isPaleteOpened && !isLink) {
                        textColor = colorText;
                    }
                    edtComment.setTextColor(textColor);
                    isPaleteOpened = false;
                    updateButtonsState();
                }
            });
        }
        // Set before initColorPicker so the palette starts with black selected.
        textColor = getContext().getResources().getColor(R.color.krTextBlack);
        // The toggle reads the layout's real expansion state rather than the flag, so it stays
        // correct after setIsExpandable or an external expand. Opening or closing the style panel
        // also closes the palette.
        imgTextStyle.setOnClickListener(v -> {
            isTextStyleOpened = !expandableLayout.isExpanded();
            isPaleteOpened = false;
            updateButtonsState();
        });
        initColorPicker();
        updateButtonsState();
    }

    /**
     * Stores the list as given. It takes effect only when initToolbarButtons runs, which happens
     * inside setTextArea.
     */
    public void setButtonsToRemove(ArrayList<KRRichToolbarButtonType> buttonsToRemove) {
        this.buttonsToRemove = buttonsToRemove;
    }

    private void removeButtonsFromToolbar(ArrayList<KRRichToolbarButtonType> buttonsToRemove) {
        for (KRRichToolbarButtonType button : buttonsToRemove) {
            removeButtonFromToolbar(button);
        }
    }

    private void removeButtonFromToolbar(KRRichToolbarButtonType button) {
        buttonModels.remove(button);
    }

    /**
     * Fills the map from scratch with fresh model objects, then drops any excluded types. Because
     * of that order, removal always wins over the defaults.
     */
    private void initToolbarButtons() {
        buttonModels.clear();
        buttonModels.put(KRRichToolbarButtonType.UNDO, new KRRichToolbarButtonModel(-1, R.drawable.ic_undo, KRRichToolbarButtonType.UNDO));
        buttonModels.put(KRRichToolbarButtonType.REDO, new KRRichToolbarButtonModel(0, R.drawable.ic_redo, KRRichToolbarButtonType.REDO));
        buttonModels.put(KRRichToolbarButtonType.BOLD, new KRRichToolbarButtonModel(1, R.drawable.ic_bold, KRRichToolbarButtonType.BOLD));
        buttonModels.put(KRRichToolbarButtonType.ITALIC, new KRRichToolbarButtonModel(2, R.drawable.ic_italic, KRRichToolbarButtonType.ITALIC));
        buttonModels.put(KRRichToolbarButtonType.STRIKE, new KRRichToolbarButtonModel(3, R.drawable.ic_striketrough, KRRichToolbarButtonType.STRIKE));
        buttonModels.put(KRRichToolbarButtonType.UNDERLINE, new KRRichToolbarButtonModel(4, R.drawable.ic_underline, KRRichToolbarButtonType.UNDERLINE));
        buttonModels.put(KRRichToolbarButtonType.LINK, new KRRichToolbarButtonModel(5, R.drawable.ic_link, KRRichToolbarButtonType.LINK));
        buttonModels.put(KRRichToolbarButtonType.COLOR, new KRRichToolbarButtonModel(6, R.drawable.ic_color, KRRichToolbarButtonType.COLOR));
        buttonModels.put(KRRichToolbarButtonType.ALIGN, new KRRichToolbarButtonModel(7, R.drawable.ic_align_left, KRRichToolbarButtonType.ALIGN));
        buttonModels.put(KRRichToolbarButtonType.UNLIST, new KRRichToolbarButtonModel(8, R.drawable.ic_bullet_list, KRRichToolbarButtonType.UNLIST));
        buttonModels.put(KRRichToolbarButtonType.ORLIST, new KRRichToolbarButtonModel(9, R.drawable.ic_numbered_list, KRRichToolbarButtonType.ORLIST));
        buttonModels.put(KRRichToolbarButtonType.CODEBLOCK, new KRRichToolbarButtonModel(10, R.drawable.ic_code_block, KRRichToolbarButtonType.CODEBLOCK));
        removeButtonsFromToolbar(buttonsToRemove);
        // The adapter, width decoration, snap helper and click handler are set up only the first
        // time. Later calls just refresh the map contents, which updateButtonsState then passes to
        // the adapter.
        if (adapter == null) {
            final float fullWidthInPx = MetricsHelper.dpToPx(KRRichToolbarButtonAdapter.ITEM_WIDTH_PX);
            final float extraWidth = MetricsHelper.dpToPx(KRRichToolbarButtonAdapter.ITEM_OPTION_PX);
            // The (int) cast applies to the window width minus extraWidth, then float division
            // gives how many buttons fit. Example with fullWidth 48, extraWidth 60 and a 480
            // window: 420 / 48 = 8.75, which rounds to 9.
            final float adaptWidth = (int) (ScreenConfig.getWindowSize(getContext())[0] - extraWidth) / fullWidthInPx;
            final int itemsOnScreenInt = (int) (adaptWidth + 0.5);
            // A spacing decoration is added only when the buttons overflow the screen.
            if (buttonModels.size() > itemsOnScreenInt) {
                final float itemsOnScreenFloat = (float) itemsOnScreenInt;
                // itemsOnScreen minus adaptWidth lies in (-0.5, 0.5], so mid lies in (-1, 0] and
                // the value passed to the decorator is zero or positive. Example: 9 - 8.75 - 0.5 =
                // -0.25, then 48 * -0.25 / 9 = -1.33, truncated to -1 and negated to 1.
                float mid = itemsOnScreenFloat - adaptWidth;
                mid -= 0.5F;
                float spaceInPx = fullWidthInPx * mid;
                spaceInPx = spaceInPx / itemsOnScreenFloat;
                rvRichToolbar.addItemDecoration(new KRHorizontalSpaceItemDecorator(-(int) spaceInPx));
            }
            adapter = new KRRichToolbarButtonAdapter(getContext(), buttonModels);
            rvRichToolbar.setAdapter(adapter);
            new GravitySnapHelper(Gravity.START).attachToRecyclerView(rvRichToolbar);

            // When isNotAllowed is set, the click goes only to the callback and the editor is
            // never touched.
            adapter.setKrRichButtonClickListener(model -> {
                if (isNotAllowed) {
                    if (onNotAllowedClickListener != null) {
                        onNotAllowedClickListener.onClick(model);
                    }
                    return;
                }
                switch (model.getType()) {
                    // Each format case calls the editor command and flips the flag at once so the
                    // button responds immediately. The next decoration report then overwrites the
                    // flag with the editor's own state.
                    case BOLD:
                        edtComment.setBold();
                        isBold = !isBold;
                        updateButtonsState();
                        break;
                    case ITALIC:
                        edtComment.setItalic();
                        isItalic = !isItalic;
                        updateButtonsState();
                        break;
                    case STRIKE:
                        edtComment.setStrikeThrough();
                        isStrikethrough = !isStrikethrough;
                        updateButtonsState();
                        break;
                    case UNDERLINE:
                        edtComment.setUnderline();
                        isUnderlined = !isUnderlined;
                        updateButtonsState();
                        break;
                    case LINK:
                        // Single-element arrays let the dialog lambdas write the values. They stay
                        // empty unless the dialog's OnTextChanged callbacks fire, and whatever
                        // they hold is passed to insertLink or updateLink.
                        final String[] title = {""};
                        final String[] link = {""};
                        // The editor loses focus before the dialog appears. When the caret is not
                        // on a link, the editor's link state is cleared so the dialog opens
                        // prefilled from getLinkTitle and getLinkUrl as they then stand.
                        edtComment.clearFocusEditor();
                        if (!isLink) {
                            edtComment.clearLink();
                        }
                        final ArrayList<DialogInput> inputOptions = new ArrayList<>();
                        inputOptions.add(new DialogInput(getContext().getString(R.string.lbl_text_editor_adding_link_name), edtComment.getLinkTitle(), new DialogInput.OnTextChanged() {
                            @Override
                            public void onTextChanged(String text) {
                                title[0] = text;
                            }
                        }));
                        inputOptions.add(new DialogInput(getContext().getString(R.string.lbl_text_editor_adding_link_link), edtComment.getLinkUrl(), new DialogInput.OnTextChanged() {
                            @Override
                            public void onTextChanged(String text) {
                                link[0] = text;
                            }
                        }));
                        final ArrayList<DialogButton> btnOptions = new ArrayList<>();
                        btnOptions.add(new DialogButton(getContext().getString(R.string.str_btn_ok), false, view -> {
                            if (!link[0].startsWith("http://") && !link[0].startsWith("https://")) {
                                link[0] = "http://" + link[0];
                            }
                            // A null current URL means a new link is inserted; otherwise the
                            // existing link is rewritten. The editor's link state is then cleared
                            // and focus returned.
                            if (edtComment.getLinkUrl() == null) {
                                edtComment.insertLink(link[0], title[0]);
                            } else {
                                edtComment.updateLink(link[0], title[0]);
                            }
                            edtComment.clearLink();
                            edtComment.focusEditor();
                        }));
                        btnOptions.add(new DialogButton(getContext().getString(R.string.str_btn_cancel), true, view -> {

                        }));
                        new CustomAlertDialog.Builder(getContext()).setTitle(R.string.lbl_text_editor_adding_lin_title).setDescription(R.string.lbl_text_editor_adding_link_desc).setButtonsVertical(btnOptions).setInputsVertical(inputOptions).setCancelable(true).show();
                        break;
                    case COLOR:
                        // Closing the palette hides the grid at once and shows the keyboard 150 ms
                        // later. Opening it hides the keyboard first and reveals the grid after
                        // 250 ms, so the two never overlap. updateButtonsState posts its own
                        // delayed visibility change as well.
                        if (isPaleteOpened) {
                            recyclerView.setVisibility(GONE);
                            recyclerView.postDelayed(() -> KeyboardUtil.showKeyboard(getContext(), edtComment), 150);
                            edtComment.focusEditor();
                        } else {
                            KeyboardUtil.hideKeyboard(getContext());
                            recyclerView.postDelayed(() -> recyclerView.setVisibility(VISIBLE), 250);
                        }
                        isPaleteOpened = !isPaleteOpened;
                        updateButtonsState();
                        break;
                    case ORLIST:
                        // Switching from bullets calls setBullets once to turn them off before
                        // numbering is applied, so the two list types never stack. UNLIST below
                        // mirrors this.
                        if (isBulled) {
                            edtComment.setBullets();
                            isBulled = false;
                        }
                        edtComment.setNumbers();
                        isNumered = !isNumered;
                        updateButtonsState();
                        break;
                    case UNLIST:
                        if (isNumered) {
                            edtComment.setNumbers();
                            isNumered = false;
                        }
                        edtComment.setBullets();
                        isBulled = !isBulled;
                        updateButtonsState();
                        break;
                    // Both branches reset textColor to black, since a code block always shows
                    // black text. updateButtonsState then disables the other formatting buttons
                    // while a code block is active.
                    case CODEBLOCK:
                        if (isCodeBlock) {
                            edtComment.removeCodeBlock();
                            isCodeBlock = false;
                            textColor = getContext().getResources().getColor(R.color.krTextBlack);
                        } else {
                            edtComment.setCodeBlock();
                            isCodeBlock = true;
                            textColor = getContext().getResources().getColor(R.color.krTextBlack);
                        }
                        updateButtonsState();
                        break;
                    case ALIGN:
                        // Clicks cycle left to center to right and back to left. Justify can only
                        // come from the decoration callback and goes back to left.
                        if (alignType == AlignType.ALIGN_CENTER) {
                            alignType = AlignType.ALIGN_RIGHT;
                            edtComment.setAlignRight();
                        } else if (alignType == AlignType.ALIGN_LEFT) {
                            alignType = AlignType.ALIGN_CENTER;
                            edtComment.setAlignCenter();
                        } else if (alignType == AlignType.ALIGN_RIGHT) {
                            alignType = AlignType.ALIGN_LEFT;
                            edtComment.setAlignLeft();
                        } else {
                            alignType = AlignType.ALIGN_LEFT;
                            edtComment.setAlignLeft();
                        }
                        updateButtonsState();
                        break;
                    // Undo and redo leave the local flags alone. Their enabled state changes only
                    // when the next decoration report carries CANGOBACK or CANGOFORWARD.
                    case UNDO:
                        edtComment.undo();
                        break;
                    case REDO:
                        edtComment.redo();
                        break;
                }
            });
        }
    }

    /**
     * Lays the colors out in 3 horizontal rows, so the number of columns is colors.length / 3.
     * This count is compared with how many 48-wide items fit across the full window, using the
     * same spacing formula as the button row but with no extra width subtracted.
     */
    private void initColorPicker() {
        final int[] colors = getResources().getIntArray(R.array.colors);
        colorAdapter = new KRColorAdapter(colors, textColor);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, HORIZONTAL, false));
        final float fullWidthInPx = MetricsHelper.dpToPx(KRColorAdapter.ITEM_WIDTH_PX);
        final float adaptWidth = ScreenConfig.getWindowSize(getContext())[0] / fullWidthInPx;
        final int itemsOnScreenInt = (int) (adaptWidth + 0.5);
        // The decoration count check keeps repeated setTextArea calls from stacking spacing, even
        // though a new adapter is created each time.
        if (colors.length / 3 > itemsOnScreenInt && recyclerView.getItemDecorationCount() == 0) {
            final float itemsOnScreenFloat = (float) itemsOnScreenInt;
            float mid = itemsOnScreenFloat - adaptWidth;
            mid -= 0.5F;
            float spaceInPx = fullWidthInPx * mid;
            spaceInPx = spaceInPx / itemsOnScreenFloat;
            recyclerView.addItemDecoration(new KRHorizontalSpaceItemDecorator(-(int) spaceInPx, true));
        }
        // RecyclerView's SnapHelper throws if an OnFlingListener is already set, so the helper is
        // attached only on the first run.
        if (recyclerView.getOnFlingListener() == null) {
            new GravitySnapHelper(Gravity.START).attachToRecyclerView(recyclerView);
        }
        colorAdapter.setOnColorSelectListener(new KRColorAdapter.OnColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                // A selected color of 0 shows black in the editor but stays 0 in textColor, so the
                // palette marks 0 as selected. Focus and the keyboard are restored after the
                // palette closes.
                textColor = color;
                if (textColor != 0) {
                    edtComment.setTextColor(color);
                } else {
                    edtComment.setTextColor(getContext().getResources().getColor(R.color.krTextBlack));
                }
                isPaleteOpened = false;
                updateButtonsState();
                edtComment.clearAndFocusEditor();
                KeyboardUtil.showKeyboard(getContext(), edtComment);
            }

            @Override
            public void onColorDeselected() {
                textColor = getContext().getResources().getColor(R.color.krTextBlack);
                edtComment.setTextColor(textColor);
                isPaleteOpened = false;
                edtComment.clearAndFocusEditor();
                KeyboardUtil.showKeyboard(getContext(), edtComment);
                updateButtonsState();
            }
        });
        recyclerView.setAdapter(colorAdapter);
    }

    /**
     * Derives every visual from the current flags, so it must run after any flag change.
     */
    private void updateButtonsState() {
        imgTextStyle.setImgColor(isTextStyleOpened ? getContext().getResources().getColor(R.color.krBlue) : getContext().getResources().getColor(R.color.krGrey));
        if (isTextStyleOpened) {
            expandableLayout.expand(true);
            cardTextStyle.setCardBackgroundColor(getContext().getResources().getColor(R.color.krBlue));
            imgTextStyle.setImageDrawable(getContext().getDrawable(R.drawable.ic_chevron_left));
            imgTextStyle.setImgColor(getContext().getResources().getColor(R.color.white));
            // The cast requires the card's parent in view_rich_toolbar to be a RelativeLayout.
            // When open, the card is 24dp with a 12dp radius, which makes it a circle. When
            // closed, it is 30dp with 3dp corners.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardTextStyle.getLayoutParams();
            layoutParams.width = MetricsHelper.dpToPx(24);
            layoutParams.height = MetricsHelper.dpToPx(24);
            cardTextStyle.setRadius(MetricsHelper.dpToPx(12));
            cardTextStyle.setLayoutParams(layoutParams);
        } else {
            expandableLayout.collapse(true);
            cardTextStyle.setCardBackgroundColor(getContext().getResources().getColor(R.color.white));
            imgTextStyle.setImageDrawable(getContext().getDrawable(R.drawable.ic_textstyle));
            imgTextStyle.setImgColor(getContext().getResources().getColor(R.color.krTextBlack));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardTextStyle.getLayoutParams();
            layoutParams.width = MetricsHelper.dpToPx(30);
            layoutParams.height = MetricsHelper.dpToPx(30);
            cardTextStyle.setRadius(MetricsHelper.dpToPx(3));
            cardTextStyle.setLayoutParams(layoutParams);
        }
        // Showing the grid waits 250 ms, while hiding it is immediate.
        if (isPaleteOpened) {
            recyclerView.postDelayed(() -> recyclerView.setVisibility(VISIBLE), 250);
        } else {
            recyclerView.setVisibility(GONE);
        }
        // Needs colorAdapter, which initAfter builds before its first call here.
        colorAdapter.setSelectedColor(textColor);
        setButtonActive(KRRichToolbarButtonType.BOLD, isBold);
        setButtonActive(KRRichToolbarButtonType.ITALIC, isItalic);
        setButtonActive(KRRichToolbarButtonType.STRIKE, isStrikethrough);
        setButtonActive(KRRichToolbarButtonType.UNDERLINE, isUnderlined);
        setButtonActive(KRRichToolbarButtonType.LINK, isLink);
        setButtonActive(KRRichToolbarButtonType.CODEBLOCK, isCodeBlock);
        setButtonActive(KRRichToolbarButtonType.ORLIST, isNumered);
        setButtonActive(KRRichToolbarButtonType.UNLIST, isBulled);
        // The align button counts as active for any alignment other than left, and its icon
        // follows alignType.
        setButtonActive(KRRichToolbarButtonType.ALIGN, alignType != AlignType.ALIGN_LEFT );
        if (buttonModels.get(KRRichToolbarButtonType.ALIGN) != null) {
            switch (alignType) {
                case ALIGN_LEFT:
                    buttonModels.get(KRRichToolbarButtonType.ALIGN).setIconRes(R.drawable.ic_align_left);
                    break;
                case ALIGN_RIGHT:
                    buttonModels.get(KRRichToolbarButtonType.ALIGN).setIconRes(R.drawable.ic_align_right);
                    break;
                case ALIGN_JUSTIFY:
                    buttonModels.get(KRRichToolbarButtonType.ALIGN).setIconRes(R.drawable.ic_align_justify);
                    break;
                case ALIGN_CENTER:
                    buttonModels.get(KRRichToolbarButtonType.ALIGN).setIconRes(R.drawable.ic_align_center);
                    break;
            }
        }
        if (buttonModels.get(KRRichToolbarButtonType.COLOR) != null) {
            // The current textColor value is passed as the COLOR button's inactive color.
            buttonModels.get(KRRichToolbarButtonType.COLOR).setInActiveColorRes(textColor);
        }
        // While inside a code block every formatting button is disabled. Undo and redo depend only
        // on the history flags.
        setButtonEnabled(KRRichToolbarButtonType.BOLD, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.ITALIC, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.STRIKE, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.UNDERLINE, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.LINK, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.ALIGN, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.COLOR, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.ORLIST, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.UNLIST, !isCodeBlock);
        setButtonEnabled(KRRichToolbarButtonType.UNDO, canGoBack);
        setButtonEnabled(KRRichToolbarButtonType.REDO, canGoForward);
        // Guarded because the adapter exists only after initToolbarButtons has run once.
        if (adapter != null) {
            adapter.updateItems(buttonModels);
        }
    }

    /**
     * A missing type, such as one removed through setButtonsToRemove, is skipped silently.
     * setButtonEnabled below does the same.
     */
    private void setButtonActive(KRRichToolbarButtonType type, boolean isActive) {
        if (buttonModels.get(type) != null) {
            buttonModels.get(type).setActive(isActive);
        }

    }

    private void setButtonEnabled(KRRichToolbarButtonType type, boolean isEnabled) {
        if (buttonModels.get(type) != null) {
            buttonModels.get(type).setEnabled(isEnabled);
        }
    }

    /**
     * Loads HTML like setHtml but without the blur and refocus.
     */
    public void setEditTextText(String textValue) {
        edtComment.setHtml(textValue);
    }

    public void setEditTextHint(String textValue) {
        edtComment.setPlaceholder(textValue);
    }

    public void setEditTextHint(int hint) {
        edtComment.setPlaceholder(getContext().getString(hint));
    }

    public void setFocused(boolean isFocused) {
        if (isFocused) {
            edtComment.requestFocus();
            KeyboardUtil.showKeyboard(getContext(), edtComment);
        } else {
            edtComment.clearFocus();
            KeyboardUtil.hideKeyboard(getContext());
        }
    }

    /**
     * With an editor attached, this replaces the editor's text listener from initAfter with one
     * that only calls afterTextChanged. The color reapplication then stops until setTextArea runs
     * again. With no editor yet, only the field is stored, and initAfter's forwarding watcher will
     * call it.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        KRRichTextToolbar.this.textWatcher = watcher;
        if (edtComment != null) {
            edtComment.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
                @Override
                public void onTextChange(String text) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    watcher.afterTextChanged(ssb);
                }
            });
        }
    }

    public void enableTextField(boolean isEnabled) {
        edtComment.setEnabled(isEnabled);
    }
    /**
     * Drops everything before the first "<p>". For example "<h1>a</h1><p>b</p>" returns
     * "<p>b</p>", and HTML with no "<p>" comes back unchanged.
     */
    public String getHtml() {
        String html = edtComment.getHtml();
        int start = html.indexOf("<p>");
        return start >= 0 ? html.substring(start) : html;
    }
    /**
     * Returns an empty string instead of null.
     */
    public String getText() {
        return edtComment.getText() != null ? edtComment.getText() : "";
    }


    /**
     * Serializes the editor's Delta to JSON with Gson, or returns an empty string when there is
     * none.
     */
    public String getDelta() {
        if (edtComment.getDelta() != null) {
            Gson gson = new Gson();
            Delta delta = edtComment.getDelta();
            return gson.toJson(delta);
        }
        return "";
    }

    /**
     * Main setup entry point. Each call with a non-null editor reruns initAfter, while null only
     * stores null and the editing methods then cannot be used.
     */
    public void setTextArea(RichEditor editor) {
        edtComment = editor;
        if (edtComment != null) {
            initAfter();
        }
    }

    /**
     * First tries to parse the string as a Delta. If the constructor throws anything, the whole
     * string becomes one insert op, so plain text is loaded as-is.
     */
    public void setDelta(String delta) {
        Delta deltaObj;
        try {
            deltaObj = new Delta(delta);
        } catch (Exception e) {
            Op opForm = new Op();
            opForm.setInsert(delta);
            ArrayList<Op> oplist = new ArrayList<>();
            oplist.add(opForm);
            deltaObj = new Delta(oplist);
        }
        edtComment.setDelta(deltaObj);
        // Blurring and then focusing the editor again follows each content load, here and in the
        // two setters below.
        edtComment.clearFocusEditor();
        edtComment.focusEditor();
    }
    public void setDelta(Delta delta) {
        edtComment.setDelta(delta);
        edtComment.clearFocusEditor();
        edtComment.focusEditor();
    }
    public void setHtml(String html) {
        edtComment.setHtml(html);
        edtComment.clearFocusEditor();
        edtComment.focusEditor();
    }

    public void setExpansionListener(ExpandableLayout.OnExpansionUpdateListener expansionListener) {
        expandableLayout.setOnExpansionUpdateListener(expansionListener);
    }

    public ExpandableLayout getExpandableLayoutToolbar() {
        return this.expandableLayout;
    }

    public void setTextStyleButtonVisible(boolean visibility){
        cardTextStyle.setVisibility(visibility?VISIBLE:GONE);
    }

    /**
     * Passing true as isNotAllowed sends every toolbar click to the given listener instead of the
     * editor.
     */
    public void setPermissionAllowed(boolean isNotAllowed, KRRichToolbarButtonAdapter.KRRichButtonClickListener onNotAllowedClickListener) {
        this.isNotAllowed = isNotAllowed;
        this.onNotAllowedClickListener = onNotAllowedClickListener;
    }

    /**
     * Sets the panel and flag directly without calling updateButtonsState, so the card's look
     * catches up at the next refresh. A non-expandable toolbar hides the toggle and stays open.
     */
    public void setIsExpandable(boolean isExpandable) {
        if (!isExpandable){
            cardTextStyle.setVisibility(GONE);
            expandableLayout.setExpanded(true);
            isTextStyleOpened=true;
        } else {
            cardTextStyle.setVisibility(VISIBLE);
            expandableLayout.setExpanded(false);
            isTextStyleOpened=false;
        }
    }

    /**
     * Blurs and refocuses the editor, then shows the keyboard for it.
     */
    public void focusEditor() {
        edtComment.clearFocusEditor();
        edtComment.focusEditor();
        KeyboardUtil.showKeyboard(getContext(), edtComment);
    }
}
