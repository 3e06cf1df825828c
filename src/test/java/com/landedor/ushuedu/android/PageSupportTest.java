package com.landedor.ushuedu.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.landedor.apps.android.BaseConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PageSupportTest {
    @Test
    public void fileInputPicksAnImageAndPermissionRequestsAreGranted() throws Exception {
        final Activity main = AppRun.main();
        final WebView webView = BaseConfig.getShowWebView();
        final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final Uri[][] picked = new Uri[1][];
        final Uri image = Uri.parse("content://media/external/images/media/7");
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            picked[0] = new Uri[0];
            chrome.onShowFileChooser(webView, uris -> picked[0] = uris, null);
            final ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
            assertEquals("image/*", chooser.intent.getType());
            shadowOf(main).receiveResult(chooser.intent, result, new Intent().setData(image));
            AppRun.waitUntil("the page's callback", () -> picked[0] == null || picked[0].length > 0);
            assertArrayEquals(result == Activity.RESULT_OK ? new Uri[] {image} : null, picked[0]);
        }

        final String[][] granted = new String[1][];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("sttunlocal://localhost/"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);
    }
}
