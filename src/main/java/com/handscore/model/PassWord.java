package com.handscore.model;

/**
 * Reply of HandScoreGetPassword: the enciphered password of a QR login, in hex.
 */
public class PassWord {
    public String result;
    public String Password;
}
