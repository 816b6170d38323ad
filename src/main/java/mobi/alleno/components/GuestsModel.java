/*
 * Turns a JSON "response" array of {date, kto} entries into a time-ordered set of GLogItem visits,
 * one for each guest id at each date. With a positive timeSpan, a visit is dropped when the same
 * guest already has a stored visit less than timeSpan away, so close repeat visits collapse into
 * the first one kept. addGuests merges more items into the same ordered set, creating it if
 * needed.
 */
package mobi.alleno.components;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestsModel {
    private TreeSet<GLogItem> guests = null;

    public GuestsModel() {

    }

    public GuestsModel(JSONObject jsonObj) {
        this(jsonObj, 0);
    }

    public GuestsModel(JSONObject jsonObj, long timeSpan) {
        try {
            JSONArray response = jsonObj.getJSONArray("response");

            this.guests = new TreeSet<GLogItem>(this.guestsComparator);

            // A JSONException partway through keeps the visits gathered so far.
            for (int j = 0; j < response.length(); j++) {
                long date = response.getJSONObject(j).getLong("date");
                JSONArray kto = response.getJSONObject(j).getJSONArray("kto");
                for (int i = 0; i < kto.length(); i++) {
                    GLogItem guest = new GLogItem(kto.getInt(i), date);
                    if (isTimeSpanPassed(guest, timeSpan)) {
                        this.guests.add(guest);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // False if the same guest is already stored with a visit closer than timeSpan
    private boolean isTimeSpanPassed(GLogItem guest, long timeSpan) {
        // Every stored visit is compared with the new one. For example, with timeSpan 3600, visits
        // at 0 and 3600 are kept, but one at 1800 is dropped because it lies 1800 from 0.
        if (timeSpan > 0) {
            for (GLogItem g : this.guests) {
                if (g.getGuest() == guest.getGuest() &&
                        Math.abs(g.getTime() - guest.getTime()) < timeSpan) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    public TreeSet<GLogItem> getGuests() {
        return guests;
    }

    public void setGuests(TreeSet<GLogItem> guests) {
        this.guests = guests;
    }

    /**
     * Orders by time, then by guest id. It returns 0 only for the same guest at the same time, so
     * such duplicates are stored once.
     */
    private final Comparator<GLogItem> guestsComparator = new Comparator<GLogItem>() {
        @Override
        public int compare(GLogItem lhs, GLogItem rhs) {
            int res;

            if (lhs.getTime() < rhs.getTime()) {
                res = -1;
            } else if (lhs.getTime() > rhs.getTime()) {
                res = 1;
            } else if (lhs.getGuest() == rhs.getGuest()) {
                res = 0;
            } else if (lhs.getGuest() < rhs.getGuest()) {
                res = -1;
            } else {
                res = 1;
            }

            return res;
        }
    };

    public void addGuests(Collection<GLogItem> gLog) {
        if (this.guests == null) {
            this.guests = new TreeSet<GLogItem>(this.guestsComparator);
        }
        this.guests.addAll(gLog);
    }
}
