/*
 * The sheet arrives as a serialized copy and is scored in place: each leaf's Item_Score holds its
 * mark as text, with "-1" for not yet scored. The slider, rating and yes/no controls write into
 * that copy through scoreListener. Every change runs getSum, which recomputes the total and, under
 * model "0", writes full marks into any leaf still at "-1". Submitting checks the name and the
 * open leaves; then a signature pad fills signBytes and afterwards messages the handler, whose
 * save writes the row and closes the screen. That order matters, since save reads signBytes.
 */
package com.selroto.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handscore.model.MarkSheetNew;
import com.selroto.db.DBHelper;
import com.selroto.handosce.CommentActivity;
import com.selroto.handosce.R;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.tools.DialogListener;
import com.selroto.webview.tools.WritePadDialog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Free-practice scoring of one mark sheet, handed over as a MarkData under "infos" (optional
 * "name", "num" and a "bundle" with examElapseTime). The items are scored, the student entered,
 * a comment and a signature added, and one studentinfo row is saved with upload "0", which
 * UploadService sends later.
 */
public class ScoreActivity extends Activity {

    /**
     * Edited in place by the controls; save serializes it, as it stands, into the row.
     */
    MarkSheetNew.MarkData markData;
    private TextView tvActual, tvComment, tvLeftTime;
    private EditText editName, editNum;
    /**
     * Empty until CommentActivity returns text, and it stays empty if no comment is added.
     */
    private String comment = "";
    private String modelValueStr, progressStep, startTime;
    /**
     * bScore set turns the veto off. bZero is reset and set again by every getSum call, so it
     * reflects only the last total.
     */
    private boolean bScore, bZero;
    /**
     * PNG bytes of the signature; null until the pad's listener runs.
     */
    private byte[] signBytes;
    private CountDownTimer countDown;
    private final DecimalFormat df = new DecimalFormat("0.0");
    private final SimpleDateFormat dfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_free);
        SupportDisplay.resetAllChildViewParam((ViewGroup) findViewById(R.id.score_free_main), true);
        Intent intent = getIntent();
        markData = (MarkSheetNew.MarkData) intent.getSerializableExtra("infos");
        // Taken when the screen opens and saved as osce_time_start.
        startTime = dfTime.format(new Date());

        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        // Slider step in points, read as a float by steps.
        progressStep = userInfo.getString("progressStep", "0.5");
        // "0" fills unscored items with full marks, "1" requires every item to be scored.
        modelValueStr = userInfo.getString("modelValue", "0");
        // Sheets whose MarkSheetNumber2 is "0" keep their total even when a veto item is set.
        bScore = "0".equals(markData.MarkSheetNumber2);

        // An item without sub-items is scored as its own single sub-item.
        for (MarkSheetNew.Items item : markData.item_list) {
            // Every loop here walks children_item_list, so a leaf item gets a list holding itself.
            // The "-1" values mark the new leaf as unset for each control.
            if (item.children_item_list == null) {
                MarkSheetNew.children_item ci = new MarkSheetNew.children_item();
                ci.MSI_ID = item.MSI_ID;
                ci.MSI_Item = item.MSI_Item;
                ci.MSI_Score = item.MSI_Score;
                ci.Item_Score = "-1";
                ci.Score_Type = "0";
                ci.rating = "-1";
                ci.yesorno = "-1";
                item.children_item_list = new ArrayList<MarkSheetNew.children_item>();
                item.children_item_list.add(ci);
            }
        }

        editName = (EditText) findViewById(R.id.edit_name);
        editNum = (EditText) findViewById(R.id.edit_num);
        editName.setText(intent.getStringExtra("name"));
        editNum.setText(intent.getStringExtra("num"));
        ((TextView) findViewById(R.id.PingFenBiaoName)).setText(decode(markData.MS_Name));
        ((TextView) findViewById(R.id.total_score)).setText(markData.MS_Sum);
        tvActual = (TextView) findViewById(R.id.tvActual);
        tvLeftTime = (TextView) findViewById(R.id.TextViewLeftTime);

        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.LVList);
        expandableListView.setGroupIndicator(null);
        // Returning true consumes the tap, so the groups stay expanded.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        ScoreAdapter adapter = new ScoreAdapter();
        expandableListView.setAdapter(adapter);
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
        // This first getSum already writes full marks into open leaves under model "0", before any
        // row is drawn.
        tvActual.setText(df.format(getSum()));

        findViewById(R.id.TVBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvComment = (TextView) findViewById(R.id.tv_comment);
        tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScoreActivity.this, CommentActivity.class);
                if (!comment.equals("")) {
                    intent.putExtra("text", comment);
                }
                // Request code 1 is the one matched in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.TVsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The pad sends message 10 after it has handed over the signature.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 10) {
                    save();
                }
            }
        };

        // The scan paths set "Countdown" to "1" and hand the exam time in the bundle.
        Bundle bundle = intent.getBundleExtra("bundle");
        // Without both the bundle and the flag, the countdown text stays as the layout sets it.
        if (bundle != null && "1".equals(userInfo.getString("Countdown", null))) {
            countDown = new CountDownTimer(bundle.getLong("examElapseTime"), 1000) {
                @Override
                public void onTick(long ms) {
                    // 754 000 ms gives 754000 / 60000 = 12 and 754000 / 1000 % 60 = 34, shown as
                    // "12:34".
                    tvLeftTime.setText(String.format("%02d:%02d", ms / 60000, ms / 1000 % 60));
                }

                @Override
                public void onFinish() {
                    tvLeftTime.setText("考试时间已到");
                    tvLeftTime.setTextColor(getResources().getColor(R.color.red));
                }
            }.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDown != null) {
            // Stops the ticks so they no longer reach the views of a destroyed screen.
            countDown.cancel();
        }
    }

    /**
     * Checks the student name and the unscored items, then opens the signature pad.
     */
    private void submit() {
        String name = editName.getText().toString().trim();
        if (name.equals("")) {
            Tools.showToast(this, "请输入考生姓名");
            return;
        }
        // Open leaves are counted only under model "1". Under model "0" getSum has already filled
        // them, so the count stays 0.
        int unscored = 0;
        for (MarkSheetNew.Items item : markData.item_list) {
            for (MarkSheetNew.children_item ci : item.children_item_list) {
                if (ci.Item_Score.equals("-1") && modelValueStr.equals("1")) {
                    unscored++;
                }
            }
        }
        // getSum also refreshes bZero, which the check below reads, so it has to run first.
        float sum = getSum();
        // A vetoing yes/no item ends the scoring even with items left open.
        if (unscored > 0 && (bScore || !bZero)) {
            // With two open leaves and no veto, the dialog reports 2 and the submit stops. With a
            // veto set and bScore false, the same sheet goes on to the pad.
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示")
                    .setMessage(String.format("还有%d项未打分，请完成打分再提交", unscored))
                    .setPositiveButton("确定", null).show();
            return;
        }
        // The pad gets the name, the number and the total formatted to one decimal.
        new WritePadDialog(this, new DialogListener() {
            @Override
            public void refreshActivity(Object object) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ((Bitmap) object).compress(Bitmap.CompressFormat.PNG, 100, baos);
                // The quality value is ignored for PNG, which is lossless.
                signBytes = baos.toByteArray();
            }
        }, handler, name, editNum.getText().toString().trim(), df.format(sum)).show();
    }

    /**
     * Stores the scored sheet as one studentinfo row for the scored tab and UploadService.
     */
    private void save() {
        GlobalSetting myApp = (GlobalSetting) getApplication();
        ContentValues values = new ContentValues();
        values.put("name", editName.getText().toString().trim());
        values.put("number", editNum.getText().toString().trim());
        // The total is recomputed at save time, and the image column takes signBytes as the pad
        // left it.
        values.put("score", getSum());
        values.put("markdata", Tools.saveObject(markData));
        values.put("image", signBytes);
        // The cloud account's U_ID goes into osce_user_name.
        values.put("osce_user_name", myApp.getU_ID());
        values.put("osce_original_grade", markData.MS_Sum);
        values.put("osce_time", dfTime.format(new Date()));
        values.put("osce_time_start", startTime);
        // upload "0" marks the row as not yet sent.
        values.put("upload", "0");
        values.put("pw_id", myApp.getPW_ID());
        // A random UUID per save, so saving the same student twice gives two distinct rows.
        values.put("uid", UUID.randomUUID().toString());
        values.put("remark", comment);
        values.put("marksheet_name", decode(markData.MS_Name));
        // Sheets without a kind leave msk_kind unset.
        if (markData.MSK_Kind != null) {
            values.put("msk_kind", decode(markData.MSK_Kind));
        }
        values.put("group_id", myApp.getGroupId());
        SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
        db.insert("studentinfo", null, values);
        db.close();

        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        // Counts up from a default of 1, so the first save stores 2.
        userInfo.edit().putInt("student_count", userInfo.getInt("student_count", 1) + 1).commit();
        // Shows the scored tab and reloads it.
        Intent intent = new Intent("score");
        intent.putExtra("path", "two");
        intent.putExtra("completed", "completed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Tools.showToast(this, "成绩已保存");
        // Closes the sheet once the row is stored and the broadcast is sent.
        finish();
    }

    /**
     * The actual total. Under model "0" an unscored item takes its full marks; a yes/no item
     * holding the score of its first detail zeroes the total unless bScore is set.
     */
    private float getSum() {
        float total = 0f;
        // Reset on each call, so a veto cleared since the last call no longer zeroes the total.
        bZero = false;
        for (MarkSheetNew.Items item : markData.item_list) {
            for (MarkSheetNew.children_item ci : item.children_item_list) {
                if (ci.Item_Score.equals("-1") && modelValueStr.equals("0")) {
                    // As a side effect, calling getSum under model "0" marks every open leaf as
                    // full.
                    ci.Item_Score = ci.MSI_Score;
                }
                if (!ci.Item_Score.equals("-1")) {
                    // A yes/no leaf counts as a veto when its score equals its first detail's
                    // score, so it needs at least one detail. In the built-in practice sheet, hand
                    // hygiene at "0" matches its first detail.
                    if (ci.Score_Type.equals("2") && ci.Item_Score.equals(ci.item_detail_list.get(0).MSIRD_Score)) {
                        bZero = true;
                    }
                    total += Float.parseFloat(ci.Item_Score);
                }
            }
        }
        // Leaves of 6, 4 and 0 with the veto set give 0 when bScore is false and 10 when it is
        // true. A negative sum is clamped to 0.
        return (!bScore && bZero) ? 0f : Math.max(total, 0f);
    }

    private static String decode(String text) {
        try {
            // Falls back to the encoded text if UTF-8 were unsupported.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Slider steps for a score, rounded up: 7.5 with step 2 gives 4. */
    private int steps(String score) {
        float value = Float.parseFloat(score);
        float step = Float.parseFloat(progressStep);
        // With step 0.5, a score of 10 gives 20 steps and 7.3 gives 15.
        return (int) (value % step == 0 ? value / step : value / step + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 carries a comment; an empty one puts the label back to its prompt.
        if (requestCode == 1 && resultCode == 1) {
            comment = data.getStringExtra("comment");
            tvComment.setText(comment.equals("") ? "添加评语" : "评语：" + comment);
        }
    }

    private final SegmentSeekBarView.onSegmentSeekBarViewClickListener scoreListener =
            new SegmentSeekBarView.onSegmentSeekBarViewClickListener() {
                @Override
                public void onSegmentSeekBarViewClick(int groupId, int childId, View v, HashMap<String, Object> map) {
                    // groupId and childId are the positions that getChildView gave the control, so
                    // they index markData directly.
                    MarkSheetNew.children_item ci = markData.item_list.get(groupId).children_item_list.get(childId);
                    if (map.containsKey("rating")) {
                        ci.rating = (String) map.get("rating");
                    }
                    if (map.containsKey("detailContent")) {
                        ci.detail = (String) map.get("detailContent");
                    }
                    if (map.containsKey("yesorno")) {
                        ci.yesorno = (String) map.get("yesorno");
                    }
                    String total = (String) map.get("totalScore");
                    // An empty total reopens the leaf; under model "0" the getSum below fills it
                    // with full marks again.
                    ci.Item_Score = total.equals("") ? "-1" : total;
                    tvActual.setText(df.format(getSum()));
                }
            };

    /**
     * Reads markData directly, so the listener's edits show on the next bind.
     */
    class ScoreAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return markData.item_list.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return markData.item_list.get(groupPosition).children_item_list.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return markData.item_list.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return markData.item_list.get(groupPosition).children_item_list.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Positions serve as ids; the sheet's lists are not resized while it is shown.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Row views are reused, so every field is set on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(ScoreActivity.this).inflate(R.layout.activity_scoreparent, null);
            }
            TextView txt = (TextView) convertView.findViewById(R.id.itemtitle);
            txt.setTextColor(getResources().getColor(R.color.blue));
            txt.setText(decode(markData.item_list.get(groupPosition).MSI_Item));
            return convertView;
        }

        /**
         * Binds the score control by Score_Type: "0" a slider, "1" a rating with detail, "2" a
         * yes/no toggle with detail, each preset from the item's stored score.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ScoreActivity.this).inflate(R.layout.activity_scorelist, null);
            }
            MarkSheetNew.children_item ci = markData.item_list.get(groupPosition).children_item_list.get(childPosition);
            ((TextView) convertView.findViewById(R.id.itemNeiRong)).setText(decode(ci.MSI_Item));
            ((TextView) convertView.findViewById(R.id.itemFenZhi)).setText(ci.MSI_Score);
            SegmentSeekBarView seg = (SegmentSeekBarView) convertView.findViewById(R.id.SegSeekBar);
            seg.setGroupId(groupPosition);
            seg.setChildId(childPosition);
            // Tells the control whether the veto is off for this sheet.
            seg.setScore(bScore);
            seg.setOnSegmentViewClickListener(scoreListener);
            // Under model "0", a leaf that is still open is shown, and stored, as full marks.
            boolean fill = modelValueStr.equals("0");
            if (ci.Score_Type.equals("1")) {
                seg.setFlag(1);
                seg.setChildrenItem(ci);
                seg.init();
                // Full marks for a rating means one star per detail, for example four stars for a
                // four-detail item.
                if (ci.rating.equals("-1")) {
                    if (fill) {
                        seg.getRateBar().setRating(ci.item_detail_list.size());
                        ci.Item_Score = ci.MSI_Score;
                    }
                } else {
                    // An earlier rating is restored when the row is bound again after scrolling.
                    seg.getRateBar().setRating(Float.valueOf(ci.rating));
                    seg.getTextValue().setText(ci.Item_Score);
                }
                seg.getDetailValue().setText(ci.detail);
            } else if (ci.Score_Type.equals("2")) {
                seg.setFlag(2);
                seg.setChildrenItem(ci);
                seg.init();
                if (!ci.Item_Score.equals("-1")) {
                    seg.getTextValue().setText(ci.Item_Score);
                }
                if (ci.yesorno.equals("-1")) {
                    if (fill) {
                        ci.Item_Score = ci.MSI_Score;
                        seg.getYesOrNo().setChecked(true);
                    }
                } else {
                    // Any stored value other than "0" shows as checked.
                    seg.getYesOrNo().setChecked(!ci.yesorno.equals("0"));
                }
                seg.getDetailValue().setText(ci.detail);
            } else {
                seg.setFlag(0);
                seg.init();
                seg.setProgressStep(progressStep);
                seg.setMaxScore(ci.MSI_Score);
                seg.setMSI_RealScore(ci.Item_Score);
                SeekBar sb = seg.getSb();
                // The slider counts steps, not points: 6 points at step 0.5 give a maximum of 12.
                sb.setMax(steps(ci.MSI_Score));
                if (ci.Item_Score.equals("-1")) {
                    if (fill) {
                        ci.Item_Score = ci.MSI_Score;
                        sb.setProgress(sb.getMax());
                        seg.getTextValue().setText(ci.Item_Score);
                    } else {
                        // Under model "1" an open leaf starts at zero with an empty score.
                        sb.setProgress(0);
                        seg.getTextValue().setText("");
                    }
                } else {
                    sb.setProgress(steps(ci.Item_Score));
                    seg.getTextValue().setText(ci.Item_Score);
                }
            }
            // Binding may have written full marks into leaves, so the total is refreshed after
            // each row.
            tvActual.setText(df.format(getSum()));
            return convertView;
        }
    }
}
