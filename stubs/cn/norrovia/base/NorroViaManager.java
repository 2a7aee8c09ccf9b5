/*
 * Stand-in for the game SDK that hosts the module (not the SDK itself): it keeps the game's
 * Activity and hands what the modules send to the game, logging it and keeping it in
 * gameCalls, oldest first, where the game reads it.
 */
package cn.norrovia.base;

import android.app.Activity;

import com.eclipsesource.json.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NorroViaManager {
    private static final String TAG = "NorroViaManager";
    private static Activity gameActivity;

    /** What the modules handed to the game, e.g. "/c/payResult {...}". */
    public static final List<String> gameCalls = new CopyOnWriteArrayList<>();

    public static void setGameActivity(Activity activity) {
        gameActivity = activity;
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static void JsonRpcCall(String path, JsonObject data) {
        handToGame(path + " " + data);
    }

    static void handToGame(String call) {
        ULLog.i(TAG, "to game: " + call);
        gameCalls.add(call);
    }
}
