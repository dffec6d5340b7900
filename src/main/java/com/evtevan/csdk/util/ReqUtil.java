/*
 * Sends requests from an Android app to a remote JSON API and hands each reply back through a
 * COIMCallListener. initSDK reads the app key, app code, debug flag and timeout from the
 * manifest's application metadata, builds the HTTPS base URL and keeps a device identifier in
 * shared preferences. Those static fields are shared by all later calls, so initSDK must run
 * first. The request methods build a body from the caller's map, add the app key and the stored
 * token, and start an AsyncTask that posts it off the main thread. A "token" field in a reply is
 * saved for later requests, and an empty one ends the stored session.
 */
package com.evtevan.csdk.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.evtevan.csdk.common.COIMCallListener;
import com.evtevan.csdk.common.COIMException;
import com.evtevan.csdk.common.COIMInfo;
import com.evtevan.csdk.common.COIMSSLSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReqUtil {
    protected static final String LOG_TAG = "COIM_SDK";
    /**
     * Stays null until initSDK succeeds. The request methods append a relative path to it, so
     * "core/user/logout" becomes BASE_URL + "/core/user/logout".
     */
    protected static String BASE_URL = null;
    /**
     * In seconds. Each task multiplies it by 1000 for Handler.postDelayed, so the default of 30
     * gives a 30000 ms limit.
     */
    protected static int TIMEOUT = 30;
    /**
     * Byte limit on the combined length of all files passed to attach. The check is inclusive, so
     * exactly 1000000 bytes is still accepted.
     */
    protected static final int MAX_FILE_SIZE = 1000000;
    public static final int NTYPE_ICON = 1;
    public static final int NTYPE_FILE = 2;
    public static final int NTYPE_IMAGE = 3;
    public static final int NTYPE_VIDEO = 4;
    public static final int NTYPE_AUDIO = 5;
    /**
     * Set only by initSDK, so a null value also means "not initialized". The request methods test
     * it before doing anything else, and it also holds the session's "token" and "accName".
     */
    protected static SharedPreferences PREF = null;
    private static final String COIM_UUID = "COIM_UUID";
    private static final String PREF_NAME = "COIM_PREF";
    private static final String REG_URL = "core/user/register";
    private static final String UPD_PWD_URL = "core/user/updPasswd";
    private static final String LOUT_URL = "core/user/logout";
    private static String APP_KEY = null;
    private static String APP_CODE = null;
    protected static String APP_UUID = null;
    /**
     * Read by dLog. It is only switched on by a "coim_debug" metadata entry.
     */
    private static boolean DEBUGGING = false;
    /**
     * Assigned in initSDK and read by checkNetwork, which therefore needs initSDK to have run
     * first.
     */
    private static ConnectivityManager cm = null;
    private static ProgressDialog pd;

    private static final String ERR_PARAM = "Wrong Parameters";
    private static final String ERR_NOT_INIT = "ReqUtil is not initialized";
    private static final String ERR_NO_FILE = "file(s) is not existed";
    private static final String ERR_SIZE_OVER = "size of all files is over 1 M";

    /**
     * Does its work only while PREF is null, so later calls return at once. PREF is set after the
     * debug and timeout settings are read, so a call that throws before that point can be retried.
     * getApplicationInfo may throw PackageManager.NameNotFoundException, which is why the method
     * declares Exception.
     */
    public static void initSDK(Application app) throws Exception, COIMException {
        if (PREF == null) {
            Log.i(LOG_TAG, "SDK Ver. " + COIMInfo.version);
            cm = (ConnectivityManager) app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            ApplicationInfo ai = app.getApplicationContext().getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            // Both coim_app_key and coim_app_code must be present; otherwise the COIMException
            // below is thrown and PREF stays null.
            if (ai.metaData != null && ai.metaData.containsKey("coim_app_key") && ai.metaData.containsKey("coim_app_code")) {

                if (ai.metaData.containsKey("coim_debug")) {
                    DEBUGGING = ai.metaData.getBoolean("coim_debug", false);
                    dLog("enabled");
                }

                if (ai.metaData.containsKey("coim_timeout")) {
                    // Bundle.getInt returns the default of 30 when the entry is not stored as an
                    // integer, for example when the manifest value is a string.
                    TIMEOUT = ai.metaData.getInt("coim_timeout", 30);

                    dLog("Timeout: " + TIMEOUT + " s");
                }
                APP_KEY = ai.metaData.getString("coim_app_key");
                APP_CODE = ai.metaData.getString("coim_app_code");
                PREF = app.getSharedPreferences(PREF_NAME, 0);   //for internal coimpreferences

                // The host is built from the app code. The coim_test_server flag only switches the
                // host suffix; the scheme stays https.
                BASE_URL = "https://" + APP_CODE + ".coimapi.tw";
                if (ai.metaData.containsKey("coim_test_server") && ai.metaData.getBoolean("coim_test_server")) {
                    BASE_URL = "https://" + APP_CODE + ".skinapi.com";
                }

                //using android_id as coim's Unique Identifier
                //if there were changes made to the device (ex. factory reset) it might return a different value.
                APP_UUID = PREF.getString(COIM_UUID, null);
                // The ANDROID_ID is read once and then persisted under COIM_UUID. Later runs reuse
                // the stored copy even if the system value changes, until the app's preferences
                // are cleared. Each task sends it as the X-COIM-ClientKey header.
                if (APP_UUID == null) {
                    APP_UUID = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                    PREF.edit().putString(COIM_UUID, APP_UUID).commit();
                }
            } else {
                throw new COIMException("Please set coim_app_key and coim_app_code in your AndroidManifest.xml with <meta_data> tag under <application>.");
            }
        }
    }

    /**
     * Returns true for a network that is connected or still connecting. It calls cm without
     * checking it, so it throws if initSDK has not run.
     */
    public static boolean checkNetwork() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Returns "" when no session token is stored. It reads PREF directly, so it needs initSDK
     * first.
     */
    public static String getToken() {
        return PREF.getString("token", "");
    }

    /**
     * Adds "_key" and the stored token to the caller's own map, so the caller sees those entries
     * afterwards; a null map is replaced by a new one. The task's result is returned. Before
     * initialization, null is returned and cb.onFail is called synchronously, so cb must not be
     * null.
     */
    public static AsyncTask<String, Integer, String> send(String relativeURL, Map<String, Object> mapParam, COIMCallListener cb) {
        coimAsyncTask sd = null;
        if (PREF != null) {
            if (mapParam == null) {
                mapParam = new HashMap<String, Object>();
            }
            mapParam.put("_key", APP_KEY);
            // The facebook login path never gets the old token; the server's reply supplies a new
            // one, which coimAsyncTask stores.
            if (PREF.contains("token") && !relativeURL.equalsIgnoreCase("sws/fb/setLogin")) {
                mapParam.put("token", PREF.getString("token", ""));
            }

            // The JSON text becomes the POST body; params[1] in coimAsyncTask.doInBackground.
            String paramStr = mapToString(mapParam);
            String url = BASE_URL + "/" + relativeURL;
            dLog("send url: " + url);
            dLog("send params: " + paramStr);

            sd = new coimAsyncTask(cb);
            sd.execute(url, paramStr);
        } else {
            cb.onFail(null, new COIMException(ERR_NOT_INIT));
        }
        return sd;
    }

    /**
     * Needs both "accName" and "passwd" as Strings; any other value type throws
     * ClassCastException. The account name is saved before hashing because updatePasswd later
     * rebuilds the same salt from it. Unlike send, the body carries no stored token.
     */
    public static AsyncTask<String, Integer, String> login(String relativeURL, Map<String, Object> mapParam, COIMCallListener cb) {
        AsyncTask<String, Integer, String> r = null;
        String passwd;
        String url;
        if (PREF != null) {
            if (mapParam != null && mapParam.containsKey("passwd") && mapParam.containsKey("accName")) {
                String accName = (String) mapParam.get("accName");
                passwd = (String) mapParam.get("passwd");
                PREF.edit().putString("accName", accName).commit();
                try {
                    // the password is hashed with the SHA-1 of the account name as salt
                    String salt = SHA1(accName);
                    // The salt is the 40-character hex SHA-1 of the account name, and the password
                    // sent is the SHA-1 of that hex text followed by the plain password. For
                    // accName "a" and passwd "pw", the value is SHA1(SHA1("a") + "pw"), again as
                    // 40 hex characters.
                    passwd = SHA1(salt + passwd);
                    mapParam.put("passwd", passwd);
                } catch (NoSuchAlgorithmException e) {
                    // If hashing fails, onFail is called and the method returns null without
                    // sending anything.
                    cb.onFail(null, e);
                    return r;
                } catch (UnsupportedEncodingException e) {
                    cb.onFail(null, e);
                    return r;
                }
                mapParam.put("_key", APP_KEY);
                String JSONParam = mapToString(mapParam);

                url = BASE_URL + "/" + relativeURL;	//use https
                url = url.replace("http://", "https://");
                dLog("login url: " + url);

                // The URL and JSON become params[0] and params[1] of the task.
                r = new coimAsyncTask(cb).execute(url, JSONParam);
            } else {
                cb.onFail(null, new COIMException(ERR_PARAM));
            }
        } else {
            cb.onFail(null, new COIMException(ERR_NOT_INIT));
        }
        return r;
    }

    /**
     * Needs "accName", "passwd" and "passwd2". "_loc" and the saved accName are written before the
     * empty-password check, so both stay in place even when that check fails.
     */
    public static AsyncTask<String, Integer, String> registerUser(Map<String, Object> mapParam, COIMCallListener cb) {
        AsyncTask<String, Integer, String> r = null;
        String passwd;
        String passwd2;
        String url;
        if (PREF != null) {
            if (mapParam != null && mapParam.containsKey("passwd") && mapParam.containsKey("accName") && mapParam.containsKey("passwd2")) {

                mapParam.put("_loc", getLocale());
                String accName = (String) mapParam.get("accName");
                PREF.edit().putString("accName", accName).commit();
                passwd = (String) mapParam.get("passwd");
                passwd2 = (String) mapParam.get("passwd2");
                // Only the empty string is rejected. A null value is let through by containsKey
                // and would throw a NullPointerException on equals.
                if (!passwd.equals("") && !passwd2.equals("")) {
                    try {
                        String salt = SHA1(accName);
                        passwd = SHA1(salt + passwd);
                        // Both entries get the same salt, so the two hashes match exactly when the
                        // plain passwords match. The server can compare them without seeing the
                        // plain text.
                        passwd2 = SHA1(salt + passwd2);
                        mapParam.put("passwd", passwd);
                        mapParam.put("passwd2", passwd2);
                    } catch (NoSuchAlgorithmException e) {
                        cb.onFail(null, e);
                        return r;
                    } catch (UnsupportedEncodingException e) {
                        cb.onFail(null, e);
                        return r;
                    }

                    // Uses the fixed REG_URL path, so callers cannot choose the endpoint. The
                    // token is not added, as no session exists yet.
                    url = BASE_URL + "/" + REG_URL;
                    url = url.replace("http://", "https://");

                    mapParam.put("_key", APP_KEY);
                    String JSONParam = mapToString(mapParam);
                    dLog("reg url: " + url);

                    r = new coimAsyncTask(cb).execute(url, JSONParam);
                } else {
                    cb.onFail(null, new COIMException("password cannot be empty"));
                }
            } else {
                cb.onFail(null, new COIMException(ERR_PARAM));
            }
        } else {
            cb.onFail(null, new COIMException(ERR_NOT_INIT));
        }
        return r;
    }

    /**
     * Needs "oldPasswd", "passwd" and "passwd2"; only the new passwords must be non-empty. All
     * three are hashed the same way as in login, so they match what login and registerUser sent.
     */
    public static AsyncTask<String, Integer, String> updatePasswd(Map<String, Object> mapParam, COIMCallListener cb) {
        coimAsyncTask r = null;
        String passwd, passwd2, oldPasswd, salt, url;
        if (PREF != null) {
            if (mapParam != null && mapParam.containsKey("oldPasswd") && mapParam.containsKey("passwd") && mapParam.containsKey("passwd2")) {
                oldPasswd = (String) mapParam.get("oldPasswd");
                passwd = (String) mapParam.get("passwd");
                passwd2 = (String) mapParam.get("passwd2");
                if (!passwd.equals("") && !passwd2.equals("")) {
                    // The salt comes from the account name saved by login or registerUser. logout
                    // and an invalid-token reply remove it, and then an empty name is hashed
                    // instead, which gives different hashes than at login.
                    salt = PREF.getString("accName", "");
                    try {
                        salt = SHA1(salt);
                        oldPasswd = SHA1(salt + oldPasswd);
                        passwd = SHA1(salt + passwd);
                        passwd2 = SHA1(salt + passwd2);
                        mapParam.put("oldPasswd", oldPasswd);
                        mapParam.put("passwd", passwd);
                        mapParam.put("passwd2", passwd2);
                    } catch (NoSuchAlgorithmException e) {
                        cb.onFail(null, e);
                        return r;
                    } catch (UnsupportedEncodingException e) {
                        cb.onFail(null, e);
                        return r;
                    }

                    url = BASE_URL + "/" + UPD_PWD_URL;
                    url = url.replace("http://", "https://");

                    mapParam.put("_key", APP_KEY);
                    // Unlike login and registerUser, this request sends the session token, since
                    // the server has to know whose password changes.
                    if (PREF.contains("token")) {
                        mapParam.put("token", PREF.getString("token", ""));
                    }
                    String JSONParam = mapToString(mapParam);
                    dLog("updPwd url: " + url);
                    r = new coimAsyncTask(cb);
                    r.execute(url, JSONParam);

                } else {
                    cb.onFail(null, new COIMException("password cannot be empty"));
                }
            } else {
                cb.onFail(null, new COIMException(ERR_PARAM));
            }
        } else {
            cb.onFail(null, new COIMException(ERR_NOT_INIT));
        }
        return r;
    }

    /**
     * Clears every WebView cookie and drops the local token and account name before the request is
     * even started. The local session therefore ends whatever the server answers. The body holds
     * only the token, written by hand, so {"token": "abc"} is sent for a stored token "abc", and
     * "{}" when none is stored.
     */
    public static AsyncTask<String, Integer, String> logout(COIMCallListener cb) {
        String param;
        coimAsyncTask r = null;
        if (PREF != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            String lUrl = BASE_URL + "/" + LOUT_URL;

            param = "{}";
            if (PREF.contains("token")) {
                param = "{\"token\": \"" + PREF.getString("token", "") + "\"}";
            }
            // Runs after param was built, so the old token still goes to the server.
            PREF.edit().remove("token").remove("accName").commit();

            dLog("logout url: " + lUrl);
            dLog("logout params: " + param);

            r = new coimAsyncTask(cb);
            r.execute(lUrl, param);
        } else {
            cb.onFail(null, new COIMException(ERR_NOT_INIT));
        }
        return r;
    }

    /**
     * Both files and mapParam must be non-null, and mapParam is changed in place. With no files, a
     * map holding "dataURI" is passed on to send unchanged. Otherwise every path must exist and
     * the total size must stay within MAX_FILE_SIZE before the multipart upload starts. Each
     * failure calls cb.onFail and returns null.
     */
    @SuppressWarnings("deprecation")
    public static AsyncTask<String, Integer, String> attach(String relativeURL, Map<String, Object> mapParam, String[] files, COIMCallListener cb) {
        AsyncTask<String, Integer, String> r = null;
        JSONObject JSONParam;
        attachAsyncTask at;
        String url;
        if (PREF != null) {
            url = BASE_URL + "/" + relativeURL;
            // A single "title" cannot name several files, so it is dropped when more than one path
            // is given.
            if (files.length > 1 && mapParam.containsKey("title")) {
                mapParam.remove("title");
            }

            if (files.length == 0) {
                if (mapParam.containsKey("dataURI")) {
                    return send(relativeURL, mapParam, cb);
                } else {
                    cb.onFail(null, new COIMException("no file specified"));
                    return r;
                }
            } else {
                // "_key" is added before the map is copied into JSONParam, so attachAsyncTask
                // sends it as one of the plain form fields.
                mapParam.put("_key", APP_KEY);
                JSONParam = new JSONObject(mapParam);
                int totalSize = 0;
                for (int i = 0; i < files.length; i++) {
                    dLog("file: " + files[i]);
                    File f = new File(files[i]);
                    if (f.exists()) {
                        // File.length() returns a long and is added into an int. Two files of
                        // 600000 and 400000 bytes give exactly 1000000 and pass the check; one
                        // byte more fails it.
                        totalSize += f.length();
                    } else {
                        cb.onFail(null, new COIMException(ERR_NO_FILE));
                        return null;
                    }
                }

                if (totalSize <= MAX_FILE_SIZE) {
                    // Each path is JSON-quoted and joined by commas, so "/a" and "/b" become
                    // ["/a","/b"]. The array is parsed back and stored under "files" for
                    // attachAsyncTask to read.
                    String tmp = "[";
                    for (int i = 0; i < files.length; i++) {
                        if (i > 0) {
                            tmp += ",";
                        }
                        tmp += JSONObject.quote(files[i]);
                    }
                    tmp += "]";

                    JSONArray fileList = new JSONArray();
                    try {
                        fileList = new JSONArray(tmp);
                        JSONParam.put("files", fileList);
                    } catch (JSONException e) {
                        cb.onFail(null, e);
                        e.printStackTrace();
                        return null;
                    }
                    dLog("attach url: " + url);
                    dLog("attach params: " + JSONParam);

                    // The token is not put in the map here; attachAsyncTask writes it as a form
                    // part of its own.
                    at = new attachAsyncTask(cb);
                    at.execute(url, JSONParam.toString());
                    r = at;
                } else {
                    cb.onFail(null, new COIMException(ERR_SIZE_OVER));
                    return null;
                }
            }
        } else {
            cb.onFail(null, new COIMException(ERR_NOT_INIT));
        }
        return r;
    }

    /**
     * Posts JSON through the Apache client from COIMSSLSocketFactory. On HTTP 200 it reads errCode
     * from the body: 0 makes the result the "accAct" string of "value", and anything else returns
     * the whole body. Other statuses give the reason phrase, and any exception gives its message.
     */
    @SuppressWarnings("unused")
    static class regAsyncTask extends AsyncTask<String, Integer, String> {
        private COIMCallListener _cb;
        private HttpResponse _response = null;

        private boolean done = false;

        /**
         * Set by the runnable on the main thread. onCancelled reads it to tell a timeout apart
         * from any other cancellation.
         */
        boolean isTimeout = false;
        // cancels the task once the timeout has passed
        private Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                isTimeout = true;
                cancel(true);
            }
        };
        /**
         * A Handler created without a Looper argument binds to the current thread's Looper. These
         * tasks must therefore be built on a thread that has one, such as the main thread, or the
         * constructor throws.
         */
        private Handler _handler = new Handler();

        public regAsyncTask(COIMCallListener cb) {
            _cb = cb;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            // The timeout runnable is never removed. Once the task has finished, cancel has no
            // effect, so a late run only sets isTimeout.
            _handler.postDelayed(myRunnable, TIMEOUT * 1000);
            try {
                HttpClient httpClient = COIMSSLSocketFactory.createHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                StringEntity se;
                se = new StringEntity(params[1], "UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                httpPost.setHeader("X-COIM-ClientKey", APP_UUID);
                httpPost.setEntity(se);
                _response = httpClient.execute(httpPost);
                publishProgress(50);

                if (_response != null) {
                    if (_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(_response.getEntity().getContent()));
                        String line;
                        StringBuilder builder = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                        JSONObject jObj;
                        jObj = new JSONObject(builder.toString());
                        if (jObj.getInt("errCode") == 0) {
                            done = true;
                            return jObj.getJSONObject("value").getString("accAct");
                        }
                        return builder.toString();
                    } else {
                        result = _response.getStatusLine().getReasonPhrase();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                result = e.getLocalizedMessage();
            } catch (ClientProtocolException e) {
                result = e.getLocalizedMessage();
            } catch (IOException e) {
                result = e.getLocalizedMessage();
            } catch (JSONException e) {
                result = e.getLocalizedMessage();
            } catch (Exception e) {
                result = e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result text is used as the failure message: taken from its "message" field when
            // it parses as JSON, otherwise used as it is. A null result produces no callback.
            if (result != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    _cb.onFail(_response, new COIMException(obj.getString("message")));
                } catch (JSONException e) {
                    _cb.onFail(_response, new COIMException(result));
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }


        /**
         * With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a timeout is
         * reported only here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (isTimeout) {
                _cb.onFail(_response, new COIMException("timeout"));
            }
        }
    }

    /**
     * Used by send, login, registerUser, updatePasswd and logout. It posts params[1] as a UTF-8
     * JSON body to the URL in params[0] and, on the main thread, stores any returned token before
     * calling onSuccess with the parsed reply. The Handler is created in the constructor, so the
     * same Looper rule applies as for the other tasks.
     */
    @SuppressWarnings("unused")
    static class coimAsyncTask extends AsyncTask<String, Integer, String> {
        private COIMCallListener _cb;
        private HttpResponse _response = null;

        boolean isTimeout = false;
        // cancels the task once the timeout has passed
        private Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                isTimeout = true;
                cancel(true);
            }
        };
        private Handler _handler = null;

        public coimAsyncTask(COIMCallListener cb) {
            _handler = new Handler();
            _cb = cb;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            // This is posted when the background work starts, so the TIMEOUT seconds cover the
            // whole request and the reading of the reply.
            _handler.postDelayed(myRunnable, TIMEOUT * 1000);
            try {
                HttpClient httpClient = COIMSSLSocketFactory.createHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                httpPost.setHeader("X-COIM-ClientKey", APP_UUID);
                httpPost.setHeader("Cache-Control", "no-cache");
                httpPost.setHeader("Cache-Control", "no-store");
                StringEntity se = new StringEntity(params[1], "UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

                httpPost.setEntity(se);
                _response = httpClient.execute(httpPost);

                // A length of -1 means the server gave no Content-Length, for example with a
                // chunked reply; only then is 100 published. Other replies publish no progress.
                if (_response.getEntity().getContentLength() == -1) {
                    publishProgress(100);
                }
                // A non-200 status leaves its reason phrase, such as "Not Found", as the result.
                // That text is not JSON, so onPostExecute turns it into an onFail with the phrase
                // as message.
                if (_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(_response.getEntity().getContent()));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    return builder.toString();
                } else {
                    result = _response.getStatusLine().getReasonPhrase();
                }
            } catch (UnsupportedEncodingException e) {
                result = e.getLocalizedMessage();
            } catch (ClientProtocolException e) {
                result = e.getLocalizedMessage();
            } catch (IOException e) {
                result = e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread, so the listener can update its UI directly.
            _cb.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (this.isCancelled() && isTimeout) {
                _cb.onFail(_response, new COIMException("Timeout"));
            } else {
                dLog("send result: " + result);
                if (result != null) {
                    try {
                        JSONObject jObj = new JSONObject(result);

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        // Every reply that carries a token replaces the stored one. This is how a
                        // login reply starts the session that later calls add to their bodies.
                        if (jObj.has("token")) {
                            PREF.edit().putString("token", jObj.getString("token")).commit();
                            Log.i(LOG_TAG, "token updated");
                            // An empty token first overwrites the old one and then clears both
                            // token and account name. As a result, both PREF.contains("token") and
                            // updatePasswd's salt see no session afterwards.
                            if (jObj.getString("token").equals("")) {
                                PREF.edit().remove("token").remove("accName").commit();
                                Log.i(LOG_TAG, "invalid token");
                                _cb.onInvalidToken();
                            }
                        }
                        _cb.onSuccess(jObj);
                    } catch (JSONException e) {

                        // Text that does not parse as JSON, such as an HTTP reason phrase or an
                        // exception message, is passed on as the failure message.
                        _cb.onFail(_response, new COIMException(result));
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (isTimeout) {
                _cb.onFail(_response, new COIMException("timeout"));
            }
        }
    }

    /**
     * Sends a multipart/form-data POST through HttpURLConnection. params[1] is the JSON built by
     * attach, and it must hold "nType" and "files". The token, nType and the remaining fields go
     * as text parts, then each file as a part named att0, att1 and so on, while progress
     * percentages are published.
     */
    @SuppressLint("UseValueOf")
    static class attachAsyncTask extends AsyncTask<String, Integer, String> {
        private COIMCallListener _cb;

        boolean isTimeout = false;
        // cancels the task once the timeout has passed
        private Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                isTimeout = true;
                cancel(true);
            }
        };
        private Handler _handler = new Handler();

        public attachAsyncTask(COIMCallListener cb) {
            _cb = cb;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            _handler.postDelayed(myRunnable, TIMEOUT * 1000);

            String lineEnd = "\r\n";
            String twoHyphen = "--";

            // The current time in milliseconds serves as the part separator. It is written after
            // "--" before each part and with "--" on both sides after the last one.
            String boundary = System.currentTimeMillis() + "";
            JSONObject jObj;
            HttpURLConnection conn;
            DataOutputStream dos;
            InputStream is;
            try {
                // File data is copied in chunks of at most this many bytes.
                int maxBufferSize = 3072;

                jObj = new JSONObject(params[1]);

                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-COIM-ClientKey", APP_UUID);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                dos = new DataOutputStream(conn.getOutputStream());
                if (PREF.contains("token")) {
                    dos.writeBytes(twoHyphen + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data;name=\"token\"" + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(PREF.getString("token", ""));
                    dos.writeBytes(lineEnd);
                }
                dos.writeBytes(twoHyphen + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data;name=\"nType\"" + lineEnd);
                dos.writeBytes(lineEnd);
                // A missing "nType" raises JSONException. Its message becomes the result, and
                // onPostExecute passes it to onFail.
                dos.writeBytes(jObj.getString("nType"));
                dos.writeBytes(lineEnd);
                // the caller's other fields (app key, title, ...) go as parts of their own
                for (Iterator<String> keys = jObj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("nType") && !key.equals("files")) {
                        dos.writeBytes(twoHyphen + boundary + lineEnd);
                        dos.writeBytes("Content-Disposition: form-data;name=\"" + key + "\"" + lineEnd);
                        dos.writeBytes(lineEnd);
                        dos.write(jObj.getString(key).getBytes("UTF-8"));
                        dos.writeBytes(lineEnd);
                    }
                }

                JSONArray files;
                // "files" was stored as a JSONArray; getString returns its text, which is parsed
                // back into an array here.
                files = new JSONArray(jObj.getString("files"));

                float prog;
                int writeSize = 0;
                int bufferSize;
                int bytesRead, bytesAvailable;
                byte[] buffer;

                // dos.size() counts the bytes already written, so the progress total covers the
                // text parts plus every file length. Each file's part header is added to it as it
                // is written.
                int totalSize = dos.size();
                for (int i = 0; i < files.length(); i++) {
                    File f = new File(files.getString(i));
                    totalSize += f.length();
                }

                for (int i = 0; i < files.length(); i++) {
                    File file = new File(files.getString(i));
                    // Paths that are not regular files are skipped without an error, but their
                    // length still counts toward totalSize.
                    if (file.isFile()) {
                        FileInputStream fis = new FileInputStream(file);

                        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                        String contentType = "*/*";
                        if (ext != null && MimeTypeMap.getSingleton().hasExtension(ext)) {
                            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        }
                        String tmp = twoHyphen + boundary + lineEnd;
                        tmp += "Content-Disposition: form-data;name=\"att" + i + "\";" + "filename=\"" + file.getName() + "\"" + lineEnd;
                        tmp += "Content-Type: " + contentType + lineEnd;
                        tmp += lineEnd;

                        int tmpSize = tmp.length();
                        totalSize += tmpSize;
                        dos.writeBytes(tmp);

                        bytesAvailable = fis.available();

                        // The chunk size follows what the stream reports as available, capped at
                        // maxBufferSize. The loop ends when a read returns 0 or -1.
                        bufferSize = Math.min(maxBufferSize, bytesAvailable);
                        buffer = new byte[bufferSize];

                        bytesRead = fis.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            dos.write(buffer, 0, bytesRead);
                            writeSize += bytesRead;
                            bytesAvailable = fis.available();
                            bufferSize = Math.min(maxBufferSize, bytesAvailable);
                            bytesRead = fis.read(buffer, 0, bufferSize);

                            // writeSize counts only file bytes, while totalSize also holds the
                            // headers. With 200 header bytes, a 100-byte part header and one
                            // 3000-byte file, totalSize is 3300 and the last value published is
                            // 3000/3300, which gives 90.
                            prog = (float) writeSize / (float) totalSize;
                            publishProgress((new Float(prog * 100)).intValue());
                        }

                        dos.writeBytes(lineEnd);
                        fis.close();
                    }
                }

                // The closing boundary ends with two extra hyphens, which ends the multipart body.
                dos.writeBytes(twoHyphen + boundary + twoHyphen + lineEnd);

                dos.flush();
                dos.close();
                // getResponseCode sends the request and waits for the reply. A 200 reply's body
                // becomes the result; any other status gives its message text, which onPostExecute
                // reports through onFail.
                if (conn.getResponseCode() == HttpStatus.SC_OK) {
                    is = conn.getInputStream();
                    // the reply is UTF-8 text, read as characters rather than bytes
                    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                    StringBuffer sBuffer = new StringBuffer();
                    int ch;
                    // Reading single characters through the UTF-8 reader keeps multi-byte
                    // characters whole.
                    while ((ch = reader.read()) != -1) {
                        sBuffer.append((char) ch);
                    }
                    is.close();
                    result = sBuffer.toString();
                } else {
                    result = conn.getResponseMessage();
                }
                conn.disconnect();
            } catch (JSONException e) {
                result = e.getLocalizedMessage();
            } catch (MalformedURLException e) {
                result = e.getLocalizedMessage();
            } catch (IOException e) {
                result = e.getLocalizedMessage();
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            _cb.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Handles a stored token the same way as coimAsyncTask: it replaces the stored one, or
            // clears the session and calls onInvalidToken when empty. onSuccess still follows. The
            // HTTP response object is not available here, so failures are reported with null.
            if (result != null) {
                try {
                    JSONObject ob = new JSONObject(result);
                    if (ob.has("token")) {
                        PREF.edit().putString("token", ob.getString("token")).commit();
                        Log.i(LOG_TAG, "token updated");
                        if (ob.getString("token").equals("")) {
                            PREF.edit().remove("token").remove("accName").commit();
                            Log.i(LOG_TAG, "invalid token");
                            _cb.onInvalidToken();
                        }
                    }
                    _cb.onSuccess(ob);
                } catch (JSONException e) {
                    _cb.onFail(null, new COIMException(result));
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (isTimeout) {
                _cb.onFail(null, new COIMException("timeout"));
            }
        }
    }

    /**
     * Turns the map into JSON text. Any value that comes out as a JSON array is replaced by that
     * array's string form, so a list [1,2] under "ids" is sent as "ids":"[1,2]".
     */
    private static String mapToString(Map<String, Object> mapParam) {
        Iterator<?> keys;
        String key;
        JSONObject ob = new JSONObject(mapParam);
        keys = ob.keys();
        // JSON arrays are sent as their string form
        while (keys.hasNext()) {
            key = (String) keys.next();
            try {
                // optJSONArray returns null for values that are not arrays, so those values are
                // left as they are.
                if (ob.optJSONArray(key) != null) {
                    ob.put(key, ob.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ob.toString();
    }

    /**
     * Hashes the UTF-8 bytes of input and returns the 20-byte digest as 40 lowercase hex
     * characters. login, registerUser and updatePasswd all use it for their salts and password
     * hashes.
     */
    private static String SHA1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] bytes = input.getBytes("UTF-8");
        md.update(bytes, 0, bytes.length);
        byte[] sha1hash = md.digest();
        return convertToHexString(sha1hash);
    }

    private static String convertToHexString(byte[] input) {
        String output = "";
        for (int i = 0; i < input.length; i++) {
            // Adding 0x100 makes every byte print as three hex digits, and substring(1) drops the
            // leading "1". Byte 0x0A becomes 266, then "10a", then "0a"; byte -1 becomes 255 + 256
            // = 511, then "1ff", then "ff".
            output += Integer.toString((input[i] & 0xFF) + 0x100, 16).substring(1);
        }
        return output;
    }

    /**
     * Gives the "_loc" value for registerUser: "2" for any language code containing "zh", such as
     * "zh", and "1" for all others, such as "en".
     */
    private static String getLocale() {
        String loc = Locale.getDefault().getLanguage();
        if (loc.contains("zh")) {
            return "2";
        } else {
            return "1";
        }
    }


    /**
     * Writes only when coim_debug was set to true in the manifest, with a "[DEBUG] - " prefix
     * under the common log tag.
     */
    protected static void dLog(String message) {
        if (DEBUGGING) {
            Log.i(LOG_TAG, "[DEBUG] - " + message);
        }
    }
}
