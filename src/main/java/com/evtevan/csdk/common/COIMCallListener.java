/*
 * HTTP call callback; success and failure (raw response plus exception) are required,
 * invalid-token and progress hooks optional.
 */
package com.evtevan.csdk.common;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class COIMCallListener {
	abstract public void onFail(HttpResponse response, Exception e);

	abstract public void onSuccess(JSONObject responseObj);
	
	public void onInvalidToken(){
	}

	public void onProgress(Integer percent){}
}
