/*
 * Follows a first start on Wi-Fi from the launcher to the main screen. The update unpacks the
 * bundled data and downloads only the changed files from a server on stubs/site. It stores them
 * with the folder's meta, then opens the main activity. That activity's WebView client must serve
 * the stored page as its plain bytes.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.landedor.apps.android.BaseConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private UpdateServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstRunUnpacksBundleDownloadsChangedFilesAndOpensMainScreen() throws Exception {
        // Kept in a field so that @After stops the server even when a check fails.
        server = AppRun.server(new File("stubs/site"));
        AppRun.wifi(true);
        final Intent started = AppRun.updateToMainScreen();
        assertEquals(UshuEducationMainActivity.class.getName(), started.getComponent().getClassName());

        // the bundle held index.html already: only app.js, which differs, came from the server
        assertTrue(server.requests.contains("GET /ushuedu/app.js"));
        assertFalse(server.requests.contains("GET /ushuedu/index.html"));
        final File stored = new File(BaseConfig.getMainPath(), "index.html");
        final byte[] plain = Files.readAllBytes(new File("stubs/site/ushuedu/index.html").toPath());
        // The stored bytes differ from the served ones, while the client below hands back the
        // plain bytes, so the file is kept on disk in another form.
        assertFalse(java.util.Arrays.equals(plain, Files.readAllBytes(stored.toPath())));
        // The stored .dir.files.meta must equal the meta the server builds for the same folder.
        assertEquals(UpdateServer.filesMeta(new File("stubs/site/ushuedu")),
                Files.readString(new File(BaseConfig.getMainPath(), ".dir.files.meta").toPath()));

        AppRun.start(started);
        final WebView webView = BaseConfig.getShowWebView();
        final String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("sttunlocal://localhost/ushuedu/index.html", url);
        final WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url));
        assertNotNull(page);
        assertArrayEquals(plain, page.getData().readAllBytes());
    }

    /**
     * A bare GET for the main frame with no headers, enough to ask a WebView client for a url;
     * other tests use it too.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
