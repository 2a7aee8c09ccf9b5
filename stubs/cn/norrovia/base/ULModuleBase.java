/*
 * Stand-in for the game SDK that hosts the module (not the SDK itself): the base of a module that
 * the SDK creates and drives. What a module tells the SDK is handed to the game.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

public abstract class ULModuleBase {
    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract String onJsonAPI(String s);

    public abstract String onJsonRpcCall(String s);

    public abstract JsonObject onResultChannelInfo(JsonObject object);

    /** Tells the game that this module does the real-name check. */
    public void setSupportCheckRealName() {
        NorroViaManager.handToGame("setSupportCheckRealName");
    }

    /** Hands the real-name result ("success", "skip" or "fail") to the game. */
    public void onCheckRealNameResult(String result) {
        NorroViaManager.handToGame("onCheckRealNameResult " + result);
    }
}
