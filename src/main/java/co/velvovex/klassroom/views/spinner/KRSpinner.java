/*
 * Compact dropdown view: a title text shows either the hint in hintColor or the chosen item's
 * label, while a spinner supplies the choices. An optional filter icon, sort label and chevron
 * decorate the row. initDefaultSpinner installs the adapter, preselection and selection listener,
 * and a container click either opens the spinner or runs a filter click listener. setText,
 * setTextColor and setSelected read the adapter, so they require initDefaultSpinner to have run
 * first.
 */
package co.velvovex.klassroom.views.spinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRHelpQuestionsAdapter;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

public class KRSpinner extends LinearLayout {

    private Spinner spnDefault;
    private OnItemSelectedListener onItemSelectedListener;
    private KRHelpQuestionsAdapter spnDefaultAdapter;

    protected int textColor = 0;
    protected float textSize = 0;
    protected boolean edtRequired = false;
    protected String hint;
    /**
     * A color resource id, resolved to a color in init.
     */
    private static int DEFAULT_TEXT_COLOR = R.color.krTextBlack;

    private int inputType;
    private String hintSpinner;
    private String hintSpinnerSearch;
    private boolean canBeEmpty = false;
    private KRTextView txtTitle;

    private KRColorImageView imgFilterIcon;
    private KRTitleTextView txtfilterBy;
    private KRColorImageView imgChevron;
    private View.OnClickListener clickListener;
    private int hintColor = 0;

    public KRSpinner(Context context) {
        super(context);
        init(context, null);
    }

    public KRSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(final Context context, AttributeSet attrs) {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_spinner, this);

        spnDefault = findViewById(R.id.spnDefault);
        txtTitle = findViewById(R.id.txtTitle);
        txtfilterBy = findViewById(R.id.txtfilterBy);
        imgFilterIcon = findViewById(R.id.imgFilterIcon);
        imgChevron = findViewById(R.id.imgChevron);

        // Resolved before the attributes are read, so a view created in code with no attributes
        // still gets a hint color.
        hintColor = getResources().getColor(DEFAULT_TEXT_COLOR);
        if (attrs != null) {
            TypedArray a = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.KRSpinner, 0, 0);
            // The hint color defaults to DEFAULT_TEXT_COLOR.
            hintSpinner = a.getString(R.styleable.KRSpinner_spinnerHintSpinner);
            hintSpinnerSearch = a.getString(R.styleable.KRSpinner_spinnerHintSpinnerSearch);
            edtRequired = a.getBoolean(R.styleable.KRSpinner_spinnerRequired, false);
            hintColor = a.getColor(R.styleable.KRSpinner_spinnerHintColor, getResources().getColor(DEFAULT_TEXT_COLOR));
            a.recycle();
        }

        // No adapter exists yet, so this only stores the flag; initDefaultSpinner applies it to
        // the adapter.
        setEdtRequired(edtRequired);

    }

    public void setTextColor(int color) {
        txtTitle.setTextColor(color);
        // The adapter is notified after the title color changes so its rows are bound again.
        spnDefaultAdapter.notifyDataSetChanged();
    }

    public void setTextSize(int size) {
        txtTitle.setTextSize(size);
    }

    public void setSelected(int position) {
       // Positions at or beyond the adapter's count are ignored instead of being passed to the
       // spinner.
       if(spnDefaultAdapter.getCount() > position)
        spnDefault.setSelection(position);
    }

    public void initDefaultSpinner(
            final KRHelpQuestionsAdapter krHelpQuestionsAdapter,
            int selectedIndex
    ) {
        this.spnDefaultAdapter = krHelpQuestionsAdapter;
        // The title starts as the hint in hintColor at size 13 until a preselection or selection
        // replaces it.
        setText(hintSpinner);
        setTextColor(hintColor);
        setTextSize(13);
        spnDefaultAdapter.setCanBeEmpty(!edtRequired);
        spnDefault.setAdapter(spnDefaultAdapter);
        // -1 means no preselection. selectedIndex indexes items directly; the spinner row is
        // shifted past the hint row when there is one.
        if (selectedIndex != -1 && spnDefaultAdapter.getCount() > selectedIndex) {
            // For example, with a hint and selectedIndex 2, the title shows item 2 and the spinner
            // moves to row 3.
            setText(spnDefaultAdapter.getItems().get(selectedIndex).toString());
            spnDefault.setSelection(hintSpinner != null ? selectedIndex + 1 : selectedIndex);
        }
        // A listener is only installed on the first call, and later calls keep it. It reads the
        // spnDefaultAdapter field, so it maps rows against the newest adapter.
        if (spnDefault.getOnItemSelectedListener() == null) {
            spnDefault.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // With no listener set, a selection changes nothing here, not even the title.
                    if (onItemSelectedListener == null) {
                        return;
                    }
                    // With a hint, row 0 is the hint and items are shifted by one
                    if (hintSpinner != null) {
                        if (position == 0) {
                            // Row 0 restores the hint text and reports null.
                            setText(hintSpinner);
                            onItemSelectedListener.onItemSelected(null);
                        } else {
                            setText(spnDefaultAdapter.getItems().get(position - 1).toString());
                            if (onItemSelectedListener != null) {
                                onItemSelectedListener.onItemSelected(spnDefaultAdapter.getItems().get(position - 1));
                            }
                        }

                    } else {
                        setText(spnDefaultAdapter.getItems().get(position).toString());
                        // The callback is posted to the view's message queue and runs after this
                        // event returns, and the item is looked up again at that time.
                        post(() -> {
                            if (onItemSelectedListener != null) {
                                onItemSelectedListener.onItemSelected(spnDefaultAdapter.getItems().get(position));
                            }
                        });

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onNothingSelected();
                    }
                }

            });
        }

        // A filter click listener, when set, runs on container clicks instead of opening the
        // dropdown.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                } else {
                    spnDefault.performClick();
                }
            }
        });

    }

    /**
     * Requires the adapter, since each title change notifies it.
     */
    private void setText(String text) {
        txtTitle.setText(text);
        spnDefaultAdapter.notifyDataSetChanged();
    }

    /**
     * Takes a drawable resource id.
     */
    public void setFilterIcon(int drawable) {
        imgFilterIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), drawable));
    }


    public void setFilterIconVisibility(boolean visibility) {
        imgFilterIcon.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void setSortTextVisibility(boolean visibility) {
        txtfilterBy.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void setChevronVisibility(boolean visibility) {
        imgChevron.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void setSortText(String text) {
        txtfilterBy.setText(text);
    }

    public void setEdtRequired(boolean edtRequired) {
        this.edtRequired = edtRequired;

        if (spnDefaultAdapter != null) {
            spnDefaultAdapter.setCanBeEmpty(!edtRequired);
            spnDefaultAdapter.notifyDataSetChanged();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Returns the typed listener held by this view, not the one on the inner spinner.
     */
    public OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }


    public void setOnFilterClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The object passed is the adapter's item, or null when the hint row is chosen.
     */
    public interface OnItemSelectedListener<T> {
        void onItemSelected(T object);

        void onNothingSelected();
    }
}
