/*
 * A test listener that records each SDK callback (the success reply, the failure exception,
 * whether the token was declared invalid, and every progress percent in order) so tests can assert
 * on them after settling.
 */
package com.evtevan.csdk.util;

import com.evtevan.csdk.common.COIMCallListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/** Keeps what the SDK hands a caller's listener. */
class Reply extends COIMCallListener {
    JSONObject result;
    Exception error;
    boolean invalidToken;
    List<Integer> progress = new ArrayList<>();

    @Override
    public void onFail(HttpResponse response, Exception e) {
        error = e;
    }

    @Override
    public void onSuccess(JSONObject responseObj) {
        result = responseObj;
    }

    @Override
    public void onInvalidToken() {
        invalidToken = true;
    }

    @Override
    public void onProgress(Integer percent) {
        progress.add(percent);
    }
}
