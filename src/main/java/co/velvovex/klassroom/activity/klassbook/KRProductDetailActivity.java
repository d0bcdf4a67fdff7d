/*
 * Shows the details of one book product format, with tabs to switch formats and a button that
 * starts book creation. onCreate binds views, reads the starting product type and navigation name
 * from the intent, then runs updateUI. Each tab selection sets type and re-runs updateUI, which
 * looks up productModel for that type and refills every text. The tab options and their listener
 * are created only on the first pass, because the types list is filled then and kept.
 */
package co.velvovex.klassroom.activity.klassbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductModel;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProductType;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.util.DummyDataUtil;
import co.velvovex.klassroom.util.NavigationContoller;
import co.velvovex.klassroom.views.containers.KRNoPaddingsExpandableContainerView;
import co.velvovex.klassroom.views.tab.KRTopTabView;
import co.velvovex.klassroom.views.text_view.KRMultipleTextView;
import co.velvovex.klassroom.views.text_view.KRTextView;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KRProductDetailActivity extends BaseActivity {

    private ImageView imgCover;
    private KRTextView txtTitle;
    private KRTitleTextView txtStarting;
    private KRTextView txtDescription;
    private KRMultipleTextView txtDimensions;
    private KRMultipleTextView txtPages;
    private KRMultipleTextView txtPaper;
    private KRTextView txtDeliveryTime;
    private KRTextView txtShipCost;
    private KRTopTabView tabView;
    private KRNoPaddingsExpandableContainerView ecvDetails;
    private Button btnGetStarted;

    private static final String PRODUCT_TYPE_STRING = "productType";
    /**
     * This type is shown when no intent is present; otherwise the intent's value replaces it.
     */
    private KRKlassbookProductType type = KRKlassbookProductType.DIGITAL;
    private String navigationName;
    private static final String NAVIGATION_NAME_STRING = "navigationName";

    private ArrayList<KRKlassbookProductType> types = new ArrayList<>();
    private KRKlassbookProductModel productModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_klassbook_product_detail);
        initUI();
        initVariable();
        updateUI();
    }

    private void initVariable() {

        Intent intent = this.getIntent();
        if (intent != null) {
            this.navigationName = intent.getStringExtra(NAVIGATION_NAME_STRING);
            // The extra must hold the exact name of a constant, since valueOf matches by name.
            this.type = KRKlassbookProductType.valueOf(intent.getStringExtra(PRODUCT_TYPE_STRING));
        }
    }

    private void initUI() {

        navigationHeaderView = findViewById(R.id.navigationHeaderView);
        imgCover = findViewById(R.id.imgCover);
        txtTitle = findViewById(R.id.txtTitle);
        txtStarting = findViewById(R.id.txtStarting);
        txtDescription = findViewById(R.id.txtDescription);
        txtDimensions = findViewById(R.id.txtDimensions);
        txtPages = findViewById(R.id.txtPages);
        txtPaper = findViewById(R.id.txtPaper);
        txtDeliveryTime = findViewById(R.id.txtDeliveryTime);
        txtShipCost = findViewById(R.id.txtShipCost);
        tabView = findViewById(R.id.tabView);
        btnGetStarted = findViewById(R.id.btnGetStarted);
        ecvDetails = findViewById(R.id.ecvDetails);
    }

    public void updateUI() {

        this.navigationHeaderView.lblTitle.setText(R.string.title_klassbook);
        this.navigationHeaderView.setListener(new KRNavigationHeaderViewListener() {
            @Override
            public void onBack() {
                NavigationContoller.getInstance().pop(navigationName, KRProductDetailActivity.this);
            }
        });

        // The model is looked up again on every pass, so the texts always follow the currently
        // selected type.
        productModel = DummyDataUtil.getKlassbookProductByType(this.type);
        ecvDetails.setSemiBoldTitle();
        ecvDetails.setColorTitle(getResources().getColor(R.color.black));

        btnGetStarted.setOnClickListener(view -> {
            // A status of 0 opens nothing. Status 1 slides the new-book screen up, and any other
            // value slides it in from the right.
            int status = KRBookManager.checkCreateBookPossibility(this);
            if (status != 0) {
                Intent intent = new Intent(this, KRCreateNewBookActivity.class);
                startActivity(intent);
                if (status == 1)
                    overridePendingTransition(R.anim.slide_up_enter, R.anim.noanim);
                else
                    overridePendingTransition(R.anim.slide_right_enter, R.anim.noanim);
            }
        });

        // This guard keeps re-entrant calls from tab selection from rebuilding the tabs or adding
        // the listener again.
        if (types.isEmpty()) {
            for (KRKlassbookProductType type : KRKlassbookProductType.values()) {
                if (!type.isDeleted()) {
                    // Deleted types are skipped, and each kept type is stored in its short-name
                    // form, whose toString becomes the tab label.
                    types.add(type.withShortName(true));
                }
            }

            // Orders the tabs by their product's price, cheapest first. If a lookup or comparison
            // throws, the error is ignored and the tabs show in whatever order the list then
            // holds.
            try {
                Collections.sort(types, new Comparator<KRKlassbookProductType>() {
                    @Override
                    public int compare(KRKlassbookProductType o1, KRKlassbookProductType o2) {
                        return DummyDataUtil.getKlassbookProductById(o1.getProductKey()).getPrice()
                                .compareTo(DummyDataUtil.getKlassbookProductById(o2.getProductKey()).getPrice());
                    }
                });
            } catch (Exception e) {
            }
            String[] values = new String[types.size()];
            int[] colors = new int[types.size()];
            for (int i = 0; i < types.size(); i++) {
                values[i] = types.get(i).toString();
                // Every tab uses the same colour.
                colors[i] = R.color.krPrimary;
            }

            tabView.setOptions(values, colors);

            tabView.setListener(new KRTopTabView.OnSelectListener() {
                @Override
                public void onSelectIndex(int index) {
                    KRProductDetailActivity.this.type = types.get(index);
                    updateUI();
                }
            });
            // Highlights the tab for the type the screen was opened with.
            tabView.setSelectedIndex(types.indexOf(type));

        }


        if (productModel != null) {

            navigationHeaderView.setSubTitle(productModel.getFormat(), false);
            txtTitle.setText(productModel.getTitle());
            this.imgCover.setImageDrawable(this.productModel.getImgCover());
            DecimalFormat df = new DecimalFormat();
            df.setPositiveSuffix(productModel.getSymbol());
            // The starting price uses default-locale formatting, with the product's symbol
            // appended as a suffix.
            txtStarting.setText(getString(R.string.starting_at_val, df.format(productModel.getPrice())));
            txtDescription.setText(productModel.getDescription());
            txtDeliveryTime.setDescription(productModel.getDeliveryTime());
            txtShipCost.setDescription(productModel.getShippingCost());
            // Digital products have no physical size, so the dimensions row is hidden for them and
            // restored when another tab is chosen.
            if (productModel.getType() == KRKlassbookProductType.DIGITAL) {
                txtDimensions.setVisibility(View.GONE);
            } else {
                txtDimensions.setVisibility(View.VISIBLE);
                txtDimensions.setTitleText(productModel.getDimensions());
            }
            txtPages.setTitleText(getString(R.string.lbl_kb_product_pages, productModel.getPages()));
            txtPaper.setTitleText(productModel.getPaper());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
