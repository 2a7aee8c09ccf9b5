/*
 * Runs the real-name flow. init restores a stored identity and showIdentityDialog checks a new
 * one. Both end in accept, which stores the identity, sets payment limits and calls onSuccess; it
 * sends a minor under play control out now or at 21:00. Answers from ULOfficialAuthentication are
 * posted to a main-looper handler before any dialog, listener or timer is touched. An identity
 * still in auth is queried again until the service decides, and a failure clears the store. The
 * listener is called without a null test, so it is registered before init.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.norrovia.idcheck.tools.IdCheckLog;
import cn.norrovia.idcheck.tools.IdCheckResourceTool;
import cn.norrovia.idcheck.tools.IdCheckShareInfo;
import cn.norrovia.idcheck.tools.IdCheckTool;
import cn.norrovia.idcheck.widget.ULDialog;
import cn.norrovia.idcheck.widget.ULToast;

import com.eclipsesource.json.JsonObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * The anti-addiction module: the real-name check through the official authentication service,
 * the payment limits by age and the play-time control for minors. Register the listener, then
 * init; the listener hears on the UI thread.
 */
public class ULIdCheckManager {
    public static final String IDENTITY_NOTICE_TITLE = "防沉迷提示";
    private static final String TAG = "ULIdCheckManager";
    private static final String SDK_VERSION = "1.0.0";
    private static final String SHARE_FILE = "ULIdCheckManager";
    private static final String KEY_IDENTITY = "identity";
    /** A minor plays on a holiday from 20:00 until 21:00. */
    private static final int PLAY_START_HOUR = 20;
    /**
     * Exclusive: isPlayAllowed tests hour < 21, and accept schedules the exit at 21:00:00.000 that
     * day.
     */
    private static final int PLAY_END_HOUR = 21;

    private static ULIdCheckManager instance;

    /**
     * Bound to the main looper, so check answers, re-queries and the exit timer all run on the UI
     * thread, in posting order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so accept can cancel a pending exit with removeCallbacks before
     * scheduling the next.
     */
    private final Runnable antiExit = new Runnable() {
        @Override
        public void run() {
            antiExit();
        }
    };
    private Activity activity;
    private ULIdCheckConfig config;
    private ULIdCheckListener listener;

    public static synchronized ULIdCheckManager getInstance() {
        if (instance == null) {
            instance = new ULIdCheckManager();
        }
        return instance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public Activity getActivity() {
        return activity;
    }

    public void registerIdentityCheckListener(ULIdCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the official authentication service up; once it is, a stored identity is handed to the
     * listener again, and one still in auth is queried.
     */
    public void init(Activity activity, ULIdCheckConfig config, ULIdCheckInitListener initListener) {
        this.activity = activity;
        this.config = config;
        // A missing official section becomes a default OfficialAuthenticationConfig, so appId,
        // bizId and extra are always read from an object.
        ULIdCheckConfig.OfficialAuthenticationConfig official = config.getOfficialAuthenticationConfig() == null
                ? new ULIdCheckConfig.OfficialAuthenticationConfig() : config.getOfficialAuthenticationConfig();
        ULOfficialAuthentication.init(activity, official.getAppId(), official.getBizId(), official.getExtra(), initListener);
        // This method never calls initListener itself; without a set-up service nothing stored is
        // restored and no query starts.
        if (!ULOfficialAuthentication.isInit()) {
            return;
        }
        IdentityInfo stored = getStoredIdentity(activity);
        if (stored != null) {
            // accept runs before any query, so onSuccess and the play-time timer come at once even
            // for an identity in auth.
            accept(stored);
            if (ULOfficialAuthentication.isInAuth(stored.getIdentityNumber())) {
                query(stored);
            }
        }
    }

    /**
     * @return whether a checked identity is stored on this device
     */
    public boolean isCheckIdentity(Activity activity) {
        return getStoredIdentity(activity) != null;
    }

    /**
     * Asks for the player's name and ID number and checks them with the service. Cancel makes the
     * player a tourist, unless a check came back in this dialog.
     */
    public void showIdentityDialog(final Activity activity) {
        // onCheckResult reads config, so without init no dialog is shown.
        if (config == null) {
            IdCheckLog.e(TAG, "showIdentityDialog:call init() first");
            return;
        }
        final EditText nameInput = input(activity, "ul_identity_check_dialog_name_hint");
        final EditText idNumberInput = input(activity, "ul_identity_check_dialog_id_number_hint");
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(nameInput);
        fields.addView(idNumberInput);
        // The buttons get null listeners here and their real ones after show(). A listener set on
        // the Button replaces the dialog's own handling, so a submit leaves the dialog open; only
        // a passed check or Cancel closes it. Not cancelable, so back and outside touches do
        // nothing.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(string(activity, "ul_identity_check_dialog_title"))
                .setView(fields)
                .setCancelable(false)
                .setPositiveButton(string(activity, "ul_identity_check_dialog_submit"), null)
                .setNegativeButton(string(activity, "ul_identity_check_dialog_cancel"), null)
                .show();
        // A one-element array, since anonymous classes capture only final locals; it is written in
        // a handler post and read in a click, both on the UI thread.
        final boolean[] checkComplete = {false};
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-casing with Locale.ROOT does not depend on the device language, so a final
                // lower-case x becomes X.
                final IdentityInfo info = new IdentityInfo(nameInput.getText().toString().trim(),
                        idNumberInput.getText().toString().trim().toUpperCase(Locale.ROOT), 1);
                ULOfficialAuthentication.check(info.getName(), info.getIdentityNumber(), new ULOfficialAuthentication.CallBack() {
                    @Override
                    public void onResult(final ULOfficialAuthentication.Result result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Set before onCheckResult, so after any answer, even a failed
                                // one, Cancel does not make the player a tourist.
                                checkComplete[0] = true;
                                onCheckResult(dialog, info, result);
                            }
                        });
                    }
                });
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!checkComplete[0]) {
                    ULConsumptionCheck.getInstance().setConsumptionLimit(new IdentityInfo("", "", 0));
                }
                listener.onCancel(checkComplete[0]);
            }
        });
    }

    /**
     * @return true when the payment is held back
     */
    public boolean checkPayLimit(int payAmount) {
        // With no config or with the control off, every payment passes and ULConsumptionCheck is
        // not asked.
        return config != null && config.isConsumptionControlEnable() && ULConsumptionCheck.getInstance().checkPayLimit(payAmount);
    }

    public void onPaySuccess(int payAmount) {
        if (config != null && config.isConsumptionControlEnable()) {
            ULConsumptionCheck.getInstance().onPaySuccess(payAmount);
        }
    }

    /**
     * Reports to the service that the player went offline.
     */
    public void onGameOffline() {
        // Nothing is reported before the service is set up; the answer is only logged.
        if (ULOfficialAuthentication.isInit()) {
            ULOfficialAuthentication.report(ULOfficialAuthentication.ACTION_OFFLINE, new ULOfficialAuthentication.CallBack() {
                @Override
                public void onResult(ULOfficialAuthentication.Result result) {
                    IdCheckLog.i(TAG, "offline report:" + result);
                }
            });
        }
    }

    private void onCheckResult(AlertDialog dialog, IdentityInfo info, ULOfficialAuthentication.Result result) {
        // Every answer is toasted, on the activity from init; GameTestBase.submit waits for this
        // toast.
        ULToast.showTop(activity, result.getMsg(), Toast.LENGTH_SHORT);
        boolean inAuth = result.getCode() == ULOfficialAuthentication.IN_AUTH;
        // Accepted on SUCCESS, or on IN_AUTH when isPassInAuthOnTemp allows it; IN_AUTH without
        // that option, like any other code, calls onFailed and the dialog stays open.
        if (result.getCode() == ULOfficialAuthentication.SUCCESS || (inAuth && config.isPassInAuthOnTemp())) {
            dialog.dismiss();
            accept(info);
            if (inAuth) {
                queryLater(info);
            }
        } else {
            listener.onFailed(result.getMsg());
        }
    }

    /**
     * Asks the service again about an identity that is in auth, until it decides.
     */
    private void query(final IdentityInfo info) {
        ULOfficialAuthentication.query(info.getIdentityNumber(), new ULOfficialAuthentication.CallBack() {
            @Override
            public void onResult(final ULOfficialAuthentication.Result result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // SUCCESS accepts again: the store is rewritten, limits are set, onSuccess
                        // is called a second time and the exit timer is replaced.
                        if (result.getCode() == ULOfficialAuthentication.SUCCESS) {
                            accept(info);
                        } else if (result.getCode() == ULOfficialAuthentication.IN_AUTH) {
                            // Still in auth: another query follows after the loop time, so the
                            // loop ends only on a final answer or when the loop time is 0 or less.
                            queryLater(info);
                        } else {
                            // Any other code clears the stored identity, so isCheckIdentity then
                            // returns false and the next init restores nothing.
                            IdCheckShareInfo.getInstance().putString(activity, SHARE_FILE, KEY_IDENTITY, "");
                            listener.onFailed(result.getMsg());
                        }
                    }
                });
            }
        });
    }

    private void queryLater(final IdentityInfo info) {
        // A loop time of 0 or less turns re-querying off; otherwise one delayed query is posted,
        // and query posts the next.
        if (config.getQueryTimerLoopTime() > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    query(info);
                }
            }, config.getQueryTimerLoopTime());
        }
    }

    /**
     * Lets a checked identity in: it is stored, its payment limits set, the listener told, and a
     * minor's play time judged.
     */
    private void accept(IdentityInfo info) {
        IdCheckShareInfo.getInstance().putString(activity, SHARE_FILE, KEY_IDENTITY, info.toString());
        ULConsumptionCheck.getInstance().setConsumptionLimit(info);
        listener.onSuccess(info);
        // Any pending exit is cancelled first, so repeated accepts leave at most one timer.
        handler.removeCallbacks(antiExit);
        // Adults, and everyone when play control is off, get no timer; an ID number that ageOn
        // cannot read gives age 0, which counts as a minor.
        if (!config.isPlayControlEnable() || info.getAge() >= 18) {
            return;
        }
        Calendar now = Calendar.getInstance();
        if (!isPlayAllowed(now)) {
            antiExit();
            return;
        }
        // Cloned so that now is kept for the subtraction; end is 21:00:00.000 the same day.
        // Example: accepted at 20:15:00.000, the delay is 45 minutes, 2,700,000 ms.
        Calendar end = (Calendar) now.clone();
        end.set(Calendar.HOUR_OF_DAY, PLAY_END_HOUR);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        handler.postDelayed(antiExit, end.getTimeInMillis() - now.getTimeInMillis());
    }

    /**
     * @return whether a minor may play at the given time: on a configured holiday or week holiday,
     * from 20:00 until 21:00
     */
    boolean isPlayAllowed(Calendar time) {
        // Entries are compared with Calendar.DAY_OF_WEEK, which runs from SUNDAY = 1 to SATURDAY =
        // 7.
        boolean holiday = config.getWeekHolidays().contains(time.get(Calendar.DAY_OF_WEEK));
        // A configured holiday matches on year, month and day only; its time of day is ignored,
        // and |= keeps an earlier match.
        for (Calendar day : config.getHolidays()) {
            holiday |= day.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                    && day.get(Calendar.MONTH) == time.get(Calendar.MONTH)
                    && day.get(Calendar.DAY_OF_MONTH) == time.get(Calendar.DAY_OF_MONTH);
        }
        int hour = time.get(Calendar.HOUR_OF_DAY);
        // Example: on a holiday at 20:59 the hour is 20 and play is allowed; at 21:00 the hour is
        // 21, which fails hour < 21.
        return holiday && hour >= PLAY_START_HOUR && hour < PLAY_END_HOUR;
    }

    private void antiExit() {
        ULDialog.showMessage(activity, IDENTITY_NOTICE_TITLE, string(activity, "ul_identity_check_anti_addiction_play_time_notice"));
        listener.onAntiExit();
    }

    private IdentityInfo getStoredIdentity(Activity activity) {
        String stored = IdCheckShareInfo.getInstance().getString(activity, SHARE_FILE, KEY_IDENTITY, "");
        // An unwritten key and one cleared by a failed query both read as empty and give null.
        return stored.isEmpty() ? null : IdentityInfo.fromJson(stored);
    }

    private static String string(Activity activity, String name) {
        return activity.getString(IdCheckResourceTool.getStringId(activity, name));
    }

    private static EditText input(Activity activity, String hint) {
        EditText input = new EditText(activity);
        input.setHint(string(activity, hint));
        input.setSingleLine();
        return input;
    }

    /**
     * A player's identity: type 1 checked with the service, type 0 a tourist with no name or ID
     * number.
     */
    public static class IdentityInfo {
        private final String name;
        private final String identityNumber;
        private final int identityType;

        IdentityInfo(String name, String identityNumber, int identityType) {
            this.name = name;
            this.identityNumber = identityNumber;
            this.identityType = identityType;
        }

        /**
         * The stored age is not read: getAge recomputes it from the ID number, so it stays current
         * across birthdays.
         */
        static IdentityInfo fromJson(String json) {
            JsonObject object = JsonObject.readFrom(json);
            return new IdentityInfo(IdCheckTool.asString(object.get("name"), ""),
                    IdCheckTool.asString(object.get("identityNumber"), ""),
                    IdCheckTool.asInt(object.get("identityType"), 0));
        }

        public String getName() {
            return name;
        }

        public String getIdentityNumber() {
            return identityNumber;
        }

        public int getIdentityType() {
            return identityType;
        }

        /**
         * @return the whole years from the birth date in the ID number until today; 0 without one
         */
        public int getAge() {
            return ageOn(identityNumber, Calendar.getInstance());
        }

        /**
         * @return the whole years on the given day since the birth date at digits 7 to 14 of the ID
         * number; 0 without one
         */
        static int ageOn(String identityNumber, Calendar day) {
            // Digits are taken by position: indexes 6 to 9 give the year, 10 to 11 the month and
            // 12 to 13 the day. A string under 14 characters, such as a tourist's empty number, or
            // non-digits there throw and give 0.
            try {
                int year = Integer.parseInt(identityNumber.substring(6, 10));
                int month = Integer.parseInt(identityNumber.substring(10, 12));
                int dayOfMonth = Integer.parseInt(identityNumber.substring(12, 14));
                // Calendar.MONTH counts from 0, hence the + 1 below. Example: someone born in
                // month 6 on day 15 is 18 - 1 = 17 on day 14 of month 6 eighteen years later, and
                // 18 on day 15.
                int age = day.get(Calendar.YEAR) - year;
                int monthNow = day.get(Calendar.MONTH) + 1;
                if (monthNow < month || (monthNow == month && day.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
                    age--;
                }
                return age;
            } catch (RuntimeException e) {
                return 0;
            }
        }

        @Override
        public String toString() {
            return new JsonObject()
                    .add("name", name)
                    .add("identityNumber", identityNumber)
                    .add("age", getAge())
                    .add("identityType", identityType)
                    .toString();
        }
    }

    /**
     * What the module tells the game, on the UI thread.
     */
    public interface ULIdCheckListener {
        void onSuccess(IdentityInfo identityInfo);

        /**
         * @param isCheckComplete whether a check came back in the dialog before it was cancelled
         */
        void onCancel(boolean isCheckComplete);

        void onFailed(String error);

        /**
         * The player must leave the game now.
         */
        void onAntiExit();
    }
}
