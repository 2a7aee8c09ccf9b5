/*
 * Checks the payment limits by age as the game meets them. pay() sends eventPrepareOpenPay and
 * takes any new game call as a refusal; otherwise it completes with eventPaySuccessfully. That
 * adds the amount to the month count in ULCountTool and to the identity's history under
 * ULIdCheckTool.HISTORY_FILE. The later tests call ULConsumptionCheck and ULCountTool directly
 * after startGame. They set the limits from an IdentityInfo and post amounts themselves.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.idcheck.tools.IdCheckShareInfo;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;

/** Jobs 5 and 6: the payment limits by age, before and after a payment. */
public class PaymentTest extends GameTestBase {
    /**
     * The same key names the count in ULCountTool and the field in the stored history.
     */
    private static final String MONTH = ULConsumptionCheck.CONSUMPTION_LIMIT_BY_MONTH_KEY;

    /**
     * Asks to pay as the game does, and pays when the module lets the payment through.
     *
     * @return whether the module refused it
     */
    private static boolean pay(String payId) {
        JsonObject payInfo = new JsonObject().add("payId", payId).add("userData", "order-" + payId);
        int calls = NorroViaManager.gameCalls.size();
        dispatch("eventPrepareOpenPay", payInfo);
        // A refusal shows only as a new call to the game, the payResult with code -1. A payment
        // that is let through adds no call before eventPaySuccessfully.
        boolean refused = NorroViaManager.gameCalls.size() > calls;
        if (!refused) {
            dispatch("eventPaySuccessfully", payInfo);
        }
        return refused;
    }

    private String notice(String name) {
        // Looks the text up by resource name at run time, so the test compares against whatever
        // the module's strings hold.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void minorIsHeldToTheLimitsAndTheMonthTotalIsKept() throws Exception {
        startGame(config());
        String idNumber = idNumberOfAge(10);
        checkIdentity("小明", idNumber);

        // pay_30 adds 3000 to the month count, so each pay_N counts as N×100. pay_60 then exceeds
        // the 5000 single limit for ages 8 to 15 and is refused with the 8-to-15 notice.
        assertTrue(pay("pay_60"));
        assertEquals(notice("ul_identity_check_anti_addiction_8_to_15_years_old_out_of_charge_notice"), latestMessage());
        assertEquals("/c/payResult {\"code\":-1,\"msg\":\"支付金额超出限制\",\"payId\":\"pay_60\",\"userData\":\"order-pay_60\"}",
                NorroViaManager.gameCalls.get(NorroViaManager.gameCalls.size() - 1));
        assertFalse(pay("pay_30"));
        // The month total is kept both in ULCountTool and in the history stored under the ID
        // number. The restart below goes on from 3000.
        assertEquals(3000, ULCountTool.getInstance().get(activity, MONTH, "countMap"));
        assertEquals(3000, JsonObject.readFrom(IdCheckShareInfo.getInstance()
                .getString(activity, ULIdCheckTool.HISTORY_FILE, idNumber, "")).get(MONTH).asInt());

        restartGame(config());
        for (String payId : new String[]{"pay_50", "pay_50", "pay_50", "pay_10", "pay_10"}) {
            assertFalse(pay(payId));
        }
        // 3000 + 3×5000 + 2×1000 = 20000 reaches the month limit for age 10, so one more pay_10 is
        // refused.
        assertEquals(20000, ULCountTool.getInstance().get(activity, MONTH, "countMap"));
        assertTrue(pay("pay_10"));
    }

    @Test
    public void touristSeesTheNoticeWhoseButtonOpensTheIdentityDialog() {
        startGame(config());
        dispatch("eventShowIdentityDialog", null);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissing the identity dialog with its negative button plays on as a tourist and tells
        // the game skip.
        assertTrue(NorroViaManager.gameCalls.contains("onCheckRealNameResult skip"));

        assertFalse(pay("pay_30"));
        // pay() sees no game call for a tourist, yet the tourist notice is the latest dialog
        // message.
        assertEquals(notice("ul_identity_check_anti_addiction_tourist_charge_notice"), latestMessage());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(latestDialog().isShowing());
        // After idle(), the latest dialog is the identity dialog again, known by its title
        // resource.
        assertEquals(notice("ul_identity_check_dialog_title"), String.valueOf(shadowOf(latestDialog()).getTitle()));
    }

    @Test
    public void ageBandsSetTheSingleAndMonthLimits() {
        startGame(config());
        ULConsumptionCheck check = ULConsumptionCheck.getInstance();
        // age, the largest payment let through (-1: none), the smallest refused (-1: none)
        int[][] bands = {{7, -1, 1}, {8, 5000, 5001}, {15, 5000, 5001}, {16, 10000, 10001}, {17, 10000, 10001}, {18, 1000000, -1}};
        // checkPayLimit returns true for a refusal. The largest allowed amount must give false and
        // one unit more must give true. Age 7 refuses even 1, and age 18 has no refused amount
        // tested.
        for (int[] band : bands) {
            check.setConsumptionLimit(new ULIdCheckManager.IdentityInfo("", idNumberOfAge(band[0]), 1));
            if (band[1] >= 0) {
                assertFalse("age " + band[0], check.checkPayLimit(band[1]));
            }
            if (band[2] >= 0) {
                assertTrue("age " + band[0], check.checkPayLimit(band[2]));
            }
        }

        // At 17, 10000 still fits after 30000, making 40000, but 100 more is refused. So 40000 is
        // within the month limit and 40100 is not.
        check.setConsumptionLimit(new ULIdCheckManager.IdentityInfo("", idNumberOfAge(17), 1));
        check.onPaySuccess(30000);
        assertFalse(check.checkPayLimit(10000));
        check.onPaySuccess(10000);
        assertTrue(check.checkPayLimit(100));
    }

    @Test
    public void countsRollOverWithTheirPeriod() {
        startGame(config());
        ULCountTool counts = ULCountTool.getInstance();
        counts.setMax(activity, "month", 100, ULCountTool.PERIOD_MONTH, 0);
        counts.post(activity, "month", 80);
        // checkOverload is true when the count plus the amount would pass the max: 80 + 20 = 100
        // is allowed, 80 + 21 is not.
        assertFalse(counts.checkOverload(activity, "month", 20));
        assertTrue(counts.checkOverload(activity, "month", 21));
        // the count was made in an earlier month
        String stored = IdCheckShareInfo.getInstance().getString(activity, "ULCountTool", "month", "");
        // Rewriting the stored stamp to an earlier month makes the next get read the month count
        // as 0, so a month count starts over when the month changes.
        IdCheckShareInfo.getInstance().putString(activity, "ULCountTool", "month",
                JsonObject.readFrom(stored).set("stamp", "2000-1").toString());
        assertEquals(0, counts.get(activity, "month", "countMap"));
        assertFalse(counts.checkOverload(activity, "month", 100));

        // With max 0 and PERIOD_NONE nothing is refused, even after 1000 has been posted.
        counts.setMax(activity, "free", 0, ULCountTool.PERIOD_NONE, 0);
        counts.post(activity, "free", 1000);
        assertFalse(counts.checkOverload(activity, "free", 1));

        // PERIOD_SINGLE checks each amount against the max alone and ignores the 40 posted: 50
        // passes and 51 does not.
        counts.setMax(activity, "once", 50, ULCountTool.PERIOD_SINGLE, 0);
        counts.post(activity, "once", 40);
        assertFalse(counts.checkOverload(activity, "once", 50));
        assertTrue(counts.checkOverload(activity, "once", 51));
    }
}
