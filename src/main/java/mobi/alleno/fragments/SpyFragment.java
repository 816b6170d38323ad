/*
 * Spy screen that hosts its tab pages in a ViewPager with sliding tabs and feeds them all from one
 * background load. onCreateView sets up the pager and tabs and starts loadData. getData reads the
 * spy event log and the spied user list for the current user into one SpyData. onResult then
 * passes that object to every child fragment through refreshData.
 */
package mobi.alleno.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import mobi.alleno.R;
import mobi.alleno.adapters.SpyPagerAdapter;
import mobi.alleno.components.SpyEventItem;
import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseManager;
import mobi.alleno.ui.SlidingTabLayout;

public class SpyFragment extends DataFragment<SpyFragment.SpyData> {

    /**
     * Result of one load carrying both lists, so a single database session serves all tabs.
     */
    public static class SpyData {
        public ArrayList<UserItem> list;
        public ArrayList<SpyEventItem> events;
    }

    public static final String TAG = "mobi.alleno.fragments.SpyFragment_tag";
    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spy, container, false);

        pager = (ViewPager) view.findViewById(R.id.fragment_spy_pager);
        pager.setAdapter(new SpyPagerAdapter(getResources(),
                getChildFragmentManager()));

        SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.fragment_spy_tabs);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabView(R.layout.view_slidingtab, R.id.view_slidingtab_text);
        // Every tab gets the same accent colour for its indicator, whatever its position.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.app_color_accent);
            }
        });
        tabs.setViewPager(pager);

        loadData();

        return view;
    }

    @Override
    public void onDestroy() {
        Picasso.with(getActivity()).cancelTag(getActivity());
        cancelDataLoading();
        super.onDestroy();
    }

    @Override
    protected SpyData getData() {
        DatabaseManager dbManager = new DatabaseManager(getActivity());

        int uid = getUserId();
        dbManager.setUser(uid);

        dbManager.open();
        ArrayList<SpyEventItem> spyEvents = dbManager.getSpyLogUsers();
        ArrayList<UserItem> spyList = dbManager.getSpyUsers();
        dbManager.close();

        SpyData sd = new SpyData();
        sd.events = spyEvents;
        sd.list = spyList;
        return sd;
    }

    @Override
    protected void onResult(SpyData result) {
        // The children are the pages the pager adapter created through getChildFragmentManager.
        // When the list is null the result is dropped. Each child must extend SpyDataFragment for
        // the cast to succeed.
        List<Fragment> spyTabs =  getChildFragmentManager().getFragments();
        if (spyTabs != null) {
            for (Fragment tab : spyTabs) {
                SpyDataFragment dataFragment = (SpyDataFragment) tab;
                dataFragment.refreshData(result);
            }
        }
    }

}
