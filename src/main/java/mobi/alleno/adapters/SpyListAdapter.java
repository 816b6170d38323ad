/*
 * Backs a list of tracked users. setData swaps in the list and redraws it, and getView binds each
 * row's circular photo, full name and a menu button whose tag is that row's UserItem. A tap on the
 * button is posted to the view's queue, then opens a popup whose remove item starts RemoveSpyTask
 * with the tagged user. The task deletes that user from the spy table for the signed-in account
 * and logs an EVENT_OFF entry stamped in seconds. When it finishes, it asks the hosting
 * TabsActivity to refresh its current fragment.
 */
package mobi.alleno.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;

import mobi.alleno.R;
import mobi.alleno.TabsActivity;
import mobi.alleno.components.SpyLogItem;
import mobi.alleno.components.UserItem;
import mobi.alleno.database.DatabaseManager;
import mobi.alleno.ui.PicassoCircleTransform;

public class SpyListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until setData is first called; getCount then reports 0, so getItem is not reached while
     * the list is empty.
     */
    private ArrayList<UserItem> data;

    public SpyListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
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
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated. A recycled row gets its photo, name and button tag set
        // again below, so it shows no stale user.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_spylist_item, parent, false);
        }
        ImageView photo = (ImageView) convertView.findViewById(R.id.adapter_spylist_item_photo);
        TextView name = (TextView) convertView.findViewById(R.id.adapter_spylist_item_name);
        ImageButton more = (ImageButton) convertView.findViewById(R.id.adapter_spylist_item_more);

        // Tagging the request with the context lets Picasso pause, resume or cancel all of this
        // screen's image loads together through that tag.
        Picasso.with(context).load(getItem(position).getPhoto100())
                .placeholder(R.drawable.photo_placeholder_circle)
                .transform(new PicassoCircleTransform())
                .tag(context)
                .into(photo);
        name.setText(getItem(position).getFullName());

        // showPopupMenu reads the user back from this tag, so it must be set on every bind,
        // including for recycled rows.
        more.setTag(getItem(position));
        more.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(final View view) {
        // Posting defers opening the menu until the current click event is finished; the captured
        // view anchors the popup to the pressed button.
        view.post(new Runnable() {
            @Override
            public void run() {
                showPopupMenu(view);
            }
        });
    }

    private void showPopupMenu(final View view) {
        final UserItem user = (UserItem) view.getTag();

        // The button stays selected while the popup is open, and the dismiss listener below clears
        // it.
        view.setSelected(true);
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.adapter_spylist_item_more_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.adapter_spylist_item_more_popup_remove:
                        new RemoveSpyTask().execute(user);
                        break;
                    default:
                        // Returning false reports any other menu item as not handled here.
                        return false;
                }
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                view.setSelected(false);
            }
        });
        popup.show();
    }

    public void setData(ArrayList<UserItem> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    private class RemoveSpyTask extends AsyncTask<UserItem, Void, Void> {
        @Override
        protected Void doInBackground(UserItem... data) {
            if (data != null && data.length > 0) {
                DatabaseManager dbManager = new DatabaseManager(context);
                // The signed-in account's numeric id is parsed from the access token and passed to
                // setUser before open, so the delete and the log entry apply to that account.
                int uid = Integer.parseInt(VKSdk.getAccessToken().userId);
                dbManager.setUser(uid);

                dbManager.open();
                dbManager.deleteFromSpy(data[0].getId());
                // The log time is in seconds, for example 1,500,000,000,123 ms becomes
                // 1,500,000,000.
                dbManager.insertIntoSpyLog(new SpyLogItem(data[0].getId(), SpyLogItem.EVENT_OFF, System.currentTimeMillis() / 1000));
                dbManager.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The cast fails when the adapter was built with a context that is not a TabsActivity;
            // the exception is only printed and the list is not refreshed.
            try {
                ((TabsActivity) context).refreshCurrentFragment();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }
}
