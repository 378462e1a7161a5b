/*
 * Runs an exam station's scan-and-score screen: it shows the exam, station, room and judge, the
 * current or waiting student, how many students are still unscored, and a list of students already
 * scored. Student rows come from the server's SearchStudentInfo endpoint, or from the list cached
 * in GlobalSetting, as HashMaps that getStudentArray filters into the adapter's list. A 5-second
 * RemindTask1 timer recomputes the current student and unscored count off the UI thread and hands
 * display work to handler by message code. While the screen is resumed, RemindTask2 re-fetches the
 * list whenever GlobalSetting.ScanUpdata is set. A QR scan decodes a student, looks them up with
 * getLocalstundentinfo, and routes to the scoring, comparison or binding flow; exam control
 * commands go out as "com.upload.BroadcastReceiver" broadcasts.
 */
package com.selroto.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.LoginInfoType;
import com.handscore.model.MarkSheetNew;
import com.handscore.model.StudentInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.handosce.HandOsceLogin;
import com.selroto.handosce.R;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.tools.SocThread;
import com.selroto.zxing.app.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanScoreActivity extends Activity {

	private static final String TAG = "ScanScoreActivity";
	/**
	 * Labels indexed by the server's student_state: 0 undefined, 1 absent, 2 examined, 3 not
	 * examined. A row whose label is Status[2] counts as scored in getStudentArray and in the list
	 * click handler.
	 */
	private final String[] Status = { "未定义", "缺考", "已考", "未考" };
	/**
	 * Labels indexed by SE_Status, used instead of Status when E_Type is "2": 0 not examined, 1
	 * examined, 2 absent, 3 exam ended.
	 */
	private final String[] StatusResponse = { "未考", "已考", "缺考", "结束考试" };
	private TextView TVshezhi;
	private TextView TVExit;
	/**
	 * Parsed system, start and end times, overwritten by toScore and by every checkCurrentStudent
	 * pass.
	 */
	Date dateSystem = new Date();
	Date dateStart = new Date();
	Date dateEnd = new Date();
	/**
	 * Timer lengths in ms computed by toScore; they are fields because the dialog listeners
	 * created there read them later.
	 */
	long examElapsedTime;
	long scoreElapsedTime;
	/**
	 * Remaining exam length for E_Type "2" launches: end minus start minus the scoring minutes.
	 */
	Long examTime;
	/**
	 * Cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	/**
	 * Number of rows whose label is "未考" (not examined), recounted on each timer pass; 0 blocks
	 * the call, skip, absent and scan buttons and lets exit skip its confirmation.
	 */
	int studentNoScore = 0;
	Timer timer_current;
	Handler mhandlerSend;

	listAdapter listAdapter;

	/**
	 * Current student's details, written by checkCurrentStudent on the timer thread and shown by
	 * handler case 4; sUID is the student the skip and absent commands name.
	 */
	String sName;
	String sNumber;
	String sUID;
	String sTime;
	/**
	 * Set by getLocalstundentinfo when the scanned ID is found in the list; a null sStartTime
	 * after the lookup means the student was not found.
	 */
	String sStartTime;
	String sEndTime;

	/**
	 * Mark sheet shared by every instance of this class and passed as the "infos" extra to the
	 * scoring screens; exit() clears it.
	 */
	static MarkSheetNew infos;
	LoginInfoType info;
	SocThread socketThread;
	MyBroadcastReceiver myReceiver;
	/**
	 * studentArray is the last filtered result, filterStudentArray holds every row of the student
	 * list, and filter is the reused scored subset that the adapter shows.
	 */
	private ArrayList<HashMap<String, Object>> studentArray;
	private ArrayList<HashMap<String, Object>> filterStudentArray;
	ArrayList<HashMap<String, Object>> filter;
	Handler mhandler;

	/**
	 * Values decoded from the last QR scan: UserID is field 0, scanNumber field 1 and scanName
	 * field 2.
	 */
	String sendstr;
	String UserID;
	String state;
	String scanName;
	String scanNumber;

	TextView scoredCount;
	TextView currentOrNext;
	TextView scanError;
	LinearLayout GeneralExamination;
	LinearLayout nameL;
	LinearLayout numL;
	private LoginInfoType loginItem;
	Timer timer_currentVirtualState;
	private ImageView scan;
	private TextView pingwei;
	private static final int REQUEST_QRCODE = 1;// 扫码请求码
	private final int CAMERACODE = 911;// 摄像头请求码
	/**
	 * True when the current student is shown by name; handler case 5 shows the number row only
	 * while it is true.
	 */
	boolean virtualIsTrue = false;
	TextView StudentName;
	TextView StudentNumber;
	TextView stuStartTime;
	TextView StudentStatus;
	TextView no_score_student;
	TextView miss_test;
	TextView skip_current_student;
	TextView mainJudges;
	TextView callStudent;
	private CountDownTimer timer1;
	Handler handler;
	LinearLayout scan_main;
	Context context;
	ListView listView;
	String systemTime;
	/**
	 * Binded1 is set when the bind request answers 3 in a virtual room, so that the lookup it
	 * triggers next can warn about a repeated scan; it is reset once read.
	 */
	Boolean Binded1 = false;
	Boolean Binded2 = true;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate: ");
		super.onCreate(savedInstanceState);
		studentArray = new ArrayList<HashMap<String, Object>>();
		filterStudentArray = new ArrayList<HashMap<String, Object>>();
		filter = new ArrayList<HashMap<String, Object>>();
		// When a "com.upload.refresh" broadcast arrives, the full list is replaced by the
		// application's copy and the scored subset is rebuilt.
		myReceiver = new MyBroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				super.onReceive(context, intent);
				GlobalSetting myApp = ((GlobalSetting) getApplication());
				filterStudentArray = myApp.getStudentList();

				getStudentArray(1);
				Log.i("zzz123", "getStudentInfo2 ");
			}
		};
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.upload.refresh");
		// Registered here and unregistered in exit().
		registerReceiver(myReceiver, mFilter);
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		// For E_Type "2" the upload receiver is sent a broadcast with no extras when the screen is
		// created.
		if (myApp.getLoginItem().E_Type != null
				&& myApp.getLoginItem().E_Type.equals("2")) {
			Intent intent2 = new Intent();
			intent2.setAction("com.upload.BroadcastReceiver");
			sendBroadcast(intent2);
		}
		// init() sets the content view and binds nameL and numL, so it has to run before the
		// visibility checks below.
		init();
		// nameCheck missing or "true" shows the name row; numCheck shows the number row only when
		// isVirtual is "0", and "false" hides it.
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		if (sp.contains("nameCheck")) {
			if (sp.getString("nameCheck", null).equals("true")) {
				nameL.setVisibility(View.VISIBLE);
			} else {
				nameL.setVisibility(View.GONE);
			}
		} else {
			nameL.setVisibility(View.VISIBLE);
		}

		if (sp.contains("numCheck")) {
			if (sp.getString("numCheck", null).equals("true")) {
				if (myApp.getIsVirtual() != null
						&& myApp.getIsVirtual().equals("0")) {
					numL.setVisibility(View.VISIBLE);
				}
			} else {
				numL.setVisibility(View.GONE);
			}
		} else {
			if (myApp.getIsVirtual() != null
					&& myApp.getIsVirtual().equals("0")) {
				numL.setVisibility(View.VISIBLE);
			}
		}

		// Runs on the UI thread for work posted from timer threads and network callbacks: 2
		// repeats the scanned-student lookup, 3 reloads the list from the application, 4 redraws
		// the current student and unscored count, and 5 sets the exam status text.
		handler = new Handler() {
			GlobalSetting myApp = ((GlobalSetting) getApplication());

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					Log.i(TAG, "handleMessage2: ");
					getLocalstundentinfo();
					break;
				case 3:
					Log.i(TAG, "handleMessage3: ");
					if (myApp.getStudentList() != null) {
						filterStudentArray = myApp.gStudnetArray;
						Log.i(TAG, "filterStudentArray:" + filterStudentArray);
						studentArray = getStudentArray(1);
					}
					break;
				case 4:
					// In E_Type "1" the current student is always shown; otherwise the name and
					// number are blanked once nobody is left unscored, e.g. studentNoScore 0.
					if (info.E_Type.equals("1")) {
						StudentName.setText(sName);
						StudentNumber.setText(sNumber);
						stuStartTime.setText("开考时间：" + sTime);
					} else {
						if (studentNoScore == 0) {
							StudentName.setText("");
							StudentNumber.setText("");
						} else {
							StudentName.setText(sName);
							StudentNumber.setText(sNumber);
							stuStartTime.setText("开考时间：" + sTime);
						}
					}

					if (myApp.getLoginItem().E_Type != null
							&& myApp.getLoginItem().E_Type.equals("2")) {
						no_score_student.setText(studentNoScore + " 人");
					} else {
						no_score_student.setText(studentNoScore + " 人");
					}
					break;
				case 5:
					// Case 5 expects an "examStation" string in the bundle; "已开始" (started) is
					// drawn red and any other text black.
					String examStation = msg.getData().getString("examStation");
					StudentStatus.setText(examStation);
					if (examStation.equals("已开始")) {
						StudentStatus.setTextColor(getResources().getColor(
								R.color.red));
					} else {
						StudentStatus.setTextColor(getResources().getColor(
								R.color.black));
					}
					if (virtualIsTrue) {
						numL.setVisibility(View.VISIBLE);
					} else {
						numL.setVisibility(View.GONE);
					}

					break;
				default:
					break;
				}
			}
		};

		// First run is immediate and then every 5000 ms, on the Timer's own thread.
		timer_current = new Timer();
		timer_current.schedule(new RemindTask1(), 0, 5000);
		SharedPreferences sp1 = getSharedPreferences("user_info", MODE_PRIVATE);

		// timePlan defaults to "1"; in E_Type "1" the value "2" hides the general exam panel.
		String timePlanValue = sp1.getString("timePlan", "1");
		if (info.E_Type != null && info.E_Type.equals("1")) {
			if (timePlanValue.equals("2")) {
				GeneralExamination.setVisibility(View.GONE);
			} else {
				GeneralExamination.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		super.onNewIntent(intent);
		if (myApp.getLoginItem().E_Type.equals("1")) {
			callStudent.setVisibility(View.GONE);
			skip_current_student.setVisibility(View.GONE);
			miss_test.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the user to the home screen instead of finishing, so the activity and its
		// timers stay alive.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void init() {
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		// The login item from GlobalSetting decides the layout mode (E_Type) and main-judge rights
		// (IsMain) used throughout this class.
		info = myApp.gLoginItem;
		Log.i("zzz", String.valueOf(info));
		// The mark sheet loads asynchronously when the application has none; otherwise the static
		// copy is filled from the application only if it is still empty.
		if (myApp.getMarkSheet() == null) {
			getMarkSheetInfo();
		} else {
			if (infos == null) {
				infos = myApp.getMarkSheet();
			}
		}
		setContentView(R.layout.scan_score_activity_layout);
		scoredCount = (TextView) findViewById(R.id.scoredCount);
		stuStartTime = (TextView) findViewById(R.id.stuStartTime);
		StudentStatus = (TextView) findViewById(R.id.StudentStatus);
		currentOrNext = (TextView) findViewById(R.id.currentOrNext);
		scanError = (TextView) findViewById(R.id.scanError);
		nameL = (LinearLayout) findViewById(R.id.nameL);
		numL = (LinearLayout) findViewById(R.id.numL);
		// Opens the ScanError screen with the current mark sheet.
		scanError.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScanScoreActivity.this, ScanError.class);
				intent.putExtra("infos", infos);
				startActivity(intent);
			}
		});
		GeneralExamination = (LinearLayout) findViewById(R.id.GeneralExamination);

		// Called before the list view is bound; it creates the adapter if needed, and that adapter
		// is reused below.
		getStudentInfo2();
		scan_main = (LinearLayout) findViewById(R.id.scan_main);
		SupportDisplay.initLayoutSetParams(this);
		SupportDisplay.resetAllChildViewParam(scan_main, true);
		callStudent = (TextView) findViewById(R.id.callStudent);
		// Starts a 10-second lockout that redraws every 10 ms with the whole seconds left, e.g.
		// 9990 ms shows "9秒", then broadcasts the "Examination" command.
		callStudent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (studentNoScore == 0) {
					Toast.makeText(context, "当前考试所有考生已评分完毕",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					callStudent.setClickable(false);
					// 10秒倒计时，每隔10ms更新一次界面
					timer1 = new CountDownTimer(10 * 1000, 10) {
						@Override
						public void onTick(long millisUntilFinished) {
							callStudent
									.setBackgroundResource(R.drawable.shape_button_time);
							callStudent.setText((millisUntilFinished / 1000)
									+ "秒");
						}

						@Override
						public void onFinish() {
							callStudent
									.setBackgroundResource(R.drawable.shape_button);
							callStudent
									.setText(R.string.call_number_in);
							callStudent.setClickable(true);
						}
					};
					timer1.start();

					Intent intent = new Intent();
					intent.setAction("com.upload.BroadcastReceiver");
					String sendContent = "Examination";
					intent.putExtra("sendContent", sendContent);
					sendBroadcast(intent);
				}
			}

		});

		skip_current_student = (TextView) findViewById(R.id.skip_current_student);
		// After confirmation, sends "StudentJump " followed by {"Student_ID": sUID}; in E_Type "2"
		// sUID is the first row still not examined, e.g. for labels [examined, not examined, not
		// examined] it is the second row.
		skip_current_student.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (studentNoScore == 0) {
					Toast.makeText(context, "当前考试所有考生已评分完毕",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ScanScoreActivity.this, AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("是否跳过当前考生的考试，其排考顺序将放到队尾");
					builder.setTitle("提示");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Gson gson = new Gson();
									Map<String, Object> content = new HashMap<String, Object>();
									content.put("Student_ID", sUID);
									String StudentJump = "StudentJump "
											+ gson.toJson(content);
									Log.i("StudentJump", StudentJump);
									Intent intent = new Intent();
									intent.setAction("com.upload.BroadcastReceiver");
									intent.putExtra("sendContent",
											StudentJump);
									sendBroadcast(intent);
								}
							});
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();

				}
			}
		});

		mainJudges = (TextView) findViewById(R.id.mainJudges);

		// The main-judge label is hidden for E_Type "2" judges whose IsMain is not "1", and always
		// hidden for E_Type "1".
		if (myApp.getLoginItem().E_Type != null
				&& myApp.getLoginItem().E_Type.equals("2")) {
			if (myApp.getLoginItem().IsMain != null
					&& !myApp.getLoginItem().IsMain.equals("1")) {
				mainJudges.setVisibility(View.GONE);
			}
		}
		if (myApp.getLoginItem().E_Type != null
				&& myApp.getLoginItem().E_Type.equals("1")) {
			mainJudges.setVisibility(View.GONE);
		}

		miss_test = (TextView) findViewById(R.id.miss_test);
		// Same confirmation flow as skip, but the command prefix is "StudentMiss ", which marks
		// the current student absent.
		miss_test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (studentNoScore == 0) {
					Toast.makeText(context, "当前考试所有考生已评分完毕",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ScanScoreActivity.this, AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("注意，您即将设置当前考生为缺考");
					builder.setTitle("提示");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Gson gson = new Gson();
									Map<String, Object> content = new HashMap<String, Object>();
									content.put("Student_ID", sUID);
									String StudentJump = "StudentMiss "
											+ gson.toJson(content);
									Log.i("StudentJump", StudentJump);
									Intent intent = new Intent();
									intent.setAction("com.upload.BroadcastReceiver");
									intent.putExtra("sendContent",
											StudentJump);
									sendBroadcast(intent);
								}
							});
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();

				}
			}
		});
		context = this;
		listView = (ListView) findViewById(R.id.list);

		pingwei = (TextView) findViewById(R.id.pingwei);
		// 动态显示当前考试信息
		if (info != null) {
			TextView tvExamName = (TextView) findViewById(R.id.ExamName);
			try {
				tvExamName.setText(URLDecoder.decode(info.E_Name, "UTF-8"));
				TextView tvStationName = (TextView) findViewById(R.id.KaoZhan);
				tvStationName
						.setText(URLDecoder.decode(info.ES_Name, "UTF-8"));
				TextView RoomName = (TextView) findViewById(R.id.FangJian);
				RoomName.setText(URLDecoder.decode(info.Room_Name, "UTF-8"));
				TextView ScoreItems = (TextView) findViewById(R.id.pingwei);
				ScoreItems.setText(URLDecoder.decode(info.U_TrueName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		if (listAdapter == null) {
			listAdapter = new listAdapter(context, studentArray);
		}
		listView.setAdapter(listAdapter);
		// Tapping a row makes it the application's selected student; E_Type "2" opens the score
		// view for any row, and other modes open it only for rows labelled Status[2].
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView listView = (ListView) parent;
				HashMap<String, String> map = (HashMap<String, String>) listView
						.getItemAtPosition(position);
				String userid = map.get("U_ID");
				String sState = map.get("itemZhuangtai");
				GlobalSetting myApp = (GlobalSetting) getApplication();
				myApp.gStudentId = userid;

                if(myApp.getLoginItem().E_Type.equals("2")){
                    Intent intent = new Intent(context,
                            ScoreViewSeeActivityForOsve.class);
                    startActivity(intent);
                }else{
                    if(sState == Status[2]){
                        Intent intent = new Intent(context,
                                ScoreViewSeeActivityForOsve.class);
                        startActivity(intent);

                    }
                }

			}
		});
		TVshezhi = (TextView) findViewById(R.id.tvSetting);
		TVshezhi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScanScoreActivity.this,
						SettingActivityForOsve.class);
				intent.putExtra("activity", "Scan");
				startActivity(intent);
			}
		});

		// Exits at once when nobody is unscored; otherwise it asks first and shows how many
		// students are left.
		TVExit = (TextView) findViewById(R.id.TVExit);
		TVExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (studentNoScore == 0) {
					exit();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ScanScoreActivity.this, AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("当前还有" + studentNoScore
							+ "名考生未评分，确定要退出吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									exit();
								}
							});
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		});

		scan = (ImageView) findViewById(R.id.scan);
		// Camera and storage permission are checked through Tools; when they are not all granted,
		// onRequestPermissionsResult with CAMERACODE opens the scanner after the user answers.
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (studentNoScore == 0) {
					Toast.makeText(context, "当前考试所有考生已评分完毕",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					String[] unGrantedPerms = { Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE };
					if (Tools.isPermissionsAllGranted(
							ScanScoreActivity.this, unGrantedPerms, CAMERACODE,
							"获取您的相机和存储权限是为了扫码")) {
						if (Tools.isHaveCameraPermission()) {
							// 跳转到扫码界面扫码
							Intent intent = new Intent(
									ScanScoreActivity.this,
									CaptureActivity.class);
							startActivityForResult(intent, REQUEST_QRCODE);
						} else {
							Tools.dialog(ScanScoreActivity.this);
						}
					}
				}
			}
		});
		// E_Type "1" shows the general panel and the "current student" heading and hides the three
		// control buttons; any other type hides the panel and shows the buttons only to a judge
		// with IsMain "1".
		if (info != null && info.E_Type != null) {
			if (info.E_Type.equals("1")) {
				GeneralExamination.setVisibility(View.VISIBLE);
				currentOrNext.setText("当前考生");
				callStudent.setVisibility(View.GONE);
				skip_current_student.setVisibility(View.GONE);
				miss_test.setVisibility(View.GONE);
			} else {
				GeneralExamination.setVisibility(View.GONE);
				if (myApp.getLoginItem().IsMain != null) {
					if (myApp.getLoginItem().IsMain.equals("1")) {
						callStudent.setVisibility(View.VISIBLE);
						skip_current_student.setVisibility(View.VISIBLE);
						miss_test.setVisibility(View.VISIBLE);
					} else {
						callStudent.setVisibility(View.GONE);
						skip_current_student.setVisibility(View.GONE);
						miss_test.setVisibility(View.GONE);
					}
					// The "waiting student" heading is set only when IsMain is present.
					currentOrNext.setText("待考考生");
				}

			}

		}
		// These views are read by handler case 4, which the 5-second timer starts posting right
		// after init returns.
		StudentName = (TextView) findViewById(R.id.StudentName);
		StudentNumber = (TextView) findViewById(R.id.StudentNumber);
		no_score_student = (TextView) findViewById(R.id.no_score_student);
	}

	/**
	 * Clears the shared exam state in GlobalSetting and both static mark-sheet copies, so that the
	 * next login fetches everything again.
	 */
	private void exit() {
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		myApp.setStudentList(null);
		myApp.setSystemTime(null);
		myApp.setMarkSheet(null);
		myApp.setIsVirtual(null);
		myApp.setMarkSheet_positon(null);
		MainActivity.infos = null;
		infos = null;
		Intent intent = new Intent(ScanScoreActivity.this, HandOsceLogin.class);
		// CLEAR_TOP removes the activities above the login screen if it is already in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// For E_Type "2" the upload receiver is told to stop its socket.
		if (myApp.getLoginItem().E_Type.equals("2")) {
			Intent intent_service = new Intent();
			intent_service.setAction("com.upload.BroadcastReceiver");
			intent_service.putExtra("stopSocket", "stopSocket");
			sendBroadcast(intent_service);
		}
		// The receiver was registered in onCreate; this activity is not finished here, and later
		// refresh broadcasts no longer reach it.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

	@Override
	protected void onResume() {
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		// Clearing the flag means RemindTask2 fetches only after something sets ScanUpdata to true
		// again during this resume.
		myApp.ScanUpdata = false;
		// A new polling timer is made on every resume because onPause cancels and drops the
		// previous one.
		timer_currentVirtualState = new Timer();
		timer_currentVirtualState.schedule(new RemindTask2(), 0, 5000);
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		String timePlanValue = sp.getString("timePlan", "1");
		if (info.E_Type.equals("1")) {
			if (timePlanValue.equals("2")) {
				GeneralExamination.setVisibility(View.GONE);
			} else {
				GeneralExamination.setVisibility(View.VISIBLE);
			}
		}
		// Rebuilds the list on return from other screens; on the first resume the adapter already
		// exists, because init created it.
		if (listAdapter != null) {
			getStudentInfo2();
			getStudentArray(1);
		}

		Log.i(TAG, "onResume: ");
		// Same name and number row rules as onCreate, applied again because the settings screen
		// can change them.
		if (sp.contains("nameCheck")) {
			if (sp.getString("nameCheck", null).equals("true")) {
				nameL.setVisibility(View.VISIBLE);
			} else {
				nameL.setVisibility(View.GONE);
			}
		} else {
			nameL.setVisibility(View.VISIBLE);
		}

		if (sp.contains("numCheck")) {
			if (sp.getString("numCheck", null).equals("true")) {
				if (myApp.getIsVirtual() != null
						&& myApp.getIsVirtual().equals("0")) {
					numL.setVisibility(View.VISIBLE);
				}
			} else {
				numL.setVisibility(View.GONE);
			}
		} else {
			if (myApp.getIsVirtual() != null
					&& myApp.getIsVirtual().equals("0")) {
				numL.setVisibility(View.VISIBLE);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause: ");
		if (timer_currentVirtualState != null) {
			timer_currentVirtualState.cancel();
			timer_currentVirtualState = null;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart: ");
	}

	@Override
	protected void onDestroy() {
		// Cancels the three timers so that their tasks stop posting to this activity's handler.
		super.onDestroy();
		Log.i(TAG, "onDestroy: ");

		if (timer != null) {
			timer.cancel();
		}
		if (timer_current != null) {
			timer_current.cancel();
			Log.i("timer_current", "timer_current");
		}
		if (timer_currentVirtualState != null) {
			timer_currentVirtualState.cancel();
		}
	}

	/**
	 * POSTs the login's EU_ID to SearchMarkSheet on the host stored under "osveip" and stores the
	 * parsed MarkSheetNew in both the static field and the application; without "osveip" nothing
	 * is requested.
	 */
	private void getMarkSheetInfo() {
		final GlobalSetting myApp = ((GlobalSetting) getApplication());
		if (myApp.gLoginItem != null) {
			loginItem = myApp.gLoginItem;
			SharedPreferences sp = getSharedPreferences("user_info",
					MODE_PRIVATE);
			if (sp.contains("osveip")) {
				String BaseUrl = sp.getString("osveip", null);
				String url = "http://";
				url = url + BaseUrl
						+ "/AppDataInterface/HandScore.aspx/SearchMarkSheet";
				Ion.with(this).load(url)
						.setBodyParameter("EU_ID", loginItem.EU_ID)
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e,
									JsonObject result) {
								// Parse failures, including a missing reply, are printed and leave
								// the previous mark sheet in place.
								try {
									Gson gson = new Gson();
									Type type = new TypeToken<MarkSheetNew>() {}.getType();
									infos = gson.fromJson(result, type);
									myApp.setMarkSheet(infos);
								} catch (Exception eJson) {

									System.out.println(eJson);
								}
							}
						});

			}

		}
	}

	/**
	 * Asks the server for its current time and adds the round trip, e.g. a reply of 10:00:00 that
	 * took 250 ms gives 10:00:00.250, which formats back to 10:00:00.
	 */
	public void getSystemTime() {
		long time1 = System.currentTimeMillis();
		Log.i("getSystemTime: ", String.valueOf(time1));
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		if (sp.contains("osveip")) {
			String BaseUrl = sp.getString("osveip", null);
			String url = "http://";
			url = url
					+ BaseUrl
					+ "/AppDataInterface/HandScore.aspx/SearchCurrentSystemDatetime";
			Ion.with(this).load(url).asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {
							// The raw server string, not the adjusted value, is kept in
							// systemTime; the adjusted one is only logged.
							systemTime = result;
							Log.i("systemTime ", systemTime);
							long time2 = System.currentTimeMillis() - time1;
							Log.i("time2", String.valueOf(time2));
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							Date nowDate = null;
							try {
								nowDate = df.parse(systemTime);
							} catch (ParseException e1) {
								e.printStackTrace();
							}
							Date newDate2 = new Date(nowDate.getTime() + time2);
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String dateOk = simpleDateFormat.format(newDate2);
							Log.i("systemTime", "------result------" + dateOk);
							Log.i(TAG, "systemTime: " + systemTime);
						}
					});
		}

	}

	/**
	 * Finds the scanned student (gStudentId) in the cached list and decides between binding,
	 * warning, waiting, scoring or comparing; index follows the position, because the rows and
	 * gStudents.student_list are built in the same order.
	 */
	public void getLocalstundentinfo() {
		int index = -1;
		GlobalSetting myApp = ((GlobalSetting) getApplication());

		for (HashMap<String, Object> mp : myApp.getStudentList()) {
			index += 1;
			String sUid = (String) mp.get("U_ID");
			Log.i(TAG, "getLocalstundentinfo: " + sUid + "--"
					+ myApp.gStudentId);
			if (sUid.equals(myApp.gStudentId)) {
				Binded1 = false;
				// Start and end times are prefixed with the first five characters of the system
				// time, the "yyyy-" part, so they parse with the "yyyy-MM-dd HH:mm:ss" pattern
				// toScore uses.
				sStartTime = myApp.getSystemTime().substring(0, 5)
						+ (String) mp.get("itemTime");
				sEndTime = myApp.getSystemTime().substring(0, 5)
						+ (String) mp.get("itemEndTime");
				state = (String) mp.get("itemZhuangtai");
				String state_SE = (String)mp.get("SE_Status");
				myApp.setMarkSheet_positon((String) mp.get("MS_ID"));// 存储当前考生的MS_ID
				Log.i("toScore:", state);
				Log.i(TAG, "getLocalstundentinfo-1" + sStartTime);
				Log.i("hhh","myApp.getLoginItem().IsMain "+myApp.getLoginItem().IsMain+"state_SE"+state_SE);
				if(state_SE!=null) {
					// In E_Type "2" a judge whose IsMain is not "1" cannot start a student whose
					// SE_Status is not "1"; they get a dialog asking them to wait for the main
					// judge.
					if (myApp.getLoginItem().IsMain != null && (!myApp.getLoginItem().IsMain.equals("1") && !state_SE.equals("1")) && myApp.getLoginItem().E_Type.equals("2")) {
						dialog("请等待主评委开始考试");
						return;
					}
				}
				break;

			}
		}
		// Not found in the list: non-virtual rooms ask the server to bind the student; a set
		// Binded1, left by an earlier bind answer of 3, shows a warning instead; virtual rooms
		// bind when no warning is pending.
		if (sStartTime == null) {
			if(myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("0")) {
				getVirtualInfo();
			}
			// Binded1 is set in the bind callback, which then refreshes the list and posts handler
			// message 2, which calls this method again; that second call is the one that sees the
			// flag.
			if (Binded1 == true) {
				if (myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("1")) {
					Toast.makeText(this, "其他评委已对此考生进行了扫码，请勿重复扫码",
							Toast.LENGTH_LONG).show();
					Binded1 = false;
				} else if (myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("0")) {
					Toast.makeText(this, "请考生确认考试时间是否是今天",
							Toast.LENGTH_LONG).show();
					Binded1 = false;
				}

			} else if(myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("1")){
                getVirtualInfo();
            }
		} else {
			// Without a mark sheet scoring cannot start, so it is requested again and the user is
			// asked to wait.
			if (infos == null || infos.mark_sheet_list == null) {
				getMarkSheetInfo();
				AlertMessage("评分表未下载成功，请稍候");
			} else {
				if (info != null && info.E_Type != null) {
					if (info.E_Type.equals("1")) {
						Log.i(TAG, "getLocalstundentinfo: " + info.E_Type);
						toScore();
						Binded1 = false;
					} else {
						if (myApp.getLoginItem() != null) {
							SimpleDateFormat format = new SimpleDateFormat(
									"MM-dd HH:mm:ss");
							if(myApp.getIsVirtual().equals("1") ){
								try {
									// Example: start 09:00:00, end 09:20:00 on the same day,
									// Score_Time_Num "5": 20 min minus 5 min gives examTime 900000
									// ms.
									examTime = format.parse(myApp.gStudents.student_list.get(index).Exam_EndTime).getTime()
											- format.parse(myApp.gStudents.student_list.get(index).Exam_StartTime).getTime()
											- Long.parseLong(myApp.getLoginItem().Score_Time_Num) * 60 * 1000;
								} catch (ParseException e) {
									e.printStackTrace();
								}
								long scoreElapseTime = Long.parseLong(myApp
										.getLoginItem().Score_Time_Num) * 60 * 1000;
								SharedPreferences sp = getSharedPreferences(
										"user_info", MODE_PRIVATE);
								// "putExtra" is stored as "0" before every launch of the scoring
								// screen in this class.
								sp.edit().putString("putExtra", "0").commit();
								Intent intent = new Intent(
										ScanScoreActivity.this,
										ScoreActivityForOsve.class);
								Bundle bundle = new Bundle();
								bundle.putLong("examElapseTime", examTime);
								bundle.putLong("scoreElapseTime", scoreElapseTime);
								bundle.putInt("studentTimeState",
										StudentTimeState.In.ordinal());
								intent.putExtra("infos", infos);
								intent.putExtra("bundle", bundle);
								startActivity(intent);
								// Only the main judge announces the start with "StudentBegin" and
								// records the student as the socket's current UID.
								if(myApp.getLoginItem().IsMain!=null && myApp.getLoginItem().IsMain.equals("1")) {
									Gson gson = new Gson();
									Map<String, Object> content = new HashMap<String, Object>();
									content.put("Student_ID", UserID);
									String StudentBegin = "StudentBegin " + gson.toJson(content);
									Intent intent_service = new Intent();
									intent_service.setAction("com.upload.BroadcastReceiver");
									intent_service.putExtra("sendContent", StudentBegin);
									sendBroadcast(intent_service);
									myApp.setSocketUID(UserID);
								}
							}else{
								try {
									examTime = format.parse(myApp.gStudents.student_list.get(index).Exam_EndTime).getTime()
											- format.parse(myApp.gStudents.student_list.get(index).Exam_StartTime).getTime()
											- Long.parseLong(
											myApp.getLoginItem().Score_Time_Num)
											* 60 * 1000;
								} catch (ParseException e) {
									e.printStackTrace();
								}
								long scoreElapseTime = Long.parseLong(myApp
										.getLoginItem().Score_Time_Num) * 60 * 1000;
								SharedPreferences sp = getSharedPreferences(
										"user_info", MODE_PRIVATE);
								sp.edit().putString("putExtra", "0").commit();
								// In non-virtual rooms a student whose SE_Status is already "1"
								// goes straight to scoring; otherwise scanToCompare gets the
								// expected current student (sUID, sName, sNumber) and the scanned
								// one side by side.
								for (int j = 0; j < filterStudentArray.size();j++){
									if (filterStudentArray.get(j).get("U_ID").equals(UserID)) {
										if (filterStudentArray.get(j).get("SE_Status").equals("1")) {
											Intent intent = new Intent(this, ScoreActivityForOsve.class);
											Bundle bundle = new Bundle();
											bundle.putLong("examElapseTime", examTime);//给考试计时器赋考试时间
											bundle.putLong("scoreElapseTime", scoreElapseTime);
											bundle.putInt("studentTimeState", StudentTimeState.In.ordinal());
											intent.putExtra("infos", infos);
											intent.putExtra("bundle", bundle);
											startActivity(intent);
											myApp.setSocketUID(UserID);
										}else{
											Intent intent = new Intent(this, scanToCompare.class);
											intent.putExtra("sUID", sUID);
											intent.putExtra("scanUID", UserID);
											intent.putExtra("sName", sName);
											intent.putExtra("sNumber", sNumber);
											intent.putExtra("scanName", scanName);
											intent.putExtra("scanNumber", scanNumber);
											intent.putExtra("examTime", examTime);//给考试计时器赋考试时间
											startActivity(intent);
										}

									}
								}
							}
						}
					}
				}
			}
			Log.i(TAG, "getLocalstundentinfo1" + sStartTime);
		}
	}

	/**
	 * 功能：把以','分隔的字符编码还原为字符串
	 */
	public static String asciiToString(String value) {
		// Example: "65,66" becomes "AB"; each comma-separated piece must be a decimal integer.
		StringBuffer sbu = new StringBuffer();
		String[] chars = value.split(",");
		for (int i = 0; i < chars.length; i++) {
			sbu.append((char) Integer.parseInt(chars[i]));
		}
		return sbu.toString();
	}

	/**
	 * Decodes a QR payload whose fields are split by a character with code 1: the text becomes
	 * decimal codes joined by commas, and that character appears as ",1,".
	 */
	public String[] stringToAscii(String value) {
		StringBuffer sbu = new StringBuffer();
		char[] chars = value.toCharArray();
		String[] code = {};
		for (int i = 0; i < chars.length; i++) {
			if (i != chars.length - 1) {
				sbu.append((int) chars[i]).append(",");
			} else {
				sbu.append((int) chars[i]);
			}
		}
		// Example: "A", code 1, "B", code 1, "C", code 1, "6" becomes "65,1,66,1,67,1,54", splits
		// into four pieces, and decodes to {"A","B","C","6"}; the separator may not come first,
		// and pieces after the fourth are ignored.
		if(sbu.indexOf(",1,")>0&& sbu.toString().split(",1,").length>3){
			String[] strings = sbu.toString().split(",1,");
			String first=null;
			String second=null;
			String third=null;
			String Character=null;
			for (int i = 0; i < strings.length; i++) {
				System.out.println(strings[i] );
				first=strings[0];
				second=strings[1];
				third=strings[2];
				Character=strings[3];
			}
			code = new String[] {ScanScoreActivity.asciiToString(first),
					ScanScoreActivity.asciiToString(second), ScanScoreActivity.asciiToString(third),
					ScanScoreActivity.asciiToString(Character)
			};
		} else {
			// On an invalid payload the returned array stays empty, so callers that check for
			// length 4 reject it.
			Toast.makeText(getApplicationContext(), "这是一个无效的二维码",
					Toast.LENGTH_LONG).show();
		}
		return code;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_QRCODE:
			// Fields are ID, number, name and role; the role must be "6", and any other value gets
			// the not-a-student toast.
			if (resultCode == RESULT_OK) {// 获得扫码结果
				String code = data.getStringExtra("SCAN_RESULT");
				String[] result = stringToAscii(code);
				if (result.length == 4) {
					if (result[3].equals("6")) {
						UserID = result[0];
						// Clearing sStartTime lets getLocalstundentinfo tell whether this scan was
						// found in the list.
						sStartTime = null;
						scanName = result[2];
						scanNumber = result[1];
						GlobalSetting myApp = ((GlobalSetting) getApplication());
						myApp.gStudentId = UserID;
						// When contest is set, the scanned details are confirmed in a dialog
						// before the lookup runs.
						if (myApp.contest){
							DialogScan();
						}else{
							getLocalstundentinfo();
						}

					} else {
						Toast.makeText(getApplicationContext(), "当前用户角色不是考生",
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(getApplicationContext(), "这是一个无效的二维码",
							Toast.LENGTH_LONG).show();
				}
			} else if (resultCode == 300) {
				String code = data.getStringExtra("result");
				String[] result = stringToAscii(code);
				if (result.length == 4) {
					if (result[3].equals("6")) {
						UserID = result[0];
						scanName = result[2];
						scanNumber = result[1];
						sStartTime = null;
					}else{
						Toast.makeText(getApplicationContext(), "当前用户角色不是考生",
								Toast.LENGTH_LONG).show();
						break;
					}
					GlobalSetting myApp = ((GlobalSetting) getApplication());
					myApp.gStudentId = UserID;
					if (myApp.contest){
						DialogScan();
					}else{
						getLocalstundentinfo();
					}

				} else {
					Toast.makeText(getApplicationContext(), "这是一个无效的二维码",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}

	}

	/**
	 * POSTs the exam ID, scanned UserID and room to Bindstudent; the reply's "result" code is 0
	 * failure, 1 bound, 2 no exam or all students physical, 3 wrong room or, in virtual rooms,
	 * already scanned by another judge.
	 */
	private void getVirtualInfo() {
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		if (sp.contains("osveip")) {
			// Without a scanned UserID no request is made.
			if (UserID != null) {
				GlobalSetting myApp = ((GlobalSetting) getApplication());
				Log.i("zzz1", myApp.getIsVirtual());
				LoginInfoType loginItem = myApp.gLoginItem;
				String BaseUrl = sp.getString("osveip", null);
				String url = "http://";
				url = url + BaseUrl + "/AppDataInterface/HandScore.aspx/Bindstudent";
				Ion.with(this)
						.load(url)
						.setBodyParameter("tempExamTableId", loginItem.E_ID)
						.setBodyParameter("UserID", UserID)
						.setBodyParameter("Room_ID", loginItem.Room_ID)
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								if (e != null) {
									Toast.makeText(getApplicationContext(),
											"不知为何绑定不上考生", Toast.LENGTH_LONG).show();
								} else {
									Log.i("result", String.valueOf(result));
									Log.i("UserID", UserID);
									String st = "";
									try {
										st = new JSONObject(result.toString()).get(
												"result").toString();
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									GlobalSetting myApp = ((GlobalSetting) getApplication());
									switch (Integer.parseInt(st)) {
									case 0:
										Toast.makeText(getApplicationContext(),
												"不知为何绑定不上考生", Toast.LENGTH_LONG)
												.show();
										break;
									case 1:
										myApp.gStudentId = UserID;
										// A successful bind refreshes the list, and that refresh
										// posts message 2, which repeats the lookup with the new
										// row present.
										getStudentInfo1();
										break;
									case 2:
										Log.i("zzz",myApp.getIsVirtual());
										if(myApp.getIsVirtual().equals("0")) {
											Toast.makeText(getApplicationContext(),
													"当前考生无考试", Toast.LENGTH_SHORT)
													.show();
										}else if(myApp.getIsVirtual().equals("1")){
											Toast.makeText(getApplicationContext(),
													"当前队列中所有考生都是实体考生", Toast.LENGTH_SHORT)
													.show();
										}
										break;
									case 3:
										if(myApp.getIsVirtual().equals("0")){
											Toast.makeText(getApplicationContext(),
													"此考生不在当前房间考试。", Toast.LENGTH_SHORT)
													.show();
										}else {
											myApp.gStudentId = UserID;
											Binded1 = true;
											getStudentInfo1();
										}
										break;
									}
								}
							}
						});
			}
		}
	}
	
	/**
	 * Decides whether the scanned student can be scored now, comparing server time with the slot:
	 * lInterval1 is now minus start, lInterval2 is end minus now, and timePlan picks the rule
	 * outside the slot.
	 */
	private void toScore() {
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		String timePlanValue = sp.getString("timePlan", "1");
		GlobalSetting myApp = ((GlobalSetting) getApplication());

		SimpleDateFormat myFormat01 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		try {
			dateSystem = myFormat01.parse(myApp.getSystemTime()); // 系统时间
			dateStart = myFormat01.parse(sStartTime); // 开始时间
			dateEnd = myFormat01.parse(sEndTime); // 结束时间

			// Example: slot 09:00–09:20, now 09:05, Score_Time_Num "5": lInterval2 is 15 min, more
			// than 5, so exam 10 min and score 5 min; at 09:17 lInterval2 is 3 min, so exam 0 and
			// score 3 min.
			long lInterval1 = dateSystem.getTime() - dateStart.getTime();
			long lInterval2 = dateEnd.getTime() - dateSystem.getTime();
			long examElapseTime = (long) ((Double.valueOf(myApp.getLoginItem().Exam_Time_Num) * 60 * 1000));
			long scoreElapseTime = (long) (Double.valueOf(myApp
					.getLoginItem().Score_Time_Num) * 60 * 1000);
			// Before the start the exam timer also covers the waiting time, because it is measured
			// from now to the end minus scoring time; after the end neither field is recomputed.
			if (lInterval1 < 0) {
				examElapsedTime = lInterval2 - scoreElapseTime;
				scoreElapsedTime = scoreElapseTime;
			} else if (lInterval1 >= 0 && lInterval2 >= 0) {
				if (lInterval2 > scoreElapseTime) {
					examElapsedTime = lInterval2 - scoreElapseTime;
					scoreElapsedTime = scoreElapseTime;
				} else {
					examElapsedTime = 0;
					scoreElapsedTime = lInterval2;

				}
			}
			sp.edit().putString("putExtra", "0").commit();
			Intent intent = new Intent(ScanScoreActivity.this,
					ScoreActivityForOsve.class);
			// Inside the slot a not-examined student opens scoring in the In state.
			if (lInterval1 >= 0 && lInterval2 >= 0 && state.equals("未考")) {
				Bundle bundle = new Bundle();
				bundle.putLong("examElapseTime", examElapsedTime);//给考试计时器赋考试时间
				bundle.putLong("scoreElapseTime", scoreElapsedTime);
				bundle.putInt("studentTimeState", StudentTimeState.In.ordinal());
				intent.putExtra("infos", infos);
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			} else if (lInterval1 < 0 && state.equals("未考")) {
				if (timePlanValue != null && timePlanValue.equals("2")) {
					Bundle bundle = new Bundle();
					bundle.putLong("examElapseTime", examElapsedTime);//给考试计时器赋考试时间
					bundle.putLong("scoreElapseTime", scoreElapsedTime);
					bundle.putInt("studentTimeState", StudentTimeState.Before.ordinal());
					intent.putExtra("infos", infos);
					intent.putExtra("bundle", bundle);
					Log.i("toScore: ", "ssssssssssssssssssssss2");
					startActivity(intent);
				} else if (timePlanValue != null && !timePlanValue.equals("2")) {
					if (timePlanValue.equals("1")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ScanScoreActivity.this,AlertDialog.THEME_HOLO_LIGHT);
						builder.setMessage("当前学生还没有开始考试，请确认是否继续评分？");
						builder.setTitle("提示");
						builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
										int which) {
								Bundle bundle = new Bundle();
								bundle.putLong("examElapseTime", examElapsedTime);//给考试计时器赋考试时间
								bundle.putLong("scoreElapseTime", scoreElapsedTime);
								bundle.putInt("studentTimeState", StudentTimeState.Before.ordinal());
								intent.putExtra("infos", infos);
								intent.putExtra("bundle", bundle);
								Log.i("toScore: ", "ssssssssssssssssssssss2");
								startActivity(intent);
							}
						});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

									}
								});

						builder.create().show();
					} else {
						if (timePlanValue.equals("0")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ScanScoreActivity.this,AlertDialog.THEME_HOLO_LIGHT);
							builder.setMessage("该考生考试时间未到，不能提前评分");
							builder.setTitle("提示");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					}
				}
			} else if (lInterval2 < 0 && state.equals("未考")) {
				if (timePlanValue != null && timePlanValue.equals("2")) {
					Bundle bundle = new Bundle();
					bundle.putInt("studentTimeState", StudentTimeState.Out.ordinal());
					intent.putExtra("infos", infos);
					intent.putExtra("bundle", bundle);
					Log.i("toScore: ", "ssssssssssssssssssssss3");
					startActivity(intent);
				} else if (timePlanValue != null && !timePlanValue.equals("2")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ScanScoreActivity.this,AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("当前学生考试时间已过,请确认是否继续评分？");
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Bundle bundle = new Bundle();
									bundle.putInt("studentTimeState", StudentTimeState.Out.ordinal());
									intent.putExtra("infos", infos);
									intent.putExtra("bundle", bundle);
									Log.i("toScore: ", "ssssssssssssssssssssss3");
									startActivity(intent);
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});

					builder.create().show();
				}
			} else if (state.equals("已考")) {
				Toast toast = Toast.makeText(context, "该考生已评分", Toast.LENGTH_SHORT);
				toast.show();
			}

		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Same fetch as getStudentInfo2, except labels always come from Status and isVirtual is set to
	 * "1" only when the first row is virtual.
	 */
	private void getStudentInfo() {
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		loginItem = myApp.gLoginItem;
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		if (sp.contains("osveip")) {
			String BaseUrl = sp.getString("osveip", null);
			String url = "http://";
			url = url + BaseUrl
					+ "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
			Ion.with(this).load(url).setBodyParameter("E_ID", loginItem.E_ID)
					.setBodyParameter("ES_ID", loginItem.ES_ID)
					.setBodyParameter("Room_ID", loginItem.Room_ID)
					.setBodyParameter("U_ID", loginItem.U_ID)
					.setBodyParameter("search_type", "1")
					.setBodyParameter("search_keyword", "")
					.setBodyParameter("page_index", "1")
					.setBodyParameter("page_size", "1000").asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							if (e == null) {
								DecimalFormat df = new DecimalFormat("0.0");
								try {
									filterStudentArray.clear();
									Gson gson = new Gson();
									Type type = new TypeToken<StudentInfo>() {
									}.getType();
									StudentInfo studentInfos = gson.fromJson(
											result, type);
									GlobalSetting myApp = ((GlobalSetting) getApplication());
									myApp.gStudents = studentInfos;
									for (StudentInfo.Student student : studentInfos.student_list) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("itemImage",
												R.drawable.username);
										map.put("itemName", URLDecoder.decode(
												student.U_TrueName, "UTF-8"));
										map.put("itemTime",
												student.Exam_StartTime);
										map.put("itemKaohao", URLDecoder.decode(
												student.EStu_ExamNumber,
												"UTF-8"));
										map.put(
												"itemXuehao",
												URLDecoder.decode(
														student.U_Name,
														"UTF-8"));
										map.put(
												"itemBanJi",
												URLDecoder
														.decode(student.O_Name,
																"UTF-8"));
										map.put(
												"itemZhuangtai",
												Status[Integer
														.parseInt(student.student_state)]);
										map.put("itemFenshu",
												student.student_score);
										map.put("U_ID", student.U_ID);
										map.put("itemEndTime",
												student.Exam_EndTime);
										map.put("IsVirtual",student.IsVirtual);
										map.put("MS_ID",student.MS_ID);
										map.put("SE_Status",student.SE_Status);
										filterStudentArray.add(map);
									}
									if(filterStudentArray.get(0).get("IsVirtual").equals("1")){
										myApp.setIsVirtual("1");
										Log.i("setIsVirtual2", myApp.getIsVirtual());
									}
									// The handler has no case 1, so this message falls to the
									// default branch.
									Message msg = new Message();
									msg.what = 1;
									handler.sendMessage(msg);

									studentArray = getStudentArray(1);
									GlobalSetting myApp2 = ((GlobalSetting) getApplication());
									myApp2.setStudentList(filterStudentArray);
									// Errors while building rows, including an empty list at the
									// virtual check, are swallowed and leave the partial list.
									listAdapter.updateData(filter);
								} catch (Exception eJson) {
								}
							}
						}
					});

		}
	}


	/**
	 * 执行学生信息更新的方法
	 */
	private void getStudentInfo2() {
		final GlobalSetting myApp = ((GlobalSetting) getApplication());

		// A cached application list is reused without a network call; after this assignment the
		// activity and GlobalSetting share one list object, so a later clear() also empties the
		// application's copy until rows are added back.
		if (myApp.gStudnetArray != null) {
			filterStudentArray = myApp.gStudnetArray;
			studentArray = getStudentArray(1);
			if (listAdapter == null) {
				context = ScanScoreActivity.this;
				listAdapter = new listAdapter(context, studentArray);
			}
			listAdapter.updateData(studentArray);
			if (studentArray != null) {
				scoredCount.setText("(" + String.valueOf(studentArray.size())
						+ ")");
			}

		} else if (myApp.gLoginItem != null) {
			loginItem = myApp.gLoginItem;
			SharedPreferences sp = getSharedPreferences("user_info",
					MODE_PRIVATE);
			if (sp.contains("osveip")) {
				String BaseUrl = sp.getString("osveip", null);
				String url = "http://";
				url = url
						+ BaseUrl
						+ "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
				Ion.with(this).load(url)
						.setBodyParameter("E_ID", loginItem.E_ID)
						.setBodyParameter("ES_ID", loginItem.ES_ID)
						.setBodyParameter("Room_ID", loginItem.Room_ID)
						.setBodyParameter("U_ID", loginItem.U_ID)
						.setBodyParameter("search_type", "1")
						.setBodyParameter("search_keyword", "")
						.setBodyParameter("page_index", "1")
						.setBodyParameter("page_size", "1000").asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e,
									JsonObject result) {
								if (e != null) {
									Message msg = new Message();
									handler.sendMessage(msg);
									msg.what = 3;
								} else {
									DecimalFormat df = new DecimalFormat("0.0");
									try {
										filterStudentArray.clear();
										Gson gson = new Gson();
										Type type = new TypeToken<StudentInfo>() {
										}.getType();
										StudentInfo studentInfos = gson
												.fromJson(result, type);
										GlobalSetting myApp = ((GlobalSetting) getApplication());
										myApp.gStudents = studentInfos;
										for (StudentInfo.Student student : studentInfos.student_list) {
											HashMap<String, Object> map = new HashMap<String, Object>();
											map.put("itemImage",
													R.drawable.username);
											map.put(
													"itemName",
													URLDecoder.decode(
															student.U_TrueName,
															"UTF-8"));
											map.put("itemTime",
													student.Exam_StartTime);
											map.put("itemKaohao",
													URLDecoder.decode(
															student.EStu_ExamNumber,
															"UTF-8"));
											map.put(
													"itemXuehao",
													URLDecoder.decode(
															student.U_Name,
															"UTF-8"));
											map.put(
													"itemBanJi",
													URLDecoder.decode(
															student.O_Name,
															"UTF-8"));
											// E_Type "2" labels come from SE_Status through
											// StatusResponse; other types label student_state
											// through Status.
											map.put(
													"itemZhuangtai",
													myApp.getLoginItem().E_Type.equals("2") ? StatusResponse[Integer.parseInt(student.SE_Status)] : Status[Integer
															.parseInt(student.student_state)]);
											map.put("itemFenshu",
													student.student_score);
											map.put("U_ID", student.U_ID);
											map.put("itemEndTime",
													student.Exam_EndTime);
											map.put("IsVirtual",student.IsVirtual);
											map.put("MS_ID",student.MS_ID);
											map.put("SE_Status",student.SE_Status);
											filterStudentArray.add(map);
										}
										// isVirtual becomes "1" as soon as any row is virtual,
										// e.g. [0,0,1] gives "1"; if no row is, the last write
										// leaves "0", and an empty list leaves it unchanged.
										for(int i=0;i<filterStudentArray.size();i++){
											if(filterStudentArray.get(i).get("IsVirtual").equals("1")){
												myApp.setIsVirtual("1");
												break;
											}else{
												myApp.setIsVirtual("0");
											}
										}
										studentArray = getStudentArray(1);
										myApp.setStudentList(filterStudentArray);
										listAdapter
												.updateData(studentArray);
										scoredCount
												.setText("("
														+ String.valueOf(studentArray
														.size()) + ")");
									} catch (Exception eJson) {
									}
								}
							}
						});

			}
		}
	}

	/**
	 * 执行学生信息更新的方法
	 */
	private void getStudentInfo1() {
		// Refetches the list after a bind; unlike getStudentInfo2 it keeps the application's
		// isVirtual as is, and finishes by posting message 2 to repeat the lookup.
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		loginItem = myApp.gLoginItem;
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		if (sp.contains("osveip")) {
			String BaseUrl = sp.getString("osveip", null);
			String url = "http://";
			url = url + BaseUrl
					+ "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
			Ion.with(this).load(url).setBodyParameter("E_ID", loginItem.E_ID)
					.setBodyParameter("ES_ID", loginItem.ES_ID)
					.setBodyParameter("Room_ID", loginItem.Room_ID)
					.setBodyParameter("U_ID", loginItem.U_ID)
					.setBodyParameter("search_type", "1")
					.setBodyParameter("search_keyword", "")
					.setBodyParameter("page_index", "1")
					.setBodyParameter("page_size", "1000").asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							if (e != null) {
								Message msg = new Message();
								handler.sendMessage(msg);
								msg.what = 3;
							} else {
								DecimalFormat df = new DecimalFormat("0.0");
								try {
									filterStudentArray.clear();
									Gson gson = new Gson();
									Type type = new TypeToken<StudentInfo>() {
									}.getType();
									StudentInfo studentInfos = gson.fromJson(
											result, type);
									GlobalSetting myApp = ((GlobalSetting) getApplication());
									myApp.gStudents = studentInfos;
									for (StudentInfo.Student student : studentInfos.student_list) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("itemImage",
												R.drawable.username);
										map.put("itemName", URLDecoder.decode(
												student.U_TrueName, "UTF-8"));
										map.put("itemTime",
												student.Exam_StartTime);
										map.put("itemKaohao", URLDecoder.decode(
												student.EStu_ExamNumber,
												"UTF-8"));
										map.put(
												"itemXuehao",
												URLDecoder.decode(
														student.U_Name,
														"UTF-8"));
										map.put(
												"itemBanJi",
												URLDecoder
														.decode(student.O_Name,
																"UTF-8"));
										map.put(
												"itemZhuangtai",
												myApp.getLoginItem().E_Type.equals("2") ? StatusResponse[Integer.parseInt(student.SE_Status)] : Status[Integer
														.parseInt(student.student_state)]);
										map.put("itemFenshu",
												student.student_score);
										map.put("U_ID", student.U_ID);
										map.put("itemEndTime",
												student.Exam_EndTime);
										map.put("IsVirtual",student.IsVirtual);
										map.put("MS_ID",student.MS_ID);
										map.put("SE_Status", student.SE_Status);
										filterStudentArray.add(map);
									}

									studentArray = getStudentArray(1);
									myApp.setStudentList(filterStudentArray);
									listAdapter.updateData(filter);
									scoredCount.setText("("+ String.valueOf(filter.size()) + ")");

									Message msg = new Message();
									handler.sendMessage(msg);
									msg.what = 2;
								} catch (Exception eJson) {
								}
							}
						}
					});

		}
	}

	/**
	 * With 1, rebuilds filter from the full list and pushes it to the adapter and count label;
	 * every call in this class passes 1, and any other value makes filter the full list.
	 */
	private ArrayList<HashMap<String, Object>> getStudentArray(int nIndex) {
		switch (nIndex) {
		case 1:
			filter.clear();
			for (int i = 0; i < filterStudentArray.size(); i++) {

				HashMap<String, Object> map = filterStudentArray.get(i);
				String sState = (String) map.get("itemZhuangtai");
				String sStateResponse =(String) map.get("SE_Status");
				String itemFenshu = (String) map.get("itemFenshu");
				GlobalSetting myApp = ((GlobalSetting) getApplication());
				// E_Type "2" counts a row as done when SE_Status is "3" or a score is present;
				// when no row matches, the count label keeps its old text.
				if(myApp.getLoginItem().E_Type.equals("2")) {
					if(sStateResponse.equals("3")||!itemFenshu.equals("")){
						filter.add(map);
						Log.i(TAG, "getStudentArray: " + filter);
						if (listAdapter == null) {
							context = ScanScoreActivity.this;
							listAdapter = new listAdapter(context, studentArray);
						}
						listAdapter.updateData(filter);
						scoredCount.setText("(" + String.valueOf(filter.size()) + ")");
					}
				}else {
					// Other types keep rows labelled Status[2] or "未上传" (not uploaded), and the
					// count label is rewritten for every row.
					if (sState == Status[2] || sState == "未上传") {


						filter.add(map);
						Log.i(TAG, "getStudentArray: " + filter);
						if (listAdapter == null) {
							context = ScanScoreActivity.this;
							listAdapter = new listAdapter(context, studentArray);
						}
						listAdapter.updateData(filter);
						scoredCount.setText("(" + String.valueOf(filter.size()) + ")");
					} else {
						scoredCount.setText("(" + String.valueOf(filter.size()) + ")");
					}
				}

				String name = (String) map.get("itemName");

			}
			break;
		default:
			filter = filterStudentArray;
			break;
		}

		return filter;
	}

	/**
	 * Starts a SocThread that uses the two handler fields.
	 */
	public void startSocket() {
		socketThread = new SocThread(mhandler, mhandlerSend, this);
		socketThread.start();
	}

	/**
	 * Stops the loop flag first, then closes the thread's connection and drops the reference.
	 */
	private void stopSocket() {
		socketThread.isRun = false;
		socketThread.close();
		socketThread = null;
		Log.i(TAG, "Socket已终止");
	}

	/**
	 * Runs on the timer thread: picks the current student, records the fields handler cases 4 and
	 * 5 display, and recounts unscored rows; any exception, such as a missing system time, is
	 * logged and skips the rest of the pass.
	 */
	public void checkCurrentStudent() {
		int i = 0;
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		try {

			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			GlobalSetting myApp = ((GlobalSetting) getApplication());
			studentNoScore = 0;
			for (HashMap<String, Object> mp : myApp.gStudnetArray) {
				Log.i("checkCurrentStudent", "zzzzzzzzzzzzzzzzzzzzzzzz");

				String sStartTime = myApp.getSystemTime().substring(0, 5)
						+ (String) mp.get("itemTime");
				String sEndTime = myApp.getSystemTime().substring(0, 5)
						+ (String) mp.get("itemEndTime");
				// Times are parsed for every row before its status is checked, so one unparseable
				// row ends the pass.
				dateSystem = format.parse(myApp.getSystemTime()); // 系统时间
				dateStart = format.parse(sStartTime); // 开始时间
				dateEnd = format.parse((sEndTime)); // 结束时间
				long lInterval1 = dateSystem.getTime() - dateStart.getTime();
				long lInterval2 = dateEnd.getTime() - dateSystem.getTime();
				if (info != null && info.E_Type != null) {
					// E_Type "1" skips rows that are not "未考" (not examined); if even the last row
					// is examined, it is shown as ended, and i counts skipped rows so that it
					// equals the row's position.
					if (info.E_Type.equals("1")) {
						if (!mp.get("itemZhuangtai").equals("未考")) {
							if (mp.get("itemZhuangtai").equals("已考")
									&& i == myApp.gStudnetArray.size() - 1) {
								Message message = new Message();
								message.what = 5;
								// In a virtual room a virtual row is shown by its position, e.g. i
								// = 1 gives "第 2 位考生" (the 2nd student), and the number row is
								// hidden.
								if (myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("1") && mp.get("IsVirtual").equals("1")) {
									sName = "第 "+(i+1)+" 位考生";
									virtualIsTrue = false;
								} else {
									virtualIsTrue = true;
									sName = (String) mp
											.get("itemName");

								}
								sNumber = (String) mp
										.get("itemXuehao");
								sTime = myApp.getSystemTime().substring(0, 5)
										+ (String) mp.get("itemTime");

								Bundle bundle = new Bundle();
								bundle.putString("examStation", "已结束");
								message.setData(bundle);
								handler.sendMessage(message);
							}
							i = i + 1;
							continue;
						}
						Message message = new Message();
						message.what = 5;
						if (myApp.getIsVirtual() != null && myApp.getIsVirtual().equals("1") && mp.get("IsVirtual").equals("1")) {
							sName = "第 "+(i+1)+" 位考生";
							virtualIsTrue = false;
						} else {
							virtualIsTrue = true;
							sName = (String) mp
									.get("itemName");

						}
						sNumber = (String) mp
								.get("itemXuehao");
						sTime = myApp.getSystemTime().substring(0, 5)
								+ (String) mp.get("itemTime");

						Bundle bundle = new Bundle();
						// The first not-examined row is shown as started or not started by
						// comparing system time with its start.
						if (dateSystem.getTime() >= dateStart.getTime()) {
							bundle.putString("examStation", "已开始");
						} else if (dateSystem.getTime() < dateStart.getTime()) {
							bundle.putString("examStation", "未开始");
						}
						message.setData(bundle);
						handler.sendMessage(message);
						break;
					} else {
						sName = (String) mp
								.get("itemName");
						sNumber = (String) mp
								.get("itemXuehao");
						sUID = (String) mp
								.get("U_ID");
						if (!mp.get("itemZhuangtai").equals("未考")) {
							continue;
						}
						break;
					}

				}

			}
			Log.i("studentNoScore4", "" + studentNoScore);
			// The count restarts at 0 on each pass, and only rows labelled not examined add to it.
			for (HashMap<String, Object> mp : myApp.gStudnetArray) {
				if (info.E_Type.equals("2")) {
					if (mp.get("itemZhuangtai").equals("未考")) {
						studentNoScore += 1;
						Log.i("studentNoScore2", "" + studentNoScore);
						continue;
					}
				} else {
					if (info.E_Type.equals("1")) {
						if (mp.get("itemZhuangtai").equals("未考")) {
							studentNoScore += 1;
							Log.i("studentNoScore3", "" + studentNoScore);
						}
					}
				}
			}
			Log.i("studentNoScore", "" + studentNoScore);
			Message message = new Message();
			message.what = 4;
			handler.sendMessage(message);

		} catch (Exception eJson) {

			Log.i("checkCurrentStudent", "checkCurrentStudent: "
					+ eJson.toString());
		}
	}

	// 定时刷新当前考生信息
	private class RemindTask1 extends TimerTask {
		public void run() {

			checkCurrentStudent();
			Log.i("studentNoScore1", "" + studentNoScore);
			Message message = new Message(); // 刷新考生Detail区域的数据
			message.what = 4;
			handler.sendMessage(message);

		}
	}

	// 切换到此View后执行轮询过程
	private class RemindTask2 extends TimerTask {
		/**
		 * Refreshes the list only while ScanUpdata is true; onResume clears the flag and onPause
		 * stops the timer.
		 */
		public void run() {
			GlobalSetting myApp = ((GlobalSetting) getApplication());
			Log.i("uploadScan3", "" + myApp.ScanUpdata);
			if (myApp.ScanUpdata) {

				Log.i("RemindTask2", "RemindTask2");
				getStudentInfoToRefresh();
			}
		}
	}

	// 每次执行把本地保存的系统时间加一秒
	private class RemindTask extends TimerTask {
		/**
		 * Adds one second to systemTime and publishes it, e.g. 10:00:59 becomes 10:01:00; nothing
		 * changes while systemTime is null.
		 */
		public void run() {
			if (systemTime != null) {
				String pattern = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
				Date date = null;
				try {
					date = dateFormat.parse(systemTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.SECOND, 1);
				systemTime = dateFormat.format(calendar.getTime());
				Log.e("zzzzzzzzzzzz", systemTime);
				GlobalSetting myApp = ((GlobalSetting) getApplication());
				myApp.setSystemTime(systemTime);
			}
		}
	}

	/**
	 * Same fetch and row building as getStudentInfo2, but network errors are ignored silently, and
	 * only getStudentArray updates the screen.
	 */
	private void getStudentInfoToRefresh() {
		GlobalSetting myApp = ((GlobalSetting) getApplication());
		loginItem = myApp.gLoginItem;
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		if (sp.contains("osveip")) {
			String BaseUrl = sp.getString("osveip", null);
			String url = "http://";
			url = url + BaseUrl
					+ "/AppDataInterface/HandScore.aspx/SearchStudentInfo";
			Ion.with(this).load(url).setBodyParameter("E_ID", loginItem.E_ID)
					.setBodyParameter("ES_ID", loginItem.ES_ID)
					.setBodyParameter("Room_ID", loginItem.Room_ID)
					.setBodyParameter("U_ID", loginItem.U_ID)
					.setBodyParameter("search_type", "1")
					.setBodyParameter("search_keyword", "")
					.setBodyParameter("page_index", "1")
					.setBodyParameter("page_size", "1000").asJsonObject()
					.setCallback(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							if (e != null) {

							} else {
								DecimalFormat df = new DecimalFormat("0.0");
								try {
									filterStudentArray.clear();
									Gson gson = new Gson();
									Type type = new TypeToken<StudentInfo>() {
									}.getType();
									StudentInfo studentInfos = gson.fromJson(
											result, type);
									GlobalSetting myApp = ((GlobalSetting) getApplication());
									myApp.gStudents = studentInfos;
									for (StudentInfo.Student student : studentInfos.student_list) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("itemImage",
												R.drawable.username);
										map.put("itemName", URLDecoder.decode(
												student.U_TrueName, "UTF-8"));
										map.put("itemTime",
												student.Exam_StartTime);
										map.put("itemKaohao", URLDecoder.decode(
												student.EStu_ExamNumber,
												"UTF-8"));
										map.put(
												"itemXuehao",
												URLDecoder.decode(
														student.U_Name,
														"UTF-8"));
										map.put(
												"itemBanJi",
												URLDecoder
														.decode(student.O_Name,
																"UTF-8"));
										map.put(
												"itemZhuangtai",
												myApp.getLoginItem().E_Type.equals("2") ? StatusResponse[Integer.parseInt(student.SE_Status)] : Status[Integer
														.parseInt(student.student_state)]);
										map.put("itemFenshu",
												student.student_score);
										map.put("U_ID", student.U_ID);
										map.put("itemEndTime",
												student.Exam_EndTime);
										map.put("IsVirtual",student.IsVirtual);
										map.put("MS_ID",student.MS_ID);
										map.put("SE_Status", student.SE_Status);
										filterStudentArray.add(map);
									}
									for(int i=0;i<filterStudentArray.size();i++){
										if(filterStudentArray.get(i).get("IsVirtual").equals("1")){
											myApp.setIsVirtual("1");
											break;
										}else{
											myApp.setIsVirtual("0");
										}
									}
									GlobalSetting myApp2 = ((GlobalSetting) getApplication());
									myApp2.setStudentList(filterStudentArray);
									getStudentArray(1);
								} catch (Exception eJson) {
								}
							}
						}
					});

		}
	}

	/**
	 * Shows the scanned ID, number and name; only the confirm button runs the lookup.
	 */
	public void DialogScan() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ScanScoreActivity.this,AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage("考生ID："+UserID+"\n"+"考生学/工号："+scanNumber+"\n"+"考生姓名："+scanName);
		builder.setTitle("请确认扫码信息");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						getLocalstundentinfo();
					}

				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}

				});
		AlertDialog dialog = builder.create();
		dialog.show();
		// The dialog cannot be dismissed by back or an outside tap, so the judge must confirm or
		// cancel.
		dialog.setCancelable(false);
	}
	/**
	 * An information dialog whose button only closes it.
	 */
	private void AlertMessage(String strMsg) {
		new AlertDialog.Builder(ScanScoreActivity.this,AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("提示").setMessage(strMsg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {

					}
				}).show();
	}
	/**
	 * Same as AlertMessage; getLocalstundentinfo uses it for the wait-for-main-judge notice.
	 */
	public void dialog(String txt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ScanScoreActivity.this,AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(txt);
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Answer to the scan button's request: the scanner opens if camera permission is now
		// granted, without checking storage again.
		if (requestCode == CAMERACODE) {
			if (Tools.isPermission(ScanScoreActivity.this,
					Manifest.permission.CAMERA)) {
				// 跳转到扫码界面扫码
				Intent intent = new Intent(ScanScoreActivity.this,
						CaptureActivity.class);
				startActivityForResult(intent, REQUEST_QRCODE);

			}
		}
	}

}
