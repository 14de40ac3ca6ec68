/*
 * Enters the game by recording the package name, then starting the update manager with
 * MainActivity as the next screen.
 */
package com.alvinex.aslclq;

import my.alvinex.common.FirstActivityBase;
import my.alvinex.common.config.AppConfig;
import my.alvinex.common.update.UpdateManager;

public class FirstActivity extends FirstActivityBase {


    @Override
    public void EnterGame(){
        AppConfig.packageName = "com.alvinex.aslclq";
        UpdateManager.getInstance().startUpdate(this, MainActivity.class,"medusaYace");
    }
}
