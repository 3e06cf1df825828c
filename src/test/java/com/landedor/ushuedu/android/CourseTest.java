/*
 * Exercises course downloads through the courseDownload bridge call, against a server on a copy of
 * stubs/site with lessons 2 to 9 added. Each call goes through AppRun.download. It waits until the
 * last __courseUpdateResponse__ answer has an action in FINAL, no thread named http update is left
 * and the looper is idle. So calls run one after another. The tests cover update, repair, the
 * cache list and its removal, eviction past eight lessons, refused names and urls, and one run at
 * a time.
 */
package com.landedor.ushuedu.android;

import static com.landedor.ushuedu.android.AppRun.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landedor.apps.android.BaseConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {
    /**
     * Must match the app's final answer actions exactly, or download keeps waiting until its
     * ten-second timeout.
     */
    private static final List<String> FINAL = List.of("succeed", "error", "ternimate", "cacheinfos");
    private UpdateServer server;

    @Before
    public void startServerAndMainScreen() throws Exception {
        final File site = AppRun.site();
        // Each added lesson is a folder with one index.html, so nine lessons can be cached in the
        // eviction test.
        for (int i = 2; i <= 9; i++) {
            new File(site, "course/demo/lesson" + i).mkdirs();
            Files.writeString(new File(site, "course/demo/lesson" + i + "/index.html").toPath(), "lesson " + i);
        }
        server = AppRun.server(site);
        AppRun.main();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<JSONObject> course(String action, String lesson, String course, String loading, boolean repair) throws Exception {
        // Arguments in order: action, lesson url under /course/demo/, course name, loading folder
        // name, an info string kept with the cache entry, and the repair flag.
        return AppRun.download("__courseUpdateResponse__", FINAL, "courseDownload", action,
                AppRun.serverUrl() + "/course/demo/" + lesson, course, loading, "saved " + lesson, repair);
    }

    private static File lesson(String name) {
        return new File(BaseConfig.getCoursepath(), "demo/" + name);
    }

    @Test
    public void updateRepairAndCacheActions() throws Exception {
        final List<JSONObject> update = course("update", "lesson1", "demo", "loading", false);
        // Reduces the answers to their distinct actions in first-seen order, so the run must
        // report loading, then course, then succeed.
        final String phases = update.stream().map(a -> a.optString("action")).distinct().reduce("", (a, b) -> a + b + " ");
        assertEquals("loading course succeed ", phases);
        final JSONObject done = last(update).getJSONObject("info");
        assertEquals("sttunlocal localhost course/demo/lesson1 Updated",
                done.getString("protocol") + " " + done.getString("host") + " " + done.getString("path") + " " + done.getString("status"));
        assertTrue(new File(BaseConfig.getCoursepath(), "demo/loading/index.html").isFile());

        // After one stored file is damaged, a repair run must fetch only that file among the .html
        // requests.
        Files.writeString(new File(lesson("lesson1"), "index.html").toPath(), "damaged");
        server.requests.clear();
        final JSONObject repaired = last(course("update", "lesson1", "demo", "loading", true));
        assertEquals("Repaire", repaired.getJSONObject("info").getString("status"));
        assertEquals(List.of("GET /course/demo/lesson1/index.html"),
                server.requests.stream().filter(r -> r.endsWith(".html")).toList());

        // cacheinfos lists one entry per cached lesson, keyed course/lesson, with the info string
        // given at update.
        final JSONArray cached = last(course("cacheinfos", "", "", "", false)).getJSONArray("info");
        assertEquals(1, cached.length());
        assertEquals("demo/lesson1 saved lesson1", cached.getJSONObject(0).getString("key") + " " + cached.getJSONObject(0).getString("info"));
        // removecache answers with the entries left, here none, and deletes the lesson's folder.
        assertEquals(0, last(course("removecache", "", "demo/lesson1", "", false)).getJSONArray("info").length());
        assertFalse(lesson("lesson1").exists());
    }

    @Test
    public void ninthLessonEvictsTheOldestAndClearRemovesAll() throws Exception {
        for (int i = 1; i <= 9; i++) {
            assertEquals("succeed", last(course("update", "lesson" + i, "demo", "loading", false)).getString("action"));
        }
        final JSONArray cached = last(course("cacheinfos", "", "", "", false)).getJSONArray("info");
        // After nine lessons eight stay cached, and lesson1, stored first, is gone from the list
        // and from disk.
        assertEquals(8, cached.length());
        for (int i = 0; i < cached.length(); i++) assertFalse(cached.getJSONObject(i).getString("key").equals("demo/lesson1"));
        assertFalse(lesson("lesson1").exists());
        assertTrue(lesson("lesson9").isDirectory());

        assertEquals(0, last(course("clearcahces", "", "", "", false)).getJSONArray("info").length());
        for (int i = 2; i <= 9; i++) assertFalse(lesson("lesson" + i).exists());
    }

    @Test
    public void badNamesAndUrlsWriteNothingAndOneRunAtATime() throws Exception {
        // A course, loading or lesson name with .. is answered bad path, and an unparseable url
        // bad url; none of them may create anything under the course path or beside it.
        assertTrue(last(course("update", "lesson1", "../outside", "loading", false)).getString("info").startsWith("bad path"));
        assertTrue(last(course("update", "lesson1", "demo", "../../outside", false)).getString("info").startsWith("bad path"));
        assertTrue(last(course("update", "..", "demo", "loading", false)).getString("info").startsWith("bad path"));
        assertTrue(last(AppRun.download("__courseUpdateResponse__", FINAL, "courseDownload", "update",
                "http://local host/%", "demo", "loading", "", false)).getString("info").startsWith("bad url"));
        assertEquals(0, BaseConfig.getCoursepath().list().length);
        assertFalse(new File(BaseConfig.getRootpath(), "outside").exists());

        // the updater waits for the main thread's go-ahead after its first request: the run is still going
        final int from = AppRun.scripts.size();
        // Two starts are sent back to back, without running the looper between them.
        AppRun.page("courseDownload", "update", AppRun.serverUrl() + "/course/demo/lesson1", "demo", "loading", "", false);
        AppRun.page("courseDownload", "update", AppRun.serverUrl() + "/course/demo/lesson2", "demo", "loading", "", false);
        AppRun.waitUntil("the second start's answer", () -> AppRun.scripts.size() > from);
        assertEquals("RUNNING_NOW", AppRun.answers("__courseUpdateResponse__", from).get(0).getString("info"));
        // The first ternimate stops the lesson1 run; a second, with nothing running, answers
        // ternimate alone, and lesson1 is never stored.
        assertEquals("ternimate", last(course("ternimate", "", "", "", false)).getString("action"));
        assertEquals(List.of("ternimate"), course("ternimate", "", "", "", false).stream().map(a -> a.optString("action")).toList());
        assertFalse(lesson("lesson1").exists());
    }
}
