/*
 * Feeds a sticky-header list with guest visits. setData swaps in the list and notifies the view,
 * and getView recycles row views through a ViewHolder while loading each guest's photo with
 * Picasso, cut to a circle. Header views and header ids both come from the DateHeadersAdapter
 * helpers applied to the row's time, and the sticky-header list shares one header across
 * consecutive rows with the same id.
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
import mobi.alleno.components.GuestItem;
import mobi.alleno.ui.PicassoCircleTransform;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Guest visits under sticky day headers. Each row shows the guest's photo, name and visit time.
 */
public class GuestsAdapter extends DateHeadersAdapter implements StickyListHeadersAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until setData runs; getCount then reports 0, so the list asks for no rows and the null
     * is never read.
     */
    private ArrayList<GuestItem> data;

    public GuestsAdapter(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No range or null check here: the list only asks for positions below getCount.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the guest's user id, which GuestsFragment opens on a tap.
        return data.get(position).getGuest().getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_guests_item, parent, false);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.adapter_guests_item_photo);
            holder.name = (TextView) convertView.findViewById(R.id.adapter_guests_item_name);
            holder.time = (TextView) convertView.findViewById(R.id.adapter_guests_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GuestItem item = data.get(position);
        // Tagged with the context, which GuestsFragment's scroll listener pauses and its
        // onDestroy cancels.
        Picasso.with(context)
                .load(item.getGuest().getPhoto100())
                .placeholder(R.drawable.photo_placeholder_circle)
                .transform(new PicassoCircleTransform())
                .tag(context)
                .into(holder.photo);
        holder.name.setText(item.getGuest().getFullName());
        holder.time.setText(getTimeString(item.getTime()));
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Header views are reused as they come; only the date text changes per position.
            convertView = inflater.inflate(R.layout.adapter_dateheaders_header, parent, false);
        }
        TextView date = (TextView) convertView.findViewById(R.id.adapter_dateheaders_header_date);
        date.setText(getDateString(data.get(position).getTime()));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // This works from the same row time as getHeaderView, so a header's id and its text always
        // match.
        return getDateId(data.get(position).getTime());
    }

    /**
     * The list is kept as given, not copied.
     */
    public void setData(ArrayList<GuestItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView photo;
        TextView name;
        TextView time;
    }
}
