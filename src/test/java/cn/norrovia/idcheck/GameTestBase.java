/*
 * Robolectric base class for the module's tests. Before each test it sets the statics of the
 * listed classes back to their values at first load, then starts an OfficialAuthServiceStub for
 * the same app id that config() sends. startGame builds an Activity, hands the SDK config over and
 * creates ULIdentityCheck, whose eventIdentityCheckCallBack data is collected in callbacks. The
 * helpers run the paused main looper, wait for the service or for toasts, fill the identity dialog
 * and make ID numbers with a valid last character. restartGame resets statics but keeps
 * preferences, as a process restart would.
 */
package cn.norrovia.idcheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import authservice.OfficialAuthServiceStub;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.idcheck.tools.IdCheckShareInfo;
import cn.norrovia.module.sdk.ULIdentityCheck;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the game and its SDK around the module: a game Activity, the SDK config, the auth
 * stand-in, and ULIdentityCheck driven through the SDK's events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /** The classes whose statics a process restart starts anew. */
    private static final Class<?>[] PROCESS = {ULIdentityCheck.class, ULIdCheckManager.class, ULConsumptionCheck.class,
            ULOfficialAuthentication.class, ULCountTool.class, ULCheckManager.class, IdCheckShareInfo.class, ULEventDispatcher.class};
    private static Map<Field, Object> initialStatics;

    protected OfficialAuthServiceStub service;
    protected Activity activity;
    protected ULIdentityCheck module;
    /** What the module sent on eventIdentityCheckCallBack. */
    protected final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void startService() throws Exception {
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            for (Class<?> c : PROCESS) {
                for (Field f : c.getDeclaredFields()) {
                    // Only static, non-final fields: a static final cannot be changed through
                    // Field.set.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initialStatics.put(f, f.get(null));
                    }
                }
            }
        }
        // Singletons such as ULIdCheckManager.instance are null again, so each test builds fresh
        // ones.
        restartProcess();
        NorroViaManager.gameCalls.clear();
        ULTool.setCopConfig(null);
        service = new OfficialAuthServiceStub("game70-app").start();
        service.proxyHere();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** The SDK config of the example, enabled. */
    protected static JsonObject config() {
        return new JsonObject()
                .add("s_sdk_identity_check_enable", "1")
                .add("s_sdk_official_authentication_appid", "game70-app")
                .add("s_sdk_official_authentication_bizId", "1101999999")
                .add("o_sdk_pay_info", new JsonObject()
                        .add("pay_10", new JsonObject().add("price", 1000))
                        .add("pay_30", new JsonObject().add("price", 3000))
                        .add("pay_50", new JsonObject().add("price", 5000))
                        .add("pay_60", new JsonObject().add("price", 6000)));
    }

    /** Starts the game with the config: its Activity, then the module as the SDK creates it. */
    protected void startGame(JsonObject config) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NorroViaManager.setGameActivity(activity);
        ULTool.setJsonConfig(config);
        // Registered before the module exists, so nothing it sends during onInitModule is missed;
        // data is kept as its String.valueOf.
        ULEventDispatcher.getInstance().addEventListener("eventIdentityCheckCallBack", 0, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                callbacks.add(String.valueOf(event.data));
            }
        });
        module = new ULIdentityCheck();
        module.onInitModule();
        // Runs what init posted to the main looper before the test goes on.
        idle();
    }

    /** The game's process ends and starts again with the same config; preferences stay. */
    protected void restartGame(JsonObject config) throws Exception {
        // Statics are reset first, then the game starts again; stored identities and counters
        // survive, so init finds them.
        restartProcess();
        startGame(config);
    }

    private static void restartProcess() throws Exception {
        for (Map.Entry<Field, Object> initial : initialStatics.entrySet()) {
            initial.getKey().set(null, initial.getValue());
        }
    }

    protected static void idle() {
        // Runs every task due now on the paused main looper; delayed ones, such as the 21:00 exit,
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds, for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // About 10 s: 1000 rounds of 10 ms. Sleeping lets the service and HTTP threads work and
        // idle delivers what they posted; a condition that never holds simply ends the wait.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Waits for every request to the service to be answered. */
    protected void waitForService(int requests) throws InterruptedException {
        waitFor(() -> service.requests.size() >= requests);
        // A request received is not yet an answer delivered, so 200 ms more pass before the last
        // idle.
        Thread.sleep(200);
        idle();
    }

    protected static void dispatch(String type, Object data) {
        ULEventDispatcher.getInstance().dispatchEventWith(type, data);
        idle();
    }

    /** Types the name and ID number into the identity dialog and submits them; waits for the answer. */
    protected void submit(String name, String idNumber) throws InterruptedException {
        // The newest dialog must be the identity dialog; its EditTexts come out in view order,
        // name then ID number, as showIdentityDialog adds them.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        findFields(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(name);
        fields.get(1).setText(idNumber);
        // onCheckResult toasts every answer, so one toast more than before the click means the
        // answer was handled.
        int toasts = ShadowToast.shownToastCount();
        // performClick reaches the listener that showIdentityDialog set on the button after
        // show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    private static void findFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /** Opens the identity dialog as the game does, and checks the identity in it. */
    protected void checkIdentity(String name, String idNumber) throws InterruptedException {
        dispatch("eventShowIdentityDialog", null);
        submit(name, idNumber);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String latestMessage() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /** A valid ID number of someone born on the given day. */
    public static String idNumber(int year, int month, int day) {
        // A fixed six-digit prefix, the birth date as yyyyMMdd at indexes 6 to 13 where ageOn
        // reads it, and a fixed 123: 17 digits.
        String body = String.format("110101%04d%02d%02d123", year, month, day);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        // Each digit is multiplied by the weight at its index and summed; the sum mod 11 picks the
        // last character from the table, which may be X.
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        return body + "10X98765432".charAt(sum % 11);
    }

    /** A valid ID number of someone who turned the given age a month ago. */
    protected static String idNumberOfAge(int age) {
        // One month back, then age years, so the last birthday has passed and ageOn gives exactly
        // age; idNumberOfAge(17) gives 17, under accept's 18.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.MONTH, -1);
        born.add(Calendar.YEAR, -age);
        return idNumber(born.get(Calendar.YEAR), born.get(Calendar.MONTH) + 1, born.get(Calendar.DAY_OF_MONTH));
    }
}
