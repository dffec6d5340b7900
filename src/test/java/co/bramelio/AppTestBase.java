package co.bramelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.bramelio.util.Request;
import co.bramelio.util.ResponseListener;

import com.evtevan.csdk.common.COIMCallListener;
import com.evtevan.csdk.util.ReqUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ShopServer;

/**
 * Runs each test against a fresh stand-in server, trusted as the real one is, checking that no call
 * sent the session token over plain http, and with the SDK's static state cleared, with
 * AsyncTasks run one at a time, in order, as AsyncTask.execute() does on Android, and counted so
 * that a test can wait until the app's requests have been answered.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private static final AtomicInteger PENDING = new AtomicInteger();

    @AfterClass
    public static void stopServer() {
        ShopServer.stop();
    }

    @Before
    public void startFresh() throws Exception {
        ShopServer.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ShopServer.trustingSocketFactory());
        Field pref = ReqUtil.class.getDeclaredField("PREF");
        pref.setAccessible(true);
        pref.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            PENDING.incrementAndGet();
            POOL.execute(() -> {
                try {
                    task.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
    }

    @After
    public void noTokenWentOverPlainHttp() {
        assertEquals(new ArrayList<String>(), ShopServer.tokensSentInClear());
    }

    /**
     * Runs the main looper until every AsyncTask has finished and its result has been delivered,
     * then lets a second of animations pass.
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        boolean quiet = false;
        while (System.currentTimeMillis() < end) {
            if (PENDING.get() == 0 && main.isIdle()) {
                if (quiet) {
                    return;
                }
                quiet = true;
                main.idleFor(Duration.ofSeconds(1));
            } else {
                quiet = false;
                main.idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        fail("the app's requests were not answered in time");
    }

    /** Runs the main looper until the condition holds: for work that is not an AsyncTask's, such as the image loader's. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(what + " did not happen in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the app's login screen does: initSDK, then ReqUtil.login with the account. */
    public static void login(String accName, String passwd) throws Exception {
        ReqUtil.initSDK(app());
        Map<String, Object> param = new HashMap<>();
        param.put("accName", accName);
        param.put("passwd", passwd);
        final JSONObject[] reply = new JSONObject[1];
        ReqUtil.login("core/user/login", param, new COIMCallListener() {
            public void onSuccess(JSONObject result) {
                reply[0] = result;
            }

            public void onFail(HttpResponse response, Exception e) {
                fail(e.toString());
            }
        });
        settle();
        assertEquals(reply[0].toString(), 0, reply[0].getInt("errCode"));
    }

    /** Logs in and starts the app at MainActivity, with its cart loaded. */
    public static MainActivity startApp(String accName, String passwd) throws Exception {
        login(accName, passwd);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Posts to the shop as the app does, with the logged-in token, and returns the reply. */
    public static JSONObject post(String url, JSONObject data) {
        final JSONObject[] reply = new JSONObject[1];
        Request.send(url, ReqUtil.getToken(), data, new ResponseListener() {
            public void onSuccess(JSONObject json) {
                reply[0] = json;
            }
        });
        settle();
        return reply[0];
    }

    /** The texts a person sees on the screen, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
