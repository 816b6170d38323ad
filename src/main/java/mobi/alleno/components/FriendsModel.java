/*
 * Builds a snapshot from a JSON reply whose "response" object carries a time, a user, parallel
 * "friends" and "mutual" arrays, and a "recent" id list. getFriends then derives the set of friend
 * ids from the friends map. Parsing stops at the first missing required field, leaving the fields
 * after it unset, and the error is only printed.
 */
package mobi.alleno.components;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsModel {
    private long time = 0;
    private UserItem user = null;
    private ArrayList<Integer> recent = null;
    private SparseArray<String> friendsMap = null;

    public FriendsModel() {

    }

    public FriendsModel(JSONObject jsonObj) {
        try {
            JSONObject response = jsonObj.getJSONObject("response");

            this.setTime(response.getLong("time"));

            this.setUser(new UserItem(response.getJSONObject("user")));

            // Each friend id maps to its mutual-friends array as JSON text, or to null when that
            // array is empty. The whole map is null when either array is absent or their lengths
            // differ.
            this.setFriendsMap(JSONParser.parseArrayMap(response, "friends", "mutual"));

            this.setRecent(JSONParser.parseIntArray(response, "recent", new ArrayList<Integer>()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public UserItem getUser() {
        return user;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }

    public ArrayList<Integer> getRecent() {
        return recent;
    }

    public void setRecent(ArrayList<Integer> recent) {
        this.recent = recent;
    }

    public SparseArray<String> getFriendsMap() {
        return friendsMap;
    }

    public void setFriendsMap(SparseArray<String> friendsMap) {
        this.friendsMap = friendsMap;
    }

    public HashSet<Integer> getFriends() {
        HashSet<Integer> res;
        // Null rather than an empty set when no map was parsed, so callers must check for it.
        if (this.friendsMap == null) {
            res = null;
        } else {
            res = new HashSet<Integer>(friendsMap.size() + 1);
            for (int i = 0; i < this.friendsMap.size(); i++) {
                res.add(this.friendsMap.keyAt(i));
            }
        }
        return res;
    }
}
