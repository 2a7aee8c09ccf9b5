/*
 * Finds string resource ids by name at run time.
 */
package cn.norrovia.idcheck.tools;

import android.content.Context;

/**
 * Looks the module's resources up by name in the game's package, so that the module needs no R of
 * its own.
 */
public class IdCheckResourceTool {
    public static int getStringId(Context context, String name) {
        // getIdentifier gives 0 for an unknown name, and getString(0) then throws.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
