package com.handscore.model;

/**
 * Reply of the cloud account calls (LoginUser, RegLogin, CheckPassword, ReviseNickname).
 */
public class HandLoginInfo {
    public String success;
    public String msg;
    public String U_ID;
    public String U_TrueName; // URL-encoded
    public String nickname;   // URL-encoded
    public String TelPhone;
}
