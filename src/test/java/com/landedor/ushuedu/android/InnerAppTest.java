/*
 * Exercises inner apps through the innerApplicationDownload bridge call, against a copy of
 * stubs/site with a one-file plainapp added. Each call goes through AppRun.download. It waits
 * until the last __innerAppUpdateResponse__ answer has an action in FINAL, the update thread has
 * ended and the looper is idle. The tests cover an update from bundled data, repair, appinfos and
 * appclear. They also check that an app without bundled data gets only its own files, the busy and
 * status answers during a run, and refused names.
 */
package com.landedor.ushuedu.android;

import static com.landedor.ushuedu.android.AppRun.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landedor.apps.android.BaseConfig;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class InnerAppTest {
    private static final List<String> FINAL = List.of("succeed", "error", "ternimate", "idle", "appinfo", "appclear");
    private UpdateServer server;

    @Before
    public void startServerAndMainScreen() throws Exception {
        final File site = AppRun.site();
        new File(site, "apps/plainapp").mkdirs();
        Files.writeString(new File(site, "apps/plainapp/index.html").toPath(), "plain app");
        server = AppRun.server(site);
        AppRun.main();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<JSONObject> app(String action, String name, boolean repair) throws Exception {
        // Arguments: action, app url under /apps/, app name and repair flag.
        return AppRun.download("__innerAppUpdateResponse__", FINAL, "innerApplicationDownload", action,
                AppRun.serverUrl() + "/apps/" + name, name, repair);
    }

    @Test
    public void updateFromBundledDataThenRepairInfosAndClear() throws Exception {
        final List<JSONObject> update = app("update", "musicexamination", false);
        assertTrue(update.stream().anyMatch(a -> a.optString("action").equals("unziplocal")));
        assertEquals("apps/musicexamination", last(update).getJSONObject("info").getString("path"));
        // Apart from paths with /.dir., only version.txt is requested; the other files come from
        // the bundled data.
        assertEquals(List.of("GET /apps/musicexamination/version.txt"),
                server.requests.stream().filter(r -> !r.contains("/.dir.")).toList());
        assertEquals("1.0.1\n", last(app("appinfos", "musicexamination", false)).getJSONObject("info").getString("version"));
        // the bundled zip gives its folder an entry of its own: the files in it are unpacked too
        assertEquals("C D E F G A B\n", HttpUpdaterUtils.readStringFromFile(
                new File(BaseConfig.getAppsPath(), "musicexamination/scores/scale.txt"), BaseConfig.getLocalFileCipherMethod()));

        final File version = new File(BaseConfig.getAppsPath(), "musicexamination/version.txt");
        Files.writeString(version.toPath(), "damaged");
        // After version.txt is overwritten, a repair run reports Repaire and appinfos reads
        // version 1.0.1 again.
        assertEquals("Repaire", last(app("update", "musicexamination", true)).getJSONObject("info").getString("status"));
        assertEquals("1.0.1\n", last(app("appinfos", "musicexamination", false)).getJSONObject("info").getString("version"));

        assertEquals("appclear", last(app("appclear", "musicexamination", false)).getString("action"));
        // appclear removes the app's whole folder, not only its files.
        assertFalse(version.getParentFile().exists());
    }

    @Test
    public void appWithoutBundledDataGetsNoOtherAppsData() throws Exception {
        // sttunchess is updated first so its data is on disk when plainapp runs; plainapp must
        // unpack nothing and hold only index.html besides dot files.
        app("update", "sttunchess", false);
        final List<JSONObject> update = app("update", "plainapp", false);
        assertEquals("succeed", last(update).getString("action"));
        assertFalse(update.stream().anyMatch(a -> a.optString("action").equals("unziplocal")));
        assertEquals(List.of("index.html"), List.of(new File(BaseConfig.getAppsPath(), "plainapp").list()).stream()
                .filter(n -> !n.startsWith(".")).toList());
    }

    @Test
    public void statusBusyTernimateAndInvalidNames() throws Exception {
        // With nothing running, querystatus answers idle.
        assertEquals("idle", last(app("querystatus", "musicexamination", false)).getString("action"));
        final int from = AppRun.scripts.size();
        AppRun.page("innerApplicationDownload", "update", AppRun.serverUrl() + "/apps/sttunchess", "sttunchess", false);
        // The appclear arrives while the sttunchess update is under way, so its answer, busy now,
        // is the first new one.
        AppRun.page("innerApplicationDownload", "appclear", "", "sttunchess", false);
        AppRun.waitUntil("the busy answer", () -> AppRun.scripts.size() > from);
        assertEquals("busy now", AppRun.answers("__innerAppUpdateResponse__", from).get(0).getString("info"));
        // Waits for the run's first answer, begin, before asking for its status.
        AppRun.waitUntil("the run's first answer", () -> AppRun.scripts.size() > from + 1);
        AppRun.page("innerApplicationDownload", "querystatus", "", "sttunchess", false);
        AppRun.waitUntil("the status", () -> AppRun.scripts.size() > from + 2);
        final List<JSONObject> answers = AppRun.answers("__innerAppUpdateResponse__", from);
        assertEquals("begin", answers.get(1).getString("action"));
        // querystatus during the run repeats the begin answer unchanged.
        assertEquals(answers.get(1).toString(), answers.get(2).toString());
        assertEquals("ternimate", last(app("ternimate", "sttunchess", false)).getString("action"));
        // The first ternimate stops the run; the second finds nothing running and answers idle.
        assertEquals("idle", last(app("ternimate", "sttunchess", false)).getString("action"));

        // Empty, dot, dot-dot and slashed names are refused: update answers INVALID_APPNAME,
        // appinfos and appclear answer invalid appname, and the apps folder itself must survive.
        for (String name : new String[] {"", ".", "..", "a/b"}) {
            assertEquals("INVALID_APPNAME", last(app("update", name, false)).getString("info"));
            assertEquals("invalid appname", last(app("appinfos", name, false)).getString("info"));
            assertEquals("invalid appname", last(app("appclear", name, false)).getString("info"));
        }
        assertTrue(BaseConfig.getAppsPath().isDirectory());
    }
}
