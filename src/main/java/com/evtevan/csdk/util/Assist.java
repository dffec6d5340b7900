/*
 * Static UI and JSON helpers: an alert dialog and a long toast for showing messages, plus getters
 * that pull errCode, message, value and value.list from a response object, printing stack traces
 * on JSON errors and returning defaults instead of throwing.
 */
package com.evtevan.csdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Assist {

	private static final String LOG_TAG = "COIM_SDK";
	
	public static void showAlert(Context ctx, String msg) {
		// The single button only dismisses the dialog; ctx is not null-checked here, unlike
		// showToast.
		new AlertDialog.Builder(ctx).setMessage(msg).setTitle("相關訊息").setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		}).show();
	}
	
	public static void showToast(Context ctx, String msg){
		if(ctx==null){
			Log.i(LOG_TAG, "invalid context for showToast");
		}else{
			Toast.makeText(ctx,msg, Toast.LENGTH_LONG).show();
		}
	}
	
	public static int getErrCode(JSONObject responseObj) {
		// -5000 is returned when errCode is absent or not convertible to an int.
		int errCode = -5000;
		if(responseObj.has("errCode")){
			try {
				errCode = responseObj.getInt("errCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return errCode;
	}
	
	public static String getMessage(JSONObject responseObj) {
		String msg = "";
		if(responseObj.has("message")){
			try {
				msg = responseObj.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return msg;
	}
	
	public static JSONObject getValue(JSONObject responseObj) {
		JSONObject obj = new JSONObject();
		if (responseObj.has("value")) {
			try {
				obj = responseObj.getJSONObject("value");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	public static JSONArray getList(JSONObject responseObj) {
		JSONArray list = new JSONArray();
		
		// Unlike the other getters there is no has() check: a missing value or list throws inside
		// the try and leaves the empty array.
		try {
			list = responseObj.getJSONObject("value").getJSONArray("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}


}
