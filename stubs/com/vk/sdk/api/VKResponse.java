// Stand-in for the VK SDK's response: the answer of the stand-in API as JSON and as text.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public String responseString;

    public VKResponse(JSONObject json) {
        this.json = json;
        this.responseString = json.toString();
    }
}
