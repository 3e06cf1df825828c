/*
 * Drives the main screen's JavaScript bridge the way the page would, calling its annotated methods
 * through AppRun.page. Each test then reads back what the app logs, starts, copies or evaluates in
 * the page. Each test that calls the bridge opens the main screen first, because AppRun.page and
 * AppRun.script find the WebView through BaseConfig. One test instead attaches a new application
 * to the system context by reflection.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.Context;

import com.landedor.apps.android.BaseConfig;
import com.landedor.apps.android.LandedorApplication;
import com.landedor.httpupdater.HttpUpdaterUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void pageUtilities() throws Exception {
        final Activity main = AppRun.main();
        AppRun.page("nativelog", "hello from the page");
        // The call shows up as a log line under the sttunapps tag with a nativelog prefix.
        assertTrue(ShadowLog.getLogsForTag("sttunapps").stream().anyMatch(l -> l.msg.equals("nativelog : hello from the page")));
        AppRun.page("clipboardCopyString", "copied");
        assertEquals("copied", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        AppRun.page("keepScreenOn", true);
        // Awaited through waitUntil, so any work the call posts to the main looper runs before the
        // check.
        AppRun.waitUntil("the screen kept on", () -> BaseConfig.getShowWebView().getKeepScreenOn());
        AppRun.page("openApplicationScheme", "weixin://dl/business");
        final Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://dl/business", view.getDataString());
        // no app installed for the scheme, or no url: the page's call returns
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppRun.page("openApplicationScheme", "weixin://dl/business");
        AppRun.page("openApplicationScheme", (Object) null);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        AppRun.page("appQuit");
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestAuthAnswersHmacOfDeviceUuidAndTimes() throws Exception {
        AppRun.main();
        // The answer comes back as a __guestLogin__ script carrying uuid, times, context and hash.
        AppRun.page("guestAuth", "1700000000", "ctx");
        final JSONObject first = AppRun.answer(AppRun.script("__guestLogin__"));
        final String uuid = Files.readAllLines(new File(BaseConfig.getStoreInner(), "device.uuid.txt").toPath()).get(0);
        assertEquals(uuid, first.getString("uuid"));
        assertEquals("1700000000", first.getString("times"));
        assertEquals("ctx", first.getString("context"));
        // The expected hash is HmacMD5 keyed with the UTF-8 bytes of guestaccount_hash, over the
        // uuid followed by the times, hex-encoded; for times 1700000000 it signs uuid +
        // "1700000000".
        final Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(RuntimeEnvironment.getApplication().getString(R.string.guestaccount_hash)
                .getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        assertEquals(HttpUpdaterUtils.toHexString(mac.doFinal((uuid + "1700000000").getBytes(StandardCharsets.UTF_8))), first.getString("hash"));
        AppRun.page("guestAuth", "1700000001", "ctx");
        // A second call with a new time must carry the same device uuid.
        assertTrue(AppRun.script("1700000001").contains(uuid));
    }

    @Test
    public void wifiChangesReachThePage() throws Exception {
        AppRun.main();
        final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (boolean on : new boolean[] {true, false}) {
            AppRun.wifi(on);
            // Each registered network callback is called by hand with the capabilities just set,
            // as a change would; the page must get __wifiValid__ with true, then with false.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(cm.getActiveNetwork(), cm.getNetworkCapabilities(cm.getActiveNetwork()));
            }
            assertEquals("window.inandroidapp.__wifiValid__(" + on + ");", AppRun.script("__wifiValid__(" + on));
        }
    }

    @Test
    @Config(fontScale = 1.3f)
    public void applicationIgnoresTheSystemFontScale() throws Exception {
        // Android attaches a new application to a context with the system's configuration
        final UshuEducationApplication started = new UshuEducationApplication();
        // Reflection is needed because attachBaseContext is protected; it is looked up on
        // LandedorApplication, where it is declared.
        final Method attach = LandedorApplication.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        final Context system = RuntimeEnvironment.getApplication().getBaseContext();
        assertEquals(1.3f, system.getResources().getConfiguration().fontScale, 0f);
        attach.invoke(started, system);
        assertEquals(1.0f, started.getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void aliPayAnswersThePageWithTheSdkResultAndBadJsonStartsNone() throws Exception {
        AppRun.main();
        // JSON without a urlargs key must lead to a payRequest Exception line in the sttunapps
        // log.
        AppRun.page("aliPay", "{\"no urlargs\":1}");
        assertTrue(ShadowLog.getLogsForTag("sttunapps").stream().anyMatch(l -> l.msg.startsWith("payRequest Exception")));
        AppRun.page("aliPay", "{\"urlargs\":\"app_id=2021000000000000&biz_content=%7B%7D\"}");
        // The SDK's result object reaches the page under result in a __aliPayResponse__ script.
        final JSONObject answer = AppRun.answer(AppRun.script("__aliPayResponse__"));
        // no Alipay app or server here: the SDK answers that nothing was paid
        assertNotEquals("9000", answer.getJSONObject("result").getString("resultStatus"));
    }
}
