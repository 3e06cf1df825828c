/*
 * Hosts the WebView that is shared across the app. On create it registers itself in BaseConfig so
 * that JaveScriptObject calls can reach it, requests any network permissions not yet granted, and
 * moves the shared WebView into its layout. The application object is given onCreate and activity
 * results first, and handling falls back to the framework only when the application does not take
 * the result.
 */
package com.landedor.apps.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "sttunapps";
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be registered before page scripts run, because every JaveScriptObject method
        // returns early when BaseConfig has no main activity.
        BaseConfig.setMainActivity(this);

        ArrayList<String> needPermissions = new ArrayList<>(Arrays.asList(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE"));
    
        // Keeps only the permissions not yet granted, so a request is made only when one of them
        // is missing; the request code is 0.
        needPermissions.removeIf(s ->  ActivityCompat.checkSelfPermission(this, s)
            == PackageManager.PERMISSION_GRANTED);
    
        if (!needPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    needPermissions.toArray(new String[0]), 0
            );
        }

        WebView webview = BaseConfig.getShowWebView();
        ViewParent parent = webview.getParent();
        // A View can have only one parent, and addView throws if it already has one, so the shared
        // WebView is first detached from any earlier container.
        if(parent instanceof ViewGroup){
            ((ViewGroup)parent).removeView(webview);
        }
        ((WebView)findViewById(R.id.webview)).addView(webview);

        Log.i(TAG, "MainActivity.onCreate " + this);
        LandedorApplication.getInstance().onMainActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the layout's WebView container so the shared WebView has no parent when the next
        // activity instance adopts it.
        Log.i(TAG, "MainActivity.onDestroy " + this);
        ((WebView)findViewById(R.id.webview)).removeAllViews();
    }


    void startRepair(){
            Intent intent = new Intent(this, LandedorApplication.getInstance().getUpdateActivityClass());
            // Starts the activity class that the application provides, with the boolean extra
            // "__reqair__" set to true.
            intent.putExtra("__reqair__", true);
            startActivity(intent);
    }
 
    @Override
    public void onBackPressed() {
        // The back key has an effect only when isProductHuawei is true; otherwise it is ignored.
        if (BaseConfig.isProductHuawei()) {
            super.onBackPressed();
        }
    }

    void showClassRoom(String name)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // The application handles the result first; the default handling runs only when the
        // application returns false.
        if(!LandedorApplication.getInstance().onMainActivityResult(this, requestCode, resultCode, intent)){
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
