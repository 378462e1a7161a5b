/*
 * Shows scored mark sheets, each ScoredMarksheet row also read as a key/value map, with its sheet
 * name and how many entries its item list holds. Tapping the count hands the whole list to the
 * GlobalSetting application object and opens GatherScoreActivity with the row position. Tapping
 * preview opens ScoreViewShowActivity with the row's marksheet, name, score, image and optional
 * number and face extras. Share taps go through this adapter's own onClick to the MyClickListener
 * given at construction.
 */
package com.selroto.handosce.adpter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handscore.model.MarkSheetNew;
import com.handscore.model.ScoredMarksheet;
import com.selroto.handosce.GatherScoreActivity;
import com.selroto.handosce.R;
import com.selroto.handosce.RewritePopwindow;
import com.selroto.handosce.ScoreViewShowActivity;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class MarkSheetScoredAdapter extends BaseAdapter implements
		View.OnClickListener {
	private LayoutInflater mInflater = null;
	private Context context;
	private List<ScoredMarksheet> data;
	private MyClickListener mListener;
	String path_excel;
	private View mContentView;
	private RewritePopwindow mPopwindow;

	GlobalSetting myApp;

	public MarkSheetScoredAdapter(Context context,
			List<ScoredMarksheet> data, MyClickListener listener) {
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
		this.mListener = listener;

		// The cast needs the application object to be a GlobalSetting; any other type throws
		// ClassCastException here.
		myApp =(GlobalSetting) context.getApplicationContext();
	}

	@Override
	public void onClick(View v) {
		// mListener must be non-null; the tapped share view carries its row position as an Integer
		// tag.
		mListener.clickListener(v);
	}

	@Override
	public int getCount() {

		// Throws NullPointerException if data is null.
		return data.size();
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
		ViewHolder holder = null;
		final HashMap<String, Object> map = data.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.handosec_marksheet_scored_list, null);
			holder.LinearLayoutMain = (LinearLayout) convertView.findViewById(R.id.LinearLayoutMain5);
			if (holder.LinearLayoutMain != null) {
				SupportDisplay.resetAllChildViewParam(holder.LinearLayoutMain, true);
			}
			holder.origin = (TextView) convertView.findViewById(R.id.origin);
			holder.personCounts = (TextView) convertView
					.findViewById(R.id.personCounts);
			holder.stuName = (TextView) convertView.findViewById(R.id.stuName);
			holder.stuNum = (TextView) convertView.findViewById(R.id.stuNum);
			holder.MarksheetName = (TextView) convertView
					.findViewById(R.id.marksheetName);
			holder.preview = (TextView) convertView.findViewById(R.id.preview);
			holder.share = (TextView) convertView.findViewById(R.id.share);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The position is stored as a String tag and parsed back on click, so the extra matches
		// the row this view is bound to at tap time.
		holder.personCounts.setTag(position+"");
		Log.i("testZnke0", position+"");
		holder.personCounts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("bifk", position+"");
				Intent intent = new Intent(context,GatherScoreActivity.class);
				intent.putExtra("position",Integer.parseInt(v.getTag().toString()));
				Log.i("testZnke1", Integer.parseInt(v.getTag().toString())+"");
				// GatherScoreActivity gets only the index; the list itself goes through the
				// application object, set before the activity starts.
				myApp.setScoredlist(data);
				context.startActivity(intent);
			}
		});

		MarkSheetNew.MarkData data = (MarkSheetNew.MarkData) map.get("marksheet");

		String counts;

		// Counts above 99 are capped: 150 entries show "99+人次", 42 entries show "42人次".
		if (this.data.get(position).getItem_list().size() > 99) {
			counts = "99+";
		} else {
			counts = this.data.get(position).getItem_list().size() + "";
		}

		holder.personCounts.setText(counts + "人次");

		try {
			// If decoding fails, the catch only prints the trace, so a reused view keeps the
			// previous row's name.
			holder.MarksheetName.setText(URLDecoder.decode(
					this.data.get(position).MarksheetName, "UTF-8").trim());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		holder.preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						ScoreViewShowActivity.class);
				intent.putExtra("Osce", "MyMarkSheet");
				intent.putExtra("infos", (Serializable) map.get("marksheet"));
				intent.putExtra("name", map.get("name").toString());

				// number and img_face are optional and checked; name and score are read with
				// toString and must be present.
				if (map.get("number") != null)
					intent.putExtra("number", map.get("number").toString());

				intent.putExtra("score", map.get("score").toString());

				intent.putExtra("img", (byte[]) map.get("img"));
				if (map.get("img_face") != null)
					intent.putExtra("img_face", map.get("img_face").toString());

				context.startActivity(intent);
			}
		});

		// The Integer tag set next is what MyClickListener reads to find the tapped row.
		holder.share.setOnClickListener(this);
		holder.share.setTag(position);
		// Both colours are set on every bind because reused views can come from either parity.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.listcolor);
		} else {
			convertView.setBackgroundResource(R.color.white);
		}

		return convertView;
	}

	public interface MyClickListener {
		void clickListener(View v);
	}

	public void updateData(List<ScoredMarksheet> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	static class ViewHolder {
		public TextView origin;
		public TextView personCounts;
		public TextView MarksheetName;
		public TextView stuName;
		public TextView stuNum;
		public TextView preview;
		public TextView share;
		public LinearLayout LinearLayoutMain;

	}

}
