/*
 * Pages a class's stats in three fixed tabs. Each page is a new KRSurveyFragment given the class
 * ID and its own page index as arguments, and tab titles number the pages from 1.
 */
package co.velvovex.klassroom.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import co.velvovex.klassroom.fragment.KRSurveyFragment;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

public class KRKlassStatsFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private KRKlass klass;

    public KRKlassStatsFragmentPagerAdapter(FragmentManager fragmentManager, KRKlass klass) {
        super(fragmentManager);

        this.klass = klass;
    }

    @Override
    public Fragment getItem(int index) {
        Fragment fragment = new KRSurveyFragment();

        Bundle arguments = new Bundle();
        // klass must be non-null here, because its ID is read each time a page is built.
        arguments.putString("klassID", this.klass.getId());
        arguments.putInt("index", index);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 gives "OBJECT 1", and position 2 gives "OBJECT 3".
        return "OBJECT " + (position + 1);
    }

    @Override
    public int getCount() {
        // The page count is fixed and does not depend on the class.
        return 3;
    }
}
