/*
 * Runs as a JUnit test, so GameTestBase's setup and the local service are in place. After each
 * step, show() prints only what that step added. Its four counters remember how many callbacks,
 * game calls, dialogs and toasts were already printed, and they share state across the whole run.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.idcheck.GameTestBase;

import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: a game and its SDK around the module, as the README's start command runs it. It
 * loads the SDK config from stubs/sdk_config.json, then checks the status, checks the identity
 * given by -Dname and -DidNumber in the dialog, checks the status again, loads the info, pays for
 * -DpayId and goes offline,
 * printing what the module answers and shows.
 */
public class GameExample extends GameTestBase {
    private int dialogs;
    private int toasts;
    private int calls;
    private int answers;
    private boolean paid;

    @Test
    public void play() throws Exception {
        // Sends Robolectric's log to standard output, so the module's own log lines appear among
        // the printed steps.
        ShadowLog.stream = System.out;
        String payId = System.getProperty("payId", "pay_30");
        JsonObject payInfo = new JsonObject().add("payId", payId).add("userData", "example");
        startGame(JsonObject.readFrom(new String(Files.readAllBytes(Paths.get("stubs/sdk_config.json")), StandardCharsets.UTF_8)));
        // paid records that eventPrepareOpenPay reached this listener, and eventPaySuccessfully is
        // sent only in that case.
        ULEventDispatcher.getInstance().addEventListener("eventPrepareOpenPay", 0, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                paid = true;
            }
        });
        show("start");
        dispatch("eventCheckIdentityStatus", null);
        show("eventCheckIdentityStatus");
        dispatch("eventShowIdentityDialog", null);
        show("eventShowIdentityDialog");
        // A missing -Dname or -DidNumber gives an empty string. An empty name fails the check, as
        // IdentityCheckTest shows.
        submit(System.getProperty("name", ""), System.getProperty("idNumber", ""));
        show("submit");
        dispatch("eventCheckIdentityStatus", null);
        show("eventCheckIdentityStatus");
        dispatch("eventLoadIdentityInfo", null);
        show("eventLoadIdentityInfo");
        dispatch("eventPrepareOpenPay", payInfo);
        show("eventPrepareOpenPay " + payId);
        if (paid) {
            dispatch("eventPaySuccessfully", payInfo);
            show("eventPaySuccessfully " + payId);
        }
        // The count taken before disposing lets waitForService wait for the offline report before
        // the last step prints.
        int requests = service.requests.size();
        module.onDisposeModule();
        waitForService(requests + 1);
        show("onDisposeModule");
    }

    /** Prints what the module answered and showed since the last step. */
    private void show(String step) {
        System.out.println("== " + step);
        for (; answers < callbacks.size(); answers++) {
            System.out.println("eventIdentityCheckCallBack: " + callbacks.get(answers));
        }
        for (; calls < NorroViaManager.gameCalls.size(); calls++) {
            System.out.println("to game: " + NorroViaManager.gameCalls.get(calls));
        }
        for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
            // Every shown dialog is cast to AlertDialog to read its message, so a plain Dialog
            // here would fail the cast.
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage());
        }
        // Only the latest toast can be read, so when several toasts appear in one step, only the
        // last is printed.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
