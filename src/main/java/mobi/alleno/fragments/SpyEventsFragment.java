/*
 * Spy events tab that shows SpyData.events in a sticky-header list, or a scrollable empty message
 * when there are none. It loads nothing itself: SpyFragment calls refreshData after its background
 * load. A row tap opens the web view for that row's id through showVkDetails.
 */
package mobi.alleno.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import mobi.alleno.R;
import mobi.alleno.adapters.SpyEventsAdapter;
import mobi.alleno.ui.PicassoScrollListener;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SpyEventsFragment extends SpyDataFragment {

    public static final String TAG = "mobi.alleno.fragments.SpyEventsFragment_tag";

    private SpyEventsAdapter adapter;
    private ScrollView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spyevents, container, false);
        empty = (ScrollView) view.findViewById(R.id.fragment_spyevents_empty);
        StickyListHeadersListView list = (StickyListHeadersListView) view.findViewById(R.id.fragment_spyevents_list);
        adapter = new SpyEventsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnScrollListener(new PicassoScrollListener(getActivity()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showVkDetails(id);
            }
        });
        return view;
    }

    @Override
    protected void refreshData(SpyFragment.SpyData data) {
        // Null or empty events leave the adapter untouched and show the empty panel. A non-empty
        // list replaces the adapter data and hides the panel if it is showing.
        if (data.events != null && data.events.size() > 0) {
            adapter.setData(data.events);
            if (empty.getVisibility() == ScrollView.VISIBLE)
                empty.setVisibility(ScrollView.GONE);
        }else {
            TextView emptyText = (TextView) empty.findViewById(R.id.fragment_spyevents_empty_text);
            // The string resource is parsed as HTML so its markup is rendered as formatting in the
            // TextView. It is set again on every empty refresh.
            emptyText.setText(Html.fromHtml(getResources().getString(R.string.fragment_spyevents_empty_text)));
            empty.setVisibility(ScrollView.VISIBLE);
        }
    }
}
