/*
 * Connects the game to the BR SDK. Game-side calls such as login, pay and submitExtendData become
 * SDK requests, and the SDK's results come back through one listener registered in initOnCreate.
 * Only login and logout results reach the game through sendCallback; the other handlers read the
 * code but do nothing with it. Start-up is a chain: initOnCreate registers the listener and asks
 * for the protocol, and a successful protocol result calls onInit. AppConfig.canLogin is shared
 * state that blocks a new login until the previous one reports back.
 */
package com.alvinex.aslclq;

import android.content.Intent;

import com.brsdk.android.bean.BRSdkPay;
import com.brsdk.android.bean.BRSdkRole;
import com.brsdk.android.bean.BRSdkRole.Event;
import com.brsdk.android.bean.BRSdkRole.Gender;
import com.brsdk.android.bean.BRSdkState;
import com.brsdk.android.bean.BRSdkState.Code;
import com.brsdk.android.bean.BRSdkUser;
import com.brsdk.android.core.BRSdkApi;
import com.brsdk.android.event.BREventListener;

import my.alvinex.common.MainActivityBase;
import my.alvinex.common.data.PayOrderData;
import my.alvinex.common.data.RoleEventData;
import my.alvinex.common.config.AppConfig;
import my.alvinex.common.unity.UnityCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MainActivityBase {

    /**
     * The listener is registered before onProtocol is called below, so onProtocolEnd, which starts
     * SDK init, already has its handler.
     */
    @Override
    public void initOnCreate() {
        //初始化 SDK 的监听
        BRSdkApi.getInstance().setEventListener( new BREventListener(){

            @Override
            public void onInitFinished(BRSdkState state) {
                // Both branches are empty, so a failed or successful init changes nothing here.
                Code code = state.getCode();
                switch(code){
                    case success:
                        break;
                    default:
                        break;
                }
            }

            /** 
             * 登录结果回调
             * 
             */ 
            @Override
            public void onLoginFinished(BRSdkState state, BRSdkUser user) { 
                // Every outcome sets canLogin back to true, which opens login() again. Only
                // success also sends the game a JSON object with "token" and "userid". A
                // JSONException while filling it is logged, and the partly filled object is still
                // sent.
                Code code =  state.getCode();
                switch (code){
                    case success:
                        try {
                            JSONObject sdkData = new JSONObject();
                            try {
                                sdkData.put("token", user.getToken());
                                sdkData.put("userid",user.getUid());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendCallback(UnityCallbacks.loginSuccessMethod,sdkData.toString());
                            AppConfig.canLogin = true;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case cancel:
                        AppConfig.canLogin = true;
                        break;
                    default:
                        AppConfig.canLogin = true;
                        break;
                }
            } 

            /** 
             * 退出游戏时回调本方法
             * 
             */ 
            @Override
            public void onExitFinished(BRSdkState state) {
                // Exit results are ignored in every branch. logout() starts this exit flow, but
                // the game gets nothing back from it.
                Code code = state.getCode();
                switch(code){
                    case cancel:
                        break;
                    case success:
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onProtocolEnd(BRSdkState state) {
                // Second step of start-up: only a successful protocol result leads to onInit; any
                // other code stops here.
                Code code = state.getCode();
                if(code==Code.success){
                    BRSdkApi.getInstance().onInit();
                }
            }

            /**
             * 登出成功后通知游戏
             */
            @Override
            public void onLogoutFinished(BRSdkState state) {
                // Only a successful logout tells the game, with a null payload. changeAccount and
                // logoutAccount both end up here.
                Code code = state.getCode();
                if(code==Code.success){
                    sendCallback(UnityCallbacks.logoutMethod, null);
                }
            }

            @Override
            public void onPayFinished(BRSdkState state, BRSdkPay pay) {
                // Payment results are not passed on; every code falls into an empty branch.
                Code code = state.getCode();
                switch (code){

                    case cancel:
                        break;
                    case success:
                        break;
                    default:
                        break;
                }
            }


            /**
             * 上传角色后回调
             */
            @Override
            public void onUpRoleFinished(BRSdkState state, BRSdkRole role) {
                // Role upload results are ignored in the same way.
                Code code = state.getCode();
                switch (code){
                    case success:
                        break;

                    default:
                        break;
                }
            }


        });
        //渠道声明
        BRSdkApi.getInstance().onProtocol();
    }

    @Override
    public void login() {
        // The flag is cleared before the SDK call and set back only in onLoginFinished, so
        // repeated calls do nothing until a result arrives.
        if (AppConfig.canLogin) {
            AppConfig.canLogin = false;
            BRSdkApi.getInstance().onLogin();
        }
    }

    /**
     * This overload takes a callback but does nothing; logins go through the no-argument version.
     */
    @Override
    public void login(String callback) { }

    @Override
    public void logout() {
       // This calls the SDK's onExit rather than onLogout; its result goes to onExitFinished,
       // which ignores it.
       BRSdkApi.getInstance().onExit();
    }

    @Override
    public void changeAccount() {
        //登出当前账号
        BRSdkApi.getInstance().onLogout();
    }

    @Override
    public void logoutAccount() {
        BRSdkApi.getInstance().onLogout();
    }

    @Override
    public void pay(String paystr) {
        // Builds a one-item order from the game's payment string. productId is sent both as the
        // product and as the pass-through ext info. The price must be a whole-number string and is
        // multiplied by 100, so "6" becomes 600.
        PayOrderData order = PayOrderData.parse(paystr);
        BRSdkPay pay = new BRSdkPay()
        .setExtInfo(order.productId)        //透传参数
        .setProductId(order.productId)      //产品id
        .setProductName(order.productName)  //产品名称
        .setProductDesc(order.productDesc)  //产品描述
        .setProductCount("1")               //购买的数量
        .setProductPrice(Integer.parseInt(order.price)*100) //游戏内价格
        .setCurrencyName("钻石")             //游戏内货币
        .setExchangeRate("1")               //1[Money] = n[Currency]
        .setRoleId(order.roleId)            //角色id
        .setRoleName(order.roleName)        //角色名称
        .setServerId(order.serverId)        //区服id
        .setServerName(order.serverName);   //区服名称
        
        BRSdkApi.getInstance().onPay(pay);

    }

    @Override
    public void submitExtendData(String datastr) {
        // Only event types 3, 2, 4 and 7 are reported, as online, create, levelUp and offline. Any
        // other type returns before anything is sent to the SDK.
        RoleEventData eventdata = RoleEventData.parse(datastr);
        Event sdkEventType = Event.unknown ;
        //事件类型：3 进入游戏，2 创建角色，4 升级，7 下线
        if(eventdata.eventType == 3) {
            sdkEventType = Event.online;
        } else if(eventdata.eventType == 2){
            sdkEventType = Event.create;
        }else if(eventdata.eventType == 4){
            sdkEventType = Event.levelUp;
        }else if(eventdata.eventType == 7){
            sdkEventType = Event.offline;
        }
        else{
        return;
        }
        // Numeric fields are sent as strings. createTime is divided by 1000 with integer division,
        // so 12345 becomes "12". Gender and reincarnation are fixed values.
        BRSdkRole role = new BRSdkRole()
        .setRoleId(eventdata.roleId)        //角色ID
        .setRoleName(eventdata.roleName)    //角色名称
        .setRoleLevel(eventdata.roleLevel)  //角色等级
        .setServerId(Integer.toString(eventdata.serverId))    //区服ID
        .setServerName(eventdata.serverName)//区服名称
        .setBalance(Integer.toString(eventdata.balance))      //游戏内货币数量
        .setCreateTime(Long.toString(eventdata.createTime/1000))    //游戏内角色创建时间，单位是秒
        .setPartyId(eventdata.partyId)      //帮派id
        .setPartyName(eventdata.partyName)  //帮派名称
        .setVipLevel(Integer.toString(eventdata.vipLevel))
        .setRolePower(Integer.toString(eventdata.rolePower))   //角色战斗力
        .setRoleEvent(sdkEventType)         //当前操作事件类型
        .setReincarnation("无")              //是否转生，该属性暂时不需要支持
        .setProfession(eventdata.profession)//职业
        .setGender(Gender.unknown);         //角色性别，该属性暂时不需要支持
        BRSdkApi.getInstance().onUpRole(role);
    }




    /**
     * Both of these overrides run the base class handling first, then pass the same arguments to
     * the SDK.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BRSdkApi.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BRSdkApi.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Both ids come from AppConfig as set in HTApplication.attachBaseContext: the platform id read
     * from the raw resource, and a channel id of 0.
     */
    @Override
    public int getApkPlatformID() {
        return AppConfig.platformId;
    }
    @Override
    public int getApkChannelID() {
        return AppConfig.channelId;
    }

}
