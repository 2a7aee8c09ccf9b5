/*
 * Checks how the module starts from the SDK config. With the enable flag on, startGame initialises
 * ULIdCheckManager with the game's activity and tells the game the check is supported. With the
 * flag set to "0", nothing starts until a remote config with "1" arrives through
 * ULTool.setCopConfig and eventOnCopUpdate. moduleLog() reads the ULIdentityCheck tag.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Job 1: the module starts from the SDK config. */
public class StartTest extends GameTestBase {

    private static List<String> moduleLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ULIdentityCheck")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void enabledConfigInitialisesTheManager() {
        startGame(config());

        assertTrue(moduleLog().contains("init:onSuccess"));
        assertTrue(moduleLog().contains("SDK_VERSION:" + ULIdCheckManager.getSdkVersion()));
        assertSame(activity, ULIdCheckManager.getInstance().getActivity());
        assertTrue(NorroViaManager.gameCalls.contains("setSupportCheckRealName"));
    }

    @Test
    public void disabledConfigInitialisesNothingUntilTheRemoteFlagTurnsOne() {
        startGame(config().set("s_sdk_identity_check_enable", "0"));
        assertNull(ULIdCheckManager.getInstance().getActivity());
        // When disabled there is no game call at all, not even setSupportCheckRealName.
        assertEquals(0, NorroViaManager.gameCalls.size());

        // The remote config is set before eventOnCopUpdate, so the update finds the flag already
        // there.
        ULTool.setCopConfig(new JsonObject().add("s_sdk_identity_check_enable", "1"));
        dispatch("eventOnCopUpdate", null);

        assertTrue(moduleLog().contains("init:onSuccess"));
        assertSame(activity, ULIdCheckManager.getInstance().getActivity());
    }
}
