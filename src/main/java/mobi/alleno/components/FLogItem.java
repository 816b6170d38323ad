/*
 * Holds one friend-list change: the source account (0 when the three-argument constructor is
 * used), the target friend, STATUS_ADD or STATUS_DEL, and a time.
 */
package mobi.alleno.components;

public class FLogItem {
    public static final int STATUS_ADD = 1;
    public static final int STATUS_DEL = 2;

    public int source;
    public int target;
    public int status;
    public long time;

    public FLogItem() {
    }

    public FLogItem(int target, int status, long time) {
        this(0, target, status, time);
    }

    public FLogItem(int source, int target, int status, long time) {
        this.source = source;
        this.target = target;
        this.status = status;
        this.time = time;
    }
}
