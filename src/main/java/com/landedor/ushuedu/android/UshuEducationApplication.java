/*
 * Adapts LandedorApplication for this app: it keeps static references to itself and to an optional
 * Weixin helper, reports Weixin and payment availability to the web page once a page finishes, and
 * supplies settings read from string resources. The nested script object lets page JavaScript
 * start Weixin login, payment, image sharing and mini-program launch, and a payment through
 * Taobao. The helper is built at startup unless BaseConfig.isProductXiaomi() is true; then it
 * appears only after the page calls privacyPolicyAccept.
 */
package com.landedor.ushuedu.android;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.landedor.apps.android.BaseConfig;
import com.landedor.apps.android.JaveScriptObject;
import com.landedor.apps.android.MainActivity;
import com.landedor.apps.android.LandedorApplication;
import com.landedor.apps.android.UpdateActivity;
import com.landedor.ushuedu.android.tools.Taobao;
import com.landedor.ushuedu.android.tools.Weixin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONStringer;

final public class UshuEducationApplication extends LandedorApplication {
    /**
     * Stays null until onInitApplication or privacyPolicyAccept creates it, which is why every
     * reader checks for null before use.
     */
    private static Weixin weixin;
    private static UshuEducationApplication instance;

    public static Weixin getWeixin() {
        return weixin;
    }

    public static UshuEducationApplication getInstance() {
        return instance;
    }

    @Override
    public void onInitApplication() {
        // Set first so that the lambda in privacyPolicyAccept can reach the application through
        // getInstance().
        instance = this;
        if (!BaseConfig.isProductXiaomi()) {
            final String appId = getString(R.string.weixin_appid);
            weixin = new Weixin(this, appId);
        }
    }

    @Override
    public void onWebViewPageFinished(final JSONStringer jsonStringer) throws Exception {
        // A missing helper counts as not installed; the four Weixin flags always carry the same
        // value, while alipay is always true.
        final boolean weixinAppInstalled = weixin != null && weixin.isWeixinAppInstalled();
        jsonStringer.key("weixinappinstalled").value(weixinAppInstalled)
                .key("canopenwxmp").value(weixinAppInstalled)
                .key("weixinauth").value(weixinAppInstalled)
                .key("weixinpay").value(weixinAppInstalled)
                .key("alipay").value(true);
    }

    @Override
    public Drawable getApplicationIcon() {
        return getApplicationContext().getDrawable(R.mipmap.ic_launcher);
    }

    static private final class LandedorGoJaveScriptObject extends JaveScriptObject {


        @JavascriptInterface
        public void privacyPolicyAccept() {
            Log.i("sttunapps", "JaveScriptObject.privacyPolicyAccept");
            final MainActivity mainActivity = BaseConfig.getMainActivity();
            // Creates the helper only once per process, and only while a main activity exists to
            // run the work on.
            if (getWeixin() == null && mainActivity != null) {
                mainActivity.runOnUiThread(() -> {
                    final UshuEducationApplication application = UshuEducationApplication.getInstance();
                    final String appId = application.getString(R.string.weixin_appid);
                    weixin = new Weixin(application, appId);
                    // Re-runs the script-side initialization on the shown web view, so the page
                    // can learn of the newly created helper.
                    application.javascriptApplicationInit(BaseConfig.getShowWebView(), false);
                });
            }
        }

        @JavascriptInterface
        public void weixinAuth(final String data) {
            Log.i("sttunapps", "JaveScriptObject.weixinAuth " + data);
            final MainActivity mainActivity = BaseConfig.getMainActivity();
            // Read once into a local so the posted lambda uses the same helper that passed the
            // null check.
            final Weixin weixin = getWeixin();
            if (mainActivity != null && weixin != null) {
                mainActivity.runOnUiThread(() -> weixin.weixinSendAuth(data));
            }
        }

        @JavascriptInterface
        public void weixinPay(final String data) {
            Log.i("sttunapps", "JaveScriptObject.weixinPay " + data);
            final MainActivity mainActivity = BaseConfig.getMainActivity();
            final Weixin weixin = getWeixin();
            if (mainActivity != null && weixin != null) {
                mainActivity.runOnUiThread(() -> weixin.weixinSendPay(data));
            }
        }

        @JavascriptInterface
        public void shareImageWXSceneTimeline(final String data) {
            Log.i("sttunapps", "JaveScriptObject.shareImageWXSceneTimelineo");
            final MainActivity mainActivity = BaseConfig.getMainActivity();
            final Weixin weixin = getWeixin();
            if (mainActivity != null && weixin != null) {
                // 1: 朋友圈
                mainActivity.runOnUiThread(() -> weixin.weixinShareImage(data, SendMessageToWX.Req.WXSceneTimeline));
            }
        }

        @JavascriptInterface
        public void shareImageWXSceneSession(final String data) {
            Log.i("sttunapps", "JaveScriptObject.shareImageWXSceneSession");
            final MainActivity mainActivity = BaseConfig.getMainActivity();
            final Weixin weixin = getWeixin();
            if (mainActivity != null && weixin != null) {
                // 0: 会话
                mainActivity.runOnUiThread(() -> weixin.weixinShareImage(data, SendMessageToWX.Req.WXSceneSession));
            }
        }

        @JavascriptInterface
        public void aliPay(final String data) {
            Log.i("sttunapps", "JaveScriptObject.aliPay " + data);
            final MainActivity mainActivity = BaseConfig.getMainActivity();
            if (mainActivity != null) {
                // Unlike the Weixin calls, this goes to Taobao.payRequest directly on the calling
                // thread rather than through runOnUiThread.
                Taobao.payRequest(mainActivity, data);
            }
        }

        @JavascriptInterface
        public void openWeixinMiniPrograme(String userName, final String path) {
            Log.i("sttunapps", "JaveScriptObject.openWeixinMiniPrograme " + userName + " " + path);
            final MainActivity mainActivity = BaseConfig.getMainActivity();
            final Weixin weixin = getWeixin();
            if (mainActivity != null && weixin != null) {
                mainActivity.runOnUiThread(() -> {
                    weixin.launchMiniProgram(userName, path);
                });
            }
        }
    }

    @Override
    public JaveScriptObject createJaveScriptObject() {
        return new LandedorGoJaveScriptObject();
    }


    @Override
    public String getGuestAccountKey() {
        return getApplicationContext().getString(R.string.guestaccount_hash);
    }

    @Override
    public String getDataHashValue() {
        return getApplicationContext().getString(R.string.data_hash);
    }

    @Override
    public String getServerInfoURL() {
        return getApplicationContext().getString(R.string.serverinfo_url);
    }

    @Override
    public String getAppUserTag() {
        return getApplicationContext().getString(R.string.usertag);
    }

    @Override
    public boolean isDebugClient() {
        // Case-insensitive: "TRUE" or "True" also give true, and any other text gives false; the
        // two flags below follow the same rule.
        return "true".equalsIgnoreCase(getApplicationContext().getString(R.string.appdebug));
    }

    @Override
    public boolean isPayNative() {
        return "true".equalsIgnoreCase(getApplicationContext().getString(R.string.paynative));
    }

    @Override
    public boolean isLoginNative() {
        return "true".equalsIgnoreCase(getApplicationContext().getString(R.string.loginnative));
    }

    @Override
    public String getIdentifier() {
        return getApplicationContext().getString(R.string.identifier);
    }

    @Override
    public String getLocalHttpScheme() {
        return getApplicationContext().getString(R.string.appscheme);
    }

    @Override
    public Class<? extends MainActivity> getMainActivityClass() {
        // The base application launches this subclass as its main screen.
        return UshuEducationMainActivity.class;
    }

    @Override
    public Class<? extends UpdateActivity> getUpdateActivityClass() {
        return UshuEducationUpdateActivity.class;
    }

    @Override
    public String prepareIndexHtml(final String html) {
        // Adds nothing yet; the page HTML passes through the base implementation unchanged.
        return super.prepareIndexHtml(html);
    }

}
