package com.handscore.model;

import java.io.Serializable;
import java.util.List;

/**
 * A mark sheet reply (SearchMarkSheet and the market calls). Field names are the JSON keys.
 * MarkData is also stored Java-serialized in the marksheet and studentinfo tables.
 */
public class MarkSheetNew implements Serializable {
    private static final long serialVersionUID = 1L;

    public String result;
    public List<MarkData> mark_sheet_list;

    public static class MarkData implements Serializable {
        private static final long serialVersionUID = 1L;

        public String MS_ID;
        public String MS_Name;          // URL-encoded
        public String MSK_Kind;         // URL-encoded
        public String MS_Sum;
        public String MS_Share;         // "0" not shared, "1" shared
        public String MS_CreateDate;    // yyyy-MM-dd HH:mm:ss
        public String MarkSheetNumber2; // "0" fills full marks
        public List<Items> item_list;
    }

    public static class Items implements Serializable {
        private static final long serialVersionUID = 1L;

        public String MSI_ID;
        public String MSI_Item;         // URL-encoded
        public String MSI_Score;
        public List<children_item> children_item_list;
    }

    public static class children_item implements Serializable {
        private static final long serialVersionUID = 1L;

        public String MSI_ID;
        public String MSI_Item;         // URL-encoded
        public String MSI_Score;
        public String Item_Score = "-1"; // "-1" not scored
        public String Score_Type = "0";  // "0" slider, "1" rating, "2" yes/no
        public List<detail_item> item_detail_list;
        public String MSIRD_ID;
        public String rating = "-1";
        public String detail = "";
        public String yesorno = "-1";
    }

    public static class detail_item implements Serializable {
        private static final long serialVersionUID = 1L;

        public String MSIRD_ID;
        public String MSIRD_Score;
    }
}
