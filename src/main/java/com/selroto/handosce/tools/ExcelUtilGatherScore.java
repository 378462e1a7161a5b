package com.selroto.handosce.tools;

import android.content.Context;

import com.handscore.model.MarkSheetNew;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes the gathered scores of one mark sheet as a one-sheet .xls with jxl, in the style of
 * ExcelUtil: the sheet's name, the column titles, then one row per scored record (the maps of
 * ScoredMarksheet.item_list) with its number, name, student number, the score of each sub-item,
 * the total and the scoring time. The sub-item columns follow the first record's sheet.
 */
public class ExcelUtilGatherScore {

    public static String writeExcel(Context context, List<HashMap<String, Object>> list, String name) throws Exception {
        File file = ExcelUtilMarkSheet.excelFile(context, name);
        if (file == null) {
            return null;
        }
        MarkSheetNew.MarkData first = (MarkSheetNew.MarkData) list.get(0).get("marksheet");
        List<String> title = new ArrayList<String>(Arrays.asList("序号", "考生姓名", "考生学号"));
        for (MarkSheetNew.Items item : first.item_list) {
            if (item.children_item_list != null) {
                for (MarkSheetNew.children_item child : item.children_item_list) {
                    title.add(URLDecoder.decode(child.MSI_Item, "UTF-8"));
                }
            }
        }
        title.add("得分");
        title.add("评分时间");

        WritableWorkbook wwb = Workbook.createWorkbook(new FileOutputStream(file));
        WritableSheet sheet = wwb.createSheet("得分汇总", 0);
        sheet.getSettings().setShowGridLines(false);
        sheet.mergeCells(0, 0, title.size() - 1, 0);
        sheet.addCell(new Label(0, 0, URLDecoder.decode(first.MS_Name, "UTF-8"), ExcelUtil.getHeaderTitle()));
        sheet.setRowView(0, 940);
        for (int c = 0; c < title.size(); c++) {
            sheet.addCell(new Label(c, 1, title.get(c), ExcelUtil.getHeaderInfo1()));
            sheet.setColumnView(c, 12);
        }

        for (int i = 0; i < list.size(); i++) {
            HashMap<String, Object> map = list.get(i);
            int r = i + 2;
            int c = 0;
            sheet.addCell(new jxl.write.Number(c++, r, i + 1, ExcelUtil.getHeader()));
            sheet.addCell(new Label(c++, r, (String) map.get("name"), ExcelUtil.getHeader()));
            sheet.addCell(new Label(c++, r, (String) map.get("number"), ExcelUtil.getHeader()));
            // An unscored "-1" is written as 0, as ExcelUtil does.
            for (MarkSheetNew.Items item : ((MarkSheetNew.MarkData) map.get("marksheet")).item_list) {
                if (item.children_item_list != null) {
                    for (MarkSheetNew.children_item child : item.children_item_list) {
                        String score = "-1".equals(child.Item_Score) ? "0" : child.Item_Score;
                        sheet.addCell(new jxl.write.Number(c++, r, Double.valueOf(score), ExcelUtil.getHeaderNumber()));
                    }
                }
            }
            c = title.size() - 2;
            sheet.addCell(new jxl.write.Number(c, r, Double.valueOf(map.get("score").toString()), ExcelUtil.getHeaderNumber()));
            sheet.addCell(new Label(c + 1, r, (String) map.get("osce_time"), ExcelUtil.getHeader()));
        }
        wwb.write();
        wwb.close();
        return file.toString();
    }
}
