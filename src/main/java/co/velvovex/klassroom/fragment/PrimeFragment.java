/*
 * Shows the prime tab: a list of offers held by KRClient, plus a footer image shown only when
 * there are none. The list is filled first from the client's current offers, then getOffers
 * fetches them for the user's country. updateUI redraws both after success and after error, and
 * again on every resume. updateBadge runs on resume and whenever a counts_updated event arrives.
 */
package co.velvovex.klassroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.PrimeOffersAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import java.util.HashMap;

public class PrimeFragment extends BaseFragment implements KREventListener {
    private RecyclerView offersList;
    private ImageView imgFooter;
    private PrimeOffersAdapter primeOffersAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initUI must come before updateUI, because updateUI uses the header, list and footer
        // views that initUI finds.
        View view = inflater.inflate(R.layout.fragment_prime, null);
        initUI(view);
        updateUI();
        return view;
    }


    private void initUI(View view) {
        // navigationHeaderView is not declared in this class, so it is a field inherited from
        // BaseFragment.
        navigationHeaderView = view.findViewById(R.id.navigationHeaderView);
        offersList = view.findViewById(R.id.offersList);
        imgFooter = view.findViewById(R.id.imgFooter);

        offersList.setNestedScrollingEnabled(false);
        offersList.setLayoutManager(new VerticalMenuLayoutManager(getContext()));
        primeOffersAdapter = new PrimeOffersAdapter(getContext());
        offersList.setAdapter(primeOffersAdapter);
        // Shows whatever offers the client already holds, before the network request below
        // completes.
        primeOffersAdapter.updateItems();


        // The offers are requested for the current user's country. Both outcomes end in updateUI,
        // so the footer and list always reflect the client's offers afterwards.
        KRClient.getInstance().getOffers(KRClient.getInstance().getUser().getCountry(), new KRApiHandler() {
            @Override
            public void onSuccess() {
                updateUI();
            }

            @Override
            public void onError(KRException error) {
                // getString and the dialog need the fragment to be attached, so the error message
                // is skipped once it has been detached.
                if (!isAdded()) return;
                MessageDialog.showAlertMsg(getContext(), getString(R.string.app_name), error.getMessage());
                updateUI();
            }
        });
    }

    public void updateUI() {
        navigationHeaderView.lblTitle.setText(R.string.str_label_tab_prime);

        // The footer appears only for an empty offer list. One offer or more hides it.
        if(KRClient.getInstance().getOffers().size()>0){
            imgFooter.setVisibility(View.GONE);
        }
        else{
            imgFooter.setVisibility(View.VISIBLE);
        }

        primeOffersAdapter.updateItems();
    }

    @Override
    public void onKREvent(KREvent e, HashMap<String, Object> extraData) {
        // BaseFragment's handling of the event runs before the badge check here.
        super.onKREvent(e, extraData);

        if(e==KREvent.counts_updated){
            updateBadge();
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Redraws on every resume, so offers changed while the tab was hidden show up on return.
        updateUI();
        updateBadge();


    }

    private void updateBadge(){


    }


}
