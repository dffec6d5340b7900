/*
 * Drives CheckoutActivity end to end against the stub server. Each test signs in and opens
 * checkout from the cart's button. It fills fields by setting view text, then checks the screen,
 * dialogs and toasts, plus the orders and cart the server ends up holding. Server state is read
 * back through post, which uses the app's own Request path and token, so the checks see what the
 * app's calls left behind. A click that starts a request needs settle after it, because replies
 * are delivered only while settle runs the main looper.
 */
package co.bramelio.cart;

import static co.bramelio.cart.ShoppingCartTest.openQuantity;
import static co.bramelio.cart.ShoppingCartTest.rows;
import static co.bramelio.cart.ShoppingCartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import co.bramelio.AppTestBase;
import co.bramelio.MainActivity;
import co.bramelio.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckoutTest extends AppTestBase {
    /**
     * Prefix for the cart calls the tests make themselves; latestOrder reads the order list from a
     * different host.
     */
    private static final String SHOP = "https://shop.api.example/epay/";

    /** Opens CheckoutActivity with the Intent that the cart's checkout button makes. */
    private static CheckoutActivity checkout(MainActivity main) {
        // Under Robolectric the click only records the Intent. Feeding that Intent to
        // buildActivity makes extras such as freeShipping arrive exactly as the cart set them.
        main.findViewById(R.id.checkout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        // Lets any requests made while the activity starts come back before a test inspects it.
        settle();
        return activity;
    }

    /**
     * Sets the text directly, with no focus change or key events.
     */
    private static void type(CheckoutActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills every receiver field with values that pass the form check, so a later failure can only
     * come from the card fields.
     */
    private static void fillReceiver(CheckoutActivity activity) {
        type(activity, R.id.name, "林小美");
        type(activity, R.id.zip, "100");
        type(activity, R.id.address, "臺北市中正區");
        type(activity, R.id.address2, "重慶南路一段10號");
        type(activity, R.id.phone, "0912345678");
    }

    /**
     * Picks card payment first, which shows the card panel, then fills number, month, a fixed year
     * of 30 and the security code.
     */
    private static void fillCard(CheckoutActivity activity, String no, String month, String code) {
        activity.findViewById(R.id.credit_card).performClick();
        settle();
        type(activity, R.id.card_no, no);
        type(activity, R.id.card_month, month);
        type(activity, R.id.card_year, "30");
        type(activity, R.id.card_code, code);
    }

    /**
     * Content view of the most recent AlertDialog: the history list, the result or the card page,
     * depending on the test.
     */
    private static View dialogView() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * First entry of the server's order list, which the tests take as the order just placed.
     */
    private static JSONObject latestOrder() throws Exception {
        return post("https://bookstore.example/epay/order/list", new JSONObject()).getJSONObject("value").getJSONArray("list").getJSONObject(0);
    }

    @Test
    public void historyFillsTheReceiverForCityAndCounty() throws Exception {
        CheckoutActivity activity = checkout(startApp("amy@example.com", "amy-secret"));
        // Per history row: the name, zip, address and address2 the form must show after that row
        // is picked. The first two columns also match the row's own receiver and receiver_zip
        // labels.
        String[][] expected = {
            {"林小美", "100", "臺北市中正區", "重慶南路一段10號"},
            {"林大同", "260", "宜蘭縣羅東鎮", "中正路5號"},
            {"陳小新", "300", "新竹市", "光復路二段101號"}, // no 區
            {"王小華", "", "100", "100臺北市中正區重慶南路一段10號"}, // no '-' after the zip
        };
        for (int i = 0; i < expected.length; i++) {
            // History is reopened for each row and must list all four entries every time.
            activity.findViewById(R.id.history).performClick();
            settle();
            ListView list = (ListView) dialogView().findViewById(R.id.items);
            assertEquals(expected.length, list.getAdapter().getCount());
            // getView with no convertView builds row i fresh, as the list itself would.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], text(row, R.id.receiver));
            assertEquals(expected[i][1], text(row, R.id.receiver_zip));
            // Picking the row is what copies its values into the form.
            list.performItemClick(row, i, i);

            // f indexes the expected columns and the field ids in the same order.
            for (int f = 0; f < 4; f++) {
                int id = new int[] {R.id.name, R.id.zip, R.id.address, R.id.address2}[f];
                assertEquals(expected[i][f], text(activity.getWindow().getDecorView(), id));
            }
        }
    }

    @Test
    public void payMethodSwitchesServerLooksAndCardPanel() throws Exception {
        CheckoutActivity activity = checkout(startApp("amy@example.com", "amy-secret"));
        View atm = activity.findViewById(R.id.atm);
        View card = activity.findViewById(R.id.credit_card);
        View panel = activity.findViewById(R.id.credit_card_detail);

        card.performClick();
        settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // getCreatedFromResId names the drawable a background was inflated from, so the selected
        // and normal looks can be told apart.
        assertEquals(R.drawable.edit_text_select, shadowOf(card.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.edit_text_normal, shadowOf(atm.getBackground()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.checkout_edit_text_select), ((TextView) card).getCurrentTextColor());
        // A bare checkOut sent by the test produces an order with pmID 2. This shows that the card
        // click had already told the server which pay method to use.
        post(SHOP + "cart/checkOut", new JSONObject().put("name", "a").put("addr", "100-臺北市中正區忠孝路"));
        assertEquals(2, latestOrder().getInt("pmID"));

        atm.performClick();
        settle();
        // Switching back to ATM hides the card panel and swaps the two looks back.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(R.drawable.edit_text_select, shadowOf(atm.getBackground()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.checkout_edit_text_normal), ((TextView) card).getCurrentTextColor());
    }

    @Test
    public void formCheckMarksEachFieldAndFocusClearsIt() throws Exception {
        CheckoutActivity activity = checkout(startApp("amy@example.com", "amy-secret"));
        View root = activity.getWindow().getDecorView();
        // Name is left empty, the zip has two digits, and the address parts have three and two
        // characters, so name, zip and address fail. The empty phone passes because nothing has
        // picked card payment yet.
        type(activity, R.id.zip, "10");
        type(activity, R.id.address, "臺北市");
        type(activity, R.id.address2, "忠孝");
        activity.findViewById(R.id.payment).performClick();

        assertEquals("請勿空白", text(root, R.id.name_err));
        assertEquals("郵遞區號至少３碼", text(root, R.id.zip_err));
        assertEquals("請輸入完整地址", text(root, R.id.address_err)); // 3 + 2 is too short
        assertEquals("", text(root, R.id.phone_err)); // not needed for ATM
        assertEquals(R.drawable.border_error, shadowOf(activity.findViewById(R.id.name).getBackground()).getCreatedFromResId());

        // With card chosen, the same check also marks the empty phone.
        activity.findViewById(R.id.credit_card).performClick();
        activity.findViewById(R.id.payment).performClick();
        assertEquals("請勿空白", text(root, R.id.phone_err));

        // Focusing a field clears only that field's message and border; phone keeps its error.
        activity.findViewById(R.id.zip).requestFocus();
        assertEquals("", text(root, R.id.zip_err));
        assertEquals(R.drawable.border, shadowOf(activity.findViewById(R.id.zip).getBackground()).getCreatedFromResId());
        assertEquals("請勿空白", text(root, R.id.phone_err));

        // The action bar's home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardChecksToastTheirMessage() throws Exception {
        CheckoutActivity activity = checkout(startApp("amy@example.com", "amy-secret"));
        fillReceiver(activity);
        // Each case gives card number, month, security code and the expected toast. The first two
        // are a 16-digit number whose last digit differs from the valid 4111111111111111, and a
        // 15-digit number. Then come month 13, an empty month, and a two-digit code.
        String[][] cases = {
            {"4111111111111112", "12", "123", "信用卡格式錯誤，請再檢查"},
            {"411111111111116", "12", "123", "信用卡格式錯誤，請再檢查"},
            {"4111111111111111", "13", "123", "日期錯誤"},
            {"4111111111111111", "", "123", "日期錯誤"},
            {"4111111111111111", "12", "12", "請輸入末三碼"},
        };
        for (String[] c : cases) {
            // fillCard clicks card again each round; the receiver stays filled from before.
            fillCard(activity, c[0], c[1], c[2]);
            activity.findViewById(R.id.payment).performClick();
            // The card number serves as the assertion message, so a failure names its case.
            assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void atmOrderShowsRemittanceAndReturnsToTheCart() throws Exception {
        MainActivity main = startApp("amy@example.com", "amy-secret");
        // 3 x 210 + 158 reaches 600 on this device, so checkout is told freeShipping
        AlertDialog qty = openQuantity(rows(main).get(0));
        // Two taps on add take the first line from 1 to 3, and OK applies it.
        qty.findViewById(R.id.add).performClick();
        qty.findViewById(R.id.add).performClick();
        qty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        CheckoutActivity activity = checkout(main);
        fillReceiver(activity);

        // ATM is the method in use, since nothing picked card.
        activity.findViewById(R.id.payment).performClick();
        settle();

        // latestOrder is read after settle, once the app's checkOut and payment calls have been
        // answered.
        JSONObject order = latestOrder();
        // the discount was added before checkOut: the server's cart of 368 paid no freight
        assertEquals(368, order.getInt("salesAmount") + order.getInt("taxAmount"));
        // ATM orders carry pmID 5 in the stub server, against 2 for card in
        // payMethodSwitchesServerLooksAndCardPanel.
        assertEquals(5, order.getInt("pmID"));
        // The result dialog must show the order's remittance number and account exactly as the
        // server stored them, with the failure view hidden.
        View dialog = dialogView();
        assertEquals(order.getString("remittance_no"), text(dialog, R.id.remittance_no));
        assertEquals(order.getString("remittance"), text(dialog, R.id.remittance));
        assertEquals(View.GONE, dialog.findViewById(R.id.fail).getVisibility());
        // After payment the server's cart holds a single line whose type is 1.
        JSONArray cart = post(SHOP + "cart/view", new JSONObject()).getJSONObject("value").getJSONArray("list");
        assertEquals(1, cart.length());
        assertEquals(1, cart.getJSONObject(0).getInt("type"));

        // Confirming the result dialog starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes checkout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCheckOutToastsTheServersMessage() throws Exception {
        CheckoutActivity activity = checkout(startApp("amy@example.com", "amy-secret"));
        fillReceiver(activity);
        // Both books are removed behind the app's back, so the app's checkOut meets an empty cart
        // and the toast must equal the server's message.
        post(SHOP + "cart/deleteItem/P101", new JSONObject());
        post(SHOP + "cart/deleteItem/P102", new JSONObject());

        activity.findViewById(R.id.payment).performClick();
        settle();

        assertEquals("購物車是空的", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPaymentShowsTheFailureView() throws Exception {
        CheckoutActivity activity = checkout(startApp("amy@example.com", "amy-secret"));
        fillReceiver(activity);
        // the server now holds card payment for this cart, so it refuses the ATM payment
        post(SHOP + "cart/setPayMethod/2", new JSONObject());

        activity.findViewById(R.id.payment).performClick();
        settle();

        // On failure the success and remittance parts are hidden, and the message starts with the
        // failure text.
        View dialog = dialogView();
        assertEquals(View.GONE, dialog.findViewById(R.id.success).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.remittance_block).getVisibility());
        assertTrue(text(dialog, R.id.message).startsWith("因為種種原因"));
    }

    @Test
    public void cardOrderFillsTheCardPageAndFollowsTheRedirect() throws Exception {
        // Three ways the card page can end, each paired with the start of the expected result
        // message. The first two are redirects carrying errCode 0 and errCode 5. In the third
        // there is no redirect and the dialog's negative button is pressed.
        String[][] redirects = {{"errCode=0&message=OK&auth=1234", "付款成功！"}, {"errCode=5&message=declined", "因為種種原因"}, {null, "因為種種原因"}};
        for (String[] redirect : redirects) {
            // Reruns the per-test setup by hand at the start of each round; the @After check still
            // runs only once, after the last round.
            startFresh();
            CheckoutActivity activity = checkout(startApp("amy@example.com", "amy-secret"));
            fillReceiver(activity);
            // Month 7 is typed as one digit, and the fill script below must send it padded as 07.
            fillCard(activity, "4111111111111111", "7", "123");

            activity.findViewById(R.id.payment).performClick();
            settle();

            AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
            // The card dialog's view holds the WebView as its first child.
            WebView web = (WebView) ((android.view.ViewGroup) shadowOf(card).getView()).getChildAt(0);
            String url = shadowOf(web).getLastLoadedUrl();
            int poID = latestOrder().getInt("poID");
            // The loaded page is cart/payment/ followed by the new order's poID and a query
            // carrying the redirect, customize, official and token parameters.
            assertTrue(url, url.startsWith(SHOP + "cart/payment/" + poID + "?"));
            for (String param : new String[] {"redirectURL=http%3A%2F%2F127.0.0.1", "customize=1", "isOfficial=1", "token="}) {
                assertTrue(url, url.contains(param));
            }
            WebViewClient client = shadowOf(web).getWebViewClient();
            // A finished page on the gateway host makes the client load a script that fills the
            // card fields. cardNo_1 gets the first four digits and cardNo_4 the last four; 5, 6
            // and 7 get the padded month, the year and the code.
            client.onPageFinished(web, "https://gateway.example/FOCAS_WEBPOS/online/page");
            String script = shadowOf(web).getLastLoadedUrl();
            for (String field : new String[] {"cardNo_1\").value=\"4111", "cardNo_4\").value=\"1111", "cardNo_5\").value=\"07", "cardNo_6\").value=\"30", "cardNo_7\").value=\"123"}) {
                assertTrue(script, script.contains(field));
            }
            if (redirect[0] != null) {
                // A load of the redirectURL address is intercepted, and its query decides the
                // outcome.
                client.shouldOverrideUrlLoading(web, "http://127.0.0.1/?" + redirect[0]);
            } else {
                card.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            settle();
            // Whatever the ending, the card dialog closes and the result dialog's message starts
            // with the expected text.
            assertFalse(card.isShowing());
            assertTrue(text(dialogView(), R.id.message).startsWith(redirect[1]));
        }
    }
}
