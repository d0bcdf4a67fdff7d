/*
 * Form field that pairs a floating-label edit text with a dropdown spinner: the text field
 * displays the chosen item, and its clicks and focus open the spinner. Views come from an inflated
 * layout, and the hint and required flag come from XML attributes read in init. initDefaultSpinner
 * installs the adapter and selection listener and must run before the field opens a dropdown. Its
 * listener turns spinner rows into adapter items, shifting past a hint row, and writes the item's
 * text into the edit text before passing the item to the caller's typed listener. Optional avatar
 * circle and icon views shift the edit text's margins.
 */
package co.velvovex.klassroom.views.spinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRHelpQuestionsAdapter;
import co.velvovex.klassroom.util.KeyboardUtil;
import co.velvovex.klassroom.views.avatar.KRAvatarView;
import co.velvovex.klassroom.views.edit_text.FloatLabeledGrayEditText;
import co.velvovex.klassroom.views.edit_text.KREditText;
import co.velvovex.klassroom.views.image_view.KRColorImageView;

import com.androidbuts.multispinnerfilter.MultiSpinnerSearch;
import com.androidbuts.multispinnerfilter.SingleSpinnerSearch;

public class KRFloatLabeledSpinner extends FrameLayout {

    protected String hint;
    protected FloatLabeledGrayEditText floatLabaledGrayEditText;
    protected KRAvatarView imgCircle;
    protected KRColorImageView civIcon;
    private Spinner spnDefault;
    private MultiSpinnerSearch spnMultiSearch;
    private SingleSpinnerSearch spnSingleSearch;
    private OnItemSelectedListener onItemSelectedListener;
    private KRHelpQuestionsAdapter spnDefaultAdapter;

    /**
     * Zero means unset for textColor and textSize, and their setters skip applying zero.
     */
    protected int textColor = 0;
    protected float textSize = 0;
    /**
     * A required field makes the adapter disallow an empty choice; see setEdtRequired.
     */
    protected boolean edtRequired = false;
    private int inputType;
    private String hintSpinner;
    private String hintSpinnerSearch;
    private boolean canBeEmpty = false;

    public KRFloatLabeledSpinner(Context context) {
        super(context);
        init(context, null);
    }

    public KRFloatLabeledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRFloatLabeledSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(final Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_floatable_spinner, this);

        floatLabaledGrayEditText = findViewById(R.id.floatLabaledGrayEditText);
        imgCircle = findViewById(R.id.imgCircle);
        spnDefault = findViewById(R.id.spnDefault);
        spnSingleSearch = findViewById(R.id.spnSingleSearch);
        spnMultiSearch = findViewById(R.id.spnMultiSearch);
        civIcon = findViewById(R.id.civIcon);

        if (attrs != null) {
            TypedArray a = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.KRFloatLabeledSpinner, 0, 0);

            // An attribute left out of the XML reads as null, or as false for the required flag.
            hint = a.getString(R.styleable.KRFloatLabeledSpinner_floatSpinnerHint);
            hintSpinner = a.getString(R.styleable.KRFloatLabeledSpinner_floatSpinnerHintSpinner);
            hintSpinnerSearch = a.getString(R.styleable.KRFloatLabeledSpinner_floatSpinnerHintSpinnerSearch);
            edtRequired = a.getBoolean(R.styleable.KRFloatLabeledSpinner_floatSpinnerRequired, false);
            a.recycle();
        }

        // Runs even when no attributes were given, so the label is set from whatever hint was
        // read, possibly null.
        setHint(hint);
        setEdtRequired(edtRequired);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;

        if (getEditText() != null && textSize != 0) {
            getEditText().setTextSize(textSize);
        }
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;

        if (getEditText() != null) {
            getEditText().setInputType(inputType);
        }
    }

    public void setText(String text) {
        if (getEditText() != null && text != null) {
            getEditText().setText(text);
        }
    }

    /**
     * Every text accessor goes through this, so the inner edit text of the floating-label view is
     * the single text source.
     */
    public EditText getEditText() {
        return floatLabaledGrayEditText.getEditText();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;

        if (textColor != 0 && getEditText() != null) {
            getEditText().setTextColor(textColor);
        }
    }

    public String getText() {
        // Returns an empty string rather than null when there is no edit text.
        return getEditText() != null ? getEditText().getText().toString() : "";
    }

    public void setHint(String hint) {
        this.hint = hint;

        floatLabaledGrayEditText.setHint(hint);
        // Both the shown hint and the original hint are stored on the floating-label view.
        floatLabaledGrayEditText.setOriginalHint(this.hint);
    }

    public void setEdtRequired(boolean edtRequired) {
        this.edtRequired = edtRequired;

        // Only a KREditText carries a required marker. After setting it, the hint is read back
        // from the edit text and passed through setHint, so the stored original hint matches what
        // the edit text now shows.
        if (getEditText() instanceof KREditText) {
            ((KREditText) getEditText()).setRequired(edtRequired);
            setHint(getEditText().getHint().toString());
        }
        // Before initDefaultSpinner there is no adapter, so the flag is only stored here and
        // applied when the adapter is installed.
        if (spnDefaultAdapter != null) {
            spnDefaultAdapter.setCanBeEmpty(!this.edtRequired);
            spnDefaultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Assumes the edit text exists. The keyboard is shown or hidden together with the focus
     * change.
     */
    public void setFocused(boolean focused) {
        if (focused) {
            getEditText().requestFocus();
            KeyboardUtil.showKeyboard(getContext(), getEditText());
        } else {
            getEditText().clearFocus();
            KeyboardUtil.hideKeyboard(getContext());
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        if (getEditText() != null) {
            getEditText().addTextChangedListener(textWatcher);
        }
    }

    /**
     * A background given to this container is applied to the floating-label view instead.
     */
    @Override
    public void setBackground(Drawable background) {
        if (floatLabaledGrayEditText != null) {
            floatLabaledGrayEditText.setBackground(background);
        }
    }

    public void setImgDrawable(Drawable imgDrawable, int drawableRsc) {
        if (civIcon != null) {
            civIcon.setVisibility(VISIBLE);
            civIcon.setImageDrawable(imgDrawable);
            // drawableRsc is only tested for zero; any non-zero value tints the shown drawable
            // white. The left margin makes room for the icon.
            if (drawableRsc != 0) {
                civIcon.setImageVectorColor(R.color.white);
            }
            floatLabaledGrayEditText.setLeftMargin(30);
        }
    }

    public void setImgCircleImage(String imgUrl, String text) {
        if (imgCircle != null) {
            imgCircle.setVisibility(VISIBLE);
            imgCircle.initWithImage(imgUrl, text);
            // The edit text is moved right to clear the avatar, and a right margin is reserved.
            floatLabaledGrayEditText.setLeftMarginEditText(20);

            floatLabaledGrayEditText.setRightMargin(65);
        }
    }

    public void setImgCircleColor(int color) {
        if (imgCircle != null && getEditText() != null) {
            // -1 means no color: the circle is hidden and the left inset removed. Any other value
            // shows a colored circle whose bottom margin is copied from the field so the two line
            // up.
            if (color != -1) {
                imgCircle.setVisibility(VISIBLE);
                imgCircle.initWithColor(color);
                floatLabaledGrayEditText.setLeftMarginEditText(20);

                floatLabaledGrayEditText.setRightMargin(25);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgCircle.getLayoutParams();
                layoutParams.bottomMargin = floatLabaledGrayEditText.getBottomMargin();
                imgCircle.setLayoutParams(layoutParams);
            }
            else {
                floatLabaledGrayEditText.setLeftMarginEditText(0);

                floatLabaledGrayEditText.setRightMargin(25);
                imgCircle.setVisibility(GONE);
            }
        }
    }

    /**
     * Takes a raw spinner row. When a hint is configured, row 0 is the hint row, so row 1 is the
     * first item.
     */
    public void setSelected(int position) {
        spnDefault.setSelection(position);
    }

    public void initDefaultSpinner(
            final KRHelpQuestionsAdapter krHelpQuestionsAdapter,
            int selectedIndex
    ) {
        this.spnDefaultAdapter = krHelpQuestionsAdapter;
        spnDefaultAdapter.setHint(hintSpinner);
        // Required fields may not be left empty, so canBeEmpty is the inverse of edtRequired.
        spnDefaultAdapter.setCanBeEmpty(!edtRequired);
        spnDefault.setAdapter(spnDefaultAdapter);
        // selectedIndex is passed as a raw spinner row, so with a hint it counts the hint row.
        spnDefault.setSelection(selectedIndex);
        spnDefault.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // With a hint, row 0 is the hint and items are shifted by one
                if (hintSpinner != null) {
                    // For example, with a hint and items A, B and C, row 2 writes B into the field
                    // and reports B, while row 0 clears the field and reports null.
                    if (position == 0) {
                        setText("");
                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.onItemSelected(null);
                        }
                    } else {
                        setText(spnDefaultAdapter.getItems().get(position - 1).toString());

                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.onItemSelected(spnDefaultAdapter.getItems()
                                    .get(position - 1));
                        }
                    }
                } else {
                    // Without a hint, rows and items line up one to one.
                    setText(spnDefaultAdapter.getItems().get(position).toString());

                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(spnDefaultAdapter.getItems().get(position));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onNothingSelected();
                }
            }

        });

        // Clicks on the edit text or on this container both open the spinner's dropdown.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spnDefault.performClick();
            }
        };

        getEditText().setOnClickListener(onClickListener);
        setOnClickListener(onClickListener);

        // Gaining focus, for instance by moving between fields, also opens the dropdown through
        // the same click path.
        getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    getEditText().performClick();
                }
            }
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Wires the same click and focus behavior as initDefaultSpinner, but runs the caller's
     * listener instead of opening the spinner, for fields with no adapter.
     */
    public void initEmptySpinner(View.OnClickListener onClickListener) {
        getEditText().setOnClickListener(onClickListener);
        setOnClickListener(onClickListener);

        getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    getEditText().performClick();
                }
            }
        });
    }

    /**
     * This view holds the listener as a raw type, so the object passed in is the adapter's item
     * unchecked, or null when the hint row is chosen.
     */
    public interface OnItemSelectedListener<T> {
        void onItemSelected(T object);

        void onNothingSelected();
    }

}
