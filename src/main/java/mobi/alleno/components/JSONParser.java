/*
 * Static helpers that turn org.json values into collections for the model classes. They build an
 * int-keyed map from paired arrays, read int lists into a collection the caller supplies, and
 * build a set of UserItem from a "response" array.
 */
package mobi.alleno.components;

import android.util.SparseArray;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONParser {
    private JSONParser() {

    }

    protected static SparseArray<String> parseArrayMap(JSONObject jsonObj, String keysName, String arraysName) throws JSONException {
        SparseArray<String> result;
        JSONArray keys, arrays;
        keys = jsonObj.optJSONArray(keysName);
        arrays = jsonObj.optJSONArray(arraysName);
        // Keys and arrays are matched by index, and a length mismatch yields null instead of a
        // partial map. For example, keys [5, 9] with arrays [[1], []] give 5 → "[1]" and 9 → null.
        if (keys == null || arrays == null || keys.length() != arrays.length()) {
            result = null;
        } else {
            result = new SparseArray<String>(keys.length() + 1);
            for (int i = 0; i < keys.length(); i++) {
                JSONArray jsonArr = arrays.getJSONArray(i);
                result.put(keys.getInt(i), jsonArr.length() > 0 ? jsonArr.toString() : null);
            }
        }
        return result;
    }

    protected static <T extends Collection<Integer>> T parseIntArray(JSONObject jsonObj, String name, T collection) throws JSONException {
        JSONArray jsonArray;
        jsonArray = jsonObj.optJSONArray(name);
        if (jsonArray == null) {
            // An absent array returns null, not the collection that was passed in.
            collection = null;
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                collection.add(jsonArray.getInt(i));
            }
        }
        return collection;
    }

    public static <T extends Collection<Integer>> T parseIntArray(String jsonStr, T collection) throws JSONException {
        JSONArray jsonArray;
        jsonArray = new JSONArray(jsonStr);
        for (int i = 0; i < jsonArray.length(); i++) {
            collection.add(jsonArray.getInt(i));
        }
        return collection;
    }

    /**
     * Stops at the first bad entry and returns the users parsed before it. Duplicates are merged
     * by whatever equals and hashCode UserItem defines.
     */
    public static HashSet<UserItem> parseUsersResponse(JSONObject object) {
        HashSet<UserItem> users = new HashSet<UserItem>();

        try {
            JSONArray jsonArr = object.getJSONArray("response");
            for (int i = 0; i < jsonArr.length(); i++) {
                users.add(new UserItem(jsonArr.getJSONObject(i)));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return users;
    }
}
