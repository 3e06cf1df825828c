/*
 * Activity that WeChat starts to return results for requests other than payment. onCreate hands
 * its intent to the shared Weixin, whose handleIntent calls back onResp on this object. Auth
 * responses go to the web page through weixinAuthResponse, while other types are only logged, and
 * the activity finishes after any response.
 */
package com.landedor.ushuedu.android.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.landedor.ushuedu.android.UshuEducationApplication;
import com.landedor.ushuedu.android.tools.Weixin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = "sttunapps";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Weixin weixin = UshuEducationApplication.getWeixin();
        if (null != weixin) {
            weixin.weixinHandleIntent(this, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    //授权之后 通过onResp回调,通常获取到授权code
    @Override
    public void onResp(BaseResp baseResp) {
        //onReq ,onResp在WXEntryActivity中回调
        try {
            Log.i(TAG, "weixin_api.onResp " + baseResp.getType() + " errCode " + baseResp.errCode + " errStr " + baseResp.errStr + " transaction " + baseResp.transaction + " openId " + baseResp.openId);

            // Other responses, such as share results, are logged and dropped.
            if (baseResp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
                Log.i(TAG, "WXEntryActivity " + baseResp.getType() + " " + baseResp.errCode + " " + baseResp.errStr);
            } else {
                // For auth, state is the string that was given to weixinSendAuth, and it is
                // forwarded as the callback's context.
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                Weixin weixin = UshuEducationApplication.getWeixin();
                if (null != weixin) {
                    weixin.weixinAuthResponse(resp.errCode, resp.code, resp.state);
                }
            }
        } finally {
            // The finally block closes the activity even if the cast or the callback throws.
            this.finish();
        }
    }
}
