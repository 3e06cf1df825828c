/*
 * Downloads a course in two phases with one shared HttpUpdater: first the loading directory that
 * sits beside the lesson, then the lesson directory itself, with both URLs derived from one course
 * URL. Progress, errors and the final result go to the caller's Consumer as JSON strings built by
 * buildResponse. The run state lives in one singleton: updater marks a run as active, and
 * loadingconfig tells the shared updaterNotify callbacks which phase just ended. A call to
 * startUpdate or startRepair fills the configs through buildConfig and runs the loading phase;
 * onUpdateDone or onRepairDone then calls next for the course phase, and after that done. done
 * records the lesson in the .caches.json index, and resetCaches evicts stale or surplus lesson
 * directories.
 */
package com.landedor.apps.android;

import android.util.Log;

import com.landedor.httpupdater.HttpUpdater;
import com.landedor.httpupdater.HttpUpdaterError;
import com.landedor.httpupdater.HttpUpdaterNotify;
import com.landedor.httpupdater.HttpUpdaterProgress;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CourseUpdater {
    /**
     * Log tag used by every warning and info message written here.
     */
    public final static String TAG = "sttunapps";

    /**
     * One entry of the .caches.json index; key is "coursename/lessionname" and is resolved against
     * BaseConfig.getCoursepath() when the directory is deleted.
     */
    private final static class CourseSaveInfo {
        private final String key;
        private final long lasttime;
        private final String info;

        private final String projectname;
        private final String lessionname;

        /**
         * getString and getLong throw JSONException if any of the five fields is missing, which
         * makes loadCachesJSON stop at that entry.
         */
        CourseSaveInfo(JSONObject json) throws JSONException {
            this.key = json.getString("key");
            this.lasttime = json.getLong("lasttime");
            this.info = json.getString("info");
            this.projectname = json.getString("projectname");
            this.lessionname = json.getString("lessionname");
        }

        CourseSaveInfo(String key, long lasttime, String info, String projectname, String lessionname) {
            this.key = key;
            this.lasttime = lasttime;
            this.info = info;
            this.projectname = projectname;
            this.lessionname = lessionname;
        }

        /**
         * Writes the same five keys that the JSON constructor reads, so saveCachesJSON and
         * loadCachesJSON round-trip an entry unchanged.
         */
        void json(JSONStringer json) throws JSONException {
            json.object();
            json.key("key").value(this.key);
            json.key("lasttime").value(this.lasttime);
            json.key("info").value(this.info);
            json.key("projectname").value(this.projectname);
            json.key("lessionname").value(this.lessionname);
            json.endObject();
        }
    }

    /**
     * Remote root URL, target directory and cache directory for one phase, passed straight to
     * tryUpdate or tryRepair.
     */
    private final static class UpdaterConfig {
        final String rooturl;
        final File savepath;
        final File cachepath;

        public UpdaterConfig(String rooturl, File savepath, File cachepath) {
            this.rooturl = rooturl;
            this.savepath = savepath;
            this.cachepath = cachepath;
        }
    }

    private interface UpdaterURLInfo {
        String getLessionName();

        String getCourseURL();

        String getLoadingURL();
    }

    /**
     * Eager singleton; every field below is shared run state, so only one update or repair can be
     * active at a time.
     */
    private static final CourseUpdater instance = new CourseUpdater();

    public static CourseUpdater getInstance() {
        return instance;
    }

    /**
     * A non-null updater means a run is active: startUpdate, startRepair and buildConfig reply
     * RUNNING_NOW while it is set, and only cleanUp or a failed start clears it.
     */
    private HttpUpdater updater = null;
    private Consumer<String> notify;
    private String coursename = "";
    private String courseinfo = "";
    private UpdaterURLInfo urlinfo = null;

    /**
     * While loadingconfig is non-null the loading phase is still running, and the done callbacks
     * use this to choose between next and done.
     */
    private UpdaterConfig loadingconfig = null;
    private UpdaterConfig courseconfig = null;
    /**
     * Action name put on progress responses, "loading" for the first phase and "course" for the
     * second.
     */
    private String current = "";

    private String getString(int id) {
        return LandedorApplication.getInstance().getApplicationContext().getString(id);
    }

    private void processNotify(double process, String hint) {
        // Uses notify without a check, so this is only reached while a run holds a callback.
        notify.accept(buildResponse(current, process, hint));
    }

    /**
     * Starts the course phase once the loading phase has finished. Any exception here ends the run
     * through cleanUp.
     */
    private void next(boolean repair) {
        // Set before starting the course phase so that its progress responses are tagged "course"
        // rather than "loading".
        this.current = "course";
        try {
            if (repair) {
                this.updater.tryRepair(courseconfig.rooturl, courseconfig.savepath, courseconfig.cachepath, updaterNotify);
            } else {
                this.updater.tryUpdate(0, courseconfig.rooturl, courseconfig.savepath, courseconfig.cachepath, updaterNotify);
            }
        } catch (Exception e) {
            this.notify.accept(buildResponse("error", 0, "exception " + e));
            this.cleanUp();
        }
    }

    private void cleanUp() {
        // Clearing updater lets the next start proceed; loadingconfig and courseconfig are left as
        // they are and are replaced by the next buildConfig.
        this.updater = null;
        this.notify = null;
    }

    private void done(HttpUpdaterNotify.DoneStatus status) {
        // Example: coursename "math" and lesson "l1" give path "course/math/l1", sent with host
        // localhost and the local scheme.
        String fakepath = "course/" + this.coursename + "/" + this.urlinfo.getLessionName();
        Map<String, Object> infos = new HashMap<String, Object>();
        infos.put("protocol", BaseConfig.getLocalScheme());
        infos.put("host", "localhost");
        infos.put("path", fakepath);
        infos.put("status", status.name());
        this.notify.accept(buildResponse("succeed", 0, infos));
        // Runs after the success reply, so the index write and evictions happen once the caller
        // has already been told the lesson is ready.
        resetCaches();
    }

    private final HttpUpdaterNotify updaterNotify = new HttpUpdaterNotify() {
        // Total item count from the latest download, repair or update begin event; the matching
        // progress events scale against it.
        private int updatedownloadcount = 0;

        @Override
        public void onBegin() {
            processNotify(0.0, getString(R.string.update_begin));
        }

        @Override
        public final void onQueryNetwork() {
            // Read once, so the null check and the call use the same reference even if cleanUp
            // runs in between.
            HttpUpdater u = updater;
            if (u != null) {
                u.networkContinue();
            }
        }

        @Override
        public void onError(HttpUpdaterError e, String f) {
            notify.accept(buildResponse("error", 0, String.format(getString(R.string.update_error), e, f)));
            cleanUp();
        }

        @Override
        public void onProgress(HttpUpdaterProgress progress, int param, String addInfo) {
            String hint;
            int proc;
            switch (progress) {
                case HP_DOWNLOAD_HASHMETA:
                    proc = 100;
                    hint = getString(R.string.update_down_hashmeta);
                    break;
                case HP_COMPARE_META:
                    proc = 200;
                    hint = getString(R.string.update_compare_meta);
                    break;
                case HP_DOWNLOAD_BEAGIN:
                    this.updatedownloadcount = param;
                    proc = 300;
                    hint = getString(R.string.update_download_begin);
                    break;
                case HP_DOWNLOAD_PROCESS: {
                    int total = this.updatedownloadcount;
                    // Example: download begin with param 40 stores 40, then progress with param 10
                    // gives 300 + 10*300/40 = 375, sent as 0.375; with a stored total of 0 the
                    // band's upper end, 600, is used instead of dividing by zero.
                    proc = total > 0 ? 300 + param * 300 / total : 600;
                    hint = String.format(getString(R.string.update_download_process), addInfo);
                    break;
                }

                case HP_REPAIR_BEAGIN:
                    this.updatedownloadcount = param;
                    proc = 300;
                    hint = getString(R.string.update_repair_begin);
                    break;
                case HP_REPAIR_PROCESS: {
                    int total = this.updatedownloadcount;
                    proc = total > 0 ? 300 + param * 300 / total : 600;
                    hint = String.format(getString(R.string.update_repaire_process), addInfo);
                    break;
                }

                case HP_UPDATE_BEGIN:
                    this.updatedownloadcount = param;
                    proc = 600;
                    hint = getString(R.string.update_update_begin);
                    break;
                case HP_UPDATE_FILES: {
                    int total = this.updatedownloadcount;
                    proc = total > 0 ? 600 + param * 300 / total : 900;
                    hint = String.format(getString(R.string.update_update_process), addInfo);
                    break;
                }

                case HP_UNZIP_LOCAL_DATA:
                    proc = 10;
                    hint = getString(R.string.update_unzip_local);
                    break;

                default:
                    // Any other progress value sends no response.
                    return;
            }

            processNotify(proc / 1000.0, hint);
        }

        @Override
        public void onUpdateDone(HttpUpdaterNotify.DoneStatus status) {
            // loadingconfig is already null only when the course phase has just finished, so this
            // branch ends the whole run.
            if (loadingconfig == null) {
                courseconfig = null;
                done(status);
            } else {
                // Cleared before next so that the course phase's completion takes the done branch
                // instead of starting the course phase again.
                loadingconfig = null;
                next(false);
            }
        }

        @Override
        public void onRepairDone() {
            if (loadingconfig == null) {
                courseconfig = null;
                done(HttpUpdaterNotify.DoneStatus.Repaire);
            } else {
                loadingconfig = null;
                next(true);
            }
        }

        @Override
        public void onCleanup() {
            // After the loading phase courseconfig is still set, so the updater is kept for the
            // course phase; it is released only when both phases are finished.
            if (loadingconfig == null && courseconfig == null) {
                cleanUp();
            }
        }

        @Override
        public void onTerminate() {
            // Same action string that terminate sends when no run is active.
            notify.accept(buildResponse("ternimate", 1.0, ""));
            cleanUp();
        }
    };

    private CourseUpdater() {

    }

    public void startUpdate(String courseurl, String coursename, String loadingname, String courseinfo, Consumer<String> notify) {
        if (this.updater != null) {
            notify.accept(buildResponse("error", 0, "RUNNING_NOW"));
            return;
        }

        // Set before buildConfig because buildConfig reports its errors through this.notify.
        this.notify = notify;

        if (!this.buildConfig(courseurl, coursename, loadingname)) {
            // buildConfig has already sent the error; clearing notify leaves the instance idle.
            this.notify = null;
            return;
        }

        this.courseinfo = courseinfo;

        try {
            this.current = "loading";
            // updater is assigned before tryUpdate, so callbacks made during that call, such as
            // onQueryNetwork, find the active updater.
            this.updater = new HttpUpdater(BaseConfig.getStoreInner(), LandedorApplication.getInstance().getDataHashValue());
            this.updater.tryUpdate(0, loadingconfig.rooturl, loadingconfig.savepath, loadingconfig.cachepath, updaterNotify);
        } catch (Exception e) {
            // The reply names the course URL, not the exception, and the instance goes back to
            // idle.
            notify.accept(buildResponse("error", 0, "exception " + courseurl));
            this.updater = null;
            this.notify = null;
        }
    }

    public void startRepair(String courseurl, String coursename, String loadingname, String courseinfo, Consumer<String> notify) {
        if (this.updater != null) {
            notify.accept(buildResponse("error", 0, "RUNNING_NOW"));
            return;
        }

        this.notify = notify;

        if (!this.buildConfig(courseurl, coursename, loadingname)) {
            this.notify = null;
            return;
        }

        this.courseinfo = courseinfo;

        try {
            this.current = "loading";
            this.updater = new HttpUpdater(BaseConfig.getStoreInner(), LandedorApplication.getInstance().getDataHashValue());
            // Repair mode carries into the course phase, because onRepairDone calls next(true).
            this.updater.tryRepair(loadingconfig.rooturl, loadingconfig.savepath, loadingconfig.cachepath, updaterNotify);
        } catch (Exception e) {
            notify.accept(buildResponse("error", 0, "exception " + courseurl));
            this.updater = null;
            this.notify = null;
        }
    }

    private boolean buildConfig(String courseurl, String coursename, String loadingname) {
        // Repeats the running check because buildConfig reports through this.notify, which the
        // callers have just set.
        if (this.updater != null) {
            this.notify.accept(buildResponse("error", 0, "RUNNING_NOW"));
            return false;
        }

        UpdaterURLInfo urlinfo = buildURLInfo(courseurl, loadingname);
        if (urlinfo == null) {
            this.notify.accept(buildResponse("error", 0, "bad url " + courseurl));
            return false;
        }

        // Example: coursename "math", loadingname "loading" and a URL ending in "/math/l1" give
        // directories math/loading and math/l1 under both the course path and the cache path.
        File project = new File(BaseConfig.getCoursepath(), coursename);
        File cacharea = new File(BaseConfig.getCoursecache(), coursename);

        File loading = new File(project, loadingname);
        File loadingcache = new File(cacharea, loadingname);
        File course = new File(project, urlinfo.getLessionName());
        File coursecache = new File(cacharea, urlinfo.getLessionName());

        // Any name that resolves outside its base directory, for example one containing "..", is
        // rejected before anything is written.
        if (!isInside(BaseConfig.getCoursepath(), loading) || !isInside(BaseConfig.getCoursepath(), course)
                || !isInside(BaseConfig.getCoursecache(), loadingcache) || !isInside(BaseConfig.getCoursecache(), coursecache)) {
            this.notify.accept(buildResponse("error", 0, "bad path " + coursename));
            return false;
        }

        // Fields are assigned only after every check has passed, so a rejected call leaves the
        // previous configuration in place.
        this.loadingconfig = new UpdaterConfig(urlinfo.getLoadingURL(), loading, loadingcache);
        this.courseconfig = new UpdaterConfig(urlinfo.getCourseURL(), course, coursecache);
        this.urlinfo = urlinfo;
        this.coursename = coursename;

        return true;
    }

    private static boolean isInside(File base, File child) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison.
            String b = base.getCanonicalPath();
            String c = child.getCanonicalPath();
            // The trailing separator keeps "/x/course" from matching "/x/courses2"; a child equal
            // to the base itself fails, because it has no trailing separator.
            return c.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * When a run is active, the reply arrives later through onTerminate to the notify that started
     * the run, not to this one.
     */
    public void terminate(Consumer<String> notify) {
        // Read once, so the null check and the call to terminate use the same reference.
        HttpUpdater u = this.updater;
        if (u == null) {
            notify.accept(buildResponse("ternimate", 1.0, ""));
        } else {
            u.terminate();
        }
    }

    private void resetCaches() {
        // Example: coursename "math" and lesson "l1" give key "math/l1", the directory under the
        // course path that this run filled.
        String key = this.coursename + "/" + this.urlinfo.getLessionName();
        List<CourseSaveInfo> caches = loadCachesJSON();
        long lasttime = System.currentTimeMillis();

        // Matching ignores case, so "Math/L1" and "math/l1" collapse into one entry stamped with
        // the new time.
        caches.removeIf(cache -> cache.key.equalsIgnoreCase(key));
        caches.add(new CourseSaveInfo(key, lasttime, courseinfo, this.coursename, this.urlinfo.getLessionName()));

        // drop entries whose directory no longer holds a hash meta file
        Iterator<CourseSaveInfo> it = caches.iterator();
        while (it.hasNext()) {
            CourseSaveInfo cache = it.next();
            File f = new File(BaseConfig.getCoursepath(), cache.key);
            File metahash = new File(f, ".dir.hash.meta");
            // The entry just added goes through this check too, so a lesson directory without
            // .dir.hash.meta is dropped from the index as well.
            if (!metahash.isFile()) {
                it.remove();
                HttpUpdaterUtils.removeDirectoryFiles(f);
                f.delete();
            }
        }

        // Keeps at most course_cache_max_count entries by evicting the one with the smallest
        // lasttime, together with its directory.
        while (caches.size() > BaseConfig.course_cache_max_count) {
            CourseSaveInfo oldest = null;

            // Linear scan for the smallest lasttime; on a tie the earlier entry in the list is
            // evicted.
            for (CourseSaveInfo cache : caches) {
                if (oldest == null || cache.lasttime < oldest.lasttime) {
                    oldest = cache;
                }
            }

            if (oldest == null) {
                break;
            }

            caches.remove(oldest);

            File f = new File(BaseConfig.getCoursepath(), oldest.key);
            HttpUpdaterUtils.removeDirectoryFiles(f);
            f.delete();
        }

        saveCachesJSON(caches);
    }

    public static void cacheInfos(Consumer<String> notify) {
        // Reads the index from disk on each call, so the reply reflects every earlier save.
        List<CourseSaveInfo> caches = loadCachesJSON();
        List<Map<String, Object>> ret = new ArrayList<>();

        for (CourseSaveInfo c : caches) {
            Map<String, Object> infos = new HashMap<>();

            infos.put("key", c.key);
            infos.put("projectname", c.projectname);
            infos.put("lessionname", c.lessionname);
            infos.put("lasttime", c.lasttime);
            infos.put("info", c.info);
            infos.put("protocol", "sttunlocal");
            infos.put("host", "localhost");
            // Same path shape that done sends, so a cached entry can be opened the same way as a
            // lesson that was just downloaded.
            infos.put("path", "course/" + c.projectname + "/" + c.lessionname);

            ret.add(infos);
        }

        notify.accept(buildResponse("cacheinfos", 0, ret));
    }

    public static void clearCaches(Consumer<String> notify) {
        List<CourseSaveInfo> caches = loadCachesJSON();

        // Only directories named in the index are deleted; other content under the course path is
        // not touched.
        for (CourseSaveInfo cache : caches) {
            File f = new File(BaseConfig.getCoursepath(), cache.key);
            HttpUpdaterUtils.removeDirectoryFiles(f);
            f.delete();
        }

        caches.clear();
        saveCachesJSON(caches);

        // Replies with the now empty list, using the same cacheinfos format as a plain query.
        cacheInfos(notify);
    }

    public static void removeCache(String key, Consumer<String> notify) {
        List<CourseSaveInfo> caches = loadCachesJSON();

        // Case-insensitive match; the deleted directory is taken from the stored key, not from the
        // argument.
        CourseSaveInfo remove = caches.stream().filter(cache -> cache.key.equalsIgnoreCase(key)).findAny().orElse(null);

        if (remove != null) {
            File f = new File(BaseConfig.getCoursepath(), remove.key);
            HttpUpdaterUtils.removeDirectoryFiles(f);
            f.delete();
            caches.remove(remove);

            // The index is rewritten only when an entry was removed; either way the current list
            // is sent back.
            saveCachesJSON(caches);
        }

        cacheInfos(notify);
    }

    /* static JSON functions */

    private static void buildJSON(JSONStringer json, Object data) throws JSONException {
        // Recursive conversion: a Map becomes an object, a Collection becomes an array, and
        // anything else goes to JSONStringer.value, so nested lists of maps, as in cacheInfos,
        // come out as nested JSON.
        if (data instanceof Map) {
            json.object();

            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) data;

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                json.key(entry.getKey());
                buildJSON(json, entry.getValue());
            }

            json.endObject();
        } else if (data instanceof Collection) {
            @SuppressWarnings("unchecked")
            Collection<Object> array = (Collection<Object>) data;

            json.array();

            for (Object val : array) {
                buildJSON(json, val);
            }

            json.endArray();
        } else {
            json.value(data);
        }
    }

    private static String buildResponse(String action, double percent, Object info) {
        try {
            JSONStringer json = new JSONStringer();
            // Response shape is {"action": ..., "process": fraction, "info": any value}.
            json.object().key("action").value(action).key("process").value(percent);
            json.key("info");
            buildJSON(json, info);
            json.endObject();

            return json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "CourseUpdater buildResponse " + action + " " + percent + " " + info, e);
            // On a JSON failure the warning is logged and the caller's Consumer receives an empty
            // string.
            return "";
        }
    }

    /* static files function */

    private static UpdaterURLInfo buildURLInfo(String url, String loadingname) {
        try {
            // URISyntaxException, and any other failure such as a URI with no path, falls through
            // to the catch and returns null, which buildConfig reports as "bad url".
            URI uri = new URI(url);

            // The last path segment becomes the lesson name, and the loading directory is a
            // sibling under the same parent.
            File lession = new File(uri.getPath());

            final String lessionname = lession.getName();
            File loading = new File(lession.getParentFile(), loadingname);

            // Scheme, host, port, path and fragment are carried over; any user info or query in
            // url is not.
            final String courseurl = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), lession.getPath(), null, uri.getFragment()).toString();
            final String loadingurl = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), loading.getPath(), null, uri.getFragment()).toString();

            return new UpdaterURLInfo() {
                @Override
                public String getLessionName() {
                    return lessionname;
                }

                @Override
                public String getCourseURL() {
                    return courseurl;
                }

                @Override
                public String getLoadingURL() {
                    return loadingurl;
                }
            };
        } catch (Exception e) {
            Log.w(TAG, "CourseUpdater buildURLInfo " + url, e);
            return null;
        }
    }

    private static List<CourseSaveInfo> loadCachesJSON() {
        List<CourseSaveInfo> ret = new ArrayList<>();

        File cachesfile = new File(BaseConfig.getCoursepath(), ".caches.json");
        String content = HttpUpdaterUtils.readStringFromFile(cachesfile);

        // An empty read means no index has been saved yet, and it yields an empty list.
        if (content.isEmpty()) {
            return ret;
        }

        try {
            JSONArray array = new JSONArray(content);
            int length = array.length();

            for (int i = 0; i < length; i++) {
                JSONObject json = array.getJSONObject(i);
                // A malformed entry stops the loop, and the entries parsed before it are still
                // returned.
                ret.add(new CourseSaveInfo(json));
            }
        } catch (Exception e) {
            Log.i(TAG, "loadCachesJSON " + content, e);
        }

        return ret;
    }

    private static void saveCachesJSON(List<CourseSaveInfo> caches) {
        try {
            File cachesfile = new File(BaseConfig.getCoursepath(), ".caches.json");

            JSONStringer json = new JSONStringer().array();

            for (CourseSaveInfo info : caches) {
                info.json(json);
            }

            json.endArray();

            // The whole index is rewritten from the list each time; a failure is only logged, so
            // the disk may keep the previous index.
            HttpUpdaterUtils.saveStringToFile(cachesfile, json.toString());
        } catch (Exception e) {
            Log.w(TAG, "saveCachesJSON ", e);
        }
    }
}
