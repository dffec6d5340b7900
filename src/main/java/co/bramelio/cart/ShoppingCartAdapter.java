/*
 * Binds the cart's items to RecyclerView rows and handles each row's quantity dialog and delete
 * button. The item list is the same ArrayList the fragment owns. After a quantity change or a
 * successful delete, the fragment's updatePrice recomputes the total and may add or remove the
 * freight row in that same list.
 */
package co.bramelio.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.bramelio.BukrUtlis;
import co.bramelio.Config;
import co.bramelio.Consts;
import co.bramelio.R;
import co.bramelio.util.Request;
import co.bramelio.util.ResponseListener;

import com.evtevan.csdk.util.Assist;
import com.evtevan.csdk.util.ReqUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Provide views to RecyclerView with data from the shopping cart items.
 */
public class ShoppingCartAdapter
        extends RecyclerView.Adapter<ShoppingCartAdapter.ViewHolder> {

    /**
     * Shared with ShoppingCartFragment, so every change made here or in updatePrice must be
     * followed by a matching notify call.
     */
    private ArrayList<ShoppingCartItem> items;
    private ShoppingCartFragment masterFragment;

    public ShoppingCartAdapter(ShoppingCartFragment fragment, ArrayList<ShoppingCartItem> myDataset) {
        items = myDataset;

        masterFragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.shopping_cart_item_view, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ShoppingCartItem target = items.get(position);
        // Only type 0 (product) and type 1 (freight) set the title and controls. Freight rows get
        // a fixed title and no quantity or delete buttons.
        switch (target.getType()) {
            case 0: // product
                holder.bookTitle.setText(target.getTitle());
                holder.selectQty.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                break;
            case 1: // freight
                holder.bookTitle.setText("運費");
                holder.selectQty.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
                break;
        }

        // The placeholder is set first so the row has an image while the icon is fetched.
        holder.bookImage.setImageResource(R.drawable.book_case_big);
        holder.price.setText(target.getPrice().toString());
        holder.count.setText(target.getQty().toString());

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(BukrUtlis.getBookIconUrl(target.getIcon(), Consts.BOOK_CASE_SMALL_MAX_WIDTH), holder.bookImage, Config.OPTIONS, null);

        // The dialog changes only qtyTemp. OK copies qtyTemp into qty and recomputes the total,
        // while cancel resets qtyTemp to qty, so the next dialog starts from the saved value.
        holder.selectQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = masterFragment.getActivity();
                LayoutInflater layoutInflater = activity.getLayoutInflater();
                View inputView = layoutInflater.inflate(R.layout.dialog_select_qty, null);
                final TextView tempQtyTextView = (TextView) inputView.findViewById(R.id.qty);
                tempQtyTextView.setText(target.getQty().toString());

                AlertDialog.Builder builder;
                AlertDialog alertDialog;

                builder = new AlertDialog.Builder(masterFragment.getActivity());
                builder.setCancelable(false);
                builder.setView(inputView);
                //positive
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Integer count = target.getQtyTemp();
                        target.setQty(count);
                        holder.count.setText(count.toString());
                        masterFragment.updatePrice();
                    }
                });
                //negative
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        target.setQtyTemp(target.getQty());
                    }
                });
                inputView.findViewById(R.id.sub).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Integer temp = target.getQtyTemp();
                        // Keeps qtyTemp at 1 or more; sub does nothing at 1.
                        if(temp > 1) {
                            target.setQtyTemp(temp - 1);
                            tempQtyTextView.setText(target.getQtyTemp().toString());
                        }
                    }
                });
                inputView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Integer temp = target.getQtyTemp();
                        // Keeps qtyTemp at or below inventory: with inventory 3 and temp 3, add
                        // only shows the out-of-stock toast.
                        if(temp < target.getInventory()) {
                            target.setQtyTemp(temp + 1);
                            tempQtyTextView.setText(target.getQtyTemp().toString());
                        } else {
                            Toast.makeText(masterFragment.getActivity(), "沒有更多庫存",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Disabled at once so repeated taps cannot send the request twice; it is
                // re-enabled only when the server reports an error.
                holder.delete.setClickable(false);
                Request.send(
                        "https://shop-api.example/epay/cart/deleteItem/" + target.getProductID(),
                        ReqUtil.getToken(),
                        new ResponseListener() {
                            public void onSuccess(JSONObject json) {
                                if(Assist.getErrCode(json) == 0) {
                                    // the row's place now, as other rows may have gone since the click
                                    int position = items.indexOf(target);
                                    items.remove(position);
                                    ShoppingCartAdapter.this.notifyItemRemoved(position);
                                    // updatePrice may also remove or add the freight row, for
                                    // example when the subtotal falls below the free-shipping
                                    // threshold.
                                    masterFragment.updatePrice();
                                } else{
                                    Toast.makeText(masterFragment.getActivity(), "刪除失敗",
                                            Toast.LENGTH_SHORT).show();
                                    holder.delete.setClickable(true);
                                }
                            }
                        }
                );
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView count;
        public TextView bookTitle;
        public ImageView bookImage;
        public TextView price;
        public View delete;
        public View selectQty;
        public View root;
        public ViewHolder(View v) {
            super(v);

            count = (TextView) v.findViewById(R.id.count);
            bookTitle = (TextView) v.findViewById(R.id.book_title);
            bookImage = (ImageView) v.findViewById(R.id.book_case);
            price = (TextView) v.findViewById(R.id.price);
            delete = v.findViewById(R.id.delete);
            selectQty = v.findViewById(R.id.select_qty);
            root = v.findViewById(R.id.card_view);
        }
    }

}
