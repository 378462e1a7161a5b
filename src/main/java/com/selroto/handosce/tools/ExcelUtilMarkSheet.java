package com.selroto.handosce.tools;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.handscore.model.MarkSheetNew;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes a blank mark sheet as a one-sheet .xls with jxl, in the style of ExcelUtil: the title,
 * empty candidate rows, the column titles, one row per sub-item with its full marks and an
 * empty score cell, and the total.
 */
public class ExcelUtilMarkSheet {

    public static String writeExcel(Context context, MarkSheetNew.MarkData markData, String name) throws Exception {
        File file = excelFile(context, name);
        if (file == null) {
            return null;
        }
        WritableWorkbook wwb = Workbook.createWorkbook(new FileOutputStream(file));
        WritableSheet sheet = wwb.createSheet("评分表", 0);
        sheet.getSettings().setShowGridLines(false);

        sheet.mergeCells(0, 0, 3, 0);
        sheet.addCell(new Label(0, 0, URLDecoder.decode(markData.MS_Name, "UTF-8"), ExcelUtil.getHeaderTitle()));
        sheet.addCell(new Label(0, 1, "考生姓名：", ExcelUtil.getHeaderInfo()));
        sheet.addCell(new Label(1, 1, "", ExcelUtil.getHeader()));
        sheet.addCell(new Label(0, 2, "考生学号：", ExcelUtil.getHeaderInfo()));
        sheet.addCell(new Label(1, 2, "", ExcelUtil.getHeader()));
        String[] title = {"一级评分项", "二级评分项", "分值", "得分"};
        for (int c = 0; c < title.length; c++) {
            sheet.addCell(new Label(c, 3, title[c], ExcelUtil.getHeaderInfo1()));
        }

        // Column 0 of a first-level item is merged over the rows of its sub-items.
        int r = 3;
        for (MarkSheetNew.Items item : markData.item_list) {
            if (item.children_item_list == null) {
                continue;
            }
            int first = r + 1;
            for (MarkSheetNew.children_item child : item.children_item_list) {
                r++;
                String text = URLDecoder.decode(child.MSI_Item, "UTF-8");
                if (text.length() > 24) {
                    sheet.setRowView(r, (text.length() / 24 + 1) * 350);
                }
                sheet.addCell(new Label(1, r, text, ExcelUtil.getHeader()));
                sheet.addCell(new jxl.write.Number(2, r, Double.valueOf(child.MSI_Score), ExcelUtil.getHeaderNumber()));
                sheet.addCell(new Label(3, r, "", ExcelUtil.getHeader()));
            }
            sheet.mergeCells(0, first, 0, r);
            sheet.addCell(new Label(0, first, URLDecoder.decode(item.MSI_Item, "UTF-8").trim(), ExcelUtil.getHeader()));
        }
        r++;
        sheet.mergeCells(0, r, 1, r);
        sheet.addCell(new Label(0, r, "总分", ExcelUtil.getHeaderInfo1()));
        sheet.addCell(new jxl.write.Number(2, r, Double.valueOf(markData.MS_Sum), ExcelUtil.getHeaderNumber()));
        sheet.addCell(new Label(3, r, "", ExcelUtil.getHeader()));

        sheet.setRowView(0, 940);
        sheet.setColumnView(0, 20);
        sheet.setColumnView(1, 45);
        sheet.setColumnView(2, 8);
        sheet.setColumnView(3, 8);
        wwb.write();
        wwb.close();
        return file.toString();
    }

    /**
     * The .xls file for name in the app's external files folder, or null after a toast when the
     * storage test of ExcelUtil fails.
     */
    static File excelFile(Context context, String name) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || getAvailableStorage() <= 1000000) {
            Toast.makeText(context, "SD卡不可用", Toast.LENGTH_LONG).show();
            return null;
        }
        File dir = new File(context.getExternalFilesDir(null).getPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, ExcelUtil.filter(name) + ".xls");
    }

    private static long getAvailableStorage() {
        StatFs sf = new StatFs(ExcelUtil.root);
        return (long) sf.getBlockSize() * sf.getAvailableBlocks();
    }
}
