/*
 * Sets up the process before any hot update runs. attachBaseContext reads the platform id from a
 * raw resource, sets the channel id and the logging flag, then has AppUpdater load the application
 * class named in realApplicationName. onCreate runs the updater's create hook and then passes
 * onCreate on to that loaded application, if one was returned.
 */
package com.alvinex.aslclq;

import android.app.Application;
import android.content.Context;

import com.brsdk.android.BRApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.util.Logger;
import my.alvinex.common.update.AppUpdater;

public class HTApplication extends BRApplication {

    //真实的 Application 类名（包名.类名），在 attachBaseContext 中交给 AppUpdater 加载
    public String realApplicationName =  "com.alvinex.aslclq.MYApplication";

    //真实的Application ， 由 attachBaseContext 中初始化之后赋值
    Application realApplication;



    /**
     * Reads only the first line of R.raw.platformid and parses it as an int. An IOException while
     * building the reader or reading, or an empty first line, gives 105 instead. A first line of
     * "12" returns 12, but the line must hold only digits, because it reaches Integer.parseInt
     * untrimmed.
     */
    public static int  GetAssetTestInfo(Context context){
        InputStreamReader inputReader;
        try {
            InputStream stream= context.getResources().openRawResource(R.raw.platformid);
            inputReader = new InputStreamReader(stream,"UTF-8");
        } catch (IOException e1) {
            e1.printStackTrace();
            return 105;
        }
        BufferedReader bufReader = new BufferedReader(inputReader);
        String line = "";
        StringBuffer stringBuff = new StringBuffer();

        try {
            line = bufReader.readLine();
            if(line!=null){
                stringBuff.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 105;
        } finally {
            try {
                bufReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(stringBuff.length()==0){
            return 105;
        }
        return  Integer.parseInt(stringBuff.toString());
    }

    //在热更新之前 进行SDK的初始化
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The platform id is stored before AppUpdater.init runs, and MainActivity.getApkPlatformID
        // later returns this same value.
        AppConfig.platformId = GetAssetTestInfo(base);
        AppConfig.channelId = 0;
        Logger.enabled = false;             //是否启用日志
        AppUpdater.init(this, realApplicationName);
        //给真实的applicatuon赋值， 生命周期中调用
        realApplication = AppUpdater.getRealApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //调用热更新生命周期
        AppUpdater.onAppCreate();

        // realApplication stays null when AppUpdater returned none, and then only the updater hook
        // runs.
        if (realApplication != null)
            realApplication.onCreate();
    }
}
