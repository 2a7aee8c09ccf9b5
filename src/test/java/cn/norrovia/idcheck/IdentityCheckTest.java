/*
 * Drives the identity check through the game's events. A valid name and ID number must close the
 * dialog, tell the game success and come back from eventLoadIdentityInfo, also after restartGame.
 * A wrong check digit, a retry too soon and an empty name must each leave the dialog open with a
 * toast. IdentityInfo.ageOn must count whole years. Each test begins with startGame, and the
 * module sees the events in the order the test sends them.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.norrovia.base.NorroViaManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Jobs 2 to 4: the identity dialog, the status and the info, also after a restart. */
public class IdentityCheckTest extends GameTestBase {

    @Test
    public void validIdentityIsCheckedStoredAndGiven() throws Exception {
        startGame(config());
        String idNumber = idNumberOfAge(30);
        checkIdentity("张三", idNumber);

        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());
        assertTrue(NorroViaManager.gameCalls.contains("onCheckRealNameResult success"));
        dispatch("eventLoadIdentityInfo", null);
        // The info comes back as key=value lines in a fixed order, with identityType 1. Index 0
        // holds because the check itself put nothing into callbacks.
        assertEquals("identityNumber=" + idNumber + "\nname=张三\nage=30\nidentityType=1\n", callbacks.get(0));
    }

    @Test
    public void storedIdentityGivesStatusAndInfoAfterRestart() throws Exception {
        startGame(config());
        String idNumber = idNumberOfAge(20);
        checkIdentity("李四", idNumber);

        restartGame(config());
        // The stored identity makes the restart tell the game success again with no dialog. The
        // first and last success sit two calls apart, so one other game call comes between them.
        assertEquals(2, NorroViaManager.gameCalls.lastIndexOf("onCheckRealNameResult success")
                - NorroViaManager.gameCalls.indexOf("onCheckRealNameResult success"));
        dispatch("eventCheckIdentityStatus", null);
        dispatch("eventLoadIdentityInfo", null);
        // The status answer embeds the stored info as JSON, with age as a number, while the info
        // answer uses the line format. The list checks both answers and their order.
        assertEquals(Arrays.asList(
                "已实名认证:\n{\"name\":\"李四\",\"identityNumber\":\"" + idNumber + "\",\"age\":20,\"identityType\":1}",
                "identityNumber=" + idNumber + "\nname=李四\nage=20\nidentityType=1\n"), callbacks);
    }

    @Test
    public void failedChecksShowTheServiceMessageKeepTheDialogAndCancelGivesFail() throws Exception {
        startGame(config());
        String idNumber = idNumberOfAge(30);
        // Changes only the last character, to '2' if it was '1' and to '1' otherwise. The 17
        // digits stay valid and only the check digit is wrong.
        String wrongCheckDigit = idNumber.substring(0, 17) + (idNumber.charAt(17) == '1' ? '2' : '1');
        checkIdentity("张三", wrongCheckDigit);
        assertEquals("身份证号格式校验失败", ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().isShowing());

        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing submit again at once gets the too-frequent toast, so a second attempt this soon
        // is refused before any check.
        assertEquals("请求太过频繁，请稍后再试", ShadowToast.getTextOfLatestToast());

        // The sleep lets the next submit get past the frequency limit that stopped the click
        // above.
        Thread.sleep(3000);
        // A valid number with an empty name fails the whole check, and the status stays
        // unverified.
        submit("", idNumber);
        assertEquals("实名认证失败,请检查姓名及身份证号是否填写正确", ShadowToast.getTextOfLatestToast());
        dispatch("eventCheckIdentityStatus", null);
        assertEquals("未实名认证", callbacks.get(0));

        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel after failed checks tells the game fail. The game heard only the support flag and
        // this result, and no success.
        assertEquals(Arrays.asList("setSupportCheckRealName", "onCheckRealNameResult fail"), NorroViaManager.gameCalls);
    }

    @Test
    public void ageCountsWholeYearsFromTheBirthDateInTheIdNumber() {
        String idNumber = idNumber(2010, 6, 15);
        // idNumber takes a 1-based month, since Calendar.JUNE 15 is the birthday here. The day
        // before the birthday in 2026 gives 15, the birthday gives 16 and an earlier month gives
        // 15. An empty number gives 0 and does not throw.
        assertEquals(15, ULIdCheckManager.IdentityInfo.ageOn(idNumber, new GregorianCalendar(2026, Calendar.JUNE, 14)));
        assertEquals(16, ULIdCheckManager.IdentityInfo.ageOn(idNumber, new GregorianCalendar(2026, Calendar.JUNE, 15)));
        assertEquals(15, ULIdCheckManager.IdentityInfo.ageOn(idNumber, new GregorianCalendar(2026, Calendar.MAY, 20)));
        assertEquals(0, ULIdCheckManager.IdentityInfo.ageOn("", new GregorianCalendar(2026, Calendar.MAY, 20)));
    }
}
