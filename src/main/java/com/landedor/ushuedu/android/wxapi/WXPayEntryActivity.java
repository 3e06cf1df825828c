/*
 * Activity that WeChat starts to return payment results. onCreate passes its intent to the shared
 * Weixin, which calls onResp here, and pay responses are forwarded to the web page through
 * weixinPayResponse. Responses of other types are only logged, and the activity finishes after
 * handling any response.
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
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Weixin weixin = UshuEducationApplication.getWeixin();
        if (null != weixin) {
            weixin.weixinHandleIntent(this, this);
        }
    }

    //支付之后 通过onResp回调,获取支付结果
    @Override
    public void onResp(BaseResp resp) {
        try {
            // Only COMMAND_PAY_BY_WX responses can be cast to PayResp below.
            if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
                Log.i("sttunapps", "WXPayEntryActivity " + resp.getType() + " " + resp.errCode + " " + resp.errStr);
            } else {
                PayResp payResp = (PayResp) resp;
                Weixin weixin = UshuEducationApplication.getWeixin();
                if (null != weixin) {
                    // errStr is sent as the callback's "code" field, next to the numeric errCode
                    // and the order's prepayId.
                    weixin.weixinPayResponse(payResp.errCode, payResp.errStr, payResp.prepayId);
                }
                Log.i("sttunapps", "weixinPayResponse errCode " + payResp.errCode + " errStr " + payResp.errStr + " prepayId " + payResp.prepayId + " returnKey " + payResp.returnKey + " extData " + payResp.extData);
            }
        } finally {
            // Runs even if the cast or the callback throws, so no response leaves the activity
            // open.
            this.finish();
        }
    }

}
