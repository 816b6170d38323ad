/*
 * Value pair of a guest user id and a visit time, so equal visits collapse into one entry in hash
 * sets and maps.
 */
package mobi.alleno.components;

/**
 * A guest visit by user id. Equal when guest and time are.
 */
public class GLogItem {

    private int guest;
    private long time;

    public GLogItem(int guest, long time) {
        this.guest = guest;
        this.time = time;
    }

    public int getGuest() {
        return guest;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GLogItem)) {
            return false;
        }
        GLogItem other = (GLogItem) o;
        return other.guest == guest && other.time == time;
    }

    @Override
    public int hashCode() {
        // Folds the long time into an int the way Long.hashCode does; for example, guest 2 at time
        // 1000 hashes to 62 + 1000 = 1062.
        return 31 * guest + (int) (time ^ (time >>> 32));
    }
}
