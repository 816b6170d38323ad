/*
 * Holds one tracking-log entry: the person it concerns, an event code from EVENT_ON to EVENT_DEL,
 * a details value that defaults to 0, and a time, which SpyListAdapter writes in seconds.
 */
package mobi.alleno.components;

public class SpyLogItem {

    public static final int EVENT_ON = 1;
    public static final int EVENT_OFF = 2;
    public static final int EVENT_ADD = 3;
    public static final int EVENT_DEL = 4;

    public int person;
    public int event;
    public int details;
    public long time;

    public SpyLogItem() {
    }

    public SpyLogItem(int person, int event, long time) {
        this(person, event, 0, time);
    }

    public SpyLogItem(int person, int event, int details, long time) {
        this.person = person;
        this.event = event;
        this.details = details;
        this.time = time;
    }
}
