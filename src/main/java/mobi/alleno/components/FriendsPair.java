package mobi.alleno.components;

/**
 * A friendship between two users. The order does not count: (A, B) equals (B, A).
 */
public class FriendsPair {

    private int id_1;
    private int id_2;

    public FriendsPair(int id_1, int id_2) {
        this.id_1 = id_1;
        this.id_2 = id_2;
    }

    public int getId_1() {
        return id_1;
    }

    public int getId_2() {
        return id_2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FriendsPair)) {
            return false;
        }
        FriendsPair other = (FriendsPair) o;
        return (other.id_1 == id_1 && other.id_2 == id_2) || (other.id_1 == id_2 && other.id_2 == id_1);
    }

    @Override
    public int hashCode() {
        return 31 * Math.min(id_1, id_2) + Math.max(id_1, id_2);
    }
}
