/*
 * Drives the main screen's WebChromeClient the way a page would and checks what the page gets
 * back. For the file input, it fires onShowFileChooser, answers the chooser that the activity
 * started with a chosen image or a cancel, and waits for the page's callback. It does this once
 * more after the activity is recreated. For permissions, the same client gets a
 * camera-and-microphone request from a local-scheme origin and from a web origin, and each grant
 * or deny is recorded in order.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.landedor.apps.android.BaseConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PageSupportTest {
    /**
     * Every successful pick must hand the page exactly this one URI.
     */
    private static final Uri IMAGE = Uri.parse("content://media/external/images/media/7");

    @Test
    public void fileInputPicksAnImageAndOnlyLocalPagesGetPermissions() throws Exception {
        final ActivityController<? extends Activity> main =
                AppRun.start(new Intent(RuntimeEnvironment.getApplication(), UshuEducationMainActivity.class));
        assertArrayEquals(new Uri[] {IMAGE}, pick(main.get(), Activity.RESULT_OK));
        // A cancelled result reaches the page as null, not as an empty array, and pick's wait
        // accepts null for this reason.
        assertNull(pick(main.get(), Activity.RESULT_CANCELED));
        // the main screen created again, as when the device turns, picks through its own launcher
        assertArrayEquals(new Uri[] {IMAGE}, pick(main.recreate().get(), Activity.RESULT_OK));

        // Answers are collected in the order the requests are sent, so the comparison below also
        // checks that the local origin is answered first.
        final List<String> answers = new ArrayList<>();
        for (String origin : new String[] {"sttunlocal://localhost/", "https://example.com/"}) {
            shadowOf(BaseConfig.getShowWebView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
                // The resources are joined in the order the client passes them, so the expected
                // string lists video before audio.
                public void grant(String[] resources) { answers.add(origin + " granted " + String.join(" ", resources)); }
                public void deny() { answers.add(origin + " denied"); }
            });
        }
        assertEquals(List.of("sttunlocal://localhost/ granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + " "
                + PermissionRequest.RESOURCE_AUDIO_CAPTURE, "https://example.com/ denied"), answers);
    }

    /** The page's file input: the chooser that the main screen starts, its result, and what the page gets. */
    private static Uri[] pick(Activity main, int result) throws Exception {
        final WebView webView = BaseConfig.getShowWebView();
        // Starts as an empty array so the wait below can treat only null or a non-empty array as
        // the page's answer.
        final Uri[][] picked = {new Uri[0]};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null);
        final ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        shadowOf(main).receiveResult(chooser.intent, result, new Intent().setData(IMAGE));
        // Polls instead of reading picked at once, so a callback that arrives after receiveResult
        // is still seen.
        AppRun.waitUntil("the page's callback", () -> picked[0] == null || picked[0].length > 0);
        return picked[0];
    }
}
