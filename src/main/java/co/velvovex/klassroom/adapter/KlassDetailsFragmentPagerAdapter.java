/*
 * Provides three fixed detail pages for a klass: info, stats and photos. Each fragment is created
 * once in a field initializer and reused on every request. setKlass passes the klass to all three
 * pages. getItem copies the validation listener into the info fragment each time page 0 is
 * requested, so the listener should be set before that page is built.
 */
package co.velvovex.klassroom.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import co.velvovex.klassroom.fragment.KlassInfoFragment;
import co.velvovex.klassroom.fragment.KlassPhotoFragment;
import co.velvovex.klassroom.fragment.StatsFragment;
import co.velvovex.klassroom.listener.OnValidationChangeListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;

public class KlassDetailsFragmentPagerAdapter extends FragmentPagerAdapter {
    private KlassInfoFragment infoFragment = new KlassInfoFragment();
    private KlassPhotoFragment photoFragment = new KlassPhotoFragment();
    private StatsFragment statsFragment = new StatsFragment();
    private KRKlass klass;
    /**
     * Copied into the info fragment only inside getItem; a change made later does not reach it
     * until getItem runs again.
     */
    public OnValidationChangeListener onValidationChanged;

    public KlassDetailsFragmentPagerAdapter(FragmentManager fm, KRKlass klass) {
        super(fm);
        this.klass = klass;
    }

    public KlassInfoFragment getInfoFragment() {
        return infoFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Returned only for positions outside 0–2, which getCount rules out.
        Fragment fragment = new Fragment();

        switch (position) {
            case 0:
                fragment = infoFragment;
                infoFragment.onValidationChanged = onValidationChanged;
                break;
            case 1:
                fragment = statsFragment;
                break;
            case 2:
                fragment = photoFragment;
                break;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The titles are generic: "OBJECT 1" to "OBJECT 3".
        return "OBJECT " + (position + 1);
    }

    /**
     * Only this method forwards a klass to the fragments; the klass given to the constructor is
     * stored but not passed on.
     */
    public void setKlass(KRKlass klass) {
        this.klass = klass;
        statsFragment.setKlass(klass);
        photoFragment.setKlass(klass);
        infoFragment.setKlass(klass);
    }

    @Override
    public int getCount() {
        return 3;
    }
}
