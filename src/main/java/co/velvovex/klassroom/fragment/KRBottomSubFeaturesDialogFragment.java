/*
 * Shows the features and price of one teacher subscription offer in a bottom sheet with Free,
 * Initial and Full tabs. The offer type arrives as an enum name in the arguments. updateUI looks
 * up its Offer through DummyDataUtil, fills the feature list, price and title, and selects the
 * matching tab. Switching tabs repeats the same lookup for the chosen plan, using tabMenu to turn
 * a tab index back into a subscription type.
 */
package co.velvovex.klassroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.KRSubFeaturesAdapter;
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager;
import co.velvovex.klassroom.model.KRTeacherSubscriptions;
import co.velvovex.klassroom.model.subscription_plans.Offer;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.KeyboardUtilForBottomSheet;
import co.velvovex.klassroom.views.tab.KRTopTabView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class KRBottomSubFeaturesDialogFragment extends ExpandedBottomSheetDialogFragment {

    /**
     * Argument key that holds the name of a KRTeacherSubscriptions constant.
     */
    private static final String TYPE = "offer_type";
    ArrayList<Offer> data = new ArrayList<>();
    /**
     * Plan shown when the sheet opens, parsed from the arguments; it stays null when there are no
     * arguments, and then no view is set up.
     */
    KRTeacherSubscriptions offerType = null;
    private TextView txtPrice;
    private RecyclerView rvList;
    private KRSubFeaturesAdapter featuresAdapter;
    private KRTopTabView tabView;
    private ImageView imgCloseDialog;
    private TextView txtCurrency;
    private TextView txtTitle;
    /**
     * Maps tab positions to plan types and is filled in the same order as the tab labels, so index
     * 0 is FREE, 1 is INITIAL and 2 is FULL.
     */
    private ArrayList<KRTeacherSubscriptions> tabMenu = new ArrayList<>();

    public KRBottomSubFeaturesDialogFragment() {
    }

    /**
     * value must be the exact name of a KRTeacherSubscriptions constant, such as the result of its
     * name(), because it is parsed with valueOf.
     */
    public static KRBottomSubFeaturesDialogFragment newInstance(String value) {
        Bundle args = new Bundle();
        args.putString(TYPE, value);
        KRBottomSubFeaturesDialogFragment fragment = new KRBottomSubFeaturesDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_sub_features, container, false);
        KeyboardUtilForBottomSheet keyboardUtilForBottomSheet = new KeyboardUtilForBottomSheet(KRBottomSubFeaturesDialogFragment.this.getActivity(), view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        intiVariable(view);

            }


        private void intiVariable (View view){
            Bundle extras = getArguments();
            if (extras != null) {
                // Enum valueOf throws IllegalArgumentException for a name with no matching
                // constant and NullPointerException for null, so nothing below runs for such an
                // argument.
                offerType = KRTeacherSubscriptions.valueOf(extras.getString(TYPE));
                _initAfter(view);
            }
        }


        private void _initAfter (View view){
            initUI(view);
            updateUI();
        }

        private void initUI (View view){
            imgCloseDialog = view.findViewById(R.id.img_close_dialog);
            rvList = view.findViewById(R.id.rvList);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtPrice = view.findViewById(R.id.txtPrice);
            txtCurrency = view.findViewById(R.id.txtCurrency);
            tabView = view.findViewById(R.id.tabView);
        }

        private void updateUI () {
            imgCloseDialog.setOnClickListener(v -> {
                this.dismiss();
            });


            featuresAdapter = new KRSubFeaturesAdapter(this.getActivity());
            rvList.setAdapter(featuresAdapter);
            VerticalMenuLayoutManager layoutManager = new VerticalMenuLayoutManager(getContext());
            rvList.setLayoutManager(layoutManager);
            rvList.setNestedScrollingEnabled(false);

            tabMenu.add(KRTeacherSubscriptions.FREE);
            tabMenu.add(KRTeacherSubscriptions.INITIAL);
            tabMenu.add(KRTeacherSubscriptions.FULL);

            // Three labels, one color per tab and a third array of zeros, all in the same order as
            // tabMenu.
            tabView.setOptions(new String[]{tabView.getContext().getString(R.string.lbl_teacher_subscription_plan_free), tabView.getContext().getString(R.string.lbl_teacher_subscription_plan_initial), tabView.getContext().getString(R.string.lbl_teacher_subscription_plan_full)}, new int[]{R.color.krPrimary, R.color.krPrimary, R.color.krPrimary}, new int[]{0, 0, 0});
            Offer offer = DummyDataUtil.getTeacherSubscriptionOffers(offerType, tabView.getContext());
            // Uses the default locale's pattern; under a pattern like #,##0.### a price of 1234.5
            // shows as 1,234.5.
            DecimalFormat decimalFormat = new DecimalFormat();
            // When the lookup yields no offer, the list, price and title stay unset and no tab is
            // explicitly selected.
            if (offer != null) {

                featuresAdapter.setData(offer);
                txtPrice.setText(decimalFormat.format(offer.getPrice()));
                txtTitle.setText(offer.getOfferTitle());

                // indexOf turns the plan into its tab position; INITIAL, for example, gives 1.
                tabView.setSelectedIndex(tabMenu.indexOf(offerType));
            }
            // Registered only when the tab view has no listener yet; the callback reuses the
            // adapter, formatter and text views created above.
            if (tabView.getOnSelectListener() == null) {
                tabView.setListener(new KRTopTabView.OnSelectListener() {
                    @Override
                    public void onSelectIndex(int index) {
                        // Looks up the offer for the tapped plan; a null offer leaves the previous
                        // plan's data on screen.
                        Offer offer = DummyDataUtil.getTeacherSubscriptionOffers(tabMenu.get(index), tabView.getContext());
                        if (offer != null) {
                            featuresAdapter.setData(offer);
                            txtPrice.setText(decimalFormat.format(offer.getPrice()));
                            txtTitle.setText(offer.getOfferTitle());
                        }
                    }
                });
            }

        }
    }
