package com.handscore.model;

import java.util.List;

/**
 * Reply of SearchMarksheetKind: the kinds of mark sheets.
 */
public class MarkSheetKind {
    public String result;
    public List<Kind> markKindList;

    public static class Kind {
        public String MSK_ID;
        public String MSK_Kind; // URL-encoded
    }
}
