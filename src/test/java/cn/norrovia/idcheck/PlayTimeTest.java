/*
 * Checks the play-time rule for minors. sentOut() looks in the module's log for onAntiExit.
 * notToday() builds a config in which today is the only week day not marked as a week holiday.
 * allowedAt() asks ULIdCheckManager.isPlayAllowed about a chosen day and time. The holiday tests
 * start the game with their own dates and week days, then probe the minutes around 20:00 and
 * 21:00.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Job 7: a minor plays only on a holiday or week holiday, from 20:00 until 21:00. */
public class PlayTimeTest extends GameTestBase {

    /**
     * The exit shows only in the log under the ULIdentityCheck tag, as the line onAntiExit.
     */
    private static boolean sentOut() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ULIdentityCheck")) {
            if (item.msg.equals("onAntiExit")) {
                return true;
            }
        }
        return false;
    }

    /** The config with every week day but today's as a week holiday, and no holiday dates. */
    private static JsonObject notToday() {
        JsonArray otherDays = new JsonArray();
        // Days run from Calendar.SUNDAY (1) to SATURDAY (7). Leaving out today's day keeps the
        // result the same on whatever day the tests run.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (day != Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                otherDays.add(day);
            }
        }
        return config().add("a_sdk_identity_check_week_holidays", otherDays);
    }

    private static boolean allowedAt(Calendar day, int hour, int minute) {
        // Clones the day so the caller's Calendar is not changed, then sets only the hour and
        // minute. Seconds stay as the day had them, which is 0 for the GregorianCalendar dates
        // used here.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return ULIdCheckManager.getInstance().isPlayAllowed(time);
    }

    private static Calendar weekDay(int dayOfWeek) {
        // Walks forward from 1 January 2030 to the first date with the wanted week day. That gives
        // a fixed date within that week.
        Calendar day = new GregorianCalendar(2030, Calendar.JANUARY, 1);
        while (day.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            day.add(Calendar.DATE, 1);
        }
        return day;
    }

    @Test
    public void minorOutsideTheHolidaysIsSentOut() throws Exception {
        startGame(notToday());
        checkIdentity("小明", idNumberOfAge(12));

        // A 12-year-old checked on a non-holiday is sent out at once and shown the play-time
        // notice.
        assertTrue(sentOut());
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                "ul_identity_check_anti_addiction_play_time_notice", "string", activity.getPackageName())), latestMessage());
    }

    @Test
    public void adultOutsideTheHolidaysPlaysOn() throws Exception {
        startGame(notToday());
        checkIdentity("张三", idNumberOfAge(18));

        // On the same day an 18-year-old is not sent out.
        assertFalse(sentOut());
    }

    @Test
    public void minorPlaysOnAConfiguredDateOrWeekDayFromEightUntilNine() throws Exception {
        // Next year keeps the configured date in the future, since past years are dropped, as the
        // next test shows.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The holiday config maps a year to 1-based months, each with a list of days. Here that is
        // 10 January of next year, plus Monday as a week holiday.
        startGame(config()
                .add("o_sdk_identity_check_holiday_config", new JsonObject().add(String.valueOf(year),
                        new JsonObject().add("1", new JsonArray().add(10))))
                .add("a_sdk_identity_check_week_holidays", new JsonArray().add(Calendar.MONDAY)));
        Calendar date = new GregorianCalendar(year, Calendar.JANUARY, 10);
        Calendar neither = new GregorianCalendar(year, Calendar.JANUARY, 11);
        // neither starts on 11 January and skips any Monday, so it is neither the configured date
        // nor a week holiday.
        while (neither.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            neither.add(Calendar.DATE, 1);
        }

        // On either kind of holiday the window runs from 20:00 inclusive to 21:00 exclusive. 19:59
        // and 21:00 are refused; 20:00 and 20:59 are allowed.
        for (Calendar day : new Calendar[]{date, weekDay(Calendar.MONDAY)}) {
            assertFalse(allowedAt(day, 19, 59));
            assertTrue(allowedAt(day, 20, 0));
            assertTrue(allowedAt(day, 20, 59));
            assertFalse(allowedAt(day, 21, 0));
        }
        assertFalse(allowedAt(neither, 19, 59));
        assertFalse(allowedAt(neither, 20, 0));
        assertFalse(allowedAt(neither, 20, 59));
    }

    @Test
    public void holidayConfigKeepsOnlyRealComingDatesAndWeekDays() throws Exception {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int leap = thisYear + 1;
        // Finds the first leap year after this one, so 29 February is real in leap and not in
        // common, the year after.
        while (!new GregorianCalendar().isLeapYear(leap)) {
            leap++;
        }
        int common = leap + 1;
        startGame(config()
                .add("o_sdk_identity_check_holiday_config", new JsonObject()
                        .add(String.valueOf(thisYear - 1), new JsonObject().add("6", new JsonArray().add(1)))
                        .add("next", new JsonObject().add("6", new JsonArray().add(2)))
                        .add(String.valueOf(leap), new JsonObject().add("2", new JsonArray().add(29)))
                        .add(String.valueOf(common), new JsonObject()
                                .add("2", new JsonArray().add(29))
                                .add("4", new JsonArray().add(31).add(30))
                                .add("13", new JsonArray().add(1))))
                .add("a_sdk_identity_check_week_holidays", new JsonArray()));
        assertFalse(allowedAt(new GregorianCalendar(thisYear - 1, Calendar.JUNE, 1), 20, 0));
        assertTrue(allowedAt(new GregorianCalendar(leap, Calendar.FEBRUARY, 29), 20, 0));
        // 29 February of the common year is not kept, nor rolled over to 1 March.
        assertFalse(allowedAt(new GregorianCalendar(common, Calendar.MARCH, 1), 20, 0));
        // The impossible 31 April does not spoil 30 April in the same list, and it does not roll
        // into 1 May.
        assertTrue(allowedAt(new GregorianCalendar(common, Calendar.APRIL, 30), 20, 0));
        assertFalse(allowedAt(new GregorianCalendar(common, Calendar.MAY, 1), 20, 0));
        // Month 13 does not roll over into January of the next year.
        assertFalse(allowedAt(new GregorianCalendar(common + 1, Calendar.JANUARY, 1), 20, 0));

        // 0 and 8, outside Calendar's 1 to 7, are not read as Sunday. 3 (Calendar.TUESDAY) is kept
        // even when listed twice.
        restartGame(config().add("a_sdk_identity_check_week_holidays", new JsonArray().add(0).add(8).add(3).add(3)));
        assertTrue(allowedAt(weekDay(Calendar.TUESDAY), 20, 0));
        assertFalse(allowedAt(weekDay(Calendar.SUNDAY), 20, 0));

        restartGame(config());
        // With config() as it stands, Friday, Saturday and Sunday are week holidays and Monday is
        // not.
        for (int day : new int[]{Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY}) {
            assertTrue(allowedAt(weekDay(day), 20, 0));
        }
        assertFalse(allowedAt(weekDay(Calendar.MONDAY), 20, 0));
    }
}
