/*
 * Passed through ULIdCheckManager.init to ULOfficialAuthentication.init, which reports the setup
 * outcome.
 */
package cn.norrovia.idcheck;

/**
 * The result of ULIdCheckManager.init: the module is ready, or why it is not. This is not the
 * result of a real-name check.
 */
public interface ULIdCheckInitListener {
    void onSuccess();

    void onFail(String error);
}
