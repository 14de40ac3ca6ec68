// Stand-in for the login/pay SDK's BRSdkApi (sign-in and billing are not rebuilt here): answers at once through the listener, signs in local guests, never pays.
package com.brsdk.android.core;

import android.content.Intent;

import com.brsdk.android.bean.BRSdkPay;
import com.brsdk.android.bean.BRSdkRole;
import com.brsdk.android.bean.BRSdkState;
import com.brsdk.android.bean.BRSdkState.Code;
import com.brsdk.android.bean.BRSdkUser;
import com.brsdk.android.event.BREventListener;

import java.util.UUID;

/**
 * One shared instance reports each result to the last listener set, before the call returns, and
 * drops it when none is set; lastPay and lastRole keep the latest request.
 */
public class BRSdkApi {
    private static final BRSdkApi instance = new BRSdkApi();

    private BREventListener listener;
    private int guestCount = 0;

    //不为 null 时，下一次登录以此结果（用户为 null）回调，然后清空
    public Code nextLoginCode;
    public BRSdkPay lastPay;
    public BRSdkRole lastRole;

    public static BRSdkApi getInstance() {
        return instance;
    }

    public void setEventListener(BREventListener listener) {
        this.listener = listener;
    }

    private static BRSdkState success() {
        return new BRSdkState(Code.success, "success");
    }

    public void onProtocol() {
        System.out.println("BRSdkApi: protocol");
        if (listener != null) listener.onProtocolEnd(success());
    }

    public void onInit() {
        System.out.println("BRSdkApi: init");
        if (listener != null) listener.onInitFinished(success());
    }

    public void onLogin() {
        Code code = nextLoginCode;
        if (code != null) {
            nextLoginCode = null;
            System.out.println("BRSdkApi: login " + code);
            if (listener != null) listener.onLoginFinished(new BRSdkState(code, code.name()), null);
            return;
        }
        // Logout keeps the counter, so logins give guest1, guest2 and so on.
        guestCount++;
        BRSdkUser user = new BRSdkUser("guest" + guestCount, UUID.randomUUID().toString());
        System.out.println("BRSdkApi: login uid=" + user.getUid());
        if (listener != null) listener.onLoginFinished(success(), user);
    }

    public void onLogout() {
        System.out.println("BRSdkApi: logout");
        if (listener != null) listener.onLogoutFinished(success());
    }

    public void onExit() {
        System.out.println("BRSdkApi: exit");
        if (listener != null) listener.onExitFinished(success());
    }

    public void onPay(BRSdkPay pay) {
        lastPay = pay;
        System.out.println("BRSdkApi: pay productId=" + pay.productId + " price=" + pay.productPrice + " (unpaid)");
        if (listener != null) listener.onPayFinished(new BRSdkState(Code.fail, "unpaid"), pay);
    }

    public void onUpRole(BRSdkRole role) {
        lastRole = role;
        System.out.println("BRSdkApi: role event=" + role.roleEvent + " roleId=" + role.roleId);
        if (listener != null) listener.onUpRoleFinished(success(), role);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
