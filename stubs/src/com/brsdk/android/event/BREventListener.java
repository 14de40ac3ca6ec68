// Stand-in for the login/pay SDK's BREventListener (sign-in and billing are not rebuilt here): the SDK's result callbacks.
package com.brsdk.android.event;

import com.brsdk.android.bean.BRSdkPay;
import com.brsdk.android.bean.BRSdkRole;
import com.brsdk.android.bean.BRSdkState;
import com.brsdk.android.bean.BRSdkUser;

public interface BREventListener {
    void onInitFinished(BRSdkState state);

    void onLoginFinished(BRSdkState state, BRSdkUser user);

    void onExitFinished(BRSdkState state);

    void onProtocolEnd(BRSdkState state);

    void onLogoutFinished(BRSdkState state);

    void onPayFinished(BRSdkState state, BRSdkPay pay);

    void onUpRoleFinished(BRSdkState state, BRSdkRole role);
}
