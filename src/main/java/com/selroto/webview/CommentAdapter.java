/*
 * Adapts a list of remark models to grid cells built in code, one TextView per remark. Positions
 * index straight into the list, getItem returns the model, and the item id is the position itself.
 * Recycled cells keep their styling and only have their text replaced.
 */
package com.selroto.webview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handscore.model.CommentInfoModle;
import com.selroto.handosce.CommentActivity;
import com.selroto.handosce.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * The grid cells of the canned remarks: each cell shows one remark's decoded Content. Taps are
 * handled by the activity's item click listener.
 */
public class CommentAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list is held by reference, so a change made through the caller's list shows up only
     * after notifyDataSetChanged.
     */
    private final List<CommentInfoModle.remarkList> remarks;

    public CommentAdapter(Context context, List<CommentInfoModle.remarkList> remarks, CommentActivity activity) {
        this.context = context;
        this.remarks = remarks;
    }

    @Override
    public int getCount() {
        return remarks.size();
    }

    @Override
    public Object getItem(int position) {
        return remarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every cell is a plain TextView, so a recycled convertView can be cast and reused.
        // Styling is applied only when a new cell is created.
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(12, 16, 12, 16);
            cell.setTextColor(context.getResources().getColor(R.color.text_color));
            cell.setBackgroundColor(context.getResources().getColor(R.color.listcolor));
        }
        try {
            // Content is URL-encoded: decoding turns "+" into a space and %XX sequences into UTF-8
            // characters. A malformed % sequence throws IllegalArgumentException, which this catch
            // does not cover.
            cell.setText(URLDecoder.decode(remarks.get(position).Content, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return cell;
    }
}
