/*
 * Shows a score and its maximum side by side from the view_score_text layout, for example "7"
 * followed by "/10". init reads the KRScoreTextView attributes, applies the shared color and the
 * two pixel sizes, then sets the max score and the score. A missing score is shown as "---", while
 * a missing max score hides its view.
 */
package co.velvovex.klassroom.views.text_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.velvovex.klassroom.R;

public class KRScoreTextView extends LinearLayout {
    TextView txtSore, txtMaxScore;
    /**
     * Both sizes are in pixels, read with getDimensionPixelSize and applied with COMPLEX_UNIT_PX.
     */
    private float scoreSize, maxScoreSize;
    /**
     * One color for both text views; 0 means keep the layout colors.
     */
    private int textColor;
    private String score, maxScore;

    public KRScoreTextView(Context context) {
        super(context);
        init(context, null);
    }

    public KRScoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRScoreTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public KRScoreTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    public void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_score_text, this);

        txtSore = findViewById(R.id.txtScore);
        txtMaxScore = findViewById(R.id.txtMaxScore);

        if (attrs != null) {
            TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.KRScoreTextView, 0, 0);
            // Without attrs these stay 0 or null, so no color or size is applied, the max score is
            // hidden and the score shows "---".
            textColor = attr.getColor(R.styleable.KRScoreTextView_scoreTextColor, 0);
            scoreSize = attr.getDimensionPixelSize(R.styleable.KRScoreTextView_scoreScoreSize, 0);
            maxScoreSize = attr.getDimensionPixelSize(R.styleable.KRScoreTextView_scoreMaxScoreSize, 0);
            score = attr.getString(R.styleable.KRScoreTextView_scoreScore);
            maxScore = attr.getString(R.styleable.KRScoreTextView_scoreMaxScore);
            attr.recycle();
        }

        setTextColor(textColor);
        setScoreSize(scoreSize);
        setMaxScoreSize(maxScoreSize);
        setMaxScoreText(maxScore);
        setScoreText(score);
    }

    private void setMaxScoreText(String maxScore) {
        this.maxScore = maxScore;
        if (maxScore != null) {
            // The slash is added here, so callers pass only the number: "10" is shown as "/10".
            txtMaxScore.setText("/" + maxScore);
            txtMaxScore.setVisibility(VISIBLE);
        } else {
            txtMaxScore.setVisibility(GONE);
        }
    }

    public void setScoreText(String score) {
        this.score = score;
        // Null or empty both show the "---" placeholder, and the score view stays visible.
        if (score == null || score.isEmpty())
            txtSore.setText("---");
        else
            txtSore.setText(score);
    }

    public void setText(String score, String maxScore) {
        this.score = score;
        this.maxScore = maxScore;

        setScoreText(score);
        setMaxScoreText(maxScore);

        // Only when both values are null is the whole view hidden; this method never sets it back
        // to visible.
        if (score == null && maxScore == null)
            setVisibility(GONE);
    }

    public void setTextColor(int color) {
        this.textColor = color;

        // Both children must exist and the color must be non-zero; then the same color goes to
        // both, so they cannot differ through this setter.
        if (color != 0 && txtSore != null && txtMaxScore != null) {
            txtSore.setTextColor(color);
            txtMaxScore.setTextColor(color);
        }

    }

    public void setScoreSize(float size) {
        this.scoreSize = size;
        // Sizes of 0 or below are stored but not applied, leaving the layout's text size.
        if (size > 0 && txtSore != null) {
            txtSore.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public void setMaxScoreSize(float size) {
        this.maxScoreSize = size;
        if (size > 0 && txtMaxScore != null) {
            txtMaxScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
