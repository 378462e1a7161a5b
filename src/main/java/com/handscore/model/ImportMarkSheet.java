package com.handscore.model;

/**
 * Reply of the mark sheet import; msg is null on success.
 */
public class ImportMarkSheet {
    public String msg;
}
