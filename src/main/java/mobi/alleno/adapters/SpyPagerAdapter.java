package mobi.alleno.adapters;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import mobi.alleno.R;
import mobi.alleno.fragments.SpyEventsFragment;
import mobi.alleno.fragments.SpyListFragment;

/**
 * The Spy page's two tabs: events and the watched list. FragmentPagerAdapter only detaches pages
 * it lets go, so the manager's fragment list never holds a removed (null) entry, which
 * SpyFragment.onResult relies on.
 */
public class SpyPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;

    public SpyPagerAdapter(Resources res, FragmentManager fm) {
        super(fm);
        titles = new String[] {
                res.getString(R.string.adapter_spypager_events),
                res.getString(R.string.adapter_spypager_list)
        };
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new SpyEventsFragment() : new SpyListFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
