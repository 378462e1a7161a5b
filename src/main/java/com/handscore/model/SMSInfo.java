package com.handscore.model;

/**
 * Reply of CheckTelphone and SendSMS (msg carries the code sent).
 */
public class SMSInfo {
    public String success;
    public String msg;
}
