/*
 * Carries the identity-check settings: a check level, whether play-time and spending controls are
 * on, specific holiday dates and weekday holidays, whether temporary accounts skip identity
 * checks, a server query interval and an official-authentication config. Values are normally
 * assembled through the nested Builder, whose build copies its own fields into a fresh instance
 * through the protected setters. The two public setters let those values change after build. Two
 * small nested holders carry an id/key pair and official-authentication ids.
 */
package cn.norrovia.idcheck;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ULIdCheckConfig {

    /**
     * Starts at 3 in both constructors.
     */
    private int identityCheckLevel;
    private boolean playControlEnable;
    private boolean consumptionControlEnable;
    /**
     * Specific dates, empty by default.
     */
    private List<Calendar> holidays;
    /**
     * Calendar day-of-week constants, where Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7.
     */
    private List<Integer> weekHolidays;
    /*
    防沉迷接入后, 临时账号是否跳过实名认证
     */
    private boolean passInAuthOnTemp;
    /*
    服务端定时调用查询方法的时间间隔
     */
    private int queryTimerLoopTime;
    /*
    接入官方实名配置
     */
    private OfficialAuthenticationConfig officialAuthenticationConfig;

    /**
     * Fields not set here keep Java defaults: passInAuthOnTemp false, queryTimerLoopTime 0 and
     * officialAuthenticationConfig null. build calls this constructor and then overwrites all
     * eight values.
     */
    public ULIdCheckConfig() {
        identityCheckLevel = 3;
        playControlEnable = true;
        consumptionControlEnable = true;
        // The default week holidays are Sunday, Friday and Saturday. Builder sets the same list,
        // so change both together.
        weekHolidays = new ArrayList<Integer>();
        weekHolidays.add(Calendar.SUNDAY);
        weekHolidays.add(Calendar.FRIDAY);
        weekHolidays.add(Calendar.SATURDAY);
        holidays = new ArrayList<Calendar>();
    }

    public int getIdentityCheckLevel() {
        return identityCheckLevel;
    }

    protected void setIdentityCheckLevel(int identityCheckLevel) {
        this.identityCheckLevel = identityCheckLevel;
    }

    public boolean isPlayControlEnable() {
        return playControlEnable;
    }

    protected void setPlayControlEnable(boolean playControlEnable) {
        this.playControlEnable = playControlEnable;
    }

    public boolean isConsumptionControlEnable() {
        return consumptionControlEnable;
    }

    protected void setConsumptionControlEnable(boolean consumptionControlEnable) {
        this.consumptionControlEnable = consumptionControlEnable;
    }

    public List<Calendar> getHolidays() {
        return holidays;
    }

    /**
     * Stores the list itself, not a copy, so later changes the caller makes to it show up here. A
     * null is accepted, and getHolidays then returns null.
     */
    protected void setHolidays(List<Calendar> holidays) {
        this.holidays = holidays;
    }

    public List<Integer> getWeekHolidays() {
        return weekHolidays;
    }

    /**
     * Also keeps the caller's list reference; a null replaces the default weekday list with
     * nothing.
     */
    protected void setWeekHolidays(List<Integer> weekHolidays) {
        this.weekHolidays = weekHolidays;
    }

    public boolean isPassInAuthOnTemp() {
        return passInAuthOnTemp;
    }

    /**
     * Public, unlike most setters here, so this value can be changed on a config after build.
     */
    public void setPassInAuthOnTemp(boolean passInAuthOnTemp) {
        this.passInAuthOnTemp = passInAuthOnTemp;
    }

    public int getQueryTimerLoopTime() {
        return queryTimerLoopTime;
    }

    /**
     * Public as well; it stays 0 unless set here or through the Builder.
     */
    public void setQueryTimerLoopTime(int queryTimerLoopTime) {
        this.queryTimerLoopTime = queryTimerLoopTime;
    }

    public OfficialAuthenticationConfig getOfficialAuthenticationConfig() {
        return officialAuthenticationConfig;
    }

    protected void setOfficialAuthenticationConfig(OfficialAuthenticationConfig officialAuthenticationConfig) {
        this.officialAuthenticationConfig = officialAuthenticationConfig;
    }

    /**
     * Extends the config but redeclares every field, so the inherited getters on a Builder report
     * the superclass defaults, not the values set through these methods. Only build carries those
     * values across.
     */
    public static class Builder extends ULIdCheckConfig {

        private int identityCheckLevel;
        private boolean playControlEnable;
        private boolean consumptionControlEnable;
        private List<Calendar> holidays;
        private List<Integer> weekHolidays;
        private boolean passInAuthOnTemp;
        private int queryTimerLoopTime;
        private OfficialAuthenticationConfig officialAuthenticationConfig;

        /**
         * Repeats the outer defaults, so build with no setter calls yields the same values as new
         * ULIdCheckConfig().
         */
        public Builder() {
            identityCheckLevel = 3;
            playControlEnable = true;
            consumptionControlEnable = true;
            weekHolidays = new ArrayList<Integer>();
            weekHolidays.add(Calendar.SUNDAY);
            weekHolidays.add(Calendar.FRIDAY);
            weekHolidays.add(Calendar.SATURDAY);
            holidays = new ArrayList<Calendar>();
        }

        /**
         * 设置适龄提示等级
         *
         * @param identityCheckLevel
         * @return
         */
        public Builder identityCheckLevel(int identityCheckLevel) {
            this.identityCheckLevel = identityCheckLevel;
            return this;
        }

        /**
         * 设置是否启动游戏时长管理
         * <p>
         * 默认为 true
         *
         * @param playControlEnable
         * @return
         */
        public Builder playControlEnable(boolean playControlEnable) {
            this.playControlEnable = playControlEnable;
            return this;
        }

        /**
         * 设置是否启动游戏金额管理<br>
         * <p>
         * 默认为 true
         *
         * @param consumptionControlEnable
         * @return
         */
        public Builder consumptionControlEnable(boolean consumptionControlEnable) {
            this.consumptionControlEnable = consumptionControlEnable;
            return this;
        }

        /**
         * Keeps the caller's list reference; a null here reaches the built config as null,
         * replacing the default empty list.
         */
        public Builder holidays(List<Calendar> holidays) {
            this.holidays = holidays;
            return this;
        }

        /**
         * Replaces the whole default weekday list rather than adding to it. Passing a list with
         * only Calendar.SATURDAY drops Sunday and Friday.
         */
        public Builder weekHolidays(List<Integer> weekHolidays) {
            this.weekHolidays = weekHolidays;
            return this;
        }

        public Builder passInAuthOnTemp(boolean passInAuthOnTemp) {
            this.passInAuthOnTemp = passInAuthOnTemp;
            return this;
        }

        public Builder queryTimerLoopTime(int queryTimerLoopTime) {
            this.queryTimerLoopTime = queryTimerLoopTime;
            return this;
        }

        public Builder officialAuthenticationConfig(OfficialAuthenticationConfig officialAuthenticationConfig) {
            this.officialAuthenticationConfig = officialAuthenticationConfig;
            return this;
        }

        /**
         * Each call makes a new config but hands over the same list and official-config objects,
         * so configs built from one Builder share them.
         */
        public ULIdCheckConfig build() {
            ULIdCheckConfig config = new ULIdCheckConfig();
            config.setIdentityCheckLevel(identityCheckLevel);
            config.setPlayControlEnable(playControlEnable);
            config.setConsumptionControlEnable(consumptionControlEnable);
            config.setHolidays(holidays);
            config.setWeekHolidays(weekHolidays);
            config.setPassInAuthOnTemp(passInAuthOnTemp);
            config.setQueryTimerLoopTime(queryTimerLoopTime);
            config.setOfficialAuthenticationConfig(officialAuthenticationConfig);
            return config;
        }

    }

    /**
     * Plain holder for an id/key pair with getters and setters; both fields start null.
     */
    public static class TencentCloudConfig {
        private String secretId;
        private String secretKey;

        public String getSecretId() {
            return secretId;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public void setSecretId(String secretId) {
            this.secretId = secretId;
        }

        public void setSecretKey(String secretKey) {
            this.secretKey = secretKey;
        }
    }

    /**
     * Holds two ids and an extra minimal-json JsonObject for official authentication; all three
     * start null until set.
     */
    public static class OfficialAuthenticationConfig {
        private String appId;
        private String bizId;
        private JsonObject extra;

        public String getAppId() {
            return appId;
        }

        public String getBizId() {
            return bizId;
        }

        public JsonObject getExtra() {
            return extra;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setBizId(String bizId) {
            this.bizId = bizId;
        }

        public void setExtra(JsonObject extra) {
            this.extra = extra;
        }
    }
}
