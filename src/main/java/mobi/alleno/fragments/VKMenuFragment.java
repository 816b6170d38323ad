/*
 * Builds a side menu whose header shows the signed-in account's name and photo and whose rows each
 * open VKWebsiteActivity on a URL taken from a string array resource. The header is filled through
 * two DataFragment hooks: getData reads the user record for getUserId from DatabaseManager, and
 * onResult writes its full name and photo into the header views. Every click first calls showAd
 * and then starts the website activity. Photo requests are tagged with the hosting activity so
 * that onDestroy can cancel them together with the data loading.
 */
package mobi.alleno.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.sdk.VKSdk;

import mobi.alleno.R;
import mobi.alleno.VKWebsiteActivity;
import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseManager;

public class VKMenuFragment extends DataFragment<UserItem> {
    public static final String TAG = "mobi.alleno.fragments.VKMenuFragment_tag";

    private ImageView photo;
    private TextView name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_vkmenu, container, false);

        // Left Menu Header
        photo = (ImageView) view.findViewById(R.id.fragment_vkmenu_header_photo);
        name = (TextView) view.findViewById(R.id.fragment_vkmenu_header_name);
        RelativeLayout header = (RelativeLayout) view.findViewById(R.id.fragment_vkmenu_header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAd();
                // The profile URL is built at click time from the access token's user id, not from
                // the UserItem loaded into the header.
                final String url = "http://m.vk.com/id" + VKSdk.getAccessToken().userId;
                startVKWebsiteActivity(url);
            }
        });

        // Left Menu List
        String[] urls = this.getResources().getStringArray(R.array.activity_vkwebsite_urls);
        // Order matters: row i opens urls[i], so news gets urls[0] and full gets urls[8], and the
        // array resource needs at least nine entries.
        View[] views = new View[]{
                view.findViewById(R.id.fragment_vkmenu_news),
                view.findViewById(R.id.fragment_vkmenu_mail),
                view.findViewById(R.id.fragment_vkmenu_friends),
                view.findViewById(R.id.fragment_vkmenu_groups),
                view.findViewById(R.id.fragment_vkmenu_photos),
                view.findViewById(R.id.fragment_vkmenu_search),
                view.findViewById(R.id.fragment_vkmenu_settings),
                view.findViewById(R.id.fragment_vkmenu_support),
                view.findViewById(R.id.fragment_vkmenu_full)
        };

        for (int i = 0, cnt = views.length; i < cnt; i++) {
            // Copied into a final local so that each listener captures its own URL.
            final String url = urls[i];
            views[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAd();
                    startVKWebsiteActivity(url);
                }
            });
        }

        // Started only after name and photo are assigned, because onResult writes into both.
        loadData();
        return view;
    }

    private void startVKWebsiteActivity(String url) {
        final Intent vkWebsite = new Intent(getActivity(), VKWebsiteActivity.class);
        vkWebsite.putExtra(VKWebsiteActivity.KEY_URL, url);
        startActivity(vkWebsite);
    }

    @Override
    public void onDestroy() {
        // Cancels pending Picasso loads carrying the activity tag set in onResult, before the data
        // loading is stopped.
        Picasso.with(getActivity()).cancelTag(getActivity());
        cancelDataLoading();
        super.onDestroy();
    }

    @Override
    protected UserItem getData() {
        UserItem user;

        // A new DatabaseManager is created, opened and closed for each load, so no connection
        // outlives one lookup.
        final DatabaseManager db = new DatabaseManager(getActivity());
        int uid = getUserId();

        db.open();
        user = db.getUserInfo(uid);
        db.close();

        return user;
    }

    @Override
    protected void onResult(UserItem result) {
        name.setText(result.getFullName());
        // noPlaceholder leaves the image view as it is until the photo arrives.
        Picasso.with(getActivity()).load(result.getPhoto100()).noPlaceholder().tag(getActivity()).into(photo);
    }
}
