/*
 * Holds one shared set of data-log query settings: a unit, an interval, start and end date and
 * time strings, a data type and a record count. The single instance is created when the class
 * loads and is reached through getInstance. Callers fill it with init or the setters, read it back
 * through the getters, and clear it with resetAll. Every caller reads and writes the same fields,
 * so a value set on one screen stays visible to any other until it is overwritten or reset.
 */
package com.talbenia.advantech.webaccessmobile.customView;

public class DataLogSettingModel {

    private static final DataLogSettingModel instance = new DataLogSettingModel();

    private int unit;

    /**
     * Starts at -1 and resetAll puts it back to -1, while init leaves it alone, so only setRecords
     * gives it another value.
     */
    private int records = -1;

    private int dataType;

    private String interval;

    private String startDate;

    private String startTime;

    private String endDate;

    private String endTime;

    // 這種方法可以確保在類被加載時就完成實例的创建，避免了線程問題。
    public static DataLogSettingModel getInstance(){
        return instance;
    }

    //init應該是用於初始化。
    public void init(int unit, String interval, String startDate, String startTime, String endDate, String endTime,
                     int dataType){
        // Overwrites every field except records, which keeps whatever value it had before.
        this.unit = unit;
        this.interval = interval;
        this.startDate = startDate;
        this.startTime = startTime;
        this.endDate = endDate;
        this.endTime = endTime;
        this.dataType = dataType;
    }

    /**
     * Restores the field-initializer values: zero for the ints, null for the strings, and -1
     * rather than 0 for records.
     */
    public void resetAll(){
        this.unit = 0;
        this.records = -1;
        this.interval = null;
        this.startDate = null;
        this.startTime = null;
        this.endDate = null;
        this.endTime = null;
        this.dataType = 0;
    }

    //getter method
    public int getUnit() {
        return  unit;
    }

    public int getRecords(){
        return  records;
    }

    public int getDataType() {
        return  dataType;
    }

    public String getInterval() {
        return interval;
    }

    public String getStartDate() {
        return  startDate;
    }

    public String getStartTime() {
        return  startTime;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        return  endTime;
    }

    //setter method
    public void setUnit(int unit){
        this.unit = unit;
    }

    public void setDataType(int dataType){
        this.dataType = dataType;
    }

    public void setRecords(int records){
        this.records = records;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public void setStartDate(String startDate){
        this.startDate = startDate;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
