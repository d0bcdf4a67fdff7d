/*
 * Builds the sheet's views in code: a card with rounded top corners, holding the hidden zoom
 * slider above a centred row of hidden 48 dp option buttons. Each button has a fixed resource id
 * that the listener uses to find it. onViewCreated hands the built view to the listener, which
 * picks and wires the options; onStart then pins the window to the bottom at full width. onDismiss
 * informs the listener unless dismiss(false) cleared notifyDismiss. The listener has to be set
 * before the view is created, or onInitialized is missed.
 */
package co.velvovex.klassroom.views;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.MetricsHelper;

import com.google.android.material.slider.Slider;

/**
 * Bottom sheet with the editing options of a book element: close, delete, rotate, choose photo,
 * save, put text, bigger and smaller text, edit text, and a zoom slider. Every option starts
 * hidden; the element shows the ones it supports in OnSuccessListener.onInitialized. The page
 * behind stays visible and undimmed.
 */
public class DialogFragmentFromBottom extends DialogFragment {

    /**
     * onInitialized receives the sheet's root view and the dialog itself; onDismissed receives the
     * closed dialog.
     */
    public interface OnSuccessListener {
        void onInitialized(View view, DialogFragmentFromBottom dialog);

        void onDismissed(DialogInterface dialog);
    }

    private OnSuccessListener onSuccessListener;
    /**
     * Starts true, so a plain dismiss() or a dismissal by the user reaches the listener; only
     * dismiss(false) clears it, and nothing sets it back.
     */
    private boolean notifyDismiss = true;

    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        this.onSuccessListener = onSuccessListener;
    }

    /**
     * With notify false the listener is not told, e.g. when the sheet is replaced by a new one.
     */
    public void dismiss(boolean notify) {
        // The flag is set before dismissing because onDismiss reads it during the dismissal.
        notifyDismiss = notify;
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // 12 dp at density 2.625 gives 31 px, truncated from 31.5.
        int padding = MetricsHelper.dpToPx(12);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        float radius = MetricsHelper.dpToPx(16f);
        // Radii come in pairs per corner: top-left, top-right, bottom-right, bottom-left. Only the
        // two top corners are rounded, and the bottom edge stays square against the screen's
        // bottom.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        background.setColor(ContextCompat.getColor(requireContext(), R.color.white));
        root.setBackground(background);

        Slider slider = new Slider(requireContext());
        // The id lets the listener find the slider and show it; while GONE it takes no space.
        slider.setId(R.id.slideZoom);
        slider.setVisibility(View.GONE);
        root.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout options = new LinearLayout(requireContext());
        options.setOrientation(LinearLayout.HORIZONTAL);
        // Centring keeps whichever options are shown grouped in the middle of the row.
        options.setGravity(Gravity.CENTER);
        root.addView(options, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The order of these calls is the left-to-right order of the buttons.
        addIconOption(options, R.id.flClose, android.R.drawable.ic_menu_close_clear_cancel);
        addIconOption(options, R.id.flDelete, android.R.drawable.ic_menu_delete);
        addIconOption(options, R.id.flRotate, android.R.drawable.ic_menu_rotate);
        addIconOption(options, R.id.flChoosePhoto, android.R.drawable.ic_menu_gallery);
        addIconOption(options, R.id.flPutText, android.R.drawable.ic_menu_add);
        addIconOption(options, R.id.flEditText, android.R.drawable.ic_menu_edit);
        addTextOption(options, R.id.flIncreaseText, "A+");
        addTextOption(options, R.id.flDecreaseText, "A-");
        addIconOption(options, R.id.flSave, android.R.drawable.ic_menu_save);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a listener every option stays hidden and only the padded empty card shows.
        if (onSuccessListener != null) {
            onSuccessListener.onInitialized(view, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can return null here, so the window settings are skipped in that case.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent window background lets the page show beyond the rounded top corners.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (notifyDismiss && onSuccessListener != null) {
            onSuccessListener.onDismissed(dialog);
        }
    }

    /**
     * Each option is a clickable 48 dp square frame with 4 dp on either side, hidden until the
     * listener shows it; callers add its icon or label to the returned frame.
     */
    private FrameLayout addOption(LinearLayout options, int id) {
        FrameLayout option = new FrameLayout(requireContext());
        option.setId(id);
        option.setVisibility(View.GONE);
        option.setClickable(true);
        int size = MetricsHelper.dpToPx(48);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(MetricsHelper.dpToPx(4), 0, MetricsHelper.dpToPx(4), 0);
        options.addView(option, params);
        return option;
    }

    private void addIconOption(LinearLayout options, int id, int icon) {
        ImageView image = new ImageView(requireContext());
        image.setImageResource(icon);
        // The colour filter tints the system icons to the same colour as the text options.
        image.setColorFilter(ContextCompat.getColor(requireContext(), R.color.krTextBlack));
        addOption(options, id).addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void addTextOption(LinearLayout options, int id, String label) {
        TextView text = new TextView(requireContext());
        text.setText(label);
        // The size is in sp, so it follows the user's font scale.
        text.setTextSize(18);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextColor(ContextCompat.getColor(requireContext(), R.color.krTextBlack));
        addOption(options, id).addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
