/*
 * Stand-in for the game SDK that hosts the module (not the SDK itself): the pay info that the game
 * configures, payId -> {"price": amount in fen}, under "o_sdk_pay_info" in the SDK config.
 */
package cn.norrovia.base;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

public class ULModuleBaseSdk {
    public static JsonObject getBasePayInfo() {
        return ULTool.getMergeJsonConfigObject("o_sdk_pay_info", new JsonObject());
    }
}
