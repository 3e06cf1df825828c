/*
 * Wraps one WeChat OpenSDK IWXAPI bound to a single app id, registering the app when constructed
 * and again whenever WeChat broadcasts ACTION_REFRESH_WXAPP. Auth, payment, image-share and mini
 * program requests go out through sendReq, which reports nothing beyond a boolean. The answers
 * arrive later, when WeChat starts an entry activity that passes its intent to weixinHandleIntent.
 * Those activities then call weixinAuthResponse or weixinPayResponse, which push the outcome into
 * the web page through window.inandroidapp callbacks on the WebView from BaseConfig.
 */
package com.landedor.ushuedu.android.tools;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.landedor.apps.android.BaseConfig;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class Weixin {
    public static final String TAG = "sttunapps weixin";
    /**
     * Kept for re-registration in the broadcast receiver and echoed as "username" in the auth
     * callback.
     */
    private final String WEIXIN_APP_ID;
    private final IWXAPI weixin_api;

    public Weixin(Application application, String appId) {
        WEIXIN_APP_ID = appId;
        // The application context keeps the API object from holding an activity, and the true
        // argument asks the SDK to check the app signature.
        weixin_api = WXAPIFactory.createWXAPI(application.getApplicationContext(), appId, true);
        // SDK logging is routed to Logcat only for debug clients.
        if (BaseConfig.isClientDebug()) {
            setupWeixinApiLog();
        }
        // registerApp runs inside this log message, so deleting the log line would also drop the
        // registration.
        Log.i(TAG, "weixin_api.registerApp " + weixin_api.registerApp(appId) + " installed " + weixin_api.isWXAppInstalled());
        // Registered on the application, so the receiver lives with the process rather than with
        // any activity.
        application.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Here too, the registration happens while the log text is built.
                Log.i(TAG, "weixin_api.ACTION_REFRESH_WXAPP " + weixin_api.registerApp(WEIXIN_APP_ID) + " registerApp installed");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    public boolean isWeixinAppInstalled() {
        return weixin_api.isWXAppInstalled();
    }

    /**
     * handleIntent reads the intent WeChat used to start the activity and calls the handler's
     * onReq or onResp. ok is false when the intent cannot be handled.
     */
    public void weixinHandleIntent(Activity activityEntry, IWXAPIEventHandler handler) {
        boolean ok = weixin_api.handleIntent(activityEntry.getIntent(), handler);
        Log.i(TAG, "weixin_api.handleIntent " + ok);
    }

    /**
     * Each SDK log level maps to the matching android.util.Log level, with the SDK's own tag
     * folded into the message under this class's TAG.
     */
    private void setupWeixinApiLog() {
        weixin_api.setLogImpl(new ILog() {
            @Override
            public void v(String tag, String info) {
                Log.v(TAG, "weixin_api : " + tag + " : " + info);
            }
            @Override
            public void d(String tag, String info) {
                Log.d(TAG, "weixin_api : " + tag + " : " + info);
            }
            @Override
            public void i(String tag, String info) {
                Log.i(TAG, "weixin_api : " + tag + " : " + info);
            }
            @Override
            public void w(String tag, String info) {
                Log.w(TAG, "weixin_api : " + tag + " : " + info);
            }
            @Override
            public void e(String tag, String info) {
                Log.e(TAG, "weixin_api : " + tag + " : " + info);
            }
        });
    }

    public void weixinSendAuth(String state) {
        // send oauth request
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state string comes back unchanged in SendAuth.Resp.state, and WXEntryActivity passes
        // it on as the "context" of the auth callback.
        req.state = state;
        boolean ok = weixin_api.sendReq(req);
        Log.i(TAG, "weixin_api.sendReq " + ok + " installed " + weixin_api.isWXAppInstalled());
    }

    public void weixinSendPay(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            PayReq req = new PayReq();
            // getString throws on any missing key, so all seven fields are required. The exception
            // is caught below and only logged, which sends nothing and leaves the page without a
            // callback.
            req.appId = jsonObject.getString("appid");
            req.partnerId = jsonObject.getString("partnerid");
            req.prepayId = jsonObject.getString("prepayid");
            req.nonceStr = jsonObject.getString("noncestr");
            req.timeStamp = jsonObject.getString("timestamp");
            // The JSON key "package" maps to packageValue because package is a Java keyword.
            req.packageValue = jsonObject.getString("package");
            req.sign = jsonObject.getString("sign");

            // The boolean result is dropped, and the payment outcome arrives only through
            // WXPayEntryActivity.
            weixin_api.sendReq(req);
        } catch (Exception e) {
            Log.e(TAG, "weixinSendPay Exception " + jsonString, e);
        }
    }

    /**
     * Reached from WXEntryActivity's onResp. With errorcode 0, code "c" and context "s", the page
     * receives one string argument holding {"errorcode":0,"code":"c","username":<app
     * id>,"context":"s"}.
     */
    public void weixinAuthResponse(int errorcode, String code, String context) {
        try {
            // pass the JSON text as a quoted string literal so its content cannot break out of the script
            String callback = "window.inandroidapp.__weixinAuthResponse__("
                    + JSONObject.quote(new JSONStringer().object()
                    .key("errorcode").value(errorcode)
                    .key("code").value(code)
                    .key("username").value(WEIXIN_APP_ID)
                    .key("context").value(context)
                    .endObject().toString())
                    + ");";
            BaseConfig.getShowWebView().evaluateJavascript(callback, null);
            Log.i(TAG, "inandroidapp.weixinAuthResponse : " + callback);
        } catch (JSONException e) {
            Log.e(TAG, "inandroidapp.weixinAuthResponse", e);
        }
    }

    /**
     * WXPayEntryActivity passes the response's errStr as code, so "code" holds error text here,
     * alongside the integer errorcode and the prepayid echoed from the request.
     */
    public void weixinPayResponse(int errorcode, String code, String prepayid) {
        try {
            // pass the JSON text as a quoted string literal so its content cannot break out of the script
            String callback = "window.inandroidapp.__weixinPayResponse__("
                    + JSONObject.quote(new JSONStringer().object()
                    .key("errorcode").value(errorcode)
                    .key("code").value(code)
                    .key("prepayid").value(prepayid)
                    .endObject().toString())
                    + ");";
            BaseConfig.getShowWebView().evaluateJavascript(callback, null);
            Log.i(TAG, "inandroidapp.weixinPayResponse : " + callback);
        } catch (JSONException e) {
            Log.e(TAG, "inandroidapp.weixinPayResponse", e);
        }
    }

    public void weixinShareImage(String base64Image, int targetScene) {
        // The decoded bytes must be an encoded image format that BitmapFactory can read.
        final byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
        final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        final WXImageObject imgObj = new WXImageObject(bmp);
        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // nanoTime gives each share request its own transaction tag, which the SDK echoes in the
        // response.
        final String transaction = "img" + System.nanoTime();
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        // targetScene is passed straight through as the SendMessageToWX scene.
        req.scene = targetScene;
        weixin_api.sendReq(req);
    }

    public void launchMiniProgram(String userName, String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Always opens the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        weixin_api.sendReq(req);
    }
}
