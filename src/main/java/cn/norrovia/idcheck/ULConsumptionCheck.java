/*
 * Enforces age-based spending caps for payments through one lazily created instance that
 * implements ULICheck. setConsumptionLimit picks a single-payment cap and a monthly cap from the
 * identity's age and stores them in ULCountTool under two keys. Before a payment, checkPayLimit
 * reads the remembered identity and returns true to block the payment. After a payment,
 * onPaySuccess adds the amount to the monthly counter. checkResult is the ULICheck hook that turns
 * a condition map into a ULCountTool overload test. Amounts are in hundredths of a yuan, as the
 * division by 100 in the log line shows.
 */
package cn.norrovia.idcheck;

import android.app.Activity;

import cn.norrovia.idcheck.tools.IdCheckLog;
import cn.norrovia.idcheck.tools.IdCheckResourceTool;
import cn.norrovia.idcheck.widget.ULDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * checkPayLimit and post read the identity stored by setConsumptionLimit, so until that method has
 * run, checkPayLimit lets every payment through.
 */
public class ULConsumptionCheck implements ULICheck {

    /*
    底层SDK默认消费限制
     */
    private static final int CONSUMPTION_LIMIT_BELOW_8 = 0; // 8岁以前, 禁止消费
    private static final int CONSUMPTION_LIMIT_BY_SINGLE_8_TO_16_EXCLUSION = 5000; // 8岁至16岁(不包含16岁), 单次限额50元
    private static final int CONSUMPTION_LIMIT_BY_MONTH_8_TO_16_EXCLUSION = 20000; // 8岁至16岁(不包含16岁), 月消费限额200元
    private static final int CONSUMPTION_LIMIT_BY_SINGLE_16_TO_18_EXCLUSION = 10000; // 16岁至18岁(不包含18岁), 单次限额100元
    private static final int CONSUMPTION_LIMIT_BY_MONTH_16_TO_18_EXCLUSION = 40000; // 16岁至18岁(不包含18岁), 月消费限额400元

    /**
     * ULCountTool keeps its two counters under these keys. checkPayLimit puts them into the
     * condition maps' "key" entry and checkResult reads them back, so renaming one changes which
     * stored counter is read.
     */
    public static final String CONSUMPTION_LIMIT_BY_ONCE_KEY = "consumption_limit_by_once";
    public static final String CONSUMPTION_LIMIT_BY_MONTH_KEY = "consumption_limit_by_month";
    private static final String TAG = "ULConsumptionCheck";

    /**
     * Created on the first getInstance call. The private constructor keeps it the only instance,
     * and checkPayLimit hands it to ULCheckManager as the checker.
     */
    private static ULConsumptionCheck instance;

    protected static ULConsumptionCheck getInstance() {
        if (instance == null) {
            instance = new ULConsumptionCheck();
        }
        return instance;
    }

    private ULConsumptionCheck() {
    }

    /**
     * The identity whose caps were last written; it is replaced only when an identity with a
     * different number arrives.
     */
    private ULIdCheckManager.IdentityInfo identityInfo;

    /**
     * Returns at once for null, or for an identity with the same number as the stored one, so an
     * age change under the same number is not applied. Example: age 12 sets a once cap of 5000
     * with PERIOD_SINGLE and a month cap of 20000 with PERIOD_MONTH; age 16 falls into the
     * 16-to-18 branch with 10000 and 40000; age 18 reaches the final branch.
     */
    protected void setConsumptionLimit(ULIdCheckManager.IdentityInfo identityInfo) {
        if (identityInfo == null) {
            return;
        }
        if (this.identityInfo != null && identityInfo != null) {
            if (this.identityInfo.getIdentityNumber().equals(identityInfo.getIdentityNumber())) {
                return;
            }
        }
        // 适龄情况
        this.identityInfo = identityInfo;
        // Every ULCountTool call below takes this activity from the manager.
        Activity activity = ULIdCheckManager.getInstance().getActivity();


        // 每月自增统计
        Object monthCountMap = ULCountTool.getInstance().get(activity, CONSUMPTION_LIMIT_BY_MONTH_KEY, "countMap");
        IdCheckLog.i(TAG, "最近一月消费:" + monthCountMap);
        int age = identityInfo.getAge();
        // Under 8 both caps are 0, but checkPayLimit blocks this band before it consults the
        // counters.
        if (age < 8) { // 8岁以前
            IdCheckLog.i(TAG, "当前用户单次消费额度为0");
            IdCheckLog.i(TAG, "当前用户月消费额度为0");
            ULCountTool.getInstance().setMax(activity,
                    CONSUMPTION_LIMIT_BY_ONCE_KEY,
                    CONSUMPTION_LIMIT_BELOW_8,
                    ULCountTool.PERIOD_SINGLE,
                    0);
            ULCountTool.getInstance().setMax(activity,
                    CONSUMPTION_LIMIT_BY_MONTH_KEY,
                    CONSUMPTION_LIMIT_BELOW_8,
                    ULCountTool.PERIOD_MONTH,
                    0);
        } else if (age >= 8 && age < 16) {
            IdCheckLog.i(TAG, "当前用户单次消费额度为5000");
            IdCheckLog.i(TAG, "当前用户月消费额度为20000");
            ULCountTool.getInstance().setMax(activity,
                    CONSUMPTION_LIMIT_BY_ONCE_KEY,
                    CONSUMPTION_LIMIT_BY_SINGLE_8_TO_16_EXCLUSION,
                    ULCountTool.PERIOD_SINGLE,
                    0);
            ULCountTool.getInstance().setMax(activity,
                    CONSUMPTION_LIMIT_BY_MONTH_KEY,
                    CONSUMPTION_LIMIT_BY_MONTH_8_TO_16_EXCLUSION,
                    ULCountTool.PERIOD_MONTH,
                    0);
        } else if (age >= 16 && age < 18) {
            IdCheckLog.i(TAG, "当前用户单次消费额度为10000");
            IdCheckLog.i(TAG, "当前用户月消费额度为40000");
            ULCountTool.getInstance().setMax(activity,
                    CONSUMPTION_LIMIT_BY_ONCE_KEY,
                    CONSUMPTION_LIMIT_BY_SINGLE_16_TO_18_EXCLUSION,
                    ULCountTool.PERIOD_SINGLE,
                    0);
            ULCountTool.getInstance().setMax(activity,
                    CONSUMPTION_LIMIT_BY_MONTH_KEY,
                    CONSUMPTION_LIMIT_BY_MONTH_16_TO_18_EXCLUSION,
                    ULCountTool.PERIOD_MONTH,
                    0);
        } else {
            IdCheckLog.i(TAG, "当前用户消费不受限");
            // Adults get the 16-to-17 amounts, but with PERIOD_NONE, so no limit applies.
            ULCountTool.getInstance().setMax(activity,
                    CONSUMPTION_LIMIT_BY_ONCE_KEY,
                    CONSUMPTION_LIMIT_BY_SINGLE_16_TO_18_EXCLUSION,
                    ULCountTool.PERIOD_NONE,
                    0);
            ULCountTool.getInstance().setMax(activity,
                    CONSUMPTION_LIMIT_BY_MONTH_KEY,
                    CONSUMPTION_LIMIT_BY_MONTH_16_TO_18_EXCLUSION,
                    ULCountTool.PERIOD_NONE,
                    0);
        }
    }

    /**
     * Adds increment to the counter under paramKey, then records the stored identity's extra info
     * for that key through ULIdCheckTool.
     */
    protected void post(String paramKey, int increment) {
        ULCountTool.getInstance().post(ULIdCheckManager.getInstance().getActivity(), paramKey, increment);
        ULIdCheckTool.restoreAdditionInfoToHistory(ULIdCheckManager.getInstance().getActivity(), identityInfo, paramKey);
    }

    /**
     * 支付成功回调<br>
     * 统计消费金额<br>
     *
     * @param payAmount
     */
    protected void onPaySuccess(int payAmount) {
        // Only the monthly counter grows. The single-payment cap is tested per payment with its
        // own amount and is never accumulated here.
        post(CONSUMPTION_LIMIT_BY_MONTH_KEY, payAmount);
    }

    /**
     * 适龄提示<br>
     * 用户实名信息<br>
     *
     * @param payAmount
     * @return false 通过, true 拦截
     */
    protected boolean checkPayLimit(int payAmount) {
        // Returns false (allow) when no identity is stored, for types other than 0 and 1, for type
        // 1 at age 18 or over, and for type 0 after its dialog. It returns true only for type 1
        // under 8, or for ages 8 to 17 when a cap check reports an overload.
        Activity activity = ULIdCheckManager.getInstance().getActivity();
        if (identityInfo != null) {
            switch (identityInfo.getIdentityType()) {
                case 1: {
                    // Both maps use the "key"/"increment" shape that checkResult unpacks, and each
                    // gets the same payAmount.
                    Map<String, Object> conditionOnceMap = new HashMap<String, Object>();
                    conditionOnceMap.put("key", CONSUMPTION_LIMIT_BY_ONCE_KEY);
                    conditionOnceMap.put("increment", payAmount);

                    Map<String, Object> consumptionTimeLimitCondition = new HashMap<String, Object>();
                    consumptionTimeLimitCondition.put("key", CONSUMPTION_LIMIT_BY_MONTH_KEY);
                    consumptionTimeLimitCondition.put("increment", payAmount);

                    // Divides the stored total by 100 to show yuan, so 12345 logs 123.45. The cast
                    // throws if ULCountTool returns null or a non-Integer.
                    IdCheckLog.i(TAG, String.format("本月已消费%s元", ((float) (int) ULCountTool.getInstance().get(activity, CONSUMPTION_LIMIT_BY_MONTH_KEY, "countMap")) / 100));
                    // Under 8 every payment is blocked, even one of 0, without looking at the
                    // counters.
                    if (identityInfo.getAge() < 8) {
                        String identityTips = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_below_8_years_old_charge_notice"));
                        ULDialog.showMessage(activity, ULIdCheckManager.IDENTITY_NOTICE_TITLE, identityTips);
                        return true;
                    } else if (identityInfo.getAge() >= 8 && identityInfo.getAge() < 18) {
                        // The once check runs first and || short-circuits, so the monthly check is
                        // skipped when the single payment already overloads.
                        if (ULCheckManager.getInstance().checkConditionMap(conditionOnceMap, getInstance()) || ULCheckManager.getInstance().checkConditionMap(consumptionTimeLimitCondition, getInstance())) {
                            String identityTips = "";
                            // The notice depends on the sub-band. The enclosing branch already
                            // limits age to 8 through 17, so one of the two texts is always
                            // chosen.
                            if (identityInfo.getAge() >= 8 && identityInfo.getAge() < 16) {
                                identityTips = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_8_to_15_years_old_out_of_charge_notice"));
                            } else if (identityInfo.getAge() >= 16 && identityInfo.getAge() < 18) {
                                identityTips = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_16_to_17_years_old_out_of_charge_notice"));
                            }
                            ULDialog.showMessage(activity,
                                    ULIdCheckManager.IDENTITY_NOTICE_TITLE,
                                    identityTips);
                            return true;
                        }
                    }
                }
                // Type 1 users aged 18 or over, or within both caps, leave the switch here and are
                // allowed.
                break;
                // Shows a two-button dialog whose second button opens the identity dialog, yet the
                // method still returns false, so the return value does not block this payment.
                case 0: {
                    String identityTips = activity.getResources().getString(IdCheckResourceTool.getStringId(activity, "ul_identity_check_anti_addiction_tourist_charge_notice"));
                    ULDialog.showOperationMessage(activity,
                            ULIdCheckManager.IDENTITY_NOTICE_TITLE,
                            identityTips,
                            "确定",
                            "实名认证",
                            null,
                            new ULDialog.OnClickListener() {
                                @Override
                                public void onClick() {
                                    ULIdCheckManager.getInstance().showIdentityDialog(activity);
                                }
                            });
                }
                break;
            }
        }
        return false;
    }

    @Override
    public boolean checkResult(Object condition) {
        // 不考虑实名信息
        Map<String, Object> conditionMap = (Map<String, Object>) condition;
        String paramKey = (String) conditionMap.get("key");
        int addAmount = (int) conditionMap.get("increment");
        return ULCountTool.getInstance().checkOverload(ULIdCheckManager.getInstance().getActivity(), paramKey, addAmount);
    }

}
