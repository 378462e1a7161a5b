package com.handscore.model;

/**
 * One entry of the SearchSocre reply: a score stored on the cloud server.
 */
public class SearchSocreInfo {
    public String ScoreInfo_ID;
    public String Student_Name;
    public String Student_NO;
    public String SI_Items; // JSON text of a MarkSheetNew.MarkData
    public String SI_Score;
    public String SI_CreateTime;
    public String Remark;
}
