/*
 * Shows the scored items of one ScoredMarksheet, picked from the application's scored list by the
 * "position" intent extra, lets the user flip the list between ascending and descending score, and
 * shares results through a RewritePopwindow. The header button writes every item into one Excel
 * file and opens the popup in file mode. A row click arrives through clickListener, writes only
 * that row's sheet and opens the popup in link mode. itemsOnClick then acts on whatever
 * path_excel, postionClick and webOrExcel were last set to by either path. Popwindowstatus records
 * that the popup is showing, so the back key closes it before leaving the screen.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.ScoredMarksheet;
import com.handscore.model.Shareweixin;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.selroto.handosce.adpter.GatherScoreAdapter;
import com.selroto.handosce.tools.ExcelUtil;
import com.selroto.handosce.tools.ExcelUtilGatherScore;
import com.selroto.handosce.tools.Tools;
import com.selroto.handosce.wxapi.Util;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.ProgressHUD;
import com.selroto.webview.RegisterPhoneActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class GatherScoreActivity extends Activity implements GatherScoreAdapter.MyClickListener{

	private static final String TAG = "GatherScoreActivity";
	/**
	 * Index into GlobalSetting's scored list; it is 0 when the launching intent carries no
	 * "position" extra.
	 */
	private int position;
	private ListView stuList;
	private GatherScoreAdapter adapter;
	private TextView gather,personCounts;
	private LinearLayout back,sequenceL ;
	private ImageView sequence;
	private ScoredMarksheet data;
	private RewritePopwindow mPopwindow;
	 public IWXAPI api;
	private ProgressHUD mProgressHUD;
	/**
	 * Path of the most recently written Excel file, read later by the popup's share handlers.
	 */
	String path_excel;
	/**
	 * Row index taken from the clicked view's tag; the link-mode share reads it to pick the item.
	 */
	int postionClick;
	View view;
	final GatherScoreAdapter.MyClickListener listener = this;
	private final int STORAGECODE = 333;
	/**
	 * True means the next tap on the sort control sorts ascending, so the first tap shows the "up"
	 * icon.
	 */
	private Boolean sequences = true;
	/**
	 * True after a row click (share a web link for that row), false after the header button (send
	 * the Excel file).
	 */
	boolean webOrExcel = true;
	Context context = this;
	Activity activity = this;
	/**
	 * True while the share popup is showing; onKeyDown reads it to decide between closing the
	 * popup and finishing.
	 */
	boolean Popwindowstatus = false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gather_score_layout);
		position = getIntent().getIntExtra("position",0);
		Log.i("testZnke",position+"");
		init();
	}

	private void init() {

		SupportDisplay.resetAllChildViewParam((LinearLayout) findViewById(R.id.gather_main),true);
		GlobalSetting myApp = (GlobalSetting) getApplication();
		data = myApp.getScoredlist().get(position);
		api = myApp.api;
		personCounts =  (TextView) findViewById(R.id.personCounts);
		sequenceL = (LinearLayout) findViewById(R.id.sequenceL);
		sequence =  (ImageView) findViewById(R.id.sequence);
		gather =  (TextView) findViewById(R.id.gather);
		stuList = (ListView) findViewById(R.id.stuList);

		// Shows the item count followed by a unit suffix.
		personCounts.setText(data.item_list.size()+"人次");
		adapter  = new GatherScoreAdapter(this,data,listener);
		stuList.setAdapter(adapter);

		back =  (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GatherScoreActivity.this.finish();
			}
		});

		sequenceL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the flag and sorts item_list in place, so the adapter is
				// refreshed afterwards with the same data object.
				if (sequences) {
					sequence.setBackgroundResource(R.drawable.up);
					sequences = false;
					ListSortAsce(data.item_list);
				} else {
					sequence.setBackgroundResource(R.drawable.down);
					sequences = true;
					ListSortDesc(data.item_list);
				}
				adapter.updateData(data);

			}
		});
		gather.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
						//分享Excel
					GlobalSetting myApp = (GlobalSetting) getApplication();
					// A U_ID of "-1" blocks the export, and the registration dialog is shown
					// instead.
					if("-1".equals(myApp.getU_ID())){
						dialog("游客分享需要注册为正式用户");
					}else{
						// Millisecond timestamp that goes into the file name so repeated exports
						// get distinct names; the regex strips separator characters from it first.
						SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
						String NameTime = sdf.format(System.currentTimeMillis()).trim();
						path_excel = ExcelUtilGatherScore.writeExcel(context, data.item_list,"得分汇总"+NameTime.replaceAll("[[\\s-:punct:]]", ""));
						Log.i("path_excel",path_excel );
						webOrExcel = false;
						Popwindowstatus = true;
						// Built with two extra true flags, unlike the row-click popup.
						mPopwindow = new RewritePopwindow(activity, itemsOnClick,true,true);
						mPopwindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}catch (Exception e){
					e.printStackTrace();

				}
			}
		});
	}

	@Override
	public void clickListener(View v) {
		view =v ;
		GlobalSetting myApp = (GlobalSetting) getApplication();
		if("-1".equals(myApp.getU_ID())){
			dialog("游客分享需要注册为正式用户");
		}else if(Tools.isPermissionGranted(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,STORAGECODE,"获取您的存储权限是为了分享成绩单")) {
			// The adapter must tag each clickable view with its row index as an Integer, or this
			// cast throws.
			postionClick = (int) v.getTag();
			Log.i("path_excel","1111111111" );
			try {
			// Writes only this row's data, naming the file after the row's "name" value.
			path_excel = ExcelUtil.writeExcel(context, data.item_list.get(postionClick), data.item_list.get(postionClick).get("name").toString() +"的成绩单");
			Log.i("path_excel",path_excel );
			webOrExcel = true;
			Popwindowstatus = true;
				mPopwindow = new RewritePopwindow(activity, itemsOnClick);
				mPopwindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,0);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * The positive button opens the tablet or phone registration screen with reg=1 and request
	 * code 1; the negative button only dismisses the dialog.
	 */
	public void dialog(String message){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(message);
		builder.setTitle("提示");

		builder.setPositiveButton("注册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				if (Tools.isTabletDevice(context)) {
					intent = new Intent(context, RegistForPadActivity.class);
				} else {
					intent = new Intent(context, RegisterPhoneActivity.class);
				}

				intent.putExtra("reg", 1);
				startActivityForResult(intent, 1);
			}
		});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// The popup is closed and the window alpha restored before any branch runs, whichever
			// option was tapped.
			mPopwindow.dismiss();
			mPopwindow.backgroundAlpha(activity, 1f);
			 switch (v.getId()){
				 case R.id.share_cancle:
					 Popwindowstatus = false;
					 break;
				 case R.id.weixinghaoyou:
					 // Link mode builds a webpage message whose URL carries the ScoreInfo_ID of
					 // the row at postionClick.
					 if(webOrExcel){
						 if(!api.isWXAppInstalled()){
							 Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
						 }else {
							 GlobalSetting myApp = (GlobalSetting) getApplication();
							 HashMap<String, Object> map = data.item_list.get(postionClick);

							 WXWebpageObject webpage = new WXWebpageObject();
							 webpage.webpageUrl = "http://share.example/Mui/MarksheetList.html?SID=" + map.get("ScoreInfo_ID");

							 WXMediaMessage msg = new WXMediaMessage(webpage);
							 msg.title = map.get ( "name" ) + "的成绩单";

							 // The marksheet name is URL-decoded as UTF-8; if decoding throws,
							 // description is left unset and the message is still sent.
							 MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) map.get("marksheet");
							 try {
								 msg.description = myApp.getNikeName() +"依据【" +URLDecoder.decode(markData.MS_Name, "UTF-8") + "】标准对" + map.get("name") + "进行了评分，成绩为" + map.get("score") + "分。";
							 } catch (UnsupportedEncodingException e) {
								 e.printStackTrace();
							 }

							 // Scales the icon to a 150x150 thumbnail and recycles the full-size
							 // bitmap once the scaled copy exists.
							 Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.weixinicon);
							 Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
							 bmp.recycle();
							 msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

							 SendMessageToWX.Req req = new SendMessageToWX.Req();
							 // The current time in milliseconds serves as the request's
							 // transaction id.
							 req.transaction = String.valueOf(System.currentTimeMillis());
							 req.message = msg;
							 req.scene = SendMessageToWX.Req.WXSceneSession;
							 GatherScoreActivity.this.api.sendReq(req);
						 }
					 }else{
						 // File mode sends path_excel through an ACTION_SEND intent aimed directly
						 // at a fixed component, with a chooser around it.
						 new Thread(new Runnable() {
							 @Override
							 public void run() {
								 Intent share = new Intent(Intent.ACTION_SEND);
								 ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
								 share.setComponent(comp);
								 Log.i("path_excel1",path_excel );
								 File file = new File(path_excel);
								 share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

									 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										 Log.i(TAG,"N");
										 share.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(context,"com.selroto.handosce.fileprovider",file));
									 } else {
										 Log.i(TAG,"N-1");
										 share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
									 }

								 share.setType("*/*");//此处可发送多种文件
								 startActivity(Intent.createChooser(share, "发送"));
							 }
						 }).start();
					 }
					 break;
				 // Before building the ranking share, checks that the messaging app is installed,
				 // whichever mode the popup was opened in.
				 case R.id.pengyouquan:
					 if(!api.isWXAppInstalled()){
						 Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
					 }else {
						 sharepengyouquan();//分享排行榜
					 }
				 break;
				 case R.id.email:
					 // Shares the last written Excel file with the Excel MIME type, using the same
					 // API 24 URI rule as the file-mode branch.
					 Intent intent = new Intent(Intent.ACTION_SEND);
					 File file = new File(path_excel);

					 if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						 intent.putExtra(Intent.EXTRA_STREAM,
								 FileProvider.getUriForFile(context,"com.selroto.handosce.fileprovider", file));
					 } else {
						 intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

					 }
					 intent.setType("application/vnd.ms-excel");
					 startActivity(intent);
					 break;
				 default:
					 break;
			 }
		}

	};

	//分享朋友圈
	private void sharepengyouquan(){

		// Shows a progress HUD and POSTs U_ID to the ranking endpoint on the host:port saved under
		// "ipconfig", or the default address when none is saved. The JSON reply is parsed into
		// Shareweixin, whose RegDays, CurUserCount and PwIndex fill the title of a timeline
		// message.
		mProgressHUD = ProgressHUD.show(context, "正在加载", true, true, null);
		String url = "http://";
		SharedPreferences sharedPreferences = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String ip = sharedPreferences.getString("ipconfig", "203.0.113.10:8006");
		url  += ip
				+ "/api/SocreInfoApi/SearchUserRankingList";
		final GlobalSetting myApp = (GlobalSetting) getApplication();
		Builders.Any.B B = Ion.with(context)
				.load(url);

		B.setTimeout(30000)
				.setBodyParameter("U_ID", myApp.getU_ID())
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// The HUD is dismissed before branching, so it closes on both success and
						// failure.
						mProgressHUD.dismiss();
						if (e != null) {
							Toast.makeText(context, "请检测网络连接", Toast.LENGTH_LONG).show();

						} else {
							Gson gson = new Gson();
							Shareweixin SRankInfo = gson
									.fromJson(result.toString(), Shareweixin.class);
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl =  "http://share.example/Mui/FriendCircle.html?U_ID="+myApp.getU_ID();
							WXMediaMessage msg = new WXMediaMessage(webpage);

							msg.title = "加入随时考第"+SRankInfo.RegDays+"天，已考评"+SRankInfo.CurUserCount+"人次，居排行榜第"+SRankInfo.PwIndex+"名";
							msg.description = "123";

							Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.weixinicon);
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
							bmp.recycle();
							msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneTimeline;

							api.sendReq(req);
						}

					}
				});
	}

	//降序
	private void ListSortDesc(List<HashMap<String, Object>> list) {

		// Parses each "score" as a double and puts larger values first: with "90" and "75.5",
		// compare returns -1, so 90 comes first. If a score is missing or not numeric, the
		// exception is logged and the pair compares as equal.
		Collections.sort(list, new Comparator<HashMap<String, Object>>() {
			public int compare(HashMap<String, Object> o1,
			                   HashMap<String, Object> o2) {
				int flag = 0;
				try {
					if (Double.parseDouble((o1.get("score").toString())) < Double.parseDouble((o2.get("score").toString()))) {
						flag = 1;
					} else if(Double.parseDouble( (o1.get("score").toString())) > Double.parseDouble((o2.get("score")
							.toString()))) {
						flag = -1;
					}
				}catch(Exception e){
					e.printStackTrace();

				}
				return flag;
			}
		});
	}
	//升序
	private void ListSortAsce(List<HashMap<String, Object>> list) {
		// Mirrors ListSortDesc with the signs swapped, so "75.5" sorts before "90".
		Collections.sort(list, new Comparator<HashMap<String, Object>>() {
			public int compare(HashMap<String, Object> o1,
			                   HashMap<String, Object> o2) {
				int flag = 0;
				try {
					if (Double.parseDouble((o1.get("score").toString())) < Double.parseDouble((o2.get("score").toString()))) {
						flag = -1;
					} else if(Double.parseDouble( (o1.get("score").toString())) > Double.parseDouble((o2.get("score")
							.toString()))) {
						flag = 1;
					}
				}catch(Exception e){
					e.printStackTrace();

				}
				return flag;
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. It closes the popup when Popwindowstatus is set and
		// otherwise finishes the activity; other keys go to the default handling.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Popwindowstatus == true) {
				mPopwindow.dismiss();
				Popwindowstatus = false;
			} else {
				finish();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
