/*
 * Tests the sws helpers for social sign-in and posting. The sign-in pages load in static WebViews
 * held inside sws, read here by reflection: wView for loginFB and loginGL, and mWebView for the
 * check calls and checkLogin. A test plays the provider's redirect by passing its URL to that
 * WebView client's shouldOverrideUrlLoading, then settles so the requests that follow finish. The
 * login helper runs initSDK and initSws before signing in.
 */
package com.evtevan.csdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import co.bramelio.AppTestBase;

import com.evtevan.csdk.common.COIMException;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SwsTest extends AppTestBase {
    /**
     * The redirect addresses that sws puts into each OAuth request: https for Facebook and http
     * for Google, as the first test asserts.
     */
    private static final String FB_REDIRECT = "https://bramelio.coimapi.tw/sws/fb/setLogin";
    private static final String GL_REDIRECT = "http://bramelio.coimapi.tw/sws/google/setLogin";

    /**
     * Opens a private field of sws by name; the callers pass null as the target because the fields
     * are static.
     */
    private static Field field(String name) throws Exception {
        Field field = sws.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static WebView webView(String name) throws Exception {
        return (WebView) field(name).get(null);
    }

    /** Plays the sign-in page's redirect on the WebView that sws opened. */
    private static void redirect(String webView, String url) throws Exception {
        WebView view = webView(webView);
        // The redirect is handed to the client directly and its return value is ignored; the
        // settle that follows lets the requests it started complete.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        settle();
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Facebook's redirect carries the access token in the fragment after #, as the token response
     * type does, while Google's carries an authorization code in the query.
     */
    private static Reply login(boolean facebook) throws Exception {
        ReqUtil.initSDK(app());
        sws.initSws(app());
        Reply reply = new Reply();
        if (facebook) {
            sws.loginFB(activity(), reply);
            redirect("wView", FB_REDIRECT + "#access_token=fb-token-1&expires_in=5000");
        } else {
            sws.loginGL(activity(), reply);
            redirect("wView", GL_REDIRECT + "?code=4/gl-code-1");
        }
        return reply;
    }

    @Test
    public void initSwsBuildsBothOAuthAddressesAndNeedsAnId() throws Exception {
        // With fbOauthURL cleared, sws acts as if initSws had not run, so both loginFB and checkFB
        // fail with a message naming coim_fb_app_id.
        field("fbOauthURL").set(null, null);
        Reply early = new Reply();
        sws.loginFB(activity(), early);
        assertTrue(early.error.getMessage().contains("coim_fb_app_id"));
        Reply earlyCheck = new Reply();
        sws.checkFB(activity(), earlyCheck);
        assertTrue(earlyCheck.error.getMessage().contains("coim_fb_app_id"));

        sws.initSws(app());
        sws.loginFB(activity(), new Reply());
        settle();
        // After initSws, each login loads its provider's authorize address, built from the app IDs
        // in the manifest: Facebook asks for a token with the public_profile scope, and Google for
        // a code with the URL-encoded plus.login scope.
        assertEquals("https://www.facebook.com/dialog/oauth?client_id=100000000000001&response_type=token&redirect_uri="
                + FB_REDIRECT + "&scope=public_profile", shadowOf(webView("wView")).getLastLoadedUrl());
        sws.loginGL(activity(), new Reply());
        settle();
        assertEquals("https://accounts.google.com/o/oauth2/auth?redirect_uri=" + GL_REDIRECT
                + "&response_type=code&client_id=bramelio.apps.googleusercontent.com&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fplus.login",
                shadowOf(webView("wView")).getLastLoadedUrl());

        Bundle meta = ReqUtilTest.metaData();
        // With neither ID in the manifest, initSws throws a COIMException that names both keys.
        meta.remove("coim_fb_app_id");
        meta.remove("coim_gl_app_id");
        try {
            sws.initSws(app());
            fail("initSws without an app id");
        } catch (COIMException e) {
            assertTrue(e.getMessage().contains("coim_fb_app_id or coim_gl_app_id"));
        }
    }

    @Test
    public void facebookSignInGoesThroughGraphToSetLogin() throws Exception {
        Reply reply = login(true);
        // A Facebook sign-in ends with errCode 0, and the reply's token becomes ReqUtil's token.
        assertEquals(0, Assist.getErrCode(reply.result));
        assertFalse(ReqUtil.getToken().isEmpty());
        assertEquals(reply.result.getString("token"), ReqUtil.getToken());

        // a refusal may come in the query, with no fragment
        Reply[] denied = {new Reply(), new Reply()};
        sws.checkFB(activity(), denied[0]);
        redirect("mWebView", FB_REDIRECT + "?error=access_denied&error_reason=user_denied");
        sws.loginFB(activity(), denied[1]);
        redirect("wView", FB_REDIRECT + "?error=access_denied&error_reason=user_denied");
        // Both checkFB and loginFB report error_reason as the failure message.
        for (Reply refusal : denied) {
            assertEquals("user_denied", refusal.error.getMessage());
        }
    }

    @Test
    public void googleSignInSendsTheCodeToSetLogin() throws Exception {
        Reply reply = login(false);
        assertEquals(0, Assist.getErrCode(reply.result));
        assertEquals(reply.result.getString("token"), ReqUtil.getToken());

        Reply denied = new Reply();
        sws.checkGL(activity(), denied);
        // the provider's own pages load in the WebView on the way to the redirect
        WebView view = webView("mWebView");
        // Returning false lets the WebView load the provider's page itself instead of treating it
        // as the redirect.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://accounts.google.com/signin/oauth"));
        redirect("mWebView", GL_REDIRECT + "?error=access_denied");
        // Google's refusal carries only error, so its value becomes the message.
        assertEquals("access_denied", denied.error.getMessage());
    }

    @Test
    public void facebookPostsAndGraphAndGooglePlus() throws Exception {
        login(true);
        File image = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real PNG drawn from an 8x8 bitmap, to be posted as a local file source.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Photos are posted three ways: a url, an http source and a file source. Each must answer
        // errCode 0.
        String[][] photos = {{"url", "https://img.example/a.jpg"}, {"source", "https://img.example/b.jpg"}, {"source", "file://" + image.getPath()}};
        Reply message = new Reply();
        sws.postMessage("今天讀完了", message);
        settle();
        assertEquals("今天讀完了", Assist.getValue(message.result).getString("message"));
        for (String[] photo : photos) {
            Map<String, Object> params = new HashMap<>();
            params.put(photo[0], photo[1]);
            params.put("message", "封面");
            Reply posted = new Reply();
            sws.postPhoto(params, posted);
            settle();
            assertEquals(posted.result.toString(), 0, Assist.getErrCode(posted.result));
        }
        Map<String, Object> missing = new HashMap<>();
        missing.put("source", "file:///no/such.jpg");
        Reply refused = new Reply();
        // A file source whose file is missing is refused before any request, so no settle is
        // needed.
        sws.postPhoto(missing, refused);
        assertEquals("File is not exists", refused.error.getMessage());

        Reply graph = new Reply();
        sws.fbGraph(new HashMap<String, Object>(), graph);
        settle();
        JSONObject value = Assist.getValue(graph.result);
        // The feed holds the message and the three photos, four posts in order. The fourth, from
        // the local file, reports a positive byte count.
        assertEquals(4, value.getJSONArray("feed").length());
        assertTrue(value.getJSONArray("feed").getJSONObject(3).getInt("bytes") > 0);

        // googlePlus needs a Google sign-in, so the test switches to one first; the id it returns
        // starts with gl.
        login(false);
        Reply plus = new Reply();
        sws.googlePlus(activity(), new HashMap<String, Object>(), plus);
        settle();
        assertTrue(plus.result.toString(), Assist.getValue(plus.result).getString("id").startsWith("gl"));
    }

    @Test
    public void checkLoginAnswersGuestPlainAndSocialUsers() throws Exception {
        ReqUtil.initSDK(app());
        Reply guest = new Reply();
        // With no one signed in, checkLogin answers a value with isGuest true.
        sws.checkLogin(activity(), guest);
        settle();
        assertTrue(Assist.getValue(guest.result).getBoolean("isGuest"));

        AppTestBase.login("amy@example.com", "amy-secret");
        Reply plain = new Reply();
        sws.checkLogin(activity(), plain);
        settle();
        // For a password account, checkLogin answers Login OK together with the current token.
        assertEquals("Login OK.", plain.result.getString("message"));
        assertEquals(ReqUtil.getToken(), plain.result.getString("token"));

        String[] oauth = {"https://www.facebook.com/dialog/oauth?", "https://accounts.google.com/o/oauth2/auth?"};
        for (int i = 0; i < 2; i++) {
            login(i == 0);
            // mWebView is set to null first, so the URL read afterwards comes from a WebView that
            // checkLogin itself opened on that provider's authorize page.
            field("mWebView").set(null, null);
            sws.checkLogin(activity(), new Reply());
            settle();
            assertTrue(shadowOf(webView("mWebView")).getLastLoadedUrl().startsWith(oauth[i]));
        }
    }
}
