package com.handscore.model;

public class PublicPara {
    /** Set when the signature pad has been drawn on. */
    public static boolean bflag;
}
