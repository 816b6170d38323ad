/*
 * Base class for list adapters that group rows under day headers. All times are Unix seconds.
 * getDateId turns a time into a numeric key for the day, used to group rows. getDateString gives
 * "today", "yesterday" or a day and month name, and adds the year when that year is not the
 * current one. getTimeString gives hours and minutes. A time of 0 marks an undated entry: its key
 * is 0 and its label is the "earlier" string.
 */
package mobi.alleno.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.BaseAdapter;

import java.util.Calendar;

import mobi.alleno.R;

public abstract class DateHeadersAdapter extends BaseAdapter {

    private final String[] months;
    private final String today;
    private final String yesterday;
    private final String earlier;

    public DateHeadersAdapter(Context context) {
        super();
        // The array is indexed by Calendar.MONTH, so it needs twelve names starting with January.
        months = context.getResources().getStringArray(R.array.adapter_dateheaders_months);
        today = context.getString(R.string.adapter_dateheaders_today);
        yesterday = context.getString(R.string.adapter_dateheaders_yesterday);
        earlier = context.getString(R.string.adapter_dateheaders_earlier);
    }

    public static long getDateId(long time) {
        if (time == 0) {
            return 0;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time * 1000);
            // Calendar months start at zero. Example: 5 March 2015 gives 2015*10000 + 2*100 + 5 =
            // 20150205, so every calendar day gets its own key.
            return cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        }
    }

    protected String getDateString(long time) {
        if (time == 0) {
            return earlier;
        } else {
            Calendar cal = Calendar.getInstance();
            int nowYear = cal.get(Calendar.YEAR);
            int nowDay = cal.get(Calendar.DAY_OF_YEAR);
            // The calendar is moved back one day before yesterday's fields are read, so on 1
            // January "yesterday" correctly lands in the previous year.
            cal.add(Calendar.DAY_OF_YEAR, -1);
            int yesterdayYear = cal.get(Calendar.YEAR);
            int yesterdayDay = cal.get(Calendar.DAY_OF_YEAR);
            cal.setTimeInMillis(time * 1000);
            StringBuilder sb = new StringBuilder();
            if (cal.get(Calendar.YEAR) == nowYear && cal.get(Calendar.DAY_OF_YEAR) == nowDay) {
                sb.append(today);
            } else if  (cal.get(Calendar.YEAR) == yesterdayYear && cal.get(Calendar.DAY_OF_YEAR) == yesterdayDay) {
                sb.append(yesterday);
            } else {
                sb.append(cal.get(Calendar.DAY_OF_MONTH));
                sb.append(" ");
                sb.append(months[cal.get(Calendar.MONTH)]);
            }
            // The year is added even to the "yesterday" label. Example: on 1 January 2015, a time
            // on 31 December 2014 reads as yesterday's label followed by ", 2014".
            if (cal.get(Calendar.YEAR) != nowYear) {
                sb.append(", " + cal.get(Calendar.YEAR));
            }
            return sb.toString();
        }
    }

    @SuppressLint("DefaultLocale")
    protected String getTimeString(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000);
        // Example: 9:05 in the device's time zone is shown as "09:05".
        return String.format("%1$02d:%2$02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

}
