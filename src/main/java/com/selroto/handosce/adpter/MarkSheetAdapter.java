/*
 * Lists downloadable mark sheets with their name, shortened creation date and a download button,
 * and marks a row as downloaded when its position, as a string, is in the shared position list. A
 * download tap checks that list and the network, then registers the sheet with the server on a
 * background thread. Only after the server accepts does the main thread store the serialized sheet
 * in the local "marksheet" table, mark the row, record its position and send a local broadcast. A
 * second entry point stores the first sheet of a new list directly without contacting the server.
 * Other helpers serialize a sheet, read stored sheets back, and show a prompt that opens the login
 * screen.
 */
package com.selroto.handosce.adpter;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handscore.model.MarkSheet;
import com.handscore.model.MarkSheetNew;
import com.koushikdutta.ion.Ion;
import com.selroto.db.DBHelper;
import com.selroto.handosce.HandOsceLogin;
import com.selroto.handosce.R;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MarkSheetAdapter extends BaseAdapter{

	private static final String TAG = "MarkSheetAdapter";
	private Context context;
	private List<MarkSheetNew.MarkData> data;
	private List<HashMap<String, MarkSheet.MarkData>> data1;
	/**
	 * Positions, as decimal strings, of rows already downloaded. The caller's list is held rather
	 * than copied, so positions added after a download also appear in the caller's list.
	 */
	List<String > position_marksheet;
	/**
	 * Shared by all rows and recomputed on every download tap before it is read.
	 */
	boolean position_markBoolean=true;
	private View mContentView;
	boolean outcome;
	public MarkSheetAdapter(Context context, List<MarkSheetNew.MarkData> data
			,List<String> position) {

		this.context=context;
		this.data=data;
		mInflater = LayoutInflater.from(context);
		this.position_marksheet=position;
	}
	
	private LayoutInflater mInflater = null;

	static class ViewHolder {
		public TextView marksheetName;
		public TextView department;
		public TextView preview;
		public TextView down;
		public LinearLayout LinearLayoutMain;
		public LinearLayout downParent;

	}

	@Override
	public int getCount() {
		// A null list yields no rows instead of throwing.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.i("size",""+data.size());
		// A fresh row is inflated on every call and convertView is not reused, so each row's
		// holder and click handler belong to that row alone; mContentView is overwritten each
		// time.
		final ViewHolder holder = new ViewHolder();
		mContentView = mInflater.inflate(R.layout.handosec_marksheet_list, null);
		holder.LinearLayoutMain = (LinearLayout)mContentView.findViewById(R.id.LinearLayoutMain);
		if(holder.LinearLayoutMain != null){
			SupportDisplay.resetAllChildViewParam(holder.LinearLayoutMain, true);
		}
		holder.marksheetName = (TextView) mContentView.findViewById(R.id.marksheetName);
		holder.department = (TextView) mContentView.findViewById(R.id.department);
		holder.preview = (TextView) mContentView.findViewById(R.id.preview);
		holder.down = (TextView) mContentView.findViewById(R.id.down);
		holder.downParent = (LinearLayout)mContentView.findViewById(R.id.downParent);



		if(position % 2 == 0){
			mContentView.setBackgroundResource(R.color.listcolor);
		}else{
			mContentView.setBackgroundResource(R.color.white);
		}
		mContentView.setTag(holder);


		try{
			final GlobalSetting applicationContext=(GlobalSetting) context.getApplicationContext();
			// Names arrive URL-encoded and are decoded as UTF-8 and trimmed; an encoding failure
			// jumps to the catch at the end.
			holder.marksheetName.setText(URLDecoder.decode(data.get(position).MS_Name,"UTF-8").trim());


		// An empty string replaces a null kind so the decode run in the click handler does not
		// receive null.
		if(data.get(position).MSK_Kind==null){
			data.get(position).MSK_Kind="";
		}
			// Keeps characters 2 to 15 of the decoded date, which must be at least 16 characters
			// long; for a value shaped like yyyy-MM-dd HH:mm:ss this gives yy-MM-dd HH:mm.
			holder.department.setText(URLDecoder.decode(data.get(position).MS_CreateDate,"UTF-8").substring(2,16));
		// The first matching position switches the button to its downloaded look and ends the
		// search.
		for (int i=0;i<position_marksheet.size();i++){
			if (String.valueOf(position).equals(position_marksheet.get(i))){
				Log.i("sss",position+"-----------------------"+position_marksheet.get(i));
				holder.downParent.setBackground(null);
				holder.down.setTextColor(context.getResources().getColor(R.color.greensome));
				holder.down.setText("已下载");
				break;
			}
		}

		holder.down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts true, and any match in the position list turns it false, so an already
				// downloaded row does nothing on a tap.
				position_markBoolean=true;
				for (int i=0;i<position_marksheet.size();i++){
					if (String.valueOf(position).equals(position_marksheet.get(i))){
						position_markBoolean=false;
						break;
					}else{
						position_markBoolean=true;
					}
					}
				if (position_markBoolean){
					if (Tools.isNetworkConnected(context)){
									final GlobalSetting applicationContext=(GlobalSetting) context.getApplicationContext();
									if(position_markBoolean==true){
										// Waits off the main thread for the server's reply, then stores
										// the sheet tapped back on it. If registration fails, the row
										// is neither stored nor marked.
										final MarkSheetNew.MarkData sheet = data.get(position);
										// Disabling the button blocks repeat taps while the
										// request is in flight; it is re-enabled on the main
										// thread whether or not registration succeeded.
										holder.down.setEnabled(false);
										new Thread(new Runnable() { public void run() {
										// Runs the blocking server calls here because they wait
										// for replies and must stay off the main thread.
										final boolean uploaded = UploadDownloadedMarkSheet(sheet.MS_ID);
										// Views, the database insert, the toast and the broadcast
										// all run back on the main thread once the reply is known.
										new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
										holder.down.setEnabled(true);
										if(uploaded){
											DBHelper dbHelper = new DBHelper(context);
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											ContentValues contentValues = new ContentValues();
											// The sheet is stored as the byte blob from
											// Tools.saveObject, with its kind and name decoded and
											// the owning user and group alongside.
											contentValues.put("marksheet", Tools.saveObject(sheet));
											//将这条数据标记用户，绑定用户
											if(applicationContext.getU_ID()!=null){
													contentValues.put("osce_user_name",applicationContext.getU_ID());
												}
											try {
												contentValues.put("msk_kind", URLDecoder.decode(sheet.MSK_Kind,"UTF-8"));
												contentValues.put("marksheet_name",URLDecoder.decode(sheet.MS_Name,"UTF-8"));
												// create_time is the local time of storage, not the
												// sheet's own creation date.
												contentValues.put("create_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											contentValues.put("group_id",applicationContext.getGroupId());
											db.insert("marksheet", "", contentValues);
											db.close();
											holder.downParent.setBackground(null);
											holder.down.setTextColor(context.getResources().getColor(R.color.greensome));
											holder.down.setText("已下载");
											// Recording the position keeps the row marked as
											// downloaded on later redraws and blocks a second
											// download of it.
											position_marksheet.add(String.valueOf(position));
											Tools.showToast(context,"下载成功");
											// Local broadcast with action "score" and extra path
											// "one" tells receivers in this process that a new
											// sheet was stored.
											Intent intent = new Intent();
											intent.setAction("score");
											intent.putExtra("path","one");
											LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
										}
										}});
										}}).start();
									}
								}else{
									//提醒用户，网络是不是没打开
									Tools.AlertMessageNetwork("下载失败，请检查网络是否连接",context);
								}
							}
						}
		});

						
				return mContentView;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Reached only after a decode failure; the row is returned with whatever fields
				// were already filled.
				return mContentView;
		}

			
	   /**
	    * Uses Java serialization, so the object must be Serializable; any failure prints the stack
	    * trace and returns an empty array.
	    */
	   public byte[] saveObject(MarkSheet.MarkData ojb){  
	 	  ByteArrayOutputStream baoStream = new ByteArrayOutputStream();  
	        ObjectOutputStream objStream;  
	        byte[] byts = new byte[0];  
			try {  
	             objStream = new ObjectOutputStream(baoStream);  
	            objStream.writeObject(ojb);  
	            objStream.flush();  
	            byts = baoStream.toByteArray();  
	            objStream.close();  
	            baoStream.close();  
	        }  
	        catch(Exception e){  
	            e.printStackTrace();  
	        }  
	        return byts;  
	    }  
	   
	   
   /**
    * Reads every row of the local "marksheet" table and deserializes the blob in column 1 into a
    * single-entry map under "marksheet"; an empty table yields an empty list.
    */
   private List<HashMap<String, MarkSheet.MarkData>> select() {
       // 查询获得游标
       String[] column = {"_id","marksheet"};  
       DBHelper dbHelper = new DBHelper(context);
       SQLiteDatabase db = dbHelper.getReadableDatabase();
       Cursor cursor = db.query("marksheet", column, null, null, null, null, null);
       MarkSheet.MarkData markData = null;
       List<HashMap<String, MarkSheet.MarkData>> list = new ArrayList<HashMap<String,MarkSheet.MarkData>>();
       HashMap<String, MarkSheet.MarkData> item = null;
       // 判断游标是否为空
       if (cursor != null && cursor.getCount() > 0) {
           // 遍历游标
           while (cursor.moveToNext()) {  
       		item = new HashMap<String, MarkSheet.MarkData>();
           	byte[] b = cursor.getBlob(1);    
           	ByteArrayInputStream bi = new ByteArrayInputStream(b);    
           	try {    
           	    ObjectInputStream oi = new ObjectInputStream( bi);    
           	    markData =(MarkSheet.MarkData) oi.readObject();    
           	    oi.close();    
           	    bi.close(); 
   			} catch (IOException e) {
   				e.printStackTrace();
   			} catch (ClassNotFoundException e) {
   				e.printStackTrace();
   			}
           	item.put("marksheet",markData);
           	list.add(item);

	   		} 
           	} 
           	return list;
           	}
           
           	/**
           	 * Shows a two-button prompt: confirm starts the login activity, cancel only closes the
           	 * dialog.
           	 */
           	private void AlertMessage(String strMsg) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
			alert.setTitle("提示").setMessage(strMsg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							Intent intent = new Intent(context,HandOsceLogin.class);
							context.startActivity(intent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
		}	
	   
	   /**
	    * Swaps in the new sheets and downloaded positions together and redraws.
	    */
	   public void updateData(List<MarkSheetNew.MarkData> data,List<String> position ) {
		        
		    	this.data = data;
				this.position_marksheet=position;
		        notifyDataSetChanged();
		      }
		    
	   /**
	    * Redraws with the new list, then stores its first sheet locally without any server call,
	    * so data must hold at least one entry. The stored columns match those written after a
	    * tap-driven download.
	    */
	   public void updateDataOutoDownMarksheet(List<MarkSheetNew.MarkData> data,List<String> position,boolean OutoDownMarksheet ) {
		        
		    	this.data = data;
				this.position_marksheet=position;
		        notifyDataSetChanged();
					DBHelper dbHelper = new DBHelper(context);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					ContentValues contentValues = new ContentValues();
					contentValues.put("marksheet", Tools.saveObject(data.get(0)));
					//将这条数据标记用户，绑定用户
					GlobalSetting applicationContext=(GlobalSetting) context.getApplicationContext();
					if(applicationContext.getU_ID()!=null){
						contentValues.put("osce_user_name",applicationContext.getU_ID());
						}
					try {
						// Null kind becomes empty before decoding, as in getView.
						if(data.get(0).MSK_Kind==null){
							data.get(0).MSK_Kind="";
						}
					contentValues.put("msk_kind", URLDecoder.decode(data.get(0).MSK_Kind,"UTF-8"));
					contentValues.put("marksheet_name",URLDecoder.decode(data.get(0).MS_Name,"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					contentValues.put("group_id",applicationContext.getGroupId());
					contentValues.put("create_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					db.insert("marksheet", "", contentValues);
					db.close();
		    
		      }
	   
	   /**
	    * Posts UID and MS_ID to the server saved under "ipconfig". If the first reply is not a
	    * success, it retries with PW_ID as UID. A U_ID of "-1" returns true without any request.
	    * Blocks until the replies arrive, so it runs off the main thread. U_ID must not be null. A
	    * request that fails returns false.
	    */
	   public boolean UploadDownloadedMarkSheet(String MSID){
			// Starts true so that a U_ID of "-1", which skips the requests, reports success.
			boolean uploaded = true;
			String url = "http://";
			SharedPreferences ser_data = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			//从共享参数得到当前连接的服务器
			String ip =ser_data.getString("ipconfig", "203.0.113.10:8006");
			url+=ip+"/api/MarketItemApi/SaveMarkSheetFavorite";
			GlobalSetting applicationContext=(GlobalSetting) context.getApplicationContext();
			if(!applicationContext.getU_ID().equals("-1")){
					boolean outcome = false;
					try {
						JsonObject json = Ion.with(context)
								.load(url)
								.setBodyParameter("UID",applicationContext.getU_ID())
								.setBodyParameter("MS_ID",MSID)
								.asJsonObject().get();
						// Compares the JSON text of "success": a JSON boolean true prints as true
						// and matches, while a string "true" prints with quotes and does not.
						if(json.get("success").toString().equals("true")) {		
							outcome = true;
						}else {				
							// retry with the PW_ID as UID
							json = Ion.with(context)
									.load(url)
									.setBodyParameter("UID",applicationContext.getPW_ID())
									.setBodyParameter("MS_ID",MSID)
									.asJsonObject().get();
							outcome = json.get("success").toString().equals("true");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					// outcome stays false when either request was interrupted or failed to
					// execute.
					uploaded = outcome;
			}
			return uploaded;
		}
	}
