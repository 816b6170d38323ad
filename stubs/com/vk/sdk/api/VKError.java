// Stand-in for the VK SDK's error. An API error (an "error" answer of the stand-in API) has
// errorCode API_ERROR and the API's code and message in apiError; a failure to reach the
// stand-in API (its data file unreadable) has errorCode DATA_ERROR, the exception in httpError
// and no apiError.
package com.vk.sdk.api;

public class VKError {
    public static final int API_ERROR = -101;
    public static final int DATA_ERROR = -102;

    public VKError apiError;
    public Exception httpError;
    public int errorCode;
    public String errorMessage;
    public String errorReason;
    public String captchaSid;
    public String captchaImg;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static VKError fromApi(int apiCode, String apiMessage) {
        VKError error = new VKError(API_ERROR, "API error");
        error.apiError = new VKError(apiCode, apiMessage);
        return error;
    }

    public static VKError fromException(Exception exp) {
        VKError error = new VKError(DATA_ERROR, String.valueOf(exp));
        error.httpError = exp;
        error.errorReason = "stand-in API data file unreadable";
        return error;
    }

    @Override
    public String toString() {
        return "VKError " + errorCode + ": " + errorMessage + (apiError == null ? "" : " (" + apiError + ")");
    }
}
