/*
 * Side navigation panel that inflates its own layout, maps five numbered menu entries to their
 * text views, and shows when data was last refreshed. A tap on any entry first marks it as the
 * single selected entry, then passes its number to an optional external listener. The refresh
 * label is read from the default shared preferences at construction and again whenever
 * invalidateRefreshTime is called. It shows today, yesterday or a day-and-month date, plus the
 * time.
 */
package mobi.alleno.ui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import mobi.alleno.R;
import mobi.alleno.components.MyVkSettings;

public class NavigationDrawer extends RelativeLayout {
	public static final int ITEM_VKMENU = 1;
	public static final int ITEM_FRIENDS = 2;
	public static final int ITEM_GUESTS = 3;
	public static final int ITEM_SPY = 4;
	public static final int ITEM_LOGOUT = 5;

	private SparseArray<TextView> drawerItems;
	private TextView refreshTime;
	/**
	 * Separate from View's own click listener: it receives one of the ITEM_ constants instead of a
	 * view.
	 */
	private OnClickListener clickListener;

	/**
	 * Starts at 0, which has no entry in drawerItems, so the first setActiveDrawerItem call has
	 * nothing to deselect.
	 */
	private int activeDrawerItem;

	public interface OnClickListener {
		void onClick(int item);
	}

	public NavigationDrawer(Context context) {
		super(context);
		drawerItems = new SparseArray<TextView>(3);
	}

	public NavigationDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawerItems = new SparseArray<TextView>(3);

		LayoutInflater.from(context).inflate(R.layout.view_navigationdrawer, this);

		refreshTime = (TextView) findViewById(R.id.view_navigationdrawer_refreshtime);

		drawerItems.put(ITEM_VKMENU, (TextView) findViewById(R.id.view_navigationdrawer_vkmenu));
		drawerItems.put(ITEM_FRIENDS, (TextView) findViewById(R.id.view_navigationdrawer_friends));
		drawerItems.put(ITEM_GUESTS, (TextView) findViewById(R.id.view_navigationdrawer_guests));
		drawerItems.put(ITEM_SPY, (TextView) findViewById(R.id.view_navigationdrawer_spy));
		drawerItems.put(ITEM_LOGOUT, (TextView) findViewById(R.id.view_navigationdrawer_logout));

		for (int i = 0; i < drawerItems.size(); i++) {
			// Copied into a final local on each pass so every anonymous listener reports its own
			// key.
			final int key = drawerItems.keyAt(i);
			drawerItems.get(key).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The selection changes before the external listener runs, so that listener
					// already sees the new active item.
					setActiveDrawerItem(key);
					if (clickListener != null)
						clickListener.onClick(key);
				}
			});
		}

		invalidateRefreshTime();
	}

	/**
	 * Deselects the previous entry and makes it clickable again, then selects the new one and
	 * turns off its clicks so tapping the current entry does nothing. An unknown number clears the
	 * selection but is still stored as active.
	 */
	public void setActiveDrawerItem(int drawerItem) {
		TextView active = drawerItems.get(activeDrawerItem);
		TextView prepared = drawerItems.get(drawerItem);
		if (active != null) {
			active.setSelected(false);
			active.setClickable(true);
		}
		if (prepared != null) {
			prepared.setSelected(true);
			prepared.setClickable(false);
		}
		activeDrawerItem = drawerItem;
	}

	public void invalidateRefreshTime() {
		long time = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(
				MyVkSettings.PREFERENCE_REFRESH_TIME, 0);
		// Zero is the preference default and means no refresh was recorded, so the label keeps
		// whatever the layout shows.
		if (time != 0) {
			setRefreshTime(time);
		}
	}

	private void setRefreshTime(long time) {
		Calendar current = Calendar.getInstance();
		int currentYear = current.get(Calendar.YEAR);
		int currentDay = current.get(Calendar.DAY_OF_YEAR);
		// Stepping back one day lets Calendar handle month and year boundaries, e.g. on 1 January
		// yesterday is the last day of the previous year.
		current.add(Calendar.DAY_OF_YEAR, -1);
		int yesterdayYear = current.get(Calendar.YEAR);
		int yesterdayDay = current.get(Calendar.DAY_OF_YEAR);
		// The same Calendar is reused for the stored time, because the today and yesterday fields
		// were already captured.
		current.setTimeInMillis(time);
		StringBuilder date = new StringBuilder();
		if (current.get(Calendar.YEAR) == currentYear && current.get(Calendar.DAY_OF_YEAR) == currentDay) {
			date.append(getResources().getString(R.string.view_navigationdrawer_today));
		} else if (current.get(Calendar.YEAR) == yesterdayYear && current.get(Calendar.DAY_OF_YEAR) == yesterdayDay) {
			date.append(getResources().getString(R.string.view_navigationdrawer_yesterday));
		} else {
			// E.g. a refresh on 1 March gives "1 " followed by months[2], since Calendar.MONTH
			// counts from 0.
			date.append(current.get(Calendar.DATE));
			date.append(" ");
			date.append(getResources().getStringArray(R.array.adapter_dateheaders_months)[current.get(Calendar.MONTH)]);
		}
		// The year is added for any other year, including a yesterday that fell in the previous
		// year.
		if (current.get(Calendar.YEAR) != currentYear) {
			date.append(", " + current.get(Calendar.YEAR));
		}
		// The resource string takes the date text, the hour (0 to 23) and the minute as arguments,
		// and the result is parsed as HTML.
		String refreshTime = String.format(
				getResources().getString(R.string.view_navigationdrawer_refreshtime),
				date.toString(),
				current.get(Calendar.HOUR_OF_DAY),
				current.get(Calendar.MINUTE));
		this.refreshTime.setText(Html.fromHtml(refreshTime));
	}

	public void setOnClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
