package mobi.alleno.components;

/**
 * One visit of the guest log with the guest's profile.
 */
public class GuestItem {

    private UserItem guest;
    private long time;

    public GuestItem(UserItem guest, long time) {
        this.guest = guest;
        this.time = time;
    }

    public UserItem getGuest() {
        return guest;
    }

    public long getTime() {
        return time;
    }
}
