package com.handscore.model;

import java.util.HashMap;
import java.util.List;

/**
 * The scored rows of one mark sheet. The list adapter reads it as a map: the entries of its first
 * row (marksheet, name, number, score, img, img_face) stand for the group.
 */
public class ScoredMarksheet extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String MarksheetName;
    public List<HashMap<String, Object>> item_list;
    private String scoredTime;

    public String getMarksheetName() {
        return MarksheetName;
    }

    public void setMarksheetName(String marksheetName) {
        MarksheetName = marksheetName;
    }

    public String getScoredTime() {
        return scoredTime;
    }

    public void setScoredTime(String scoredTime) {
        this.scoredTime = scoredTime;
    }

    public List<HashMap<String, Object>> getItem_list() {
        return item_list;
    }

    public void setItem_list(List<HashMap<String, Object>> item_list) {
        this.item_list = item_list;
        putAll(item_list.get(0));
    }
}
