package com.alvinex.aslclq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.update.manager.instances.ComponentBase;

/** Launches FirstActivity against a fresh update server, with the progress ticks sped up. */
abstract class LauncherTestBase {
    UpdateServer server;
    ActivityController<FirstActivity> controller;
    FirstActivity activity;

    @Before
    public void setUp() throws Exception {
        ComponentBase.clearAll();
        AppConfig.initProgressStep = 2000;
        AppConfig.downloadProgressStep = 2000;
        server = new UpdateServer();
    }

    @After
    public void tearDown() {
        server.stop();
        if (controller != null && !activity.isDestroyed()) {
            // the shadow keeps this setting from one test to the next
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
            controller.destroy();
        }
        AppConfig.resNames = new String[]{"/assets/First.zip", "/assets/Second.zip", "/assets/SpecialRes.zip"};
    }

    void launch() {
        controller = Robolectric.buildActivity(FirstActivity.class).setup();
        activity = controller.get();
    }

    /** Waits until the launcher finishes and checks that it started MainActivity. */
    void waitForTheGame() throws InterruptedException {
        UpdateServer.waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    View view(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

}
