/*
 * Lazily created singleton that holds no state and asks a ULICheck about a condition map.
 */
package cn.norrovia.idcheck;

import java.util.Map;

/**
 * Evaluates conditions through the rules that hold them.
 */
public class ULCheckManager {
    private static ULCheckManager instance;

    public static synchronized ULCheckManager getInstance() {
        if (instance == null) {
            instance = new ULCheckManager();
        }
        return instance;
    }

    /**
     * @return what the rule answers for the condition: true when it is broken
     */
    public boolean checkConditionMap(Map<String, Object> condition, ULICheck check) {
        // checkResult takes an Object, so the map reaches the rule without its type parameters.
        return check.checkResult(condition);
    }
}
