/*
 * Runs a JSON POST on an AsyncTask. doInBackground adds the token, posts through
 * COIMSSLSocketFactory.createHttpClient and parses the reply, returning either the JSONObject or
 * the exception that was thrown. onPostExecute runs on the main thread and sends a JSONObject to
 * onSuccess and anything else to onFail.
 */
package co.bramelio.util;

import android.os.AsyncTask;

import com.evtevan.csdk.common.COIMSSLSocketFactory;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts JSON with the token added, off the main thread, and hands the reply to the listener on the
 * main thread.
 */
public class Request {

    /**
     * Short form with a fresh empty body, so the server sees only the token.
     */
    public static void send(String url, String token, ResponseListener listener) {
        send(url, token, new JSONObject(), listener);
    }

    public static void send(final String url, final String token, final JSONObject postData,
                            final ResponseListener listener) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Writes into the caller's object, so a reused postData keeps the token key
                    // afterwards.
                    postData.put("token", token);
                    HttpPost httpPost = new HttpPost(url);
                    StringEntity se = new StringEntity(postData.toString(), "UTF-8");
                    se.setContentType("application/json");
                    httpPost.setEntity(se);
                    String reply = EntityUtils.toString(
                            COIMSSLSocketFactory.createHttpClient().execute(httpPost).getEntity(), "UTF-8");
                    return new JSONObject(reply);
                } catch (Exception e) {
                    // Any failure, including a reply that is not JSON, becomes the result instead
                    // of being thrown.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof JSONObject) {
                    listener.onSuccess((JSONObject) result);
                } else {
                    listener.onFail((Exception) result);
                }
            }
        }.execute();
    }
}
