/*
 * Mutable record of one friend-log row, holding the user, the owner id, a status code, the time
 * and the occlusive flag, filled through its constructors and setters.
 */
package mobi.alleno.components;

/**
 * One row of the friend log. Owner 0 means the event concerns the current user; an occlusive row
 * closes its group.
 */
public class FriendItem {

    private UserItem user;
    private int owner;
    private int status;
    private long time;
    private boolean occlusive;

    /**
     * Leaves user null, status and time 0 and occlusive false; the setters fill them in
     * afterwards.
     */
    public FriendItem(int owner) {
        this.owner = owner;
    }

    public FriendItem(UserItem user, int owner, int status, long time, boolean occlusive) {
        this.user = user;
        this.owner = owner;
        this.status = status;
        this.time = time;
        this.occlusive = occlusive;
    }

    public UserItem getUser() {
        return user;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }

    public int getOwner() {
        return owner;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isOcclusive() {
        return occlusive;
    }

    public void setOcclusive(boolean occlusive) {
        this.occlusive = occlusive;
    }
}
