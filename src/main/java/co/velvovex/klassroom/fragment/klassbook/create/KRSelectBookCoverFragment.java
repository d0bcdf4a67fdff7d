/*
 * Lets the user pick a cover photo for a class's book. The class ID from the arguments is resolved
 * from the KRClient class cache, or from a fetched class list, and only then does updateUI wire up
 * the header and the cover button. Tapping the button checks the camera and storage permissions
 * and either opens a bottom sheet of photo sources or requests them. A photo chosen there, whether
 * a remote attachment or a local file, is loaded into the cover image with Picasso. createBook
 * generates a gallery-based book for the class and opens its preview activity.
 */
package co.velvovex.klassroom.fragment.klassbook.create;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookPreviewActivity;
import co.velvovex.klassroom.fragment.BaseFragment;
import co.velvovex.klassroom.fragment.KRBottomPhotosDialogFragment;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView;

import com.squareup.picasso.Picasso;

import pub.devrel.easypermissions.EasyPermissions;

public class KRSelectBookCoverFragment extends BaseFragment {
    /**
     * Stays null until initVariable resolves it. showTakePhotosDialog and createBook read its ID,
     * and the button that leads to the sheet is wired only in updateUI, after resolution.
     */
    private KRKlass klass = null;
    private String navigationName;
    private Button btnChooseCover;
    private KRColorImageView imgCover;

    /**
     * Stores the class ID and the navigation name that the back action dismisses when this screen
     * is the root.
     */
    public static KRSelectBookCoverFragment newInstance(String klassID,String navigationName) {
        Bundle args = new Bundle();
        args.putString("klassID",klassID);
        args.putString("navigationName",navigationName);
        KRSelectBookCoverFragment fragment = new KRSelectBookCoverFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new view is inflated and wired on every call, so listeners and the class lookup are
        // repeated each time the view is recreated.
        View view = inflater.inflate(R.layout.activity_klassbook_choose_cover_image, null);


       initUI(view);
        initVariable(  view);


        return view;
    }

    /**
     * Reads the navigation name before any lookup, because the header's back action built in
     * updateUI depends on it.
     */
    public void initVariable(View view) {
        if(getArguments() !=null)
        {
            navigationName = getArguments().getString("navigationName");
            String klassID = getArguments().getString("klassID");
            // The cached class is tried first. If it is missing, the class list is fetched and the
            // lookup is repeated in the callback, unless the fragment has left its activity by then.
            klass = KRClient.getInstance().getKlasses().get(klassID);

            if(klass == null)
            {
                KRClient.getInstance().getKlasses(new KRApiHandler(){
                    @Override
                    public void onSuccess() {
                        if (getActivity() == null) return;
                        klass = KRClient.getInstance().getKlasses().get(klassID);
                        updateUI(view);
                    }
                });
            }else
            {
                updateUI(view);
            }
        }
    }

    /**
     * A back stack of fewer than two entries means this screen is the root, so a close button is
     * shown.
     */
    private void updateUI(View view)
    {
        if(getParentFragmentManager().getBackStackEntryCount() < 2)
                navigationHeaderView.enableCloseButton();

        navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {

            @Override
            public void onBack() {
                // With two or more entries, back pops to the previous fragment. Otherwise it
                // dismisses the whole navigation flow named by navigationName.
                if(getParentFragmentManager().getBackStackEntryCount() >1)
                    getParentFragmentManager().popBackStack();
               else
                NavigationContoller.getInstance().dismiss(navigationName, (BaseActivity) getActivity());
            }
        });
        navigationHeaderView.lblTitle.setText(R.string.title_your_klassbook);
        navigationHeaderView.setActionListener(new KRNavigationHeaderViewActionListener() {
            @Override
            public void onAction() {
            }
        });
        // The header shows a Next label, but the action listener set just above is empty.
        navigationHeaderView.setActionText(R.string.str_label_next);

        // The cover button becomes active only here, after the class lookup has finished.
        btnChooseCover.setOnClickListener(v->{showTakePhotosDialog();});
    }

    private void initUI(View view) {
        navigationHeaderView = (KRNavigationHeaderView) view.findViewById(R.id.navigationHeaderView);
        btnChooseCover = (Button) view.findViewById(R.id.btnChooseCover);
        imgCover = (KRColorImageView) view.findViewById(R.id.imgCover);

    }

    private void showTakePhotosDialog() {
        // All three permissions must be held for the sheet to open. If any is missing, they are
        // requested together with the request code Constants.kPERMISSION_CAMERA_STORAGE, and this
        // tap opens nothing.
        final String[] PERMISSIONS_CAMERA = {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (EasyPermissions.hasPermissions(getActivity(), PERMISSIONS_CAMERA)) {
            // The first argument is null and the class ID and navigation name are passed on, so
            // the sheet relies on the class being resolved.
            KRBottomPhotosDialogFragment modalBottomSheet = KRBottomPhotosDialogFragment.newInstance(null, klass.getId(), navigationName);



            // The two overloads cover a remote attachment, loaded by URL, and a local file. Both
            // close the sheet before Picasso loads the image into imgCover.
            modalBottomSheet.setOnSuccessListener(new KRBottomPhotosDialogFragment.OnSuccessListener() {
                @Override
                public void onSuccess(KRAttachment attachment) {
                    modalBottomSheet.dismiss();
                    Picasso.with(getActivity()).load(attachment.getUrl()).into(imgCover);
                }

                @Override
                public void onSuccess(KRFile file) {
                    modalBottomSheet.dismiss();
                    Picasso.with(getActivity()).load(file.toFile()).into(imgCover);
                }
            });
            // The sheet is shown through the parent fragment manager under the tag "BookCover".
            modalBottomSheet.show(this.getParentFragmentManager(), "BookCover");


        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.str_guide_permission_camera), Constants.kPERMISSION_CAMERA_STORAGE, PERMISSIONS_CAMERA);
        }
    }


    /**
     * Generates a book from the class ID and name with the gallery strategy name. On success it
     * finishes the host activity and opens the new book's preview. finish() only schedules the
     * close, so getContext() still returns the activity right after it.
     */
    private void createBook()
    {
            ProgressDlg.showProcess(getContext(), "");
            KRBook.generate(klass.getId(), Strategy.BY_GALLERY.toString(), klass.getName(), null, true, new KRApiHandler<KRBook>() {
                @Override
                public void onSuccess(KRBook book) {
                    getActivity().finish();
                    Intent intent = new Intent(getContext(), KRBookPreviewActivity.class);
                    intent.putExtra("bookID",book.getBookID());
                    getContext().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                }

                @Override
                public void onError(KRException error) {
                    ProgressDlg.closeprocess(getContext());
                    MessageDialog.showErrorAlert(getContext(), error);
                }
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    /**
     * toString() on a constant returns its name, so createBook sends the string "BY_GALLERY" as
     * the strategy.
     */
    private enum Strategy {
        BY_GALLERY, BY_MONTH, BLANK
    }
}
