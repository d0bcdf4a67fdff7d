/*
 * Renders one delivery address card or an "add address" placeholder, switching between them by
 * toggling two containers. The address text is built line by line in a shared
 * SpannableStringBuilder: a bold name, the street, a second address line, and then postal code,
 * city, optional state and country. initSelectableAddress adds a selection marker, delete and
 * dispatch controls, while initAddress and initReadOnlyAddress show a plainer form. An error state
 * turns the border red and remembers the previous border color so clearing the error can put it
 * back. init must run before any setter, because every setter uses the cached child views.
 */
package co.velvovex.klassroom.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.text_view.KRTextView;

import com.github.florent37.shapeofview.shapes.RoundRectView;

public class KRDeliveryAddressView extends ConstraintLayout {
    private KRColorImageView civSelectStatus, civEdit, civDelete;
    private KRTextView txtHint, txtEmptyHint;
    private KRTextView txtContent;
    private ConstraintLayout clContainer;
    private Button btnAction;
    private ConstraintLayout clAddAddress;
    private RoundRectView rrvContainer;
    private boolean isSelected;
    /**
     * Accumulates the address lines. The init methods clear it before adding new ones.
     * setContentText can replace it or set it to null, and addLineToContent then starts a fresh
     * builder.
     */
    private SpannableStringBuilder contentText = new SpannableStringBuilder();
    private String hintText, emptyHintText;
    private float hintTextSize, contentTextSize;
    private int hintColor, textColor;
    private KRTextView txtErrorMessage;
    private boolean isErrorRequired = false;
    private String errorMessage = null;
    /**
     * Border color saved when an error is first shown; 0 means nothing is saved.
     */
    private int currentBorderColor = 0;

    public KRDeliveryAddressView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public KRDeliveryAddressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public KRDeliveryAddressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Passing null hides the hint instead of showing empty text.
     */
    public void setHintText(String text) {
        hintText = text;
        if (hintText != null) {
            txtHint.setText(hintText);
            txtHint.setVisibility(VISIBLE);
        } else {
            txtHint.setVisibility(GONE);
        }
    }

    /**
     * Passing null hides the empty-state hint.
     */
    public void setEmptyHintText(String text) {
        emptyHintText = text;
        if (text != null) {
            txtEmptyHint.setVisibility(VISIBLE);
            txtEmptyHint.setText(emptyHintText);
        } else {
            txtEmptyHint.setVisibility(GONE);
        }
    }

    public void addLineToContent(String text) {
        addLineToContent(text, false);
    }

    /**
     * Null text is skipped. A newline goes in only when the builder already has text and the new
     * text is non-empty, so an empty second address line adds no blank line. For example, "A B"
     * followed by "" stays "A B", and then "1 Main St" gives "A B\n1 Main St". A bold span covers
     * the whole added line.
     */
    public void addLineToContent(String text, boolean isBold) {
        if (null == text) return;
        if (null == contentText) {
            contentText = new SpannableStringBuilder();
        }
        SpannableString textStr = new SpannableString(text);
        if (isBold) {
            final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            textStr.setSpan(boldSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!contentText.toString().isEmpty() && !text.isEmpty()) {
            contentText.append("\n");
        }
        contentText.append(textStr);
        txtContent.setText(contentText);
    }

    /**
     * The builder passed in becomes the live content, and later addLineToContent calls append to
     * it. Null hides the content view.
     */
    public void setContentText(SpannableStringBuilder text) {
        contentText = text;
        if (contentText != null) {
            txtContent.setVisibility(VISIBLE);
            txtContent.setText(contentText);
        } else {
            txtContent.setVisibility(GONE);
        }
    }

    /**
     * Takes a color value, not a resource ID. 0 is treated as unset and leaves the current color
     * alone.
     */
    public void setTextColor(int color) {
        textColor = color;
        if (textColor != 0) {
            if (txtContent != null) {
                txtContent.setTextColor(textColor);
            }
        }
    }

    public void setHintTextColor(int color) {
        hintColor = color;
        if (hintColor != 0) {
            if (txtHint != null) {
                txtHint.setTextColor(hintColor);
            }
        }
    }

    /**
     * Sizes are in sp; zero or negative values are stored but not applied.
     */
    public void setHintTextSize(float size) {
        hintTextSize = size;
        if (hintTextSize > 0) {
            if (txtHint != null) {
                txtHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, hintTextSize);
            }
        }
    }

    public void setContentTextSize(float size) {
        contentTextSize = size;
        if (contentTextSize > 0) {
            if (txtContent != null) {
                txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize);
            }
        }
    }

    /**
     * Shows only the add-address placeholder. Clearing the content also lets
     * setOnEmptyAddressClickListener attach afterwards.
     */
    public void initEmptyAddress() {
        if (contentText != null) contentText.clear();
        clAddAddress.setVisibility(VISIBLE);
        clContainer.setVisibility(GONE);
    }

    /**
     * Fills the card in its selectable form. For example, postal code "1000", city "X", an empty
     * state and a country resolving to "Y" give the last line "1000 X, Y". showDispatch both shows
     * the dispatch button and sets the selected look.
     */
    public void initSelectableAddress(KRDeliveryAddress deliveryAddress, boolean showHint, boolean showDispatch){
        if (contentText != null) contentText.clear();
        clAddAddress.setVisibility(GONE);
        clContainer.setVisibility(VISIBLE);
        String personName = deliveryAddress.getFirstName() + " " + deliveryAddress.getLastName();
        addLineToContent(personName, true);
        addLineToContent(deliveryAddress.getStreetAddress());
        addLineToContent(deliveryAddress.getAddressLine2());
        String countryLine = deliveryAddress.getPostalCode() + " " + deliveryAddress.getCity() + ", ";
        if (deliveryAddress.getState() != null && !deliveryAddress.getState().isEmpty()) {
            countryLine += deliveryAddress.getState() + ", ";
        }
        // The code passed is getCountyCode as returned by the address model; its lookup result is
        // concatenated into the line.
        countryLine += Country.loadCountryByCode(deliveryAddress.getCountyCode());
        addLineToContent(countryLine);
        civEdit.setVisibility(VISIBLE);
        civDelete.setVisibility(VISIBLE);
        btnAction.setVisibility(showDispatch ? VISIBLE : GONE);
        setAddressSelected(showDispatch);
        setHintText(getContext().getString(R.string.str_default).toUpperCase());
        setHintTextSize(12F);
        setHintTextColor(ContextCompat.getColor(getContext(), R.color.krPrimary));
        // setHintText above made the hint visible, so this line has to come after it for showHint
        // to decide the final visibility.
        txtHint.setVisibility(showHint ? VISIBLE : GONE);
    }

    /**
     * Builds the same address lines as the selectable form but shows only the edit control, labels
     * the hint as the delivery address and sets the viewBkg background. It does not touch the
     * border color.
     */
    public void initAddress(KRDeliveryAddress krDeliveryAddress) {
        if (contentText != null) contentText.clear();
        clAddAddress.setVisibility(GONE);
        clContainer.setVisibility(VISIBLE);
        if (contentText != null) contentText.clear();
        String personName = krDeliveryAddress.getFirstName() + " " + krDeliveryAddress.getLastName();
        addLineToContent(personName, true);
        addLineToContent(krDeliveryAddress.getStreetAddress());
        addLineToContent(krDeliveryAddress.getAddressLine2());
        String countryLine = krDeliveryAddress.getPostalCode() + " " + krDeliveryAddress.getCity() + ", ";
        if (krDeliveryAddress.getState() != null && !krDeliveryAddress.getState().isEmpty()) {
            countryLine += krDeliveryAddress.getState() + ", ";
        }
        countryLine += Country.loadCountryByCode(krDeliveryAddress.getCountyCode());
        addLineToContent(countryLine);
        civEdit.setVisibility(VISIBLE);
        civDelete.setVisibility(GONE);
        civSelectStatus.setVisibility(GONE);
        btnAction.setVisibility(GONE);
        setHintText(getContext().getString(R.string.lbl_kb_your_delivery_address));
        setHintTextSize(12F);
        clContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.viewBkg));
    }

    /**
     * Same as initAddress with the edit control hidden as well.
     */
    public void initReadOnlyAddress(KRDeliveryAddress krDeliveryAddress) {
        initAddress(krDeliveryAddress);
        civEdit.setVisibility(GONE);
    }

    public void clearAddress() {
        if (contentText != null) contentText.clear();
        initEmptyAddress();
    }

    /**
     * Both branches show the status icon and differ only in icon, border color and background.
     * This overwrites any background an init method set earlier.
     */
    public void setAddressSelected(boolean isSelected) {
        this.isSelected = isSelected;
        if (isSelected) {
            civSelectStatus.setVisibility(VISIBLE);
            civSelectStatus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_check_round_blue));
            rrvContainer.setBorderColor(ContextCompat.getColor(getContext(), R.color.krPrimary));
            clContainer.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.krBlueTransperent));
        } else {
            civSelectStatus.setVisibility(VISIBLE);
            civSelectStatus.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_circle_stroke));
            rrvContainer.setBorderColor(ContextCompat.getColor(getContext(), R.color.krBackBackground));
            clContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Null listeners are ignored, so these setters cannot remove a listener that is already
     * attached.
     */
    public void setOnDeleteClickListener(OnClickListener onClickListener) {
        if (null != onClickListener) {
            this.civDelete.setOnClickListener(onClickListener);
        }
    }

    public void setOnEditClickListener(OnClickListener onClickListener) {
        if (null != onClickListener) {
            this.civEdit.setOnClickListener(onClickListener);
        }
    }

    public void setOnDispatchClickListener(OnClickListener onClickListener){
        if (null != onClickListener) {
            this.btnAction.setOnClickListener(onClickListener);
        }
    }

    /**
     * Attaches only if the content is empty at the time of the call, so call it after
     * initEmptyAddress or clearAddress.
     */
    public void setOnEmptyAddressClickListener(OnClickListener onClickListener) {
        if (null != onClickListener && contentText.toString().isEmpty()) {
            this.clAddAddress.setOnClickListener(onClickListener);
        }
    }

    public void setBorderWidthDp(int borderWidthDpe){
        rrvContainer.setBorderWidthDp(borderWidthDpe);
    }

    /**
     * Inflates the layout into this view and caches the children; each constructor calls it first.
     */
    public void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_delivery_adress, this);
        rrvContainer = findViewById(R.id.rrvContainer);
        clContainer = findViewById(R.id.clContainer);
        txtHint = findViewById(R.id.txtHint);
        txtEmptyHint = findViewById(R.id.txtEmptyHint);
        txtContent = findViewById(R.id.txtContent);
        txtErrorMessage = findViewById(R.id.txtErrorMessage);
        civSelectStatus = findViewById(R.id.civSelectStatus);
        civEdit = findViewById(R.id.civEdit);
        civDelete = findViewById(R.id.civDelete);
        btnAction = findViewById(R.id.btnAction);
        clAddAddress = findViewById(R.id.clAddAddress);
    }

    public void setHintVisibility(boolean visibility) {
        txtHint.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * 0 makes both containers transparent with no background drawable; any other ID sets a
     * drawable on the outer container only.
     */
    public void setAddressBackground(int resourceID) {
        if (resourceID == 0) {
            rrvContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
            rrvContainer.setBackground(null);
            clContainer.setBackground(null);
            clContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            rrvContainer.setBackground(getResources().getDrawable(resourceID));
        }
    }

    /**
     * true shows the localized "required" text as the error; false clears the error.
     */
    public void setErrorRequired(boolean errorRequired) {
        isErrorRequired = errorRequired;
        if (isErrorRequired) {
            setErrorMessage(getContext().getString(R.string.required));
        } else {
            setErrorMessage(null);
        }
    }

    /**
     * The border color is saved only when nothing is saved yet, so showing a second error does not
     * record red as the color to restore. Clearing puts back the saved color and resets the slot
     * to 0.
     */
    private void setErrorMessage(String error) {
        errorMessage = error;
        if (errorMessage != null) {
            txtErrorMessage.setError(errorMessage);
            txtErrorMessage.setText(errorMessage);
            txtErrorMessage.setVisibility(VISIBLE);
            if (currentBorderColor == 0) {
                currentBorderColor = rrvContainer.getBorderColor();
            }
            rrvContainer.setBorderColor(getContext().getResources().getColor(R.color.krRed));
        } else {
            txtErrorMessage.setVisibility(GONE);
            txtErrorMessage.setError(null);
            if (currentBorderColor != 0) {
                rrvContainer.setBorderColor(currentBorderColor);
                currentBorderColor = 0;
            }
        }
    }

    /**
     * Has no effect while the card has no content. Otherwise, isCheckValid true shows the message
     * and false clears the error.
     */
    public void updateError(boolean isCheckValid, String message) {
        if (contentText != null && !contentText.toString().isEmpty()) {
            if (isCheckValid) {
                setErrorMessage(message);
            } else {
                setErrorMessage(null);
            }
        }
    }
}
