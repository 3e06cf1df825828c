/*
 * Base application that keeps a static reference to itself, pins the font scale of its base
 * context, tracks whether the active network is Wi-Fi, and drives a content update or repair for
 * the update screen. A call to startHttpUpdated claims the httpupdatenow flag and starts a new
 * thread. That thread posts the app identifier to the server-info URL, stores the returned updater
 * URL and org in BaseConfig, and only then runs tryUpdate or tryRepair on a fresh HttpUpdater.
 * Progress and results flow back through updaterNotify to the UpdateActivity last registered, held
 * only weakly. It also builds the JSON config sent to the WebView page and caches the package
 * version.
 */
package com.landedor.apps.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.landedor.httpupdater.HttpUpdater;
import com.landedor.httpupdater.HttpUpdaterError;
import com.landedor.httpupdater.HttpUpdaterNotify;
import com.landedor.httpupdater.HttpUpdaterProgress;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Subclasses supply the app-specific identifiers, URLs, flags and activity classes through the
 * abstract methods below; the hook methods default to doing nothing.
 */
public abstract class LandedorApplication extends Application {

    private final static String TAG = "sttunapps";

    /**
     * Assigned in onCreate, so getInstance returns null until the platform has created the
     * application.
     */
    private static LandedorApplication instance;

    public static LandedorApplication getInstance() {
        return instance;
    }

    public abstract String getAppUserTag();
    public abstract String getServerInfoURL();
    public abstract String getIdentifier();
    public abstract String getGuestAccountKey();
    public abstract String getLocalHttpScheme();
    public abstract String getDataHashValue();

    public abstract boolean isDebugClient();
    public abstract boolean isLoginNative();
    public abstract boolean isPayNative();
    public abstract Drawable getApplicationIcon();

    public abstract Class<? extends MainActivity> getMainActivityClass();
    public abstract Class<? extends UpdateActivity> getUpdateActivityClass();
    public abstract JaveScriptObject createJaveScriptObject();

    /**
     * Called from onCreate after instance and BaseConfig are set, so an override can already use
     * getInstance and BaseConfig, and before Wi-Fi tracking starts.
     */
    public void onInitApplication() {

    }

    /**
     * Receives the config stringer with its object still open, so an override may append more
     * key/value pairs before javascriptApplicationInit closes it; an exception thrown here skips
     * the JavaScript call entirely.
     */
    public void onWebViewPageFinished(JSONStringer jsonStringer) throws Exception {

    }

    public void onMainActivityCreated(MainActivity mainActivity) {

    }

    public boolean onMainActivityResult(MainActivity mainActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Blocking network call, run on the worker thread started by startHttpUpdated. Sends
     * {"identifier": ...} and succeeds only when the response's error field equals SERVICE_SUCCEED
     * ignoring case and result.updaterurl is non-empty. An empty body, a parse failure, a missing
     * key or an I/O exception all end as false, the latter ones after being logged.
     */
    private static boolean _httpServerInfo() {
        try {
            String identifier = getInstance().getIdentifier();
            String serverinfourl = getInstance().getServerInfoURL();
            JSONStringer jsonRequest = new JSONStringer();
            jsonRequest.object().key("identifier").value(identifier).endObject();
            String bodyData = jsonRequest.toString();
            Log.i(TAG, "httpServerInfo " + serverinfourl + " " + bodyData);
            String bodyResult = HttpUpdaterUtils.httpPostString(serverinfourl, bodyData);
            if(bodyResult.isEmpty()) return false;
            JSONObject jsonResponse = new JSONObject(bodyResult);
            String error = jsonResponse.getString("error");
            if(!"SERVICE_SUCCEED".equalsIgnoreCase(error)) {
                String message = jsonResponse.getString("message");
                String errordesc = jsonResponse.getString("errordesc");
                Log.i(TAG, "httpServerInfo " + error + "(" + errordesc + ") : " + message);
                return false;
            }
            JSONObject result = jsonResponse.getJSONObject("result");
            String updaterurl = result.getString("updaterurl");
            if(updaterurl.isEmpty()) {
                Log.i(TAG, "HttpUpdate serverinfo bad updaterurl " + updaterurl);
                return false;
            }
            String org = result.getString("org");
            Log.i(TAG, "setUpdaterUrlAndOrg " + updaterurl + " " + org);
            // This has to come before httpupdateraction runs, because startHttpUpdate and
            // startHttpRepair read the updater URL back from BaseConfig.
            BaseConfig.setUpdaterUrlAndOrg(updaterurl, org);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "httpServerInfo Exception", e);
            return false;
        }
    }

    /**
     * Set while an update or repair is in flight and cleared in onCleanup, or when the server
     * info fails, so further startHttpUpdated calls are ignored until then.
     */
    private final AtomicBoolean httpupdatenow = new AtomicBoolean(false);
    /**
     * Created for each run in startHttpUpdate or startHttpRepair and cleared in onCleanup; the
     * network-query callbacks call networkContinue on it.
     */
    private HttpUpdater httpupdater = null;
    /**
     * Chosen in startHttpUpdated before the worker thread starts, so getHttpServerInfo runs the
     * matching update or repair step.
     */
    private Runnable httpupdateraction;
    /**
     * Last Wi-Fi state seen; the initial value is only stored, and later flips are forwarded to
     * BaseConfig.
     */
    private boolean wifivalid = false;
    /**
     * Cached package version; an empty name or a zero code marks it as not yet loaded.
     */
    private String versionName = "";
    private int versionCode = 0;

    /**
     * Weak so a finished UpdateActivity can be collected; every notification checks get() for null
     * and drops the event when the screen is gone.
     */
    private WeakReference<UpdateActivity> currentUpdateActivity = new WeakReference<UpdateActivity>(null);

    void setCurrentUpdateActivity(UpdateActivity updateActivity) {
        currentUpdateActivity = new WeakReference<UpdateActivity>(updateActivity);
    }
    public UpdateActivity getCurrentUpdateActivity() { return currentUpdateActivity.get(); }

    public LandedorApplication() {

    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        BaseConfig.initByApplication(this);
        onInitApplication();
        this.wifivalid = isNetworkWifi();
        ConnectivityManager connectivityManager = getApplicationContext().getSystemService(ConnectivityManager.class);
        if(null != connectivityManager) {
            // Fires on capability changes of the default network; it rereads the active network
            // instead of using the arguments and acts only when the true/false state actually
            // changes.
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    boolean wifivalid = isNetworkWifi();
                    if(LandedorApplication.this.wifivalid != wifivalid ) {
                        LandedorApplication.this.wifivalid = wifivalid;
                        BaseConfig.setWifiValid(LandedorApplication.this.wifivalid);
                        Log.i(TAG, "ConnectivityManager.isNetworkWifi " + wifivalid);
                    }
                }
            });
        }
    }

    @Override protected void attachBaseContext(Context base) {
        // Application resources are built on a base context whose font scale is reset to 1.0.
        super.attachBaseContext(LandedorContextWrapper.wrap(base));
    }

    /**
     * True runs tryUpdate, false runs tryRepair. compareAndSet turns the call into a no-op while a
     * run is in flight, e.g. when UpdateActivity.onResume fires again; the flag is released in
     * onCleanup or when server info fails.
     */
    public void startHttpUpdated(boolean updatenow) {
        if(httpupdatenow.compareAndSet(false, true)) {
            httpupdateraction = updatenow ? this::startHttpUpdate : this::startHttpRepair;
            (new Thread(this::getHttpServerInfo)).start();
        }
    }

    /**
     * Runs on the worker thread. On failure it releases the flag first so a later call can retry,
     * then asks the registered screen to show the error.
     */
    private void getHttpServerInfo() {
        if(_httpServerInfo()) {
            httpupdateraction.run();
        } else {
            httpupdatenow.set(false);
            UpdateActivity updateActivity = currentUpdateActivity.get();
            if(null != updateActivity) {
                updateActivity.onGetServerInfoError();
            }
        }
    }

    private void startHttpUpdate() {
        try {
            // A new updater per run, built from the inner store and the subclass's data hash;
            // tryUpdate also gets the bundled raw resource, the updater URL from server info and
            // the main path and cache.
            httpupdater = new HttpUpdater(BaseConfig.getStoreInner(), getDataHashValue());
            httpupdater.tryUpdate(R.raw.ushuedu, BaseConfig.getUpdaterurl(), BaseConfig.getMainPath(), BaseConfig.getMainCache(), updaterNotify);
        } catch (Exception e) {
            Log.e(TAG, "tryUpdate", e);
        }
    }

    private void startHttpRepair() {
        try {
            // Same as startHttpUpdate but calls tryRepair, which takes no bundled resource.
            httpupdater = new HttpUpdater(BaseConfig.getStoreInner(), getDataHashValue());
            httpupdater.tryRepair(BaseConfig.getUpdaterurl(), BaseConfig.getMainPath(), BaseConfig.getMainCache(), updaterNotify);
        } catch (Exception e) {
            Log.e(TAG, "startRepair", e);
        }
    }

    /**
     * Bridge from the updater to the UI: each callback forwards to the registered UpdateActivity
     * only while it is still alive.
     */
    private final HttpUpdaterNotify updaterNotify = new HttpUpdaterNotify() {

        @Override public void onBegin() {
            UpdateActivity updateActivity = currentUpdateActivity.get();
            if(null != updateActivity) {
                updateActivity.onBegin();
            }
        }

        // On Wi-Fi the updater continues at once; otherwise the user decides: OK continues, while
        // cancel or dismissing the dialog closes the screen. With no screen registered nothing is
        // called, so networkContinue is not reached.
        @Override public void onQueryNetwork() {
            if(isNetworkWifi()) {
                httpupdater.networkContinue();
                return;
            }
            UpdateActivity updateActivity = currentUpdateActivity.get();
            if(null == updateActivity) return;
            new AlertDialog.Builder(updateActivity)
                    .setTitle(R.string.nowifi_dialog_title)
                    .setMessage(R.string.nowifi_dialog_content)
                    .setIcon(getApplicationIcon())
                    .setPositiveButton(R.string.nowifi_dialog_ok,
                            (dialog, which) -> httpupdater.networkContinue())
                    .setNegativeButton(R.string.nowifi_dialog_cancel,
                            (dialog, which) -> updateActivity.finish())
                    .setOnCancelListener(dialog -> updateActivity.finish())
                    .show();
        }

        @Override public void onError(HttpUpdaterError error, String message) {
            UpdateActivity updateActivity = currentUpdateActivity.get();
            if(null != updateActivity) {
                updateActivity.onError(error, message);
            }
        }

        @Override public void onProgress(HttpUpdaterProgress progress, int cursize, String current) {
            UpdateActivity updateActivity = currentUpdateActivity.get();
            if(null != updateActivity) {
                updateActivity.onProgress(progress, cursize, current);
            }
        }

        @Override public void onUpdateDone(DoneStatus status) {
            UpdateActivity updateActivity = currentUpdateActivity.get();
            if(null != updateActivity) {
                updateActivity.onUpdateDone(status);
            }
        }

        @Override public void onRepairDone() {
            UpdateActivity updateActivity = currentUpdateActivity.get();
            if(null != updateActivity) {
                updateActivity.onRepairDone();
            }
        }

        // Ends a run by dropping the updater and clearing httpupdatenow, so the next
        // startHttpUpdated can begin.
        @Override public void onCleanup() {
            UpdateActivity updateActivity = currentUpdateActivity.get();
            if(null != updateActivity) {
                updateActivity.onCleanup();
            }
            httpupdater = null;
            httpupdatenow.set(false);
        }

        @Override public void onTerminate() {

        }
    };

    /**
     * False when there is no connectivity service, no active network or no capabilities for it.
     */
    public boolean isNetworkWifi() {
        ConnectivityManager connectivityManager = getApplicationContext().getSystemService(ConnectivityManager.class);
        if(null == connectivityManager) return false;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if(null == activeNetwork) return false;
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        return null != networkCapabilities && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Sends the app config to the page by calling window.inandroidapp.__init__ with the JSON
     * wrapped in a String.raw template literal, so JSON escapes reach the page unchanged; the
     * guard makes the script a no-op when the page defines no such hook. configupdate is the
     * inverse of isdebug.
     */
    public void javascriptApplicationInit(WebView webView, boolean isdebug) {
        try {
            LandedorApplication landedorApplication = getInstance();
            String identifier = landedorApplication.getIdentifier();
            String appUserTag = landedorApplication.getAppUserTag();
            JSONStringer jsonApplicationConfig = new JSONStringer();
            jsonApplicationConfig.object()
                    .key("configupdate").value(!isdebug)
                    .key("appbundleidentifier").value(identifier)
                    .key("usertag").value(appUserTag)
                    .key("org").value(BaseConfig.getAppOrg())
                    .key("version").value(getAppVersionName())
                    .key("versioncode").value(getAppVersionCode())
                    .key("osversion").value(BaseConfig.osversion)
                    .key("clientdebug").value(BaseConfig.isClientDebug())
                    .key("wifivalid").value(getInstance().isNetworkWifi())
                    .key("paynative").value(isPayNative())
                    .key("loginnative").value(isLoginNative());
            // The object is still open here so the hook can add keys; endObject on the next
            // statement closes it.
            onWebViewPageFinished(jsonApplicationConfig);
            String evaluateJavascript = "if(window.inandroidapp && window.inandroidapp.__init__) window.inandroidapp.__init__("
                    + "String.raw `"
                    + jsonApplicationConfig.endObject().toString()
                    + "`);";
            webView.evaluateJavascript(evaluateJavascript, null);
            Log.i(TAG, "inandroidapp.__init__ : " + evaluateJavascript);
        } catch (Exception e) {
            Log.e(TAG, "inandroidapp.__init__", e);
        }
    }

    public boolean isDebugVersionNow() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        // True when the installed package is debuggable, read from the FLAG_DEBUGGABLE bit of the
        // application flags.
        return 0 < (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    /**
     * Loads the version lazily and reuses it once the name is non-empty and the code positive. API
     * 33 and up use the PackageInfoFlags overload, older releases the int-flags one; a missing own
     * package is rethrown unchecked.
     */
    private void buildApplicationVersionNameAndCode() {
        if(!versionName.isEmpty() && 0 < versionCode) return;
        PackageManager packageManager = getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags packageInfoFlags = PackageManager.PackageInfoFlags.of(0);
                packageInfo = packageManager.getPackageInfo(getPackageName(), packageInfoFlags);
            } else {
                packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            }
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public String getAppVersionName() {
        buildApplicationVersionNameAndCode();
        return versionName;
    }

    public int getAppVersionCode() {
        buildApplicationVersionNameAndCode();
        return versionCode;
    }

    /**
     * In client debug mode adds landedor=true as a query parameter: "index.html" becomes
     * "index.html?landedor=true", "a.html?x=1" becomes "a.html?x=1&landedor=true".
     */
    public String prepareIndexHtml(String indexurl) {
        if(BaseConfig.isClientDebug()) {
            if(-1 == indexurl.indexOf('?')) {
                indexurl += "?landedor=true";
            } else {
                indexurl += "&landedor=true";
            }
        }
        return indexurl;
    }

}
