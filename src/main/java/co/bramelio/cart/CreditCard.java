/*
 * Opens a payment page in a WebView inside a dialog and drives it with injected JavaScript. It
 * starts from a link built from the base path and query parameters. When the card-entry page
 * finishes loading, the script fills in the stored card number, expiry and security code and
 * submits the form. When the page navigates to the redirect address, its query parameters are
 * turned into a JSON object for the listener and the dialog closes. setCardInfo and callback must
 * be called before show, because the page callbacks and the cancel button read those fields.
 */
package co.bramelio.cart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import co.bramelio.util.ResponseListener;

import com.evtevan.csdk.util.ReqUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CreditCard {

    private WebView webView;
    private Map<String, String> params;
    /**
     * Any URL starting with this string is intercepted in shouldOverrideUrlLoading, so it must
     * match the redirectURL parameter that getWebLink sends.
     */
    private String DefaultRedirectUrl = "http://127.0.0.1";
    /**
     * Set the first time the card-entry page loads; once it is non-null, show reloads that page
     * instead of the freshly built link.
     */
    private String cardWebViewUrl = null;

    private ResponseListener callback;
    private Context context;

    private String fullPath = null;

    /**
     * Month and year are padded to two digits when injected: month 3 becomes "03" and year 7
     * becomes "07", while year 25 stays "25".
     */
    private int year;
    private int month;

    private String cardNumber;
    private String securityCode;

    private AlertDialog webViewDialog;
    private boolean isTest = false;

    /**
     * The WebView and its dialog are built once here and reused by every show call, so the clients
     * set in show replace earlier ones.
     */
    public CreditCard(Context context, String path) {
        this.fullPath = path;
        this.params = new HashMap<String, String>();
        this.context = context;

        webView = new WebView(context);
        webViewDialog = createWebViewDialog(webView);
    }

    /**
     * These values are read only when the card-entry page finishes loading, so they must be set
     * before show.
     */
    public CreditCard setCardInfo(String cardNumber, int month, int year, String securityCode) {
        this.cardNumber = cardNumber;
        this.month = month;
        this.year = year;
        this.securityCode = securityCode;

        return this;
    }

    public String getRedirectUrl() {
        return this.DefaultRedirectUrl;
    }

    /**
     * The same listener receives the redirect result, the cancel button's failure and any parsing
     * error.
     */
    public CreditCard callback(ResponseListener listener){
        this.callback = listener;
        return this;
    }

    /**
     * While this is false, which is the default, getWebLink adds isOfficial=1 to the query.
     */
    public CreditCard setTest(boolean isTest) {
        this.isTest = isTest;
        return this;
    }

    /**
     * Adds the redirect, customize flag, session token and, outside test mode, isOfficial to
     * params, then appends each pair as key=value& after fullPath and "?". Only the values are
     * UTF-8 URL-encoded, so a token "a b" is sent as token=a+b. The order of the pairs follows the
     * HashMap, and the link always ends with "&".
     */
    public String getWebLink() {
        this.params.put("redirectURL", DefaultRedirectUrl);
        this.params.put("customize", "1");
        this.params.put("token", ReqUtil.getToken());

        if(!isTest) {
            this.params.put("isOfficial", "1");
        }

        String url = this.fullPath;
        url += "?";
        try {
            for (Map.Entry<String, String> entry : this.params.entrySet()) {
                url += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8") + "&";
            }
        } catch(Exception e) {
            // If encoding fails, the link keeps only the pairs appended before the failure.
            e.printStackTrace();
        }
        return url;
    }

    public void show() {
        String url = this.getWebLink();

        // JavaScript is needed both for the injected scripts and for the page's authPage() call
        // behind the positive button.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.requestFocusFromTouch();
        // The mixed-content setting only exists from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The query string carries the session token, so it is left out of the log
                Log.d("WebView load:", Uri.parse(url).buildUpon().clearQuery().build().toString());
                try {
                    String path = Uri.parse(url).getPath();

                    // The WebView is hidden before filling so the user never sees the form. The
                    // card number is split into four groups of four characters (0-3, 4-7, 8-11,
                    // 12-15). A number shorter than 16 characters throws while the script is being
                    // built, and the catch below leaves the page hidden.
                    if (path.startsWith("/FOCAS_WEBPOS/online")) {
                        cardWebViewUrl = url;
                        webView.setVisibility(View.GONE);
                        view.loadUrl("javascript:" +
                                "var meta=window.document.createElement(\"meta\");" +
                                "meta.name=\"viewport\";" +
                                "meta.content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\";" +
                                "window.document.getElementsByTagName(\"head\")[0].appendChild(meta);" +
                                "window.document.getElementById(\"cardNo_1\").value=\"" + cardNumber.substring(0, 4) + "\";" +
                                "window.document.getElementById(\"cardNo_2\").value=\"" + cardNumber.substring(4, 8) + "\";" +
                                "window.document.getElementById(\"cardNo_3\").value=\"" + cardNumber.substring(8, 12) + "\";" +
                                "window.document.getElementById(\"cardNo_4\").value=\"" + cardNumber.substring(12, 16) + "\";" +
                                "window.document.getElementById(\"cardNo_5\").value=\"" + (month < 10 ? "0" + month : month) + "\";" +
                                "window.document.getElementById(\"cardNo_6\").value=\"" + (year < 10 ? "0" + year : year) + "\";" +
                                "window.document.getElementById(\"cardNo_7\").value=\"" + securityCode + "\";" +
                                "window.document.getElementsByName(\"send_bt\")[0].click();");
                    } else if(url.startsWith(DefaultRedirectUrl)) {
                        // The redirect page is never shown; shouldOverrideUrlLoading handles its
                        // result.
                        webView.setVisibility(View.GONE);
                    } else {
                        // Any other page, such as a bank verification step, is shown so the user
                        // can interact with it.
                        webView.setVisibility(View.VISIBLE);
                    }

                    // This is a separate if rather than an else, so it runs whatever the
                    // visibility branch chose. The script strips width attributes from the first
                    // two tables and three cells of specific rows so the page fits the viewport.
                    if(path.startsWith("/FISCACS/payerauthservlet")) {
                        webView.loadUrl("javascript:" +
                                "var meta=window.document.createElement(\"meta\");" +
                                "meta.name=\"viewport\";" +
                                "meta.content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\";" +
                                "window.document.getElementsByTagName(\"head\")[0].appendChild(meta);" +
                                "var tables=window.document.getElementsByTagName(\"table\");" +
                                "tables[0].removeAttribute(\"width\");" +
                                "tables[1].removeAttribute(\"width\");" +
                                "var tds=tables[0].getElementsByTagName(\"tr\")[0].getElementsByTagName(\"td\");" +
                                "tds[0].removeAttribute(\"width\");" +
                                "tds[1].removeAttribute(\"width\");" +
                                "tds[2].removeAttribute(\"width\");" +
                                "var tds=tables[1].getElementsByTagName(\"tr\")[1].getElementsByTagName(\"td\");" +
                                "tds[0].removeAttribute(\"width\");" +
                                "tds[1].removeAttribute(\"width\");" +
                                "tds[2].removeAttribute(\"width\");");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(DefaultRedirectUrl)) {
                    try {
                        Uri uri = Uri.parse(url);
                        JSONObject obj = new JSONObject();

                        int code = Integer.parseInt(uri.getQueryParameter("errCode"));
                        String message = uri.getQueryParameter("message");

                        obj.put("errCode", code);
                        obj.put("message", message);

                        if (code == 0) {
                            JSONObject value = new JSONObject();
                            Set<String> set = uri.getQueryParameterNames();

                            for (String q: set) {
                                if (q.equals("errCode") || q.equals("message")) continue;

                                String val = uri.getQueryParameter(q);
                                value.put(q, val);
                            }

                            obj.put("value", value);
                        }

                        // onSuccess is called for any numeric errCode, including non-zero ones, so
                        // the listener must check errCode itself.
                        callback.onSuccess(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFail(e);
                    }
                    // the payment is over: the dialog closes and the redirect is not loaded
                    webViewDialog.dismiss();
                    return true;
                }
                // Every other URL loads normally inside the WebView.
                return false;
            }
        });

        // On a repeat show the card page is reloaded directly, skipping the starting link.
        if(cardWebViewUrl == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(cardWebViewUrl);
        }

        webViewDialog.show();
    }

    /**
     * The dialog cannot be closed by back or an outside touch; only the redirect or the cancel
     * button closes it. The cancel button reports Exception("Cancel") to the listener.
     */
    private AlertDialog createWebViewDialog(final WebView webView) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // An AlertDialog whose view holds no EditText keeps the soft keyboard from opening. This
        // hidden field lets the keyboard appear for inputs inside the web page.
        EditText keyboardHack = new EditText(context);
        keyboardHack.setVisibility(View.GONE);
        wrapper.addView(keyboardHack, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("信用卡付款")
                .setView(wrapper)
                .setCancelable(false)
                .setPositiveButton("確定", null)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onFail(new Exception("Cancel"));
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown. Replacing its click listener
                // here stops the dialog's default auto-dismiss, so tapping it runs the page's
                // authPage() and leaves the dialog open.
                Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.loadUrl("javascript: authPage();");
                    }
                });
            }
        });
        return alert;
    }
}
