package com.handscore.model;

import java.io.Serializable;
import java.util.List;

/**
 * The older mark sheet format: items without sub-items. Old rows of the marksheet and
 * studentinfo tables hold a serialized MarkSheet.MarkData; the code turns it into
 * MarkSheetNew.MarkData through Gson, so the field names are the same.
 */
public class MarkSheet implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<MarkData> mark_sheet_list;

    public static class MarkData implements Serializable {
        private static final long serialVersionUID = 1L;

        public String MS_ID;
        public String MS_Name;
        public String MSK_Kind;
        public String MS_Sum;
        public String MS_Share;
        public String MS_CreateDate;
        public List<Items> item_list;
    }

    public static class Items implements Serializable {
        private static final long serialVersionUID = 1L;

        public String MSI_ID;
        public String MSI_Item;
        public String MSI_Score;
    }
}
