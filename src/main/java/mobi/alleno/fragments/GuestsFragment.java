/*
 * Lists guest log entries for the signed-in user from the local database, with a separate text
 * view shown when there are none. onCreateView wires the sticky-header list and its click handler,
 * then starts loadData. getData queries in the background, and onResult either fills the adapter
 * and hides the empty text or shows the empty text. Tapping a row opens the web view for its id
 * and then requests an ad.
 */
package mobi.alleno.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import mobi.alleno.R;
import mobi.alleno.VKWebsiteActivity;
import mobi.alleno.adapters.GuestsAdapter;
import mobi.alleno.components.GuestItem;
import mobi.alleno.database.DatabaseManager;
import mobi.alleno.ui.PicassoScrollListener;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GuestsFragment extends DataFragment<ArrayList<GuestItem>> {

    public static final String TAG = "mobi.alleno.fragments.GuestsFragment_tag";

    private GuestsAdapter adapter;
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guests, container, false);
        // Kept as a field because onResult toggles its visibility after the load finishes.
        empty = (TextView) view.findViewById(R.id.fragment_guests_empty);
        StickyListHeadersListView list = (StickyListHeadersListView) view.findViewById(R.id.fragment_guests_list);
        adapter = new GuestsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnScrollListener(new PicassoScrollListener(getActivity()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent vkWebsite = new Intent(getActivity(), VKWebsiteActivity.class);
                vkWebsite.putExtra(VKWebsiteActivity.KEY_URL, VKWebsiteActivity.getUrlForId(id));
                startActivity(vkWebsite);
                showAd();
            }
        });

        loadData();

        return view;
    }

    @Override
    public void onDestroy() {
        // Drops Picasso requests tagged with the activity and cancels an unfinished load so its
        // result is not delivered after destruction.
        Picasso.with(getActivity()).cancelTag(getActivity());
        cancelDataLoading();
        super.onDestroy();
    }

    @Override
    protected ArrayList<GuestItem> getData() {
        DatabaseManager dbManager = new DatabaseManager(getActivity());

        int uid = getUserId();
        dbManager.setUser(uid);

        dbManager.open();
        ArrayList<GuestItem> guests = dbManager.getGLogUsers();
        dbManager.close();
        return guests;
    }

    @Override
    protected void onResult(ArrayList<GuestItem> result) {
        // A null or zero-size result takes the else branch. In that case the adapter is left
        // unchanged, still holding any rows from an earlier load, and only the empty text is made
        // visible.
        if (result != null && result.size() > 0) {
            adapter.setData(result);
            if (empty.getVisibility() == TextView.VISIBLE)
                empty.setVisibility(TextView.GONE);
        } else {
            empty.setVisibility(TextView.VISIBLE);
        }
    }

}
