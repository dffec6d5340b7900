/*
 * Checks the Assist helpers, which read errCode, message, value and list from a server reply and
 * fall back when a part is missing or has the wrong type, and which show a toast or an alert
 * dialog on an activity.
 */
package com.evtevan.csdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import co.bramelio.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AssistTest {
    @Test
    public void readsRepliesAndFallsBackWhenPartsAreMissing() throws Exception {
        JSONObject reply = new JSONObject("{\"errCode\":3,\"message\":\"no\",\"value\":{\"qty\":2,\"list\":[{\"a\":1}]}}");
        assertEquals(3, Assist.getErrCode(reply));
        assertEquals("no", Assist.getMessage(reply));
        assertEquals(2, Assist.getValue(reply).getInt("qty"));
        assertEquals(1, Assist.getList(reply).getJSONObject(0).getInt("a"));

        // A string errCode and a numeric value count as missing: errCode falls back to -5000,
        // message to an empty string, and value and list to empty ones.
        JSONObject empty = new JSONObject("{\"errCode\":\"x\",\"value\":5}");
        assertEquals(-5000, Assist.getErrCode(empty));
        assertEquals(-5000, Assist.getErrCode(new JSONObject()));
        assertEquals("", Assist.getMessage(empty));
        assertEquals(0, Assist.getValue(empty).length());
        assertEquals(0, Assist.getList(empty).length());
    }

    @Test
    public void showsToastAndAlert() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null context is ignored: no toast appears and nothing throws.
        Assist.showToast(null, "lost");
        assertNull(ShadowToast.getLatestToast());
        Assist.showToast(activity, "已送出");
        assertEquals("已送出", ShadowToast.getTextOfLatestToast());

        Assist.showAlert(activity, "請再試一次");
        assertEquals("請再試一次", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
