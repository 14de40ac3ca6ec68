/*
 * Turns the order JSON sent by the game into a flat object of strings. Every field starts as "",
 * and optString with a "" default covers missing keys, so a missing key never leaves a field
 * unset. Numeric JSON values arrive as their string form, for example a price of 6 becomes "6".
 */
package my.alvinex.common.data;

import org.json.JSONException;
import org.json.JSONObject;

import my.alvinex.common.util.Logger;

/**
 * 游戏传来的支付订单。
 */
public class PayOrderData {
    public String productId = "";
    public String productName = "";
    public String productDesc = "";
    public String price = "";
    public String roleId = "";
    public String roleName = "";
    public String serverId = "";
    public String serverName = "";

    /**
     * On JSONException the object is returned with the fields read so far; the rest stay "".
     */
    public static PayOrderData parse(String json) {
        PayOrderData data = new PayOrderData();
        try {
            // Malformed text, or JSON that is not an object, throws here before any field is read,
            // so the returned object keeps every default "".
            JSONObject obj = new JSONObject(json);
            data.productId = obj.optString("productId", "");
            data.productName = obj.optString("productName", "");
            data.productDesc = obj.optString("productDesc", "");
            data.price = obj.optString("price", "");
            data.roleId = obj.optString("roleId", "");
            data.roleName = obj.optString("roleName", "");
            data.serverId = obj.optString("serverId", "");
            data.serverName = obj.optString("serverName", "");
        } catch (JSONException e) {
            Logger.error("PayOrderData parse error : " + json, e);
        }
        return data;
    }
}
