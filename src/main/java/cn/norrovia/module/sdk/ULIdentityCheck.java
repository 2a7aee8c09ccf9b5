/*
 * Connects the game's event bus to the identity-check manager, which handles real-name
 * verification and limits on minors' play and spending. onInitModule registers the event listeners
 * first. It then reads the enable flag and level from merged config, and when the flag is 1,
 * initSdk registers a result listener and initializes the manager with holiday dates, weekday
 * holidays and official authentication settings. A successful verification stores its identity
 * info in a field that check and the load-info event read later. Payment events feed the manager:
 * the prepare-pay listener asks whether the price hits a limit and answers with a failed pay
 * result, and the pay-success listener reports the amount spent.
 */
package cn.norrovia.module.sdk;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.idcheck.ULIdCheckConfig;
import cn.norrovia.idcheck.ULIdCheckInitListener;
import cn.norrovia.idcheck.ULIdCheckManager;
import cn.norrovia.idcheck.ULIdCheckManager.IdentityInfo;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ULIdentityCheck extends ULModuleBase {
    private static final String TAG = ULIdentityCheck.class.getSimpleName();

    /**
     * 当前用户的实名信息
     */
    private IdentityInfo identityInfo;

    /**
     * Static, so it is shared by every instance; 1 turns verification on, and it is re-read from
     * config when eventOnCopUpdate fires.
     */
    private static int identityCheckEnable;//是否开启实名认证
    /**
     * Defaults to 3 and goes to the config builder; it is read only in onInitModule, not on config
     * updates.
     */
    private static int identityLevel;//实名的等级

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        // Listeners are added before the enable check, so eventOnCopUpdate is still handled when
        // verification starts disabled, and a later config can switch it on.
        addListener();
        identityCheckEnable = ULTool.getMergeJsonConfigInt("s_sdk_identity_check_enable", 0);
        identityLevel = ULTool.getMergeJsonConfigInt("s_sdk_identity_check_level", 3);
        if (identityCheckEnable == 1) {
            //支持实名认证
            setSupportCheckRealName();
            initSdk();
        }
    }

    private void initSdk() {
        // Callback mapping: onSuccess stores the info and then reports "success"; onCancel reports
        // "fail" when isCheckComplete is true and "skip" otherwise; onFailed and onAntiExit only
        // log and report no result.
        ULIdCheckManager.getInstance().registerIdentityCheckListener(new ULIdCheckManager.ULIdCheckListener() {
            /**
             * 实名认证成功
             * @param identityInfo 实名成功后的实名信息
             */
            @Override
            public void onSuccess(IdentityInfo identityInfo) {
                ULLog.i(TAG, "checkResult:onSuccess" + identityInfo);
                // The field is set before the result is reported, so anything reacting to
                // "success" that calls getIdentityInfo sees the new info.
                ULIdentityCheck.this.identityInfo = identityInfo;
                onCheckRealNameResult("success");
            }

            /**
             * 实名认证用户取消
             */
            @Override
            public void onCancel(boolean isCheckComplete) {
                ULLog.i(TAG, "checkResult:onCancel:" + isCheckComplete);
                if(isCheckComplete){
                    onCheckRealNameResult("fail");
                }else{
                    onCheckRealNameResult("skip");
                }
            }

            /**
             * @param error 错误信息
             */
            @Override
            public void onFailed(String error) {
                ULLog.i(TAG, "checkResult:onFailed:" + error);
            }

            @Override
            public void onAntiExit() {
                ULLog.i(TAG, "onAntiExit");
            }
        });
        // Both reads may yield null; transformHoliday then uses an empty object, and
        // transformWeekHolidays falls back to Sunday, Friday and Saturday.
        JsonObject holidays = ULTool.getMergeJsonConfigObject("o_sdk_identity_check_holiday_config", null);
        JsonArray weekHolidays = ULTool.GetJsonValArray(ULTool.getMergeJsonObjectByCopAndConfig(), "a_sdk_identity_check_week_holidays", null);


        //初始化
        String officialAuthenticationAppId = ULTool.getMergeJsonConfigString("s_sdk_official_authentication_appid", "YOUR_OFFICIAL_AUTHENTICATION_APPID");
        String officialAuthenticationBizId = ULTool.getMergeJsonConfigString("s_sdk_official_authentication_bizId", "0");
        ULIdCheckConfig.OfficialAuthenticationConfig officialAuthenticationConfig = new ULIdCheckConfig.OfficialAuthenticationConfig();
        officialAuthenticationConfig.setAppId(officialAuthenticationAppId);
        officialAuthenticationConfig.setBizId(officialAuthenticationBizId);
        JsonObject extra = new JsonObject();
        extra.set("isThird", false);
        officialAuthenticationConfig.setExtra(extra);
        // Only the exact string "1" enables this; "true" or "yes" give false.
        boolean passInAuthOnTemp = ULTool.getMergeJsonConfigString("s_sdk_identity_check_pass_in_auth_on_temp", "0").equals("1");
        // The game activity is passed as the context, and init results are only logged, so a
        // failed init leaves the module enabled.
        ULIdCheckManager.getInstance().init(NorroViaManager.getGameActivity(),
                new ULIdCheckConfig.Builder()
                        .identityCheckLevel(identityLevel) //实名类型
                        .holidays(transformHoliday(holidays))
                        .weekHolidays(transformWeekHolidays(weekHolidays))
                        .playControlEnable(true) //未成年人是否可玩控制
                        .consumptionControlEnable(true) //未成年人消费限制开启
                        .officialAuthenticationConfig(officialAuthenticationConfig) //官方验证的业务配置
                        .passInAuthOnTemp(passInAuthOnTemp)//临时认证通过的是否直接进游戏
                        .build()
                , new ULIdCheckInitListener() {
                    /**
                     * 初始化成功回调
                     * 注意：此处的初始化成功不是实名认证的成功，而是初始化
                      */
                    @Override
                    public void onSuccess() {
                        ULLog.i(TAG, "init:onSuccess");
                    }
                    @Override
                    public void onFail(String error) {
                        ULLog.e(TAG, "init:onFail:" + error);
                    }
                });
        ULLog.i(TAG, "SDK_VERSION:" + ULIdCheckManager.getSdkVersion());
    }

    @Override
    public void onDisposeModule() {
        ULLog.i(TAG, "onDisposeModule");
        // Tells the manager the game has gone offline when the module is disposed.
        ULIdCheckManager.getInstance().onGameOffline();
    }

    /**
     * 检查实名状态，未实名且onOpenGame为false时弹出实名认证窗口
     */
    private void check(boolean onOpenGame) {
        // Verified status comes from the manager, not from the stored field, which only onSuccess
        // sets; if the manager reports verified but onSuccess never ran in this session, the
        // message text contains "null".
        if (ULIdCheckManager.getInstance().isCheckIdentity(NorroViaManager.getGameActivity())) {
            IdentityInfo info = getIdentityInfo();
            ULLog.i(TAG, "已实名认证：" + info);
            ULEventDispatcher.getInstance().dispatchEventWith("eventIdentityCheckCallBack", "已实名认证:\n" + info);
        } else {
            ULEventDispatcher.getInstance().dispatchEventWith("eventIdentityCheckCallBack", "未实名认证");
            // eventCheckIdentityStatus passes true, so that path only reports status and never
            // opens the dialog.
            if (!onOpenGame)
                showIdentityDialog();
        }
    }

    /**
     * 弹出实名窗口
     */
    private void showIdentityDialog() {
        // Posting to the main looper runs the dialog call on the UI thread, whatever thread
        // dispatched the triggering event.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ULIdCheckManager.getInstance().showIdentityDialog(NorroViaManager.getGameActivity());
            }
        });
    }

    /**
     * 获取实名认证的信息
     *
     * @return null 表示未进行过实名认证
     */
    private IdentityInfo getIdentityInfo() {
        return identityInfo;
    }

    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventShowIdentityDialog", -1, new ULEvent.EventCallBack() {
            /**
             * 事件被调用
             * @param event     事件内容
             */
            @Override
            public void callEvent(ULEvent event) {
                // Stopping immediate propagation keeps any later listeners of this event from
                // running.
                event.stopImmediatePropagation();
                showIdentityDialog();
            }
        });
        ULEventDispatcher.getInstance().addEventListener("eventCheckIdentityStatus", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                check(true);
            }
        });
        ULEventDispatcher.getInstance().addEventListener("eventLoadIdentityInfo", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                IdentityInfo identityInfo = getIdentityInfo();
                // When no info is stored, the callback event carries an empty builder. The
                // StringBuilder itself, not a String, is passed as the event data.
                StringBuilder builder = new StringBuilder();
                if (identityInfo != null) {
                    builder.append("identityNumber=" + identityInfo.getIdentityNumber()).append("\n");
                    builder.append("name=" + identityInfo.getName()).append("\n");
                    builder.append("age=" + identityInfo.getAge()).append("\n");
                    builder.append("identityType=" + identityInfo.getIdentityType()).append("\n");
                }
                ULEventDispatcher.getInstance().dispatchEventWith("eventIdentityCheckCallBack", builder);
            }
        });
        ULEventDispatcher.getInstance().addEventListener("eventOnCopUpdate", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                //cop变更,识别是否需要打开实名认证
                identityCheckEnable = ULTool.getMergeJsonConfigInt("s_sdk_identity_check_enable", 0);
                if (identityCheckEnable == 1) {
                    initSdk();
                }
            }
        });


        ULEventDispatcher.getInstance().addEventListener("eventPaySuccessfully", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // A missing payId yields "", and a missing price yields "", which fails to parse,
                // so the manager is told 0.
                String payId = ULTool.GetJsonVal((JsonObject) event.data, "payId", "");
                JsonObject basePayInfo = ULModuleBaseSdk.getBasePayInfo();
                JsonObject payInfo = ULTool.GetJsonValObject(basePayInfo, payId, null);
                String priceStr = ULTool.GetJsonVal(payInfo, "price", "");
                int price = 0;
                try {
                    price = Integer.parseInt(priceStr);
                } catch (Exception e) {
                }
                ULIdCheckManager.getInstance().onPaySuccess(price);
            }
        });
        // The limit check needs payInfo to hold a string "payId", because get("payId").asString()
        // is called directly. Propagation is stopped only when the limit is hit, so otherwise
        // later listeners still run.
        ULEventDispatcher.getInstance().addEventListener("eventPrepareOpenPay", 10000, new ULEvent.EventCallBack() {
            /**
             * 打开支付前检查支付限额
             * @param event 事件
             */
            @Override
            public void callEvent(ULEvent event) {
                JsonObject payInfo = (JsonObject) event.data;
                String payId = payInfo.get("payId").asString();
                JsonObject basePayInfo = ULModuleBaseSdk.getBasePayInfo();
                JsonObject payObj = ULTool.GetJsonValObject(basePayInfo, payId, null);
                // A price must be a plain integer string: "6" gives 6, but "6.5" throws
                // NumberFormatException and falls back to 0, which is then checked against the
                // limit.
                String priceStr = ULTool.GetJsonVal(payObj, "price", "0");
                int price = 0;
                try {
                    price = Integer.parseInt(priceStr);
                } catch (Exception e) {
                }
                boolean isLimit = ULIdCheckManager.getInstance().checkPayLimit(price);
                if (isLimit) {
                    //支付金额超出限制
                    callPayFail(event, payInfo, payId);
                }
            }
        });
    }

    /**
     * Answers the pay request through "/c/payResult" with code -1, echoing payId and userData so
     * the caller can match the failure to its request. Stopping propagation keeps later listeners
     * of the prepare event from running.
     */
    private void callPayFail(ULEvent event, JsonObject payInfo, String payId) {
        event.stopImmediatePropagation();
        String userData = ULTool.GetJsonVal(payInfo, "userData", "");
        JsonObject res = new JsonObject();
        res.add("code", -1);
        res.add("msg", "支付金额超出限制");
        res.add("payId", payId);
        res.add("userData", userData);
        NorroViaManager.JsonRpcCall("/c/payResult", res);
    }

    /**
     * 将节假日配置转化为日期列表
     * @param holidays 配置的假日
     * @return 节假日的日期列表
     */
    private static List<Calendar> transformHoliday(JsonObject holidays) {
        // Expected shape is year keys mapping to month keys mapping to day arrays, for example
        // {"2025":{"10":[1,2,3]}}. Bad entries are logged and skipped rather than failing the
        // whole list.
        if (holidays == null) {
            holidays = new JsonObject();
        }
        List<Calendar> holidayList = new ArrayList<>();
        Calendar current = Calendar.getInstance();
        for (JsonObject.Member yearSource : holidays) {//遍历所有年份
            String yearKey = yearSource.getName();
            int year = -1;
            try {
                year = Integer.parseInt(yearKey);
            } catch (Exception e) {
                e.printStackTrace();
                ULLog.e(TAG, String.format("【%s】是非年份请检查配置", yearKey));
                continue;
            }
            // Past years are dropped and the current year is kept; for example, with the current
            // year 2025, key "2024" is skipped while "2025" is processed.
            if (year < current.get(Calendar.YEAR)) {
                ULLog.e(TAG, String.format("【%s】年小于当前年份【%s】，跳过", year, current.get(Calendar.YEAR)));
                continue;
            }
            JsonValue yearValue = yearSource.getValue();
            // A year value that is not an object becomes null and is skipped, and so is an empty
            // object.
            JsonObject months = ULTool.asObject(yearValue, null);
            if (months == null || months.size() == 0) {
                ULLog.e(TAG, String.format("【%s】年配置为【%s】,跳过", year, yearValue));
                continue;
            }
            for (JsonObject.Member monthSource : months) {//遍历当前年的所有月份
                String monthKey = monthSource.getName();
                int month = -1;
                try {
                    month = Integer.parseInt(monthKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    ULLog.e(TAG, String.format("【%s】年的【%s】是非月份请检查配置", yearKey, monthKey));
                    continue;
                }
                // The month range check runs after parsing, so "13" or "0" is skipped, just as
                // "Oct" is.
                if (month < 1 || month > 12) {
                    ULLog.e(TAG, String.format("【%s】年的【%s】是非月份请检查配置", yearKey, monthKey));
                    continue;
                }
                JsonValue monthValue = monthSource.getValue();
                JsonArray days = ULTool.asArray(monthValue, null);
                if (days == null || days.size() == 0) {
                    ULLog.e(TAG, String.format("【%s】年【%s】月配置为【%s】,跳过", year, month, monthValue));
                    continue;
                }
                for (JsonValue dayValue : days) {//计算当前月每一天
                    // A day that is not an int becomes 0, and every case rejects it through day <=
                    // 0; because months 1 to 12 are all covered, each day passes through a range
                    // check.
                    int day = ULTool.asInt(dayValue, 0);
                    switch (month) {
                        case 2://闰年29，非闰年28
                            // Gregorian leap rule: 2024 is divisible by 4 and not by 100, so day
                            // 29 is accepted; 2100 is divisible by 100 but not by 400, so day 29
                            // is rejected.
                            boolean isLeap = (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0));//判断是否是闰年
                            if (isLeap) {
                                if (day <= 0 || day > 29) {
                                    ULLog.e(TAG, String.format("【%s】闰年【%s】月的【%s】是非日期请检查配置", year, month, dayValue));
                                    // This continue targets the enclosing for loop, not the
                                    // switch, so the invalid day is never added.
                                    continue;
                                }
                            } else {
                                if (day <= 0 || day > 28) {
                                    ULLog.e(TAG, String.format("【%s】非闰年【%s】月的【%s】是非日期请检查配置", year, month, dayValue));
                                    continue;
                                }
                            }
                            break;
                        case 1://大月31
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                            if (day <= 0 || day > 31) {
                                ULLog.e(TAG, String.format("【%s】年【%s】月的【%s】是非日期请检查配置", year, month, dayValue));
                                continue;
                            }
                            break;
                        case 4://小月30
                        case 6:
                        case 9:
                        case 11:
                            if (day <= 0 || day > 30) {
                                ULLog.e(TAG, String.format("【%s】年【%s】月的【%s】是非日期请检查配置", year, month, dayValue));
                                continue;
                            }
                            break;
                    }
                    // Only year, month and day are set, so each entry keeps the current time of
                    // day. The month is shifted because Calendar months start at 0: key "10"
                    // becomes 9, which is October.
                    Calendar holiday = Calendar.getInstance();
                    holiday.set(year, month - 1, day);
                    holidayList.add(holiday);
                }
            }
        }
        return holidayList;
    }

    /**
     * 获取周末的配置
     */
    private List<Integer> transformWeekHolidays(JsonArray weekHolidays) {
        // Calendar numbers weekdays from SUNDAY = 1 to SATURDAY = 7, so the default list is [1, 6,
        // 7].
        if (weekHolidays == null) {
            weekHolidays = new JsonArray();
            weekHolidays.add(Calendar.SUNDAY);//周日
            weekHolidays.add(Calendar.FRIDAY);//周五
            weekHolidays.add(Calendar.SATURDAY);//周六
        }
        List<Integer> weekHolidayList = new ArrayList<>();
        for (JsonValue day : weekHolidays) {
            int d = ULTool.asInt(day, 0);
            // Values outside 1 to 7 are dropped, including the 0 that non-int entries become.
            if (d > Calendar.SATURDAY || d <= 0) continue;//不合格的日期
            // Duplicates keep their first position, so [7, 7, 1] becomes [7, 1].
            if (weekHolidayList.contains(d)) continue;//重复的日期
            weekHolidayList.add(d);
        }
        return weekHolidayList;
    }

    /**
     * This method and the two below return null; the module handles its work through events rather
     * than these entry points.
     */
    @Override
    public String onJsonAPI(String s) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String s) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject object) {
        return null;
    }
}
