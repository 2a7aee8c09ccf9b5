/*
 * Runs an identity check for one person against a remote auth service, keeping its state in static
 * fields set once by init. When the third-party flag is on and no earlier app check has passed,
 * check first posts the app and business ids to the app-info endpoint, and re-enters itself only
 * if that succeeds. check and query post a name and ID number or a stored user id, then persist
 * flags through IdCheckShareInfo under the "officialAuth" group. On success they store the
 * returned pi and fire report. Each request builds a Result and hands it to the caller's CallBack;
 * transport, parse and server failures all arrive the same way.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import cn.norrovia.idcheck.tools.IdCheckEncryptUtils;
import cn.norrovia.idcheck.tools.IdCheckHttp;
import cn.norrovia.idcheck.tools.IdCheckLog;
import cn.norrovia.idcheck.tools.IdCheckShareInfo;
import cn.norrovia.idcheck.tools.IdCheckTool;
import cn.norrovia.idcheck.widget.ULToast;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Holds no instance state: every method is static and reads the fields that init fills, so init
 * must succeed before check, query or report do anything.
 */
public class ULOfficialAuthentication {
    private static final String TAG = ULOfficialAuthentication.class.getSimpleName();
    protected static final String DEFAULT_HOST = "https://authservice.example";
    private static String HOST = DEFAULT_HOST;
    /**
     * Minimum gap in milliseconds between two check calls, and separately between two app-info
     * checks, measured against lastCheckTime and lastCheckAppInfoTime.
     */
    private static final int REQUEST_INTERVAL = 3000;
    private static final String API_APP_INFO_CHECK = "/appinfocheck";
    private static final String API_CHECK = "/userregister";
    private static final String API_REPORT = "/postdata";
    private static final String API_QUERY = "/registerquery";
    /**
     * Both timestamps start at 0, so the first call passes the interval test with any real clock
     * value.
     */
    private static long lastCheckTime;
    private static long lastCheckAppInfoTime;
    /**
     * Set just before a check or app-info request is posted and cleared in every completion path,
     * so a second call while one is in flight is rejected with a toast.
     */
    private static boolean isOnChecking;
    private static boolean init;
    /**
     * Used for toasts, the package name and every IdCheckShareInfo read and write, so the stored
     * Activity must stay valid for as long as requests may complete.
     */
    private static Activity mActivity;
    private static String APP_ID;
    private static String BIZ_ID;
    /**
     * Filled from storage by check and query, and read by report as the "userId" field and, when
     * no pi is stored, also as "di".
     */
    private static String USER_ID;
    /**
     * Recomputed on every successful init, so each init starts a new session value sent as "si" by
     * report.
     */
    private static String SESSION_ID;

    // 错误码
    private static final String CODE_AUTH_FAILED = "authentication failed";
    /**
     * Server "msg" strings that getMessage turns into the user-facing texts below; any other
     * string falls back to the service-unavailable text.
     */
    private static final String CODE_BUS_AUTH_CODE_ALREADY_IN_USE = "BUS AUTH CODE ALREADY IN USE";
    private static final String CODE_BUS_AUTH_CODE_NO_AUTH_RECODE = "BUS AUTH CODE NO AUTH RECODE";
    private static final String CODE_BUS_AUTH_IDNUM_ILLEGAL = "BUS AUTH IDNUM ILLEGAL";

    // SessionToken失效
    private static final String ERROR_MSG_SESSION_INVALID = "会话无效，请尝试重启应用后再试";
    // 实名认证失败
    private static final String ERROR_MSG_FAILED = "实名认证失败,请检查姓名及身份证号是否填写正确";
    // 实名认证成功
    private static final String ERROR_MSG_SUCCESS = "实名认证成功";
    // 检查姓名与身份证号是否匹配
    private static final String ERROR_MSG_CHECK_IF_NAME_MATCH_WITH_ID_NUM = "检查姓名与身份证号是否匹配";
    // 身份证号格式校验失败
    private static final String ERROR_MSG_AUTH_IDNUM_ILLEGAL = "身份证号格式校验失败";
    // 请求太过频繁，请稍后再试
    private static final String ERROR_MSG_REQUEST_TOO_FREQUENTLY = "请求太过频繁，请稍后再试";
    // 正在实名认证中...请勿重复操作
    private static final String ERROR_MSG_ON_CHECKING = "正在实名认证中...请勿重复操作";
    // 所用参数无效，拒绝访问
    private static final String ERROR_MSG_PARAM_INVALID = "所用参数无效，拒绝访问";
    // 当前认证服务不可用，请稍后再试
    private static final String ERROR_MSG_SERVICE_NOT_AVAILABLE = "当前认证服务不可用，请稍后再试";
    // 您的身份信息实名系统正在认证中，请稍后重试
    private static final String ERROR_MSG_IN_AUTH = "您的身份信息实名系统正在认证中，请稍后重试";

    private static final String OK = "OK";
    /**
     * Defaults to true and is changed only by the "isThird" entry of the init JSON; while true,
     * check routes through checkAppInfo until the validated flag is stored.
     */
    private static boolean isThird = true;
    private static boolean isOnCheckingAppInfo;

    /**
     * Compared with the "code" integer returned by the server; a missing or non-integer code is
     * read as 0 (FAILED).
     */
    protected static final int SUCCESS = 1;
    protected static final int FAILED = 0;
    protected static final int IN_AUTH = 2;

    public static final int ACTION_OFFLINE = 0;
    public static final int ACTION_ONLINE = 1;

    /**
     * Receives one Result per request, from the HTTP callback on success or failure, or at once
     * when doPost throws.
     */
    protected interface CallBack {
        void onResult(Result result);
    }

    /**
     * 设置环境
     *
     * @param activity
     * @param appId
     * @param bizId
     */
    protected static void init(final Activity activity, final String appId, final String bizId, JsonObject jsonObject, ULIdCheckInitListener listener) {
        // Returns before anything is stored, so init stays false and later check, query and report
        // calls log and return early.
        if (activity == null) {
            IdCheckLog.e(TAG, "init:Activity cannot be null");
            if (listener != null) {
                listener.onFail("Activity cannot be null");
            }
            return;
        }

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(bizId)) {
            IdCheckLog.e(TAG, "init:any official authentication params cannot be null or empty");
            if (listener != null) {
                listener.onFail("any official authentication params cannot be null or empty");
            }

            return;
        }

        // Fields are assigned only after both validations pass; a failed init leaves any values
        // from an earlier successful init in place.
        mActivity = activity;
        APP_ID = appId;
        BIZ_ID = bizId;

        //获取androidId（结果未使用）
        try {
            Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //生成sessionId
        SESSION_ID = IdCheckEncryptUtils.md5("" + System.currentTimeMillis());
        IdCheckLog.i(TAG, "SESSION_ID:" + SESSION_ID);

        // 默认为第三方类型
        if (jsonObject != null) {
            // The JSON may override the third-party flag and host; when jsonObject is null both
            // keep their current values.
            isThird = IdCheckTool.asBoolean(jsonObject.get("isThird"), true);

            String remoteHost = IdCheckTool.asString(jsonObject.get("host"), HOST);
            if (!TextUtils.isEmpty(remoteHost) && (remoteHost.startsWith("http://") || remoteHost.startsWith("https://"))) {
                setHost(remoteHost);
            }
        }

        // Set last, after all fields are filled, and the listener's onSuccess runs only once the
        // class is usable.
        init = true;

        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Lets callers test readiness before calling check, query or report, which otherwise only log
     * and return.
     */
    protected static boolean isInit() {
        return init;
    }

    /**
     * 设置服务器地址
     *
     * @param host
     */
    private static void setHost(String host) {
        HOST = host;
    }

    /**
     * Verifies the app and business ids with the server and, when the server answers code 1,
     * records that in storage and re-enters check with the same name, ID number and callback.
     */
    private static void checkAppInfo(String appId, String bizId, String userName, String idNumber, final CallBack callBack) {
        if (!init) {
            IdCheckLog.e(TAG, "call init() first");
        }

        long currentTimeMillis = System.currentTimeMillis();
        // Example: last app check at 10000 ms and now 12500 ms gives 2500 < 3000, so a toast shows
        // and nothing is sent; the timestamp stays at 10000, so a call at 13000 passes.
        if (currentTimeMillis - lastCheckAppInfoTime < REQUEST_INTERVAL) {
            ULToast.showTop(mActivity, ERROR_MSG_REQUEST_TOO_FREQUENTLY, Toast.LENGTH_SHORT);
            return;
        }

        // Stamped before the in-flight test, so a call rejected for being in flight still restarts
        // the 3-second window.
        lastCheckAppInfoTime = currentTimeMillis;

        if (isOnCheckingAppInfo) {
            IdCheckLog.e(TAG, "正在检查参数有效性中...请勿重复调起");
            ULToast.showTop(mActivity, ERROR_MSG_ON_CHECKING, Toast.LENGTH_SHORT);
            return;
        }

        isOnCheckingAppInfo = true;

        IdCheckLog.i(TAG, "检查参数有效性...");

        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("bizId", bizId);
        // Sends the host app's package name so the server can match it with the supplied ids.
        params.put("pkg", mActivity.getPackageName());

        final String url = HOST + API_APP_INFO_CHECK;
        IdCheckLog.i(TAG, "url:" + url);

        try {
            IdCheckHttp.doPost(url, params, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // Cleared first in each completion path so that a later call is not blocked,
                    // whatever the outcome.
                    isOnCheckingAppInfo = false;

                    IdCheckLog.e(TAG, String.format("onFailure:访问出错:url:%s,Exception:%s", url, e.getMessage()));

                    final Result result = new Result();
                    result.setCode(FAILED);
                    result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    isOnCheckingAppInfo = false;

                    // The body can be read only once; the same text is logged and then parsed.
                    String body = response.body().string();
                    IdCheckLog.i(TAG, "onResponse:" + body);

                    final Result result = new Result();

                    JsonObject json;
                    try {
                        json = JsonObject.readFrom(body);
                    } catch (Exception e) {
                        e.printStackTrace();
                        IdCheckLog.e(TAG, "服务器返回格式错误:" + body);
                        result.setCode(FAILED);
                        result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                        if (callBack != null) {
                            callBack.onResult(result);
                        }

                        return;
                    }

                    // A missing or non-integer "code" becomes 0, which falls into the failure
                    // branch.
                    int code = IdCheckTool.asInt(json.get("code"), 0);

                    result.setCode(code);

                    // After the flag is stored, the re-entered check skips this branch and goes
                    // straight to the register request; that call runs its own throttle against
                    // lastCheckTime, not lastCheckAppInfoTime.
                    if (code == SUCCESS) {
                        // 验证成功
                        setValidated(true);
                        ULOfficialAuthentication.check(userName, idNumber, callBack);
                    } else {
                        IdCheckLog.e(TAG, ERROR_MSG_PARAM_INVALID);
                        // Any non-success code keeps the server's code in the Result but always
                        // shows the service-unavailable message, whatever the server said.
                        result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                        if (callBack != null) {
                            callBack.onResult(result);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown synchronously by doPost; the in-flight flag is cleared here
            // too, and the caller gets the same failure Result as a network error.
            e.printStackTrace();
            isOnCheckingAppInfo = false;
            IdCheckLog.e(TAG, String.format("访问出错:url:%s", url));
            final Result result = new Result();
            result.setCode(FAILED);
            result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

            if (callBack != null) {
                callBack.onResult(result);
            }
        }
    }

    /**
     * 实名认证
     *
     * @param userName
     * @param idNumber
     * @param callBack
     */
    protected static void check(final String userName, final String idNumber, final CallBack callBack) {
        if (!init) {
            IdCheckLog.e(TAG, "call init() first");
            return;
        }

        // On the first call in third-party mode this hands off to checkAppInfo and returns; the
        // actual check happens only from its success callback.
        if (isThird && !isValidated()) {
            checkAppInfo(APP_ID, BIZ_ID, userName, idNumber, callBack);
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // Same 3-second throttle as checkAppInfo, kept in its own timestamp, and also stamped
        // before the in-flight test.
        if (currentTimeMillis - lastCheckTime < REQUEST_INTERVAL) {
            ULToast.showTop(mActivity, ERROR_MSG_REQUEST_TOO_FREQUENTLY, Toast.LENGTH_SHORT);
            return;
        }

        lastCheckTime = currentTimeMillis;

        if (isOnChecking) {
            IdCheckLog.e(TAG, "正在实名认证中...请勿重复操作");
            ULToast.showTop(mActivity, ERROR_MSG_ON_CHECKING, Toast.LENGTH_SHORT);
            return;
        }

        isOnChecking = true;

        IdCheckLog.i(TAG, "实名认证中...");
        // The stored user id is read from one fixed key shared by every ID number, so all checks
        // on this device reuse the same id once it exists.
        USER_ID = getUserId(idNumber);

        // An id is generated only when storage holds none: the MD5 of a random UUID joined with
        // the current time, then persisted so query and report send the same value.
        if (TextUtils.isEmpty(USER_ID)) {// 只取一次值
            //获取androidId（结果未使用）
            try {
                Settings.Secure.getString(mActivity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            IdCheckLog.i(TAG, "androidId:");
            USER_ID = IdCheckEncryptUtils.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
            setUserId(idNumber, USER_ID);
        }

        // Name and ID number are sent as given; no format check is done here, and a bad ID number
        // comes back as the server's illegal-ID message.
        Map<String, String> params = new HashMap<>();
        params.put("appId", APP_ID);
        params.put("bizId", BIZ_ID);
        params.put("userId", USER_ID);
        params.put("userName", userName);
        params.put("idNumber", idNumber);

        final String url = HOST + API_CHECK;
        IdCheckLog.i(TAG, "url:" + url);

        try {
            IdCheckHttp.doPost(url, params, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    isOnChecking = false;
                    IdCheckLog.e(TAG, String.format("check:onFailure:访问出错:url:%s,Exception:%s", url, e.getMessage()));

                    final Result result = new Result();
                    result.setCode(FAILED);
                    result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Cleared before parsing, so a malformed body or a failing callback does not
                    // leave check blocked.
                    isOnChecking = false;

                    String body = response.body().string();
                    IdCheckLog.i(TAG, "check:onResponse:" + body);

                    final Result result = new Result();

                    JsonObject json;
                    try {
                        json = JsonObject.readFrom(body);
                    } catch (Exception e) {
                        e.printStackTrace();
                        IdCheckLog.e(TAG, "check:onResponse:onFailure服务器返回格式错误");
                        result.setCode(FAILED);
                        result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                        if (callBack != null) {
                            callBack.onResult(result);
                        }

                        return;
                    }

                    // Defaults are 0 for a missing code and an empty string for a missing message.
                    int code = IdCheckTool.asInt(json.get("code"), 0);
                    String msg = IdCheckTool.asString(json.get("msg"), "");

                    result.setCode(code);

                    // The in-auth flag for this ID number is reset first and set back to true only
                    // for code 2, so any other answer clears an earlier pending state.
                    saveInAuth(idNumber, false);

                    // Code 2 means the server has not finished: the caller gets the in-auth
                    // message and can later call query, which reads the same flag key.
                    if (code == IN_AUTH) {
                        // 认证中
                        result.setMsg(ERROR_MSG_IN_AUTH);
                        saveInAuth(idNumber, true);
                    } else if (code == SUCCESS) {
                        result.setMsg(ERROR_MSG_SUCCESS);

                        // A missing "pi" is stored as an empty string, which makes report fall
                        // back to sending the user id as "di".
                        String pi = IdCheckTool.asString(json.get("pi"), "");
                        savePi(pi);

                        saveInAuth(idNumber, false);
                        result.setPi(pi);

                        // Success also posts a report with type 1; its outcome is only logged and
                        // does not delay or change the Result given to the caller.
                        report(SUCCESS, new CallBack() {
                            @Override
                            public void onResult(Result result) {
                                IdCheckLog.i(TAG, "report:数据上报结果:" + result);
                            }
                        });

                    } else {
                        // Failure codes keep the server's code, while the message goes through
                        // getMessage, so unknown server texts become the service-unavailable
                        // message.
                        result.setMsg(getMessage(msg));
                    }

                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            isOnChecking = false;
            IdCheckLog.e(TAG, String.format("访问出错:url:%s", url));
            final Result result = new Result();
            result.setCode(FAILED);
            result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

            if (callBack != null) {
                callBack.onResult(result);
            }
        }
    }

    /**
     * 查询实名状态
     *
     * @param idNumber
     * @param callBack
     */
    protected static void query(final String idNumber, final CallBack callBack) {
        if (!init) {
            IdCheckLog.e(TAG, "call init() first");
            return;
        }

        IdCheckLog.i(TAG, "查询实名状态...");
        // Uses the same stored user id as check; if check never stored one, an empty id is sent.
        USER_ID = getUserId(idNumber);

        Map<String, String> params = new HashMap<>();
        params.put("appId", APP_ID);
        params.put("bizId", BIZ_ID);
        params.put("userId", USER_ID);

        final String url = HOST + API_QUERY;

        try {
            IdCheckHttp.doPost(url, params, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    IdCheckLog.e(TAG, String.format("query:onFailure:访问出错:url:%s,Exception:%s", url, e.getMessage()));

                    final Result result = new Result();
                    result.setCode(FAILED);
                    result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    IdCheckLog.i(TAG, body);

                    final Result result = new Result();

                    JsonObject json;
                    try {
                        json = JsonObject.readFrom(body);
                    } catch (Exception e) {
                        e.printStackTrace();
                        IdCheckLog.i(TAG, "query:onResponse:服务器返回格式错误");
                        result.setCode(FAILED);
                        result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                        if (callBack != null) {
                            callBack.onResult(result);
                        }

                        return;
                    }

                    int code = IdCheckTool.asInt(json.get("code"), 0);
                    String msg = IdCheckTool.asString(json.get("msg"), "");

                    result.setCode(code);
                    // Same flag handling as check: reset first, set true only for code 2, then on
                    // success the returned value is stored and a type-1 report is posted.
                    saveInAuth(idNumber, false);

                    if (code == IN_AUTH) {
                        // 认证中
                        result.setMsg(ERROR_MSG_IN_AUTH);
                        saveInAuth(idNumber, true);
                    } else if (code == SUCCESS) {
                        saveInAuth(idNumber, false);
                        result.setMsg(ERROR_MSG_SUCCESS);
                        String pi = IdCheckTool.asString(json.get("pi"), "");
                        savePi(pi);
                        result.setPi(pi);

                        // Fire-and-forget report; its callback only logs the returned Result.
                        report(SUCCESS, new CallBack() {
                            @Override
                            public void onResult(Result result) {
                                IdCheckLog.i(TAG, "report:数据上报结果:" + result);
                            }
                        });
                    } else {
                        result.setMsg(getMessage(msg));
                        saveInAuth(idNumber, false);
                    }

                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            IdCheckLog.i(TAG, String.format("query:访问出错:url:%s", url));
            final Result result = new Result();
            result.setCode(FAILED);
            result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

            if (callBack != null) {
                callBack.onResult(result);
            }
        }
    }

    /**
     * 用户数据上报
     *
     * @param type
     * @param callBack
     */
    public static void report(int type, final CallBack callBack) {
        // Sends the session, user id and event type; public, so callers outside the package can
        // post it as well.
        if (!init) {
            IdCheckLog.e(TAG, "call init() first");
            return;
        }

        IdCheckLog.i(TAG, "实名认证上报用户数据:" + type);

        Map<String, String> params = new HashMap<>();
        params.put("appId", APP_ID);
        params.put("bizId", BIZ_ID);
        params.put("userId", USER_ID);
        params.put("si", SESSION_ID);
        params.put("bt", String.valueOf(type));

        // Sends "pi" when a stored value exists, otherwise the user id under "di", so exactly one
        // of the two keys is present.
        String pi = getPi();
        if (TextUtils.isEmpty(pi)) {
            params.put("di", USER_ID);
        } else {
            params.put("pi", pi);
        }

        final String url = HOST + API_REPORT;

        try {
            IdCheckHttp.doPost(url, params, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    IdCheckLog.e(TAG, String.format("report:onFailure:访问出错:url:%s,Exception:%s", url, e.getMessage()));
                    final Result result = new Result();
                    result.setCode(FAILED);
                    result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    IdCheckLog.i(TAG, "report:onResponse:" + body);

                    final Result result = new Result();

                    JsonObject json;
                    try {
                        json = JsonObject.readFrom(body);
                    } catch (Exception e) {
                        e.printStackTrace();
                        IdCheckLog.e(TAG, "report:onResponse:服务器返回格式错误");
                        result.setCode(FAILED);
                        result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

                        if (callBack != null) {
                            callBack.onResult(result);
                        }

                        return;
                    }

                    int code = IdCheckTool.asInt(json.get("code"), 0);
                    String msg = IdCheckTool.asString(json.get("msg"), "");

                    // A success keeps the server's own message; any other code replaces it with
                    // the mapped user-facing text.
                    if (code != SUCCESS) {
                        // 认证失败
                        msg = getMessage(msg);
                    }

                    result.setCode(code);
                    result.setMsg(msg);

                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            IdCheckLog.e(TAG, String.format("report:访问出错:url:%s", url));
            final Result result = new Result();
            result.setCode(FAILED);
            result.setMsg(ERROR_MSG_SERVICE_NOT_AVAILABLE);

            if (callBack != null) {
                callBack.onResult(result);
            }
        }
    }

    /**
     * Maps the four known server strings to user-facing texts and everything else to the
     * service-unavailable text; the argument must not be null, because a switch on a null string
     * throws.
     */
    private static String getMessage(String message) {
        switch (message) {
            // 实名认证失败
            case CODE_AUTH_FAILED:
                return ERROR_MSG_FAILED;
            // 会话无效，请尝试重启应用后再试
            case CODE_BUS_AUTH_CODE_ALREADY_IN_USE:
                return ERROR_MSG_SESSION_INVALID;
            // 检查姓名与身份证号是否匹配
            case CODE_BUS_AUTH_CODE_NO_AUTH_RECODE:
                return ERROR_MSG_CHECK_IF_NAME_MATCH_WITH_ID_NUM;
            // 身份证号格式校验失败
            case CODE_BUS_AUTH_IDNUM_ILLEGAL:
                return ERROR_MSG_AUTH_IDNUM_ILLEGAL;
            default:
                return ERROR_MSG_SERVICE_NOT_AVAILABLE;
        }
    }

    /**
     * Stores and reads one value for the whole device, so a later success overwrites the earlier
     * one.
     */
    private static void savePi(String pi) {
        IdCheckShareInfo.getInstance().putString(mActivity, "officialAuth", "pi", pi);
    }

    private static String getPi() {
        return IdCheckShareInfo.getInstance().getString(mActivity, "officialAuth", "pi", "");
    }

    /**
     * The key combines the ID number with a suffix, so each ID number has its own pending flag,
     * defaulting to false when never written.
     */
    protected static void saveInAuth(String idNumber, boolean isInAuth) {
        IdCheckShareInfo.getInstance().putBoolean(mActivity, "officialAuth", idNumber + "_inAuth", isInAuth);
    }

    protected static boolean isInAuth(String idNumber) {
        return IdCheckShareInfo.getInstance().getBoolean(mActivity, "officialAuth", idNumber + "_inAuth", false);
    }

    /**
     * Reads and writes the single "userId" key; the idNumber argument does not take part in the
     * key.
     */
    private static String getUserId(String idNumber) {
        return IdCheckShareInfo.getInstance().getString(mActivity, "officialAuth", "userId", "");
    }

    private static void setUserId(String idNumber, String userId) {
        IdCheckShareInfo.getInstance().putString(mActivity, "officialAuth", "userId", userId);
    }

    /**
     * Defaults to false, so a fresh install in third-party mode always runs the app-info check
     * first; only setValidated(true) in checkAppInfo sets it.
     */
    private static boolean isValidated() {
        return IdCheckShareInfo.getInstance().getBoolean(mActivity, "officialAuth", "isValidated", false);
    }

    private static void setValidated(boolean isValidated) {
        IdCheckShareInfo.getInstance().putBoolean(mActivity, "officialAuth", "isValidated", isValidated);
    }

    //------------------结果实体类-----------------------------

    protected static class Result {
        /**
         * code holds the server's integer or FAILED, msg the user-facing text, and pi is set only
         * on a success from check or query.
         */
        private int code;
        private String msg;
        private String pi;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getPi() {
            return pi;
        }

        public void setPi(String pi) {
            this.pi = pi;
        }

        @Override
        public String toString() {
            // Prints through HashMap.toString, so the order of the three entries is not fixed;
            // used only in the report log lines.
            Map<String, Object> map = new HashMap<>();
            map.put("code", code);
            map.put("msg", msg);
            map.put("pi", pi);
            return map.toString();
        }
    }
}
