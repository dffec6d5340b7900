/*
 * Shows the signed-in account's orders in a vertical RecyclerView. The adapter is handed the same
 * items list that the activity later fills. When the order-list reply arrives on the main thread,
 * its entries are appended and notifyDataSetChanged redraws the rows. A reply whose error code is
 * not 0 leaves the list empty. The action bar's up arrow closes the screen.
 */
package co.bramelio.cart.order;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import co.bramelio.R;
import co.bramelio.util.Request;
import co.bramelio.util.ResponseListener;

import com.evtevan.csdk.util.Assist;
import com.evtevan.csdk.util.ReqUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the account's orders; a row opens its detail.
 */
public class OrderActivity extends Activity {

    /**
     * Shared with mAdapter by reference and filled only by the reply handler below.
     */
    private ArrayList<Order> items = new ArrayList<Order>();
    private OrderAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.order_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new OrderAdapter(items);
        recyclerView.setAdapter(mAdapter);

        // Posts an empty body plus the SDK token. The listener runs on the main thread, so it can
        // touch items and the adapter there without locking.
        Request.send("https://bookstore.example/epay/order/list", ReqUtil.getToken(),
                new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (Assist.getErrCode(json) == 0) {
                            JSONArray list = Assist.getList(json);
                            for (int i = 0; i < list.length(); i++) {
                                // optJSONObject gives null for an entry that is not an object, and
                                // that null goes to the Order constructor as is.
                                items.add(new Order(list.optJSONObject(i)));
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen; the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
