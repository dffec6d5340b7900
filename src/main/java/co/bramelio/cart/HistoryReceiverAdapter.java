/*
 * Adapts a JSON array of past receivers to list rows showing the name, postal code and address. A
 * leading code followed by '-' is split off the stored address into its own field.
 */
package co.bramelio.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.bramelio.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared TextView fields are reassigned on each getView call and hold the most recently bound
 * row.
 */
public class HistoryReceiverAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private JSONArray ary;
    private TextView receiverTextView;
    private TextView zipTextView;
    private TextView addressTextView;
    public HistoryReceiverAdapter(Context context, JSONArray ary) {
        inflater = LayoutInflater.from(context);
        this.ary = ary;
    }

    @Override
    public int getCount() {
        return ary.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns null when the element at i is not a JSON object.
        JSONObject obj = null;
        try {
            obj = ary.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view passed in is ignored.
        view = inflater.inflate(R.layout.view_receiver, null);
        zipTextView       = (TextView) view.findViewById(R.id.receiver_zip);
        receiverTextView  = (TextView) view.findViewById(R.id.receiver);
        addressTextView   = (TextView) view.findViewById(R.id.receiver_address);
        try {
            JSONObject obj = ary.getJSONObject(i);

            receiverTextView.setText(obj.optString("receiver", ""));

            String addr = obj.optString("addr", "");
            int index = 0;
            // An address starting with a digit and holding a '-' is "zip-address"
            if(!addr.isEmpty() && Character.isDigit(addr.charAt(0)) && addr.indexOf('-') > 0) {
                // For example, "100-Main St" shows code "100" and address "Main St". "Main St"
                // leaves the code field at its layout default and shows the whole string.
                index = addr.indexOf('-');
                zipTextView.setText(addr.substring(0, index));
                index++;
            }
            addr = addr.substring(index);
            addressTextView.setText(addr);

        } catch(JSONException e) {
            e.printStackTrace();
        }

        return view;
    }
}
