/*
 * JSON response callback: success is required; failure, invalid-token and progress hooks default
 * to doing nothing.
 */
package co.bramelio.util;

import org.json.JSONObject;

public abstract class ResponseListener {
    abstract public void onSuccess(JSONObject responseObj);

    public void onFail(Exception e) {
    }

    public void onTokenInvalid() {
    }

    public void onProgress(Integer percent) {
    }


}
