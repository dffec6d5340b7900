/*
 * Shows the shopping cart. When its view is created it fetches the cart from the server into a
 * list shared with ShoppingCartAdapter. updatePrice keeps a freight row in step with the product
 * subtotal and writes the item count and total. Checkout passes a freeShipping flag to
 * CheckoutActivity. The host must be MainActivity and the fragment must carry the section_number
 * argument set by newInstance.
 */
package co.bramelio.cart;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.bramelio.Consts;
import co.bramelio.MainActivity;
import co.bramelio.R;
import co.bramelio.cart.order.OrderActivity;
import co.bramelio.util.Request;
import co.bramelio.util.ResponseListener;

import com.evtevan.csdk.util.Assist;
import com.evtevan.csdk.util.ReqUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingCartFragment extends Fragment {
	private final static String LOG_TAG = ShoppingCartFragment.class.getSimpleName();
	/**
	 * A product subtotal at or above this removes the freight row and marks checkout as free
	 * shipping.
	 */
	private final static int FREE_SHIPPING_THRESHOLD = 600;

	private ShoppingCartAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private Button checkout;
	private TextView descriptionTextView;
	/**
	 * The same instance is handed to the adapter, which removes rows from it directly.
	 */
	private ArrayList<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();
	
	/**
	 * onAttach reads section_number from the arguments, so instances need to come from this
	 * factory.
	 */
	public static ShoppingCartFragment newInstance(int sectionNumber) {
		ShoppingCartFragment fragment = new ShoppingCartFragment();
		Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public ShoppingCartFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_shopping_cart, container, false);

		descriptionTextView = (TextView) rootView.findViewById(R.id.description);
		
		// The response handler calls mAdapter.notifyDataSetChanged, and mAdapter is assigned
		// further down in this method.
		initialView();

		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.shopping_cart_list);

		mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    	mLayoutManager.offsetChildrenVertical(0);

		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new ShoppingCartAdapter(this, items);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.startLayoutAnimation();

		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		checkout = (Button) rootView.findViewById(R.id.checkout);
		checkout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(items.size() == 0) {
					Toast.makeText(getActivity(), "沒有商品", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getActivity(), CheckoutActivity.class);
					// Freight rows are skipped, so products of 250 x 2 and 120 x 1 total 620,
					// which is at least 600 and gives freeShipping true.
					int price = 0;
					for (ShoppingCartItem item : items) {
						// only products count towards free shipping
						if (item.getType() == 0) {
							price += item.getPrice() * item.getQty();
						}
					}
					if(price >= FREE_SHIPPING_THRESHOLD) {
						intent.putExtra("freeShipping", true);
					} else {
						intent.putExtra("freeShipping", false);
					}
					startActivityForResult(intent, Consts.CHECKOUT_REQUEST_CODE);
				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.order, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_order:
				Intent intent = new Intent();
				intent.setClass(getActivity(), OrderActivity.class);
				startActivity(intent);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(getArguments().getInt("section_number"));
	}

	void initialView() {
		// Appends every product and freight entry in server order, then recomputes the total and
		// refreshes the whole list.
		Request.send(
				"https://shop-api.example/epay/cart/view",
				ReqUtil.getToken(),
				new ResponseListener() {
					public void onSuccess(JSONObject json) {
						try {
							if(Assist.getErrCode(json) == 0) {
								JSONArray list = Assist.getList(json);

								for (int i = 0; i < list.length(); i++) {
									JSONObject obj = (JSONObject) list.get(i);
									int type = obj.getInt("type");

									// a cart holding only a non-product entry is treated as empty
									if(type != 0 && list.length() == 1) break;

									switch (type) {
										case 1: // freight
											items.add(new ShoppingCartItem(obj));
											break;
										case 0: // product
											items.add(new ShoppingCartItem(obj));
											break;
									}
								}
								updatePrice();
								mAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
		);
	}

	/**
	 * Sums price times quantity and the unit count over products and adds up the freight prices;
	 * tmpIdx ends as the index of the last non-product row, or -1 if there is none.
	 */
	public void updatePrice() {
		int productsPrice = 0;
		int shipPrice = 0;
		int bookNum = 0;
		int tmpIdx = -1;
		for (int i=0 ; i<items.size(); i++) {
			ShoppingCartItem item = items.get(i);
			if (item.getType() == 0) {
				productsPrice += item.getPrice() * item.getQty();
				bookNum += item.getQty();
			} else {
				tmpIdx = i;
				shipPrice += item.getPrice();
			}
		}
		int totalPrice = productsPrice;
		// For example, products of 650 with freight at index 2 remove that row, giving a total of
		// 650. Products of 400 with no freight row add a 60 row at the end, giving 460. Products
		// of 400 with a server freight row of 80 give 480.
		if(productsPrice >= FREE_SHIPPING_THRESHOLD) {
			if(tmpIdx >= 0) {
				items.remove(tmpIdx);
				mAdapter.notifyItemRemoved(tmpIdx);
			}
		} else if(productsPrice > 0) {
			if(tmpIdx < 0) {
				items.add(new ShoppingCartItem("運費", 60, 1));
				mAdapter.notifyItemInserted(items.size()-1);
				shipPrice += 60;
			}
			totalPrice += shipPrice;
		} else if(items.size() == 1) {
			items.clear();
			mAdapter.notifyItemRemoved(0);
		}
		// Shows the unit count and the total including any freight.
		descriptionTextView.setText(bookNum + "本書共" + totalPrice + "元");
	}
}
