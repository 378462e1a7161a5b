/*
 * Shows one group of scored marksheets, picked by the "position" extra from the application's
 * scored list: a list of scored students, and for the selected one the score, time, signature
 * image, marksheet items in an expandable list and a remark footer. upData holds the rows
 * currently listed, and postionSelect and ScoreInfoIDPosition index into it, so row clicks,
 * deletes, remark edits and sharing all act on upData entries. A row click swaps markData and
 * tells the expandable adapter to redraw, since that adapter reads markData on every call. Remarks
 * go from CommentActivity through onActivityResult to editComment, which uploads them and then
 * updates SQLite. Sharing first writes an Excel file, then shows a popup whose itemsOnClick sends
 * a web page share or an email with the file.
 */
package com.selroto.handosce;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handscore.model.DeleteMarksheet;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.MarkSheetNew.children_item;
import com.handscore.model.ScoredMarksheet;
import com.handscore.model.Shareweixin;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DatabaseManager;
import com.selroto.handosce.adpter.ScoredDetailAdapter;
import com.selroto.handosce.tools.ExcelUtil;
import com.selroto.handosce.tools.Tools;
import com.selroto.handosce.tools.ZoomTextView;
import com.selroto.handosce.wxapi.Util;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.ProgressHUD;
import com.selroto.webview.RegisterPhoneActivity;
import com.selroto.webview.SegmentSeekBarView;
import com.selroto.webview.SegmentSeekBarView.onSegmentSeekBarViewClickListener;
import com.selroto.webview.tools.SoftKeyboardStateHelper;
import com.selroto.webview.tools.SoftKeyboardStateHelper.SoftKeyboardStateListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScoredDetailActivity extends Activity {
	/**
	 * Set each time the Excel sheet is written, just before the share popup opens; the email
	 * branch of itemsOnClick reads it, so it always names the file written most recently.
	 */
	public static String path_excel;
	private TextView score, time, PingFenBiaoName, share;
	private ImageView sign;
	private MyExpandableListViewAdapter adapter1;
	private Context context;
	private ListView listView;
	private ExpandableListView expandableListView;
	/**
	 * Marksheet of the selected row; MyExpandableListViewAdapter reads this field on every call,
	 * so reassigning it and then calling adapter1.notifyDataSetChanged redraws the items for
	 * another student.
	 */
	private MarkSheetNew.MarkData markData;
	private LinearLayout back;
	/**
	 * Application-wide list of scored groups; positonIntent picks the group shown here, whose item
	 * list holds one map per scored student.
	 */
	List<ScoredMarksheet> ScoredList;
	ScoredDetailAdapter adapter;
	private EditText edit_search;
	/**
	 * Passed to every child row's seek-bar view through setScore; this class never assigns it, so
	 * that view always receives false.
	 */
	private boolean bScore;
	LinearLayout.LayoutParams Comment;
	MarkSheet InfosOld;
	private Handler handler1;
	/**
	 * Every item text view inflated by getChildView is added here so that the ZoomTextView built
	 * in handler1 can rescale all of them.
	 */
	List<TextView> textViewList = new ArrayList<TextView>();
	/**
	 * Score step read from preferences, "0.5" when unset; getChildView divides item scores by it
	 * to get seek-bar ticks.
	 */
	private String progressStep;
	/**
	 * Read from preferences, "0" when unset; for an item with no score yet, "0" fills in full
	 * marks, while "1" leaves a slider item empty at progress 0.
	 */
	private String modelValueStr;
	private ProgressHUD mProgressHUD;
	int positonIntent;
	public IWXAPI api;
	/**
	 * Request code passed with the storage permission check; onRequestPermissionsResult acts only
	 * on results carrying it.
	 */
	private final int STORAGECODE = 333;
	/**
	 * Signature image bytes of the row last shown, decoded into the sign view's background.
	 */
	byte[] bt;
	/**
	 * Footer views built by addComment: tv1 and tv2 form the "add remark" prompt, tv3 shows an
	 * existing remark followed by an edit icon; only one of these states is visible at a time.
	 */
	ImageView tv1;
	TextView tv2, tv3;
	/**
	 * Rows currently listed: at first the group's own item list, replaced by a filtered copy
	 * whenever the soft keyboard closes; all row indexes used by share, delete and remark editing
	 * refer to this list.
	 */
	List<HashMap<String, Object>> upData;
	/**
	 * Index into upData of the row that sharing writes and sends; updated on every row click.
	 */
	int postionSelect = 0;
	/**
	 * Trimmed remark of the selected row, or "" when its map has no Remark; the footer state and
	 * the CommentActivity extra both depend on it.
	 */
	String comment = "";


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// The search box filters only when the keyboard closes, so the listener below carries the
		// whole filter; nothing runs while typing.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scored_detail_activity);
		LinearLayout main = (LinearLayout) findViewById(R.id.main);
		SupportDisplay.resetAllChildViewParam(main, true);
		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(main);
		softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateListener() {

			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {
			}

			@Override
			public void onSoftKeyboardClosed() {
				// 键盘收起后按输入的姓名筛选列表
				upData = new ArrayList<>();
				ScoredList.get(positonIntent).getItem_list().get(0).get("name");
				for (int i = 0; i < ScoredList.get(positonIntent).getItem_list().size(); i++) {
					if (ScoredList.get(positonIntent).getItem_list().get(i).get("name").toString().contains(edit_search.getText().toString().trim())) {
						upData.add(ScoredList.get(positonIntent).getItem_list().get(i));
					}
				}
				if (upData == null) {
					adapter.selectItem = -1;
				} else {
					adapter.selectItem = 0;
				}
				// A new adapter over the filtered list keeps list positions equal to upData
				// indexes, which the click, delete and share code rely on.
				adapter = new ScoredDetailAdapter(getApplicationContext(), upData);
				listView.setAdapter(adapter);
				if (upData.size() > 0) {
					time.setVisibility(View.VISIBLE);
					score.setVisibility(View.VISIBLE);
					expandableListView.setVisibility(View.VISIBLE);
					sign.setVisibility(View.VISIBLE);
					// Shows the first match directly so the header matches the new list before the
					// simulated click below updates the rest.
					markData = (MarkSheetNew.MarkData) upData.get(0).get("marksheet");
					bt = (byte[]) upData.get(0).get("img");
					Bitmap bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length, null);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
					sign.setBackground(bitmapDrawable);
					adapter1.notifyDataSetChanged();
					// Selects the first match as a row click does: labels, comment and the row
					// that share and comment act on.
					listView.performItemClick(null, 0, 0);
				} else if (upData.size() == 0) {
					// With no match the detail views are hidden; the list itself is empty.
					time.setVisibility(View.GONE);
					score.setVisibility(View.GONE);
					expandableListView.setVisibility(View.GONE);
					sign.setVisibility(View.GONE);
				}
			}
		});
		context = this;
		// Each child view bind in MyExpandableListViewAdapter posts a message with what 1 here,
		// which builds a ZoomTextView over the expandable list with scale 1.0 and all collected
		// item text views.
		handler1 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						float zoomScale = 1.0f;
						new ZoomTextView(expandableListView, zoomScale, textViewList);
						break;
				}
			}
		};
		// Preferences are read once per creation, so a changed step or fill mode only takes effect
		// when this activity is created again.
		SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
		if (userInfo.contains("progressStep")) {
			progressStep = userInfo.getString("progressStep", null);
		} else {
			progressStep = "0.5";
		}
		if (userInfo.contains("modelValue")) {
			modelValueStr = userInfo.getString("modelValue", null);
		} else {
			modelValueStr = "0";
		}
		init();


	}


	protected void onStop() {
		super.onStop();

		// Dismisses the progress HUD when the activity stops; nulling it makes the editComment
		// callback's null check skip a second dismiss.
		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
			mProgressHUD = null;
		}
	}


	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 已获得存储权限，生成成绩单并弹出分享窗口
		if (requestCode == STORAGECODE && Tools.isPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			try {
				// The file title is the student's name followed by a fixed suffix; a null path or
				// any exception ends the flow without a popup.
				path_excel = ExcelUtil.writeExcel(context, upData.get(postionSelect), upData.get(postionSelect).get("name").toString() + "的成绩单");
				if (path_excel == null) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			mPopwindow = new RewritePopwindow(ScoredDetailActivity.this, itemsOnClick);
			mPopwindow.showAtLocation(share, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	private RewritePopwindow mPopwindow;

	private void init() {
		// Defaults to group 0 when the extra is missing; the group must hold at least one row,
		// because the header below reads row 0 straight away.
		positonIntent = getIntent().getIntExtra("position", 0);
		GlobalSetting myApp = (GlobalSetting) getApplicationContext();
		PingFenBiaoName = (TextView) findViewById(R.id.PingFenBiaoName);
		ScoredList = myApp.getScoredlist();
		back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		time = (TextView) findViewById(R.id.time);
		score = (TextView) findViewById(R.id.score);
		share = (TextView) findViewById(R.id.share);
		api = myApp.api;
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalSetting myApp = (GlobalSetting) context.getApplicationContext();
				// A U_ID of "-1" marks a guest, who gets the registration prompt instead of a
				// share.
				if ("-1".equals(myApp.getU_ID())) {
					dialog("游客分享需要注册为正式用户");
				} else {
					// When the check passes here, the file is written and the popup shown at once;
					// otherwise the flow resumes in onRequestPermissionsResult when a STORAGECODE
					// result arrives.
					if (Tools.isPermissionGranted((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGECODE, "获取您的存储权限是为了分享成绩单")) {
						Log.i("path_excel", "1111111111");
						try {
							path_excel = ExcelUtil.writeExcel(context, upData.get(postionSelect), upData.get(postionSelect).get("name").toString() + "的成绩单");
							Log.i("path_excel", path_excel);
							mPopwindow = new RewritePopwindow((Activity) context, itemsOnClick);
							mPopwindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		edit_search = (EditText) findViewById(R.id.edit_search);
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hides the keyboard on any editor action and consumes the event; closing the
				// keyboard is what triggers the filter in onCreate's listener.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
		});
		time.setText(ScoredList.get(positonIntent).getItem_list().get(0).get("osce_time").toString());
		MarkSheetNew.MarkData markData1 = (MarkSheetNew.MarkData) ScoredList.get(positonIntent).getItem_list().get(0).get("marksheet");
		// Shows the student's score over the marksheet total, for example "8.5/10".
		score.setText(ScoredList.get(positonIntent).getItem_list().get(0).get("score").toString() + "/" + markData1.MS_Sum);
		if (ScoredList.get(positonIntent).getItem_list().get(0).get("Remark") == null) {
			comment = "";
		} else {
			comment = ScoredList.get(positonIntent).getItem_list().get(0).get("Remark").toString().trim();
		}

		try {
			// The marksheet name is URL-decoded as UTF-8, so "Hand%20Wash" would show as "Hand
			// Wash".
			PingFenBiaoName.setText(URLDecoder.decode(ScoredList.get(positonIntent).getMarksheetName(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		expandableListView = (ExpandableListView) findViewById(R.id.LVListMore);
		expandableListView.setGroupIndicator(null);
		// Returning true consumes group clicks, so the groups expanded below can never be
		// collapsed.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		sign = (ImageView) findViewById(R.id.sign);
		bt = (byte[]) ScoredList.get(positonIntent).getItem_list().get(0).get("img");
		Bitmap bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length, null);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		sign.setBackground(bitmapDrawable);
		// markData must be set before the adapter is created and the groups expanded, since
		// getGroupCount reads it.
		markData = (MarkSheetNew.MarkData) ScoredList.get(positonIntent).getItem_list().get(0).get("marksheet");
		adapter1 = new MyExpandableListViewAdapter(this);
		expandableListView.setAdapter(adapter1);
		listView = (ListView) findViewById(R.id.LVList);
		adapter = new ScoredDetailAdapter(this, ScoredList.get(positonIntent).getItem_list());
		listView.setAdapter(adapter);
		// Expands each group once; the count comes from the first row's marksheet.
		for (int i = 0; i < adapter1.getGroupCount(); i++) {
			expandableListView.expandGroup(i);
		}
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// addComment creates tv1, tv2 and tv3, so it must run before the visibility code below
		// uses them.
		LinearLayout CommentView = addComment();
		linearLayout.addView(CommentView);
		CommentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScoredDetailActivity.this, CommentActivity.class);
				if (!comment.equals("")) {
					intent.putExtra("text", comment);
				}
				startActivityForResult(intent, 1);
			}
		});
		SupportDisplay.resetAllChildViewParam(linearLayout, true);
		expandableListView.addFooterView(linearLayout);

		if (comment.equals("")) {
			tv1.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);
			tv3.setVisibility(View.GONE);
		} else {
			tv1.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
			tv3.setVisibility(View.VISIBLE);

			// The text is the remark, two spaces and a four-letter placeholder that the span
			// replaces with the edit icon; for the remark "Good" the text is "Good  icon" and the
			// span covers characters 6 to 10.
			Spannable content = new SpannableStringBuilder(comment + "  " + "icon");
			CenterImageSpan span = new CenterImageSpan(context, R.drawable.edit, DynamicDrawableSpan.ALIGN_BASELINE);
			content.setSpan(span, comment.length() + 2, comment.length() + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			tv3.setText(content);//设置img
			tv3.setTextColor(getResources().getColor(R.color.black));
		}


		// From here on upData is the same list the row adapter was built on, until a keyboard
		// close replaces it with a filtered copy.
		upData = ScoredList.get(positonIntent).getItem_list();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				time.setText(upData.get(position).get("osce_time").toString());
				markData = (MarkSheetNew.MarkData) upData.get(position).get("marksheet");
				ScoreInfoIDPosition = position;
				if (upData.get(position).get("Remark") == null) {
					comment = "";
				} else {
					comment = upData.get(position).get("Remark").toString().trim();
				}
				if (comment.equals("")) {
					tv1.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.VISIBLE);
					tv3.setVisibility(View.GONE);
				} else {
					tv1.setVisibility(View.GONE);
					tv2.setVisibility(View.GONE);
					tv3.setVisibility(View.VISIBLE);

					Spannable content = new SpannableStringBuilder(comment + "  " + "icon");
					CenterImageSpan span = new CenterImageSpan(context, R.drawable.edit, DynamicDrawableSpan.ALIGN_BASELINE);
					content.setSpan(span, comment.length() + 2, comment.length() + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					tv3.setText(content);//设置img
					tv3.setTextColor(getResources().getColor(R.color.black));
				}
				// Needed because the expandable adapter reads markData, which was just replaced.
				adapter1.notifyDataSetChanged();
				score.setText(upData.get(position).get("score").toString() + "/" + markData.MS_Sum);
				bt = (byte[]) upData.get(position).get("img");
				Bitmap bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length, null);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				sign.setBackground(bitmapDrawable);
				adapter.selectItem = position;
				adapter.notifyDataSetChanged();
				postionSelect = position;
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				if (id != -1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("确定删除?");
					builder.setTitle("提示");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Guests delete only the local studentinfo row by its "id"; other
							// users delete on the server first and locally only after the reply.
							if (myApp.getU_ID() != null && myApp.getU_ID().equals("-1"))//游客用户在本地删除
							{
								SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
								String delete = "" + upData.get(position).get("id");
								db.delete("studentinfo", "_id = ?", new String[]{delete});
								DatabaseManager.getInstance().closeDatabase();
								upData.remove(position);
								adapter.updateData(upData);
								Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
								if (upData.size() != 0)// 如果还有剩余数据
								{
									int positon_i;
									// Keeps the selection near the deleted row: with three rows,
									// deleting index 2 selects the new last index 1, while
									// deleting index 0 keeps index 0, now the former second row.
									if (position >= upData.size()) {
										positon_i = position - 1;
									} else {
										positon_i = position;
									}
									score.setText(upData.get(positon_i).get("score").toString() + "/" + markData.MS_Sum);
									bt = (byte[]) upData.get(positon_i).get("img");
									Bitmap bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length, null);
									BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
									sign.setBackground(bitmapDrawable);
									// The simulated click reruns the row click handler so time,
									// marksheet and remark footer follow the new selection.
									listView.performItemClick(null, positon_i, 0);
								}
								// With no rows left the screen has nothing to show and closes.
								if (upData.size() == 0) {
									finish();
								}
							} else//正式用户走网络接口删除
							{
								if (Tools.isNetworkConnected(context)) {
									String url = "http://";
									// The server host comes from the "ipconfig" preference, with a
									// built-in default when unset.
									String ip = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("ipconfig", "203.0.113.10:8006");
									url += ip;
									url += "/api/SocreInfoApi/DeleteSocre";
									Ion.with(context).load(url)
											.setBodyParameter("ScoreInfo_ID", upData.get(position).get("ScoreInfo_ID").toString())
											.asJsonObject()
											.setCallback(new FutureCallback<JsonObject>() {
												@Override
												public void onCompleted(Exception e, JsonObject result) {
													// Only a completed request reaches the local delete;
													// with an exception nothing is changed and no
													// message appears.
													if (e == null) {
														Gson gson = new Gson();
														DeleteMarksheet info = gson.fromJson(result.toString(), DeleteMarksheet.class);
														// A success value of "true" or "false" both lead to
														// the local delete; any other value leaves the row
														// in place.
														if (info.success.equals("true") || info.success.equals("false")) {
															SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
															String delete = "" + upData.get(position).get("id");
															db.delete("studentinfo", "_id = ?", new String[]{delete});
															DatabaseManager.getInstance().closeDatabase();
															upData.remove(position);
															adapter.updateData(upData);
															Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
															if (upData.size() != 0)// 如果多条数据
															{
																int positon_i;
																if (position >= upData.size()) {
																	positon_i = position - 1;
																} else {
																	positon_i = position;
																}

																score.setText(upData.get(positon_i).get("score").toString() + "/" + markData.MS_Sum);
																bt = (byte[]) upData.get(positon_i).get("img");
																Bitmap bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length, null);
																BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
																sign.setBackground(bitmapDrawable);
																time.setText(upData.get(positon_i).get("osce_time").toString());
																adapter.selectItem = positon_i;
																markData = (MarkSheetNew.MarkData) upData.get(positon_i).get("marksheet");
																adapter1.notifyDataSetChanged();
																adapter.updateData(upData);
																// The adapter is set again before the simulated
																// click so the list redraws with the shortened data
																// and the new highlight.
																listView.setAdapter(adapter);
																listView.performItemClick(null, positon_i, 0);
															}
															if (upData.size() == 0) {
																finish();
															}
														}
													}
												}
											});
								} else {
									// Without a connection nothing is deleted and only a message
									// is shown.
									Tools.AlertMessageNetwork("删除失败，请检查网络是否连接", getApplicationContext());
								}
							}
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();

				}
				return false;
			}
		});
	}

	public Bitmap Bytes2Bimap(byte[] b) {
		// An empty array gives null without decoding; otherwise the result is whatever
		// BitmapFactory returns for these bytes.
		if (b.length != 0) {
			Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
			return bmp;
		} else {
			return null;
		}
	}

	public void dialog(String message) {
		// Prompt for guests: the positive button opens the tablet or phone registration screen
		// with "reg" set to 1.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setPositiveButton("注册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				if (Tools.isTabletDevice(ScoredDetailActivity.this)) {
					intent = new Intent(ScoredDetailActivity.this, RegistForPadActivity.class);
				} else {
					intent = new Intent(ScoredDetailActivity.this, RegisterPhoneActivity.class);
				}
				intent.putExtra("reg", 1);
				// Request code 1 is the same code that onActivityResult handles for
				// CommentActivity results.
				startActivityForResult(intent, 1);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private LinearLayout addComment() {
		// Footer row holding the prompt icon, the prompt text and the hidden remark view; margins
		// are raw pixel values, while tv2's left padding is converted from 10dp.
		Comment = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Comment.setMargins(20, 10, 0, 10);
		LinearLayout view = new LinearLayout(this);
		view.setLayoutParams(Comment);
		view.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams vlp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		vlp2.gravity = Gravity.CENTER_VERTICAL;
		tv1 = new ImageView(this);
		tv2 = new TextView(this);
		tv3 = new TextView(this);
		tv1.setLayoutParams(vlp);
		tv2.setLayoutParams(vlp2);
		tv1.setBackgroundResource(R.drawable.plus);
		tv2.setText("添加评语");
		tv2.setTextColor(getResources().getColor(R.color.black));
		tv2.setPadding(calculateDpToPx(10), 0, 0, 0);
		view.addView(tv1);
		view.addView(tv2);
		view.addView(tv3);
		tv3.setVisibility(View.GONE);
		return view;
	}

	private int calculateDpToPx(int padding_in_dp) {
		// Rounds to the nearest pixel: at density 1.5, 10dp gives 15 + 0.5 = 15.5, which truncates
		// to 15.
		final float scale = getResources().getDisplayMetrics().density;
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

		return padding_in_px;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// Acts only when the editor returns result code 1; the trimmed "comment" extra is
				// stored in the field and then uploaded.
				if (resultCode == 1) {
					comment = data.getStringExtra("comment").trim();
					editComment(comment);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Index into upData of the row whose remark editComment uploads; set only by row clicks, so it
	 * stays 0 until the first click.
	 */
	int ScoreInfoIDPosition = 0;

	public void editComment(final String comment) {
		// Uploads the remark for the row at ScoreInfoIDPosition with a 15-second timeout; a failed
		// request shows the upload-failure dialog, while a reply whose success is "true" or
		// "false" writes the remark to the local studentinfo row, updates the footer and stores it
		// in the row's map so later row clicks show it.
		mProgressHUD = ProgressHUD.show(context, "正在上传评语", true, true, null);
		String url = "http://";
		String ip = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("ipconfig", "203.0.113.10:8006");
		url += ip;
		url += "/api/SocreInfoApi/UpdateScoreRemark";
		Ion.with(context).load(url).setTimeout(15000)
				.setBodyParameter("ScoreInfo_ID", upData.get(ScoreInfoIDPosition).get("ScoreInfo_ID").toString())
				.setBodyParameter("Remark", comment)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (mProgressHUD != null) {
							mProgressHUD.dismiss();
						}
						if (e != null) {
							dialog(ScoredDetailActivity.this);
						} else {
							Gson gson = new Gson();
							DeleteMarksheet info = gson.fromJson(result.toString(), DeleteMarksheet.class);
							if (info.success.equals("true") || info.success.equals("false")) {
								SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
								String updata = "" + upData.get(ScoreInfoIDPosition).get("id");
								ContentValues cv = new ContentValues();
								cv.put("remark", comment);
								db.update("studentinfo", cv, "_id =?", new String[]{updata});
								DatabaseManager.getInstance().closeDatabase();
								// An empty remark brings back the "add remark" prompt instead of
								// showing an empty remark line.
								if (comment.equals("")) {
									tv1.setVisibility(View.VISIBLE);
									tv2.setVisibility(View.VISIBLE);
									tv3.setVisibility(View.GONE);
									upData.get(ScoreInfoIDPosition).put("Remark", comment);
								} else {
									Spannable content = new SpannableStringBuilder(comment + "  " + "icon");
									CenterImageSpan span = new CenterImageSpan(context, R.drawable.edit, DynamicDrawableSpan.ALIGN_BASELINE);
									content.setSpan(span, comment.length() + 2, comment.length() + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
									tv3.setText(content);//设置img
									tv3.setTextColor(getResources().getColor(R.color.black));
									tv1.setVisibility(View.GONE);
									tv2.setVisibility(View.GONE);
									tv3.setVisibility(View.VISIBLE);
									upData.get(ScoreInfoIDPosition).put("Remark", comment);
								}
							}
						}
					}
				});
	}

	// 分享到朋友圈
	public void sharepengyouquan() {
		// Fetches the user's ranking figures for the current U_ID with a 30-second timeout, then
		// builds a timeline share whose title includes RegDays, CurUserCount and PwIndex and whose
		// link carries the U_ID.
		mProgressHUD = ProgressHUD.show(context, "正在加载", true, true, null);
		String url = "http://";
		String ip = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("ipconfig", "203.0.113.10:8006");
		url += ip;
		url += "/api/SocreInfoApi/SearchUserRankingList";
		GlobalSetting myApp = (GlobalSetting) getApplication();
		Ion.with(context).load(url).setTimeout(30000)
				.setBodyParameter("U_ID", myApp.getU_ID())
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (mProgressHUD != null) {
							mProgressHUD.dismiss();
						}
						if (e != null) {
							// A failed request only shows a toast; nothing is sent.
							Toast.makeText(context, "请检测网络连接", Toast.LENGTH_LONG).show();
						} else {
							Gson gson = new Gson();
							Shareweixin info = gson.fromJson(result.toString(), Shareweixin.class);
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = "http://osve.example/Mui/FriendCircle.html?U_ID=" + myApp.getU_ID();
							WXMediaMessage msg = new WXMediaMessage(webpage);
							msg.title = "加入随时考第" + info.RegDays + "天，已考评" + info.CurUserCount + "人次，居排行榜第" + info.PwIndex + "名";
							msg.description = "123";
							// The thumbnail is the app icon scaled to 150 by 150; the full-size
							// source is recycled once the scaled copy exists.
							Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.weixinicon);
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
							bmp.recycle();
							msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The current time in milliseconds serves as the request's transaction
							// id.
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
							api.sendReq(req);
						}
					}
				});
	}

	/**
	 * Static alert used by editComment when the remark upload fails; its only button just closes
	 * it.
	 */
	public static void dialog(Context mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage("上传失败，请检查网络");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * Read-only view of the selected marksheet: groups are markData.item_list entries and children
	 * are each entry's children_item_list; nothing is cached, so the outer markData is read on
	 * every call.
	 */
	class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				MyExpandableListViewAdapter.this.notifyDataSetChanged();
				super.handleMessage(msg);
			}
		};
		private Context context;

		public MyExpandableListViewAdapter(Context context) {
			this.context = context;
		}

		public void refresh() {
			handler.sendMessage(new Message());
		}

		@Override
		public int getGroupCount() {
			// With no marksheet the list shows no groups.
			int num = 0;
			if (markData != null) {
				if (markData != null) {
					num = markData.item_list.size();
				}
			}
			return num;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int num = 0;
			if (markData != null) {
				if (markData != null) {
					// A group without children gets one child built from the group itself, with
					// Item_Score "-1" for unscored, and that list is stored on the group; getChild
					// and getChildView depend on this having run first.
					if (markData.item_list.get(groupPosition).children_item_list == null) {
						// 没有子项时，用分组本身生成一个子项
						DecimalFormat format = new DecimalFormat("0.0");
						String total = format.format(new BigDecimal(markData.MS_Sum));
						List<MarkSheetNew.children_item> childList = new ArrayList<MarkSheetNew.children_item>();
						MarkSheetNew.Items item = markData.item_list.get(groupPosition);
						MarkSheetNew.children_item ci = new MarkSheetNew.children_item();
						ci.MSI_ID = item.MSI_ID;
						ci.MSI_Item = item.MSI_Item;
						ci.MSI_Score = item.MSI_Score;
						ci.Item_Score = "-1";
						try {
							childList.add(ci);
							markData.item_list.get(groupPosition).children_item_list = childList;
						} catch (Exception e) {
							e.printStackTrace();
						}
						num = 1;
					} else {
						DecimalFormat format = new DecimalFormat("0.0");
						String total = format.format(new BigDecimal(markData.MS_Sum));
						num = markData.item_list.get(groupPosition).children_item_list.size();
					}
				}
			}
			return num;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns null when no marksheet is selected.
			Object obj = null;
			if (markData != null) {
				if (markData != null) {
					obj = markData.item_list.get(groupPosition);
				}
			}
			return obj;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object obj = null;
			if (markData != null) {
				if (markData != null) {
					// Falls back to the group object itself when the group has no child list yet.
					if (markData.item_list.get(groupPosition).children_item_list == null) {
						obj = markData.item_list.get(groupPosition);
					} else {
						obj = markData.item_list.get(groupPosition).children_item_list
								.get(childPosition);
					}
				}
			}
			return obj;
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
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Holder pattern: the layout is inflated only for a new view, and recycled views reuse
			// the holder kept in their tag.
			final GroupHolder groupHolder;
			if (convertView == null) {
				//取得xml视图
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_scoreparent, null);
				groupHolder = new GroupHolder();
				groupHolder.LinearLayoutMain = (LinearLayout) convertView.findViewById(R.id.ll_parent_background);
				if (groupHolder.LinearLayoutMain != null) {
					SupportDisplay.resetAllChildViewParam(groupHolder.LinearLayoutMain, true);
				}
				groupHolder.txt = (TextView) convertView.findViewById(R.id.itemtitle);
				groupHolder.txt.setTextColor(getResources().getColor(R.color.blue));

				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}
			try {
				if (markData != null) {
					// Guards against a recycled call with a position past the current marksheet's
					// groups, which can happen right after markData changes.
					if (markData.item_list.size() > groupPosition) {
						groupHolder.txt.setText(URLDecoder.decode(markData.item_list
								.get(groupPosition).MSI_Item, "UTF-8"));
					}
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final SharedPreferences userInfo = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			final DecimalFormat format = new DecimalFormat("0.0");
			final ItemHolder itemHolder;
			// Inflation happens only for a new view, so each item text view joins textViewList
			// exactly once.
			if (convertView == null) {
				//取得xml视图
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_scorelist, null);
				itemHolder = new ItemHolder();
				itemHolder.LinearLayoutMain = (LinearLayout) convertView.findViewById(R.id.ll_child_background);
				if (itemHolder.LinearLayoutMain != null) {
					SupportDisplay.resetAllChildViewParam(itemHolder.LinearLayoutMain, true);
				}
				itemHolder.itemNeiRong = (TextView) convertView.findViewById(R.id.itemNeiRong);
				textViewList.add(itemHolder.itemNeiRong);
				if (userInfo.contains("sampleFontSize")) {
					// The "sampleFontSize" preference is stored as a string and applied as a size
					// in dp.
					int fontSize = Integer.parseInt(userInfo.getString("sampleFontSize", null));
					itemHolder.itemNeiRong.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				}
				itemHolder.itemFenZhi = (TextView) convertView.findViewById(R.id.itemFenZhi);
				itemHolder.itemFenZhi.setGravity(Gravity.RIGHT);
				itemHolder.itemFenZhi.setPadding(0, 0, 10, 0);
				itemHolder.segSeekBar = (SegmentSeekBarView) convertView.findViewById(R.id.SegSeekBar);
				// The scoring widget stays hidden; the visible score is the "Item_Score/MSI_Score"
				// text, such as "2/3", though the widget below is still configured.
				itemHolder.segSeekBar.setVisibility(View.GONE);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}

			try {
				if (markData != null && markData != null) {
					if (groupPosition < markData.item_list.size()) {
						children_item ci = markData.item_list.get(groupPosition).children_item_list.get(childPosition);
						itemHolder.itemNeiRong.setText(URLDecoder.decode(ci.MSI_Item, "UTF-8"));
						// This text is set before the Score_Type branches below may replace an
						// unset "-1" Item_Score with MSI_Score, so that replacement appears in
						// this text only on a later bind.
						itemHolder.itemFenZhi.setText(ci.Item_Score + "/" + ci.MSI_Score);
						itemHolder.segSeekBar.setGroupId(groupPosition);
						itemHolder.segSeekBar.setChildId(childPosition);
						itemHolder.segSeekBar.setScore(bScore);
						itemHolder.segSeekBar.setOnSegmentViewClickListener(new onSegmentSeekBarViewClickListener() {
							@Override
							public void onSegmentSeekBarViewClick(int groupId, int childId, View v, HashMap<String, Object> map) {
								children_item ciInfo = markData.item_list.get(groupId).children_item_list.get(childId);
								String TextValueStr = (String) map.get("totalScore");
								if (map.containsKey("rating")) {
									ciInfo.rating = (String) map.get("rating");
								}
								if (map.containsKey("detailContent")) {
									ciInfo.detail = (String) map.get("detailContent");
								}
								if (map.containsKey("yesorno")) {
									ciInfo.yesorno = (String) map.get("yesorno");
								}
								if (TextValueStr.equals("")) {
									ciInfo.Item_Score = "-1";
								} else {
									String score = String.valueOf(TextValueStr);
									ciInfo.Item_Score = score;
								}
							}
						});
						// Score_Type "0" is a stepped slider, "1" a star rating and "2" a yes/no
						// toggle; other types set nothing further.
						if (ci.Score_Type.equals("0")) {
							itemHolder.segSeekBar.setFlag(0);
							itemHolder.segSeekBar.init();
							itemHolder.segSeekBar.setProgressStep(progressStep);
							itemHolder.segSeekBar.setMaxScore(ci.MSI_Score);
							itemHolder.segSeekBar.setMSI_RealScore(ci.Item_Score);
							SeekBar sb = itemHolder.segSeekBar.getSb();
							// Ticks are MSI_Score divided by the step, plus one when it is not a
							// whole multiple, cut to int: 3 with step 0.5 gives 6, while 2.2 gives
							// 4.4 + 1 = 5.4, so 5.
							int maxValue = (int) ((Float.parseFloat(ci.MSI_Score) % Float.parseFloat(progressStep)) == 0 ? Float.parseFloat(ci.MSI_Score) / Float.parseFloat(progressStep) : Float.parseFloat(ci.MSI_Score) / Float.parseFloat(progressStep) + 1);
							sb.setMax(maxValue);
							TextView tv = itemHolder.segSeekBar.getTextValue();
							// An unscored item either stays empty at progress 0 in mode "1", or in
							// any other mode gets full marks, which are also written into the
							// item.
							if (ci.Item_Score.equals("-1")) {
								if (modelValueStr.equals("1")) {
									tv.setText("");
									sb.setProgress(0);
								} else {
									sb.setProgress(sb.getMax());
									String score = String.valueOf(ci.MSI_Score);
									ci.Item_Score = score;
									tv.setText(score);
								}
							} else {
								// Uses the same rounding as the maximum: 2.5 with step 0.5 gives
								// 5, while 1.2 gives 2.4 + 1 = 3.4, so 3.
								int progress = (int) ((Float.parseFloat(ci.Item_Score) % Float.parseFloat(progressStep)) == 0 ? Float.parseFloat(ci.Item_Score) / Float.parseFloat(progressStep) : Float.parseFloat(ci.Item_Score) / Float.parseFloat(progressStep) + 1);
								sb.setProgress(progress);
								tv.setText(ci.Item_Score);
							}
						} else if (ci.Score_Type.equals("1")) {
							itemHolder.segSeekBar.setFlag(1);
							itemHolder.segSeekBar.setChildrenItem(ci);
							itemHolder.segSeekBar.init();
							TextView tv = itemHolder.segSeekBar.getTextValue();
							SimpleRatingBar rateBar = itemHolder.segSeekBar.getRateBar();
							// An unrated item in mode "0" gets one star per detail entry and full
							// marks; in other modes it keeps whatever init set up.
							if (ci.rating.equals("-1")) {
								if (modelValueStr.equals("0")) {
									rateBar.setRating(ci.item_detail_list.size());
									String score = String.valueOf(ci.MSI_Score);
									ci.Item_Score = score;
								}
							} else {
								rateBar.setRating(Float.valueOf(ci.rating));
								tv.setText(ci.Item_Score);
							}
							TextView tvDetail = itemHolder.segSeekBar.getDetailValue();
							tvDetail.setText(ci.detail);
						} else if (ci.Score_Type.equals("2")) {
							itemHolder.segSeekBar.setFlag(2);
							itemHolder.segSeekBar.setChildrenItem(ci);
							itemHolder.segSeekBar.init();
							TextView tv = itemHolder.segSeekBar.getTextValue();
							if (!ci.Item_Score.equals("-1")) {
								tv.setText(ci.Item_Score);
							}
							ToggleButton YesOrNo = itemHolder.segSeekBar.getYesOrNo();
							// An unset choice in mode "0" is switched on with full marks; a stored
							// "0" is off and any other stored value is on.
							if (ci.yesorno.equals("-1")) {
								if (modelValueStr.equals("0")) {
									String score = String.valueOf(ci.MSI_Score);
									ci.Item_Score = score;
									YesOrNo.setChecked(true);
								}
							} else {
								if (ci.yesorno.equals("0")) {
									YesOrNo.setChecked(false);
								} else {
									YesOrNo.setChecked(true);
								}
							}
							TextView tvDetail = itemHolder.segSeekBar.getDetailValue();
							tvDetail.setText(ci.detail);
						}
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Message message = new Message();
			message.what = 1;
			// A message is posted after every child bind, so the zoom set-up runs again each time
			// a row is drawn.
			handler1.sendMessage(message);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private OnClickListener itemsOnClick = new OnClickListener() {
		public void onClick(View v) {
			// The popup is dismissed and window alpha restored to 1 before the chosen action runs,
			// so the dim overlay never stays.
			mPopwindow.dismiss();
			mPopwindow.backgroundAlpha((Activity) context, 1f);//取消遮盖效果
			switch (v.getId()) {
				case R.id.weixinghaoyou:
					if (!api.isWXAppInstalled()) {
						Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
					} else {
						WXWebpageObject webpage = new WXWebpageObject();
						// The link carries the row's ScoreInfo_ID; the description uses that row's
						// own marksheet, since this local markData hides the field.
						webpage.webpageUrl = "http://osve.example/Mui/MarksheetList.html?SID=" + upData.get(postionSelect).get("ScoreInfo_ID");
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = upData.get(postionSelect).get("name") + "的成绩单";
						MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) upData.get(postionSelect).get("marksheet");
						try {
							GlobalSetting myApp = (GlobalSetting) getApplication();
							msg.description = myApp.getNikeName() + "依据【" + URLDecoder.decode(markData.MS_Name, "UTF-8") + "】标准对" + upData.get(postionSelect).get("name") + "进行了评分，成绩为" + upData.get(postionSelect).get("score") + "分。";
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.weixinicon);
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
						bmp.recycle();
						msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						// WXSceneSession sends to a single chat, while sharepengyouquan uses
						// WXSceneTimeline.
						req.scene = SendMessageToWX.Req.WXSceneSession;
						api.sendReq(req);
					}
					break;
				case R.id.pengyouquan:
					if (!api.isWXAppInstalled()) {
						Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
					} else {
						ScoredDetailActivity.this.sharepengyouquan();
					}
					break;
				case R.id.email:
					// Sends the most recently written Excel sheet with ACTION_SEND.
					Intent intent = new Intent(Intent.ACTION_SEND);
					File file = new File(path_excel);
					// From API 24 on, a file Uri may not leave the app, so a content Uri is built;
					// the authority string must match a FileProvider declared in the manifest or
					// getUriForFile throws.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//API 24（Android 7.0）及以上需用 FileProvider
						intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ScoredDetailActivity.this.context,
								"com.selroto.handosce.fileprovider", file));
					} else {
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)); // 传输图片或者文件 采用流的方式
					}
					intent.setType("application/vnd.ms-excel");   //分享文件
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	};


	/**
	 * Views of one group row, kept as the recycled view's tag by getGroupView.
	 */
	class GroupHolder {
		public LinearLayout LinearLayoutMain;
		public TextView txt;
	}

	/**
	 * Views of one item row, kept as the recycled view's tag by getChildView.
	 */
	class ItemHolder {
		TextView itemNeiRong;
		TextView itemFenZhi;
		SegmentSeekBarView segSeekBar;
		public LinearLayout LinearLayoutMain;
	}
}
