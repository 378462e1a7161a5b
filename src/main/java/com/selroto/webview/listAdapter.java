package com.selroto.webview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selroto.handosce.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the scored students on the scan screen: name, exam number, status and score. getItem
 * is the student's map.
 */
public class listAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<HashMap<String, Object>> data;

    public listAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    public void updateData(ArrayList<HashMap<String, Object>> data) {
        this.data = data;
        notifyDataSetChanged();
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_adapter, parent, false);
        }
        HashMap<String, Object> map = data.get(position);
        ((TextView) convertView.findViewById(R.id.itemName)).setText(String.valueOf(map.get("itemName")));
        ((TextView) convertView.findViewById(R.id.itemKaohao)).setText(String.valueOf(map.get("itemKaohao")));
        ((TextView) convertView.findViewById(R.id.itemZhuangtai)).setText(String.valueOf(map.get("itemZhuangtai")));
        ((TextView) convertView.findViewById(R.id.itemFenshu)).setText(String.valueOf(map.get("itemFenshu")));
        return convertView;
    }
}
