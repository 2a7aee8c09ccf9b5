/*
 * Copies a counter's current count from ULCountTool into a history kept per ID number in the
 * ULIdCheckHistory preferences file.
 */
package cn.norrovia.idcheck;

import android.app.Activity;

import cn.norrovia.idcheck.tools.IdCheckShareInfo;

import com.eclipsesource.json.JsonObject;

/**
 * The history of the identities checked on this device: one record an ID number, holding the
 * identity and the counts added to it.
 */
public class ULIdCheckTool {
    static final String HISTORY_FILE = "ULIdCheckHistory";

    /**
     * Writes the current count of the key into the history record of the identity; a null identity
     * has no record.
     */
    public static void restoreAdditionInfoToHistory(Activity activity, ULIdCheckManager.IdentityInfo identityInfo, String key) {
        if (identityInfo == null) {
            return;
        }
        IdCheckShareInfo share = IdCheckShareInfo.getInstance();
        String stored = share.getString(activity, HISTORY_FILE, identityInfo.getIdentityNumber(), "");
        // With no history yet, the record starts as the identity's own JSON: name, number, age and
        // type.
        JsonObject record = JsonObject.readFrom(stored.isEmpty() ? identityInfo.toString() : stored);
        // get returns a boxed int, so the cast holds; a count from an earlier period reads as 0.
        record.set(key, (Integer) ULCountTool.getInstance().get(activity, key, "countMap"));
        share.putString(activity, HISTORY_FILE, identityInfo.getIdentityNumber(), record.toString());
    }
}
