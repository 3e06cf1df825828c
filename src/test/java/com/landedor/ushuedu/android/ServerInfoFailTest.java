/*
 * Covers the server info step. The first test deletes serverinfo.properties from a site copy, so
 * the UpdateServer answers IDENTIFIER_UNKNOWN. The update screen must then show the
 * ServerInfoFailed text, and its Done button must open the main screen. Pausing and resuming the
 * update screen must then send a second POST /serverinfo. The second test posts a Chinese
 * identifier with the apache client and expects the server to echo it back unchanged.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.landedor.apps.android.R;
import com.landedor.httpupdater.httpclient.LandedorHttpClient;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ServerInfoFailTest {
    @Test
    public void unknownIdentifierShowsErrorDoneOpensMainAndALaterRunStarts() throws Exception {
        final File site = AppRun.site();
        // Without this file serverInfo finds no tree for any identifier and answers with the
        // IDENTIFIER_UNKNOWN error.
        Files.delete(new File(site, "serverinfo.properties").toPath());
        final UpdateServer server = AppRun.server(site);
        try {
            final ActivityController<? extends Activity> controller = AppRun.launch();
            final Activity update = controller.get();
            final View done = update.findViewById(R.id.buttonDone);
            AppRun.waitUntil("the Done button", () -> done.getVisibility() == View.VISIBLE);
            assertEquals(update.getString(R.string.ServerInfoFailed),
                    ((TextView) update.findViewById(R.id.textViewInfo)).getText().toString());

            done.performClick();
            assertEquals(UshuEducationMainActivity.class.getName(),
                    shadowOf(update).getNextStartedActivity().getComponent().getClassName());

            controller.pause().resume();
            // A count of exactly 2 shows that the resume, and not only the first launch, asked for
            // server info.
            AppRun.waitUntil("a second server info request",
                    () -> server.requests.stream().filter("POST /serverinfo"::equals).count() == 2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void olderDevicesClientPostsTheIdentifierAsUtf8() throws Exception {
        final UpdateServer server = AppRun.server(AppRun.site());
        try {
            final String answer = LandedorHttpClient.apache().postString(AppRun.serverUrl() + "/serverinfo", "{\"identifier\":\"乌苏教育\"}");
            // On an unknown identifier the server echoes the matched identifier as errordesc, so
            // this exact match fails if the client sent anything but UTF-8.
            assertEquals("乌苏教育", new JSONObject(answer).getString("errordesc"));
        } finally {
            server.stop();
        }
    }
}
