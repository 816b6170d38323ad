/*
 * Checks the day headers of the guest list. GuestsAdapter is given four guests, at today,
 * yesterday, time zero and a day in 2015. The test reads the date text of each header view and two
 * header ids. The times come from the current clock, so the yesterday text is computed to cover
 * the case where yesterday falls in the year before.
 */
package mobi.alleno;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mobi.alleno.adapters.GuestsAdapter;
import mobi.alleno.components.GuestItem;
import mobi.alleno.components.UserItem;

import static org.junit.Assert.assertEquals;

/**
 * The day headers of the friend and guest logs (DateHeadersAdapter), through GuestsAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class DateHeadersTest {

    @Test
    public void headersNameTodayYesterdayEarlierAndTheYearOfAnotherYear() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // GuestItem times are epoch seconds, so the milliseconds are divided by 1000.
        long today = cal.getTimeInMillis() / 1000L;
        cal.add(Calendar.DAY_OF_YEAR, -1);
        long yesterday = cal.getTimeInMillis() / 1000L;
        // on 1 January, yesterday is in the year before and gets it
        String yesterdayText = "Yesterday" + (cal.get(Calendar.YEAR) != year ? ", " + cal.get(Calendar.YEAR) : "");
        // The hour and minute are set, but the seconds carry over from the current time. Only the
        // day matters to the header.
        cal.set(2015, Calendar.MARCH, 5, 12, 0);
        long before = cal.getTimeInMillis() / 1000L;

        GuestsAdapter adapter = new GuestsAdapter(context);
        ArrayList<GuestItem> items = new ArrayList<GuestItem>();
        // Time 0 falls in the "Earlier" header, whose id is 0.
        for (long time : new long[] { today, yesterday, 0, before }) {
            items.add(new GuestItem(new UserItem(2), time));
        }
        adapter.setData(items);

        List<String> headers = new ArrayList<String>();
        FrameLayout parent = new FrameLayout(context);
        for (int i = 0; i < items.size(); i++) {
            headers.add(((TextView) adapter.getHeaderView(i, null, parent).findViewById(R.id.adapter_dateheaders_header_date)).getText().toString());
        }
        assertEquals(Arrays.asList("Today", yesterdayText, "Earlier", "5 March, 2015"), headers);
        assertEquals(0L, adapter.getHeaderId(2));
        // The id matches year*10000 + Calendar month*100 + day, with March as 2: 2015*10000 +
        // 2*100 + 5 = 20150205.
        assertEquals(20150205L, adapter.getHeaderId(3));
    }
}
