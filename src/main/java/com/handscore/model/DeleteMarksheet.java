package com.handscore.model;

/**
 * Reply of the delete calls.
 */
public class DeleteMarksheet {
    public String success;
}
