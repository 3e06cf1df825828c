/*
 * Runs the whole start-up path and prints each step instead of asserting. It serves stubs/site,
 * launches the launcher activity and steps the main looper until the update screen starts another
 * activity. It then opens that activity and asks its WebView client for the page the WebView
 * loads. A not-on-Wi-Fi dialog that appears while waiting is answered OK once, so the update can
 * go on. The server is stopped in finally, even when waiting times out.
 */
package com.landedor.ushuedu.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.landedor.apps.android.BaseConfig;
import com.landedor.apps.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/**
 * The start command (see README): runs the app in Robolectric as a device starts it, against the
 * update server stand-in serving stubs/site, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        final UpdateServer server = AppRun.server(new File("stubs/site"));
        try {
            final Activity update = AppRun.launch().get();
            final TextView info = update.findViewById(R.id.textViewInfo);
            final Intent[] started = new Intent[1];
            // Holds the dialog already clicked, so a dialog that stays the latest one is not
            // clicked again on each looper step.
            final Dialog[] answered = new Dialog[1];
            AppRun.waitUntil("the main screen", () -> {
                final Dialog noWifi = ShadowAlertDialog.getLatestDialog();
                if (noWifi instanceof android.app.AlertDialog && noWifi != answered[0]) {
                    answered[0] = noWifi;
                    System.out.println("update screen asks: not on Wi-Fi, download? -> OK");
                    ((android.app.AlertDialog) noWifi).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                // getNextStartedActivity takes the intent off the queue, so it is kept in started
                // for opening the main screen afterwards.
                return (started[0] = shadowOf(update).getNextStartedActivity()) != null;
            });
            System.out.println("update screen shows: " + info.getText());
            // Requests whose path holds /.dir. are left out of the printout.
            server.requests.stream().filter(r -> !r.contains("/.dir.")).forEach(r -> System.out.println("server served: " + r));

            AppRun.start(started[0]);
            final WebView webView = BaseConfig.getShowWebView();
            final String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("main screen loads: " + url);
            final WebResourceResponse page = shadowOf(webView).getWebViewClient()
                    .shouldInterceptRequest(webView, FirstRunTest.request(url));
            System.out.println("its WebView client serves (" + page.getMimeType() + "):");
            System.out.println(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }
}
