/*
 * Stores the app's users, servers, projects and system settings in a local SQLite database at
 * schema version 4, built on SQLiteOpenHelper. onCreate builds all four tables for a new file.
 * onUpgrade appends the SystemInfo columns that an older file lacks, so both paths end with the
 * same column order. DBInit must run before any insert, read, update or delete, because those
 * methods use the two cached handles it opens. Each read turns rows into objects made by Factory
 * and passes each column's text to setAttribute by column index, so those indexes follow the
 * column order set here.
 */
package com.talbenia.advantech.webaccessmobile.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talbenia.advantech.webaccessmobile.role.Project;
import com.talbenia.advantech.webaccessmobile.role.Server;
import com.talbenia.advantech.webaccessmobile.role.SystemInfo;
import com.talbenia.advantech.webaccessmobile.role.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DBConnection extends SQLiteOpenHelper {

    private static final String TAG = "DBConnection";
    private static final boolean DEBUG = false;

    /**
     * Cached by DBInit and used by every table method. They stay null until DBInit runs, so
     * calling a table method first fails on a null handle.
     */
    SQLiteDatabase readDatabase = null;
    SQLiteDatabase writeDatabase = null;

    public DBConnection(Context context) {
        // The database file name and schema version 4. Raising the version makes SQLiteOpenHelper
        // call onUpgrade with the new number, which throws unless a matching case is added there.
        super(context, "webaccessDB", null, 4);
        Log.d(TAG,"DBConnection");
    }

    /**
     * Runs only when the database file does not exist yet and builds the version 4 schema
     * directly, so it must list every column the upgrade cases add, in the same order. User rows
     * are keyed by username, project and server ip together, Project rows by ip and project name,
     * and Server rows by ip alone.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        /*** User Table ***/
        db.execSQL("CREATE TABLE User " +
                "( " +
                "username text not null " +
                ",password text not null " +
                ",projectName text not null " +
                ",serverToken text not null " +
                ",ip text not null " +
                ",CONSTRAINT UserId PRIMARY KEY (username,projectName,ip)" +
                "); ");
        /*** SystemInfo Table ***/
        db.execSQL("CREATE TABLE SystemInfo " +
                "( " +
                "id INTEGER primary key autoincrement, " +
                "firebaseToken text not null," +
                "isLogin text not null," +
                "lastIP text not null," +
                "lastProjectName text not null," +
                "lastUsername text not null," +
                "lastPassword text not null," +
                "lastServerToken text not null," +
                "actionLogPage text not null," +
                "alarmLogPage text not null," +
                "alarmSummaryPage text not null," +
                "trendPage text not null," +
                "dashboardPage text not null," +
                "tagsInfoPage text not null," +
                "gMapPage text not null," +
                "language text not null," +
                "baiduNotificationChannelId text not null," +
                "deviceID text not null," +
                "nodePage text not null," +
                "dataLogPage text not null," +
                "stationStatus text not null," +
                "wisepaasDashboard text not null," +
                "trendSetting text not null)");
        /*** Server Table ***/
        db.execSQL("CREATE TABLE Server " +
                "( " +
                "ip text not null " + // PK
                ",firebaseTokenEnable text not null " +
                ",UUID text not null " +
                ", PRIMARY KEY (ip)" +
                "); ");
        /*** Project Table ***/
        db.execSQL("CREATE TABLE Project " +
                "( " +
                "ip text not null " + // PK
                ",projectName text not null " +
                ",CONSTRAINT ProjectId PRIMARY KEY (ip,projectName)" +
                "); ");
    }

    /**
     * Picks the columns to add by the target version and then by the starting one, because one
     * call jumps straight from oldVersion to newVersion. For example, from 2 to 4 it skips
     * stationStatus, which version 2 already has, and adds wisepaasDashboard then trendSetting;
     * from 3 to 4 it adds only trendSetting. Adding in this order puts the appended columns where
     * onCreate places them, which the index-based reads rely on.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {
            switch (newVersion) {
                case 3:
                    if (oldVersion == 1) {
                        db.execSQL("ALTER TABLE SystemInfo ADD COLUMN stationStatus true;");
                    }
                    db.execSQL("ALTER TABLE SystemInfo ADD COLUMN wisepaasDashboard true;");
                    break;
                default:
                    // Any target version without its own case, such as 5, aborts the upgrade here.
                    // Its place in the middle of the switch does not affect matching: cases 2, 3
                    // and 4 are still chosen by value.
                    throw new IllegalStateException("Unexpected value: " + newVersion);
                case 2:
                    // Reached only for an upgrade from 1 to 2, since 1 is the only version older
                    // than 2.
                    db.execSQL("ALTER TABLE SystemInfo ADD COLUMN stationStatus true;");
                    break;
                case 4:
                    if (oldVersion == 1) {
                        db.execSQL("ALTER TABLE SystemInfo ADD COLUMN stationStatus true;");
                    }
                    if (oldVersion <= 2) {
                        db.execSQL("ALTER TABLE SystemInfo ADD COLUMN wisepaasDashboard true;");
                    }
                    db.execSQL("ALTER TABLE SystemInfo ADD COLUMN trendSetting true;");
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // rolls the upgrade back, so the version stays and the next open tries again
            throw e;
        }
    }

    private static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null)) {
            return cursor.getColumnIndex(columnName) != -1;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Opening the database here is what triggers onCreate or onUpgrade when the file is missing or
     * at an older version. Call it before any method below.
     */
    public void DBInit() {
        readDatabase = this.getReadableDatabase();
        writeDatabase = this.getWritableDatabase();
    }

    public void closeDB() {
        // The null checks let closeDB run even if DBInit was never called.
        if (readDatabase != null) readDatabase.close();
        if (writeDatabase != null) writeDatabase.close();
    }

    // region --- User ---

    public long insertUser(User user) {
        // Writes all five User columns. With CONFLICT_REPLACE, a row with the same username,
        // project and ip is replaced, so this acts as insert or overwrite. Returns the new row ID,
        // or 0 if a constraint is still violated, such as a null value for a not null column.
        ContentValues contentValues = new ContentValues();
        contentValues.put("username", user.getUsername());
        contentValues.put("password", user.getPassword());
        contentValues.put("projectName", user.getProjectName());
        contentValues.put("serverToken", user.getServerToken());
        contentValues.put("ip", user.getServerIP());
        long ret = 0;
        try {
            ret = writeDatabase.insertWithOnConflict("User", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }catch (SQLiteConstraintException SQLCE){
            Log.e(TAG, "insertUser SQLiteConstraintException " + SQLCE.getLocalizedMessage());
        }
        return ret;
    }

    public List<User> getUserList() {
        Factory factory = Factory.getInstance();
        List<User> list = new ArrayList<>();
        try {
            // Reads every row with all columns in table order, so column j is username, password,
            // projectName, serverToken, ip for j from 0 to 4, and setAttribute must use the same
            // indexes. An empty table gives an empty list.
            Cursor cursor = readDatabase.query("User", null, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    list.add(factory.createUser());
                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        list.get(i).setAttribute(j, cursor.getString(j));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }catch (IllegalStateException ISE){
            Log.e(TAG, "getUserList " + ISE.getLocalizedMessage());
        }

        return list;
    }

    public int updateUserByPK(User user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("username", user.getUsername());
        contentValues.put("password", user.getPassword());
        contentValues.put("projectName", user.getProjectName());
        contentValues.put("serverToken", user.getServerToken());
        contentValues.put("ip", user.getServerIP());
        // The key columns are written with the same values they are matched on, so this rewrites
        // password and serverToken of an existing row and cannot move it to another key. Returns
        // the number of rows changed, 0 when no row matches.
        return writeDatabase.update("User", contentValues, USER_PK_WHERE, userPKArgs(user));
    }

    public int deleteUserByPK(User user) {
        // Removes the one row matching all three key parts and returns 0 if none matches.
        return writeDatabase.delete("User", USER_PK_WHERE, userPKArgs(user));
    }

    /**
     * Shared by update and delete, so both match the composite key in the order userPKArgs
     * supplies the values.
     */
    private static final String USER_PK_WHERE = "username = ? AND projectName = ? AND ip = ?";

    private static String[] userPKArgs(User user) {
        return new String[]{user.getUsername(), user.getProjectName(), user.getServerIP()};
    }
    // endregion

    // region --- Server ---

    public long insertServer(Server server) {
        ContentValues contentValues = new ContentValues();
        // The ip is the whole key, so inserting a known ip replaces its flag and UUID.
        // firebaseTokenEnable is stored in its text form and comes back as text from
        // getServerList.
        contentValues.put("ip", server.getIP());
        contentValues.put("firebaseTokenEnable", String.valueOf(server.getFirebaseTokenEnable()));
        contentValues.put("UUID", server.getUUID());
        long ret = 0;
        try {
            ret = writeDatabase.insertWithOnConflict("Server", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }catch (SQLiteConstraintException SQLCE){
            Log.e(TAG, "insertServer SQLiteConstraintException " + SQLCE.getLocalizedMessage());
        }
        return ret;
    }

    public List<Server> getServerList() {
        Factory factory = Factory.getInstance();
        List<Server> list = new ArrayList<>();
        try {
            // Column j is ip, firebaseTokenEnable, UUID for j from 0 to 2; these are the indexes
            // setAttribute receives.
            Cursor cursor = readDatabase.query("Server", null, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    list.add(factory.createServer());
                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        list.get(i).setAttribute(j, cursor.getString(j));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }catch (IllegalStateException ISE){
            Log.e(TAG, "getServerList " + ISE.getLocalizedMessage());
        }
        return list;
    }

    public int updateServerByPK(Server server) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("ip", server.getIP());
        contentValues.put("firebaseTokenEnable", String.valueOf(server.getFirebaseTokenEnable()));
        contentValues.put("UUID", server.getUUID());
        // Matched on ip only, so changing the ip in the object targets a different row rather than
        // renaming this one.
        return writeDatabase.update("Server", contentValues, "ip = ?", new String[]{server.getIP()});
    }

    public int deleteServerByPK(Server server) {
        return writeDatabase.delete("Server", "ip = ?", new String[]{server.getIP()});
    }
    //endregion

    // region --- Project ---

    public long insertProject(Project project) {
        ContentValues contentValues = new ContentValues();
        // Both columns form the key, so a replace conflict can only hit an identical row; the row
        // is deleted and reinserted with the same values and a new row ID.
        contentValues.put("ip", project.getIP());
        contentValues.put("projectName", project.getProjectName());
        long ret = 0;
        try {
            ret = writeDatabase.insertWithOnConflict("Project", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }catch (SQLiteConstraintException SQLCE){
            Log.e(TAG, "insertProject SQLiteConstraintException " + SQLCE.getLocalizedMessage());
        }
        return ret;
    }

    public List<Project> getProjectList() {
        Factory factory = Factory.getInstance();
        List<Project> list = new ArrayList<>();
        try {
            // Column 0 is ip and column 1 is projectName.
            Cursor cursor = readDatabase.query("Project", null, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    list.add(factory.createProject());
                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        list.get(i).setAttribute(j, cursor.getString(j));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }catch (IllegalStateException ISE){
            Log.e(TAG, "getProjectList " + ISE.getLocalizedMessage());
        }
        return list;
    }

    public int updateProjectByPK(Project project) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("projectName",project.getProjectName());
        contentValues.put("ip",project.getIP());
        // Both set values equal the where values, so a matching row is rewritten unchanged; the
        // returned count shows whether the pair exists.
        return writeDatabase.update("Project", contentValues, "ip = ? AND projectName = ?",
                new String[]{project.getIP(), project.getProjectName()});
    }

    public int deleteProject(Project project) {
        // Returns 1 when the ip and project pair existed and 0 otherwise.
        return writeDatabase.delete("Project", "ip = ? AND projectName = ?",
                new String[]{project.getIP(), project.getProjectName()});
    }
    // endregion

    // region --- System Info ---

    public long insertSystemInfo(SystemInfo systemInfo){
        // index 17 is the deviceID attribute
        if(systemInfo.getDeviceID().equals("")){
            // The generated value is written back into the caller's object, so the caller keeps
            // the same device ID after this call.
            systemInfo.setAttribute(17, UUID.randomUUID().toString());
        }
        ContentValues contentValues = new ContentValues();
        // Every row is given id 0, so the table holds at most one SystemInfo row. A second insert
        // breaks the primary key, and insert then returns -1 instead of throwing.
        contentValues.put("id", 0);
        contentValues.put("firebaseToken", systemInfo.getFirebaseToken());
        contentValues.put("isLogin", String.valueOf(systemInfo.getIsLogin()));
        contentValues.put("lastUsername", systemInfo.getLastUsername());
        contentValues.put("lastPassword", systemInfo.getLastPassword());
        contentValues.put("lastIP", systemInfo.getLastIP());
        contentValues.put("lastProjectName", systemInfo.getLastProjectName());
        contentValues.put("lastServerToken", systemInfo.getLastServerToken());
        contentValues.put("actionLogPage", String.valueOf(systemInfo.getActionLogPage()));
        contentValues.put("alarmLogPage", String.valueOf(systemInfo.getAlarmLogPage()));
        contentValues.put("alarmSummaryPage", String.valueOf(systemInfo.getAlarmSummaryPage()));
        contentValues.put("trendPage", String.valueOf(systemInfo.getTrendPage()));
        contentValues.put("dashboardPage", String.valueOf(systemInfo.getDashboardPage()));
        contentValues.put("gMapPage", String.valueOf(systemInfo.getGMapPage()));
        contentValues.put("tagsInfoPage", String.valueOf(systemInfo.getTagsInfoPage()));
        contentValues.put("language", String.valueOf(systemInfo.getLanguage()));
        contentValues.put("baiduNotificationChannelId", String.valueOf(systemInfo.getBaiduNotificationChannelId()));
        contentValues.put("deviceID",systemInfo.getDeviceID());
        contentValues.put("nodePage", String.valueOf(systemInfo.getNodePage()));
        contentValues.put("dataLogPage", String.valueOf(systemInfo.getDataLogPage()));
        contentValues.put("stationStatus", String.valueOf(systemInfo.getStationStatusPage()));
        contentValues.put("wisepaasDashboard", String.valueOf(systemInfo.getWPDashboard()));
        contentValues.put("trendSetting", String.valueOf(systemInfo.getTrendSetting()));
        long ret=0;
        try {
            ret =writeDatabase.insert("SystemInfo", null, contentValues);
        }catch (Exception e){
            Log.e(TAG,e.getLocalizedMessage());
        }
        return ret;
    }

    public List<SystemInfo> getSystemInfoList(){
        Factory factory = Factory.getInstance();
        List<SystemInfo> list = new ArrayList<>();
        try {
            // Column 0 is id, so setAttribute index 17 lands on deviceID, the index insert and
            // update use. The three columns added by onUpgrade come last, as indexes 20 to 22.
            Cursor cursor = readDatabase.query("SystemInfo", null, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    list.add(factory.createSystemInfo());
                    for (int j = 0; j < cursor.getColumnCount(); j++) {
                        list.get(i).setAttribute(j, cursor.getString(j));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }catch (IllegalStateException ISE){
            Log.e(TAG, "getSystemInfoList " + ISE.getLocalizedMessage());
        }
        return list;
    }

    public int updateSystemInfoByPK(SystemInfo systemInfo){
        if(systemInfo.getDeviceID().equals("")){
            // Same device ID fill as insertSystemInfo, so an update never stores an empty
            // deviceID.
            systemInfo.setAttribute(17,UUID.randomUUID().toString());
        }
        ContentValues contentValues = new ContentValues();
        // Keeps id at 0 so the single row's key does not change.
        contentValues.put("id", 0);
        contentValues.put("firebaseToken", systemInfo.getFirebaseToken());
        contentValues.put("isLogin", String.valueOf(systemInfo.getIsLogin()));
        contentValues.put("lastUsername", systemInfo.getLastUsername());
        contentValues.put("lastPassword", systemInfo.getLastPassword());
        contentValues.put("lastIP", systemInfo.getLastIP());
        contentValues.put("lastProjectName", systemInfo.getLastProjectName());
        contentValues.put("lastServerToken", systemInfo.getLastServerToken());
        contentValues.put("actionLogPage", String.valueOf(systemInfo.getActionLogPage()));
        contentValues.put("alarmLogPage", String.valueOf(systemInfo.getAlarmLogPage()));
        contentValues.put("alarmSummaryPage", String.valueOf(systemInfo.getAlarmSummaryPage()));
        contentValues.put("trendPage", String.valueOf(systemInfo.getTrendPage()));
        contentValues.put("dashboardPage", String.valueOf(systemInfo.getDashboardPage()));
        contentValues.put("gMapPage", String.valueOf(systemInfo.getGMapPage()));
        contentValues.put("tagsInfoPage", String.valueOf(systemInfo.getTagsInfoPage()));
        contentValues.put("language", String.valueOf(systemInfo.getLanguage()));
        contentValues.put("baiduNotificationChannelId", String.valueOf(systemInfo.getBaiduNotificationChannelId()));
        contentValues.put("deviceID",systemInfo.getDeviceID());
        contentValues.put("nodePage", String.valueOf(systemInfo.getNodePage()));
        contentValues.put("dataLogPage", String.valueOf(systemInfo.getDataLogPage()));
        contentValues.put("stationStatus", String.valueOf(systemInfo.getStationStatusPage()));
        contentValues.put("wisepaasDashboard", String.valueOf(systemInfo.getWPDashboard()));
        contentValues.put("trendSetting", String.valueOf(systemInfo.getTrendSetting()));
        try {
            // The where clause is a finished string, so no bind arguments are passed. An
            // SQLException from the clause or a constraint is logged and reported as 0 rows.
            String where = StringProcess.getQuerySystemInfoWhereStringByPK(systemInfo);
            return writeDatabase.update("SystemInfo", contentValues, where, null);
        } catch (SQLException e) {
            Log.e(TAG, "updateSystemInfoByPK SQLException " + e.getLocalizedMessage());
            return 0;
        }
    }

    public int deleteSystemInfo(SystemInfo systemInfo){
        String where=StringProcess.getQuerySystemInfoWhereStringByPK(systemInfo);
        // Uses the same key clause as the update, but errors here are not caught and reach the
        // caller.
        return writeDatabase.delete("SystemInfo",where,null);
    }

    // endregion

}
