/*
 * Exposes native actions to page JavaScript through @JavascriptInterface methods, and is meant to
 * be subclassed. Each method looks up the main activity through BaseConfig and does nothing if
 * there is none. Work that touches views or the updaters is posted with runOnUiThread, because
 * bridge calls do not arrive on the UI thread. The two download methods route by their action
 * string to CourseUpdater or InnerAppUpdater, and they send every reply back by calling a
 * window.inandroidapp function with the JSON passed in as a quoted string.
 */
package com.landedor.apps.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.landedor.httpupdater.HttpUpdaterUtils;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 向JavaScript公开的对象
 */
public abstract class JaveScriptObject {
    /**
     * 退出应用
     */
    @JavascriptInterface
    public void appQuit()
    {
        Log.i("sttunapps", "JaveScriptObject.appQuit");
        var main = BaseConfig.getMainActivity();
        if(main != null){
            // Closes only the registered main activity; the process itself is left running.
            main.finish();
        }
    }

    /** 输出LOG
     * @param msg 输出消息
     */
    @JavascriptInterface
    public void nativelog(String msg){
        Log.i("sttunapps", "nativelog : " + msg);
    }
    /**
     * 启动修复
     */
    @JavascriptInterface
    public void doRepair(){
        Log.i("sttunapps", "JaveScriptObject.doRepair");
        var main = BaseConfig.getMainActivity();
        if(main != null){
           // MainActivity.startRepair starts the application's update activity, so it has to run
           // on the UI thread.
           main.runOnUiThread(main::startRepair);
        }
    }
    /**
     * 切换到教室显示 
     * @param name classroom name
     */
    @JavascriptInterface
    public void showClassRoom(String name){
        Log.i("sttunapps", "JaveScriptObject.showClassRoom");
        var main = BaseConfig.getMainActivity();
        if(main != null){
            main.runOnUiThread(() -> main.showClassRoom(name));
        }
    }

    /**
     * 复制剪贴板
     * @param data 复制的数据
     */
    @JavascriptInterface
    public void clipboardCopyString(String data){
        var main = BaseConfig.getMainActivity();
        if(main != null){
            // Sets the clipboard directly on the calling thread, with an empty label on the
            // plain-text clip.
            ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", data);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * 是否保持屏幕常亮
     * @param isok 常亮设置
     */
    @JavascriptInterface
    public void keepScreenOn(boolean isok){
        Log.i("sttunapps", "JaveScriptObject.keeyScreenOn " + isok);
        var main = BaseConfig.getMainActivity();
        if(main != null){
           main.runOnUiThread(() -> {
               // The shared WebView is fetched inside the UI task, where changing view flags is
               // allowed.
               var webview = BaseConfig.getShowWebView();
               webview.setKeepScreenOn(isok);
            });
        }
    }
    
    /**
     * 课程内容下载更新
     * @param action 更新动作或服务器地址
     * @param rooturl 服务器地址
     * @param appname 更新内容名
     * @param loadpath 下载路径
     * @param local 使用本地的保存路径
     * @param repair 获取有效数据 
     */
    @JavascriptInterface
    public void courseDownload(String action, String rooturl, String appname, String loadpath, String local, boolean repair){
        Log.i("sttunapps", "JaveScriptObject.courseDownload action " +  action  + " urlk = " + rooturl + " name = " +  appname+ " loading = " + loadpath + " saveinfo = " + local + " repair = " + repair);
        var main = BaseConfig.getMainActivity();
        if(main == null){
            return;
        }
        // JSONObject.quote turns the JSON reply into a JavaScript string literal, so the page
        // receives it as a single string argument.
        Consumer<String> notify = (s) ->{
            WebView webview = BaseConfig.getShowWebView();
            var script = "window.inandroidapp.__courseUpdateResponse__(" + JSONObject.quote(s) + ");";
            // The result of the script is not needed, so no callback is passed.
            webview.evaluateJavascript(script, null);
            Log.i("sttunapps", "inandroidapp.__courseUpdateResponse__ : " + script);
        };
        // All routing runs on the UI thread, so start, status and cancel calls to the updaters run
        // one after another there.
        main.runOnUiThread(() ->{
            // The action words are checked first; repair only decides between repair and update
            // when no action word matches, and only then are rooturl, loadpath and local used.
            if("ternimate".equalsIgnoreCase(action)){
                CourseUpdater.getInstance().terminate(notify);
            }
            else if("cacheinfos".equalsIgnoreCase(action)){
                CourseUpdater.cacheInfos(notify);
            }
            else if("clearcahces".equalsIgnoreCase(action)){
                CourseUpdater.clearCaches(notify);
            }
            else if("removecache".equalsIgnoreCase(action)){
                CourseUpdater.removeCache(appname, notify);
            }
            else if(repair){
                CourseUpdater.getInstance().startRepair(rooturl, appname, loadpath, local,notify);
            }
            else{
                CourseUpdater.getInstance().startUpdate(rooturl, appname, loadpath, local, notify);
            }});
    }

    /**
     * APP下载更新
     * @param action 更新动作或服务器地址
     * @param rooturl 服务器地址
     * @param appname 更新内容名
     * @param repair 获取有效数据 
     */
    @JavascriptInterface
    public void innerApplicationDownload(String action, String rooturl, String appname, boolean repair){
        Log.i("sttunapps", "JaveScriptObject.innerApplicationDownload " +  rooturl  + " " + appname+ " " + repair);
        var main = BaseConfig.getMainActivity();
        if(main == null){
            return;
        }
        Consumer<String> notify = (s) ->{
            WebView webview = BaseConfig.getShowWebView();
            var script = "window.inandroidapp.__innerAppUpdateResponse__(" + JSONObject.quote(s) + ");";
            webview.evaluateJavascript(script, null);
            Log.i("sttunapps", "inandroidapp.__innerAppUpdateResponse__ : " + script);
        };
        main.runOnUiThread(() ->{
            // The routing order is "querystatus", "appinfos", "appclear", then "ternimate", and
            // otherwise the repair flag picks repair or update; rooturl is only used in those last
            // two branches.
            if("querystatus".equalsIgnoreCase(action)){
                InnerAppUpdater.getInstance().currentStatus(notify);
            }
            else if("appinfos".equalsIgnoreCase(action)){
                InnerAppUpdater.appInfos(appname, notify);
            }
            else if("appclear".equalsIgnoreCase(action)){
                InnerAppUpdater.appClear(appname, notify);
            }
            else if("ternimate".equalsIgnoreCase(action)){
                InnerAppUpdater.getInstance().terminate(notify);
            }
            else if(repair){
                InnerAppUpdater.getInstance().startRepair(rooturl, appname, notify);
            }
            else{
                InnerAppUpdater.getInstance().startUpdate(rooturl, appname, notify);
            }});
    }
    /**
     * 游客用登录认证
     * @param times 时间
     * @param context 附加数据
     */
    @JavascriptInterface
    public void guestAuth(String times, String context){
        Log.i("sttunapps", "JaveScriptObject.guestAuth " + times + " " + context);
        var main = BaseConfig.getMainActivity();
        if(main == null){
            return;
        }
        try {
            // The hash is HMAC-MD5, keyed with the guest account key, over the device UUID bytes
            // followed by the times bytes, and sent as hex.
            var uuid = BaseConfig.getDeviceUUID();
            var guestKey = LandedorApplication.getInstance().getGuestAccountKey();

            final byte[] bytes = guestKey.getBytes(StandardCharsets.UTF_8);
            Mac hmacMD5 = Mac.getInstance("HmacMD5");
            final SecretKey secretKey = new SecretKeySpec(bytes, 0, bytes.length, "HmacMD5");
            hmacMD5.init(secretKey);
            // The order of the two updates matters: it gives the same result as hashing uuid and
            // times joined into one string, so the checking side must join them in the same order.
            hmacMD5.update(uuid.getBytes(StandardCharsets.UTF_8));
            hmacMD5.update(times.getBytes(StandardCharsets.UTF_8));
            byte[] result = hmacMD5.doFinal();
    
            final String value = new JSONStringer().object().
                key("times").value(times).
                key("hash").value(HttpUpdaterUtils.toHexString(result)).
                key("uuid").value(uuid).
                key("context").value(context).
                endObject().
                toString();
            // The hash is computed on the calling thread; only the WebView call is posted to the
            // UI thread.
            main.runOnUiThread(() -> {
                WebView webview = BaseConfig.getShowWebView();
                var script = "window.inandroidapp.__guestLogin__(" + JSONObject.quote(value) + ");";
                webview.evaluateJavascript(script, null);
                Log.i("sttunapps", "inandroidapp.__guestLogin__ : " + script);
            });
        } catch (Exception e) {
            // Any failure is only logged, and the page gets no __guestLogin__ call.
            Log.e("sttunapps", "guestAuth", e);
        }
    }

    /**
     * 启动第三方APP
     * @param url APP的scheme URL地址
     */
    @JavascriptInterface
    public void openApplicationScheme(String url)
    {
        Log.i("sttunapps", "JaveScriptObject.openApplicationScheme " + url);
        var main = BaseConfig.getMainActivity();
        if(main == null){
            return;
        }
        try {
            // Opens the URL with an ACTION_VIEW intent; if no app can handle it, startActivity
            // throws, and the error is caught and logged.
            var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            main.startActivity(intent);
        } catch (Exception e) {
            Log.e("sttunapps", "openApplicationScheme " + url, e);
        }
    }
}
