/*
 * Feeds a list of orders into a RecyclerView, one order_view card per order. Each bind writes the
 * order number, total, creation time and pay method, and styles two status buttons from isPaid and
 * isGot. It also makes the card open OrderDetailActivity with the order's poID under the ORDER_ID
 * extra, the key that activity reads. The list is held by reference, so changes to it appear only
 * after the usual RecyclerView notify calls.
 */
package co.bramelio.cart.order;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.bramelio.R;

import java.util.ArrayList;

public class OrderAdapter
        extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {
    private static final String LOG_TAG = "OrderAdapter";
    private ArrayList<Order> items;

    public OrderAdapter(ArrayList<Order> myDataSet) {
        items = myDataSet;
    }

    @Override
    public OrderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_view, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // target is final so the click listener below can capture the order bound at this
        // position.
        final Order target = items.get(position);
        holder.poNo.setText(target.getPoNo());
        // getPrice comes from an int sum in Order, so it is never null here.
        holder.price.setText(target.getPrice().toString());
        holder.createTime.setText(target.getCreateTime());
        holder.payMethod.setText(target.getPayMethod());

        // Both branches set text, color and background because a recycled holder keeps whatever
        // styling its previous order left; the paid state reuses the record_got background.
        if (target.isPaid()) {
            holder.isPaid.setText("已付款");
            holder.isPaid.setTextColor(0xffaaaaaa);
            holder.isPaid.setBackgroundResource(R.drawable.record_got);
        } else {
            holder.isPaid.setText("未付款");
            holder.isPaid.setTextColor(0xffffffff);
            holder.isPaid.setBackgroundResource(R.drawable.record_paid);
        }

        if (target.isGot()) {
            holder.isGot.setText("已出貨");
            holder.isGot.setTextColor(0xffaaaaaa);
            holder.isGot.setBackgroundResource(R.drawable.record_got);
        } else {
            holder.isGot.setText("未出貨");
            holder.isGot.setTextColor(0xffffffff);
            holder.isGot.setBackgroundResource(R.drawable.record_unget);
        }

        // A fresh listener is attached on every bind, replacing the one from the holder's previous
        // order.
        holder.orderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();

                Intent intent = new Intent(context, OrderDetailActivity.class);
                intent.putExtra("ORDER_ID", target.getPoID());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    /**
     * Looks up each view once when the holder is created, so binding makes no findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView poNo;
        public TextView price;
        public TextView createTime;
        public TextView remittanceNo;
        public TextView remittance;
        public TextView payMethod;
        public Button isPaid;
        public Button isGot;
        public View orderView;

        public ViewHolder(View v) {
            super(v);
            poNo = (TextView) v.findViewById(R.id.po_no);
            price = (TextView) v.findViewById(R.id.price);
            createTime = (TextView) v.findViewById(R.id.create_time);
            remittanceNo = (TextView) v.findViewById(R.id.remittance_no);
            remittance = (TextView) v.findViewById(R.id.remittance);
            payMethod = (TextView) v.findViewById(R.id.pay_method);
            isPaid = (Button) v.findViewById(R.id.is_paid);
            isGot = (Button) v.findViewById(R.id.is_got);
            orderView = v.findViewById(R.id.order_view);
        }
    }
}
