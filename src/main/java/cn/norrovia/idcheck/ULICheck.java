package cn.norrovia.idcheck;

/**
 * A rule that ULCheckManager evaluates.
 */
public interface ULICheck {
    /**
     * @return true when the condition is broken (the action is held back)
     */
    boolean checkResult(Object condition);
}
