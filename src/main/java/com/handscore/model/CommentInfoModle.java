package com.handscore.model;

import java.util.List;

/**
 * Reply of the canned remarks call.
 */
public class CommentInfoModle {
    public List<remarkList> remarkList;

    public static class remarkList {
        public String Content; // URL-encoded
    }
}
