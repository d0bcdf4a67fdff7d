/*
 * Lets the user pick a country from the countries.json asset, sorted by name and filtered as they
 * type. arrCountry keeps the full sorted list and arrTmpCountry the visible subset. The adapter is
 * built on arrTmpCountry, so filtering clears and refills that same list and then notifies the
 * adapter. Tapping a row returns the chosen Country in the "country" extra with RESULT_OK. The
 * incoming "country" extra supplies the code handed to the adapter, and "isCodeVisible" a display
 * flag that defaults to true.
 */
package co.velvovex.klassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.adapter.CountryAdapter;
import co.velvovex.klassroom.model.Country;
import co.velvovex.klassroom.util.AssetUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountryListActivity extends BaseActivity {

    private Country country;

    private ArrayList<Country> arrCountry, arrTmpCountry;

    private EditText edtSearch;

    private ImageButton btnBack;

    private ListView lstCountry;

    private boolean isCodeVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_list);

        initVariable();

        initUI();
    }

    public void initVariable() {
        // This empty list is replaced by the Gson result below.
        arrCountry = new ArrayList<>();

        country = getIntent().getParcelableExtra("country");

        isCodeVisible = getIntent().getBooleanExtra("isCodeVisible", true);

        String jsonLocation = AssetUtil.loadJSONFromAsset(this, "countries.json");

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Country>>(){}.getType();
        arrCountry = gson.fromJson(jsonLocation, listType);
        // Gson's fromJson gives null when the asset text is null or empty, so sorting is skipped
        // in that case.
        if (arrCountry != null) {
            Collections.sort(arrCountry, new Comparator<Country>() {

                @Override
                public int compare(Country s, Country t1) {
                    // The comparison ignores case, so "albania" and "Albania" sort as equal.
                    return s.getName().compareToIgnoreCase(t1.getName());
                }
            });
        }


        // A second list lets filtering shrink what is shown while arrCountry keeps every entry.
        arrTmpCountry = new ArrayList<>();
        arrTmpCountry.addAll(arrCountry);
    }

    public void initUI() {
        edtSearch = (EditText) findViewById(R.id.edt_country_keyword);
        btnBack = (ImageButton) findViewById(R.id.btn_country_back);

        lstCountry = (ListView) findViewById(R.id.lst_country_list);

        // The adapter gets arrTmpCountry itself. The search listener therefore updates the rows by
        // mutating that list in place rather than assigning a new one.
        final CountryAdapter adpCountry = new CountryAdapter(this, R.layout.row_country, arrTmpCountry, country.getCode(), isCodeVisible);
        lstCountry.setAdapter(adpCountry);
        lstCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // Index i refers to the filtered list, which is what the ListView currently shows.
                intent.putExtra("country", arrTmpCountry.get(i));
                CountryListActivity.this.setResult(RESULT_OK, intent);
                CountryListActivity.this.finish();

                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set, so the caller receives RESULT_CANCELED.
                CountryListActivity.this.finish();

                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_right_leave);
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                arrTmpCountry.clear();

                // keep countries whose name or dial code contains the keyword
                for(int index = 0; index < arrCountry.size(); index++) {
                    // The match is a case-insensitive substring test on name or dial code. For
                    // example, "ind" keeps India and Indonesia, and an empty keyword keeps every
                    // country because contains("") is true.
                    if (arrCountry.get(index).getName().toLowerCase().contains(edtSearch.getText().toString().toLowerCase()) || arrCountry.get(index).getDialCode().toLowerCase().contains(edtSearch.getText().toString().toLowerCase()))
                        arrTmpCountry.add(arrCountry.get(index));
                }

                adpCountry.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }
}
