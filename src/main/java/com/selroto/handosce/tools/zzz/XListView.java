/*
 * A TextView header at list position 0 has its layout height grown and shrunk by finger moves
 * while the list is at its top. On lift, that height decides whether to start a refresh or to
 * collapse. The footer is present only while pull-load is on. The refreshing and loading flags
 * block repeat callbacks and stay set until the caller calls stopRefresh or stopLoadMore. The list
 * registers itself as its own scroll listener and forwards events to any listener the caller sets.
 */
package com.selroto.handosce.tools.zzz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header (always list position 0) and a load-more footer.
 * Pulling the header past its trigger height and releasing calls onRefresh; tapping the footer,
 * or scrolling to it when auto load is on, calls onLoadMore. stopRefresh and stopLoadMore reset them.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final TextView header;
    private final TextView footer;
    private final int triggerHeight;
    private IXListViewListener listener;
    private OnScrollListener scrollListener;
    private boolean pullRefresh, pullLoad, autoLoad, refreshing, loading;
    private String refreshTime = "";
    private float lastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp in pixels: at density 2 this is 120 px, and the footer's minimum height below is
        // two thirds of it, 80 px.
        triggerHeight = (int) (60 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        header.setMaxHeight(0); // ListView measures a 0 height as unspecified: the cap keeps it hidden
        // Added as a non-selectable header, so positions passed to item click listeners count it
        // and are one above the adapter index.
        addHeaderView(header, null, false);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setMinHeight(triggerHeight * 2 / 3);
        footer.setText("加载更多");
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // super must be called here, because the override below only stores the caller's listener.
        super.setOnScrollListener(this);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        // The flag check keeps the footer from being added twice or removed when absent.
        if (enable && !pullLoad) {
            addFooterView(footer, null, false);
        } else if (!enable && pullLoad) {
            removeFooterView(footer);
        }
        pullLoad = enable;
    }

    public void setAutoLoadEnable(boolean enable) {
        autoLoad = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
        if (!refreshing) {
            // Redraws the header text with the new time at its current height. During a refresh
            // the text is left as it is until stopRefresh.
            showHeader(headerHeight());
        }
    }

    public void stopRefresh() {
        refreshing = false;
        showHeader(0);
    }

    public void stopLoadMore() {
        loading = false;
        footer.setText("加载更多");
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // -1 means there is no reference point. The first event after a lift takes its own Y, so
        // its dy starts at 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (pullRefresh && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight() > 0 || dy > 0)) {
                    // The header grows by half the finger's move: a 240 px pull adds 120 px. Once
                    // visible, upward moves shrink it, clamped at 0.
                    showHeader(Math.max(0, headerHeight() + (int) (dy / 2)));
                    // Keeps the list pinned to the header while it grows.
                    setSelection(0);
                }
                break;
            default:
                // Up, cancel and every other action end the pull.
                lastY = -1;
                if (pullRefresh && !refreshing && headerHeight() > 0) {
                    // With a 120 px trigger, a header released at 130 px starts the refresh and
                    // settles at 120 px. One released at 100 px collapses to 0.
                    if (headerHeight() >= triggerHeight) {
                        refreshing = true;
                        showHeader(triggerHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        showHeader(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops with the last row in view. getCount includes the header and
        // the footer.
        if (scrollState == SCROLL_STATE_IDLE && autoLoad && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void startLoadMore() {
        // Ignored while the footer is off or a load is running, so footer taps and auto load never
        // start a second load.
        if (pullLoad && !loading) {
            loading = true;
            footer.setText("正在加载...");
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    private int headerHeight() {
        // Reads the value that showHeader writes, so it reflects the pull before layout runs.
        return header.getLayoutParams().height;
    }

    private void showHeader(int height) {
        // The refreshing text takes priority. Otherwise the text tells whether releasing now would
        // trigger a refresh.
        String state = refreshing ? "正在刷新..." : height >= triggerHeight ? "松开刷新" : "下拉刷新";
        header.setText(state + "\n上次更新：" + refreshTime);
        header.getLayoutParams().height = height;
        header.setMaxHeight(height);
        header.requestLayout();
    }
}
