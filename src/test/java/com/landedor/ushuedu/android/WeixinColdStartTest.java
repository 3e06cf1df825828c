package com.landedor.ushuedu.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.landedor.apps.android.BaseConfig;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A class of its own: the page's WebView is a static that no earlier test may have made. */
@RunWith(RobolectricTestRunner.class)
public class WeixinColdStartTest {
    @Test
    public void payResponseWithNoMainScreenYetReachesThePage() throws Exception {
        // the app started again for WeChat's answer, before any main screen
        final PayResp pay = new PayResp();
        pay.prepayId = "prepay-0";
        assertTrue(WeixinTest.deliver(pay, "WXPayEntryActivity").isFinishing());
        assertTrue(shadowOf(BaseConfig.getShowWebView()).getLastEvaluatedJavascript().contains("prepay-0"));
        // the main screen opened afterwards picks files through its own launcher
        AppRun.main();
        BaseConfig.getShowWebView().getWebChromeClient().onShowFileChooser(BaseConfig.getShowWebView(), uris -> { }, null);
        assertTrue(shadowOf(BaseConfig.getMainActivity()).getNextStartedActivityForResult() != null);
    }
}
