/*
 * Holds process-wide configuration for an app whose UI is a single WebView: directory layout, the
 * local URL scheme, a device id and the shared WebView itself. The application calls
 * initByApplication first, which fills the path fields that the getters, getDeviceUUID and the
 * request interceptor read later. getShowWebView lazily builds the one WebView, loading pages
 * through MyWebViewClient, which serves local-scheme URLs from files under the root path read
 * through a cipher. MyWebChromeClient answers page permission and file chooser requests through
 * whichever MainActivity setMainActivity last stored, and a new client is built each time that
 * activity changes.
 */
package com.landedor.apps.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.landedor.httpupdater.CipherMethod;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.CipherInputStream;

public final class BaseConfig {

    public static final String TAG = "sttunapps" ;

    public static final String osversion = Build.VERSION.RELEASE;

    ////////////////////////////////////////////////////////////////////////////
    private static String localscheme = "sttunlocal";
    public static final int course_cache_max_count = 8 ;
    private static boolean _clientdebug = false;
    private static final boolean log_sttunlocal_http = false;

    /**
     * All of these stay null until initByApplication runs, and any of them may stay null if it
     * throws partway.
     */
    private static File storeinner, rootpath, cachepath;
    private static File mainpath, maincache, coursepath, coursecache, appspath, appscache ;
    private static String updaterurl ;
    private static String apporg ;

    /**
     * Set to true by onPageFinished and never reset in this class.
     */
    private static boolean webviewloaded = false ;
    /**
     * Weak so this static field does not keep a destroyed activity alive; get() can return null at
     * any time.
     */
    private static WeakReference<MainActivity> mainActivity = new WeakReference<MainActivity>( null );
    /**
     * Single instance, built on first getShowWebView call and kept for the whole process.
     */
    private static WebView showwebview = null ;

    ////////////////////////////////////////////////////////////////////////////

    public static String  getLocalScheme()
    {
        return BaseConfig.localscheme;
    }

    public static File    getStoreInner() { return BaseConfig.storeinner; }
    public static File    getRootpath()   { return BaseConfig.rootpath; }
    public static File    getMainPath()   { return BaseConfig.mainpath; }
    public static File    getMainCache()  { return BaseConfig.maincache; }
    public static File    getAppsPath()   { return BaseConfig.appspath; }
    public static File    getAppsCache()  { return BaseConfig.appscache; }
    public static File    getCoursepath()   { return BaseConfig.coursepath; }
    public static File    getCoursecache()  { return BaseConfig.coursecache; }
    public static String  getUpdaterurl() {return updaterurl ;}
    public static String  getAppOrg() {return apporg ;}
    public static boolean isClientDebug() { return BaseConfig._clientdebug; }
    public static MainActivity getMainActivity() { return BaseConfig.mainActivity.get(); }
    /**
     * Compares the application's user tag against a fixed tag, ignoring case; a null tag gives
     * false.
     */
    public static boolean isProductHuawei()
    {
        return "huawei.android"
                .equalsIgnoreCase( LandedorApplication.getInstance().getAppUserTag() );
    }
    public static boolean isProductXiaomi()
    {
        return "xiaomi.android"
                .equalsIgnoreCase( LandedorApplication.getInstance().getAppUserTag() );
    }
    public static void setUpdaterUrlAndOrg( final String updater , final String org )
    {
        updaterurl = updater ; apporg = org ;
    }

    /**
     * The new chrome client registers its launcher with getMainActivity() while it is being
     * constructed, so the reference must be stored first. AndroidX allows that registration only
     * before the activity reaches STARTED, so this must run early in the activity's life.
     */
    static void setMainActivity(MainActivity val) {
        mainActivity = new WeakReference<>(val);
        // a new main activity (recreated or started again) registers its own file chooser launcher
        if ( showwebview != null )
            showwebview.setWebChromeClient( MyWebChromeClient.chromeClient = new MyWebChromeClient() );
    }

    /**
     * Builds the WebView on first call and returns the same one afterwards. It uses the
     * application context, so it can be moved between activities and outlives them.
     */
    public static WebView  getShowWebView()
    {
        if ( showwebview == null )
        {
            showwebview = new WebView(LandedorApplication.getInstance().getApplicationContext()) {
                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                    super.onScrollChanged(l, t, oldl, oldt);
                    // Snaps back to the top-left after every scroll, so the page content never
                    // stays scrolled.
                    scrollTo(0, 0);
                }
            };
            showwebview.setWebViewClient(new MyWebViewClient());
            MyWebChromeClient.chromeClient = new MyWebChromeClient();
            showwebview.setWebChromeClient( MyWebChromeClient.chromeClient );
            // Passing true also deletes cached files on disk, so each process starts without
            // cached content.
            showwebview.clearCache(true) ;
            // This is a static setting for all WebViews in the process; it is on if either the
            // client debug flag or the application's debug version flag is set.
            WebView.setWebContentsDebuggingEnabled(
                    BaseConfig.isClientDebug() || (LandedorApplication.getInstance().isDebugVersionNow()) ) ;

            showwebview.addJavascriptInterface( LandedorApplication.getInstance().createJaveScriptObject(),
                                                "androidapp" );
            WebSettings settings = showwebview.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setDomStorageEnabled(true);
            settings.setUserAgentString(settings.getUserAgentString() + " landedor.com");

            showwebview.setVisibility(View.INVISIBLE);
            // The view starts hidden and becomes visible 1000 ms later, whether or not the page
            // has finished loading.
            showwebview.postDelayed(() -> {
                showwebview.setVisibility(View.VISIBLE);
            }, 1000) ;
            LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            showwebview.setLayoutParams(rparams);
            final String uriaddr = BaseConfig.getLocalScheme() + "://localhost/ushuedu/index.html";
            final String uripath = LandedorApplication.getInstance().prepareIndexHtml(uriaddr);
            showwebview.loadUrl( uripath );

        }
        return showwebview ;
    }

    /**
     * Precondition: getShowWebView has already created a chrome client, because chromeClient
     * starts out null.
     */
    static ValueCallback<Uri[]> getWebChromeClientFilePathCallback()
    {
        return MyWebChromeClient.chromeClient.filePathCallback ;
    }


    /**
     * Must run before the getters, getDeviceUUID or the WebView are used. Any exception is only
     * logged, so fields not yet assigned at that point stay null.
     */
    static void initByApplication(LandedorApplication sttunapp)
    {
        try
        {
            Context context = sttunapp.getApplicationContext();
            BaseConfig.localscheme = sttunapp.getLocalHttpScheme();
            BaseConfig._clientdebug = sttunapp.isDebugClient();
            BaseConfig.storeinner = context.getFilesDir().getCanonicalFile();
            BaseConfig.rootpath = new File(BaseConfig.storeinner, "httpmain");
            File extfilesdir = context.getExternalFilesDir("httpmaincache");
            // getExternalFilesDir returns null when shared storage is unavailable; the cache then
            // falls back to the internal cache directory plus httpmain.
            File extcachedir = extfilesdir == null ? null : extfilesdir.getCanonicalFile();
            if (extcachedir == null) {
                extcachedir = new File(context.getCacheDir().getCanonicalFile(), "httpmain");
            }
            BaseConfig.cachepath = extcachedir ;

            Log.i(TAG, "mainpath " + BaseConfig.rootpath);
            Log.i(TAG, "cachepath " + BaseConfig.cachepath);

            BaseConfig.mainpath = new File(BaseConfig.rootpath, "ushuedu");
            BaseConfig.maincache = new File(BaseConfig.cachepath, "ushuedu");

            BaseConfig.coursepath = new File(BaseConfig.rootpath, "course");
            BaseConfig.coursecache = new File(BaseConfig.cachepath, "course");

            BaseConfig.appspath = new File(BaseConfig.rootpath, "apps");
            BaseConfig.appscache = new File(BaseConfig.cachepath, "apps");

            // mkdirs results are ignored; a directory that cannot be created only shows up later
            // when files are read or written.
            BaseConfig.mainpath.mkdirs();
            BaseConfig.maincache.mkdirs();

            BaseConfig.coursepath.mkdirs();
            BaseConfig.coursecache.mkdirs();

            BaseConfig.appspath.mkdirs();
            BaseConfig.appscache.mkdirs();

            String packagename = LandedorApplication.getInstance().getPackageName();
            String identifier = LandedorApplication.getInstance().getIdentifier();
            Log.i(TAG, "packagename : " + packagename);
            Log.i(TAG, "identifier : " + identifier);
        }
        catch (Exception ee )
        {
            Log.e(TAG, "initByApplication", ee);
        }
    }

    /**
     * Returns the first line of device.uuid.txt in the internal files directory. If that file
     * cannot be read, it creates a random UUID, writes it and returns it. If the write fails, the
     * new id is still returned but a later call generates another. An existing empty file yields
     * null.
     */
    public static String getDeviceUUID()
    {
        final String uuidfilename = "device.uuid.txt" ;
        final File uuidfile = new File( BaseConfig.storeinner , uuidfilename ) ;
        try ( BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(uuidfile), StandardCharsets.UTF_8 ) ) )
        {
            return reader.readLine() ;
        }
        catch(Exception ee)
        {
            Log.i(TAG, "read " + uuidfile.getName(), ee);
        }
        String uuid = UUID.randomUUID().toString() ;
        try ( PrintStream writer = new PrintStream( uuidfile, StandardCharsets.UTF_8.name() ) )
        {
            writer.println( uuid );
        }
        catch(Exception ee)
        {
            Log.e(TAG, "save " + uuidfile.getName(), ee);
        }
        return uuid ;
    }

    /**
     * Dropped when no activity is alive. Otherwise the call is posted to the UI thread, because
     * WebView methods must run there; valid=false produces
     * window.inandroidapp.__wifiValid__(false);. Requires showwebview to exist.
     */
    public static void setWifiValid( final boolean valid)
    {
        MainActivity activity = mainActivity.get();
        if ( activity != null )
        {
            activity.runOnUiThread(() -> {
                String script = "window.inandroidapp.__wifiValid__("
                        + (valid ? "true" : "false") + ");";
                showwebview.evaluateJavascript(script, null);
                Log.i(BaseConfig.TAG, "inandroidapp.__wifiValid__ : " + script);
            });
        }
    }

    public static CipherMethod getLocalFileCipherMethod()
    {
        return MyWebViewClient.getCipherMethod() ;
    }


    ////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////
    // WebView Client
    private static final class MyWebViewClient extends WebViewClient
    {
        /**
         * Built once on first use from the internal files directory and the application's data
         * hash, then shared by every request.
         */
        private static CipherMethod ciphermethod = null;

        /**
         * Handles URLs written with four slashes. This literal does not follow localscheme, and
         * the text after it is used as a path relative to the root.
         */
        private static final String bad_request_url_prefix = "sttunlocal:////localhost/" ;

        /**
         * Checked exceptions from CipherMethod.create are wrapped in RuntimeException; within
         * shouldInterceptRequest that is caught and the request gets a null response.
         */
        private static CipherMethod getCipherMethod() {
            try
            {
                if ( ciphermethod == null )
                    ciphermethod = CipherMethod.create(BaseConfig.getStoreInner(),
                            LandedorApplication.getInstance().getDataHashValue());
                return ciphermethod;
            }
            catch ( Exception ee )
            {
                throw new RuntimeException(ee) ;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(BaseConfig.TAG, "onPageFinished " + url + " : "
                        + view.getWidth() + " " + view.getHeight());
            // Marks the page loaded before handing the view to the application's JavaScript setup.
            webviewloaded = true ;
            LandedorApplication.getInstance().javascriptApplicationInit( view, true );
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Log.v( BaseConfig.TAG, "shouldOverrideUrlLoading 2" + req.getUrl());
            // Returning false lets the WebView load local-scheme URLs itself, which then reach
            // shouldInterceptRequest.
            if ( BaseConfig.getLocalScheme().equalsIgnoreCase( req.getUrl().getScheme() ) )
                return false;
            // other pages open outside this view, which holds the androidapp bridge
            try
            {
                // NEW_TASK is needed because the view's context is the application context, not an
                // activity.
                view.getContext().startActivity( new Intent( Intent.ACTION_VIEW, req.getUrl() )
                        .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
            }
            catch ( Exception ee )
            {
                Log.e(BaseConfig.TAG, "shouldOverrideUrlLoading " + req.getUrl(), ee);
            }
            // True even when no activity could handle the URL, so the view never navigates away
            // from local pages.
            return true;
        }

        /**
         * Fallback used only when MimeTypeMap has no type for the extension; only js is mapped,
         * and anything else yields null.
         */
        private String buildMimeCustom(final String file_name_extension_lowcase )
        {
            switch( file_name_extension_lowcase )
            {
                case "js": return "text/javascript" ;
            }
            return null ;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest reqval) {
            String inpath = null ;
            Uri inuri = reqval.getUrl();
            final String request_url = inuri.toString();
            if ( request_url.startsWith( bad_request_url_prefix ) )
            {
                inpath = request_url.substring( bad_request_url_prefix.length() ) ;
            }
            else
            {
                String scheme = inuri.getScheme() ;
                if ( !BaseConfig.getLocalScheme().equalsIgnoreCase(scheme) )
                    return null;
                inpath = inuri.getPath() ;
            }
            try
            {
                String extname = MimeTypeMap.getFileExtensionFromUrl(inpath);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extname);
                if ( mime == null )
                    mime = buildMimeCustom( extname.toLowerCase() ) ;
                Log.v(BaseConfig.TAG, "shouldInterceptRequest " + inuri + " " + inpath
                        + " extname = " + extname + " mime = " + mime);
                File rootreal = BaseConfig.getRootpath().getCanonicalFile();
                File inpathreal = new File(rootreal, inpath).getCanonicalFile();
                // Canonical paths resolve .. and links, so /../x becomes a sibling of the root and
                // is refused. The added separator also refuses the root itself and sibling folders
                // whose names merely begin with the root's name.
                if ( !inpathreal.getPath().startsWith( rootreal.getPath() + File.separator ) )
                {
                    Log.e(BaseConfig.TAG, "shouldInterceptRequest " + inuri + " outside root " + inpathreal );
                    return null ;
                }
                if ( !inpathreal.isFile() )
                {
                    Log.e(BaseConfig.TAG, "shouldInterceptRequest " + inuri + " lost file " + inpathreal );
                    return null ;
                }

                byte[] byteents = new byte[0];
                // The file bytes pass through the cipher from getCipher(false), and the whole
                // result is buffered in memory before the response is built.
                try ( InputStream infiledecode = new CipherInputStream( new FileInputStream(inpathreal),
                                                 getCipherMethod().getCipher(false) ))
                {
                    try (ByteArrayOutputStream bastream = new ByteArrayOutputStream())
                    {
                        HttpUpdaterUtils.copyIOStream(infiledecode, bastream);
                        byteents = bastream.toByteArray();
                    }
                }
                // utf-8 is declared for every response, including non-text files; mime may be null
                // when neither lookup knows the extension.
                return new WebResourceResponse(mime, "utf-8",
                        new ByteArrayInputStream(byteents));
            }
            catch ( Exception ee )
            {
                Log.e(BaseConfig.TAG, "shouldInterceptRequest " + inuri, ee);
            }

            return null;
        }
    }


    ////////////////////////////////////////////////////////////////////////
    private static final class MyWebChromeClient extends WebChromeClient {
        /**
         * The instance most recently installed on the WebView; file chooser results are delivered
         * through this field, not through the instance that launched the chooser.
         */
        private static MyWebChromeClient chromeClient = null ;

        /**
         * Held between launching the chooser and its result; it must receive exactly one value so
         * the WebView can open another chooser.
         */
        private ValueCallback<Uri[]> filePathCallback;

        /**
         * Registered once, when the client is constructed, with the main activity of that moment;
         * null if no activity existed then.
         */
        private final ActivityResultLauncher<Intent> filechooserlauncher =
                BaseConfig.getMainActivity() == null ? null : BaseConfig.getMainActivity().registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                onFileChooserResult(result);
                            }
                        });

        MyWebChromeClient() {
        }


        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // only the app's own pages get what they ask for
            if ( BaseConfig.getLocalScheme().equalsIgnoreCase( request.getOrigin().getScheme() ) )
                request.grant(request.getResources());
            else
                request.deny();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            MainActivity mainactivity = BaseConfig.getMainActivity() ;
            // Returning false tells the WebView that no chooser is shown.
            if ( mainactivity == null ) return false ;
            this.filePathCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            filechooserlauncher.launch(intent);// 跳转到相册

            return true;
        }

        private void onFileChooserResult(ActivityResult data) {
            // With RESULT_OK, the chosen item's Uri from the returned Intent is passed on as a
            // one-element array. Any other result sends null, which the WebView treats as a
            // cancelled chooser.
            if (data.getResultCode() == Activity.RESULT_OK) {
                Uri[] uria = {data.getData().getData()};
                BaseConfig.getWebChromeClientFilePathCallback().onReceiveValue(uria);
            } else {
                BaseConfig.getWebChromeClientFilePathCallback().onReceiveValue(null);
            }
        }

    }


}
