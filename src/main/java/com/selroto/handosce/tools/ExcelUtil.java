/*
 * Builds a one-sheet .xls score report for an exam marksheet with jxl and returns the file path,
 * or null when storage is short. writeExcel takes its data from a map (keys "marksheet", "score",
 * "img_face", "Remark", "img", "name", "number", "osce_time"). It turns an old-format marksheet
 * into the new type when needed. It writes item rows from row 6 down, then the total, remark and
 * images, and last the header block in rows 0 to 5. The get* helpers build a fresh cell style on
 * each call. getAvailableStorage gates the export, and filter cleans the file name.
 */
package com.selroto.handosce.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.selroto.handosce.R;
import com.selroto.webview.GlobalSetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Workbook;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Static helpers only; markData and markDataold are static fields that every writeExcel call
 * overwrites, so concurrent exports share them.
 */
public class ExcelUtil {
    static MarkSheetNew.MarkData markData;
    static MarkSheet.MarkData markDataold;
    /**
     * Read once at class load; only getAvailableStorage uses it.
     */
    public static   String root =Environment.getExternalStorageDirectory().getPath();
    /**
     * Rows 0 to 5 are reserved for the title, student info and column headings, so item rows start
     * at 6 and the header is filled in after the body.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static String writeExcel(final Context context, HashMap<String,Object> marksheet,String name) throws Exception {
        String temp=null;
        // Needs external storage mounted and more than 1,000,000 free bytes under root; otherwise
        // it shows a toast and returns null.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)&& ExcelUtil.getAvailableStorage()>1000000) {

        } else {
            Toast.makeText(context, "SD卡不可用", Toast.LENGTH_LONG).show();
            return temp;
        }
        // Indexes 6, 2, 9 and 10 label rows 1 to 4; indexes 11 to 14 head columns 0 to 3 in row 5.
        String[] title = {"评分表：", "学生：", "考生学号：", "地址", "考试：", "考试时间：","考生姓名：","评委：","房间：","评委昵称：","评分时间：","一级评分项","二级评分项","分值","得分","明细"};

        File  dir = new File(context.getExternalFilesDir(null).getPath());
        // The name passes through filter, so "A/B" becomes "A-B.xls"; an existing file of that
        // name is overwritten by the output stream.
        File  file=new File(dir,ExcelUtil.filter(name)+".xls");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        WritableFont  body= new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLACK);
        WritableCellFormat cellFormatBody = new WritableCellFormat(body);
        cellFormatBody.setVerticalAlignment(VerticalAlignment.CENTRE);
        cellFormatBody.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);//边框
       cellFormatBody.setWrap(true);
        WritableWorkbook wwb = Workbook.createWorkbook(new FileOutputStream(file));
        WritableSheet sheet = wwb.createSheet("考试成绩", 0);
        sheet.getSettings().setShowGridLines(false);
        int r = 0;
        int r_row = 0;
        try {
            // If the stored object is not a MarkSheetNew.MarkData, the cast throws and the catch
            // converts it.
            markData = (MarkSheetNew.MarkData) marksheet.get("marksheet");
        } catch (ClassCastException e) {
             // Old-format path: serialize with Tools.saveObject, read it back as
             // MarkSheet.MarkData, then round-trip through Gson JSON so fields with matching names
             // fill a MarkSheetNew.MarkData copy.
             ByteArrayInputStream bais = new ByteArrayInputStream(Tools.saveObject(marksheet.get("marksheet")));
            ObjectInputStream ois = new ObjectInputStream(bais);
            markDataold =(MarkSheet.MarkData)ois.readObject();
            ois.close();
             bais.close();
             Gson gson = new Gson();
            String userJson = gson.toJson(markDataold);
            markData= gson.fromJson(userJson, MarkSheetNew.MarkData.class);
        }
        // Row 5 holds the column headings, and r is incremented before each child, so the first
        // child lands in row 6.
        r = 5;
        r_row=1;
        Label label=null;
        if (markData.item_list.size() > 0) {
            for (int i = 0; i < markData.item_list.size(); i++) {
                // A parent with a null children list is skipped entirely; an empty list writes
                // nothing and gets no merged cell.
                if (markData.item_list.get(i).children_item_list != null) {
                    for (int j = 0; j < markData.item_list.get(i).children_item_list.size(); j++) {

                        URLDecoder.decode(markData.item_list.get(i).MSI_Item, "UTF-8");
                        r++;
                        if (j == 0&&r!=0){
                            // Remembers the first row of this parent's children for the vertical
                            // merge below.
                            r_row=r;
                        }

                        if (j==markData.item_list.get(i).children_item_list.size()-1){
                            // On the last child, column 0 is merged from the parent's first to
                            // last row. For example, 3 children starting at row 6 span rows 6 to
                            // 8, with the decoded parent name in one cell.
                            sheet.mergeCells(0, r_row,0, r);
                            String one=URLDecoder.decode(markData.item_list.get(i).MSI_Item, "UTF-8");
                            label = new Label(0, r_row, one.trim(),cellFormatBody);
                            sheet.addCell(label);
                        }
                        label = new Label(1, r, URLDecoder.decode(markData.item_list.get(i).children_item_list.get(j).MSI_Item, "UTF-8"),cellFormatBody);
                        String temps=URLDecoder.decode(markData.item_list.get(i).children_item_list.get(j).MSI_Item, "UTF-8");
                        Log.i("name", "" + temps.length());

                        // Treats about 24 characters as one wrapped line. A 50-character name
                        // gives 50/24+1 = 3 lines, so the row height is 1050.
                        if(temps.length()>24){
                            int ss=temps.length()/24+1;

                            sheet.setRowView(r, ss*350);
                        }
                        String scoreForZero;
                        String score;
                        // Column 3 (得分) shows Item_Score, with "-1" shown as 0; column 2 (分值)
                        // shows MSI_Score. Double.valueOf throws NumberFormatException on
                        // non-numeric text.
                        if (markData.item_list.get(i).children_item_list.get(j).Item_Score.equals("-1")) {
                            scoreForZero="0";
                        } else {
                            scoreForZero = markData.item_list.get(i).children_item_list.get(j).Item_Score;
                        }
                        score = markData.item_list.get(i).children_item_list.get(j).MSI_Score;
                        jxl.write.Number labeNum2 = null;
                        labeNum2 = new jxl.write.Number(3, r, Double.valueOf(scoreForZero), getHeaderNumber());
                        jxl.write.Number labeNum = null;
                        labeNum = new jxl.write.Number(2, r, Double.valueOf(score), getHeaderNumber());
                        sheet.addCell(label);
                        sheet.addCell(labeNum2);
                        sheet.addCell(labeNum);
                        MarkSheetNew.children_item  child = markData.item_list.get(i).children_item_list.get(j);
                        // Rewrites "-1" to "0.0" in the child itself, so when markData came
                        // straight from the map, the caller's data changes.
                        if ("-1".equals(child.Item_Score)) {
                            child.Item_Score="0.0";
                        }
                    }
                }
            }
            // The total row sits right after the last child. Columns 0 and 1 are merged for the
            // label, column 2 gets MS_Sum and column 3 gets the map's "score". The second
            // increment makes the remark go in the next row.
            r++;
            label = new Label(0, r, "总分", getHeaderInfo1());
            sheet.mergeCells(0, r, 1,r);
            sheet.addCell(label);
            jxl.write.Number labeNum4 = null;
            labeNum4 = new jxl.write.Number(3, r, Double.valueOf( marksheet.get("score").toString()), getHeaderNumber());
            sheet.addCell(labeNum4);
            jxl.write.Number labeNum3 = null;
            String temp1 = markData.MS_Sum;
            labeNum3 = new jxl.write.Number(2, r, Double.valueOf(temp1), getHeaderNumber());
            sheet.addCell(labeNum3);
            r++;
        }
        String PIC_URL = (String) marksheet.get("img_face");
        // A face image path is used unless it is "" or "null". The image is anchored at column 2,
        // row 1, and spans 2 columns and 4 rows, beside the info rows 1 to 4.
        if (!PIC_URL.equals("")&&!PIC_URL.equals("null")) {
           File file_temp= new File(PIC_URL);
            WritableImage image = new WritableImage(2, 1, 2, 4, file_temp);
            sheet.addImage(image);
        }else {
            Resources res = context.getResources();
            Bitmap bmp = BitmapFactory.decodeResource(res,
                    R.drawable.userphoto);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // jxl images take PNG data, so the default drawable is re-encoded as PNG; Android
            // ignores the quality value for PNG.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            WritableImage image = new WritableImage(2, 1, 2, 4, baos.toByteArray());
            sheet.addImage(image);
        }
        // The remark row is merged across columns 0 to 3 at height 740, in red left-aligned text.
        if (marksheet.get("Remark") != null && !marksheet.get("Remark").equals("")){
            label = new Label(0, r, "  评语：" + marksheet.get("Remark").toString(), getHeaderComment());
            sheet.mergeCells(0, r, 3,r);
            sheet.setRowView(r, 740);
            sheet.addCell(label);
        }
        byte[] img = (byte[]) marksheet.get("img");
        // The "img" bytes go one row below the remark row whether or not a remark was written.
        r++;
        if (img != null) {
            Bitmap photo = BitmapFactory.decodeByteArray(img, 0, img.length, null);
            // The decoded bitmap is saved as osce_img.png in the public Documents directory,
            // replacing any earlier one, because this WritableImage constructor reads from a file.
            File filename = Tools.saveBitmapFile(photo, Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath()+"/osce_img.png");

            // Anchored at column 1, 1 column wide and 8 rows tall.
            WritableImage image = new WritableImage(1, r, 1, 8, filename);
            sheet.addImage(image);
        }

        //标题
        sheet.mergeCells(0, 0, 3, 0);
        // The title row is merged across columns 0 to 3 and shows the URL-decoded MS_Name.
        label = new Label(0, 0, URLDecoder.decode(markData.MS_Name, "UTF-8"), getHeaderTitle());
        sheet.addCell(label);

        label = new Label(0,  1,title[6], getHeaderInfo());

        sheet.addCell(label);
        label = new Label(1,  1,(String)marksheet.get("name"), getHeader());
        sheet.addCell(label);

        // Throws ClassCastException if the application object is not a GlobalSetting; it supplies
        // the nickname for row 3.
        GlobalSetting myApp = (GlobalSetting) context.getApplicationContext();
        label = new Label(0,  2,title[2], getHeaderInfo());

        sheet.addCell(label);
        label = new Label(1,  2, (String)marksheet.get("number"), getHeader());
        sheet.addCell(label);


        label = new Label(0,  3, title[9], getHeaderInfo());
        sheet.addCell(label);
        label = new Label(1,  3, myApp.getNikeName(), getHeader());
        sheet.addCell(label);

        label = new Label(0,  4, title[10], getHeaderInfo());
        sheet.addCell(label);
        label = new Label(1,  4,  (String) marksheet.get("osce_time"), getHeader());
        sheet.addCell(label);

        label = new Label(0,  5, title[11], getHeaderInfo1());
        sheet.addCell(label);

        label = new Label(1,  5, title[12], getHeaderInfo1());
        sheet.addCell(label);

        label = new Label(2,  5, title[13], getHeaderInfo1());
        sheet.addCell(label);
        label = new Label(3,  5, title[14], getHeaderInfo1());
        sheet.addCell(label);

        // jxl column widths are in characters and row heights in twentieths of a point, so 940 is
        // 47 points and 440 is 22 points.
        sheet.setColumnView(0, 20); // 设置列的宽度
        sheet.setRowView(0, 940);
        sheet.setRowView(1, 440);
        sheet.setRowView(2, 440);
        sheet.setRowView(3, 440);
        sheet.setRowView(4, 440);
        sheet.setRowView(5, 440);
        sheet.setColumnView(1, 45);
        sheet.setColumnView(2, 8);
        sheet.setColumnView(3, 8);
        // write() emits the whole workbook and close() finishes the underlying file stream; only
        // then is the path returned.
        wwb.write();
        wwb.close();
        temp= file.toString();
        return temp;
    }

    /**
     * Each call returns a new format. If a WriteException occurs, it is printed and the format is
     * returned with the settings applied so far. Used for the values in rows 1 to 4.
     */
    public static WritableCellFormat getHeader() {
        WritableFont font = new WritableFont(WritableFont.TIMES, 10,
                WritableFont.NO_BOLD);
        try {
            font.setColour(Colour.BLACK);
        } catch (WriteException e1) {
            e1.printStackTrace();
        }
        WritableCellFormat format = new WritableCellFormat(font);
        try {
            format.setAlignment(jxl.format.Alignment.CENTRE);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);// 文字垂直对齐
            format.setWrap(true);// 设置自动换行
            format.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);

        } catch (WriteException e) {
            e.printStackTrace();
        }
        return format;
    }

    /**
     * The "0.00" pattern shows every score with two decimals, for example 7 as 7.00. It uses jxl's
     * default font.
     */
    public static WritableCellFormat getHeaderNumber() {
        NumberFormat format1 = new NumberFormat("0.00");// 格式化显示数值类型数值
        WritableCellFormat format = new WritableCellFormat(format1);

        try {

            format.setAlignment(jxl.format.Alignment.CENTRE);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);// 文字垂直对齐
            format.setWrap(true);// 设置自动换行
            format.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
        } catch (WriteException e) {
            e.printStackTrace();
        }
        return format;
    }


    /**
     * Red, left-aligned and wrapped with no border, for the remark row.
     */
    public static WritableCellFormat getHeaderComment() {
        WritableFont font = new WritableFont(WritableFont.TIMES, 10,
                WritableFont.NO_BOLD);
        try {
            font.setColour(Colour.RED);
        } catch (WriteException e1) {
            e1.printStackTrace();
        }
        WritableCellFormat format = new WritableCellFormat(font);
        try {
            format.setAlignment(jxl.format.Alignment.LEFT);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);// 文字垂直对齐
            format.setWrap(true);// 设置自动换行
        } catch (WriteException e) {
            e.printStackTrace();
        }
        return format;
    }

    /**
     * Grey-backed, bordered labels for column 0 of rows 1 to 4.
     */
    public static WritableCellFormat getHeaderInfo() {
        WritableFont font = new WritableFont(WritableFont.TIMES, 10,
                WritableFont.NO_BOLD);
        try {
            font.setColour(Colour.BLACK);
        } catch (WriteException e1) {
            e1.printStackTrace();
        }
        WritableCellFormat format = new WritableCellFormat(font);
        try {
            format.setAlignment(jxl.format.Alignment.CENTRE);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);// 文字垂直对齐
            format.setWrap(true);// 设置自动换行
            format.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
            format.setBackground(Colour.GRAY_25);
         } catch(WriteException e){
            e.printStackTrace();
        }
        return format;
    }

    /**
     * Same look as getHeaderInfo; used for the row 5 column headings and the total label.
     */
    public static WritableCellFormat getHeaderInfo1() {
        WritableFont font = new WritableFont(WritableFont.TIMES, 10,
                WritableFont.NO_BOLD);
        try {
            font.setColour(Colour.BLACK);
        } catch (WriteException e1) {
            e1.printStackTrace();
        }
        WritableCellFormat format = new WritableCellFormat(font);
        try {
            format.setAlignment(jxl.format.Alignment.CENTRE);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);// 文字垂直对齐
            format.setWrap(true);// 设置自动换行
            format.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
            format.setBackground(Colour.GRAY_25);
        } catch (WriteException e) {
            e.printStackTrace();
        }
        return format;
    }

    /**
     * 12-point centred text without a border, for the merged title row.
     */
    public static WritableCellFormat getHeaderTitle() {
        WritableFont font = new WritableFont(WritableFont.TIMES, 12,
                WritableFont.NO_BOLD);
        try {
            font.setColour(Colour.BLACK);
        } catch (WriteException e1) {
            e1.printStackTrace();
        }
        WritableCellFormat format = new WritableCellFormat(font);

        try {
            format.setAlignment(jxl.format.Alignment.CENTRE);
            format.setVerticalAlignment(VerticalAlignment.CENTRE);// 文字垂直对齐
            format.setWrap(true);// 设置自动换行
        } catch (WriteException e) {
            e.printStackTrace();
        }

        return format;
    }

    /**
     * 获取sd卡的剩余空间大小
     */
    private static long getAvailableStorage() {
        // Free bytes are available blocks times block size, so 250,000 blocks of 4096 bytes give
        // 1,024,000,000.
        StatFs sf = new StatFs(root);
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        return availCount * blockSize;
    }

    /**
     * 过滤特殊字符
     */
    public static String filter(String str) {
        // The class matches : ? | < > / * " and backslash. Each one becomes "-" and the result is
        // trimmed, so " a:b? " gives "a-b-".
        String regEx = "[:?|<>/*//\\\"\\\\]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("-").trim();
    }


}
