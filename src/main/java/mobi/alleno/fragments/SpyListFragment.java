/*
 * Spy list tab that shows the spied users from SpyData.list in a ListView, with an add button that
 * opens AddSpyDialog. SpyFragment supplies data through refreshData. Each refresh records the list
 * size and shows or hides the empty panel. Row taps open the web view for the row id.
 */
package mobi.alleno.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import mobi.alleno.R;
import mobi.alleno.adapters.SpyListAdapter;
import mobi.alleno.ui.AddSpyDialog;
import mobi.alleno.ui.PicassoScrollListener;

public class SpyListFragment extends SpyDataFragment {

    public static final String TAG = "mobi.alleno.fragments.SpyListFragment_tag";

    private SpyListAdapter adapter;
    /**
     * -1 means no data has arrived yet. The add button ignores taps until refreshData sets a real
     * count, which is then handed to the dialog.
     */
    private int size = -1;
    private ScrollView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spylist, container, false);
        View footer = inflater.inflate(R.layout.view_emptyfooter, null);

        empty = (ScrollView) view.findViewById(R.id.fragment_spylist_empty);
        ListView list = (ListView) view.findViewById(R.id.fragment_spylist_list);
        adapter = new SpyListAdapter(getActivity());
        // The footer is passed as not selectable, so taps on it do not reach the item click
        // listener.
        list.addFooterView(footer, null, false);
        list.setAdapter(adapter);
        list.setOnScrollListener(new PicassoScrollListener(getActivity()));
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showVkDetails(id);
            }
        });
        ImageButton add = (ImageButton) view.findViewById(R.id.fragment_spylist_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (size >= 0) {
                    // For example, after a refresh with three users the dialog is created with 3;
                    // with none it gets 0.
                    AddSpyDialog dialog = AddSpyDialog.newInstance(size);
                    dialog.show(getChildFragmentManager(), AddSpyDialog.TAG);
                }
            }
        });

        return view;
    }

    @Override
    protected void refreshData(SpyFragment.SpyData data) {
        // data.list must be non-null here. A size of 0 shows the empty panel and leaves the
        // adapter's earlier rows as they were.
        size = data.list.size();
        if (size > 0) {
            adapter.setData(data.list);
            if (empty.getVisibility() == ScrollView.VISIBLE)
                empty.setVisibility(ScrollView.GONE);
        }else {
            TextView emptyText = (TextView) empty.findViewById(R.id.fragment_spylist_empty_text);
            emptyText.setText(Html.fromHtml(getResources().getString(R.string.fragment_spylist_empty_text)));
            empty.setVisibility(ScrollView.VISIBLE);
        }
    }
}
