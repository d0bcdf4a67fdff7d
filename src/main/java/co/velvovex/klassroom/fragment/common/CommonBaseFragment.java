/*
 * Gives fragments a base that inflates a layout chosen by the subclass and paints a five-color
 * diagonal gradient behind it, along with helpers that detach the fragment from whatever hosts it.
 * removeItselfFromParent picks the path: a nested fragment is removed through its parent's child
 * fragment manager, and a top-level one is handed to the host activity's removeFragment.
 */
package co.velvovex.klassroom.fragment.common;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.common.SingleFragmentActivity;

import com.annimon.stream.Optional;

public abstract class CommonBaseFragment extends Fragment {

    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, so the container only supplies layout params and the
        // framework attaches the view later.
        View view = inflater.inflate(getLayoutResId(), container, false);

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TR_BL,
                new int[]{
                        ContextCompat.getColor(view.getContext(), R.color.krCyan),
                        ContextCompat.getColor(view.getContext(), R.color.krAzure),
                        ContextCompat.getColor(view.getContext(), R.color.krVibrantBlue),
                        ContextCompat.getColor(view.getContext(), R.color.krBluePurple),
                        ContextCompat.getColor(view.getContext(), R.color.krBarney)
                });
        // Only layouts that contain a view with id rlContainer get the gradient; other layouts
        // keep their own background.
        RelativeLayout rlContainer = view.findViewById(R.id.rlContainer);
        if (rlContainer != null) {
            rlContainer.setBackground(gradient);
        }
        return view;
    }

    protected void removeItselfFromActivity() {
        // Once the fragment is detached, getActivity returns null and nothing is removed.
        Optional.ofNullable(getActivity()).executeIfPresent(activity -> {
            // The host activity must be a SingleFragmentActivity, or this cast throws
            // ClassCastException.
            SingleFragmentActivity lActivity = (SingleFragmentActivity) activity;
            lActivity.removeFragment(CommonBaseFragment.this);
        });
    }

    protected void removeItselfFromParentFragment() {
        Optional.ofNullable(getParentFragment()).ifPresent(fragment -> {
            FragmentManager lFragmentManager = fragment.getChildFragmentManager();
            lFragmentManager
                    .beginTransaction()
                    .remove(CommonBaseFragment.this)
                    .commit();
        });
    }

    /**
     * Checks for a parent fragment first, so a nested fragment is never handed to the activity's
     * removeFragment.
     */
    protected void removeItselfFromParent() {
        Optional.ofNullable(getParentFragment()).ifPresentOrElse(
                fragment -> removeItselfFromParentFragment(),
                this::removeItselfFromActivity
        );
    }
}
