/*
 * Runs the update to the main screen on Wi-Fi and stops the server, then checks the WebView client
 * on its own. It checks which sttunlocal urls it serves from stored files and which it refuses. It
 * also checks which links it keeps in the view and the config script that onPageFinished hands the
 * page.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landedor.apps.android.BaseConfig;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void clientServesStoredFilesOnlyAndPageFinishHandsTheConfig() throws Exception {
        final UpdateServer server = AppRun.server(new File("stubs/site"));
        try {
            AppRun.wifi(true);
            AppRun.start(AppRun.updateToMainScreen());
        } finally {
            server.stop();
        }
        final WebView webView = BaseConfig.getShowWebView();
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // Even with doubled slashes after the scheme, the url resolves to the stored app.js,
        // served as the plain bytes of stubs/site.
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/ushuedu/app.js").toPath()), client.shouldInterceptRequest(
                webView, FirstRunTest.request("sttunlocal:////localhost/ushuedu/app.js")).getData().readAllBytes());
        // The file exists, so the null below comes from refusing the path with .. and not from a
        // missing file.
        assertTrue(new File(BaseConfig.getStoreInner(), "saved.password.txt").isFile());
        // A path climbing out with .., a file not stored, and a scheme other than sttunlocal all
        // get null, so the WebView would load them on its own.
        for (String refused : new String[] {"sttunlocal://localhost/../saved.password.txt",
                "sttunlocal://localhost/ushuedu/missing.js", "https://localhost/ushuedu/index.html"}) {
            assertNull(refused, client.shouldInterceptRequest(webView, FirstRunTest.request(refused)));
        }
        // local pages stay in the view; a link to another site opens outside it, away from the bridge
        assertFalse(client.shouldOverrideUrlLoading(webView, FirstRunTest.request("sttunlocal://localhost/ushuedu/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(webView, FirstRunTest.request("https://example.com/")));
        final Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/", outside.getDataString());

        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        final String script = AppRun.script("__init__");
        // The config JSON sits between the first and last backquote of the __init__ script.
        final JSONObject config = new JSONObject(script.substring(script.indexOf('`') + 1, script.lastIndexOf('`')));
        assertEquals("com.landedor.ushuedu.android", config.getString("appbundleidentifier"));
        assertEquals("qq.android", config.getString("usertag"));
        assertEquals("landedor", config.getString("org"));
        assertEquals("1.1.3", config.getString("version"));
        assertEquals(15, config.getInt("versioncode"));
        // wifivalid is true because the network was set to Wi-Fi before the update ran.
        assertTrue(config.getBoolean("wifivalid") && config.getBoolean("paynative") && config.getBoolean("alipay"));
        assertFalse(config.getBoolean("loginnative") || config.getBoolean("weixinauth") || config.getBoolean("configupdate"));
    }
}
