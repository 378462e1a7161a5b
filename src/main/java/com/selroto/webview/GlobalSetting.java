/*
 * Holds the state of one app process, which the screens reach by casting getApplication(): the
 * exam login and its students, the cloud account, and the mark sheets and scores kept on the
 * device. None of it is written to storage, so it lasts only as long as the process. Setters keep
 * the reference they are given, so a list passed in stays shared with the code that passed it. In
 * the built-in practice sheet every leaf starts at Item_Score "-1", the leaves cover Score_Type
 * "0", "1" and "2", and their scores add up to its MS_Sum: 6 + 4 + 10 = 20.
 */
package com.selroto.webview;

import android.app.Application;

import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetKind;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.ScoredMarksheet;
import com.handscore.model.StudentInfo;
import com.selroto.db.DBHelper;
import com.selroto.db.DatabaseManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The application: state shared by the screens and services of one run.
 */
public class GlobalSetting extends Application {

    /** The built-in practice sheet (a MarkSheetNew reply) used when no sheet is chosen. */
    public static final String TESTMarkSheet = "{\"result\":\"1\",\"mark_sheet_list\":[{"
            + "\"MS_ID\":\"test\",\"MS_Name\":\"Practice+sheet\",\"MSK_Kind\":\"\",\"MS_Sum\":\"20\","
            + "\"MS_Share\":\"0\",\"MS_CreateDate\":\"2020-01-01 08:00:00\",\"MarkSheetNumber2\":\"1\","
            + "\"item_list\":["
            + "{\"MSI_ID\":\"1\",\"MSI_Item\":\"History+taking\",\"MSI_Score\":\"10\",\"children_item_list\":["
            + "{\"MSI_ID\":\"11\",\"MSI_Item\":\"Asks+the+main+complaint\",\"MSI_Score\":\"6\","
            + "\"Item_Score\":\"-1\",\"Score_Type\":\"0\"},"
            + "{\"MSI_ID\":\"12\",\"MSI_Item\":\"Communication\",\"MSI_Score\":\"4\",\"Item_Score\":\"-1\","
            + "\"Score_Type\":\"1\",\"item_detail_list\":[{\"MSIRD_ID\":\"121\",\"MSIRD_Score\":\"1\"},"
            + "{\"MSIRD_ID\":\"122\",\"MSIRD_Score\":\"2\"},{\"MSIRD_ID\":\"123\",\"MSIRD_Score\":\"3\"},"
            + "{\"MSIRD_ID\":\"124\",\"MSIRD_Score\":\"4\"}]}]},"
            + "{\"MSI_ID\":\"2\",\"MSI_Item\":\"Safety\",\"MSI_Score\":\"10\",\"children_item_list\":["
            + "{\"MSI_ID\":\"21\",\"MSI_Item\":\"Hand+hygiene\",\"MSI_Score\":\"10\",\"Item_Score\":\"-1\","
            + "\"Score_Type\":\"2\",\"item_detail_list\":[{\"MSIRD_ID\":\"211\",\"MSIRD_Score\":\"0\"},"
            + "{\"MSIRD_ID\":\"212\",\"MSIRD_Score\":\"10\"}]}]}]}]}";

    public IWXAPI api;

    // exam (OSVE) login
    public LoginInfoType gLoginItem;
    /**
     * The whole SearchStudentInfo reply as MainActivity parsed it, kept beside the flattened rows
     * in gStudnetArray.
     */
    public StudentInfo gStudents;
    /**
     * One map per student, as MainActivity builds them. While it is non-null, MainActivity shows
     * it again on resume instead of asking the server, and leaving the exam sets it back to null.
     */
    public ArrayList<HashMap<String, Object>> gStudnetArray;
    /**
     * U_ID of the student picked on the exam home, set just before a scoring or viewing screen
     * opens.
     */
    public String gStudentId;
    public boolean contest;
    public boolean ScanUpdata;
    private String socketUID;
    /**
     * Server time as the SearchCurrentSystemDatetime reply gives it, refreshed every 10 s while
     * the exam home is shown; MainActivity parses it as "yyyy-MM-dd HH:mm:ss".
     */
    private String systemTime;
    private String isVirtual;
    /**
     * Cached exam sheet: while it is set, the exam home uses it instead of fetching it again, and
     * exit clears it.
     */
    private MarkSheetNew markSheet;
    private String markSheet_positon;
    /**
     * Starts as an empty list and has only a getter, so callers fill it in place.
     */
    private List<HashMap<String, Object>> listHaveScored = new ArrayList<HashMap<String, Object>>();
    private List<HashMap<String, Object>> scoresList;

    // cloud account
    private String U_ID;
    /**
     * ScoreActivity saves U_ID and PW_ID into each studentinfo row, as osce_user_name and pw_id.
     */
    private String PW_ID;
    private String name;
    private String nikeName;
    private String telPhone;
    private String osceUserName;
    private boolean user_login;
    /**
     * Written to the group_id column of every row that ScoreActivity saves.
     */
    private String groupId;
    private String DS_studentId;
    private boolean check;

    // mark sheets and scores on the device
    private String excelPath;
    private MarkSheetKind markSheetKind;
    private List<HashMap<String, Object>> kindData;
    private List<String> listKindName;
    private List<ScoredMarksheet> scoredlist;
    private boolean scoredData = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so the database
        // manager holds its DBHelper before the first screen opens the database.
        DatabaseManager.initializeInstance(new DBHelper(this));
    }

    public LoginInfoType getLoginItem() {
        return gLoginItem;
    }

    public void setLoginItem(LoginInfoType loginItem) {
        gLoginItem = loginItem;
    }

    public ArrayList<HashMap<String, Object>> getStudentList() {
        return gStudnetArray;
    }

    public void setStudentList(ArrayList<HashMap<String, Object>> studentList) {
        // MainActivity's exit passes null here, so the next visit fetches the students again.
        gStudnetArray = studentList;
    }

    public String getSocketUID() {
        return socketUID;
    }

    public void setSocketUID(String socketUID) {
        this.socketUID = socketUID;
    }

    public String getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }

    public String getIsVirtual() {
        return isVirtual;
    }

    public void setIsVirtual(String isVirtual) {
        this.isVirtual = isVirtual;
    }

    public MarkSheetNew getMarkSheet() {
        return markSheet;
    }

    public void setMarkSheet(MarkSheetNew markSheet) {
        this.markSheet = markSheet;
    }

    /** The MS_ID of the sheet of the current student. */
    public String getMarkSheet_positon() {
        return markSheet_positon;
    }

    public void setMarkSheet_positon(String markSheet_positon) {
        this.markSheet_positon = markSheet_positon;
    }

    public List<HashMap<String, Object>> getListHaveScored() {
        // Handed out as the same list, so a caller's changes are seen by every other caller.
        return listHaveScored;
    }

    public List<HashMap<String, Object>> getScoresList() {
        return scoresList;
    }

    public String getU_ID() {
        return U_ID;
    }

    public void setU_ID(String u_ID) {
        U_ID = u_ID;
    }

    public String getPW_ID() {
        return PW_ID;
    }

    public void setPW_ID(String pW_ID) {
        PW_ID = pW_ID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNikeName() {
        return nikeName;
    }

    public void setNikeName(String nikeName) {
        this.nikeName = nikeName;
    }

    public String getTelPhone() {
        return telPhone;
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = telPhone;
    }

    public void setOsceUserName(String osceUserName) {
        this.osceUserName = osceUserName;
    }

    public void setUser_login(boolean user_login) {
        this.user_login = user_login;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDS_studentId() {
        return DS_studentId;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getExcelPath() {
        return excelPath;
    }

    public void setExcelPath(String excelPath) {
        this.excelPath = excelPath;
    }

    public void setMarkSheetKind(MarkSheetKind markSheetKind) {
        this.markSheetKind = markSheetKind;
    }

    public List<HashMap<String, Object>> getKindData() {
        return kindData;
    }

    public void setKindData(List<HashMap<String, Object>> kindData) {
        this.kindData = kindData;
    }

    public List<String> getListKindName() {
        return listKindName;
    }

    public void setListKindName(List<String> listKindName) {
        this.listKindName = listKindName;
    }

    public List<ScoredMarksheet> getScoredlist() {
        return scoredlist;
    }

    public void setScoredlist(List<ScoredMarksheet> scoredlist) {
        this.scoredlist = scoredlist;
    }

    /** True while no search of the scored rows is running. */
    public boolean isScoredData() {
        return scoredData;
    }

    public void setScoredData(boolean scoredData) {
        this.scoredData = scoredData;
    }
}
