/*
 * Keeps named counters as JSON strings in the ULCountTool preferences file. Every public method
 * gets the record from read, which starts the count at 0 once its period has moved on, changes it
 * and writes it back. get only reads, so a reset it sees is saved by the next write. The methods
 * are synchronized on the singleton, so in this process one read-change-write cannot interleave
 * with another.
 */
package cn.norrovia.idcheck;

import android.app.Activity;

import cn.norrovia.idcheck.tools.IdCheckShareInfo;
import cn.norrovia.idcheck.tools.IdCheckTool;

import com.eclipsesource.json.JsonObject;

import java.util.Calendar;

/**
 * Counters with a maximum, one a key, kept in the activity's preferences across restarts. Each is
 * a record {"max", "period", "countMap", "stamp"}; the period says how long a count lasts.
 */
public class ULCountTool {
    /** No limit: the counter is never overloaded. */
    public static final int PERIOD_NONE = 0;
    /** The calendar month: the count starts again in a new month. */
    public static final int PERIOD_MONTH = 3;
    /** A single use: nothing carries over. */
    public static final int PERIOD_SINGLE = 6;

    private static final String FILE = "ULCountTool";
    private static final String COUNT = "countMap";
    private static ULCountTool instance;

    public static synchronized ULCountTool getInstance() {
        if (instance == null) {
            instance = new ULCountTool();
        }
        return instance;
    }

    /**
     * Sets the maximum and period of a counter; its count is kept, or starts at defaultCount for a
     * new counter.
     */
    public synchronized void setMax(Activity activity, String key, int max, int period, int defaultCount) {
        // read uses the stored period, before this call changes it: a record switched from
        // PERIOD_NONE to PERIOD_MONTH keeps a stamp that is not a year-month one, so the next read
        // starts its count at 0.
        JsonObject record = read(activity, key);
        // Only a record that has never had a count takes defaultCount; one that read has just
        // reset holds 0 and keeps it.
        if (record.get(COUNT) == null) {
            record.set(COUNT, defaultCount);
        }
        record.set("max", max);
        record.set("period", period);
        write(activity, key, record);
    }

    /**
     * Adds increment to the current count.
     */
    public synchronized void post(Activity activity, String key, int increment) {
        JsonObject record = read(activity, key);
        record.set(COUNT, IdCheckTool.asInt(record.get(COUNT), 0) + increment);
        write(activity, key, record);
    }

    /**
     * @return the field of the counter's record as an Integer, 0 when absent; "countMap" is the
     * current count
     */
    public synchronized Object get(Activity activity, String key, String field) {
        return IdCheckTool.asInt(read(activity, key).get(field), 0);
    }

    /**
     * @return true when the current count plus add goes above the maximum
     */
    public synchronized boolean checkOverload(Activity activity, String key, int add) {
        JsonObject record = read(activity, key);
        if (IdCheckTool.asInt(record.get("period"), PERIOD_NONE) == PERIOD_NONE) {
            return false;
        }
        // Example: max 5 and count 4: add 1 gives 5, which is not above, while add 2 gives 6,
        // overloaded. A missing max reads as 0.
        return IdCheckTool.asInt(record.get(COUNT), 0) + add > IdCheckTool.asInt(record.get("max"), 0);
    }

    /**
     * The record as it stands now: a count from an earlier period is gone.
     */
    private JsonObject read(Activity activity, String key) {
        String stored = IdCheckShareInfo.getInstance().getString(activity, FILE, key, "");
        JsonObject record = stored.isEmpty() ? new JsonObject() : JsonObject.readFrom(stored);
        int period = IdCheckTool.asInt(record.get("period"), PERIOD_NONE);
        String stamp = stamp(period);
        // A missing stamp defaults to the current one, so a fresh record is not reset;
        // PERIOD_SINGLE resets on every read.
        if (period == PERIOD_SINGLE || !stamp.equals(IdCheckTool.asString(record.get("stamp"), stamp))) {
            record.set(COUNT, 0);
        }
        record.set("stamp", stamp);
        return record;
    }

    private void write(Activity activity, String key, JsonObject record) {
        IdCheckShareInfo.getInstance().putString(activity, FILE, key, record.toString());
    }

    /**
     * @return the name of the period that now falls in; a count lasts while it stays the same, and
     * a single use never carries one over
     */
    private static String stamp(int period) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1; every other period shares one stamp, so its
        // count never resets by time.
        return period == PERIOD_MONTH ? now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) : "";
    }
}
