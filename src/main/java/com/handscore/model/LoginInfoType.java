package com.handscore.model;

/**
 * Reply of the exam server's HandScoreUserLoginWithTime: the exam, station and room of the rater.
 */
public class LoginInfoType {
    public String result;   // 1 ok, 0 no exam, -1 user, -2 password, -3 login type
    public String message;
    public String SocketIP;
    public String E_Type;   // "1" ordinary, "2" socket exam
    public String IsGroup;
    public String IsAppStore;
    public String IsMain;
    public String E_ID;
    public String E_Name;
    public String ES_ID;
    public String ES_Name;
    public String Room_ID;
    public String Room_Name;
    public String U_ID;
    public String U_TrueName;
    public String EU_ID;
    public String Exam_Time_Num;  // minutes
    public String Score_Time_Num; // minutes
    public String mark_sheet_count;
}
