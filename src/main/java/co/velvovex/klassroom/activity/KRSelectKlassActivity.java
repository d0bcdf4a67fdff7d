/*
 * Hosts a klass-selection fragment in a plain fragment container. It reads the selection type and
 * navigation name from the intent and adds the fragment only when the container is empty.
 */
package co.velvovex.klassroom.activity;

import android.os.Bundle;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.fragment.klassbook.create.KRSelectKlassFragment;

public class KRSelectKlassActivity extends BaseActivity {
    /**
     * The "selectType" extra must hold one of these constant names exactly, because valueOf throws
     * if the name is unknown or null.
     */
    public enum SelectKlassType {
        klassbook_create_process,
        chat_create_process,
        subscription_process
    }

    private SelectKlassType selectType;

    private String navigationName;

    private boolean isForSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        initVariables();
    }

    private void initVariables() {
        if (getIntent() != null) {
            selectType = SelectKlassType.valueOf(getIntent().getStringExtra("selectType"));
            navigationName = getIntent().getStringExtra("navigation");
        }

        updateUI();
    }

    private void updateUI() {
        // The check skips adding a fragment when one already sits in the container, such as one
        // restored after recreation, so a second one is not stacked on top.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, KRSelectKlassFragment.newInstance(navigationName, selectType, false)).addToBackStack("help_select_klass").commitAllowingStateLoss();
        }
    }
}
