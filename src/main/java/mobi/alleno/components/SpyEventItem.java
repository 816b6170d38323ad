package mobi.alleno.components;

/**
 * One row of the spy log. A detail row carries the second user of a friend event (3 or 4).
 */
public class SpyEventItem {

    private UserItem user;
    private int event;
    private long time;
    private boolean detail;

    public SpyEventItem(UserItem user, int event, long time, boolean detail) {
        this.user = user;
        this.event = event;
        this.time = time;
        this.detail = detail;
    }

    public UserItem getUser() {
        return user;
    }

    public int getEvent() {
        return event;
    }

    public long getTime() {
        return time;
    }

    public boolean isDetail() {
        return detail;
    }
}
