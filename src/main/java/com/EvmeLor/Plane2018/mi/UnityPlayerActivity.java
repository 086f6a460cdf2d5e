package com.EvmeLor.Plane2018.mi;

import android.app.Activity;

// 游戏主界面；Unity 引擎部分不在此工程中
public class UnityPlayerActivity extends Activity {

    // 微信开放平台的 AppID 和 AppSecret，此处为占位，换成游戏自己的
    public static final String APP_ID = "wx_app_id_placeholder";
    public static final String APP_KEY = "wx_app_secret_placeholder";

    // 游戏发起微信登录时为 true
    public static boolean 微信登录 = false;
}
