/*
 * Shows one exam group's students and, for the selected student, a score sheet fetched from the
 * server. onCreate takes the student list from the intent and keeps a filtered copy in upData. The
 * search box rebuilds upData and list clicks index into it, and onCreate requests the first
 * student's score unless a cached sheet is found. getScoreInfo posts the login identifiers with a
 * student id, parses the reply into Infos and fills the labels, then getScoreSignImage loads the
 * signature image. MyExpandableListViewAdapter reads Infos directly, so each change to Infos is
 * followed by notifyDataSetChanged, and numberToChinese with sectionTrans writes the group number
 * in Chinese numerals for the header.
 */
package com.selroto.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetScoreSee;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.handosce.R;
import com.selroto.handosce.adpter.ScoredDetailAdapter;
import com.selroto.utils.SupportDisplay;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ScoreForGroupSeeActivity extends Activity {

	/**
	 * Score sheet of the selected student; the expandable list adapter reads it on every call, and
	 * each successful server reply replaces it.
	 */
	MarkSheetScoreSee Infos;
	private ProgressHUD mProgressHUD;

	private Bitmap mSignBitmap;
	private String signPath;
	private ImageView ivSign;
	private TextView PingFenBiaoName;
	TextView TextDeFen;
	TextView TextZongFen;
	private TextView X;
	private TextView TVBack;
	TextView labelStudentNo;
	TextView labelExamNo;
	TextView labelClassName;
	TextView name,num,groupInfo;
	ListView LVListStundents;
	ScoredDetailAdapter adapterStundents;
	LinearLayout seeMain,fengzhiL;
	private EditText edit_search;
	private ExpandableListView expandableListView;
	private MyExpandableListViewAdapter adapter;

	/**
	 * Full student list from the intent; entries are read through the keys itemName, itemXuehao,
	 * U_ID and group.
	 */
	private ArrayList<HashMap<String, Object>> studentArray;
	/**
	 * Students currently listed; it starts as a copy of studentArray and each search refills it,
	 * so list click positions index into it.
	 */
	private ArrayList<HashMap<String, Object>> upData;

	/**
	 * 0 makes the search match names; any other value makes it match student numbers, and 1 also
	 * hides the name label.
	 */
	private int showName = 0 ;

	/**
	 * Digit glyphs indexed by digit value, then units for the positions inside a four-digit
	 * section and for each successive four-digit section.
	 */
	private static String[] nums = { "零", "一", "二", "三", "四", "五", "六", "七",
			"八", "九" };
	private static String[] pos_units = { "", "十", "百", "千" };
	private static String[] weight_units = { "", "万", "亿" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_score_view_see_group);

		Intent intent = getIntent();

		upData = new ArrayList<HashMap<String,Object>>();
		// Later lines read index 0 without a check, so the extra must hold at least one student.
		studentArray = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("stundents");
		upData.addAll(studentArray);
		seeMain= (LinearLayout) findViewById(R.id.seeMain);
		SupportDisplay.resetAllChildViewParam(seeMain,true);

		ivSign = (ImageView) findViewById(R.id.iv_sign);

		TVBack = (TextView) findViewById(R.id.TVBack);
		X = (TextView) findViewById(R.id.X);
		LVListStundents = (ListView) findViewById(R.id.LVListStundents);
		name = (TextView) findViewById(R.id.name);
		num = (TextView) findViewById(R.id.num);
		edit_search = (EditText) findViewById(R.id.edit_search);
		fengzhiL= (LinearLayout) findViewById(R.id.fengzhiL);
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The trimmed query is matched as a substring, so an empty query keeps every
                // student.
                upData.clear();
                //循环对比data中的数据，若满足筛选条件，则添加到upData中
                for(int i = 0; i < studentArray.size(); i ++){
                	if(showName == 0){
	                    if(studentArray.get(i).get("itemName").toString().contains(v.getText().toString().trim())){
	                        upData.add(studentArray.get(i));
	                    }
                	}else{
	                    if(studentArray.get(i).get("itemXuehao").toString().contains(v.getText().toString().trim())){
	                        upData.add(studentArray.get(i));
	                    }
                	}
                }

				// A new adapter is built so its positions match the filtered upData; the first
				// match is selected and its score requested, and with no match the detail views
				// are hidden.
				adapterStundents = new ScoredDetailAdapter(getApplicationContext(),upData);
				LVListStundents.setAdapter(adapterStundents);
				if(upData.size()!=0){
					adapterStundents.selectItem=0;
					adapterStundents.notifyDataSetChanged();
					fengzhiL.setVisibility(View.VISIBLE);
					ivSign.setVisibility(View.VISIBLE);
					name.setVisibility(View.VISIBLE);
					num.setVisibility(View.VISIBLE);
					// expandableListView is assigned later in onCreate, before any editor action
					// can reach this listener.
					expandableListView.setVisibility(View.VISIBLE);
					name.setText(upData.get(0).get("itemName").toString());
					num.setText("("+upData.get(0).get("itemXuehao").toString()+")");
					
					getScoreInfo(upData.get(0).get("U_ID").toString());
					
				}else{
					fengzhiL.setVisibility(View.GONE);
					expandableListView.setVisibility(View.GONE);
					name.setVisibility(View.GONE);
					num.setVisibility(View.GONE);
					ivSign.setVisibility(View.GONE);
				}
                return true;
            }
        });
        groupInfo = (TextView) findViewById(R.id.groupInfo);
        // Overwritten below by the spanned version of the same text.
        groupInfo.setText("第" + numberToChinese(Integer.parseInt(studentArray.get(0).get("group").toString())) + "组 共" + studentArray.size() +"人");
		String str1 = "第";
		String str2 = numberToChinese(Integer.parseInt(studentArray.get(0).get("group").toString()))+"组";
		String str3 = " 共";
		String str4 = studentArray.size() + "";
		String str5 = "人";
		SpannableStringBuilder style=new SpannableStringBuilder(str1+str2+str3+str4+str5);
		// Both spans color parts of the text red. Example: group 3 with 12 students gives 第三组
		// 共12人; the first span covers 0..3 (第三组), the second covers 5..7, the count 12.
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")),0,(str1+str2).length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")),(str1+str2+str3).length(),(str1+str2+str3+str4).length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		groupInfo.setText(style);
		SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
		// The preference is stored as a string and parsed. Without the key, showName stays 0 and
		// the name and number labels are not filled here.
		if(userInfo.contains("showName")){
			String tempValue=userInfo.getString("showName", null);
			showName = Integer.parseInt(tempValue);
			if(showName==1){

				name.setVisibility(View.GONE);
				num.setText(studentArray.get(0).get("itemXuehao").toString());
			}else{
				name.setText(studentArray.get(0).get("itemName").toString());
				num.setText("("+studentArray.get(0).get("itemXuehao").toString()+")");
			}
		}
		// Initially bound to studentArray; upData holds the same entries in the same order, so
		// click positions still reach the right student.
		adapterStundents = new ScoredDetailAdapter(getApplicationContext(),studentArray);
		LVListStundents.setAdapter(adapterStundents);
        LVListStundents.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Marks the tapped row in the adapter. The name text is written in both modes,
				// even when its view was hidden for mode 1.
				adapterStundents.selectItem=position;
				adapterStundents.notifyDataSetChanged();
				name.setText(upData.get(position).get("itemName").toString());
				if(showName ==1){
					num.setText(upData.get(position).get("itemXuehao").toString());
				}else{
					num.setText("("+upData.get(position).get("itemXuehao").toString()+")");
				}

				String sId=upData.get(position).get("U_ID").toString();

				getScoreInfo(sId);
			}
		});
		// 绑定数据并显示在界面上
		
		GlobalSetting myApp = (GlobalSetting) getApplication();
		LoginInfoType info = myApp.gLoginItem;
		// Any exception here is swallowed. The score labels are looked up after this block, so a
		// failing decode does not leave them unassigned.
		try {
			
			if (info != null) {
				TextView tvExamName = (TextView) findViewById(R.id.ExamName);
				tvExamName.setText(URLDecoder.decode(info.E_Name,"UTF-8"));
				
				TextView tvStationName = (TextView) findViewById(R.id.KaoZhan);
				tvStationName.setText(URLDecoder.decode(info.ES_Name,"UTF-8"));
				
				TextView RoomName = (TextView) findViewById(R.id.FangJian);
				RoomName.setText(URLDecoder.decode(info.Room_Name,"UTF-8"));
				
				TextView ScoreItems = (TextView) findViewById(R.id.PingFenBiaoCount);
				ScoreItems.setText(URLDecoder.decode(String.valueOf(myApp.getMarkSheet().mark_sheet_list.size()),"UTF-8"));
			}
					
		} catch (Exception e) {

		}
		// These labels are looked up before any score reply can write to them.
		labelStudentNo = (TextView) findViewById(R.id.TextXueHao);
		labelExamNo = (TextView) findViewById(R.id.TextKaoHao);
		labelClassName = (TextView) findViewById(R.id.TextBanji);
		TextZongFen = (TextView) findViewById(R.id.TextZongFen);
		TextDeFen = (TextView) findViewById(R.id.TextDeFen);
			
		
		final GlobalSetting globalSetting = (GlobalSetting) getApplication();
        boolean isFound = false;
		if (globalSetting.getScoresList() != null) {
			
			
			// Scans the cached scores for the current student; a hit reuses its marksheet and
			// skips the request below.
			Iterator<HashMap<String, Object>> it = globalSetting.getScoresList().iterator();
			while (it.hasNext()) {		
				HashMap<String, Object> scoreInfo = it.next();
				String sId = (String) scoreInfo.get("id");
				if (sId == globalSetting.gStudentId) {
					
					Infos =  (MarkSheetScoreSee) scoreInfo.get("marksheet");
					isFound = true;
					break;					
				}
			}
			
		}
		// The progress indicator is only created here, so later requests from clicks or searches
		// show none.
		if (isFound == false) {
			mProgressHUD = ProgressHUD.show(ScoreForGroupSeeActivity.this, "正在查询成绩", true,
	                true, null);
			getScoreInfo(studentArray.get(0).get("U_ID").toString());
		}
		
		// PingFenBiaoName and expandableListView, both used by the reply handler, are looked up
		// below the request started above.
		PingFenBiaoName = (TextView) findViewById(R.id.PingFenBiaoName);

		
		adapter = new MyExpandableListViewAdapter(this);
		expandableListView = (ExpandableListView) findViewById(R.id.LVListView);
		expandableListView.setGroupIndicator(null);//设置GroupIndicator为0，否则前面会有个小图标
		// 设置adapter
		expandableListView.setAdapter(adapter);
		// Returning true consumes group clicks, so the groups expanded after each reply cannot be
		// collapsed.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		TVBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScoreForGroupSeeActivity.this.finish();
			}
		});
	}


	/**
	 * Does nothing unless the osveip preference holds a server host. Otherwise it posts the
	 * current exam, station, room and user ids plus the student's U_ID, and the callback either
	 * reports the student absent or fills Infos and every score view.
	 */
	private void getScoreInfo(String stundentId) {
		// 获取数据
		SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);

		if (userInfo.contains("osveip")) {
			
			GlobalSetting myApp = (GlobalSetting) getApplication();
			LoginInfoType loginItem=myApp.gLoginItem;
			String BaseUrl = userInfo.getString("osveip", null);

			// The host from preferences is placed directly after the scheme, so it may include a
			// port.
			String url = "http://";
			url = url + BaseUrl
					+ "/AppDataInterface/HandScore.aspx/SearchStudentScore";

			   Ion.with(ScoreForGroupSeeActivity.this)
			    .load(url)
			    .setBodyParameter("E_ID", loginItem.E_ID)
			    .setBodyParameter("ES_ID", loginItem.ES_ID)
			    .setBodyParameter("Room_ID", loginItem.Room_ID)
			    .setBodyParameter("U_ID", loginItem.U_ID)
			    .setBodyParameter("Student_U_ID", stundentId)
			    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
	                @Override
	                public void onCompleted(Exception e, JsonObject result) {
	                	if (mProgressHUD != null) {
	                		mProgressHUD.dismiss();
	                	}
	                    // A transport error shows the error dialog. Confirming it closes the activity.
	                    if (null != e) {
	                        
	                        //请检查网络连接
	    					 AlertDialog.Builder builder = new AlertDialog.Builder(ScoreForGroupSeeActivity.this,AlertDialog.THEME_HOLO_LIGHT);
	    					 
	    					 builder.setMessage("请检查网络连接");
	     					 builder.setTitle("错误");
	     					 
	     					 builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	                                 public void onClick(DialogInterface dialog, int which) {
	                                         ScoreForGroupSeeActivity.this.finish();
	                                 }
	                         });

	         
	     					 builder.create().show();
	                        return;
	                    }
	    					
	    				// A result of "0" marks an absent candidate: the score views are hidden
	    				// and a toast says so. Any other value is parsed as a full score sheet.
	    				if(result.get("result").getAsString().equals("0"))
	    				{
	    					expandableListView.setVisibility(View.GONE);
	    					ivSign.setVisibility(View.GONE);
							TextZongFen.setVisibility(View.GONE);
							TextDeFen.setVisibility(View.GONE);
							X.setVisibility(View.GONE);
	    					Toast.makeText(ScoreForGroupSeeActivity.this, "当前考生为缺考考生", Toast.LENGTH_SHORT).show();
	    				}
	    				else{
	    					expandableListView.setVisibility(View.VISIBLE);
	    					ivSign.setVisibility(View.VISIBLE);
							TextZongFen.setVisibility(View.VISIBLE);
							TextDeFen.setVisibility(View.VISIBLE);
							X.setVisibility(View.VISIBLE);
	    					try {
		    					Gson gson = new Gson(); 
		    					Type type = new TypeToken<MarkSheetScoreSee>() {}.getType(); 
		    					// A failure anywhere in this block is printed and skips the
		    					// remaining steps, leaving the later labels unchanged.
		    					Infos = gson.fromJson(result, type);

	    						PingFenBiaoName.setText(URLDecoder.decode(Infos.MS_Name,"UTF-8"));
	    						adapter.notifyDataSetChanged();
	    						
	    						// Groups are expanded after notifyDataSetChanged, so getGroupCount
	    						// counts the items of the new sheet.
	    						for (int i=0; i< adapter.getGroupCount(); i++)
	    						{
	    							expandableListView.expandGroup(i);
	    						}
	    						labelStudentNo.setText(URLDecoder.decode(Infos.U_Name,"UTF-8"));
	    						labelExamNo.setText(URLDecoder.decode(Infos.EStu_ExamNumber,"UTF-8"));
	    						labelClassName.setText(URLDecoder.decode(Infos.O_Name,"UTF-8"));
	    						// Total shown with exactly one decimal, for example an MS_Sum of
	    						// "85" becomes 85.0 and "92.46" becomes 92.5.
	    						DecimalFormat  df   = new DecimalFormat("0.0");
	    						String Total_score = df.format(new BigDecimal(Infos.MS_Sum)) ;
	    						TextZongFen.setText(Total_score);
	    						TextDeFen.setText(Infos.SI_Score);
	    						getScoreSignImage(Infos.SI_ID);
	    						
	    						adapter.notifyDataSetChanged();
	    					} catch (Exception eJson) {
	    						System.out.println(eJson);
	    					}
	    				}

	                	
	                }
	            });

		}
	}

	/**
	 * Appends SI_ID as a query value to the stored host's image endpoint and lets Ion load the
	 * response straight into ivSign; without the osveip preference no image is loaded.
	 */
	private void getScoreSignImage(String SI_ID) {
		// 获取数据
		SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);

		if (userInfo.contains("osveip")) {

			String BaseUrl = userInfo.getString("osveip", null);

			String url = "http://";
			url = url + BaseUrl
					+ "/AppDataInterface/HandScore.aspx/SearchScoreInfoImage?SI_ID=";
			String imgUrl = null;
			imgUrl = url + SI_ID;
			if (imgUrl == null || imgUrl.equals("")) {
				return;
			}
			else {
			    Ion.with(ivSign)
			            .load(imgUrl);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.score_view, menu);
		return true;
	}
	/**
	 * View references cached on a recycled group row through setTag and getTag.
	 */
	class GroupHolder {
		private LinearLayout ll_parent_background;
		public TextView txt;
	}
	class ItemHolder {
		TextView itemNeiRong;
		TextView itemFenZhi;
		LinearLayout ll_score_listview_background;
	}

	/**
	 * Groups are the scoring items of Infos.item_score_list and children their sub-items; an item
	 * without sub-items is shown as its own single child.
	 */
	class  MyExpandableListViewAdapter extends BaseExpandableListAdapter {

		private Context context;

		public MyExpandableListViewAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getGroupCount() {

			// Zero groups until a reply has set Infos, so the list stays empty before the first
			// score arrives.
			return (Infos == null || Infos.item_score_list == null) ? 0 : Infos.item_score_list.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// When an item has no sub-item list, a one-element list copying its name and scores is
			// stored on it, so later getChild and getChildView calls find a child at index 0.
			// Example: an item with a null list reports 1 child.
			if (Infos != null) {
				if (Infos.item_score_list.get(groupPosition).children_item_list != null)
				{
				return Infos.item_score_list.get(groupPosition).children_item_list.size();
				}
				else {
				    // 没有子项时，用评分项本身作为唯一的子项
				    Infos.item_score_list.get(groupPosition).children_item_list = new ArrayList<MarkSheetScoreSee.children_item>();
					MarkSheetScoreSee.item_score itemScore = Infos.item_score_list.get(groupPosition);
				    MarkSheetScoreSee.children_item child = new MarkSheetScoreSee.children_item();
				    child.MSI_Item  = itemScore.MSI_Item;
				    child.MSI_Score = itemScore.MSI_Score;
				    child.Item_Score = itemScore.Item_Score;
				    try {
				    	Infos.item_score_list.get(groupPosition).children_item_list.add(child);
						
				    } catch (Exception e) {
			            e.printStackTrace();
			        }
					return Infos.item_score_list.get(groupPosition).children_item_list.size();
				}
			}
			else {
				return 0;
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			return (Infos == null)? null : Infos.item_score_list.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Before getChildrenCount has filled a missing list, the item itself is returned as
			// the child.
			return (Infos == null)? null : ((Infos.item_score_list.get(groupPosition).children_item_list == null)? Infos.item_score_list.get(groupPosition) : Infos.item_score_list.get(groupPosition).children_item_list.get(childPosition));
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

			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {
			GroupHolder holder;
			// The background sizes are adjusted once, when a row is inflated; recycled rows reuse
			// the holder stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_scoreparent, null);
				GroupHolder groupHolder = new GroupHolder();
				groupHolder.ll_parent_background = (LinearLayout) convertView.findViewById(R.id.ll_parent_background);
				if(groupHolder.ll_parent_background!=null)
				{
					SupportDisplay.resetAllChildViewParam(groupHolder.ll_parent_background, true);

				}
				//创建viewHolder对象
				holder = new GroupHolder();
				holder.txt = (TextView) convertView.findViewById(R.id.itemtitle);
				holder.txt.setTextColor(getResources().getColor(R.color.blue));
				//将viewHolder对象绑定到convertView上
				convertView.setTag(holder);
			} else {
				//通过getTag()获取holder对象
				holder = (GroupHolder) convertView.getTag();
			}

			try {
				// Item names arrive URL-encoded and are decoded as UTF-8 before display.
				if (Infos != null && Infos.item_score_list.size() > 0) {
					//设置文本信息
					holder.txt.setText(URLDecoder.decode(Infos.item_score_list.get(groupPosition).MSI_Item, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e1) {

				e1.printStackTrace();

			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {

			ItemHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_scorelistview, null);
				holder = new ItemHolder();
				holder.ll_score_listview_background =(LinearLayout) convertView.findViewById(R.id.ll_score_listview_background);
				if(holder.ll_score_listview_background!=null)
				{
					SupportDisplay.resetAllChildViewParam(holder.ll_score_listview_background, true);
				}
				holder.itemNeiRong = (TextView) convertView.findViewById(R.id.itemNeiRong);
				holder.itemFenZhi = (TextView) convertView.findViewById(R.id.itemFenZhi);
				SharedPreferences userInfo = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
				// The sampleFontSize preference, in dp, is applied only when a row is first
				// inflated; recycled rows keep the size they had.
				if(userInfo.contains("sampleFontSize")) {
					int fontSize = Integer.parseInt(userInfo.getString("sampleFontSize", null));
					holder.itemNeiRong.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				}
				//将viewHolder对象绑定到convertView上
				convertView.setTag(holder);
			} else {
				//通过getTag()获取holder对象
				holder = (ItemHolder) convertView.getTag();
			}

			try {
				if (Infos != null && Infos.item_score_list.size() > 0) {
					// Reads the children list that getChildrenCount fills for items without
					// sub-items.
					if (groupPosition < Infos.item_score_list.size()) {
						MarkSheetScoreSee.children_item child = Infos.item_score_list.get(groupPosition).children_item_list.get(childPosition);
						holder.itemNeiRong.setText(URLDecoder.decode(child.MSI_Item, "UTF-8"));
						holder.itemFenZhi.setText(child.Item_Score);
					}
				}
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

	}

	/**
	 * Splits the number into four-digit sections from the lowest up, converts each with
	 * sectionTrans and appends its weight unit. Zero returns 零, and negative numbers skip the loop
	 * and produce no digits.
	 */
	public static String numberToChinese(int num) {
		String chinese = "";
		if (num == 0) {
			chinese = "零";
			return chinese;
		}

		int section = 0;
		int weigth = 0;
		boolean setZero = false;
		while (num > 0) {
			section = num % 10000;
			// A 零 goes before the lower text when the previous lower section was between 1 and
			// 999. Example: 10005 gives 五, then 零五, then 一万零五.
			if (setZero) {
				chinese = nums[0] + chinese;
			}
			String chinese_section = sectionTrans(section);

			if (section != 0) {
				chinese_section += weight_units[weigth];
			}
			chinese = chinese_section + chinese;
			String sum = "";
			Log.d("TAG", sum);
			// A section below 1000 lacks its thousands digit, so the next higher section needs a 零
			// before it.
			if (section < 1000 && section > 0) {
				setZero = true;
			} else
				setZero = false;
			num /= 10000;
			weigth++;
		}
		// Drops the leading 一 for 10 to 19. Example: 12 comes back from sectionTrans as 一十二 and
		// becomes 十二; 10 becomes 十.
		if ((chinese.length() == 2 || chinese.length() == 3)
				&& chinese.contains("一十")) {// 十到二十

			chinese = chinese.substring(1, chinese.length());
		}
		// Handles longer results that start with 一十. Example: 150000 builds 一十五万 and becomes 十五万.
		if (chinese.indexOf("一十") == 0) {
			chinese = chinese.replaceFirst("一十", "十");
		}

		return chinese;
	}

	/**
	 * Reads digits from the lowest position, inserting each non-zero digit with its position unit.
	 * A run of zeros adds one 零, and only after a non-zero digit has been placed, so trailing
	 * zeros add nothing. Example: 1005 gives 五, then 零五, then 一千零五.
	 */
	public static String sectionTrans(int section) {
		StringBuilder section_chinese = new StringBuilder();
		int pos = 0;
		boolean zero = true;
		while (section > 0) {
			int v = section % 10;
			if (v == 0) {
				// zero starts true, so zeros in the lowest positions are skipped, and repeated
				// zeros collapse into one.
				if (!zero) {
					zero = true;
					section_chinese.insert(0, nums[0]);
				}
			} else {
				zero = false;// 不为0
				section_chinese.insert(0, pos_units[pos]);
				section_chinese.insert(0, nums[v]);
			}
			pos++;
			section = (section / 10);
		}
		return section_chinese.toString();
	}
}
