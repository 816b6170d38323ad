/*
 * Shows the signed-in user's friend log entries from the local database in a sticky-header list.
 * onCreateView builds the list and adapter, then calls loadData. getData runs in the background,
 * and onResult fills the adapter once it finishes. Tapping a row opens the web view for that row's
 * id and then asks the activity for an ad.
 */
package mobi.alleno.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import mobi.alleno.R;
import mobi.alleno.VKWebsiteActivity;
import mobi.alleno.adapters.FriendsAdapter;
import mobi.alleno.components.FriendItem;
import mobi.alleno.database.DatabaseManager;
import mobi.alleno.ui.PicassoScrollListener;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FriendsFragment extends DataFragment<ArrayList<FriendItem>> {

    public static final String TAG = "mobi.alleno.fragments.FriendsFragment_tag";

    private FriendsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        StickyListHeadersListView list = (StickyListHeadersListView) view.findViewById(R.id.fragment_friends_list);
        adapter = new FriendsAdapter(getActivity());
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

        // The adapter must exist before loading starts, because onResult writes straight into it.
        loadData();
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels any Picasso requests tagged with the hosting activity, and stops the pending
        // load so a late result is not delivered.
        Picasso.with(getActivity()).cancelTag(getActivity());
        cancelDataLoading();
        super.onDestroy();
    }

    @Override
    protected ArrayList<FriendItem> getData() {
        DatabaseManager dbManager = new DatabaseManager(getActivity());

        // Runs on the background thread. The database is scoped to the current user id, which is 0
        // when no session exists, and is opened only for this one query.
        int uid = getUserId();
        dbManager.setUser(uid);

        dbManager.open();
        ArrayList<FriendItem> friends = dbManager.getFLogUsers();
        dbManager.close();
        return friends;
    }

    @Override
    protected void onResult(ArrayList<FriendItem> result) {
        adapter.setData(result);
    }

}
