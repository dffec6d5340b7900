/*
 * Drives the order screens under Robolectric for a signed-in account. A helper places an order
 * with the same three cart calls the checkout screen makes, and the tests then open the order list
 * from the main menu and the detail screen by order ID, reading fields by view ID. The first test
 * checks the list rows and that tapping a row starts the detail screen with that order's ID. The
 * second checks an existing order's detail, then a fresh ATM order and a fresh card order, and
 * checks that another account's order leaves the screen unfilled. Each screen is closed through
 * its home button.
 */
package co.bramelio.cart.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.bramelio.AppTestBase;
import co.bramelio.MainActivity;
import co.bramelio.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderTest extends AppTestBase {
    /**
     * Base of the cart calls; order() appends the call name, and for setPayMethod and payment also
     * a path argument.
     */
    private static final String SHOP = "https://shop.api.example/epay/cart/";

    /** Orders the account's cart as the checkout screen does, paying by ATM (5) or card (2). */
    private static int order(int payMethod) throws Exception {
        // The steps must run in this order: the pay method is set first, checkOut then turns the
        // cart into an order, and payment needs the poID that checkOut returned.
        post(SHOP + "setPayMethod/" + payMethod, new JSONObject());
        // post returns the parsed reply, and the new order's number sits under value.poID.
        int poID = post(SHOP + "checkOut", new JSONObject().put("name", "林小美").put("addr", "100-臺北市中正區忠孝路")
                .put("phone", "0912345678")).getJSONObject("value").getInt("poID");
        post(SHOP + "payment/" + poID, new JSONObject().put("isOfficial", 1));
        return poID;
    }

    /**
     * If the view has no child with that ID, getText is called on null and throws
     * NullPointerException; a child that is not a TextView fails the cast.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The order ID travels in the ORDER_ID extra, the same key the list row puts on the intent it
     * starts, as the first test checks.
     */
    private static OrderDetailActivity detail(int poID) {
        Intent intent = new Intent(app(), OrderDetailActivity.class).putExtra("ORDER_ID", poID);
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Clicking the home menu item must finish the activity, or the assertion fails the test.
     */
    private static void home(Activity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orderListShowsEachOrderAndOpensItsDetail() throws Exception {
        MainActivity main = startApp("amy@example.com", "amy-secret");
        int poID = order(5);

        // Under Robolectric the menu click only records the intent it would start, so the test
        // builds OrderActivity itself from that intent.
        shadowOf(main).clickMenuItem(R.id.action_order);
        Intent intent = shadowOf(main).getNextStartedActivity();
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        settle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.order_list);
        // Expects exactly two rows: the order just placed at the top and the existing order 1001
        // under it.
        assertEquals(2, list.getChildCount());
        View fresh = list.getChildAt(0);
        View seeded = list.getChildAt(1);
        assertEquals("428", text(fresh, R.id.price));
        assertEquals("ATM匯款", text(fresh, R.id.pay_method));
        assertEquals("未付款", text(fresh, R.id.is_paid));
        assertEquals("未出貨", text(fresh, R.id.is_got));
        assertEquals("PO20261001", text(seeded, R.id.po_no));
        assertEquals("375", text(seeded, R.id.price));
        // Only the date prefix is compared, so the seeded order's exact day and time are not
        // pinned.
        assertTrue(text(seeded, R.id.create_time).startsWith("2026/11/0"));
        assertEquals("已付款", text(seeded, R.id.is_paid));
        assertEquals("已出貨", text(seeded, R.id.is_got));
        // getCreatedFromResId names the drawable each background came from: record_got on the
        // shipped row and record_unget on the unshipped one.
        assertEquals(R.drawable.record_got, shadowOf(seeded.findViewById(R.id.is_got).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.record_unget, shadowOf(fresh.findViewById(R.id.is_got).getBackground()).getCreatedFromResId());

        // Tapping the row's order_view must start OrderDetailActivity with the new order's poID as
        // ORDER_ID.
        fresh.findViewById(R.id.order_view).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(poID, open.getIntExtra("ORDER_ID", 0));
        home(activity);
    }

    @Test
    public void orderDetailShowsOrderReceiverBooksAndFees() throws Exception {
        login("amy@example.com", "amy-secret");
        // Order 1001 belongs to this account, so its detail can be read.
        OrderDetailActivity seeded = detail(1001);
        View root = seeded.getWindow().getDecorView();
        assertEquals("PO20261001", text(root, R.id.po_no));
        assertEquals("375", text(root, R.id.total));
        assertEquals("林小美", text(root, R.id.receiver));
        assertEquals("0912345678", text(root, R.id.receiver_phone));
        assertEquals("已付款", text(root, R.id.is_paid));
        ViewGroup books = (ViewGroup) seeded.findViewById(R.id.book_list);
        assertEquals(1, books.getChildCount());
        assertEquals("百年孤寂", text(books.getChildAt(0), R.id.book_title));
        assertEquals("315", text(books.getChildAt(0), R.id.price));
        assertEquals("1", text(books.getChildAt(0), R.id.qty));
        // The books price of 315 plus the 60 shipping fee gives the 375 total asserted above.
        assertEquals("60", text(root, R.id.shipping_fee));
        assertEquals("315", text(root, R.id.books_price));
        home(seeded);

        // A new ATM order: the payment call inside order() leaves it with a non-empty remittance
        // number, and the detail lists two book rows while the order is still unpaid.
        OrderDetailActivity atm = detail(order(5));
        assertNotEquals("", text(atm.getWindow().getDecorView(), R.id.remittance_no));
        assertEquals(2, ((ViewGroup) atm.findViewById(R.id.book_list)).getChildCount());
        assertEquals("未付款", text(atm.getWindow().getDecorView(), R.id.is_paid));

        login("ben@example.com", "ben-secret");
        // After signing in as the second account, a card order hides the rows holding the
        // remittance number and the remittance account, checked through the parent of each field.
        OrderDetailActivity card = detail(order(2));
        assertEquals("信用卡付款", text(card.getWindow().getDecorView(), R.id.pay_method));
        assertEquals(View.GONE, ((View) card.findViewById(R.id.remittance_no).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) card.findViewById(R.id.remittance).getParent()).getVisibility());

        // not ben's order: the server refuses it and the screen stays unfilled
        assertEquals("", text(detail(1001).getWindow().getDecorView(), R.id.po_no));
    }
}
