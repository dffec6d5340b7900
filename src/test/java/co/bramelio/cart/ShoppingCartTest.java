/*
 * Checks the cart screen that MainActivity opens, using seeded accounts whose server carts give
 * known starts: two books under 600, three books at 756, and a lone freight line. It covers the
 * rows, quantity changes, deletes and the checkout button. The rule the tests pin down is that a
 * freight row of 60 is added while the books total under 600 and is dropped from 600 up. The
 * summary counts books and gives the total including freight. The public helpers are also used by
 * CheckoutTest and AppStart.
 */
package co.bramelio.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.bramelio.AppTestBase;
import co.bramelio.MainActivity;
import co.bramelio.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShoppingCartTest extends AppTestBase {

    /**
     * Only the children the RecyclerView has laid out, in screen order; rows scrolled off screen
     * would be missing.
     */
    public static List<View> rows(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.shopping_cart_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Fails with ClassCastException when the view is not a TextView, and with NullPointerException
     * when id is absent.
     */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether the row shows the stand-in's cover (solid #3f51b5) rather than book_case_big (#8d6e63). */
    public static boolean showsCover(View row) {
        // Reads pixel (0,0): a loaded cover is a BitmapDrawable of that colour, while the
        // placeholder's colour differs and an empty view is not a BitmapDrawable, so both give
        // false.
        Drawable image = ((ImageView) row.findViewById(R.id.book_case)).getDrawable();
        return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getPixel(0, 0) == 0xff3f51b5;
    }

    /** Opens a row's quantity dialog. */
    static AlertDialog openQuantity(View row) {
        // Clicking select_qty shows the dialog, which is then taken as the latest AlertDialog.
        row.findViewById(R.id.select_qty).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String description(MainActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.description);
    }

    @Test
    public void cartListsTheLinesWithFreightUnder600() throws Exception {
        MainActivity activity = startApp("amy@example.com", "amy-secret");
        List<View> rows = rows(activity);

        // Two books plus freight: 210 + 158 = 368 is under 600, so 60 is added, giving 428.
        assertEquals(3, rows.size());
        assertEquals("小王子", text(rows.get(0), R.id.book_title));
        assertEquals("210", text(rows.get(0), R.id.price));
        assertEquals("1", text(rows.get(0), R.id.count));
        assertEquals("158", text(rows.get(1), R.id.price));
        View freight = rows.get(2);
        assertEquals("運費", text(freight, R.id.book_title));
        assertEquals("60", text(freight, R.id.price));
        // The freight row hides its quantity and delete controls.
        assertEquals(View.GONE, freight.findViewById(R.id.select_qty).getVisibility());
        assertEquals(View.GONE, freight.findViewById(R.id.delete).getVisibility());
        assertEquals("2本書共428元", description(activity));
        // Covers come through the image loader, not an AsyncTask, so waitUntil is used instead of
        // settle; freight has no icon and keeps the placeholder.
        waitUntil("the covers", () -> showsCover(rows.get(0)) && showsCover(rows.get(1)));
        assertFalse(showsCover(freight));

        // a product bound to the holder that the freight line used gets its controls back
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.shopping_cart_list);
        ShoppingCartAdapter.ViewHolder holder = (ShoppingCartAdapter.ViewHolder) list.getChildViewHolder(freight);
        // Rebinding position 0, a book, to the freight row's holder checks that a book bind turns
        // back on what a freight bind set to GONE.
        list.getAdapter().onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.selectQty.getVisibility());
        assertEquals(View.VISIBLE, holder.delete.getVisibility());
    }

    @Test
    public void cartOf600OrMoreHasNoFreight() throws Exception {
        MainActivity activity = startApp("ben@example.com", "ben-secret");

        // Books of 756 reach 600, so there is no freight row and no freight in the total.
        assertEquals(2, rows(activity).size());
        assertEquals("3本書共756元", description(activity));
    }

    @Test
    public void quantityStopsAtStockAndOneAndAppliesOnOk() throws Exception {
        MainActivity activity = startApp("amy@example.com", "amy-secret");
        View row = rows(activity).get(0);

        AlertDialog dialog = openQuantity(row);
        TextView qty = (TextView) dialog.findViewById(R.id.qty);
        assertEquals("1", qty.getText().toString());
        // Sub at 1 stays at 1.
        dialog.findViewById(R.id.sub).performClick();
        assertEquals("1", qty.getText().toString());
        // Three adds from 1 stop at 3, and the third shows the no-more-stock toast.
        for (int i = 0; i < 3; i++) {
            dialog.findViewById(R.id.add).performClick();
        }
        // the inventory call gave 小王子 a stock of 3
        assertEquals("3", qty.getText().toString());
        assertEquals("沒有更多庫存", ShadowToast.getTextOfLatestToast());
        // OK sends the new count; settle waits for the reply before the row is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("3", text(row, R.id.count));
        // 3 x 210 + 158 reaches 600: the freight line goes
        assertEquals("4本書共788元", description(activity));
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void quantityCancelLeavesRowAndTotal() throws Exception {
        MainActivity activity = startApp("amy@example.com", "amy-secret");
        View row = rows(activity).get(0);

        AlertDialog dialog = openQuantity(row);
        dialog.findViewById(R.id.add).performClick();
        // Cancel drops the pending change, so the row, the total and the next dialog all still
        // show 1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();

        assertEquals("1", text(row, R.id.count));
        assertEquals("2本書共428元", description(activity));
        assertEquals("1", ((TextView) openQuantity(row).findViewById(R.id.qty)).getText().toString());
    }

    @Test
    public void deleteRemovesTheLineAndAddsFreightBelow600() throws Exception {
        MainActivity activity = startApp("ben@example.com", "ben-secret");

        // Deleting the first line leaves one book of 126, and freight makes 126 + 60 = 186.
        rows(activity).get(0).findViewById(R.id.delete).performClick();
        settle();

        // 126 is under 600: the freight line is added and counted
        assertEquals("1本書共186元", description(activity));
        List<View> rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("傲慢與偏見", text(rows.get(0), R.id.book_title));
        assertEquals("運費", text(rows.get(1), R.id.book_title));
        // the server's cart no longer holds it
        MainActivity again = startApp("ben@example.com", "ben-secret");
        // A second sign-in reloads the cart from the server and must give the same summary.
        assertEquals("1本書共186元", description(again));
    }

    @Test
    public void twoQuickDeletesRemoveBothLines() throws Exception {
        MainActivity activity = startApp("amy@example.com", "amy-secret");
        List<View> rows = rows(activity);

        // Both deletes are clicked before any reply arrives, so each must act on its own line and
        // not on a shifted position.
        rows.get(0).findViewById(R.id.delete).performClick();
        rows.get(1).findViewById(R.id.delete).performClick();
        settle();

        // With no books left, even the freight row goes, and the summary reads 0 books and 0.
        assertEquals(0, rows(activity).size());
        assertEquals("0本書共0元", description(activity));
    }

    @Test
    public void refusedDeleteToastsAndKeepsTheRow() throws Exception {
        MainActivity activity = startApp("amy@example.com", "amy-secret");
        // The test deletes P101 on the server first, so the app's delete of that line is refused.
        post("https://shop-api.example/epay/cart/deleteItem/P101", new JSONObject());
        View delete = rows(activity).get(0).findViewById(R.id.delete);

        delete.performClick();
        // The button is disabled while its request is in flight and enabled again once the refusal
        // arrives.
        assertFalse(delete.isClickable());
        settle();

        assertEquals("刪除失敗", ShadowToast.getTextOfLatestToast());
        assertTrue(delete.isClickable());
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void checkoutOfAnEmptyCartToasts() throws Exception {
        // the server sends this cart as a lone freight line
        MainActivity activity = startApp("cat@example.com", "cat-secret");

        // No settle: the toast appears without any request, and no activity is started.
        activity.findViewById(R.id.checkout).performClick();

        assertEquals("沒有商品", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkoutOpensCheckoutWithFreeShippingFrom600() throws Exception {
        MainActivity amy = startApp("amy@example.com", "amy-secret");
        amy.findViewById(R.id.checkout).performClick();
        Intent intent = shadowOf(amy).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), intent.getComponent().getClassName());
        // The default is true, so this passes only if false was put explicitly; 368 is under 600.
        assertFalse(intent.getBooleanExtra("freeShipping", true));

        MainActivity ben = startApp("ben@example.com", "ben-secret");
        ben.findViewById(R.id.checkout).performClick();
        // The default is false, so only an explicit true passes; 756 is at least 600.
        assertTrue(shadowOf(ben).getNextStartedActivity().getBooleanExtra("freeShipping", false));
    }
}
