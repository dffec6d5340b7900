/*
 * Exercises ReqUtil's static SDK entry points: setup from the app's manifest meta-data, the
 * generic send, the account calls and file upload. Each call gets a fresh Reply, and the test
 * settles before asserting so the callbacks have run. Calls made before initSDK fail through
 * onFail with "ReqUtil is not initialized". Input errors are reported at once, so those assertions
 * need no settle. The metaData helper exposes the live manifest bundle so tests can change what
 * initSDK reads, and SwsTest uses it too.
 */
package com.evtevan.csdk.util;

import static co.bramelio.AppTestBase.app;
import static co.bramelio.AppTestBase.login;
import static co.bramelio.AppTestBase.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import co.bramelio.AppTestBase;

import com.evtevan.csdk.common.COIMException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

public class ReqUtilTest extends AppTestBase {

    /**
     * Builds a map from alternating keys and values; with an odd count, the last key makes pairs[i
     * + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> params(String... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Wraps ReqUtil.send with a new Reply and settles, so the returned Reply already holds the
     * outcome.
     */
    private static Reply send(String url, Map<String, Object> params) {
        Reply reply = new Reply();
        ReqUtil.send(url, params, reply);
        settle();
        return reply;
    }

    /**
     * This is the bundle inside Robolectric's package info, not a copy, so puts and removes here
     * are seen by the next initSDK or initSws.
     */
    static Bundle metaData() {
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void initSdkReadsTheManifestAndCallsBeforeItFail() throws Exception {
        Reply early = send("core/user/profile", null);
        assertEquals("ReqUtil is not initialized", early.error.getMessage());

        Bundle meta = metaData();
        // coim_timeout sets TIMEOUT and coim_test_server switches BASE_URL to the test host. The
        // device's ANDROID_ID becomes APP_UUID and is also stored under COIM_UUID in COIM_PREF.
        meta.putInt("coim_timeout", 7);
        meta.putBoolean("coim_test_server", true);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ReqUtil.initSDK(app());
        assertEquals(7, ReqUtil.TIMEOUT);
        assertEquals("https://bramelio.skinapi.com", ReqUtil.BASE_URL);
        assertEquals("a1b2c3d4", ReqUtil.APP_UUID);
        assertEquals("a1b2c3d4", app().getSharedPreferences("COIM_PREF", 0).getString("COIM_UUID", null));
        assertTrue(ReqUtil.checkNetwork());
        // With no active network, checkNetwork reports false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ReqUtil.checkNetwork());
        // TIMEOUT is a static field, so it is set to 30 here rather than left at 7.
        ReqUtil.TIMEOUT = 30;

        startFresh();
        // Without coim_app_key, initSDK throws a COIMException whose message names that key.
        meta.remove("coim_app_key");
        try {
            ReqUtil.initSDK(app());
            fail("initSDK without coim_app_key");
        } catch (COIMException e) {
            assertTrue(e.getMessage().contains("coim_app_key"));
        }
    }

    @Test
    public void sendCarriesKeyAndTokenAndFollowsTheReturnedToken() throws Exception {
        login("amy@example.com", "amy-secret");
        String token = ReqUtil.getToken();
        assertFalse(token.isEmpty());

        Reply profile = send("core/user/profile", null);
        // The reply text is the assertion message, so a wrong profile shows what came back.
        assertEquals(profile.result.toString(), "amy@example.com", Assist.getValue(profile.result).getString("accName"));

        // An unknown call gives no JSON reply; the SDK reports it through onFail with the message
        // Not Found.
        Reply notJson = send("core/no/such", null);
        assertEquals("Not Found", notJson.error.getMessage());

        // Writing an unknown token straight into the preferences makes the next call come back
        // with errCode -3. The listener then gets onInvalidToken, the reply still arrives as
        // result, and ReqUtil clears its token to an empty string.
        ReqUtil.PREF.edit().putString("token", "expired").commit();
        Reply invalid = send("core/user/profile", null);
        assertTrue(invalid.invalidToken);
        assertEquals("", ReqUtil.getToken());
        assertEquals(-3, Assist.getErrCode(invalid.result));
    }

    @Test
    public void accountsRegisterLoginChangePasswordAndLogout() throws Exception {
        Reply early = new Reply();
        ReqUtil.registerUser(params("accName", "dan", "passwd", "a", "passwd2", "a"), early);
        assertEquals("ReqUtil is not initialized", early.error.getMessage());
        ReqUtil.initSDK(app());

        Reply reg = new Reply();
        ReqUtil.registerUser(params("accName", "dan@example.com", "passwd", "密碼abc", "passwd2", "密碼abc"), reg);
        settle();
        assertEquals(0, Assist.getErrCode(reg.result));
        login("dan@example.com", "密碼abc");
        // all of the password's UTF-8 bytes are hashed: a variant with the same first bytes is refused
        Reply variant = new Reply();
        ReqUtil.login("core/user/login", params("accName", "dan@example.com", "passwd", "密碼xyz"), variant);
        settle();
        assertEquals(1, Assist.getErrCode(variant.result));

        Reply upd = new Reply();
        // updatePasswd needs the current password and two matching new ones; errCode 0 means the
        // change took effect.
        ReqUtil.updatePasswd(params("oldPasswd", "密碼abc", "passwd", "dan-2", "passwd2", "dan-2"), upd);
        settle();
        assertEquals(upd.result.toString(), 0, Assist.getErrCode(upd.result));

        Reply out = new Reply();
        // Logout answers errCode 0 and empties the stored token.
        ReqUtil.logout(out);
        settle();
        assertEquals(0, Assist.getErrCode(out.result));
        assertEquals("", ReqUtil.getToken());

        Reply old = new Reply();
        // The old password now gives errCode 1, while the new one logs in.
        ReqUtil.login("core/user/login", params("accName", "dan@example.com", "passwd", "密碼abc"), old);
        settle();
        assertEquals(1, Assist.getErrCode(old.result));
        login("dan@example.com", "dan-2");

        // These are refused inside ReqUtil before any request. A missing passwd or passwd2 gives
        // Wrong Parameters, and an empty password gives password cannot be empty, each as a
        // COIMException through onFail.
        Reply[] refused = {new Reply(), new Reply(), new Reply(), new Reply()};
        ReqUtil.login("core/user/login", params("accName", "dan@example.com"), refused[0]);
        ReqUtil.registerUser(params("accName", "eve", "passwd", "", "passwd2", ""), refused[1]);
        ReqUtil.updatePasswd(params("oldPasswd", "dan-2", "passwd", ""), refused[2]);
        ReqUtil.updatePasswd(params("oldPasswd", "dan-2", "passwd", "", "passwd2", ""), refused[3]);
        String[] messages = {"Wrong Parameters", "password cannot be empty", "Wrong Parameters", "password cannot be empty"};
        for (int i = 0; i < refused.length; i++) {
            assertTrue(refused[i].error instanceof COIMException);
            assertEquals(messages[i], refused[i].error.getMessage());
        }
    }

    @Test
    public void attachUploadsFilesWithProgressAndRefusesBadInput() throws Exception {
        login("amy@example.com", "amy-secret");
        File dir = app().getCacheDir();
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.bin");
        // A 5-byte text file and a 5000-byte file of zeros; the reply reports each size in bytes.
        Files.write(a.toPath(), "hello".getBytes());
        Files.write(b.toPath(), new byte[5000]);

        Reply reply = new Reply();
        ReqUtil.attach("core/file/upload", params("nType", "2"), new String[] {a.getPath(), b.getPath()}, reply);
        settle();
        JSONArray list = Assist.getList(reply.result);
        assertEquals(2, list.length());
        assertEquals("a.txt", list.getJSONObject(0).getString("name"));
        assertEquals(5, list.getJSONObject(0).getInt("size"));
        assertEquals(5000, list.getJSONObject(1).getInt("size"));
        assertEquals("2", Assist.getValue(reply.result).getString("nType"));
        // Progress must be reported at least once, and no report may exceed 100.
        assertFalse(reply.progress.isEmpty());
        for (int percent : reply.progress) {
            assertTrue(reply.progress.toString(), percent <= 100);
        }

        // one file takes the caller's title, sent with the app key
        Reply titled = new Reply();
        ReqUtil.attach("core/file/upload", params("nType", "3", "title", "封面"), new String[] {a.getPath()}, titled);
        settle();
        assertEquals("封面", Assist.getValue(titled.result).getString("title"));
        assertTrue(Assist.getValue(titled.result).has("_key"));

        // The bad file lists below fail before any request, so no settle is needed: a path that
        // does not exist, an empty array, and files too big together.
        Reply missing = new Reply();
        ReqUtil.attach("core/file/upload", params("nType", "2"), new String[] {new File(dir, "none").getPath()}, missing);
        assertEquals("file(s) is not existed", missing.error.getMessage());
        Reply none = new Reply();
        ReqUtil.attach("core/file/upload", params("nType", "2"), new String[0], none);
        assertEquals("no file specified", none.error.getMessage());
        File big = new File(dir, "big.bin");
        // A file of 1000001 bytes is already refused, so the size limit is at most 1000000 bytes.
        Files.write(big.toPath(), new byte[1000001]);
        Reply tooBig = new Reply();
        ReqUtil.attach("core/file/upload", params("nType", "2"), new String[] {big.getPath()}, tooBig);
        assertEquals("size of all files is over 1 M", tooBig.error.getMessage());
    }
}
