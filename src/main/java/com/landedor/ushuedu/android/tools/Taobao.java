/*
 * Runs an Alipay payment for the web page. payRequest reads the order string from the "urlargs"
 * field and calls the blocking PayTask.payV2 on a new background thread. The result map is posted
 * back to the UI thread, wrapped as {"result":{...}}, and handed to
 * window.inandroidapp.__aliPayResponse__ in the WebView from BaseConfig.
 */
package com.landedor.ushuedu.android.tools;

import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.landedor.apps.android.BaseConfig;
import com.landedor.apps.android.MainActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class Taobao {
    private static final String TAG = "sttunapps";

    /**
     * Failures before the thread starts, such as malformed JSON or a missing "urlargs" key, are
     * only logged, so the page gets no callback.
     */
    public static void payRequest(MainActivity showActivity, String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String urlargs = jsonObject.getString("urlargs");
            new Thread(createPayTask(showActivity, urlargs)).start();
        } catch (Exception e) {
            Log.e(TAG, "payRequest Exception " + jsonString, e);
        }
    }

    private static Runnable createPayTask(final MainActivity showActivity,
                                          final String urlargs) {
        return () -> {
            // 构造PayTask 对象
            PayTask alipay = new PayTask(showActivity);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(urlargs, true);
            // WebView calls must happen on the UI thread, so the result is not delivered from this
            // worker thread.
            showActivity.runOnUiThread(createPayResult(result));
        };
    }

    private static Runnable createPayResult(final Map<String, String> result) {
        return () -> {
            Log.i(TAG, "Taobao.createPayResult " + result);
            try {
                JSONStringer stringer = new JSONStringer().object();
                stringer.key("result").object();
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    stringer.key(entry.getKey()).value(entry.getValue());
                }
                // Closes the "result" object, and the endObject in the next statement closes the
                // outer one, so a map {k=v} yields {"result":{"k":"v"}}.
                stringer.endObject();
                // pass the JSON text as a quoted string literal so its content cannot break out of the script
                String callback = "window.inandroidapp.__aliPayResponse__("
                        + JSONObject.quote(stringer.endObject().toString()) + ");";
                BaseConfig.getShowWebView().evaluateJavascript(callback, null);
                Log.i(TAG, "inandroidapp.__aliPayResponse__ : " + callback);
            } catch (JSONException e) {
                Log.e(TAG, "inandroidapp.__aliPayResponse__", e);
            }
        };
    }

}
