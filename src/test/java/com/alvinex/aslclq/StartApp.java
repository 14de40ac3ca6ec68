/*
 * Drives the app end to end under Robolectric. It builds FirstActivity and then loops: it moves
 * the main looper and the wall clock forward, reads which UpdateLoadingView window is visible,
 * prints each change, and clicks Update or Later when the matching tip appears. The loop stops
 * once FirstActivity is finishing or five minutes have passed. The Intent that FirstActivity
 * started is then used to build MainActivity, whose login, pay, role-data, account-change and
 * logout calls run in that order. The number of lines UnityPlayer recorded is printed last.
 */
package com.alvinex.aslclq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import my.alvinex.common.layout.UpdateLoadingView;
import my.alvinex.common.unity.UnityCallbacks;

/**
 * The start example, run only by the README's start command: Android (Robolectric) starts the app from its
 * manifest against the update server on 127.0.0.1:8000 and runs it in real time; this class plays the user
 * (Update on the tip, Later on the restart tip) and prints what the screen shows, then plays Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        FirstActivity launcher = controller.get();
        UpdateLoadingView screen = UpdateLoadingView.getInstance();
        String shown = "";
        // Wall-clock deadline of 300000 ms (five minutes), so a screen that never finishes cannot
        // hang the run.
        long end = System.currentTimeMillis() + 300_000;
        while (!launcher.isFinishing() && System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 50 ms and also sleeps 50 ms of real time, so posted
            // delays and work off the main looper move forward together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            String now = describe(screen);
            // Everything from the first double space on is cut before comparing, so a change that
            // falls only after a double space (for example "a b  x" becoming "a b  y") prints
            // nothing.
            if (!now.replaceAll("  .*", "").equals(shown.replaceAll("  .*", ""))) {
                System.out.println("screen: " + now);
            }
            // Updated on every pass, printed or not, so the next comparison is always against the
            // latest screen.
            shown = now;
            if (now.startsWith("update tip")) {
                // Clicks again on every pass for as long as the tip stays visible.
                screen.updateButton.performClick();
            } else if (now.startsWith("restart tip")) {
                screen.restartLaterButton.performClick();
            }
            // Runs the tasks the click posted at the current clock time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Takes the Intent that FirstActivity started; it is read before the controller is
        // destroyed.
        Intent game = shadowOf(launcher).getNextStartedActivity();
        System.out.println("started: " + game);
        controller.destroy();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
        UnityCallbacks.callbackReady = true;
        main.login();
        main.pay("{\"productId\":\"gem60\",\"productName\":\"60钻石\",\"productDesc\":\"钻石\",\"price\":\"6\","
                + "\"roleId\":\"r1\",\"roleName\":\"阿斯兰\",\"serverId\":\"1\",\"serverName\":\"一区\"}");
        main.submitExtendData("{\"eventType\":3,\"roleId\":\"r1\",\"roleName\":\"阿斯兰\",\"roleLevel\":\"12\","
                + "\"serverId\":1,\"serverName\":\"一区\",\"createTime\":1765843200000}");
        main.changeAccount();
        main.logout();
        // The message list is static, so this count covers every UnitySendMessage call made so far
        // in the process.
        System.out.println("Unity received " + UnityPlayer.messages.size() + " messages");
    }

    /**
     * Checks the windows in a fixed order (error, update tip, restart tip, quit, progress) and
     * reports the first one that is visible. If an error and a progress window are both visible,
     * the result is "error: ...". The prefixes are what start() matches on.
     */
    private static String describe(UpdateLoadingView screen) {
        if (screen.errorTipWnd.getVisibility() == View.VISIBLE) {
            return "error: " + screen.errorTipDesc.getText() + " " + screen.errorTipCode.getText();
        } else if (screen.updateTipWnd.getVisibility() == View.VISIBLE) {
            return "update tip: " + screen.updateDesc.getText();
        } else if (screen.restartTipWnd.getVisibility() == View.VISIBLE) {
            return "restart tip";
        } else if (screen.quitGameWnd.getVisibility() == View.VISIBLE) {
            return "quit window";
        } else if (screen.updateLoadingWnd.getVisibility() == View.VISIBLE) {
            return "progress: " + screen.downProgressLabel.getText();
        }
        return screen.firstActivityWnd.getVisibility() == View.VISIBLE ? "splash" : "blank";
    }
}
