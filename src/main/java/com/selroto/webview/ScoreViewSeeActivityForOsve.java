/*
 * Loads one exam student's score back from the exam server and shows it read-only. onCreate sets
 * up the screen and calls getScoreInfo, which posts the login ids and the student id through Ion.
 * On success the JSON is mapped by Gson onto MarkSheetScoreSee and passed to show, and then the
 * signature image is loaded by the returned SI_ID. show fills the header labels and a two-level
 * list whose groups all stay open. Names and item texts pass through decode as URL-encoded UTF-8;
 * score strings are shown as received.
 */
package com.selroto.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetScoreSee;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.handosce.R;
import com.selroto.utils.SupportDisplay;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored score of the exam student in GlobalSetting.gStudentId, as the exam server holds it
 * (SearchStudentScore): the sheet's items with their scores, the totals and the signature.
 */
public class ScoreViewSeeActivityForOsve extends Activity {

    private ExpandableListView expandableListView;
    /**
     * Created when the request starts and dismissed first thing in the callback, so the spinner
     * goes away on both the error and the success path.
     */
    private ProgressHUD mProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_view_see_osve);
        SupportDisplay.resetAllChildViewParam((ViewGroup) findViewById(R.id.see_osve_main), true);
        expandableListView = (ExpandableListView) findViewById(R.id.LVListView);
        // No arrow is drawn, since groups can never be collapsed.
        expandableListView.setGroupIndicator(null);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the tap, so a group header never toggles; with
                // expandGroup in show, every row stays visible.
                return true;
            }
        });
        findViewById(R.id.TVBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The query runs once per creation; nothing here reloads it later.
        getScoreInfo();
    }

    /**
     * Nothing is asked without a stored exam server address under "osveip".
     */
    private void getScoreInfo() {
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        if (!userInfo.contains("osveip")) {
            return;
        }
        // The stored value is taken as the host part of a plain http URL. The score query and the
        // signature image share this prefix, so it is final for use inside the callback.
        final String baseUrl = "http://" + userInfo.getString("osveip", null) + "/AppDataInterface/HandScore.aspx/";
        GlobalSetting myApp = (GlobalSetting) getApplication();
        LoginInfoType loginItem = myApp.gLoginItem;
        mProgressHUD = ProgressHUD.show(this, "正在查询成绩", true, true, null);
        // All five ids go as form body parameters of one POST; gStudentId picks the student and
        // the four login fields come from the scorer's login.
        Ion.with(this)
                .load(baseUrl + "SearchStudentScore")
                .setBodyParameter("E_ID", loginItem.E_ID)
                .setBodyParameter("ES_ID", loginItem.ES_ID)
                .setBodyParameter("Room_ID", loginItem.Room_ID)
                .setBodyParameter("U_ID", loginItem.U_ID)
                .setBodyParameter("Student_U_ID", myApp.gStudentId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        mProgressHUD.dismiss();
                        // The || short-circuits, so result is only read when there was no
                        // exception. A "result" of "0" is treated like a network failure: the
                        // dialog's button closes the screen and nothing is shown.
                        if (e != null || result.get("result").getAsString().equals("0")) {
                            new AlertDialog.Builder(ScoreViewSeeActivityForOsve.this, AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle("错误").setMessage("请检查网络连接")
                                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();
                            return;
                        }
                        // Gson matches the response members to MarkSheetScoreSee fields by name,
                        // so the whole object, "result" included, is mapped in one step.
                        MarkSheetScoreSee infos = new Gson().fromJson(result, MarkSheetScoreSee.class);
                        // Besides the list, show formats MS_Sum with DecimalFormat "0.0" through
                        // an exact BigDecimal, so "100" reads "100.0" and "7.25" reads "7.2" under
                        // the default half-even rounding.
                        show(infos);
                        // The signature is fetched as a second request after the list is filled; a
                        // failed image load is not reported.
                        Ion.with((ImageView) findViewById(R.id.iv_sign))
                                .load(baseUrl + "SearchScoreInfoImage?SI_ID=" + infos.SI_ID);
                    }
                });
    }

    /**
     * Fills the labels and lists each item with its sub-items; an item without sub-items is
     * shown as its own single row.
     */
    private void show(MarkSheetScoreSee infos) {
        ((TextView) findViewById(R.id.PingFenBiaoName)).setText(decode(infos.MS_Name));
        ((TextView) findViewById(R.id.TextXueHao)).setText(decode(infos.U_Name));
        ((TextView) findViewById(R.id.TextKaoHao)).setText(decode(infos.EStu_ExamNumber));
        ((TextView) findViewById(R.id.TextBanji)).setText(decode(infos.O_Name));
        ((TextView) findViewById(R.id.TextZongFen)).setText(new DecimalFormat("0.0").format(new BigDecimal(infos.MS_Sum)));
        ((TextView) findViewById(R.id.TextDeFen)).setText(infos.SI_Score);

        // groups and children are parallel: children index i holds the rows of group i, as
        // SimpleExpandableListAdapter requires.
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
        for (MarkSheetScoreSee.item_score item : infos.item_score_list) {
            // The header map carries a null "score"; the group layout binds only "item", so it is
            // never read.
            groups.add(row(item.MSI_Item, null));
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            if (item.children_item_list == null) {
                // An item with no sub-items gets one child row repeating its own text with its
                // score, for example group "A" with the single row "A".
                rows.add(row(item.MSI_Item, item.Item_Score));
            } else {
                for (MarkSheetScoreSee.children_item child : item.children_item_list) {
                    rows.add(row(child.MSI_Item, child.Item_Score));
                }
            }
            children.add(rows);
        }
        // Both maps use the keys "item" and "score", which bind to the title, content and score
        // views in this order.
        expandableListView.setAdapter(new SimpleExpandableListAdapter(this,
                groups, R.layout.activity_scoreparent, new String[]{"item"}, new int[]{R.id.itemtitle},
                children, R.layout.activity_scorelistview, new String[]{"item", "score"},
                new int[]{R.id.itemNeiRong, R.id.itemFenZhi}));
        // Expanding only works once the adapter is set, so this loop has to follow setAdapter.
        for (int i = 0; i < groups.size(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    /**
     * A new map per row; item is decoded here, while score is kept as received and may be null.
     */
    private static Map<String, String> row(String item, String score) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("item", decode(item));
        map.put("score", score);
        return map;
    }

    /**
     * URLDecoder also turns "+" into a space, so "a+b" shows as "a b". "UTF-8" is always
     * supported, so the catch that returns the raw text should not run.
     */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
