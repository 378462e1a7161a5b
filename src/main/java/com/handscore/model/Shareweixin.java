package com.handscore.model;

/**
 * Ranking reply shown in the WeChat share title.
 */
public class Shareweixin {
    public String RegDays;
    public String CurUserCount;
    public String PwIndex;
}
