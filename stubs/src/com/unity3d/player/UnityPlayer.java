// Stand-in for the Unity engine's player (the engine is not rebuilt here): a blank view that records messages sent to Unity.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Only records and prints; real Unity calls method on GameObject obj with msg.
     */
    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + " " + method + " " + msg;
        messages.add(line);
        System.out.println("Unity <- " + line);
    }
}
