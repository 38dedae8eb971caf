/*
 * Robolectric tests of Alipay through the bridge, with PayTask's outcome set by setPaid. Results
 * arrive on another thread, so the checks poll with idleUntil. The paid flag and the static report
 * amount are reset after each test so that no test sees another's values.
 */
package com.mk.zwjh;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Alipay through the bridge, with and without a report amount. */
public class PayTest extends AppTestBase {

    @After
    public void unpaid() {
        PayTask.setPaid(false);
        MainActivity.finalReportMoney = null;
    }

    @Test
    public void unpaidAlipayShowsTheMemo() throws Exception {
        start(true);
        bridge().pay("ali&1999", "order=unpaid");
        // An unpaid result reaches the user as the cancel memo shown in a toast.
        assertTrue(idleUntil(() -> ShadowToast.showedToast("用户中途取消")));
    }

    @Test
    public void paidAlipayIsReported() throws Exception {
        PayTask.setPaid(true);
        start(true);
        bridge().pay("ali&1999", "order=paid");
        // A paid result logs a pay_app_ali report whose text carries the type string passed to
        // pay.
        assertTrue(idleUntil(() -> logged("数据上报：pay_app_ali====money&ali&1999")));
    }

    @Test
    public void pay3SetsTheReportAmountOrShowsItsBadJsonAndStillPays() throws Exception {
        PayTask.setPaid(true);
        start(true);
        bridge().pay3("ali&1999", "order=paid", "{\"reportMoney\":1200}");
        // pay3 parses reportMoney into the static finalReportMoney before paying, and the Alipay
        // report then logs that amount.
        assertEquals(Integer.valueOf(1200), MainActivity.finalReportMoney);
        assertTrue(idleUntil(() -> logged("==支付宝上报finalReportMoney==1200")));

        PayTask.setPaid(false);
        // Malformed JSON shows the exception toast, but the payment still goes ahead.
        bridge().pay3("ali&600", "order=unpaid", "{reportMoney}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ReportMoney 异常"));
        assertTrue(idleUntil(() -> ShadowToast.showedToast("用户中途取消")));
    }
}
