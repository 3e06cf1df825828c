package com.landedor.ushuedu.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.landedor.apps.android.BaseConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import updateserver.UpdateServer;

/** Starts activities the way Android does and lets the app's worker threads and posts run. */
final class AppRun {
    private AppRun() {
    }

    /** The activity that the manifest's MAIN/LAUNCHER intent opens, created and resumed. */
    static ActivityController<? extends Activity> launch() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Opens the launcher, lets the update run, and gives the intent with which it opens the main screen. */
    static Intent updateToMainScreen() throws Exception {
        final Activity update = launch().get();
        final Intent[] started = new Intent[1];
        waitUntil("the main screen", () -> (started[0] = shadowOf(update).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the activity that the intent names, as Android would when it is started. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        final Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The main screen, opened as the update screen opens it. */
    static Activity main() throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), UshuEducationMainActivity.class)).get();
    }

    /** Calls a method of the bridge that the WebView hands to the page as androidapp, as the page does. */
    static void page(String method, Object... args) throws Exception {
        final Object bridge = shadowOf(BaseConfig.getShowWebView()).getJavascriptInterface("androidapp");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    /** The last script that the app evaluated in the page, once the condition on it holds. */
    static String script(String contains) throws InterruptedException {
        waitUntil("a script with " + contains, () -> String.valueOf(
                shadowOf(BaseConfig.getShowWebView()).getLastEvaluatedJavascript()).contains(contains));
        return shadowOf(BaseConfig.getShowWebView()).getLastEvaluatedJavascript();
    }

    /** The update server stand-in on the port that the app's serverinfo_url names. */
    static UpdateServer server(File root) throws IOException {
        final String url = RuntimeEnvironment.getApplication().getString(R.string.serverinfo_url);
        return new UpdateServer(root, Uri.parse(url).getPort()).start();
    }

    /** A copy of stubs/site that a test may change. */
    static File site() throws IOException {
        final Path to = Files.createTempDirectory("site");
        final Path from = Path.of("stubs/site");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    Files.createDirectories(to.resolve(from.relativize(p)).getParent());
                    Files.copy(p, to.resolve(from.relativize(p)));
                }
            }
        }
        return to.toFile();
    }

    /** Makes the active network Wi-Fi, or not. */
    static void wifi(boolean on) {
        final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Every script that the app evaluated in the page while waitUntil ran, in order. */
    static final List<String> scripts = new ArrayList<>();

    /**
     * Runs the main looper one task at a time, its clock moving on, until the condition holds;
     * fails after ten seconds.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            if (BaseConfig.getMainActivity() != null) {
                final String last = shadowOf(BaseConfig.getShowWebView()).getLastEvaluatedJavascript();
                if (last != null && (scripts.isEmpty() || scripts.get(scripts.size() - 1) != last)) scripts.add(last);
            }
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            if (looper.isIdle()) {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } else {
                looper.runOneTask();
            }
        }
    }

    /** The answers that the page's callback got since scripts held that many, each the JSON text that the app quoted. */
    static List<JSONObject> answers(String callback, int from) throws Exception {
        final List<JSONObject> answers = new ArrayList<>();
        for (String script : scripts.subList(from, scripts.size())) {
            if (script.startsWith("window.inandroidapp." + callback + "(")) answers.add(answer(script));
        }
        return answers;
    }

    /** Calls the bridge and runs the app until the callback's latest answer has one of the final actions and the run is over. */
    static List<JSONObject> download(String callback, List<String> finalActions, String method, Object... args) throws Exception {
        final int from = scripts.size();
        page(method, args);
        waitUntil(method + " " + args[0], () -> {
            try {
                final List<JSONObject> answers = answers(callback, from);
                return !answers.isEmpty() && finalActions.contains(answers.get(answers.size() - 1).getString("action"))
                        && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("http update"))
                        && shadowOf(Looper.getMainLooper()).isIdle();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return answers(callback, from);
    }

    /** The latest of the answers. */
    static JSONObject last(List<JSONObject> answers) {
        return answers.get(answers.size() - 1);
    }

    /** http://host:port of the update server stand-in. */
    static String serverUrl() {
        final Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.serverinfo_url));
        return url.getScheme() + "://" + url.getAuthority();
    }

    /** The JSON text that a script hands to the page's callback as a quoted string. */
    static JSONObject answer(String script) throws Exception {
        final String quoted = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        return new JSONObject(new JSONObject("{\"s\":" + quoted + "}").getString("s"));
    }
}
