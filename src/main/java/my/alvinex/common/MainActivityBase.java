/*
 * Base activity for the game screen: onCreate builds a UnityPlayer on this activity, makes it the
 * whole content view, and then calls initOnCreate. The abstract methods are the entry points Unity
 * invokes, and sendCallback passes results back through UnityCallbacks.
 */
package my.alvinex.common;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import my.alvinex.common.unity.UnityCallbacks;

/**
 * Game activity base. It shows the UnityPlayer, then calls initOnCreate. Unity calls the public
 * methods below on the activity.
 */
public abstract class MainActivityBase extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Called last, so subclass setup can already use mUnityPlayer.
        initOnCreate();
    }

    //SDK 初始化
    public abstract void initOnCreate();

    public abstract void login();

    public abstract void login(String callback);

    public abstract void logout();

    public abstract void changeAccount();

    public abstract void logoutAccount();

    public abstract void pay(String paystr);

    public abstract void submitExtendData(String datastr);

    public abstract int getApkPlatformID();

    public abstract int getApkChannelID();

    //把结果回调给 Unity
    public void sendCallback(String method, String msg) {
        UnityCallbacks.sendCallback(method, msg);
    }
}
