/*
 * Holds the device's app state: identifiers and push tokens, the last login details, the language
 * and a set of page permission flags. Every constructor clears the last-login strings to empty and
 * turns all page flags on; values are then loaded one field at a time through setAttribute using
 * fixed column numbers, and getPageList exports the login state and page flags as an ordered list.
 */
package com.talbenia.advantech.webaccessmobile.role;

import java.util.ArrayList;
import java.util.List;

public class SystemInfo {

    /** 手機內部id */
    private int id;

    /** Firebase Token */
    private String firebaseToken;

    private String deviceID;

    private String baiduNotificationChannelId;

    private String lastIP;
    private String lastProjectName;
    private String lastUsername;
    private String lastPassword;
    private String lastServerToken;

    /**
     * isLogin is never set by a constructor, so it starts false until column 2 is applied.
     */
    private boolean isLogin;
    /**
     * Each page flag starts true via pageInit and is switched off only by a setAttribute value
     * other than "true".
     */
    private boolean actionLogPage;
    private boolean alarmLogPage;
    private boolean alarmSummaryPage;
    private boolean trendPage;
    private boolean dashboardPage;
    private boolean tagsInfoPage;
    private boolean gMapPage;
    private boolean nodePage;
    private boolean dataLogPage;
    private boolean stationStatusPage;
    private boolean wpdashboardPage;

    /**
     * Only the no-argument constructor sets language and baiduNotificationChannelId to empty
     * strings; the other two leave them null until columns 15 and 16 are set.
     */
    private String language;

    /**
     * Rebuilt by every getPageList call; it only keeps the list most recently returned.
     */
    private List<Boolean> pageList;

    /**
     * trendSetting starts true in every constructor and is not part of getPageList; only column 22
     * changes it.
     */
    private boolean trendSetting;

    /**
     * 系統資訊-初始值設定
     */
    public SystemInfo(){
        this.id = 0;
        this.firebaseToken = "";
        this.language = "";
        this.baiduNotificationChannelId = "";
        this.deviceID = "";
        this.trendSetting = true;

        // Both helpers run in every constructor, so each new instance has empty last-login strings
        // and all eleven page flags true.
        lastLoginInit();
        pageInit();

    }

    /**
     * 系統資訊-firebase token設定
     *
     * @param firebaseToken 在Firebase設定的APP Token
     */
    public SystemInfo(String firebaseToken) {
        this.firebaseToken = firebaseToken;
        this.id = 0;
        this.deviceID = "";
        this.trendSetting = true;

        lastLoginInit();
        pageInit();

    }

    /**
     * 系統資訊-id+firebase token設定
     * @param id 手機內部Id
     * @param firebaseToken 在Firebase設定的APP Token
     */
    public SystemInfo(int id, String firebaseToken){
        this.id = id;
        this.firebaseToken = firebaseToken;
        this.deviceID = "";
        this.trendSetting = true;

        lastLoginInit();
        pageInit();
    }

    private void lastLoginInit(){
        this.lastIP       = "";
        this.lastProjectName = "";
        this.lastUsername = "";
        this.lastPassword = "";
        this.lastServerToken = "";
    }

    private void pageInit(){
        this.actionLogPage = true;
        this.alarmLogPage = true;
        this.alarmSummaryPage = true;
        this.trendPage = true;
        this.dashboardPage = true;
        this.tagsInfoPage = true;
        this.gMapPage = true;
        this.nodePage = true;
        this.dataLogPage = true;
        this.stationStatusPage = true;
        this.wpdashboardPage = true;
    }

    /**
     * 取得手機內部id
     * @return 手機內部id
     */
    public int getId(){
        return id;
    }

    /**
     * 取得手機設備id
     * @return 手機設備id
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * 取得設定好的Firebase Token
     * @return 在Firebase設定的APP Token
     */
    public String getFirebaseToken(){
        return firebaseToken;
    }

    public String getLastIP(){
        return lastIP;
    }

    public String getLastUsername(){
        return lastUsername;
    }

    public String getLastPassword(){
        return lastPassword;
    }

    public String getLastProjectName(){
        return lastProjectName;
    }

    public String getLastServerToken(){return lastServerToken;}

    public String getBaiduNotificationChannelId(){
        return baiduNotificationChannelId;
    }

    public String getLanguage(){
        return language;
    }

    public boolean getIsLogin(){
        return isLogin;
    }

    public boolean getActionLogPage(){
        return actionLogPage;
    }

    public boolean getAlarmLogPage(){
        return alarmLogPage;
    }

    public boolean getAlarmSummaryPage(){
        return alarmSummaryPage;
    }

    public boolean getTrendPage(){
        return trendPage;
    }

    public boolean getDashboardPage(){
        return dashboardPage;
    }

    public boolean getTagsInfoPage(){
        return tagsInfoPage;
    }

    public boolean getGMapPage(){
        return gMapPage;
    }

    public boolean getNodePage(){
        return nodePage;
    }

    public boolean getDataLogPage(){
        return dataLogPage;
    }

    public boolean getStationStatusPage(){
        return stationStatusPage;
    }

    public boolean getWPDashboard(){return wpdashboardPage;}

    public boolean getTrendSetting(){return trendSetting;}

    /**
     * 取得所有頁面權限功能
     * @return 頁面權限List (索引值：(0)登入狀態、(1)紀錄動作、(2)歷史警報、(3)警報摘要、(4)趨勢、(5)儀表板、(6)標籤、(7)地圖、(8)資料夾、(9)資料紀錄、(10)IoT裝置、(11)西貝斯資訊看板)
     */
    public List<Boolean> getPageList(){
        // A fresh list is built on each call, so edits to a returned list never reach the fields
        // and an earlier list does not follow later setAttribute calls. The result always has
        // twelve entries in the javadoc order, which differs from the setAttribute columns: for
        // example nodePage is list index 8 but column 18.
        this.pageList = new ArrayList<>();
        this.pageList.add(this.isLogin);
        this.pageList.add(this.actionLogPage);
        this.pageList.add(this.alarmLogPage);
        this.pageList.add(this.alarmSummaryPage);
        this.pageList.add(this.trendPage);
        this.pageList.add(this.dashboardPage);
        this.pageList.add(this.tagsInfoPage);
        this.pageList.add(this.gMapPage);
        this.pageList.add(this.nodePage);
        this.pageList.add(this.dataLogPage);
        this.pageList.add(this.stationStatusPage);
        this.pageList.add(this.wpdashboardPage);

        return this.pageList;
    }

    /**
     *
     * @param column 指定對應屬性值的欄位
     * @param value 屬性值
     */
    public void setAttribute(int column, String value){
        // Unknown columns fall through the switch and change nothing. Page columns 8 to 14 map to
        // getPageList indexes 1 to 7 (column minus 7), columns 18 to 21 map to indexes 8 to 11
        // (column minus 10), and column 2 maps to index 0.
        switch (column){
            case 0: // id
                // Integer.parseInt throws NumberFormatException for empty or non-numeric text such
                // as "" or "1a", leaving id unchanged.
                this.id = Integer.parseInt(value);
                break;
            case 1: // firebase token
                this.firebaseToken = value;
                break;
            case 2: // 是否登入
                // parseBoolean gives true only for "true" in any case; "1", "yes", "" and null all
                // give false.
                this.isLogin = Boolean.parseBoolean(value);
                break;
            case 3: // 紀錄上次紀錄
                this.lastIP       = value;
                break;
            case 4:
                this.lastProjectName = value;
                break;
            case 5:
                this.lastUsername = value;
                break;
            case 6:
                this.lastPassword = value;
                break;
            case 7:
                this.lastServerToken = value;
                break;
            case 8: // 權限
                this.actionLogPage = Boolean.parseBoolean(value);
                break;
            case 9:
                this.alarmLogPage = Boolean.parseBoolean(value);
                break;
            case 10:
                this.alarmSummaryPage = Boolean.parseBoolean(value);
                break;
            case 11:
                this.trendPage = Boolean.parseBoolean(value);
                break;
            case 12:
                this.dashboardPage = Boolean.parseBoolean(value);
                break;
            case 13:
                this.tagsInfoPage = Boolean.parseBoolean(value);
                break;
            case 14:
                this.gMapPage = Boolean.parseBoolean(value);
                break;
            case 15: // 語言
                // The value is stored as given; nothing here checks it against the language
                // classes.
                this.language = value;
                break;
            case 16: // 百度推播的channel id
                this.baiduNotificationChannelId = value;
                break;
            case 17: // 手機設備id
                this.deviceID = value;
                break;
            case 18: // Node
                this.nodePage = Boolean.parseBoolean(value);
                break;
            case 19: // 資料紀錄
                this.dataLogPage = Boolean.parseBoolean(value);
                break;
            case 20: // IoT裝置
                this.stationStatusPage = Boolean.parseBoolean(value);
                break;
            case 21:
                this.wpdashboardPage = Boolean.parseBoolean(value);
                break;
            case 22:
                // Same parseBoolean rule as the page flags, so any value but "true" turns the
                // trend setting off.
                this.trendSetting = Boolean.parseBoolean(value);
                break;
        }
    }
}
