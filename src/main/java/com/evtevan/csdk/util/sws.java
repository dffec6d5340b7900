/*
 * Runs Facebook and Google sign-in inside Android WebViews and passes the result to the backend
 * through ReqUtil. initSws must run first: it reads the manifest meta-data and stores the OAuth
 * and redirect URLs in static fields, which every check and login method reads. checkFB and
 * checkGL load the OAuth page in a WebView that is never shown, to see whether a session already
 * exists. loginFB and loginGL show the same page in a full-screen Dialog. In each case the
 * WebViewClient waits for navigation to the redirect URL, takes the Facebook token or the Google
 * code from it, and forwards it to a backend endpoint. The remaining methods send posts, Graph
 * calls and profile checks to the backend; every static field is shared, so each new call
 * overwrites the state of the previous one.
 */
package com.evtevan.csdk.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtevan.csdk.common.COIMCallListener;
import com.evtevan.csdk.common.COIMException;
import com.evtevan.csdk.common.COIMSSLSocketFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are silenced for the whole class, which uses the Apache HttpClient classes
 * and ProgressDialog.
 */
@SuppressWarnings("deprecation")
public class sws {
	/**
	 * OAuth URL built by the most recent check or login call. The dialogs' show listener reads it
	 * only when the dialog appears, so a second call made before that point changes which URL gets
	 * loaded.
	 */
	private static String newURL;
	/**
	 * Progress dialog of the most recent login call; the WebViewClient and listener callbacks read
	 * this static field rather than a local variable.
	 */
	private static ProgressDialog pd;
	private static WebView wView;
	/**
	 * Off-screen view used by checkFB and checkGL; this static field keeps a reference to it while
	 * its page loads.
	 */
	private static WebView mWebView;
	private static String LOG_TAG = "COIM_SDK";

	/**
	 * These four URLs are null until initSws sets them; the check and login methods test for null
	 * before going on.
	 */
	private static String fbOauthURL;
	private static String fbRedirectURL;

	private static String glOauthURL;
	private static String glRedirectURL;

	/**
	 * Written by fbUIDAsyncTask.doInBackground on a worker thread and read later in onPostExecute;
	 * all tasks share this one field.
	 */
	private static String accessToken;

	/**
	 * 初始化
	 * 
	 * @param app
	 * @throws PackageManager.NameNotFoundException
	 * @throws COIMException
	 *             <code>
	 * &lt;metadata-data name="coim_app_code" value="xxxxxxxx"/&gt; 
	 * &lt;metadata-data name="coim_fb_app_id" value="xxxxxxxxxxxxxxx"/&gt; 
	 * &lt;metadata-data name="coim_gl_app_id" value="xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx.apps.googleusercontent.com"/&gt; 
	 * &lt;metadata-data name="coim_test_server" value="true"/&gt; //connect to test server
	 * </code>
	 */
	public static void initSws(Application app)
			throws PackageManager.NameNotFoundException, COIMException {
		// Meta-data comes from the <application> entries in the manifest, as listed in the Javadoc
		// above.
		ApplicationInfo ai = app.getApplicationContext().getPackageManager()
				.getApplicationInfo(app.getPackageName(),
						PackageManager.GET_META_DATA);
		String baseURLString = ".coimapi.tw";
		// The alternative base domain is used only when the key exists and its boolean value is
		// true; a missing key keeps the default domain.
		if (ai.metaData.containsKey("coim_test_server")
				&& ai.metaData.getBoolean("coim_test_server")) {
			baseURLString = ".skinapi.com";
		}
		// Only one of the two IDs is required; initialisation stops only when both are absent.
		if (!ai.metaData.containsKey("coim_fb_app_id")
				&& !ai.metaData.containsKey("coim_gl_app_id")) {
			throw new COIMException(
					"please set coim_fb_app_id or coim_gl_app_id in <application>'s <meta-data> in AndroidManifest.");
		}

		String fbAppID = ai.metaData.getString("coim_fb_app_id");
		// The redirect host is the app code followed by the base domain chosen above. The same
		// string is later compared, ignoring case, with URLs the WebView navigates to.
		fbRedirectURL = "https://"
				+ ai.metaData.getString("coim_app_code")
				+ baseURLString + "/sws/fb/setLogin";
		// response_type=token asks Facebook for the implicit flow, so the access token arrives in
		// the redirect URL itself rather than through a server exchange.
		fbOauthURL = "https://www.facebook.com/dialog/oauth?client_id="
				+ fbAppID + "&response_type=token&redirect_uri="
				+ fbRedirectURL;

		String glAppID = ai.metaData.getString("coim_gl_app_id");
		glRedirectURL = "http://" + ai.metaData.getString("coim_app_code")
				+ baseURLString + "/sws/google/setLogin";
		// response_type=code makes Google return an authorization code in the redirect query
		// string; the backend endpoint receives that code.
		glOauthURL = "https://accounts.google.com/o/oauth2/auth?redirect_uri="
				+ glRedirectURL
				+ "&response_type=code&client_id="
				+ glAppID;
	}

	/**
	 * Uses the default scope public_profile.
	 */
	public static void checkFB(Context ctx, final COIMCallListener callback) {
		sws.checkFB(ctx, "public_profile", callback);
	}

	/**
	 * 前端確認facebook Session
	 * 
	 * @param ctx
	 * @param callback
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void checkFB(Context ctx, String fbScope,
			final COIMCallListener callback) {
		if (fbOauthURL == null) {
			callback.onFail(null, new COIMException(
					"please set coim_fb_app_id in AndroidManifest.xml"));
		} else {
			newURL = fbOauthURL;
			// An empty scope also falls back to public_profile. If encoding throws, newURL stays
			// the bare OAuth URL with no scope parameter.
			if (fbScope.length() != 0) {
				try {
					newURL = fbOauthURL + "&scope="
							+ URLEncoder.encode(fbScope, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				newURL = fbOauthURL + "&scope=public_profile";
			}
			// The view is attached to no layout, so nothing is shown; the outcome is read only
			// from the URLs the page loads.
			mWebView = new WebView(ctx);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Uri tmpURI = Uri.parse(url);
					// Finishing a page on the mobile Facebook host means a login form was shown
					// instead of a redirect, which is treated as having no session.
					if (tmpURI.getHost().equals("m.facebook.com")) {
						// 沒有token == 沒有登入
						callback.onFail(null, new COIMException(
								"FB check fail"));
					}
					super.onPageFinished(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Only the part before the first '?' or '#' is compared with the redirect URL;
					// every other URL loads normally.
					if (!url.split("[?#]")[0].equalsIgnoreCase(fbRedirectURL)) {
						return super.shouldOverrideUrlLoading(view, url);
					} else {
						HashMap<String, String> param = new HashMap<String, String>();
						// the answer comes in the fragment, or in the query when there is none
						String[] qs = url.split(url.contains("#") ? "#" : "\\?")[1].split("&");
						// Example: "…/setLogin#access_token=abc&expires_in=60" gives the pairs
						// access_token→abc and expires_in→60. Values are stored still URL-encoded.
						for (String q : qs) {
							String _key = q.split("=")[0];
							String _value = q.split("=")[1];
							param.put(_key, _value);
						}

						// The token goes to fbUIDAsyncTask, which looks up the user id and then
						// calls the backend with the listener. Returning false lets the WebView go
						// on loading the redirect page.
						if (param.containsKey("access_token")) {
							new fbUIDAsyncTask(callback).execute(
									"https://graph.facebook.com/me?access_token="
											+ param.get("access_token"));

							return false;
						} else if (param.containsKey("error")) {
							// 前端登入失敗
							callback.onFail(
									null,
									new COIMException(param
											.get("error_reason").toString()));
							return false;
						} else {
							callback.onFail(null, new COIMException(
									"Unkown result: " + url));
							return false;
						}
					}
				}
			});
			mWebView.loadUrl(newURL);
		}
	}

	/**
	 * Uses the default Google scope plus.login.
	 */
	public static void checkGL(Context ctx, final COIMCallListener callback) {
		sws.checkGL(ctx, "https://www.googleapis.com/auth/plus.login", callback);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void checkGL(Context ctx, String glScope,
			final COIMCallListener callback) {
		if (glOauthURL == null) {
			callback.onFail(null, new COIMException(
					"please set coim_gl_app_id in AndroidManifest.xml"));
		} else {
			newURL = glOauthURL;
			if (glScope.length() != 0) {
				try {
					newURL = glOauthURL + "&scope="
							+ URLEncoder.encode(glScope, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				newURL = glOauthURL
						+ "&scope=https://www.googleapis.com/auth/plus.login";
			}
			// Same hidden-view approach as checkFB; only navigation URLs decide the outcome.
			mWebView = new WebView(ctx);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Ending on Google's sign-in page, with the query stripped and case ignored,
					// means no signed-in account, so the check fails.
					if (url.split("\\?")[0]
							.equalsIgnoreCase("https://accounts.google.com/servicelogin")) {
						callback.onFail(null,
								new COIMException("GL check fail"));
					}
					super.onPageFinished(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean flag;
					// Only the query is stripped here, because Google puts the code in the query
					// string, not in a fragment.
					if (url.split("\\?")[0].equalsIgnoreCase(glRedirectURL)) {
						Uri tmpURI = Uri.parse(url);
						// The time the code arrived is stored in seconds under time_of_code;
						// googlePlus compares against it to decide whether to re-check.
						if (tmpURI.getQueryParameter("code") != null) {
							ReqUtil.PREF
									.edit()
									.putLong("time_of_code",
											System.currentTimeMillis() / 1000)
									.commit();
							HashMap<String, Object> mapParam = new HashMap<String, Object>();
							mapParam.put("code",
									tmpURI.getQueryParameter("code"));
							mapParam.put("test", "1");
							// The backend's reply goes directly to the caller's listener.
							ReqUtil.send("sws/google/setLogin", mapParam,
									callback);
						} else if (tmpURI.getQueryParameter("error") != null) {
							callback.onFail(null, new COIMException(tmpURI
									.getQueryParameter("error").toString()));
						} else {
							callback.onFail(null, new COIMException(
									"Unkown result: " + url));
						}
						// All three outcomes return false, so the WebView still loads the redirect
						// URL.
						flag = false;
					} else {
						flag = super.shouldOverrideUrlLoading(view, url);
					}
					return flag;
				}
			});
			mWebView.loadUrl(newURL);
		}
	}

	/**
	 * Uses the default scope public_profile.
	 */
	public static void loginFB(Context ctx, final COIMCallListener cb) {
		sws.loginFB(ctx, "public_profile", cb);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void loginFB(final Context ctx, String fbScope,
			final COIMCallListener cb) {
		if (fbOauthURL == null) {
			cb.onFail(null, new COIMException(
					"please set coim_fb_app_id in AndroidManifest.xml"));
		} else {
			final Dialog alertDialog;
			alertDialog = new Dialog(ctx, android.R.style.Theme_NoTitleBar);

			// Unlike checkFB, an empty scope here adds no scope parameter at all.
			newURL = fbOauthURL;
			if (fbScope.length() != 0) {
				try {
					newURL = fbOauthURL + "&scope="
							+ URLEncoder.encode(fbScope, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			wView = new WebView(ctx);
			alertDialog.setContentView(wView);
			// A new progress dialog is made for each call and stored in the static field that the
			// callbacks below use.
			pd = new ProgressDialog(ctx);
			wView.getSettings().setJavaScriptEnabled(true);
			wView.requestFocusFromTouch();
			wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			wView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!url.split("[?#]")[0].equalsIgnoreCase(fbRedirectURL)) {
						return super.shouldOverrideUrlLoading(view, url);
					} else {
						HashMap<String, String> param = new HashMap<String, String>();
						// the answer comes in the fragment, or in the query when there is none
						String[] qs = url.split(url.contains("#") ? "#" : "\\?")[1].split("&");
						for (String q : qs) {
							String _key = q.split("=")[0];
							String _value = q.split("=")[1];
							param.put(_key, _value);
						}

						if (param.containsKey("access_token")) {
							// The progress dialog stays up while the Graph lookup and backend call
							// run. Both outcomes dismiss the progress dialog and the login dialog
							// before forwarding, so the caller gets the result after the UI has
							// closed.
							pd.setTitle("Verifying...");
							pd.show();

							new fbUIDAsyncTask(new COIMCallListener() {

								@Override
								public void onSuccess(JSONObject result) {
									pd.dismiss();
									alertDialog.dismiss();
									cb.onSuccess(result);
								}

								@Override
								public void onFail(HttpResponse res, Exception ex) {
									pd.dismiss();
									alertDialog.dismiss();
									cb.onFail(res, ex);
								}

							}).execute(
									"https://graph.facebook.com/me?access_token="
											+ param.get("access_token"));

							return false;
						} else if (param.containsKey("error")) {
							// The failure is reported first and the dialog is closed afterwards.
							cb.onFail(null, new COIMException(param.get(
									"error_reason").toString()));
							alertDialog.dismiss();
							return false;
						} else {
							cb.onFail(null, new COIMException(
									"Unkown result: " + url));
							alertDialog.dismiss();
							return false;
						}
					}
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// Each page start shows the progress dialog and each page finish hides it, so
					// it stays visible while the user waits between pages.
					pd.setTitle("Verifying...");
					pd.show();
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					pd.dismiss();
					super.onPageFinished(view, url);
				}
			});

			// Only cancel() (for example the back key) reaches this listener; the dismiss() calls
			// in the other paths do not, so a completed login is never also reported as cancelled.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cb.onFail(null, new COIMException("login cancel"));
				}

			});

			// Loading starts only once the dialog is visible, and it uses whatever newURL holds at
			// that moment.
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					wView.loadUrl(newURL);
				}
			});
			alertDialog.show();
		}
	}

	public static void loginGL(Context ctx, final COIMCallListener cb) {
		sws.loginGL(ctx, "https://www.googleapis.com/auth/plus.login", cb);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void loginGL(final Context ctx, String glScope,
			final COIMCallListener cb) {
		if (fbOauthURL == null) {
			cb.onFail(null, new COIMException(
					"please set coim_gl_app_id in AndroidManifest.xml"));
		} else {
			final Dialog alertDialog;
			alertDialog = new Dialog(ctx, android.R.style.Theme_NoTitleBar);

			// As in loginFB, an empty scope adds no scope parameter.
			newURL = glOauthURL;
			if (glScope.length() != 0) {
				try {
					newURL = glOauthURL + "&scope="
							+ URLEncoder.encode(glScope, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			wView = new WebView(ctx);
			alertDialog.setContentView(wView);
			pd = new ProgressDialog(ctx);
			wView.getSettings().setJavaScriptEnabled(true);
			wView.requestFocusFromTouch();

			wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			wView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean flag;
					if (url.split("\\?")[0].equalsIgnoreCase(glRedirectURL)) {
						Uri tmpURI = Uri.parse(url);
						// With a code, the flow stores its time, shows progress and sends the code
						// to the backend. Both backend outcomes close both dialogs before calling
						// the caller's listener.
						if (tmpURI.getQueryParameter("code") != null) {
							pd.setTitle("Verifying...");
							pd.show();
							ReqUtil.PREF
									.edit()
									.putLong("time_of_code",
											System.currentTimeMillis() / 1000)
									.commit();
							HashMap<String, Object> mapParam = new HashMap<String, Object>();
							mapParam.put("code",
									tmpURI.getQueryParameter("code"));
							mapParam.put("test", "1");
							ReqUtil.send("sws/google/setLogin", mapParam,
									new COIMCallListener() {

										@Override
										public void onSuccess(JSONObject result) {
											pd.dismiss();
											alertDialog.dismiss();
											cb.onSuccess(result);
										}

										@Override
										public void onFail(HttpResponse res,
												Exception ex) {
											pd.dismiss();
											alertDialog.dismiss();
											cb.onFail(res, ex);
										}
									});
						} else if (tmpURI.getQueryParameter("error") != null) {
							// An error or unknown reply closes the login dialog straight away; the
							// progress dialog is left to onPageFinished.
							cb.onFail(null, new COIMException(tmpURI
									.getQueryParameter("error").toString()));
							alertDialog.dismiss();
						} else {
							cb.onFail(null, new COIMException(
									"Unkown result: " + url));
							alertDialog.dismiss();
						}

						flag = false;
						return flag;
					} else {
						flag = super.shouldOverrideUrlLoading(view, url);
					}
					return flag;
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					pd.setTitle("Verifying...");
					pd.show();
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					pd.dismiss();
					super.onPageFinished(view, url);
				}
			});

			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cb.onFail(null, new COIMException("login cancel"));
				}

			});

			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					wView.loadUrl(newURL);
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * 發佈文字訊息到FB
	 * 
	 * @param message
	 *            : String，不可省略
	 */
	public static void postMessage(String message, final COIMCallListener cb) {
		// The message is passed on without a check; any validation happens on the backend.
		HashMap<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("message", message);
		ReqUtil.send("sws/fb/postUserFeed", mapParam, cb);
	}

	/**
	 * 
	 * @param mapParam
	 *            - url:String，與source參數擇一，不可省略 - source:String(編碼後的圖檔), 與url參數擇一，不可省略 -
	 *            message:String，不可省略
	 * @param cb
	 */
	public static void postPhoto(Map<String, Object> mapParam,
			final COIMCallListener cb) {
		if (!mapParam.containsKey("url")) {
			if (mapParam.containsKey("source")) {
				String _source = mapParam.get("source").toString();
				String filePath;
				// 先判斷檔案是不是local的(組出來的path會帶有prefix="file://")
				if (_source.contains("file://")) {
					// 拔掉'檔案路徑'的prefix
					filePath = _source.replace("file://", "");
					File file = new File(filePath);
					ReqUtil.dLog("file exists? " + file.exists());
					if (file.exists()) {
						// 檔案路徑解析成bitmap
						Bitmap bm = BitmapFactory.decodeFile(filePath);
						// BitmapFactory.decodeFile returns null when the file cannot be decoded as
						// an image.
						if (bm == null) {
							cb.onFail(null, new COIMException("File is not an image"));
							return;
						}
						// 壓縮圖片
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The image is re-encoded as JPEG at quality 80 on a 0–100 scale.
						// Base64.DEFAULT inserts line breaks into the encoded text.
						bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
						String encodedImage = Base64.encodeToString(
								baos.toByteArray(), Base64.DEFAULT);
						// This writes into the caller's map, replacing the path with the encoded
						// image.
						mapParam.put("source", encodedImage);
						mapParam.put("test", "1");
						ReqUtil.send("sws/fb/postUserPhoto", mapParam, cb);
					} else {
						cb.onFail(null, new COIMException("File is not exists"));
					}
				} else {
					ReqUtil.send("sws/fb/postUserPhoto", mapParam, cb);
				}
			} else {
				cb.onFail(null, new COIMException("Parameter url or source required."));
			}
		} else {
			if (mapParam.containsKey("source")) {
				mapParam.remove("source");
			}
			ReqUtil.send("sws/fb/postUserPhoto", mapParam, cb);
		}

	}

	/**
	 * 取得Google Plus個資
	 * 
	 * @param ctx
	 * @param mapParam
	 * @param cb
	 */
	public static void googlePlus(final Context ctx,
			final Map<String, Object> mapParam, final COIMCallListener cb) {
		// Times are in seconds, and a missing entry reads as 0. Example: code stored at 1,000,000
		// and now 1,003,001 gives 3001, which is over 3000, so checkGL runs first. Now 1,002,000
		// gives 2000, so the request is sent directly.
		Long codeTime = ReqUtil.PREF.getLong("time_of_code", 0);
		if ((System.currentTimeMillis() / 1000) - codeTime > 3000) {
			checkGL(ctx, new COIMCallListener() {

				@Override
				public void onSuccess(JSONObject result) {
					// The plus request is sent only when the check's result has error code 0;
					// otherwise the check's own result is handed to the caller as a success.
					if (Assist.getErrCode(result) == 0) {
						ReqUtil.send("sws/google/plus", mapParam, cb);
					} else {
						cb.onSuccess(result);
					}
				}

				@Override
				public void onFail(HttpResponse res, Exception ex) {
					cb.onFail(res, ex);
				}
			});
		} else {
			ReqUtil.send("sws/google/plus", mapParam, cb);
		}

	}

	/**
	 * 呼叫FacebookGraphApi
	 * 
	 * @param mapParam
	 * @param cb
	 */
	public static void fbGraph(Map<String, Object> mapParam,
			final COIMCallListener cb) {
		// The map is passed to the backend's Graph endpoint unchanged.
		ReqUtil.send("sws/fb/graph", mapParam, cb);
	}

	/**
	 * 判斷是否有登入，會自動偵測是否為FB或Google Plus登入狀態決定呼叫checkFB()或chekcGL()
	 * 
	 * @param ctx
	 * @param cb
	 */
	public static void checkLogin(final Context ctx, final COIMCallListener cb) {
		// 先去api這層check
		ReqUtil.send("core/user/profile", null, new COIMCallListener() {

			@Override
			public void onSuccess(JSONObject result) {
				// A non-zero error code from the profile request is forwarded through onSuccess,
				// so callers have to inspect errCode themselves.
				if (Assist.getErrCode(result) == 0) {
					JSONObject userInfo = Assist.getValue(result);
					try {
						// A guest gets the profile result back unchanged. A user with fbID goes to
						// checkFB and one with googleID to checkGL; fbID is tested first. Anyone
						// else gets a built success object carrying the stored token, or "" when
						// none is stored.
						if (userInfo.getBoolean("isGuest")) {
							cb.onSuccess(result);
						} else {
							// 有fbID就是FB登入
							if (userInfo.has("fbID")) {
								sws.checkFB(ctx, cb);
							} else if (userInfo.has("googleID")) {
								sws.checkGL(ctx, cb);
							} else {
								JSONObject retObj = new JSONObject();
								retObj.put("errCode", 0);
								retObj.put("message", "Login OK.");
								retObj.put("token",
										ReqUtil.PREF.getString("token", ""));
								cb.onSuccess(retObj);
							}
						}
					} catch (JSONException e) {
						cb.onFail(null, e);
					}
				} else {
					cb.onSuccess(result);
				}
			}

			@Override
			public void onFail(HttpResponse res, Exception ex) {
				cb.onFail(res, ex);
			}
		});
	}

	/**
	 * Fetches the Graph "me" URL on a worker thread. On the main thread it then either sends the
	 * user id and token to the backend or reports a failure to the wrapped listener.
	 */
	private static class fbUIDAsyncTask extends AsyncTask<String, Integer, String> {
		COIMCallListener mCb;

		public fbUIDAsyncTask(final COIMCallListener cb) {
			this.mCb = cb;
		}

		protected String doInBackground(String... param) {
			HttpClient httpClient = COIMSSLSocketFactory.createHttpClient();
			Uri uri = Uri.parse(param[0]);
			// The token is taken back out of the request URL and stored in the static field for
			// onPostExecute to read.
			accessToken = uri.getQueryParameter("access_token");
			HttpGet mHttpGet = new HttpGet(param[0]);
			String mResults = "";
			try {
				HttpResponse mHttpResponse = httpClient.execute(mHttpGet);

				// A non-200 reply returns its reason phrase, which is not JSON. onPostExecute then
				// fails with a COIMException carrying that text.
				if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String mResponse;
					BufferedReader r = new BufferedReader(new InputStreamReader(
							mHttpResponse.getEntity().getContent()));
					StringBuilder total = new StringBuilder();
					// readLine drops line breaks, so the lines are joined with no separator; JSON
					// parsing is unaffected.
					while ((mResponse = r.readLine()) != null) {
						total.append(mResponse);
					}
					mResults = total.toString();
				} else {
					mResults = mHttpResponse.getStatusLine().getReasonPhrase();
				}
			} catch (ClientProtocolException e) {
				// getLocalizedMessage may return null, and onPostExecute treats a null result as
				// an unknown result.
				mResults = e.getLocalizedMessage();
			} catch (IOException e) {
				mResults = e.getLocalizedMessage();
			}
			return mResults;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ReqUtil.dLog("get UUID: " + result);
			try {
				if (result != null) {
					JSONObject respJSON = new JSONObject(result);
					// A reply containing "id" sends userID and fbToken to sws/fb/setLogin, and
					// that backend reply becomes the final result.
					if (respJSON.has("id")) {
						String userID = respJSON.getString("id");
						HashMap<String, Object> paramMap = new HashMap<String, Object>();
						paramMap.put("userID", userID);
						paramMap.put("fbToken", accessToken);
						ReqUtil.send("sws/fb/setLogin", paramMap, mCb);
					} else if (respJSON.has("error")) {
						// A Graph error object reports its "message" field as the failure.
						JSONObject errorObj = respJSON.getJSONObject("error");
						mCb.onFail(null,
								new COIMException(errorObj.getString("message")));
					} else {
						mCb.onFail(null, new COIMException("Unkown result: " + result));
					}
				} else {
					mCb.onFail(null, new COIMException("Unkown result: " + result));
				}
			} catch (JSONException e) {
				// Any parse failure, including non-JSON reason phrases or error text, reports the
				// raw result string.
				mCb.onFail(null, new COIMException(result));
			}
		}
	}
}
