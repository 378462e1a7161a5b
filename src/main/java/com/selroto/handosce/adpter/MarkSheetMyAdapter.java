/*
 * Shows a list of the user's own mark sheets, each row a HashMap with a MarkSheetNew.MarkData
 * under "marksheet" and a creation time under "CreateTime". Each row shows the decoded sheet name
 * and a shortened time, and has two actions: preview opens PreviewActivity and scored opens
 * ScoreActivity, both with the row's MarkData as the "infos" extra. Row views are reused through a
 * ViewHolder kept as the view's tag, and updateData swaps the whole list.
 */
package com.selroto.handosce.adpter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handscore.model.MarkSheetNew;
import com.selroto.webview.ScoreActivity;
import com.selroto.handosce.PreviewActivity;
import com.selroto.handosce.R;
import com.selroto.utils.SupportDisplay;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class MarkSheetMyAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context context;
	private List<HashMap<String, Object>> data;

	private View mContentView;

	public MarkSheetMyAdapter(Context context,
			List<HashMap<String, Object>> data) {
		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return (data == null) ? 0 : data.size();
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
		// Final so the click listeners made below keep this row's entry, not whatever a reused
		// view shows later.
		final HashMap<String, Object> map = data.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.handosec_marksheet_my_list, null);
			holder.marksheetName = (TextView) convertView
					.findViewById(R.id.marksheetName);
			holder.department = (TextView) convertView
					.findViewById(R.id.department);
			holder.preview = (TextView) convertView.findViewById(R.id.preview);
			holder.scored = (TextView) convertView.findViewById(R.id.scored);
			holder.LinearLayoutMain = (LinearLayout) convertView.findViewById(R.id.LinearLayoutMain4);


			// Scaling runs once, when a row view is first inflated, not on each rebind of a reused
			// view.
			if (holder.LinearLayoutMain != null) {
				SupportDisplay.resetAllChildViewParam(holder.LinearLayoutMain, true);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			MarkSheetNew.MarkData markData = (MarkSheetNew.MarkData) map.get("marksheet");

			// Decoded as UTF-8 and trimmed: "Exam%20A+" decodes to "Exam A " and is shown as "Exam
			// A".
			holder.marksheetName.setText(URLDecoder.decode(markData.MS_Name,
					"UTF-8").trim());

			// Writes back into the shared MarkData, so the object later put in the intents carries
			// an empty kind instead of null.
			if (markData.MSK_Kind == null) {
				markData.MSK_Kind = "";
			}

			// Keeps the 14 characters at indexes 2 through 15; a string shorter than 16 characters
			// throws StringIndexOutOfBoundsException, which the catch below does not handle.
			holder.department.setText(map.get("CreateTime").toString()
					.substring(2, 16));

			// Set inside the try, so a decoding failure skips it and a reused view keeps its
			// earlier listener.
			holder.preview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("Osce", "MyMarkSheet");
					intent.putExtra("Mark", position);
					intent.putExtra("infos",
							(Serializable) map.get("marksheet"));
					intent.setClass(context, PreviewActivity.class);
					context.startActivity(intent);
				}
			});

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		holder.scored.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("infos", (MarkSheetNew.MarkData) map.get("marksheet"));
				intent.setClass(context, ScoreActivity.class);
				context.startActivity(intent);
			}
		});

		// Both branches set a colour on every bind because a reused view may come from a row of
		// the other parity: even positions get listcolor, odd ones white.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.listcolor);
		} else {
			convertView.setBackgroundResource(R.color.white);
		}
		return convertView;
	}

	/**
	 * Keeps the given list itself, not a copy; notifyDataSetChanged makes the list view rebind its
	 * rows.
	 */
	public void updateData(List<HashMap<String, Object>> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	static class ViewHolder {
		public TextView marksheetName;
		public TextView department;
		public TextView preview;
		public TextView scored;
		public LinearLayout LinearLayoutMain;
	}

}
