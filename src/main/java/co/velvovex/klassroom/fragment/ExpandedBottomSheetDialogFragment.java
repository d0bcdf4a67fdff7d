/*
 * Bottom sheet dialog that opens fully expanded instead of at its collapsed peek height. On
 * tablets it is narrowed to a fraction of the window width.
 */
package co.velvovex.klassroom.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.ScreenConfig;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ExpandedBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet is expanded from the show listener, once the dialog's content view exists.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // A zero delay runs the expansion on the next pass of the current thread's message
                // queue, after the show callback has returned.
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("RestrictedApi")
                    @Override
                    public void run() {
                        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                        // Skipping the collapsed state makes a downward drag go straight to hidden
                        // instead of stopping at the peek height.
                        behavior.setSkipCollapsed(true);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }, 0);
            }
        });
        return bottomSheetDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On tablets the dialog width is 45% of the first window-size value in landscape and 65%
        // in portrait, at full height. A value of 2000 px gives 900 px or 1300 px. Phones keep the
        // default layout.
        if (ScreenConfig.isTablet(getContext())) {
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getDialog() != null)
                    getDialog().getWindow().setLayout((int) (ScreenConfig.getWindowSize(getContext())[0] * 0.45), ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                if (getDialog() != null)
                    getDialog().getWindow().setLayout((int) (ScreenConfig.getWindowSize(getContext())[0] * 0.65), ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the onResume sizing so that rotating while the dialog is open applies the width
        // for the new orientation.
        if (ScreenConfig.isTablet(getContext())) {
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getDialog() != null)
                    getDialog().getWindow().setLayout((int) (ScreenConfig.getWindowSize(getContext())[0] * 0.45), ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                if (getDialog() != null)
                    getDialog().getWindow().setLayout((int) (ScreenConfig.getWindowSize(getContext())[0] * 0.65), ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
