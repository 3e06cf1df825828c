/*
 * Launches the app with no UpdateServer running and checks that the launcher opens the update
 * screen. Once that screen's Done button is visible, it must show the ServerInfoFailed message.
 */
package com.landedor.ushuedu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.landedor.apps.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensUpdateScreenAndShowsServerInfoErrorWithoutServer() throws Exception {
        final Activity activity = AppRun.launch().get();
        assertTrue(activity instanceof UshuEducationUpdateActivity);
        final View done = activity.findViewById(R.id.buttonDone);
        // The failure is reported some time after launch, so the check waits for Done to become
        // visible before reading the text.
        AppRun.waitUntil("the Done button", () -> done.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.ServerInfoFailed),
                ((TextView) activity.findViewById(R.id.textViewInfo)).getText().toString());
    }
}
