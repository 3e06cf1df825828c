/*
 * Feeds WeChat traffic through the app in both directions. Responses are built as SDK objects and
 * handed by deliver to an entry activity; each test then reads the JavaScript the page was given
 * and checks that the entry finished. Requests are raised as page calls, and because WeChat is not
 * installed the SDK logs a failed sendReq for each one, which the test counts. The last test
 * clears the application's static weixin field and checks that accepting the privacy policy
 * creates the client again.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.landedor.apps.android.BaseConfig;
import com.landedor.ushuedu.android.tools.Weixin;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
    @Test
    public void authResponseReachesThePageAndTheEntryCloses() throws Exception {
        // The main screen comes first so that the page's WebView exists to receive the scripts.
        AppRun.main();
        final SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code";
        resp.state = "page-context";
        final Activity entry = deliver(resp, "WXEntryActivity");
        // The JSON that the app passes to the page's __weixinAuthResponse__.
        final JSONObject answer = AppRun.answer(AppRun.script("__weixinAuthResponse__"));
        assertEquals(0, answer.getInt("errorcode"));
        assertEquals("auth-code", answer.getString("code"));
        assertEquals("page-context", answer.getString("context"));
        // username must carry the app id from resources, since the response itself has no such
        // field set.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.weixin_appid), answer.getString("username"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void payResponseReachesThePageOtherTypesAreOnlyLogged() throws Exception {
        AppRun.main();
        // A snapshot of the last script, so the share responses below can be shown to have sent
        // nothing to the page.
        final String before = shadowOf(BaseConfig.getShowWebView()).getLastEvaluatedJavascript();
        final SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // Each entry gets a share response; both must close without reaching the page.
        assertTrue(deliver(share, "WXPayEntryActivity").isFinishing());
        assertTrue(deliver(share, "WXEntryActivity").isFinishing());
        assertEquals(before, shadowOf(BaseConfig.getShowWebView()).getLastEvaluatedJavascript());
        final PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        pay.errStr = "cancelled";
        pay.prepayId = "prepay-1";
        assertTrue(deliver(pay, "WXPayEntryActivity").isFinishing());
        final String script = AppRun.script("__weixinPayResponse__");
        // -2 is ERR_USER_CANCEL, so the script must carry the error code, the message and the
        // prepay id.
        assertTrue(script, script.contains("prepay-1") && script.contains("cancelled") && script.contains("-2"));
    }

    @Test
    public void requestsGoToTheSdkAndPrivacyAcceptMakesTheClientLater() throws Exception {
        AppRun.main();
        AppRun.page("weixinAuth", "state-1");
        AppRun.page("weixinPay", "{\"appid\":\"wx0\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        // A pay request with only appid. It fails in the app's own code instead of reaching the
        // SDK, so the five calls here give four SDK refusals and one logged weixinSendPay
        // exception.
        AppRun.page("weixinPay", "{\"appid\":\"wx0\"}");
        AppRun.page("shareImageWXSceneTimeline", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        AppRun.page("openWeixinMiniPrograme", "gh_0", "pages/index");
        // WeChat is not on this machine: the SDK refuses each request that it was handed
        AppRun.waitUntil("four requests handed to the SDK", () -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .filter(l -> l.msg.startsWith("sendReq failed")).count() == 4);
        assertEquals(1, ShadowLog.getLogsForTag(Weixin.TAG).stream().filter(l -> l.msg.startsWith("weixinSendPay Exception")).count());

        // Reflection clears the application's static client, so the privacy accept below has to
        // create it again.
        final java.lang.reflect.Field weixin = UshuEducationApplication.class.getDeclaredField("weixin");
        weixin.setAccessible(true);
        weixin.set(null, null);
        AppRun.page("privacyPolicyAccept");
        final String init = AppRun.script("__init__");
        assertTrue(UshuEducationApplication.getWeixin() != null && init.contains("\"weixinauth\":false"));
    }

    /** Hands a response to the entry activity the way WeChat does, through the SDK's own channel. */
    static Activity deliver(BaseResp resp, String entry) throws Exception {
        // Fills in the fields the SDK channel carries: this app's package and entry class, a
        // token, and a content string with the app id.
        final MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = "com.landedor.ushuedu.android.wxapi." + entry;
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=" + RuntimeEnvironment.getApplication().getString(R.string.weixin_appid);
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // send only records the start on the application's shadow, so the intent is taken from
        // there and started by hand.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        intent.putExtra("wx_token_key", args.token);
        final Activity activity = AppRun.start(intent).get();
        // Returns only once the entry has finished handling the response, so callers can read the
        // page's scripts straight away.
        AppRun.waitUntil("the entry to close", activity::isFinishing);
        return activity;
    }
}
