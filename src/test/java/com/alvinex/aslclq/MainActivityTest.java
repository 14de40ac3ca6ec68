package com.alvinex.aslclq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brsdk.android.bean.BRSdkPay;
import com.brsdk.android.bean.BRSdkRole;
import com.brsdk.android.bean.BRSdkState;
import com.brsdk.android.core.BRSdkApi;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.unity.UnityCallbacks;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream stdout = System.out;
    MainActivity activity;

    @Before
    public void setUp() {
        System.setOut(new PrintStream(out, true));
        UnityPlayer.messages.clear();
        BRSdkApi.getInstance().lastPay = null;
        BRSdkApi.getInstance().lastRole = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityCallbacks.callbackReady = true;
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        UnityCallbacks.callbackReady = false;
    }

    @Test
    public void onCreateRunsTheProtocolThenInitsTheSdk() {
        String printed = out.toString();
        assertTrue(printed, printed.indexOf("BRSdkApi: protocol") < printed.indexOf("BRSdkApi: init"));
        assertTrue(printed.contains("BRSdkApi: init"));
        assertEquals(101, activity.getApkPlatformID());
        assertEquals(0, activity.getApkChannelID());
    }

    @Test
    public void loginSendsTheTokenToUnityAndCanBeCalledAgainAfterCancelOrFailure() throws Exception {
        BRSdkApi.getInstance().nextLoginCode = BRSdkState.Code.cancel;
        activity.login();
        assertTrue(UnityPlayer.messages.isEmpty());
        BRSdkApi.getInstance().nextLoginCode = BRSdkState.Code.fail;
        activity.login();
        assertTrue(UnityPlayer.messages.isEmpty());
        activity.login();
        assertEquals(1, UnityPlayer.messages.size());
        String message = UnityPlayer.messages.get(0);
        assertTrue(message, message.startsWith("(Android_Callback) OnAndroidLoginSuccess "));
        JSONObject json = new JSONObject(message.substring(message.indexOf('{')));
        assertTrue(json.getString("userid").startsWith("guest"));
        assertTrue(json.getString("token").length() > 0);
        assertTrue(AppConfig.canLogin);
    }

    @Test
    public void logoutExitsAndAccountChangesTellUnity() {
        activity.logout();
        assertTrue(out.toString().contains("BRSdkApi: exit"));
        assertTrue(UnityPlayer.messages.isEmpty());
        activity.changeAccount();
        activity.logoutAccount();
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals("(Android_Callback) OnLogoutAccount ", UnityPlayer.messages.get(1));
    }

    @Test
    public void payHandsTheSdkOneOrderInCents() {
        activity.pay("{\"productId\":\"gem60\",\"productName\":\"60钻石\",\"productDesc\":\"钻石\",\"price\":\"6\","
                + "\"roleId\":\"r1\",\"roleName\":\"阿斯兰\",\"serverId\":\"7\",\"serverName\":\"七区\"}");
        BRSdkPay pay = BRSdkApi.getInstance().lastPay;
        assertEquals(600, pay.productPrice);
        assertEquals("1", pay.productCount);
        assertEquals("gem60", pay.productId);
        assertEquals("gem60", pay.extInfo);
        assertEquals("60钻石", pay.productName);
        assertEquals("钻石", pay.currencyName);
        assertEquals("1", pay.exchangeRate);
        assertEquals("r1", pay.roleId);
        assertEquals("七区", pay.serverName);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void roleEventsUploadTheRoleInSecondsAndOtherEventsNothing() {
        activity.submitExtendData("{\"eventType\":9,\"roleId\":\"r1\"}");
        assertNull(BRSdkApi.getInstance().lastRole);
        activity.submitExtendData("{\"eventType\":2,\"roleId\":\"r1\",\"roleName\":\"阿斯兰\",\"roleLevel\":\"12\","
                + "\"serverId\":7,\"balance\":300,\"vipLevel\":2,\"rolePower\":999,\"createTime\":1765843200123}");
        BRSdkRole role = BRSdkApi.getInstance().lastRole;
        assertEquals(BRSdkRole.Event.create, role.roleEvent);
        assertEquals("1765843200", role.createTime);
        assertEquals("7", role.serverId);
        assertEquals("300", role.balance);
        assertEquals("999", role.rolePower);
        assertEquals("12", role.roleLevel);
    }
}
