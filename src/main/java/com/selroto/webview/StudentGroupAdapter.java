/*
 * Backs a list in which each row is one group of students, given as a list of maps, and also keeps
 * an optional flat list of the same kind of maps. getView shows, for each group, its number in
 * Chinese numerals, its size, the first member's time and the first status other than 缺考, and
 * highlights the group when the logged-in user is in it and has not finished. getSystemTime works
 * out how much exam and scoring time a student's slot has left and opens ScoreActivityForOsve,
 * sometimes after a confirmation dialog. updateStudentInfo reports a missed exam to the server and
 * marks the student 缺考 in the flat list. Several methods cast the context to MainActivity, so the
 * adapter only works inside that activity.
 */
package com.selroto.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.king.swipelibrary.SwipeLayout;

import com.google.gson.JsonObject;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetNew;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.handosce.R;
import com.selroto.utils.SupportDisplay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StudentGroupAdapter extends BaseAdapter {
    /**
     * Flat student list, read by the getItem fallback and updated by updateStudentInfo, while
     * listGroup alone drives getCount and getView.
     */
    private ArrayList<HashMap<String, Object>> list;
    private List<List<HashMap<String, Object>>> listGroup;
    private Context context;
    /**
     * Reassigned on every getView call to the holder of the row being bound, so it only refers to
     * the current row during that call.
     */
    private ViewHolder holder;
    /**
     * Milliseconds set by getSystemTime; the dialog callbacks read these fields when the button is
     * clicked, not when the dialog is built.
     */
    long examElapsedTime;
    long scoreElapsedTime;
    private String systemTime;
    static SwipeLayout swipe;
    static Timer timer;
    private String urlPath;
    private MarkSheetNew infos;
    /**
     * Makes getSystemTime create the timer on its first call only, per adapter instance.
     */
    boolean first = true;

    int stundentCounts;

    // 定义数字和单位
    private static String[] nums = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /**
     * Place units inside a four-digit section, indexed by digit position (ones, tens, hundreds,
     * thousands).
     */
    private static String[] pos_units = {"", "十", "百", "千"};
    /**
     * Section weights indexed by section number; an int has at most three four-digit sections
     * (2147483647 splits into 21, 4748, 7647), so three entries cover every positive int.
     */
    private static String[] weight_units = {"", "万", "亿"};

    // 构造方法
    public StudentGroupAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        this.list = list;
        this.context = context;
    }
    public StudentGroupAdapter(Context context, List<List<HashMap<String, Object>>> listGroup) {
        this.listGroup = listGroup;
        this.context = context;
    }

    /**
     * Puts a new Timer into the static field shared by all instances; nothing is scheduled on it
     * here.
     */
    public void sysTime(){
        timer = new Timer();
    }
    public void setList(ArrayList<HashMap<String, Object>> list){
        this.list = list;
    }
    /**
     * The argument must not be null, because its size is logged before it is stored.
     */
    public void setListGroup(List<List<HashMap<String, Object>>> list){
        Log.i("zzz",""+list.size());
        this.listGroup = list;
    }

    /**
     * The sheet passed to the scoring screen; when it is null, getSystemTime falls back to the
     * application's mark sheet.
     */
    public void setSheet(MarkSheetNew infos) {
        this.infos = infos;
        Log.i("setSheet1", String.valueOf(infos));
    }

    public void setUrl(String path){
        this.urlPath = path;
    }

    @Override
    public int getCount() {
        MainActivity activity = (MainActivity)context;
        GlobalSetting application = ((GlobalSetting) activity.getApplication());
        int listCount = listGroup == null ? 0 : listGroup.size();
        return listCount;
    }

    @Override
    public Object getItem(int position) {
        Object result=0;
        MainActivity activity = (MainActivity)context;
        GlobalSetting myApp=(GlobalSetting)activity.getApplication();
        if(listGroup != null && myApp.getLoginItem().IsGroup.equals("1")) {
            result = listGroup.get(position).get(0);
        } else if ( list != null ){
            result = list.get(position);
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates and looks up the child views once per row view, then stores the holder as the
        // tag so that recycled views reuse them.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.activity_mainlist_group, null);
            holder = new ViewHolder();
            holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
            holder.studentCounts = (TextView) convertView.findViewById(R.id.studentCounts);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.itemZhuangtai1 = (TextView) convertView.findViewById(R.id.itemZhuangtai1);
            holder.main = (LinearLayout) convertView.findViewById(R.id.main);
            // Rescaling runs only at inflation, so a recycled view is not scaled twice.
            SupportDisplay.resetAllChildViewParam(holder.main, true);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //根据不同的组设置背景颜色
        if (position % 2 == 0) {
            convertView.setBackgroundColor(Color.WHITE);
        } else {
            convertView.setBackgroundColor(Color.parseColor("#D7D7D7"));
        }

        // The group number comes from the first member's "group" value; for example "3" gives 第三组,
        // and a non-numeric value throws NumberFormatException.
        holder.groupName.setText("第" + numberToChinese(Integer.parseInt(listGroup.get(position).get(0).get("group").toString())) + "组");
        holder.studentCounts.setText("" + listGroup.get(position).size());
        holder.time.setText(listGroup.get(position).get(0).get("itemTime").toString());

        // Shows the first status that is not "缺考".
        for(int i=0; i<listGroup.get(position).size(); i++){
            if(!listGroup.get(position).get(i).get("itemZhuangtai").toString().equals("缺考")){
                holder.itemZhuangtai1.setText(listGroup.get(position).get(i).get("itemZhuangtai").toString());
                // Colors: green for 已考, red for 未上传, near-black for 未考.
                if(listGroup.get(position).get(i).get("itemZhuangtai").toString().equals("已考")){
                    holder.itemZhuangtai1.setTextColor(Color.parseColor("#55c439"));
                }else if(listGroup.get(position).get(i).get("itemZhuangtai").toString().equals("未上传")){
                    holder.itemZhuangtai1.setTextColor(Color.parseColor("#f5321e"));
                }else if(listGroup.get(position).get(i).get("itemZhuangtai").toString().equals("未考")){
                    holder.itemZhuangtai1.setTextColor(Color.parseColor("#010600"));
                }
                break;
            }
        }

        // 高亮当前登录用户所在且尚未考完的组
        SharedPreferences sp =context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Highlighting needs a stored U_ID; without one every row keeps its alternating color.
        if(sp.contains("U_ID")) {
            String uid = sp.getString("U_ID", null);
            for (int i = 0; i < listGroup.get(position).size(); i++) {
                HashMap<String, Object> map = listGroup.get(position).get(i);
                Object mUid = map.get("U_ID");
                Log.i("sid", uid);
                // A member matches when its U_ID string equals the stored one and its status is
                // not 已考.
                if (uid.equals(mUid.toString()) && !map.get("itemZhuangtai").toString().equals("已考")) {
                    // timePlan defaults to "1"; only the values "0" and "1" allow the highlight.
                    String szTimePlan = sp.getString("timePlan", "1");
                    if (szTimePlan != null) {
                        if (szTimePlan.equals("0") || szTimePlan.equals("1")) {
                            convertView.setBackgroundColor(context.getResources()
                                    .getColor(R.color.currentStudent));
                        }
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Copies MainActivity.systemTime into the systemTime field whenever it is non-null.
     */
    private class RemindTask extends TimerTask {

        @Override
        public void run() {
            if(MainActivity.systemTime!=null) {
                systemTime = MainActivity.systemTime;
                Log.i("systemTime",systemTime);
            }
        }
    }
    /**
     * Uses the map's itemTime and itemEndTime against the application's current time to split the
     * remaining time into exam and scoring parts, then opens the scoring screen with those values
     * and a StudentTimeState code.
     */
    public void getSystemTime(HashMap<String, Object> map) {
        //取本地记录
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String szTimePlan = pref.getString("timePlan", "1");

        if (first){
            sysTime();
            first = false;
        }

        try {
            GlobalSetting application=((GlobalSetting)context.getApplicationContext());
            Date dCurTime = new Date();
            Date dBeginTime = new Date();
            Date dEndTime = new Date();
            SimpleDateFormat dfAll = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dfHour = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            // The application's time has the form yyyy-MM-dd HH:mm:ss, so its first five
            // characters are the year and a dash; itemTime and itemEndTime must therefore be MM-dd
            // HH:mm for dfHour to parse them.
            String szBeginTime = application.getSystemTime().substring( 0, 5 )+map.get("itemTime");
            String szEndTime = application.getSystemTime().substring( 0, 5 )+map.get("itemEndTime");

            // Falls back to the application's sheet only when setSheet was not given one.
            if(infos == null){
                infos = application.getMarkSheet();
            }
            try{

                // Converts configured minutes to milliseconds, e.g. 15 becomes 900000; a
                // non-numeric value throws NumberFormatException, which the outer catch ends
                // silently.
                long lMinuteExam = Long.parseLong( application.getLoginItem().Exam_Time_Num );
                long lMSecondExam = lMinuteExam * 60 * 1000;
                long lMinuteScore = Long.parseLong( application.getLoginItem().Score_Time_Num );
                long lMSecondScore = lMinuteScore * 60 * 1000;

                dCurTime = dfAll.parse(application.getSystemTime());
                dBeginTime = dfHour.parse(szBeginTime);
                dEndTime = dfHour.parse(szEndTime);
                // lIntervalBegin is non-negative once the slot has started, and lIntervalEnd is
                // non-negative until the slot ends.
                long lIntervalBegin = dCurTime.getTime() - dBeginTime.getTime();
                long lIntervalEnd = dEndTime.getTime() - dCurTime.getTime();

                // Before the start, the scoring period is taken off the end of the window: with
                // the end 40 minutes away and 10 scoring minutes, exam gets 1800000 and score gets
                // 600000.
                if ( lIntervalBegin < 0 ) {
                    examElapsedTime = lIntervalEnd - lMSecondScore;
                    scoreElapsedTime = lMSecondScore;

                } else if ( lIntervalBegin >= 0 && lIntervalEnd >= 0 ) {
                    // Inside the window, exam time is whatever remains beyond the scoring period;
                    // with 5 minutes left and 10 scoring minutes, exam becomes 0 and score becomes
                    // 300000. After the end neither branch runs, so the fields keep earlier
                    // values, which start at 0.
                    if ( lIntervalEnd > lMSecondScore ){
                        examElapsedTime = lIntervalEnd - lMSecondScore;
                        scoreElapsedTime = lMSecondScore;
                    } else {
                        examElapsedTime = 0;
                        scoreElapsedTime = lIntervalEnd;
                    }
                }

                final Intent intent = new Intent(context, ScoreActivityForOsve.class);

                // Before the start, timePlan "1" opens the screen directly and "0" asks for
                // confirmation first; any other value opens nothing.
                if ( lIntervalBegin < 0 ){
                    if( szTimePlan != null && szTimePlan.equals("1")) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("examElapseTime", examElapsedTime);
                        bundle.putLong("scoreElapseTime", scoreElapsedTime);
                        // Before is sent as 1.
                        bundle.putInt("studentTimeState", StudentTimeState.Before.Get());
                        intent.putExtra("infos", infos);
                        intent.putExtra("bundle", bundle);
                        context.startActivity(intent);
                    } else if( szTimePlan != null && szTimePlan.equals("0")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
                        alert.setMessage("当前学生还没有开始考试，请确认是否继续评分？");
                        alert.setTitle("提示");

                        // On confirmation the bundle is built from the current field values, so a
                        // getSystemTime call made meanwhile changes what is sent.
                        alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putLong("examElapseTime", examElapsedTime);
                                bundle.putLong("scoreElapseTime", scoreElapsedTime);
                                bundle.putInt("studentTimeState", StudentTimeState.Before.Get());
                                intent.putExtra("infos", infos);
                                intent.putExtra("bundle", bundle);
                                context.startActivity(intent);
                            }
                        });
                        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.create().show();
                    }
                } else if( lIntervalBegin >= 0 && lIntervalEnd >= 0 ) {
                    Bundle bundle=new Bundle();
                    bundle.putLong("examElapseTime", examElapsedTime);
                    bundle.putLong("scoreElapseTime",scoreElapsedTime);
                    bundle.putInt("studentTimeState", StudentTimeState.In.Get());
                    intent.putExtra("infos",infos);

                    intent.putExtra("bundle",bundle);
                    context.startActivity(intent);

                } else if( lIntervalEnd < 0 ){
                    if( szTimePlan != null && szTimePlan.equals("1")) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("examElapseTime", examElapsedTime);
                        bundle.putLong("scoreElapseTime", scoreElapsedTime);
                        bundle.putInt("studentTimeState", StudentTimeState.Out.Get());
                        intent.putExtra("infos", infos);
                        intent.putExtra("bundle", bundle);
                        context.startActivity(intent);
                    } else if( szTimePlan != null && szTimePlan.equals("0")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
                        alert.setMessage("当前学生考试时间已过,请确认是否继续评分？");
                        alert.setTitle("提示");

                        alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putLong("examElapseTime", examElapsedTime);
                                bundle.putLong("scoreElapseTime", scoreElapsedTime);
                                bundle.putInt("studentTimeState", StudentTimeState.Out.Get());
                                intent.putExtra("infos", infos);
                                intent.putExtra("bundle", bundle);
                                context.startActivity(intent);
                            }
                        });
                        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.create().show();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            return;
        }

    }

    /**
     * Posts the login identifiers and the student's uid to AddScoreInfoWithMiss on the host stored
     * as "osveip", and does nothing when that preference is absent. A reply whose "result" is "1"
     * marks the first flat-list entry with that U_ID as 缺考 and refreshes the list.
     */
    private void updateStudentInfo(final String uid ) {
        //取本地记录
        SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        if (pref.contains("osveip")) {
            String BaseUrl = pref.getString("osveip", null);
            final MainActivity activity = (MainActivity) context;
            final GlobalSetting myApp = ((GlobalSetting) activity.getApplication());
            final LoginInfoType infoItem = myApp.getLoginItem();

            String serviceURL="http://";

            serviceURL+=BaseUrl+ "/AppDataInterface/HandScore.aspx/AddScoreInfoWithMiss";
            // Ion sends the request asynchronously; the list is changed only inside the completion
            // callback.
            Ion.with(context)
            .load(serviceURL)
                .setBodyParameter("E_ID", infoItem.E_ID)
                .setBodyParameter("ES_ID", infoItem.ES_ID)
                .setBodyParameter("Room_ID", infoItem.Room_ID)
                .setBodyParameter("U_ID", infoItem.U_ID)
                .setBodyParameter("Student_U_ID", uid)
                .setBodyParameter("EU_ID", infoItem.EU_ID)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        try {
                            // A transport error or a reply without "result" leaves the list
                            // unchanged, and any exception inside the callback is swallowed.
                            if(e == null) {
                                if (result.has("result") ) {
                                    if (result.get("result").getAsString().equalsIgnoreCase("1")) {
                                        for ( HashMap<String , Object> map : list ){
                                            String szTempUid = (String)map.get("U_ID");
                                            // The == check matches when both ids are null; equals
                                            // handles equal non-null strings.
                                            if( uid == szTempUid || (uid != null && uid.equals(szTempUid)) ){
                                                map.put( "itemZhuangtai", "缺考" );
                                                notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }catch (Exception exception){
                        }
                    }
                });
        }
    }

    //数字转换成中文
    public static String numberToChinese(int number){
        // Works through the number in four-digit sections from the low end, prepending each
        // section's text with its weight; 0 returns 零 and negative numbers return an empty string
        // because the loop never runs.
        String result = "";
        if(number == 0){
            return "零";
        }

        boolean needZero = false;
        int unitPos = 0;

        while(number > 0){//转换为中文
            int section = number % 10000;
            // A lower section of 1 to 999 needs a 零 between it and the next section: for 10005,
            // section 5 gives 五, then section 1 becomes 一万 in front of 零五, giving 一万零五.
            if(needZero){
                result = nums[0] + result;
            }
            String sectionToChinese = sectionTrans(section);
            // An all-zero section gets no weight unit: 100000000 has sections 0, 0 and 1 and gives
            // 一亿.
            if(section != 0){
                sectionToChinese = sectionToChinese + weight_units[unitPos];
            }
            result = sectionToChinese + result;
            String strIns = "";
            Log.d("TAG", strIns);
            if(section < 1000 && section > 0){
                needZero = true;
            }else{
                needZero = false;
            }
            number = number / 10000;
            unitPos++;
        }

        // Drops the leading 一 for 10 to 19, e.g. sectionTrans gives 一十五 and this returns 十五.
        if((result.length() == 2 || result.length() == 3) && result.contains("一十")){
            result = result.substring(1,result.length());
        }
        // The same shortening for larger numbers: 110000 builds 一十一万一千, which becomes 十一万一千.
        if(result.indexOf("一十") == 0){
            result = result.replaceFirst("一十","十");
        }
        return result;

    }
    /**
     * 将每段4个数字转换中文
     * @param section 不超过4位的数字
     * @return 这段数字的中文
     */
    public static String sectionTrans(int section){
        // Reads digits from ones upward and prepends digit plus unit, so 1005 gives 一千零五. zero
        // starts true, so trailing zeros add nothing and 1000 gives 一千. A run of inner zeros adds
        // a single 零, and 0 gives an empty string.
        StringBuilder section_chinese = new StringBuilder();
        int pos = 0; //当前数位: 个位、十位、百位、千位
        boolean zero = true; //是否需要在下一个数字前补零

        while(section > 0){
            int v = section % 10;
            if(v == 0){
                if(!zero){
                    zero = true; //需要补零
                    section_chinese.insert(0, nums[0]);
                }

            }else{
                zero = false;
                section_chinese.insert(0, pos_units[pos]);
                section_chinese.insert(0, nums[v]);
            }
            pos++;
            section = section / 10;
        }

        return section_chinese.toString();
    }

    /**
     * Holds the row's child views found at inflation, so recycled rows skip findViewById.
     */
    class ViewHolder {
        LinearLayout main;
        TextView groupName;

        TextView studentCounts;
        TextView time;
        TextView itemZhuangtai1;

        //考号 姓名 学号 分数
        TextView itemKaohao;
        TextView itemName;
        TextView itemXuehao;
        TextView itemFenshu;

    }
}
