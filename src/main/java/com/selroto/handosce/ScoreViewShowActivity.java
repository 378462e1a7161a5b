/*
 * Shows one student's finished mark sheet as a read-only form: a header with the sheet name, the
 * student's details and the full and achieved scores, and below it a two-level list with each item
 * as a group and its scored sub-items as rows. onCreate chooses the data source. A MarkData passed
 * in the intent turns on osce mode; otherwise the sheet comes from the application's current mark
 * sheet, with Infos left non-null. getSum and every adapter method repeat the same Infos/markData
 * branch, so all of them read the same sheet. Each bound row posts a message to handler1, which
 * runs ZoomTextView over the rows collected in textViewList. A signature callback writes a resized
 * JPEG to internal storage, and addScoreInfoToLocal stores the name, number, score, serialized
 * sheet and signature path in the studentinfo table.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.PublicPara;
import com.selroto.db.DBHelper;
import com.selroto.handosce.tools.Tools;
import com.selroto.handosce.tools.ZoomTextView;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.ProgressHUD;
import com.selroto.webview.tools.DialogListener;
import com.selroto.webview.tools.WritePadDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Fields are filled by init and onCreate and read by the nested adapter. Infos stays null in osce
 * mode, and that null test is how getSum and the adapter tell the two modes apart.
 */
public class ScoreViewShowActivity extends Activity{

	Handler handler = new Handler();
	/**
	 * In osce mode this comes from the intent's "infos" extra; otherwise it is
	 * Infos.mark_sheet_list at marksheet_position. The adapter reads it again on every call.
	 */
	MarkSheetNew.MarkData markData; //评分表数据对象
	/**
	 * Only assigned in the non-osce branch of onCreate.
	 */
	MarkSheetNew Infos ;
	/**
	 * Becomes true only when the intent carries a non-null "infos" MarkData.
	 */
	boolean osce = false; //判断是否为osce形式
	/**
	 * Created in onCreate before the adapter is attached, so getChildView always has a handler to
	 * post to.
	 */
	Handler handler1;	//设置Handler（在handler里面做UI的操作）
	private Bitmap mSignBitmap;
	private ImageView ivSign;
	String name;
	String num;
	private ProgressHUD mProgressHUD;
	TextView TextZongFen;
	TextView TextDeFen;
	//初始化当前页总分
	private float nSum;
	private MyExpandableListViewAdapter adapter;// 定义一个ExpandableListView对象
	private ExpandableListView expandableListView;
	private LoginInfoType loginItem;
	private LinearLayout img1;
	String score;
	/**
	 * Only newly inflated rows add their content TextView here, so recycled rows do not add
	 * duplicates; the list is handed to ZoomTextView on each zoom message.
	 */
	List<TextView> textViewList = new ArrayList<TextView>(); //设置List集合（辅助于放大和缩小字体的功能）
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init(), which looks up every view in this layout.
		setContentView(R.layout.activity_score_view);
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		//设置页面显示的内容
		init();
		// Runs on the main looper. A message with what 1 builds a ZoomTextView over the list with
		// scale 1.0 and the collected row views; any other code is ignored.
		handler1 = new Handler() {	//设置Handler
			public void handleMessage(android.os.Message msg) {
				
				switch (msg.what) {
				case 1:
					float zoomScale = 1.0f;
					new ZoomTextView(expandableListView, zoomScale, textViewList);

					break;

				default:
					break;
				}
			}
		};
		//获取跳转此activity传过来的信息
		Intent intent = getIntent();
		// Name, number and the achieved-score string are shown as passed; in the non-osce branch
		// the header is filled from the student list instead.
		name = intent.getStringExtra("name");
		num = intent.getStringExtra("number");
		score =intent.getStringExtra("score");
		byte[] img = intent.getByteArrayExtra("img");
		// The optional "img" byte array is decoded and set as the background of img1, which init
		// has already looked up.
		if (img != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length, null);
			Drawable drawable = new BitmapDrawable(bitmap);
			img1.setBackground(drawable);
		}
		
		/**
		 * 获取登录用户信息
		 */
		LoginInfoType info = myApp.gLoginItem;
		// A non-null sheet here selects osce mode for the rest of onCreate.
		markData = (MarkSheetNew.MarkData) getIntent().getSerializableExtra("infos");
		if (markData != null) {
			osce = true;
		}
		Bundle bundle = intent.getBundleExtra("bundle");
		if (bundle != null) {
			// This value stays 0 when no bundle is passed. It is shown in the non-osce header and
			// is the score that addScoreInfoToLocal stores.
			nSum = bundle.getFloat("ActualScore");
		}
		
		if (osce == true) {
			
			//设置分数保留一位小数
			try {
				// "0.0" keeps one decimal, so a sum of 20 shows as "20.0".
				DecimalFormat myformat = new DecimalFormat("0.0");
				PingFenBiaoName.setText(URLDecoder.decode(markData.MS_Name,"UTF-8"));
				name1.setText(name);
				labelName.setText(num);
				// With Infos null, getSum(0) adds up MSI_Score over all sub-items of the intent's
				// sheet.
				TextZongFen.setText(myformat.format(getSum(0)));
				TextDeFen.setText(score);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
		} else{

			// marksheet_position is still 0 from its field initializer, so the first sheet in the
			// list is shown.
			Infos = myApp.getMarkSheet();
	        markData = Infos.mark_sheet_list.get(marksheet_position);
	        // Any exception in this block is caught and ignored, including a failed decode, a
	        // missing map value or a null U_ID. Labels that were not reached yet stay unset.
	        try {
	        	//设置分数保留一位小数
				DecimalFormat myformat = new DecimalFormat("0.0");
				PingFenBiaoName.setText(URLDecoder.decode(markData.MS_Name, "UTF-8"));
				// With no login info, the station, room and count labels are left as laid out.
				if (info != null) {
					tvStationName.setText(URLDecoder.decode(info.ES_Name, "UTF-8"));
					RoomName.setText(URLDecoder.decode(info.Room_Name, "UTF-8"));
					ScoreItems.setText(URLDecoder.decode(info.mark_sheet_count, "UTF-8"));
				}
				HashMap<String, Object> map = null;
				// Scans the application's student list for the first entry whose U_ID equals
				// gStudentId. That entry fills the labels and ends the loop; if none matches,
				// neither score is shown.
				for (Iterator<HashMap<String, Object>> iterator = myApp.gStudnetArray.iterator(); iterator.hasNext();) {
					map = iterator.next();
					String sUid = (String) map.get("U_ID");
					Log.i("onCreate: ", "sUid"+sUid);
					Log.i("onCreate: ", "myapp"+myApp.gStudentId);
					if (sUid.equals(myApp.gStudentId)) {
						Log.i("onCreate: ", "suid"+sUid+"myApp"+myApp.gStudentId);
						TextView labelExamNo = (TextView) findViewById(R.id.TextXueHao);
						labelExamNo.setText(URLDecoder.decode((String)map.get("itemXuehao"), "UTF-8"));
						labelName.setText(URLDecoder.decode((String)map.get("itemKaohao"), "UTF-8"));
						TextView labelClassName = (TextView) findViewById(R.id.TextBanji);
						labelClassName.setText(URLDecoder.decode((String)map.get("itemBanJi"), "UTF-8"));
						TextZongFen.setText(myformat.format(getSum(0)));
						// String.format rounds half up in the default locale, so an ActualScore of
						// 17.25 shows as "17.3".
						TextDeFen.setText(String.format("%.1f",nSum));
						break;
					}
				}
			} catch (Exception e) {
			}
		}

		expandableListView = (ExpandableListView) findViewById(R.id.LVListView);// 得到ExpandableListView对象
		// 去掉分组指示器
		expandableListView.setGroupIndicator(null);
		// OnGroupClickListener监听器可以控制上层item点击时，是否展开下层列表
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// Returning true consumes every group click, so groups never collapse; together with
			// the expand loop below, all sub-items stay visible.
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
			
        });
        
        adapter = new MyExpandableListViewAdapter(this);
		expandableListView.setAdapter(adapter);// 设置Adapter
		// 设置默认显示的条目
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Expands each group once at start; the group count comes from the same branch logic
			// the adapter uses.
			expandableListView.expandGroup(i);
		}
		
		// Back only closes this screen.
		TVBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Submit is hidden here. Its listener moves on only when a signature path exists and
		// PublicPara.bflag is set; it then finishes this screen and opens the main activity,
		// otherwise it shows an alert.
		TVsubmit.setVisibility(View.GONE);
		TVsubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GlobalSetting myApp = ((GlobalSetting) getApplication());
				Boolean sss = PublicPara.bflag;
				Log.i("ContentValues", "signPath: "+signPath+"----PublicPara.bflag"+sss);
				if (signPath!=null && PublicPara.bflag){
					finish();
					Intent intent = new Intent(getApplicationContext(),HandOsceMainActivity.class);
					startActivity(intent);
				}else{
					AlertMessage("请先签名，然后提交成绩。");
				}	
				
			}
		});
		// Rewrites every sub-item whose Item_Score is "-1" to "0.0" in both modes, so getSum(1)
		// would count it as 0 rather than -1.
		if (Infos != null) {
			if (Infos.mark_sheet_list.size() > 0) {
				for (int i=0;i<markData.item_list.size();i++) {
					for (int j = 0; j < markData.item_list.get(i).children_item_list.size(); j++) {
						MarkSheetNew.children_item pchdtm = markData.item_list.get(i).children_item_list.get(j);
						if ("-1".equals(pchdtm.Item_Score)) {
							pchdtm.Item_Score = "0.0";
						}
					}
				}
			}
		}else if(markData != null){
		 	for (int i=0;i<markData.item_list.size();i++) {
				for (int j = 0; j < markData.item_list.get(i).children_item_list.size(); j++) {
					MarkSheetNew.children_item pchdtm = markData.item_list.get(i).children_item_list.get(j);
					if ("-1".equals(pchdtm.Item_Score)) {
						pchdtm.Item_Score = "0.0";
					}
				}
			}
		 }
	}
	/*
     * 解决按系统字体设置导致字体的问题
     * */
    public Resources getResources() {
        // A fresh default Configuration is applied on every call, which drops user settings such
        // as font scale. The adapter's color lookups also go through this method.
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }
	//设置页面显示的内容
	private void init() {
		// When the root layout exists, SupportDisplay rescales its children for the current
		// screen.
		ll_score_view_background = (LinearLayout) this.findViewById(R.id.ll_score_view_background);

		if(ll_score_view_background!=null){
			SupportDisplay.resetAllChildViewParam(ll_score_view_background, true);
		}

		img1 = (LinearLayout) findViewById(R.id.img1);

		
		ivSign = (ImageView) findViewById(R.id.iv_sign);
		tvSign = (TextView) findViewById(R.id.tv_sign);
		TVBack = (TextView) findViewById(R.id.TVBack);
		TVsubmit = (TextView) findViewById(R.id.TVsubmit);
		PingFenBiaoName = (TextView) findViewById(R.id.PingFenBiaoName);
		tvStationName = (TextView) findViewById(R.id.KaoZhan);
		RoomName = (TextView) findViewById(R.id.FangJian);
		ScoreItems = (TextView) findViewById(R.id.PingFenBiaoCount);
		
		name1 = (TextView) findViewById(R.id.name);
		labelName = (TextView) findViewById(R.id.TextKaoHao);
		TextZongFen = (TextView) findViewById(R.id.TextZongFen);
		TextDeFen = (TextView) findViewById(R.id.TextDeFen);
		// The signature hint starts hidden, and the signature callback hides it again.
		tvSign.setVisibility(View.GONE);
	}

	/**
	 * Walks every sub-item of every item, adding MSI_Score into a local sum and Item_Score into a
	 * total. With nCase 0 it returns the MSI_Score sum; any other value returns the Item_Score
	 * sum. For example, MSI_Score "10" and "5" with Item_Score "8" and "0.0" give 15 for getSum(0)
	 * and 8 for getSum(1). It returns 0 when Infos has no sheets, and a non-numeric score throws
	 * NumberFormatException.
	 */
	private float getSum(int nCase) {
		float nSum = 0; 
		float nTotalSum = 0;//总分
		 if (Infos != null) {
			 if (Infos.mark_sheet_list.size() > 0) {
				 for (int i = 0; i < markData.item_list.size(); i++) {
						for (int j = 0; j < markData.item_list.get(i).children_item_list.size(); j++) {
							MarkSheetNew.children_item pchdtm = markData.item_list.get(i).children_item_list.get(j);
							nSum += Float.parseFloat(pchdtm.MSI_Score);
							nTotalSum += Float.parseFloat(pchdtm.Item_Score);
						}
					}
			}
		}else if(markData != null){
			for (int i = 0; i < markData.item_list.size(); i++) {
				for (int j = 0; j < markData.item_list.get(i).children_item_list.size(); j++) {
					MarkSheetNew.children_item pchdtm = markData.item_list.get(i).children_item_list.get(j);
					nSum += Float.parseFloat(pchdtm.MSI_Score);
					nTotalSum += Float.parseFloat(pchdtm.Item_Score);
				}
			}
		}
		
		if (nCase != 0) {
			nSum = nTotalSum;
		}
		
        return nSum;
	}

	/**
	 * 将分数、签名信息添加到本地
	 */
	private void addScoreInfoToLocal() {
		// The work is posted to the main-thread handler, so the database insert runs on the UI
		// thread after the current callback returns.
		handler.post(new Runnable() {
			
			public void run() {
				
			Gson gson = new Gson();
			
			MarkSheetNew.MarkData MkData = markData;
			// Skips items with no sub-items and sub-items with a null item_detail_list. For each
			// remaining sub-item whose Score_Type fails the != "0" test, it copies MSIRD_ID from
			// the first detail row whose MSIRD_Score passes the == test against Item_Score.
			for (int i = 0; i < MkData.item_list.size(); i++) {
				if(MkData.item_list.get(i).children_item_list.size()>=1){
					for (int j = 0; j < MkData.item_list.get(i).children_item_list.size(); j++) {
						MarkSheetNew.children_item chdtm = MkData.item_list.get(i).children_item_list.get(j);
						if (chdtm.Score_Type != "0") {
							if (chdtm.item_detail_list == null) {
								continue;
							}
							for (int k = 0; k < chdtm.item_detail_list.size(); k++) {
								MarkSheetNew.detail_item pdtltm = chdtm.item_detail_list.get(k);
								if (pdtltm.MSIRD_Score == chdtm.Item_Score) {
									chdtm.MSIRD_ID = pdtltm.MSIRD_ID;
									break;
								}
							}
						} else {
							continue;
						}
					}
				}else{
					continue;
				}
				
			}
			gson.toJson(MkData);
			
			GlobalSetting myApp = ((GlobalSetting) getApplication());
			loginItem = myApp.gLoginItem;
			// Inserts one row per call into studentinfo, storing the nSum field rather than a
			// fresh getSum result, markData serialized by Tools.saveObject, and signPath, which is
			// null if nothing was signed.
			DBHelper dbHelper = new DBHelper(ScoreViewShowActivity.this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("number", num);
			values.put("score", nSum);
			values.put("markdata", Tools.saveObject(markData));
			values.put("image", signPath);
			db.insert("studentinfo", "", values);
			db.close();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.score_view, menu);
		return true;
	}

	private TextView TVBack;
	private TextView TVsubmit;
	private TextView PingFenBiaoName;
	private TextView tvStationName;
	private TextView RoomName;
	private TextView ScoreItems;
	private TextView name1;
	TextView labelName;
	private LinearLayout ll_score_view_background;

	/**
	 * Index into Infos.mark_sheet_list; only the non-osce branch uses it.
	 */
	int marksheet_position = 0;

    
	/**
	 * Holder cached in the tag of a group row, so recycled rows skip the view lookups and the
	 * SupportDisplay rescale.
	 */
	class GroupHolder {
		public TextView txt;
		 private LinearLayout ll_parent_background;
	}

	/**
	 * Holder cached in the tag of a sub-item row, keeping its content view, score view and
	 * background layout.
	 */
	class ItemHolder {
		TextView itemNeiRong;
		TextView itemFenZhi;
		LinearLayout ll_score_listview_background;
	}

	/**
	 * Set by the signature callback to the JPEG path that createFile returns; submit requires it
	 * to be non-null.
	 */
	private String signPath;

    /**
     * Each method follows the same rule. When Infos is set, the sheet is used only if
     * mark_sheet_list is non-empty, else the method returns 0 or null; when Infos is null,
     * markData is used if present.
     */
    class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

		private Context context;

		public MyExpandableListViewAdapter(Context context) {// 定义构造函数
															// 傳入context（上下文對象）
			this.context = context;
		}

		/**
		 * One group per entry of markData.item_list.
		 */
		public int getGroupCount() {// 獲取組的個數

			int num = 0;
			if(Infos != null){
				if (Infos.mark_sheet_list.size() > 0) {
					num = markData.item_list.size();
				}
			}else if (markData != null) {
				num = markData.item_list.size();
			}
			return num;
		}

		/**
		 * The row count is the group's children_item_list size, which must be non-null here.
		 */
		public int getChildrenCount(int groupPosition) { // 獲取指定組下的所有子項個數
															// ( 即內部 list 的個數 )
			int num = 0;
			if(Infos != null){
				if (Infos.mark_sheet_list.size() > 0) {
					num = markData.item_list.get(groupPosition).children_item_list.size();
				}
			}else if (markData != null) {
				num = markData.item_list.get(groupPosition).children_item_list.size();
			}

			return num;
		}

		public Object getGroup(int groupPosition) { // 獲取指定組的數據
			Object obj = null;
			if(Infos != null){
				if (Infos.mark_sheet_list.size() > 0) {
					obj = markData.item_list.get(groupPosition);
				}
			}else if (markData != null) {
				obj = markData.item_list.get(groupPosition);
			}

			return obj;
		}

		/**
		 * When a group has no children list, the group object itself is returned in place of a
		 * child.
		 */
		public Object getChild(int groupPosition, int childPosition) { // 獲取指定組中指定位置的子項數據
																		// ( 即內部
																		// list
																		// 中的每個數據)
			Object obj = null;
			if(Infos != null){
				if (Infos.mark_sheet_list.size() > 0) {
					if (markData.item_list.get(groupPosition).children_item_list == null) {
						obj = markData.item_list.get(groupPosition);
					}else{
						obj = markData.item_list.get(groupPosition).children_item_list.get(childPosition);

					}
				}
			}else if (markData != null) {
				if (markData.item_list.get(groupPosition).children_item_list == null) {
					obj = markData.item_list.get(groupPosition);
				}else{
					obj = markData.item_list.get(groupPosition).children_item_list.get(childPosition);

				}
			}

			return obj;
		}

		/**
		 * Ids are the positions themselves; child ids repeat across groups.
		 */
		public long getGroupId(int groupPosition) {// 獲取組的ID

			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) { // 獲取指定組中指定位置子項的ID

			
			return childPosition;
		}

		public boolean hasStableIds() {// 能否保存ID

			return true;
		}

		/**
		 * New group rows are inflated without a parent, rescaled and colored once; recycled rows
		 * reuse the holder from the tag, and only the title text is rebound.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {// 獲取組顯示的Views
			GroupHolder holder = null;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_scoreparent, null);
				holder = new GroupHolder();
				holder.ll_parent_background = (LinearLayout) convertView.findViewById(R.id.ll_parent_background);
				
				
			
			
			if(holder.ll_parent_background!=null){
				SupportDisplay.resetAllChildViewParam(holder.ll_parent_background, true);
			}
			
				holder.txt = (TextView) convertView.findViewById(R.id.itemtitle);
				// The color lookup goes through the overridden getResources, so it also resets the
				// configuration.
				holder.txt.setTextColor(getResources().getColor((R.color.blue)));
				
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			try {
				if(Infos != null){
					if (Infos.mark_sheet_list.size() > 0) {
						holder.txt.setText(URLDecoder.decode(markData.item_list.get(groupPosition).MSI_Item, "UTF-8"));
					}
				}else if (markData != null) {
					holder.txt.setText(URLDecoder.decode(markData.item_list.get(groupPosition).MSI_Item, "UTF-8"));
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		/**
		 * Binds the sub-item text and score to a row, inflating and setting up the row only when
		 * no recycled view is passed.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {// 获取子项显示的Views
			
			
			ItemHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_scorelistview, null);
				holder = new ItemHolder();
				holder.ll_score_listview_background = (LinearLayout) convertView.findViewById(R.id.ll_score_listview_background);
				
				if(holder.ll_score_listview_background!=null){
					SupportDisplay.resetAllChildViewParam(holder.ll_score_listview_background, true);
				}
				
				holder.itemNeiRong = (TextView) convertView.findViewById(R.id.itemNeiRong);
				textViewList.add(holder.itemNeiRong);
				holder.itemFenZhi = (TextView) convertView.findViewById(R.id.itemFenZhi);
				/*
				 * 进行缩放字体
				 */
				SharedPreferences setting = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
				// The "sampleFontSize" preference is stored as a string, so "18" gives 18sp. A
				// non-numeric value throws here, outside the try below, so the exception is not
				// caught in this method.
				if(setting.contains("sampleFontSize")){
					int sampleFontSize = Integer.parseInt(setting.getString("sampleFontSize", null));
					
					
					holder.itemNeiRong.setTextSize(TypedValue.COMPLEX_UNIT_SP, sampleFontSize);
				}
				
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			try {
				if(Infos != null){
					if (Infos.mark_sheet_list.size() > 0) {
						// Guards the group index; the child index is not checked.
						if (groupPosition < markData.item_list.size()) {
							MarkSheetNew.children_item pchdtm = markData.item_list.get(groupPosition).children_item_list.get(childPosition);
							holder.itemNeiRong.setText(URLDecoder.decode(pchdtm.MSI_Item, "UTF-8"));
							// A "-1" score is shown as "0" and is also written back into the
							// shared model.
							if (pchdtm.Item_Score.equals("-1")) {
								pchdtm.Item_Score = "0";
							}
							holder.itemFenZhi.setText(pchdtm.Item_Score);
						}
					}
				}else if (markData != null) {
					if (groupPosition < markData.item_list.size()) {
						MarkSheetNew.children_item pchdtm = markData.item_list.get(groupPosition).children_item_list.get(childPosition);
						holder.itemNeiRong.setText(URLDecoder.decode(pchdtm.MSI_Item, "UTF-8"));
						if (pchdtm.Item_Score.equals("-1")) {
							pchdtm.Item_Score = "0";
						}
						holder.itemFenZhi.setText(pchdtm.Item_Score);
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Every bind, including recycled rows, posts a zoom message, so ZoomTextView is
			// rebuilt once per bound row after the current layout pass.
			android.os.Message msg = new android.os.Message();
			msg.what = 1;
			handler1.sendMessage(msg);

			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {// 指定位置上的子元素是否可选中

			return true;
		}

	}
	
	//定义签名按钮的监听事件
	private View.OnClickListener signListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The pad dialog returns the drawn Bitmap through refreshActivity. The Bitmap is
			// resized to 568x300, saved by createFile, and then shown in ivSign.
			WritePadDialog writeTabletDialog = new WritePadDialog(
					ScoreViewShowActivity.this, new DialogListener() {
						@Override
						public void refreshActivity(Object object) {
							mSignBitmap = (Bitmap) object;
							mSignBitmap = resizeBitmap(mSignBitmap);
							signPath = createFile();
							BitmapFactory.Options opt = new BitmapFactory.Options();
							//设置缩放比例  
							opt.inSampleSize = 15;
							
							// The decode result is not kept; the displayed signature is
							// mSignBitmap itself.
							opt.inTempStorage = new byte[5 * 1024];
							BitmapFactory.decodeFile(signPath, opt);
							ivSign.setImageBitmap(mSignBitmap);
							tvSign.setVisibility(View.GONE);
						}
					});
			writeTabletDialog.show();

		}
	};

	/**
	 * Signature hint looked up and hidden in init.
	 */
	private TextView tvSign;

	/**
	 * Scales each axis on its own to 568x300, so the aspect ratio is not kept: 1136x600 scales by
	 * 0.5 on both axes, while 800x800 scales by 0.71 across and 0.375 down.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap) {
		//1. 获得图片的宽高
		int width = bitmap.getWidth();
		// A zero width or height makes the scale factor infinite.
		int height = bitmap.getHeight();
		//2. 设置想要的大小
		int newWidth = 568;
		int newHeight = 300;
		//3. 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		//4. 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// With filtering on, createBitmap applies this matrix and returns a new bitmap of the
		// target size.
		matrix.postScale(scaleWidth, scaleHeight);
		//5. 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return newbm;
	}

	/**
	 * Writes mSignBitmap as a JPEG into the app's private files directory, named by the current
	 * millisecond, so two saves in the same millisecond share one path.
	 */
	private String createFile() {
		String fname = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator;
		fname = fname + System.currentTimeMillis() + ".jpg";
		// 创建一个字节数组输出流
		ByteArrayOutputStream baos = null;
		try {
			// 压缩位图
			baos = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG setting. On an IOException the stack trace is
			// printed, and the path is still returned.
			mSignBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// 创建字节数组
			byte[] photoBytes = baos.toByteArray();
			if (photoBytes != null) {
				new FileOutputStream(new File(fname)).write(photoBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fname;
	}

	/**
	 * Shows a titled alert whose single button only dismisses it.
	 */
	private void AlertMessage(String strMsg) {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage(strMsg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						
					}
				}).show();
	}
	
}
