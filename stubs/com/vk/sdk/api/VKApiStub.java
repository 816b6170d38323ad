// Stand-in for the VK API server: answers each method from a data file of accounts, read anew
// for every request, so that editing the file between two updates changes what the next finds.
// The file's path is the Java system property "vk.stub.data" (DATA_PROPERTY). Its format:
// {
//   "account": {"id": 100, "token": "any-text"},    the signed-in account and its valid token
//   "users": [{"id": 100, "first_name": "..", "last_name": "..", "sex": 1, "bdate": "1.2.1990",
//              "photo_100": "..", "photo_200": "..", "photo_max_orig": "..",
//              "screen_name": ".."}, ...],            profiles (photos and screen_name optional)
//   "friends": {"100": [101, 102], "101": [102]},    friend lists, oldest addition first
//   "visits": {"100": [{"date": 1700000000, "visitor": 107}, ...]}   visits to a page, Unix seconds
// }
// Friendship goes both ways: the friends of X are X's own list, then the ids whose lists name X.
// Every method answers API error 5 unless the request's token is the account's id and token.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VKApiStub {
    public static final String DATA_PROPERTY = "vk.stub.data";
    private static final int RECENT_COUNT = 20;

    private VKApiStub() {
    }

    public static String getDataPath() {
        return System.getProperty(DATA_PROPERTY);
    }

    public static JSONObject readData() throws IOException, JSONException {
        String path = getDataPath();
        if (path == null) {
            throw new IOException("system property " + DATA_PROPERTY + " is not set");
        }
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /**
     * Returns {"response": ...}, or {"error": {"error_code": n, "error_msg": ".."}} for an API error.
     */
    public static JSONObject answer(String method, Map<String, Object> params, VKAccessToken token)
            throws IOException, JSONException {
        JSONObject data = readData();
        JSONObject account = data.getJSONObject("account");
        int uid = account.getInt("id");
        if (token == null || !String.valueOf(uid).equals(token.userId)
                || !account.getString("token").equals(token.accessToken)) {
            return error(5, "User authorization failed: invalid access_token");
        }
        Object response;
        switch (method) {
            case "execute.getFriends_2v":
                response = getFriends(data, uid, "1".equals(String.valueOf(params.get("recent"))));
                break;
            case "execute.getGuests":
                Object start = params.get("start_time");
                response = getGuests(data, uid, start == null ? 0 : Long.parseLong(String.valueOf(start)));
                break;
            case "execute.fof":
                JSONArray fof = new JSONArray();
                for (int i = 1; params.containsKey("id_" + i); i++) {
                    int id = Integer.parseInt(String.valueOf(params.get("id_" + i)));
                    fof.put(new JSONObject().put("id", id).put("friends", new JSONArray(friendsOf(data, id))));
                }
                response = fof;
                break;
            case "users.get":
                response = getUsers(data, String.valueOf(params.get("user_ids")), String.valueOf(params.get("fields")));
                if (((JSONArray) response).length() == 0) {
                    return error(113, "Invalid user id");
                }
                break;
            case "execute.groupJoin":
            case "stats.trackVisitor":
                response = 1;
                break;
            default:
                return error(3, "Unknown method passed");
        }
        return new JSONObject().put("response", response);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }

    private static List<Integer> friendsOf(JSONObject data, int id) throws JSONException {
        List<Integer> result = new ArrayList<Integer>();
        JSONObject lists = data.optJSONObject("friends");
        if (lists == null) {
            return result;
        }
        JSONArray own = lists.optJSONArray(String.valueOf(id));
        for (int i = 0; own != null && i < own.length(); i++) {
            result.add(own.getInt(i));
        }
        for (Iterator<String> keys = lists.keys(); keys.hasNext();) {
            String key = keys.next();
            JSONArray other = lists.getJSONArray(key);
            for (int i = 0; i < other.length(); i++) {
                if (other.getInt(i) == id && !result.contains(Integer.parseInt(key))) {
                    result.add(Integer.parseInt(key));
                }
            }
        }
        result.remove(Integer.valueOf(id));
        return result;
    }

    private static JSONObject getFriends(JSONObject data, int uid, boolean recent) throws JSONException {
        List<Integer> friends = friendsOf(data, uid);
        JSONArray mutual = new JSONArray();
        for (int friend : friends) {
            List<Integer> theirs = friendsOf(data, friend);
            JSONArray common = new JSONArray();
            for (int id : friends) {
                if (theirs.contains(id)) {
                    common.put(id);
                }
            }
            mutual.put(common);
        }
        JSONObject result = new JSONObject()
                .put("time", System.currentTimeMillis() / 1000L)
                .put("user", getUsers(data, String.valueOf(uid), "").opt(0))
                .put("friends", new JSONArray(friends))
                .put("mutual", mutual);
        if (recent) {
            JSONArray newest = new JSONArray();
            for (int i = friends.size() - 1; i >= 0 && newest.length() < RECENT_COUNT; i--) {
                newest.put(friends.get(i));
            }
            result.put("recent", newest);
        }
        return result;
    }

    private static JSONArray getGuests(JSONObject data, int uid, long startTime) throws JSONException {
        TreeMap<Long, JSONArray> byDate = new TreeMap<Long, JSONArray>();
        JSONObject visits = data.optJSONObject("visits");
        JSONArray own = visits == null ? null : visits.optJSONArray(String.valueOf(uid));
        for (int i = 0; own != null && i < own.length(); i++) {
            long date = own.getJSONObject(i).getLong("date");
            if (date > startTime) {
                if (!byDate.containsKey(date)) {
                    byDate.put(date, new JSONArray());
                }
                byDate.get(date).put(own.getJSONObject(i).getInt("visitor"));
            }
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<Long, JSONArray> entry : byDate.entrySet()) {
            result.put(new JSONObject().put("date", entry.getKey()).put("kto", entry.getValue()));
        }
        return result;
    }

    /**
     * Profiles for comma-separated ids or screen names, with id, first_name, last_name and the
     * asked fields; an unknown one is left out ("fields" empty: the whole profile).
     */
    private static JSONArray getUsers(JSONObject data, String userIds, String fields) throws JSONException {
        List<String> keep = new ArrayList<String>(Arrays.asList(fields.split(",")));
        keep.addAll(Arrays.asList("id", "first_name", "last_name"));
        JSONArray users = data.optJSONArray("users");
        JSONArray result = new JSONArray();
        for (String name : userIds.split(",")) {
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (name.trim().equals(String.valueOf(user.optInt("id")))
                        || name.trim().equalsIgnoreCase(user.optString("screen_name", null))) {
                    JSONObject out = new JSONObject();
                    for (Iterator<String> keys = user.keys(); keys.hasNext();) {
                        String key = keys.next();
                        // An empty "fields" copies every key of the stored profile, unlike VK's
                        // users.get, which without fields gives only the basic profile fields.
                        if (fields.isEmpty() || keep.contains(key)) {
                            out.put(key, user.get(key));
                        }
                    }
                    result.put(out);
                    break;
                }
            }
        }
        return result;
    }
}
