/*
 * Runs one download job at a time, either an update or a repair, that installs a bundled app's
 * files into a per-app folder, and reports its progress to the caller as JSON strings. startUpdate
 * or startRepair checks that no job is running, then buildConfig checks the name and fills in the
 * server, save path, cache path and packaged resource id, and then an HttpUpdater is started with
 * updaterNotify as its listener. The listener turns each phase into a JSON message with a progress
 * fraction between 0 and 1, and it ends with done, an error or a cancel. The updater and notify
 * fields are shared by all of these and act as the busy flag: cleanUp nulls them so a new job can
 * start. lastnotify keeps the last message built so currentStatus can repeat it. The static
 * appInfos and appClear work directly on an app's folder and need no running job.
 */
package com.landedor.apps.android;

import android.util.Log;

import com.landedor.httpupdater.HttpUpdater;
import com.landedor.httpupdater.HttpUpdaterError;
import com.landedor.httpupdater.HttpUpdaterNotify;
import com.landedor.httpupdater.HttpUpdaterProgress;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 内部APP的下载更新及修复, 以及更新任务的监听消息处理
 */
public class InnerAppUpdater {
    /**
     * 任务消息标签 : innerapps
     */
    public static final String TAG = "innerapps";
    
    /**
     * 关于InnerAppUpdater的唯一实例
     */
    private final static  InnerAppUpdater instance = new InnerAppUpdater();
    /**
     * 关于InnerAppUpdater的唯一实例
     */
    public static InnerAppUpdater getInstance(){
        return instance;
    }

    /// 下载更新是否正在进行
    private HttpUpdater updater =  null;
    /// 更新任务的消息回调
    private Consumer<String> notify;
    /// 更新任务的APP名称
    private String appname = "";
    /// 更新服务器用路径
    private String rooturl;
    /// 更新下载本地的本地的缓存路径
    private File savepath;
    /// 更新下载的临时处理用本地的缓存路径
    private File cachepath;
    /// 更新下载使用的本地数据资源ID
    private int dataresid;
    /// 最近消息
    private String lastnotify = "{}";
 

    /**
     * 私有构造, 仅用于唯一实例
     */
    private InnerAppUpdater() {      
    }


    /**
     * 取得应用资源中的字符串
     * @param resId 字符串的资源ID
     * @return 字符串
     */
    private String getString(int resId){
        // Reads the text through the application context, so it works without an Activity; the ids
        // come from R.string.
        return LandedorApplication.getInstance().getApplicationContext().getString(resId);
    }

    /**
     * 处理状态通知
     * @param action 状态消息类型
     * @param process 状态进度
     * @param info 状态消息
     */
    private void processNotify(String action, double process, String info){
        // Goes through the instance buildResponse, so the message is also saved as lastnotify;
        // notify is only non-null while a job is active.
        notify.accept(buildResponse(action, process, info));
    }


    /**
     * 清理状态数据
     */
    private void cleanUp() {
        // Nulling updater is what makes the instance idle again: the start methods refuse while it
        // is set, and currentStatus answers "idle" once it is null.
        updater = null;
        notify = null;
    }

    /**
     * 处理完成的消息通知
     * @param status 完成的状态 
     */
    private void done(HttpUpdaterNotify.DoneStatus status){
        // The path is relative to the local scheme; for an app named "demo" info becomes
        // {"protocol":…, "host":"localhost", "path":"apps/demo", "status":<DoneStatus name>}.
        var hurl =  "apps/" + appname;
        var info = new HashMap<String,Object>();
        info.put("protocol", BaseConfig.getLocalScheme());
        info.put("host", "localhost");
        info.put("path", hurl);
        info.put("status", status.name());
        // The action is always "succeed" with progress 0.0; only the status field tells the
        // outcomes apart. done does not clear state; that happens only when onCleanup, onError or
        // onTerminate runs.
        notify.accept(buildResponse("succeed", 0.0, info));
    }

    /**
     * 更新任务的监听回调
     */
    private final HttpUpdaterNotify updaterNotify = new HttpUpdaterNotify() {
        /**
         * 下载更新预定个数
         */
        private int updatedownloadcount = 0;

        /**
         * 下载准备开始, 检测文件列表, 本地数据效验
         */
        @Override
        public void onBegin(){
            processNotify("begin", 0.0, getString(R.string.update_begin));
        }

        /**
         * 网络变化, 需要处理网络切换再继续
         */
        @Override
        public final void onQueryNetwork(){
            // Reads the field only once, so the null check and the call act on the same object
            // even if cleanUp nulls the field in between.
            var localupdater = updater;
            if(localupdater != null){
                // Tells the updater to carry on right away, without waiting for the network to
                // change.
                localupdater.networkContinue();
            }
        }

        /**
         * 更新发生错误
         * @param error 错误类型
         * @param message 错误消息
         */
        @Override
        public void onError(HttpUpdaterError error, String message){
            // The update_error text is used as a format string with two arguments: the error
            // constant and the message.
            var info = String.format(getString(R.string.update_error), error, message);
            notify.accept(buildResponse("error", 0.0, info));
            // Clears state after reporting, so the next startUpdate or startRepair is accepted.
            cleanUp();
        }

        /**
         * 处理进度消息
         * @param process 状态
         * @param cnt 下载个数
         * @param message 进度消息
         */
        @Override
        public void onProgress(HttpUpdaterProgress process, int cnt, String message){
            // 状态
            String action = "comparemeta";
            // 反馈消息
            String info = null;
            // 进度值(0~1000)
            int prevProcess = 0;
            // 消息ID
            int format_id = 0;
            // Each phase is placed on a 0 to 1000 scale: unzip 10, hash meta 100, compare 200,
            // download or repair 300 to 600, local update 600 to 900. It is divided by 1000 before
            // sending, so the client never gets more than 0.9 from here.
            switch(process){
                case HP_DOWNLOAD_HASHMETA:{
                    format_id = R.string.update_down_hashmeta;
                    prevProcess = 100;
                    break;
                }
                case HP_UNZIP_LOCAL_DATA:{
                    format_id = R.string.update_unzip_local;
                    prevProcess = 10;
                    // Only the unzip phase changes the action; the hash-meta and compare phases
                    // keep the default "comparemeta".
                    action = "unziplocal";
                    break;
                }
                case HP_COMPARE_META:{
                    format_id = R.string.update_compare_meta;
                    prevProcess = 200;
                    break;
                }
                case HP_DOWNLOAD_BEAGIN:{
                    action = "download";
                    // Saves the announced file count so that later process events can be scaled
                    // against it.
                    updatedownloadcount = cnt;
                    format_id = R.string.update_download_begin;
                    prevProcess = 300;
                    break;
                }
                case HP_DOWNLOAD_PROCESS:{
                    action = "download";
                    format_id = R.string.update_download_process;
                    // Uses integer math, multiplying before dividing. For example, 40 files
                    // announced and cnt 10 gives 300 + 3000/40 = 375, which is sent as 0.375. With
                    // no count it jumps to 600, the end of this band.
                    prevProcess =  updatedownloadcount > 0 ? (300 +  300 * cnt / updatedownloadcount): 600;
                    info = String.format(getString(format_id), message);
                    break;
                }
                case HP_UPDATE_BEGIN:{
                    action = "download";
                    // The update phase reuses the same counter, so it replaces the download total.
                    updatedownloadcount = cnt;
                    format_id = R.string.update_update_begin;
                    prevProcess = 600;
                    break;
                }
                case HP_UPDATE_FILES:{
                    action = "download";
                    format_id = R.string.update_update_process;
                    // With 10 files announced and cnt 5 this gives 600 + 1500/10 = 750, which is
                    // sent as 0.75. A zero count gives 900.
                    prevProcess =  updatedownloadcount > 0 ? (600 +  300 * cnt / updatedownloadcount) : 900;
                    info = String.format(getString(format_id), message);
                    break;
                }
                case HP_REPAIR_BEAGIN:{
                    action = "download";
                    updatedownloadcount = cnt;
                    format_id = R.string.update_repair_begin;
                    // Repair shares the 300 to 600 band and the "download" action with a normal
                    // download.
                    prevProcess = 300;
                    break;
                }
                case HP_REPAIR_PROCESS:{
                    action = "download";
                    format_id = R.string.update_repaire_process;
                    // Same scaling as the download process; for example 8 of 16 files gives 450.
                    prevProcess =  updatedownloadcount > 0 ? (300 +  300 * cnt / updatedownloadcount): 600;
                    info = String.format(getString(format_id), message);
                    break;
                }
                default:
                    // Any other progress kind sends nothing.
                    return;
            }
            // Begin events send their resource text as it is; the process cases have already
            // formatted it with the message.
            if(info == null){
                info = getString(format_id);
            }
            processNotify(action, prevProcess / 1000.0, info);
        }

        /**
         * 更新完成: 下载并验证完毕, 本地更新完毕
         */
        @Override
        public void onUpdateDone(HttpUpdaterNotify.DoneStatus doneStatus) {
            done(doneStatus);
        }

        /**
         * 修复完成
         */
        @Override
        public void onRepairDone(){
            // A finished repair reuses done with the fixed Repaire status, so the client sees
            // "succeed" with status "Repaire".
            done(DoneStatus.Repaire);
        }

        /**
         * 清理状态数据
         */
        @Override
        public void onCleanup(){
            cleanUp();
        }

        /**
         * 取消完成
         */
        @Override
        public void onTerminate(){
            // Sends progress 1.0 and empty info under the action "ternimate", the same word
            // JaveScriptObject accepts for cancel requests, and then clears state.
            notify.accept(buildResponse("ternimate", 1.0, ""));
            cleanUp();
        }
    };

    /**
     * 开始更新, 如果正在运行则返回错误, 否则启动更新任务
     * @param rooturl 数据更新的服务器
     * @param appname 更新的APP名
     * @param notify 更新消息通知
     */
    public void startUpdate(String rooturl, String appname, Consumer<String> notify)
    {
        // A non-null updater means a job is running; the refusal goes to this caller's consumer,
        // and the running job's consumer is left as it is.
        if(updater != null){
            notify.accept(buildResponse("error",0.0, "RUNNING_NOW"));
            return;
        }

        // Must be set before buildConfig, because buildConfig reports its errors through
        // this.notify.
        this.notify = notify;
        if(!buildConfig(rooturl, appname)){
            // Resets the consumer so a failed start leaves no stale callback behind.
            this.notify = null;
            return;
        }

        try {
            // The field is assigned before tryUpdate runs, so callbacks fired during tryUpdate,
            // such as onQueryNetwork, already see a running updater.
            updater = new HttpUpdater(BaseConfig.getStoreInner(), 
            LandedorApplication.getInstance().getDataHashValue());
            // dataresid is 0 when no R.raw field matches the app name.
            updater.tryUpdate(dataresid,
            this.rooturl, savepath, cachepath, updaterNotify);
        } catch (Exception e) {
            // Any exception from the constructor or from tryUpdate is reported and the instance
            // returns to idle.
            notify.accept(buildResponse("error",0.0, "exception " + rooturl));
            updater = null;
            this.notify = null;
        }
    }
    
    /**
     * 开始修复, 如果正在运行则返回错误, 否则启动修复任务
     * @param rooturl 数据更新的服务器
     * @param appname 更新的APP名
     * @param notify 更新消息通知
     */
    public void startRepair(String rooturl, String appname, Consumer<String> notify)
    {
        if(updater != null){
            notify.accept(buildResponse("error", 0.0, "RUNNING_NOW"));
            return;
        }

        this.notify = notify;
        if(!buildConfig(rooturl, appname)){
            this.notify = null;
            return;
        }

        try {
            updater = new HttpUpdater(BaseConfig.getStoreInner(), 
            LandedorApplication.getInstance().getDataHashValue());
            // Unlike an update, a repair is started without the packaged raw resource id.
            updater.tryRepair(
            this.rooturl, savepath, cachepath, updaterNotify);
        } catch (Exception e) {
            notify.accept(buildResponse("error", 0.0, "exception " + rooturl));
            updater = null;
            this.notify = null;
        }
    }


    /**
     * 建立相关设置的保存路径和下载缓存用路径
     * @param rooturl 数据更新的服务器
     * @param appname 更新的APP名
     * @return 设置是否成功
     */
    private boolean buildConfig(String rooturl, String appname){
        // Repeats the busy check, so the method also refuses on its own while a job is running.
        if(updater != null){
            notify.accept(buildResponse("error", 0.0, "RUNNING_NOW"));
            return false;
        }

        // Rejects names that could point outside the apps folder, before any field is changed.
        if(!isAppName(appname)){
            notify.accept(buildResponse("error", 0.0, "INVALID_APPNAME"));
            return false;
        }

        this.appname = appname;
        this.rooturl = rooturl;
        // The save folder and the cache folder are both subfolders named after the app.
        this.savepath = new File(BaseConfig.getAppsPath(), appname);
        this.cachepath = new File(BaseConfig.getAppsCache(), appname);
        this.dataresid = 0;
        try {
            // Looks up an R.raw field named exactly like the app to find its packaged data. A name
            // with no such field throws NoSuchFieldException, which is only logged; dataresid
            // stays 0 and the setup still succeeds.
            var field = R.raw.class.getDeclaredField(appname);
            dataresid = field.getInt(null);
            Log.i(TAG, "buildConfig " + appname + " " + dataresid);
        } catch (Exception e) {
            Log.i(TAG, "buildConfig" ,e);
        }
        return true;
    }

    
    /**
     * 取消更新任务
     * @param notify 取消的消息回复
     */
    public void terminate(Consumer<String> notify)
    {
        // Reads the field once so the null check and the call use the same object.
        var localupdater = updater;
        if(localupdater == null){
            // When idle, the caller gets an immediate "idle" message with progress 1.0.
            notify.accept(buildResponse("idle", 1.0, ""));
        }
        else{
            // When a job is running, nothing is sent to this consumer; the result arrives through
            // the job's own consumer via onTerminate.
            localupdater.terminate();
        }
    }
    
    /**
     * 返回目前的更新状态
     * @param notify 目前的更新状态
     */
    public void currentStatus(Consumer<String> notify)
    {
        // lastnotify is only returned while a job is running; before any message has been built it
        // holds "{}".
        if(updater == null){
            notify.accept(buildResponse("idle", 1.0, ""));
        }
        else{
            notify.accept(lastnotify);
        }
    }
 

    /**
     * 建立消息响应的的JSON字符串
     * @param action 状态消息类型
     * @param process 状态进度
     * @param response 状态消息
     * @return 消息响应的的JSON字符串
     */
    private String buildResponse(String action, double process, Object response){
        // Uses the current appname field, which buildConfig set or which still holds an earlier
        // job's name.
        var ret = buildResponse(appname, action, process, response);
        // An empty string means the JSON build failed, so the previous lastnotify is kept.
        if(!ret.isEmpty()){
            lastnotify = ret;
        }
        return ret;
    }

    /**
     * 建立消息响应的的JSON字符串
     * @param appname APP名
     * @param action 状态消息类型
     * @param process 状态进度
     * @param response 状态消息
     * @return 消息响应的的JSON字符串
     */
    private static String buildResponse(String appname, String action, double process, Object response){
        // The result has the form {"appname":…, "action":…, "process":…, "info":…}. A Map is
        // written as a nested object, and any other value is written directly.
        try {
            var writer = new JSONStringer();
            writer.object().key("appname").value(appname).key("action").value(action).key("process").value(process);
            if(response instanceof Map<?,?>){
                writer.key("info").object();
                // The keys are assumed to be Strings; the code only puts String keys into the maps
                // it passes here.
                @SuppressWarnings("unchecked")
                var vmap = (Map<String, Object>)response;
                for(var obj : vmap.entrySet()){
                    writer.key(obj.getKey()).value(obj.getValue());
                }
                writer.endObject();
            }
            else{
                writer.key("info").value(response);
            }
            return writer.endObject().toString();
        } catch (JSONException e) {
            Log.w(TAG, "InnerAppUpdater buildResponse " + action + " " + process  + " " + response, e);
        }
        // Reached only after a JSONException has been logged; callers get an empty string in that
        // case.
        return "";
    }

     
    /**
     * 显示一个APP的相关信息
     * @param appname APP名
     * @param notify 消息回复
     */
    public static void appInfos(String appname, Consumer<String> notify){
        // A static method that leaves the instance state alone, so it can run while a job is
        // active.
        if(!isAppName(appname)){
            notify.accept(buildResponse(appname, "error", 0.0, "invalid appname"));
            return;
        }
        var local =  new File(BaseConfig.getAppsPath(), appname);
        // version.txt is read with the configured local cipher method; if it is missing, the
        // version is "".
        var verfile = new File(local, "version.txt");
        var version = verfile.isFile() ? 
            HttpUpdaterUtils.readStringFromFile(verfile, BaseConfig.getLocalFileCipherMethod()) 
            : "";
        var info = new HashMap<String,Object>();
        info.put("version", version);
        // Replies with action "appinfo" and info {"version": <text>}.
        notify.accept(buildResponse(appname, "appinfo", 0.0, info));
    }
    
    /**
     * 清除一个APP目录
     * @param appname APP名
     * @param notify 消息回复
     */
    public static void appClear(String appname, Consumer<String> notify){
        // Refuses only when the running job is for the same app, compared without case; other apps
        // can be cleared during a job.
        var updater = getInstance().updater;
        if(updater != null && getInstance().appname.equalsIgnoreCase(appname)){
            notify.accept(buildResponse(appname, "error", 0.0, "busy now"));
            return;
        }
        if(!isAppName(appname)){
            notify.accept(buildResponse(appname, "error", 0.0, "invalid appname"));
            return;
        }
        var local =  new File(BaseConfig.getAppsPath(), appname);
        if(local.isDirectory())
        {
            // Deletes the contents first, because File.delete can only remove an empty folder.
            HttpUpdaterUtils.removeDirectoryFiles(local);
            local.delete();
        }
        // If the folder still exists, it is renamed with the current milliseconds added to its
        // name, so the app's own path is free for a new download, and the failure is logged.
        if(local.isDirectory()){
            var remove =  new File(BaseConfig.getAppsPath(), appname + System.currentTimeMillis());
            local.renameTo(remove);
            Log.e(TAG, "InnerAppUpdater appClear failed : " + local + " renameTo : " + remove + " removed : " + !local.isFile());
        }
        // "appclear" is reported even when the folder was only renamed.
        notify.accept(buildResponse(appname, "appclear", 0.0, ""));
    }

    /**
     * APP名是否为单一的目录名
     * @param appname APP名
     * @return 是否为单一的目录名
     */
    private static boolean isAppName(String appname){
        // getName returns only the last path part, so any name with a separator fails; for example
        // "a/b" gives "b", which does not equal "a/b". Null, empty, "." and ".." are rejected
        // explicitly.
        return appname != null && !appname.isEmpty()
            && !".".equals(appname) && !"..".equals(appname)
            && appname.equals(new File(appname).getName());
    }

}
