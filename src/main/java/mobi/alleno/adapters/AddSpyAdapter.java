/*
 * Lists the signed-in user's friends, each with a round photo and full name. The constructor
 * starts a background task. That task opens the local database for the current VK user, reads the
 * friend list and passes it to setData on the UI thread. Until that happens, getCount reports zero
 * rows.
 */
package mobi.alleno.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;

import mobi.alleno.R;
import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseManager;
import mobi.alleno.ui.PicassoCircleTransform;

public class AddSpyAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<UserItem> data;

    public AddSpyAdapter(Context context) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Loading starts as soon as the adapter is built, so rows appear later through
        // notifyDataSetChanged and are not there when the adapter is first attached.
        GetFriendsTask task = new GetFriendsTask();
        task.execute();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public UserItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are VK user IDs, which lets callers map a selected row straight to a user.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_addspy_item, parent, false);
        }
        ImageView photo = (ImageView) convertView.findViewById(R.id.adapter_addspy_item_photo);
        TextView name = (TextView) convertView.findViewById(R.id.adapter_addspy_item_name);

        // Tagging the request with the context lets Picasso pause or cancel every image load for
        // that screen as a group.
        Picasso.with(context)
                .load(getItem(position).getPhoto100())
                .placeholder(R.drawable.photo_placeholder_circle)
                .transform(new PicassoCircleTransform())
                .tag(context)
                .into(photo);
        name.setText(getItem(position).getFullName());
        return convertView;
    }

    public void setData (ArrayList<UserItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    private class GetFriendsTask extends AsyncTask<Void,Void,ArrayList<UserItem>> {

        @Override
        protected ArrayList<UserItem> doInBackground(Void... items) {
            ArrayList<UserItem> result;

            DatabaseManager dbManager = new DatabaseManager(context);
            // A signed-in session is needed here: the user ID string comes from the current VK
            // access token, is parsed as an int, and selects whose stored friends are read.
            int uid = Integer.parseInt(VKSdk.getAccessToken().userId);

            // setUser comes before open, and close comes right after the single query, so the
            // database is held open only while the friends are read.
            dbManager.setUser(uid);
            dbManager.open();
            result = dbManager.getFriendsUsers();
            dbManager.close();

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<UserItem> result) {
            setData(result);
        }

    }

}
