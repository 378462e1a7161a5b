package com.handscore.model;

/**
 * Reply of RegeditLogin and RevisePassword.
 */
public class RegisterInfo {
    public String success;
    public String msg;
    public String msgRID;
    public String msgUID;
}
