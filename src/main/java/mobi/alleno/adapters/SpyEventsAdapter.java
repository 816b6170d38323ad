/*
 * Shows spy-log events for tracked users under sticky day headers. Each SpyEventItem is drawn as
 * one of two rows. A top-level row has photo, name, an event sentence, time of day and a divider.
 * A sub-level row, used when isDetail is true, has photo, name and an add or delete icon. Header
 * text and IDs come from the item's time through DateHeadersAdapter, so events on the same day
 * share one header. setData swaps the list and refreshes it; before that call the adapter reports
 * no rows.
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
import mobi.alleno.components.SpyEventItem;
import mobi.alleno.components.SpyLogItem;
import mobi.alleno.ui.PicassoCircleTransform;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SpyEventsAdapter extends DateHeadersAdapter implements StickyListHeadersAdapter {

    private static final int TYPE_TOP_LEVEL = 0;
    private static final int TYPE_SUB_LEVEL = 1;
    private static final int TYPES_COUNT = 2;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<SpyEventItem> data;

    public SpyEventsAdapter(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Only isDetail picks the layout; the event code plays no part in it.
        return data.get(position).isDetail() ? TYPE_SUB_LEVEL : TYPE_TOP_LEVEL;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep the pools apart, so a recycled view always carries the holder class that
        // the casts below expect.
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
        // The row ID is the user's ID, so several events for one user share an ID.
        return data.get(position).getUser().getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Looked up once and reused in both branches instead of indexing data again.
        SpyEventItem item = (SpyEventItem) getItem(position);
        switch (getItemViewType(position)) {
            case TYPE_TOP_LEVEL:
                TopLevelViewHolder holderTL;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_spyevents_item_toplevel, parent, false);
                    holderTL = new TopLevelViewHolder();
                    holderTL.photo = (ImageView) convertView.findViewById(R.id.adapter_spyevents_item_toplevel_photo);
                    holderTL.name = (TextView) convertView.findViewById(R.id.adapter_spyevents_item_toplevel_name);
                    holderTL.description = (TextView) convertView.findViewById(R.id.adapter_spyevents_item_toplevel_description);
                    holderTL.time = (TextView) convertView.findViewById(R.id.adapter_spyevents_item_toplevel_time);
                    holderTL.divider = convertView.findViewById(R.id.adapter_spyevents_item_toplevel_divider);
                    convertView.setTag(holderTL);
                } else {
                    holderTL = (TopLevelViewHolder) convertView.getTag();
                }
                // Tagging the request with the context lets Picasso pause or cancel this screen's
                // image loads together.
                Picasso.with(context)
                        .load(item.getUser().getPhoto100())
                        .placeholder(R.drawable.photo_placeholder_circle)
                        .transform(new PicassoCircleTransform())
                        .tag(context)
                        .into(holderTL.photo);
                holderTL.name.setText(item.getUser().getFullName());
                // Spy on and spy off use fixed strings; only add and delete depend on sex, where 1
                // picks the female wording.
                holderTL.setDescription(item.getEvent(), item.getUser().getSex());
                // Shows only the hour and minute, e.g. "14:07"; the day is given by the sticky
                // header.
                holderTL.time.setText(getTimeString(item.getTime()));
                // Any event other than EVENT_ADD or EVENT_DEL, unknown codes included, shows the
                // divider.
                if (item.getEvent() == SpyLogItem.EVENT_ADD || item.getEvent() == SpyLogItem.EVENT_DEL) {
                    //add or delete friend = no divider
                    holderTL.divider.setVisibility(View.GONE);
                } else {
                    holderTL.divider.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_SUB_LEVEL:
                SubLevelViewHolder holderSL;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_spyevents_item_sublevel, parent, false);
                    holderSL = new SubLevelViewHolder();
                    // Sub-level rows have no time, description or divider, so their holder keeps
                    // only three views.
                    holderSL.photo = (ImageView) convertView.findViewById(R.id.adapter_spyevents_item_sublevel_photo);
                    holderSL.name = (TextView) convertView.findViewById(R.id.adapter_spyevents_item_sublevel_name);
                    holderSL.icon = (ImageView) convertView.findViewById(R.id.adapter_spyevents_item_sublevel_icon);
                    convertView.setTag(holderSL);
                } else {
                    holderSL = (SubLevelViewHolder) convertView.getTag();
                }
                Picasso.with(context)
                        .load(item.getUser().getPhoto100())
                        .placeholder(R.drawable.photo_placeholder_circle)
                        .transform(new PicassoCircleTransform())
                        .tag(context)
                        .into(holderSL.photo);
                holderSL.name.setText(item.getUser().getFullName());
                // The icon follows the same add and delete codes the parent row describes.
                holderSL.setIcon(item.getEvent());
                break;
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_dateheaders_header, parent, false);
        }
        TextView date = (TextView) convertView.findViewById(R.id.adapter_dateheaders_header_date);
        // The label is worked out afresh on each bind, so "today" and "yesterday" stay correct
        // when headers are redrawn on a later day.
        date.setText(getDateString(data.get(position).getTime()));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The day key from getDateId; every event with time 0 falls under one shared "earlier"
        // header.
        return getDateId(data.get(position).getTime());
    }

    public void setData(ArrayList<SpyEventItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Holder for top-level rows, stored in the view's tag when the row is first inflated.
     */
    public static class TopLevelViewHolder {

        public ImageView photo;
        public TextView name;
        public TextView description;
        public TextView time;
        public View divider;

        /**
         * Задание текста события
         *
         * @param sex    пол: 1 - "женский", иначе - "мужской" или не указан
         * @param event описание события
         */
        public void setDescription(int event, int sex) {
            // An event code that matches no case leaves the text from the row this view showed
            // before.
            switch (event) {
                case SpyLogItem.EVENT_ON:
                    //spy on
                    description.setText(R.string.adapter_spyevents_item_toplevel_description_spyon);
                    break;
                case SpyLogItem.EVENT_OFF:
                    //spy off
                    description.setText(R.string.adapter_spyevents_item_toplevel_description_spyoff);
                    break;
                case SpyLogItem.EVENT_ADD:
                    //add
                    if (sex == 1) {
                        //female
                        description.setText(R.string.adapter_spyevents_item_toplevel_description_sheadd);
                    } else {
                        //male or non-know
                        description.setText(R.string.adapter_spyevents_item_toplevel_description_headd);
                    }
                    break;
                case SpyLogItem.EVENT_DEL:
                    //del
                    if (sex == 1) {
                        //female
                        description.setText(R.string.adapter_spyevents_item_toplevel_description_shedelete);
                    } else {
                        //male or non-know
                        description.setText(R.string.adapter_spyevents_item_toplevel_description_hedelete);
                    }
                    break;
            }
        }

    }

    /**
     * Holder for detail rows; it has no divider or time fields.
     */
    public static class SubLevelViewHolder {

        public ImageView photo;
        public TextView name;
        public ImageView icon;

        /**
         * Задание иконки события: добавлен друг или удалён друг
         *
         * @param event описание события
         */
        public void setIcon(int event) {
            // Only EVENT_ADD and EVENT_DEL set an icon. Any other code keeps whatever image a
            // recycled view held.
            switch (event) {
                case SpyLogItem.EVENT_ADD:
                    //add
                    icon.setImageResource(R.drawable.adapter_friends_item_icon_add);
                    break;
                case SpyLogItem.EVENT_DEL:
                    //del
                    icon.setImageResource(R.drawable.adapter_friends_item_icon_del);
                    break;
            }
        }

    }

}
