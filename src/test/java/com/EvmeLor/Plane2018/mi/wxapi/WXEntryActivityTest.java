/*
 * Drives WXEntryActivity under Robolectric. Each test sets the login flag and sends a SendAuth
 * reply through the SDK channel, so the activity starts as WeChat would start it. It then checks
 * the toasts, the flag, whether the activity is finishing and the UnityPlayer stub's log. For
 * login, an interceptor rewrites scheme, host and port but keeps path and query, so both requests
 * reach the local MockWebServer.
 */
package com.EvmeLor.Plane2018.mi.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.EvmeLor.Plane2018.mi.NetUtils;
import com.EvmeLor.Plane2018.mi.UnityPlayerActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // 微信接口的请求改发到本机的 MockWebServer
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build())
                .build())).build();
        // NetUtils serves every caller from its singleton, so swapping the private client also
        // reroutes the activity's requests; each setUp binds it to the current test's server.
        Field field = NetUtils.class.getDeclaredField("client");
        field.setAccessible(true);
        field.set(NetUtils.getInstance(), client);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // 像微信一样，经 SDK 的通道把结果交给 WXEntryActivity
    private WXEntryActivity answer(int errCode, boolean login) {
        // This static flag selects the branch: true is handled as a login reply and false as a
        // share reply.
        UnityPlayerActivity.微信登录 = login;
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "the_code";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        Application app = RuntimeEnvironment.getApplication();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // send starts an activity through the application; Robolectric records that intent, and
        // replaying it here creates WXEntryActivity as a real launch would.
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
    }

    @Test
    public void login() throws Exception {
        // Replies are served in queue order: the first answers the token request, and the second
        // answers the user-info request built from its access_token and openid.
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"tok\",\"openid\":\"oid\"}"));
        server.enqueue(new MockResponse().setBody("{\"unionid\":\"u1\",\"nickname\":\"小明\",\"sex\":1,\"headimgurl\":\"h.png\"}"));
        WXEntryActivity activity = answer(BaseResp.ErrCode.ERR_OK, true);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertFalse(UnityPlayerActivity.微信登录);
        assertTrue(activity.isFinishing());

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        // The replies arrive on OkHttp's thread, so this polls up to 100 times with 50 ms pauses
        // (about 5 s) until four messages are logged.
        for (int i = 0; i < 100 && logs.size() < 4; i++, Thread.sleep(50)) logs = ShadowLog.getLogsForTag("UnityPlayer");
        assertEquals("Main Camera UserInfo_用户名 wx_u1", logs.get(0).msg);
        assertEquals("Main Camera UserInfo_昵称 小明", logs.get(1).msg);
        assertEquals("Main Camera UserInfo_性别 男", logs.get(2).msg);
        assertEquals("Main Camera UserInfo_头像Url h.png", logs.get(3).msg);
        // 收到消息时两次请求都已到达
        HttpUrl first = server.takeRequest().getRequestUrl();
        assertEquals("/sns/oauth2/access_token", first.encodedPath());
        assertEquals("the_code", first.queryParameter("code"));
        assertEquals(UnityPlayerActivity.APP_ID, first.queryParameter("appid"));
        HttpUrl second = server.takeRequest().getRequestUrl();
        // Comparing path and raw query together also checks parameter order and that both values
        // came from the first reply.
        assertEquals("/sns/userinfo?access_token=tok&openid=oid", second.encodedPath() + "?" + second.encodedQuery());
    }

    @Test
    public void loginError() throws Exception {
        // A body carrying errcode instead of access_token must lead to the login-error message.
        server.enqueue(new MockResponse().setBody("{\"errcode\":40029,\"errmsg\":\"invalid code\"}"));
        answer(BaseResp.ErrCode.ERR_OK, true);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        for (int i = 0; i < 100 && logs.isEmpty(); i++, Thread.sleep(50)) logs = ShadowLog.getLogsForTag("UnityPlayer");
        assertEquals("Main Camera 微信的responseData 登录错误", logs.get(0).msg);
    }

    @Test
    public void share() {
        answer(BaseResp.ErrCode.ERR_OK, false);
        // The share branch logs synchronously, so no polling is needed here.
        assertEquals("飞机 准备复活 string.Empty", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledOrFailed() {
        // None of these branches may reach the network, as the final request count checks;
        // ERR_AUTH_DENIED with the flag set is expected to show the pay-failure toast.
        assertTrue(answer(BaseResp.ErrCode.ERR_USER_CANCEL, true).isFinishing());
        assertEquals("登录取消", ShadowToast.getTextOfLatestToast());
        assertFalse(UnityPlayerActivity.微信登录);
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, false);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, true);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }
}
