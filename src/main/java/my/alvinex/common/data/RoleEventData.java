/*
 * Parses the game's role event JSON into ints, one long and strings. Numeric fields use optInt and
 * optLong, so a missing or non-numeric value gives 0 instead of an error. A numeric string is
 * coerced, so "12" becomes 12 and "12.9" becomes 12.
 */
package my.alvinex.common.data;

import org.json.JSONException;
import org.json.JSONObject;

import my.alvinex.common.util.Logger;

/**
 * 游戏传来的角色事件数据。
 */
public class RoleEventData {
    public int eventType;
    public int serverId;
    public int balance;
    public int vipLevel;
    public int rolePower;
    //角色创建时间，单位是毫秒
    public long createTime;
    public String roleId = "";
    public String roleName = "";
    public String roleLevel = "";
    public String serverName = "";
    public String partyId = "";
    public String partyName = "";
    public String profession = "";

    /**
     * On JSONException the object is returned with the fields read so far.
     */
    public static RoleEventData parse(String json) {
        RoleEventData data = new RoleEventData();
        try {
            // Malformed text throws here before any field is read, which leaves every int and long
            // at 0 and every string at "".
            JSONObject obj = new JSONObject(json);
            data.eventType = obj.optInt("eventType");
            data.serverId = obj.optInt("serverId");
            data.balance = obj.optInt("balance");
            data.vipLevel = obj.optInt("vipLevel");
            data.rolePower = obj.optInt("rolePower");
            // Read as a long because millisecond timestamps soon pass the int limit of
            // 2,147,483,647, which is only about 24.8 days after the epoch.
            data.createTime = obj.optLong("createTime");
            data.roleId = obj.optString("roleId", "");
            data.roleName = obj.optString("roleName", "");
            data.roleLevel = obj.optString("roleLevel", "");
            data.serverName = obj.optString("serverName", "");
            data.partyId = obj.optString("partyId", "");
            data.partyName = obj.optString("partyName", "");
            data.profession = obj.optString("profession", "");
        } catch (JSONException e) {
            Logger.error("RoleEventData parse error : " + json, e);
        }
        return data;
    }
}
