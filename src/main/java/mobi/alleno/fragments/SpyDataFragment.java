/*
 * Base for the tab pages inside the spy screen. SpyFragment pushes freshly loaded SpyData into
 * refreshData, and showVkDetails opens the web view for a row id and then asks the hosting
 * activity for an ad.
 */
package mobi.alleno.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;

import mobi.alleno.TabsActivity;
import mobi.alleno.VKWebsiteActivity;

public abstract class SpyDataFragment extends Fragment {

    protected void showVkDetails(long id) {
        Intent vkWebsite = new Intent(getActivity(), VKWebsiteActivity.class);
        vkWebsite.putExtra(VKWebsiteActivity.KEY_URL, VKWebsiteActivity.getUrlForId(id));
        startActivity(vkWebsite);
        try{
            ((TabsActivity)getActivity()).showAd();
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }

	protected abstract void refreshData(SpyFragment.SpyData data);

}
