package co.velvovex.klassroom.activity.common;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.common.CommonBaseFragment;

/**
 * Activity that shows one fragment, made by createFragment, over its whole content.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    protected abstract CommonBaseFragment createFragment();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources resolve in the app's chosen language, as in BaseActivity.
        super.attachBaseContext(KRApplication.localeManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager has already restored the fragment.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, createFragment())
                    .commit();
        }
    }

    public void removeFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .remove(fragment)
                .commit();
    }
}
