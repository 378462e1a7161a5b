/*
 * List adapter over a list of maps that renders each row's name and score text and highlights one
 * row by index. The list is replaced through updateData. selectItem is a plain public field, so
 * after moving the highlight the caller has to refresh the list itself, for example with
 * notifyDataSetChanged, before the new row shows as selected.
 */
package com.selroto.handosce.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selroto.handosce.R;

import java.util.HashMap;
import java.util.List;

/**
 * Student rows with the row at selectItem highlighted. Rows of a scored sheet hold "name" and
 * "score"; rows of an exam group hold "itemName", "itemZhuangtai" (status) and "itemFenshu".
 */
public class ScoredDetailAdapter extends BaseAdapter {
    /**
     * Index of the highlighted row; 0 highlights the first row until changed, and an index outside
     * the list highlights none.
     */
    public int selectItem = 0;
    private final Context context;
    private List<HashMap<String, Object>> data;

    public ScoredDetailAdapter(Context context, List<HashMap<String, Object>> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Keeps the given list itself without copying, so later changes made to it by the caller show
     * up on the next redraw.
     */
    public void updateData(List<HashMap<String, Object>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public List<HashMap<String, Object>> getdateData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as it is; a new one is inflated only when none is passed
        // in.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_scored_detail_adapter, parent, false);
        }
        HashMap<String, Object> map = data.get(position);
        String name, score;
        // The presence of "name" decides which key set the row uses, the scored sheet's or the
        // exam group's.
        if (map.containsKey("name")) {
            name = String.valueOf(map.get("name"));
            score = String.valueOf(map.get("score"));
        } else {
            name = String.valueOf(map.get("itemName"));
            Object mark = map.get("itemFenshu");
            // Example: status "done" with itemFenshu 85 shows "done 85", while a null or empty
            // mark shows the status alone.
            score = map.get("itemZhuangtai") + (mark == null || "".equals(mark) ? "" : " " + mark);
        }
        ((TextView) convertView.findViewById(R.id.itemName)).setText(name);
        ((TextView) convertView.findViewById(R.id.itemScore)).setText(score);
        // The background is set on every bind, so a recycled view that was highlighted before is
        // cleared.
        convertView.setBackgroundColor(context.getResources().getColor(
                position == selectItem ? R.color.currentStudent : R.color.transparent));
        return convertView;
    }
}
