/*
 * A FrameLayout that holds a floating label TextView and at most one EditText, and moves the label
 * above the input as it gains focus or text. setAttributes builds and styles the label and adds it
 * first; the overridden addView then catches the EditText, places it at the bottom with margins
 * derived from the label's height, and wires its text and focus listeners. Those listeners send
 * every change through onFocusChanged and setShowHint, which swap the EditText between a resting
 * and a raised margin layout and fade and slide the label in or out. mHideAnimSet is shared so
 * that a show can cancel a running hide, and greyBackground holds whichever background was set
 * last.
 */
package co.velvovex.klassroom.views.edit_text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.AppUtil;
import co.velvovex.klassroom.util.MetricsHelper;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

/**
 * The label is always the first child. Methods that read mEditText, such as setShowHint,
 * onFocusChanged and the margin setters, need an EditText child to have been added first.
 */
public class FloatLabeledGrayEditText extends FrameLayout {
    private static final int DEFAULT_PADDING_LEFT = 2;
    private static final int DEFAULT_PADDING_TOP = 4;
    private static final int BACKGROUND_DRAWABLE = R.drawable.background_rounded_card_gray_border_grey;
    private Context mContext;
    private TextView mHintTextView;
    private EditText mEditText;
    private CharSequence originalHint;
    /**
     * When true, losing focus keeps the label shown and the EditText raised, the same as while
     * focused.
     */
    private boolean shouldShowHint;
    /**
     * Half the label's pixel height, set in addView. Resting layout is top = margin and bottom =
     * 1.5 × margin; raised layout is top = 2 × margin and bottom = margin / 2. For example, margin
     * 20 gives 20/30 at rest and 40/10 when raised.
     */
    private int margin;
    /**
     * Kept current by the setBackground override, so onFocusChanged reapplies whatever background
     * was set last.
     */
    private Drawable greyBackground;
    /**
     * The most recent hide animation, kept so a later show can cancel it.
     */
    private AnimatorSet mHideAnimSet;

    public FloatLabeledGrayEditText(Context context) {
        super(context);

        this.mContext = context;
        setAttributes(null);
    }

    public FloatLabeledGrayEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
        setAttributes(attrs);
    }

    public FloatLabeledGrayEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mContext = context;
        setAttributes(attrs);
    }

    /**
     * Runs from every constructor. The context-only constructor passes null attributes, so the
     * defaults apply.
     */
    private void setAttributes(AttributeSet attrs) {
        mHintTextView = new TextView(mContext);

        // With null attrs this still returns a TypedArray whose lookups give the defaults below.
        // It must be recycled, which happens at the end of this method.
        TypedArray attributeArray = mContext.obtainStyledAttributes(
                attrs,
                R.styleable.FloatLabeledEditText);

        int hintPadding = attributeArray.getDimensionPixelSize(
                R.styleable.FloatLabeledEditText_floatLabelHintPadding,
                0);
        // The default paddings of 2 dp and 4 dp are turned into pixels. At density 2 they give 4
        // px and 8 px. The bottom default of 10 is passed as pixels.
        int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PADDING_LEFT, this.getResources().getDisplayMetrics());
        int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PADDING_TOP, this.getResources().getDisplayMetrics());
        int hintPadding_left = attributeArray.getDimensionPixelSize(
                R.styleable.FloatLabeledEditText_floatLabelHintPadding_left,
                paddingLeft);
        int hintPadding_top = attributeArray.getDimensionPixelSize(
                R.styleable.FloatLabeledEditText_floatLabelHintPadding_top,
                paddingTop);
        int hintPadding_right = attributeArray.getDimensionPixelSize(
                R.styleable.FloatLabeledEditText_floatLabelHintPadding_right,
                0);
        int hintPadding_bottom = attributeArray.getDimensionPixelSize(
                R.styleable.FloatLabeledEditText_floatLabelHintPadding_bottom,
                10);
        Drawable hintBackground = attributeArray.getDrawable(
                R.styleable.FloatLabeledEditText_floatLabelBackground);

        // A nonzero uniform hint padding overrides all four per-side values.
        if (hintPadding != 0) {
            this.mHintTextView.setPadding(
                    hintPadding,
                    hintPadding,
                    hintPadding,
                    hintPadding);
        } else {
            this.mHintTextView.setPadding(
                    hintPadding_left,
                    hintPadding_top,
                    hintPadding_right,
                    hintPadding_bottom);
        }

        if (hintBackground != null)
            setHintBackground(hintBackground);

        // setTextSize(float) takes scaled pixels, so the label text is 12 sp.
        mHintTextView.setTextSize(12);
        mHintTextView.setTextColor(mContext.getResources().getColor(R.color.krSubtitle));
        // The label starts invisible and fully transparent, so the first show in setShowHint fades
        // it in from zero.
        mHintTextView.setVisibility(View.INVISIBLE);

        AnimatorProxy.wrap(mHintTextView).setAlpha(0);

        // The label is not an EditText, so this call passes through the addView override
        // unchanged.
        addView(mHintTextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "gilroy_medium.ttf");
        mHintTextView.setTypeface(typeFace);

        greyBackground = ContextCompat.getDrawable(getContext(), BACKGROUND_DRAWABLE);
        setBackground(greyBackground);

        // Default padding of 8 times the density on every side, applied only when no top padding
        // was given and not in the layout editor preview.
        if (!isInEditMode() && this.getPaddingTop() == 0) {
            int paddingPixel = 8;
            int paddingPx = (int) AppUtil.getDensity() * paddingPixel;
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        }

        attributeArray.recycle();
    }

    /**
     * Uses setBackground from API 16 and falls back to the older setBackgroundDrawable below it.
     */
    private void setHintBackground(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mHintTextView.setBackground(drawable);
        else
            mHintTextView.setBackgroundDrawable(drawable);
    }

    /**
     * Every addView overload ends up here. Only an EditText child gets new params. Height is the
     * label's text size in pixels plus its vertical padding: 24 px text with padding 8 and 10
     * gives 42, so margin = 21, topMargin = 21 and bottomMargin = 31.
     */
    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            if (mEditText != null) {
                // A second EditText is rejected because the whole layout state assumes a single
                // mEditText.
                throw new IllegalArgumentException("Can only have one Edittext subview");
            }

            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(params);
            frameLayoutParams.gravity = Gravity.BOTTOM;
            int height = (int) (mHintTextView.getTextSize() + mHintTextView.getPaddingBottom() + mHintTextView.getPaddingTop());
            margin = height / 2;
            frameLayoutParams.topMargin = margin;
            frameLayoutParams.bottomMargin = margin + (margin / 2);
            setEditText((EditText) child);

            // If the initial text is non-empty, setEditText has already shown the label at full
            // alpha. If it is empty, the label is already invisible. Either way no animation runs,
            // and the call mainly aligns the label's padding with the EditText's.
            setShowHint(!TextUtils.isEmpty(mEditText.getText()));
            // This colour lasts only until the first focus change, which sets krSubtitle.
            mHintTextView.setTextColor(mEditText.getCurrentHintTextColor());
            // The new params replace the caller's, so super lays the child out with bottom gravity
            // and the computed margins.
            params = frameLayoutParams;
        }

        super.addView(child, index, params);
    }

    private void setEditText(EditText child) {
        mEditText = child;

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits the EditText's existing params in place and reapplies them below.
                LayoutParams frameLayoutParams = (LayoutParams) mEditText.getLayoutParams();
                if (mEditText.isFocused())
                    setShowHint(true);
                else
                    setShowHint(TextUtils.isEmpty(s) && !shouldShowHint ? false : true);
                // Only raises the EditText. Clearing the text does not lower it here; lowering
                // happens in onFocusChanged when focus leaves an empty field.
                if (!TextUtils.isEmpty(s)) {
                    frameLayoutParams.topMargin = margin * 2;
                    frameLayoutParams.bottomMargin = margin / 2;
                }
                mEditText.setLayoutParams(frameLayoutParams);
            }
        });
        // Replaces any focus listener already on the EditText. A DoubleHintEditText's own listener
        // is called after the layout has been updated.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onFocusChanged(hasFocus);

                if (mEditText instanceof DoubleHintEditText) {
                    DoubleHintEditText doubleHintEditText = (DoubleHintEditText) mEditText;
                    if (doubleHintEditText.getOnFocusListener() != null) {
                        doubleHintEditText.getOnFocusListener().onFocusChanged(hasFocus);
                    }
                }
            }
        });

        // A DoubleHintEditText labels with its extended hint, while the field's own hint is kept
        // as originalHint.
        if (mEditText instanceof DoubleHintEditText) {
            mHintTextView.setText(((DoubleHintEditText) mEditText).getExtendedHint());
        } else
            mHintTextView.setText(mEditText.getHint());

        // Saved so the field's hint can be restored when focus leaves an empty field.
        originalHint = mEditText.getHint();

        // Pre-filled text shows the label at once with no animation.
        if (!TextUtils.isEmpty(mEditText.getText())) {
            mHintTextView.setVisibility(View.VISIBLE);
            AnimatorProxy.wrap(mHintTextView).setAlpha(1.0f);
        }
    }

    /**
     * Has two outcomes. The collapsed state runs only when focus is lost and shouldShowHint is
     * false; every other case raises the EditText and shows the label. Both branches apply the
     * same background and label colour.
     */
    private void onFocusChanged(boolean hasFocus) {
        LayoutParams frameLayoutParams = (LayoutParams) mEditText.getLayoutParams();
        if (!hasFocus && !shouldShowHint) {
            setBackground(greyBackground);
            mHintTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.krSubtitle));
            this.setElevation(0);
            // An unfocused field that has text keeps its raised layout and visible label.
            if (TextUtils.isEmpty(mEditText.getText())) {
                mEditText.setHint(originalHint);
                setShowHint(false);
                frameLayoutParams.topMargin = margin;
                frameLayoutParams.bottomMargin = margin + (margin / 2);
                mEditText.setLayoutParams(frameLayoutParams);
            }
        } else {
            mHintTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.krSubtitle));
            setBackground(greyBackground);
            if (mEditText instanceof DoubleHintEditText) {
                // While raised, the field's own hint becomes the example text or empty, so it does
                // not repeat the floating label.
                mEditText.setHint(((DoubleHintEditText) mEditText).getExample());
            } else
                mEditText.setHint("");
            frameLayoutParams.topMargin = margin * 2;
            frameLayoutParams.bottomMargin = margin / 2;
            mEditText.setLayoutParams(frameLayoutParams);
            setShowHint(true);
        }

        // Both branches animate alpha from 1 to 1, holding a visible label fully opaque; the
        // unfocused branch also sets alpha 1 directly first.
        if (hasFocus && mHintTextView.getVisibility() == View.VISIBLE) {
            ObjectAnimator.ofFloat(mHintTextView, "alpha", 1.0f, 1.0f).start();
        } else if (mHintTextView.getVisibility() == View.VISIBLE) {
            AnimatorProxy.wrap(mHintTextView).setAlpha(1.0f);
            ObjectAnimator.ofFloat(mHintTextView, "alpha", 1.0f, 1.0f).start();
        }

    }

    /**
     * Matches the label's left and right padding to the EditText's so the label lines up with the
     * typed text. This needs mEditText to be non-null.
     */
    private void setShowHint(boolean show) {
        this.mHintTextView.setPadding(mEditText.getPaddingLeft(),
                this.mHintTextView.getPaddingTop(),
                mEditText.getPaddingRight(),
                this.mHintTextView.getPaddingBottom());
        AnimatorSet animSet = null;
        // A show during a running hide cancels that hide and marks the label invisible, so the
        // show branch below starts a fresh fade-in.
        if (show && mHideAnimSet != null && mHideAnimSet.isRunning()) {
            mHideAnimSet.cancel();
            mHintTextView.setVisibility(View.INVISIBLE);
        }
        // Hides only a visible label: it slides down by one eighth of its height while fading out.
        // A 40 px label moves from 0 to 5.
        if (this.mHintTextView.getVisibility() == View.VISIBLE && !show) {
            animSet = new AnimatorSet();
            mHideAnimSet = animSet;
            animSet.playTogether(
                    ObjectAnimator.ofFloat(
                            mHintTextView,
                            "translationY",
                            0, mHintTextView.getHeight() / 8),
                    ObjectAnimator.ofFloat(
                            mHintTextView,
                            "alpha",
                            1.0f,
                            0.0f));
        } else if (this.mHintTextView.getVisibility() != View.VISIBLE && show) {
            animSet = new AnimatorSet();
            animSet.play(ObjectAnimator.ofFloat(
                    mHintTextView,
                    "translationY",
                    mHintTextView.getHeight() / 8, 0));
            if (mEditText.isFocused()) {
                AnimatorProxy.wrap(mHintTextView).setAlpha(0.0f);
                ObjectAnimator.ofFloat(mHintTextView, "alpha", 0.0f, 1.0f).start();
            } else {
                AnimatorProxy.wrap(mHintTextView).setAlpha(0.0f);
                ObjectAnimator.ofFloat(mHintTextView, "alpha", 0.0f, 1.0f).start();
            }

        }

        // The label is made visible at the start so the fade can be seen. At the end, visibility
        // and alpha are settled to match show.
        if (animSet != null) {
            animSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    mHintTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    mHintTextView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                    AnimatorProxy.wrap(mHintTextView).setAlpha(show ? 1.0f : 0.0f);
                }
            });
            animSet.start();
        }


    }

    /**
     * Returns null until an EditText child has been added.
     */
    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Updates the field hint and the label text but not originalHint, which is what onFocusChanged
     * restores.
     */
    public void setHint(String hint) {
        if (mEditText != null)
            mEditText.setHint(hint);
        if (mHintTextView != null)
            mHintTextView.setText(hint);
    }

    public void setOriginalHint(String origHint) {
        originalHint = origHint;
    }

    /**
     * Applies the focused or unfocused styling without moving real input focus.
     */
    public void setFocus(boolean hasFocus) {
        onFocusChanged(hasFocus);
    }

    /**
     * True pins the label in its raised state. False runs the unfocused path, which lowers the
     * EditText only if it is empty.
     */
    public void setShowHintAlways(boolean b) {
        shouldShowHint = b;
        onFocusChanged(shouldShowHint);
    }

    /**
     * Returns the label's text, which can differ from the EditText's current hint.
     */
    public CharSequence getHint() {
        return mHintTextView.getText();
    }

    /**
     * The dp value is converted to pixels and applied to both the EditText and the label so they
     * stay aligned.
     */
    public void setLeftMargin(int leftMargin) {
        LayoutParams frameLayoutParams = (LayoutParams) this.getEditText().getLayoutParams();
        frameLayoutParams.leftMargin = MetricsHelper.dpToPx(leftMargin);
        this.getEditText().setLayoutParams(frameLayoutParams);

        // Hint
        LayoutParams hintLayoutParams = (LayoutParams) mHintTextView.getLayoutParams();
        hintLayoutParams.leftMargin = MetricsHelper.dpToPx(leftMargin);
        mHintTextView.setLayoutParams(hintLayoutParams);
    }

    /**
     * Shifts only the EditText, leaving the label where it is.
     */
    public void setLeftMarginEditText(int leftMargin) {
        LayoutParams frameLayoutParams = (LayoutParams) this.getEditText().getLayoutParams();
        frameLayoutParams.leftMargin = MetricsHelper.dpToPx(leftMargin);
        this.getEditText().setLayoutParams(frameLayoutParams);
    }

    public void setRightMargin(int rightMargin) {
        LayoutParams frameLayoutParams = (LayoutParams) this.getEditText().getLayoutParams();
        frameLayoutParams.rightMargin = MetricsHelper.dpToPx(rightMargin);
        this.getEditText().setLayoutParams(frameLayoutParams);
        // hint
        LayoutParams hintLayoutParams = (LayoutParams) mHintTextView.getLayoutParams();
        hintLayoutParams.rightMargin = MetricsHelper.dpToPx(rightMargin);
        mHintTextView.setLayoutParams(hintLayoutParams);
    }

    /**
     * Pixel bottom margin of the EditText, which switches between 1.5 × margin and margin / 2 as
     * the field rests or rises.
     */
    public int getBottomMargin() {
        LayoutParams frameLayoutParams = (LayoutParams) this.getEditText().getLayoutParams();
        return frameLayoutParams.bottomMargin;
    }

    @Override
    public void setBackground(Drawable background) {
        // Recorded so that focus changes reapply this background rather than the default gray one.
        this.greyBackground = background;
        super.setBackground(background);
    }
}
