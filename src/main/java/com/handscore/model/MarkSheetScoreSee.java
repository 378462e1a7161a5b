package com.handscore.model;

import java.util.List;

/**
 * Reply of SearchStudentScore: a stored score of one student with its items.
 */
public class MarkSheetScoreSee {
    public String SI_ID;
    public String MS_Name;         // URL-encoded
    public String MS_Sum;
    public String SI_Score;
    public String U_Name;          // URL-encoded
    public String EStu_ExamNumber; // URL-encoded
    public String O_Name;          // URL-encoded
    public List<item_score> item_score_list;

    public static class item_score {
        public String MSI_Item;
        public String MSI_Score;
        public String Item_Score;
        public List<children_item> children_item_list;
    }

    public static class children_item {
        public String MSI_Item;
        public String MSI_Score;
        public String Item_Score;
    }
}
