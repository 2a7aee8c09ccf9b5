/*
 * Covers identities that the service leaves in auth, the offline report, and ULIdCheckManager used
 * directly as a library. The game tests set service.inAuth before startGame, so new registrations
 * are answered as in auth. The library tests build the config by hand in startLibrary and register
 * a listener whose calls land in heard. They read the order of requests through paths(). heard is
 * a synchronized list, so the listener's additions and the test's reads do not race.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.idcheck.tools.IdCheckShareInfo;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 8 and 9: identities in auth, and going offline; and the module as a library. */
public class InAuthTest extends GameTestBase {
    /**
     * The toast shown while the service answers in auth. Both game tests expect it, whether or not
     * the player is let in.
     */
    private static final String IN_AUTH = "您的身份信息实名系统正在认证中，请稍后重试";

    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Counts the success calls rather than checking for one, since a restart adds another success
     * for a stored identity.
     */
    private static int successes() {
        return Collections.frequency(NorroViaManager.gameCalls, "onCheckRealNameResult success");
    }

    /**
     * Gives the paths in the order the service received them, as service.requests keeps them.
     */
    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Map<String, String> request : service.requests) {
            paths.add(request.get("path"));
        }
        return paths;
    }

    @Test
    public void passInAuthOnTempLetsThePlayerInAndTheQueryAfterARestartVerifies() throws Exception {
        // With pass-in-auth-on-temp set to "1", an in-auth answer still lets the player in. There
        // is one success, and the number stays marked in auth for a later query.
        JsonObject config = config().add("s_sdk_identity_check_pass_in_auth_on_temp", "1");
        service.inAuth = true;
        startGame(config);
        final String idNumber = idNumberOfAge(30);
        checkIdentity("张三", idNumber);
        assertEquals(IN_AUTH, ShadowToast.getTextOfLatestToast());
        assertEquals(1, successes());
        assertTrue(ULOfficialAuthentication.isInAuth(idNumber));

        restartGame(config);
        // Two more successes come after the restart. The /registerquery answer clears the in-auth
        // mark and leaves a pi stored under officialAuth.
        waitFor(() -> successes() == 3);
        assertTrue(paths().contains("/registerquery"));
        assertFalse(ULOfficialAuthentication.isInAuth(idNumber));
        assertFalse(IdCheckShareInfo.getInstance().getString(activity, "officialAuth", "pi", "").isEmpty());
    }

    @Test
    public void withoutPassInAuthOnTempTheDialogStays() throws Exception {
        service.inAuth = true;
        startGame(config());
        checkIdentity("张三", idNumberOfAge(30));

        assertEquals(IN_AUTH, ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().isShowing());
        // Without the flag, an in-auth answer does not count as passed: the dialog stays and the
        // game hears no success.
        assertEquals(0, successes());
    }

    @Test
    public void goingOfflineReportsBtZero() throws Exception {
        startGame(config());
        checkIdentity("张三", idNumberOfAge(30));
        // Counts the requests first, so the index below picks the request that disposing the
        // module sends.
        int requests = service.requests.size();

        module.onDisposeModule();
        // The report is sent off the test thread, so the test waits for the request count to grow
        // before reading it.
        waitForService(requests + 1);
        assertEquals("/postdata", service.requests.get(requests).get("path"));
        // A /postdata report with bt 0 marks the player going offline.
        assertEquals("0", service.requests.get(requests).get("bt"));
    }

    /** Starts the module as a library caller does, in third-party mode, on the stand-in's host. */
    private void startLibrary(String appId, int queryTimerLoopTime) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ULIdCheckConfig.OfficialAuthenticationConfig official = new ULIdCheckConfig.OfficialAuthenticationConfig();
        official.setAppId(appId);
        official.setBizId("1101999999");
        // isThird turns on third-party mode, which sends /appinfocheck first. host sends the
        // requests to the local plain-HTTP url instead of the module's fixed HTTPS host.
        official.setExtra(new JsonObject().add("isThird", true).add("host", service.url()));
        ULIdCheckManager.getInstance().registerIdentityCheckListener(new ULIdCheckManager.ULIdCheckListener() {
            @Override
            public void onSuccess(ULIdCheckManager.IdentityInfo identityInfo) {
                heard.add("success");
            }

            @Override
            public void onCancel(boolean isCheckComplete) {
                heard.add("cancel");
            }

            @Override
            public void onFailed(String error) {
                heard.add(error);
            }

            @Override
            public void onAntiExit() {
                heard.add("antiExit");
            }
        });
        // init takes this hand-built config instead of the SDK config. passInAuthOnTemp is on, so
        // in-auth answers still reach onSuccess. The in-auth test passes a loop time of 60000 and
        // expects the repeat query after one minute of main-looper time.
        ULIdCheckManager.getInstance().init(activity, new ULIdCheckConfig.Builder()
                .officialAuthenticationConfig(official)
                .passInAuthOnTemp(true)
                .queryTimerLoopTime(queryTimerLoopTime)
                .build(), null);
        // The listener is registered before the dialog opens, so it is in place for the first
        // result that submit produces.
        ULIdCheckManager.getInstance().showIdentityDialog(activity);
    }

    @Test
    public void thirdPartyModeChecksTheAppBeforeTheIdentity() throws Exception {
        startLibrary("game70-app", 0);
        submit("张三", idNumberOfAge(30));

        // The app id is checked with /appinfocheck before /userregister, and exactly one success
        // reaches the listener.
        assertEquals(Collections.singletonList("success"), heard);
        assertEquals("/appinfocheck", paths().get(0));
        assertEquals("/userregister", paths().get(1));
    }

    @Test
    public void thirdPartyModeRefusesAnUnknownApp() throws Exception {
        startLibrary("unknown-app", 0);
        submit("张三", idNumberOfAge(30));

        // An unknown app stops at /appinfocheck. onFailed gets the unavailable-service message and
        // no registration is sent.
        assertEquals(Collections.singletonList("当前认证服务不可用，请稍后再试"), heard);
        assertEquals(Collections.singletonList("/appinfocheck"), paths());
    }

    @Test
    public void identityInAuthIsQueriedAgainAfterTheLoopTime() throws Exception {
        service.inAuth = true;
        startLibrary("game70-app", 60000);
        submit("张三", idNumberOfAge(30));
        // The in-auth answer already counts as success, and no query is sent before the loop time
        // has passed.
        assertEquals(Collections.singletonList("success"), heard);
        assertFalse(paths().contains("/registerquery"));

        // Advancing the main looper by one minute, the 60000 ms loop time, fires the timer. The
        // query's answer arrives later, so the test waits until a second success is heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(() -> heard.size() == 2);
        assertTrue(paths().contains("/registerquery"));
        assertEquals(2, Collections.frequency(heard, "success"));
    }
}
