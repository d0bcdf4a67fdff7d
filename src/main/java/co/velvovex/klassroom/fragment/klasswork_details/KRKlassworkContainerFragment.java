package co.velvovex.klassroom.fragment.klasswork_details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

/**
 * View what is shown on fragment for klasswork details container
 */
public class KRKlassworkContainerFragment extends BaseFragment implements KREventListener {
    private KRKlass klass;

    /**
     * Called when the fragment has created view
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState previous stored values
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_fragment, null);

        initVariable(view);

        return view;
    }

    /**
     * Function that loads all important classes needed for views
     *
     * @param view view root
     */
    private void initVariable(View view) {
        // getting extra's from bundle
        String strKlassID = getArguments().getString("klassID");

        // getting klass by ID
        klass = KRClient.getInstance().getKlasses().get(strKlassID);
        // When the klass is not cached yet, the view is returned empty. The child fragment is
        // added later from the fetch callback, once the cache has been refreshed.
        if (klass == null) {
            KRClient.getInstance().getKlasses(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    klass = KRClient.getInstance().getKlasses().get(strKlassID);
                    if (klass == null) {
                        return;
                    }
                    _initAfter(view);
                }
            });
            return;
        }

        _initAfter(view);
    }

    /**
     * Function that inflates view only it's klass is already initialized
     *
     * @param view view root
     */
    private void _initAfter(View view) {
        // Parents go straight to the work details, while other members get the list of assigned
        // students. Both children receive this fragment's own arguments, so they read the same
        // klassID and other keys.
        if (klass.getMember().isParent()) {
            // showing details for student work
            KRKlassworkStudentWorkDetailsFragment studentWorkDetailsFragment = new KRKlassworkStudentWorkDetailsFragment();
            studentWorkDetailsFragment.setArguments(getArguments());
            replaceFragmentWithAnimation(studentWorkDetailsFragment, true, R.id.fragment_container, null);
        } else {
            // showing assigned students list
            KRKlassworkStudentWorkFragment studentWorkFragment = new KRKlassworkStudentWorkFragment();
            studentWorkFragment.setArguments(getArguments());
            replaceFragmentWithAnimation(studentWorkFragment, false, R.id.fragment_container, null);
        }
    }
}
