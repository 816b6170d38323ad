// Stand-in for the VK SDK's request. It asks the stand-in API (VKApiStub) instead of the VK
// servers. The answer is computed when the request runs, on the Looper of the thread that
// called executeWithListener (the main Looper if that thread has none), where the listener is
// then called; requests chained with executeAfterRequest run after that. Each request is logged
// under the tag VKRequest.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vk.sdk.VKSdk;

import java.util.ArrayList;

import org.json.JSONObject;

public class VKRequest {
    public enum HttpMethod {
        GET, POST
    }

    public enum VKProgressType {
        Download, Upload
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }
    }

    private final String methodName;
    private final VKParameters parameters;
    private VKRequestListener requestListener;
    private final ArrayList<VKRequest> afterRequests = new ArrayList<VKRequest>();

    public VKRequest(String method) {
        this(method, new VKParameters());
    }

    public VKRequest(String method, VKParameters parameters) {
        this(method, parameters, HttpMethod.GET);
    }

    /**
     * The stand-in API answers GET and POST alike.
     */
    public VKRequest(String method, VKParameters parameters, HttpMethod httpMethod) {
        this.methodName = method;
        this.parameters = parameters == null ? new VKParameters() : parameters;
    }

    public void executeWithListener(VKRequestListener listener) {
        requestListener = listener;
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                runNow();
            }
        });
    }

    /**
     * This request runs once the previous one has finished and its listener was called.
     */
    public void executeAfterRequest(VKRequest previous, VKRequestListener listener) {
        requestListener = listener;
        previous.afterRequests.add(this);
    }

    /**
     * Drops the requests chained after this one.
     */
    public void clearAfterRequests() {
        afterRequests.clear();
    }

    private void runNow() {
        Log.i("VKRequest", methodName + " " + parameters);
        VKResponse response = null;
        VKError error = null;
        try {
            JSONObject json = VKApiStub.answer(methodName, parameters, VKSdk.getAccessToken());
            JSONObject apiError = json.optJSONObject("error");
            if (apiError != null) {
                error = VKError.fromApi(apiError.optInt("error_code"), apiError.optString("error_msg"));
            } else {
                response = new VKResponse(json);
            }
        } catch (Exception exp) {
            error = VKError.fromException(exp);
        }
        if (requestListener != null) {
            if (error != null) {
                requestListener.onError(error);
            } else {
                requestListener.onComplete(response);
            }
        }
        for (VKRequest next : new ArrayList<VKRequest>(afterRequests)) {
            next.executeWithListener(next.requestListener);
        }
    }
}
