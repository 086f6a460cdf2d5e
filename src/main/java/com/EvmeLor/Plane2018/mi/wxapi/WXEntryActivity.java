/*
 * Handles WeChat SDK callbacks for this app's login and share flows and passes the results to
 * Unity. onCreate registers the API and hands the launching intent to the SDK, which calls back
 * onResp. On a successful login, the auth code is exchanged for an access token by an asynchronous
 * POST, then the token and openid fetch the user profile, whose fields go to the Unity "Main
 * Camera" object; request or parse failures send it a login-error message instead. The shared
 * static flag UnityPlayerActivity.微信登录 chooses login or share handling and is cleared after each
 * response, before a toast is shown and the activity finishes.
 */
package com.EvmeLor.Plane2018.mi.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.EvmeLor.Plane2018.mi.NetUtils;
import com.EvmeLor.Plane2018.mi.UnityPlayerActivity;
import com.EvmeLor.Plane2018.mi.bean.WeixinBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    /**
     * URL template whose APPID, SECRET and CODE placeholders getCodeRequest fills in.
     */
    private String GetCodeRequest ="https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    private String GetUserInfo="https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The true argument asks the SDK to check the app signature; api must exist before
        // handleIntent runs.
        api = WXAPIFactory.createWXAPI(this, UnityPlayerActivity.APP_ID, true);
        api.registerApp(UnityPlayerActivity.APP_ID);

        try {
            // handleIntent parses the intent and dispatches to onReq or onResp on this handler.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests coming from WeChat are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

        String result;

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (UnityPlayerActivity.微信登录==true) {
                    result = "登录成功";
                    //取得code
                    String code = ((SendAuth.Resp) baseResp).code;
                    String url = getCodeRequest(code);
                    //传递code
                    ConcurrentSkipListMap<String, String> pairs = new ConcurrentSkipListMap<>();
                    NetUtils.getInstance().postDataAsynToNet(url, pairs, new NetUtils.MyNetCall() {
                        @Override
                        public void success(Call call, Response response) throws IOException {
                            final String responseData = response.body().string();
                            try{
                                // A body that does not parse, or lacks the fields the next request
                                // needs, lands in the catch and is reported to Unity as a login
                                // error.
                                parseJSONWithGSON(responseData);
                            }
                            catch (Exception e)
                            {
                                UnityPlayer.UnitySendMessage("Main Camera", "微信的responseData", "登录错误");
                            }
                        }

                        @Override
                        public void failed(Call call, IOException e) {
                            UnityPlayer.UnitySendMessage("Main Camera", "微信的responseData", "登录错误");
                        }
                    });
                } else {
                    result = "分享成功";
                    // Share success tells the Unity object "飞机" to run its "准备复活" method, passing
                    // the literal text "string.Empty".
                    UnityPlayer.UnitySendMessage("飞机", "准备复活", "string.Empty");
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (UnityPlayerActivity.微信登录==true) {
                    result = "登录取消";
                } else {
                    result = "分享失败";
                }
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                result = "失败了，原因不明";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = "不支持";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "支付失败";
                break;
            default:
                result = "失败了，原因不明";
                break;
        }

        // Runs for every errCode, so the next response takes the share path unless the flag is set
        // true again.
        UnityPlayerActivity.微信登录=false;
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        // The activity finishes right away, while the token and profile requests keep running and
        // report to Unity from their callbacks.
        finish();
    }
    /**
     * POSTs to a filled profile URL and hands the body to parseJSONUser.
     */
    private void getUserInfo(String url)
    {
        ConcurrentSkipListMap<String, String> pairs = new ConcurrentSkipListMap<>();
        NetUtils.getInstance().postDataAsynToNet(url, pairs, new NetUtils.MyNetCall() {
            @Override
            public void success(Call call, Response response) throws IOException {
                String responseData = response.body().string();
                parseJSONUser(responseData);
            }

            @Override
            public void failed(Call call, IOException e) {
                UnityPlayer.UnitySendMessage("Main Camera", "微信的responseData", "登录错误");
            }
        });
    }
    private String getUserInfo(String token,String openid)
    {
        GetUserInfo=GetUserInfo.replace("ACCESS_TOKEN",urlEncodeUTF8(token));
        GetUserInfo=GetUserInfo.replace("OPENID",urlEncodeUTF8(openid));
        return GetUserInfo;
    }
    /**
     * Replaces each placeholder with a URL-encoded value and stores the result back into the field
     * before returning it.
     */
    private String getCodeRequest(String code) {
        GetCodeRequest = GetCodeRequest.replace("APPID", urlEncodeUTF8(UnityPlayerActivity.APP_ID));
        GetCodeRequest = GetCodeRequest.replace("SECRET", urlEncodeUTF8(UnityPlayerActivity.APP_KEY));
        GetCodeRequest = GetCodeRequest.replace("CODE", urlEncodeUTF8(code));
        return GetCodeRequest;
    }

    /**
     * If encoding throws, the raw input is returned; a null input makes encode throw, so null
     * comes back.
     */
    private String urlEncodeUTF8(String str){
        String result = str;
        try {
            result = URLEncoder.encode(str,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * 使用GSON解析JSON数据
     */
    private void parseJSONWithGSON(String jsonData) {
        Gson gson = new Gson();
        WeixinBean weixinBean = gson.fromJson(jsonData, new TypeToken<WeixinBean>(){}.getType());
        // The token response supplies access_token and openid, which fill the profile URL before
        // the profile request is sent.
        getUserInfo(getUserInfo(weixinBean.getAccess_token(),weixinBean.getOpenid()));
    }

    /**
     * 使用GSON解析JSON数据
     */
    private void parseJSONUser(String jsonData) {
        Gson gson = new Gson();
        WeixinBean weixinBean = gson.fromJson(jsonData, new TypeToken<WeixinBean>(){}.getType());
        // The username is "wx_" plus the unionid, so unionid "abc" becomes "wx_abc".
        UnityPlayer.UnitySendMessage("Main Camera", "UserInfo_用户名", "wx_"+weixinBean.getUnionid());
        UnityPlayer.UnitySendMessage("Main Camera", "UserInfo_昵称", weixinBean.getNickname());
        // Only sex value 1 maps to the first label; 0, 2 or any other value gives the second.
        UnityPlayer.UnitySendMessage("Main Camera", "UserInfo_性别", weixinBean.getSex()==1?"男":"女");
        UnityPlayer.UnitySendMessage("Main Camera", "UserInfo_头像Url", weixinBean.getHeadimgurl());
        // String.valueOf logs "null" instead of throwing when no avatar URL is present.
        Log.e("头像地址",String.valueOf(weixinBean.getHeadimgurl()));
    }
}
