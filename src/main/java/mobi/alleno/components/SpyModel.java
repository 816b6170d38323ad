/*
 * Reads a JSON "response" array of {id, friends} objects into a map from each user id to that
 * user's friends array, kept as JSON text. Users whose friends array is empty are left out. A
 * parse error stops reading but keeps the entries already stored.
 */
package mobi.alleno.components;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpyModel {
    private SparseArray<String> spyItems = null;

    public SpyModel() {

    }

    public SpyModel(JSONObject jsonObj) {
        try {
            JSONArray response = jsonObj.getJSONArray("response");

            this.spyItems = new SparseArray<String>(response.length() + 1);

            for (int i = 0; i < response.length(); i++) {
                JSONObject spyItem = response.getJSONObject(i);
                int id = spyItem.getInt("id");
                JSONArray friends = spyItem.getJSONArray("friends");
                if (friends.length() > 0) {
                    this.spyItems.put(id, friends.toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SparseArray<String> getSpyItems() {
        return this.spyItems;
    }
}
