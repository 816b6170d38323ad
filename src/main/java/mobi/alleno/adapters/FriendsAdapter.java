/*
 * Shows a log of friend changes in a list with sticky day headers. Each FriendItem is drawn as one
 * of two rows. A top-level row has photo, name, icon and a description sentence chosen by status
 * and sex. A sub-level row has photo, name and icon only. The item's owner decides which row is
 * used. Header text and IDs come from the item's time through DateHeadersAdapter, so items on the
 * same day share one header. setData replaces the list and refreshes it; before that call the
 * adapter is empty.
 */
package mobi.alleno.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import mobi.alleno.R;
import mobi.alleno.components.FLogItem;
import mobi.alleno.components.FriendItem;
import mobi.alleno.ui.PicassoCircleTransform;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FriendsAdapter extends DateHeadersAdapter implements StickyListHeadersAdapter {

    private static final int TYPE_TOP_LEVEL = 0;
    private static final int TYPE_SUB_LEVEL = 1;
    private static final int TYPES_COUNT = 2;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<FriendItem> data;

    public FriendsAdapter(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // An owner of 0, or an owner equal to the item's own user ID, gives a top-level row; any
        // other owner gives a nested sub-level row. Example: owner 0 gives top level; owner 42
        // with user 42 gives top level; owner 42 with user 7 gives sub level.
        return (data.get(position).getOwner() == 0 ||
                data.get(position).getOwner() == data.get(position).getUser().getId()) ?
                TYPE_TOP_LEVEL : TYPE_SUB_LEVEL;
    }

    @Override
    public int getViewTypeCount() {
        // Two types give the list two separate recycle pools. A reused convertView therefore
        // always comes from the same layout, so the tag cast in getView finds the matching holder.
        return TYPES_COUNT;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the changed user's ID, not a unique ID for the log entry.
        return data.get(position).getUser().getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both switch branches assign the holder, because getItemViewType only returns these two
        // values.
        ViewHolder holder = null;
        switch (getItemViewType(position)) {
            case TYPE_TOP_LEVEL:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_friends_item_toplevel, parent, false);
                    holder = new ViewHolder();
                    holder.photo = (ImageView) convertView.findViewById(R.id.adapter_friends_item_toplevel_photo);
                    holder.name = (TextView) convertView.findViewById(R.id.adapter_friends_item_toplevel_name);
                    holder.description = (TextView) convertView.findViewById(R.id.adapter_friends_item_toplevel_description);
                    holder.icon = (ImageView) convertView.findViewById(R.id.adapter_friends_item_toplevel_icon);
                    holder.divider = convertView.findViewById(R.id.adapter_friends_item_toplevel_divider);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Owner 0 marks an event involving the current user, which gets the status icon
                // and the "you" wording. An owner equal to the item's user gets no icon and the
                // "someone" wording.
                if (data.get(position).getOwner() == 0) {
                    holder.setIcon(data.get(position).getStatus());
                    holder.setDescriptionForYou(data.get(position).getStatus(), data.get(position).getUser().getSex());
                } else {
                    // The icon is cleared on purpose because a recycled row may still show an add
                    // or delete icon.
                    holder.icon.setImageDrawable(null);
                    holder.setDescriptionForSomeone(data.get(position).getStatus(), data.get(position).getUser().getSex());
                }
                break;
            case TYPE_SUB_LEVEL:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_friends_item_sublevel, parent, false);
                    holder = new ViewHolder();
                    holder.photo = (ImageView) convertView.findViewById(R.id.adapter_friends_item_sublevel_photo);
                    holder.name = (TextView) convertView.findViewById(R.id.adapter_friends_item_sublevel_name);
                    holder.icon = (ImageView) convertView.findViewById(R.id.adapter_friends_item_sublevel_icon);
                    holder.divider = convertView.findViewById(R.id.adapter_friends_item_sublevel_divider);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.setIcon(data.get(position).getStatus());
                break;
        }
        // Photo, name and divider are bound the same way for both row types, once the holder is
        // known.
        Picasso.with(context)
                .load(data.get(position).getUser().getPhoto100())
                .placeholder(R.drawable.photo_placeholder_circle)
                .transform(new PicassoCircleTransform())
                .tag(context)
                .into(holder.photo);
        holder.name.setText(data.get(position).getUser().getFullName());
        // Both branches set the divider's visibility, so a recycled row never keeps the divider
        // state of the row it showed before.
        if (data.get(position).isOcclusive()) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_dateheaders_header, parent, false);
        }
        TextView date = (TextView) convertView.findViewById(R.id.adapter_dateheaders_header_date);
        // Header views are reused without a holder, so the date TextView is looked up on every
        // bind.
        date.setText(getDateString(data.get(position).getTime()));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose times fall on the same calendar day share a header, because the header ID is
        // the day key.
        return getDateId(data.get(position).getTime());
    }

    public void setData (ArrayList<FriendItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Stores a row's child views in its tag, so findViewById runs only when the row is first
     * inflated. Sub-level rows never set description, so only top-level rows may call the two
     * description setters.
     */
    public static class ViewHolder {

        public ImageView photo;
        public TextView name;
        public TextView description;
        public ImageView icon;
        public View divider;

        /**
         * Задание иконки события: добавлен друг или удалён друг
         *
         * @param status статус друга: 0 - ничего, 1 - добавлен, 2 - удалён
         */
        public void setIcon(int status) {
            // Status 0, or any code other than add or delete, leaves the image the view already
            // had.
            switch (status) {
                case 0:
                    //nothing
                    break;
                case FLogItem.STATUS_ADD:
                    //add
                    icon.setImageResource(R.drawable.adapter_friends_item_icon_add);
                    break;
                case FLogItem.STATUS_DEL:
                    //del
                    icon.setImageResource(R.drawable.adapter_friends_item_icon_del);
                    break;
            }
        }

        /**
         * Задание текста события, которое связано только с текущим пользователем
         *
         * @param sex    пол: 1 - "женский", иначе - "мужской" или не указан
         * @param status статус друга: 0 - ничего, 1 - добавлен, 2 - удалён
         */
        public void setDescriptionForYou(int status, int sex) {
            // For status 0, or any other unmatched code, the text is not touched, so a recycled
            // row keeps its previous sentence.
            switch (status) {
                case 0:
                    //nothing
                    break;
                case FLogItem.STATUS_ADD:
                    //add
                    if (sex == 1) {
                        //female
                        description.setText(R.string.adapter_friends_item_toplevel_description_sheaddyou);
                    } else {
                        //male or non-know
                        description.setText(R.string.adapter_friends_item_toplevel_description_headdyou);
                    }
                    break;
                case FLogItem.STATUS_DEL:
                    //del
                    if (sex == 1) {
                        //female
                        description.setText(R.string.adapter_friends_item_toplevel_description_shedeleteyou);
                    } else {
                        //male or non-know
                        description.setText(R.string.adapter_friends_item_toplevel_description_hedeleteyou);
                    }
                    break;
            }

        }

        /**
         * Задание текста события, которое не связано с текущим пользователем
         *
         * @param sex    пол: 1 - "женский", иначе - "мужской" или не указан
         * @param status статус друга: 0 - ничего, 1 - добавлен, 2 - удалён
         */
        public void setDescriptionForSomeone(int status, int sex) {
            // Same choice as setDescriptionForYou, but with strings about a friendship with
            // someone else rather than with the current user.
            switch (status) {
                case 0:
                    //nothing
                    break;
                case FLogItem.STATUS_ADD:
                    //add
                    if (sex == 1) {
                        //female
                        description.setText(R.string.adapter_friends_item_toplevel_description_sheaddsomeone);
                    } else {
                        //male or non-know
                        description.setText(R.string.adapter_friends_item_toplevel_description_headdsomeone);
                    }
                    break;
                case FLogItem.STATUS_DEL:
                    //del
                    if (sex == 1) {
                        //female
                        description.setText(R.string.adapter_friends_item_toplevel_description_shedeletesomeone);
                    } else {
                        //male or non-know
                        description.setText(R.string.adapter_friends_item_toplevel_description_hedeletesomeone);
                    }
                    break;
            }
        }

    }

}
