/*
 * Models one cart line, built either from bare title, price and type values or from a server JSON
 * record. The JSON constructor copies the record's fields, adds sale amount and tax into one
 * price, and sends an inventory request for the book. That request's listener later overwrites the
 * inventory field. Quantity is kept twice, as qty and qtyTemp, which start equal and are changed
 * by separate setters.
 */
package co.bramelio.cart;

import com.evtevan.csdk.common.COIMCallListener;
import com.evtevan.csdk.util.Assist;
import com.evtevan.csdk.util.ReqUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

class ShoppingCartItem {

    private String title;
    private Integer price;
    private JSONObject src;
    private String productID;
    private String bookID;
    private String publisher;
    private String icon;
    private int qty;
    private int qtyTemp;
    /**
     * Starts at 1 and keeps that value unless an inventory reply with error code 0 arrives; a
     * failed request leaves it unchanged.
     */
    private int inventory = 1;
    private int type = 0;

    /**
     * Builds a line without a JSON source: IDs, publisher and icon stay null, qty is 0, and no
     * inventory request is sent.
     */
    ShoppingCartItem(String title, int price, int type) {
        this.title = title;
        this.price = price;
        this.type = type;
    }

    ShoppingCartItem(JSONObject obj) {
        src = obj;
        productID = obj.optString("pdID");
        bookID = obj.optString("bkID");
        // isNull is true for both a missing key and a JSON null, so either case gives null here,
        // whereas the optString calls above give empty strings.
        title = (obj.isNull("title")) ? null : obj.optString("title");
        publisher = (obj.isNull("publisher")) ? null : obj.optString("publisher");
        icon = (!obj.isNull("icon")) ? obj.optString("icon") : null;
        price = obj.optInt("sales") + obj.optInt("saleTax");
        qty = obj.optInt("qty");
        qtyTemp = qty;
        type = obj.optInt("type");

        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("bkID", bookID);

        // get inventory
        ReqUtil.send("coimZD/product/inventory/986",
                mapParam, new COIMCallListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (Assist.getErrCode(result) == 0) {
                    JSONObject obj = Assist.getValue(result);
                    // Negative stock is clamped, e.g. a reply qty of -3 stores 0.
                    inventory = (obj.optInt("qty") <= 0) ? 0 : obj.optInt("qty");
                }
            }

            @Override
            public void onFail(HttpResponse httpResponse, Exception e) {

            }
        });
    }

    public int getInventory() {
        return inventory;
    }

    public String getProductID() {
        return productID;
    }

    public String getTitle() {
        return title;
    }

    public String getPublisher() {
        return publisher;
    }

    public Integer getPrice() {
        return price;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getQty() {
        return qty;
    }

    public int getType() {
        return type;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public Integer getQtyTemp() {
        return qtyTemp;
    }

    public void setQtyTemp(int qtyTemp) {
        this.qtyTemp = qtyTemp;
    }

}
