/*
 * Logs each message under tag UnityPlayer, whereas Unity delivers it to the named GameObject's
 * method.
 */
package com.unity3d.player;

import android.util.Log;

// Unity 引擎的替身：不重写引擎，只把发给游戏对象的消息写进日志
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + " " + method + " " + message);
    }
}
