/*
 * Checks the repair path against a local UpdateServer. After an update reaches the main screen,
 * the installed app.js is overwritten and the page calls doRepair, which must start a screen
 * carrying the "__reqair__" extra. Once that screen shows its Done button, the test checks the
 * done message, that app.js was fetched again, and that the file, decrypted with the app's local
 * cipher, matches the served bytes. Clicking Done must finish the screen.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.landedor.apps.android.BaseConfig;
import com.landedor.apps.android.R;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class RepairTest {
    @Test
    public void doRepairFetchesDamagedFileAgainAndDoneCloses() throws Exception {
        final UpdateServer server = AppRun.server(new File("stubs/site"));
        try {
            AppRun.wifi(true);
            // A one-element array so the lambda in the wait below can store the next started
            // intent in it.
            final Intent[] started = {AppRun.updateToMainScreen()};
            final Activity main = AppRun.start(started[0]).get();

            final File appJs = new File(BaseConfig.getMainPath(), "app.js");
            Files.writeString(appJs.toPath(), "damaged");
            // Cleared after the first update so that the contains check below sees only the
            // requests the repair made.
            server.requests.clear();
            AppRun.page("doRepair");
            AppRun.waitUntil("the repair screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
            assertTrue(started[0].getBooleanExtra("__reqair__", false));
            final Activity repair = AppRun.start(started[0]).get();
            final View done = repair.findViewById(R.id.buttonDone);
            AppRun.waitUntil("the Done button", () -> done.getVisibility() == View.VISIBLE);

            assertEquals(repair.getString(R.string.update_repair_done),
                    ((TextView) repair.findViewById(R.id.textViewInfo)).getText().toString());
            assertTrue(server.requests.contains("GET /ushuedu/app.js"));
            assertArrayEquals(Files.readAllBytes(new File("stubs/site/ushuedu/app.js").toPath()),
                    HttpUpdaterUtils.readStringFromFile(appJs, BaseConfig.getLocalFileCipherMethod()).getBytes("UTF-8"));
            done.performClick();
            assertTrue(repair.isFinishing());
        } finally {
            // Runs in finally so the server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
