/*
 * Checks the updater's rules against an UpdateServer held in a field that the After method stops.
 * Two tests set Wi-Fi off and one gives the active network no capabilities. In each case a
 * question dialog must appear before any file listing is fetched; OK then continues to the main
 * screen and Cancel closes the update screen. The other three tests cover downloads: a hash that
 * doesn't match leaves the installed files and listing as bundled, a listing that names a path
 * above the tree fails as a JSON parse error, and a tree equal to the bundle stops after the hash
 * listing.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.landedor.apps.android.BaseConfig;
import com.landedor.apps.android.R;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * Each test must assign it, directly or through a helper, because stopServer calls stop on it
     * with no null check.
     */
    private UpdateServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void notOnWifiAsksFirstAndOkContinues() throws Exception {
        final Activity update = launchUntilNoWifiQuestion();
        // The question is up before the tree's file listing has been requested, so nothing is
        // downloaded until it is answered.
        assertFalse(server.requests.contains("GET /ushuedu/.dir.files.meta"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("the main screen", () -> shadowOf(update).getNextStartedActivity() != null);
        // Seeing app.js fetched shows that OK resumed the download instead of skipping it.
        assertTrue(server.requests.contains("GET /ushuedu/app.js"));
    }

    @Test
    public void notOnWifiCancelClosesTheUpdateScreen() throws Exception {
        final Activity update = launchUntilNoWifiQuestion();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.waitUntil("the update screen to close", update::isFinishing);
        assertFalse(server.requests.contains("GET /ushuedu/.dir.files.meta"));
    }

    @Test
    public void activeNetworkWithoutCapabilitiesAsksFirst() throws Exception {
        server = AppRun.server(new File("stubs/site"));
        final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Null capabilities on the active network must be treated like not being on Wi-Fi, so the
        // same question appears.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        AppRun.launch();
        AppRun.waitUntil("the no-Wi-Fi question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    private Activity launchUntilNoWifiQuestion() throws Exception {
        server = AppRun.server(new File("stubs/site"));
        AppRun.wifi(false);
        final Activity update = AppRun.launch().get();
        AppRun.waitUntil("the no-Wi-Fi question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return update;
    }

    @Test
    public void fileNotMatchingItsListedHashFailsAndNothingIsMoved() throws Exception {
        final File site = AppRun.site();
        final String meta = UpdateServer.filesMeta(new File(site, "ushuedu"));
        final String appJsHash = UpdateServer.sha256(Files.readAllBytes(new File(site, "ushuedu/app.js").toPath()));
        // Only app.js's hash becomes 64 zeros in the published listing, and filesMeta serves that
        // file as it is, so the client expects a hash the served bytes don't have.
        Files.writeString(new File(site, "ushuedu/.dir.files.meta").toPath(), meta.replace(appJsHash, "0".repeat(64)));
        final Activity update = updateUntilError(site);
        assertTrue(info(update).contains("HE_DOWNLOAD_FILES"));
        // The installed app.js, read through the app's local cipher, still equals the bundled one,
        // so the failed update moved nothing over it.
        assertEquals(Files.readString(new File("stubs/bundles/ushuedu/app.js").toPath()),
                HttpUpdaterUtils.readStringFromFile(new File(BaseConfig.getMainPath(), "app.js"), BaseConfig.getLocalFileCipherMethod()));
        // The installed listing is still the bundle's, computed the same way the server computes a
        // listing.
        assertEquals(UpdateServer.filesMeta(new File("stubs/bundles/ushuedu")),
                Files.readString(new File(BaseConfig.getMainPath(), ".dir.files.meta").toPath()));
    }

    @Test
    public void listingNamingAPathOutsideTheTreeFailsAsJsonParse() throws Exception {
        final File site = AppRun.site();
        // The listing's only entry climbs out of the tree through "../".
        Files.writeString(new File(site, "ushuedu/.dir.files.meta").toPath(),
                "{\"../outside.txt\":\"" + "0".repeat(64) + "\"}");
        final Activity update = updateUntilError(site);
        assertTrue(info(update).contains("HE_JSON_PARSE"));
        // The client rejects the listing before it asks the server for that path.
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("outside")));
        // Nothing is written next to the tree under the app's root folder either.
        assertFalse(new File(BaseConfig.getRootpath(), "outside.txt").exists());
    }

    @Test
    public void unchangedTreeEndsNeedLessWithNothingDownloaded() throws Exception {
        final File site = AppRun.site();
        final File tree = new File(site, "ushuedu");
        // Copies the bundled files over the site's copies, so the served tree's listing hash
        // equals the installed one.
        for (String name : List.of("index.html", "app.js")) {
            Files.copy(new File("stubs/bundles/ushuedu", name).toPath(), new File(tree, name).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        server = AppRun.server(site);
        AppRun.wifi(true);
        AppRun.updateToMainScreen();
        // Only server info and the hash listing are requested, so matching hashes end the update
        // before the file listing or any file is fetched.
        assertEquals(List.of("POST /serverinfo", "GET /ushuedu/.dir.hash.meta"), server.requests);
    }

    private Activity updateUntilError(File site) throws Exception {
        server = AppRun.server(site);
        AppRun.wifi(true);
        final Activity update = AppRun.launch().get();
        final View done = update.findViewById(R.id.buttonDone);
        AppRun.waitUntil("the Done button", () -> done.getVisibility() == View.VISIBLE);
        return update;
    }

    /**
     * Text of the update screen's info view, where the error codes and messages appear.
     */
    private static String info(Activity update) {
        return ((TextView) update.findViewById(R.id.textViewInfo)).getText().toString();
    }
}
