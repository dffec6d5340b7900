/*
 * Shows the full detail of one order. onCreate takes the order ID from the ORDER_ID extra and
 * posts a request for that order; the reply callback does all the rendering. Header fields and
 * status buttons come from an Order built from the reply's value. The reply's item list is split
 * into shipping charges and book rows. The book price is not summed from the rows but derived as
 * the order total minus the shipping charges.
 */
package co.bramelio.cart.order;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.bramelio.BukrUtlis;
import co.bramelio.Config;
import co.bramelio.Consts;
import co.bramelio.R;
import co.bramelio.util.Request;
import co.bramelio.util.ResponseListener;

import com.evtevan.csdk.util.Assist;
import com.evtevan.csdk.util.ReqUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity {

    private int orderId;
    private LinearLayout bookListGroup;
    /**
     * The loader singleton that draws the cover thumbnail in each book row.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Falls back to 0 when the extra is absent, and 0 is then put into the request path as is.
        orderId = getIntent().getIntExtra("ORDER_ID", 0);

        bookListGroup = (LinearLayout) findViewById(R.id.book_list);

        Log.d("orderId", Integer.toString(orderId));

        // pay info
        String url = "https://bookstore.example/epay/order/view/" + orderId;

        // The request body is a single field fixed at 1.
        JSONObject postData = new JSONObject();
        try {
            postData.put("remitInfo", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends the shared token from ReqUtil along with the JSON body; rendering happens only
        // inside onSuccess.
        Request.send(url, ReqUtil.getToken(), postData,
                new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Only a zero error code renders anything; otherwise the layout stays as
                        // inflated.
                        if (Assist.getErrCode(json) == 0) {
                            JSONObject obj = Assist.getValue(json);

                            Order order = new Order(obj);

                            ((TextView) findViewById(R.id.po_no)).setText(order.getPoNo());

                            ((TextView) findViewById(R.id.total)).setText(order.getPrice().toString());


                            ((TextView) findViewById(R.id.create_time)).setText(order.getCreateTime());

                            // For credit card orders the parents of the two remittance views are
                            // hidden, which removes each whole row. Any other pmID, including -1
                            // when absent, fills them instead.
                            if (order.getPmID() == Consts.PAY_METHOD_CREDITCARD) {
                                // credit card order
                                ((View) findViewById(R.id.remittance_no).getParent()).setVisibility(View.GONE);
                                ((View) findViewById(R.id.remittance).getParent()).setVisibility(View.GONE);
                            } else {
                                // 5 : ATM order
                                ((TextView) findViewById(R.id.remittance_no)).setText(order.getRemittanceNo());
                                ((TextView) findViewById(R.id.remittance)).setText(order.getRemittance());
                            }
                            ((TextView) findViewById(R.id.pay_method)).setText(order.getPayMethod());

                            ((TextView) findViewById(R.id.receiver)).setText(order.getReceiver());
                            ((TextView) findViewById(R.id.receiver_address)).setText(order.getReceiverAddr());
                            ((TextView) findViewById(R.id.receiver_phone)).setText(order.getReceiverPhone());

                            Button isPaid = (Button) findViewById(R.id.is_paid);
                            Button isGot = (Button) findViewById(R.id.is_got);

                            // Same status labels and drawables as OrderAdapter's list cards, so
                            // the two screens match; change both together.
                            if (order.isPaid()) {
                                isPaid.setText("已付款");
                                isPaid.setTextColor(0xffaaaaaa);
                                isPaid.setBackgroundResource(R.drawable.record_got);
                            } else {
                                isPaid.setText("未付款");
                                isPaid.setTextColor(0xffffffff);
                                isPaid.setBackgroundResource(R.drawable.record_paid);
                            }

                            if (order.isGot()) {
                                isGot.setText("已出貨");
                                isGot.setTextColor(0xffaaaaaa);
                                isGot.setBackgroundResource(R.drawable.record_got);
                            } else {
                                isGot.setText("未出貨");
                                isGot.setTextColor(0xffffffff);
                                isGot.setBackgroundResource(R.drawable.record_unget);
                            }

                            // get list
                            JSONArray list = Assist.getList(json);

                            // Boxed accumulators for the breakdown, so toString can print them
                            // below.
                            Integer shippingFee = 0;
                            Integer booksPrice = 0;

                            for (int i = 0; i < list.length(); ++i) {
                                JSONObject item = list.optJSONObject(i);

                                // Null or non-object entries are skipped silently.
                                if (item != null) {
                                    // Lines of type 1 or 2 count as shipping: their sale amount
                                    // plus tax is added to shippingFee and no row is drawn for
                                    // them.
                                    if (item.optInt("type") == 1 || item.optInt("type") == 2) {
                                        shippingFee += item.optInt("sales") + item.optInt("saleTax");
                                        continue;
                                    }

                                    LayoutInflater inflater = LayoutInflater.from(OrderDetailActivity.this);

                                    // Inflated with no parent, so the root's layout_* attributes
                                    // from the XML are dropped and addView applies the parent's
                                    // default params.
                                    ViewGroup group = (ViewGroup) inflater.inflate(R.layout.order_detail_item_view, null);

                                    // Line price is sales plus tax, shown as is and not multiplied
                                    // by qty.
                                    Integer price = item.optInt("sales") + item.optInt("saleTax");

                                    ((TextView) group.findViewById(R.id.book_title)).setText(
                                            item.optString("title")
                                    );
                                    ((TextView) group.findViewById(R.id.price)).setText(
                                            price.toString()
                                    );
                                    ((TextView) group.findViewById(R.id.qty)).setText(
                                            item.optString("qty")
                                    );

                                    ImageView imageView = (ImageView)group.findViewById(R.id.book_case);

                                    // Builds the cover URL from the item's icon value, capped at
                                    // the small book-case width.
                                    String bookCaseUrl = BukrUtlis.getBookIconUrl(item.optString("icon"), Consts.BOOK_CASE_SMALL_MAX_WIDTH);
                                    imageLoader.displayImage(bookCaseUrl, imageView, Config.OPTIONS, null);

                                    bookListGroup.addView(group);
                                }
                            }

                            // The book subtotal is the remainder, e.g. a total of 560 with a 60
                            // shipping line gives 500; a missing total counts as 0 and can make
                            // this negative.
                            booksPrice = order.getPrice() - shippingFee;

                            ((TextView) findViewById(R.id.shipping_fee)).setText(shippingFee.toString());
                            ((TextView) findViewById(R.id.books_price)).setText(booksPrice.toString());
                        }
                    }
                });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Up just finishes this activity, and the event still falls through to super.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
