/*
 * Lets the rater compose a remark. It fills a grid with stored remarks fetched from the server and
 * appends a tapped remark to the text field. The confirm button returns the trimmed text to the
 * caller as the extra "comment" with result code 1. The field starts from the caller's "text"
 * extra, rejects input containing <, > or &, is capped at 200 characters and shows a clear button
 * while non-empty.
 */
package com.selroto.handosce;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.handscore.model.CommentInfoModle;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.CommentAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取远程评语
 */
public class CommentActivity extends Activity{
    private EditText edit;
    private TextView canel;
    private TextView submit;
    private GridView comGrid;
    private TextView deleteEdit;
    /**
     * 评语管理
     */
    CommentAdapter commentAdapter;
    /**
     * Set only when the server returns a non-empty remark list. It is the same list the adapter
     * shows, so a grid position indexes straight into it.
     */
    List<CommentInfoModle.remarkList> commentList;
   @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
       setContentView(R.layout.comment_activity);
       LinearLayout main = (LinearLayout) findViewById(R.id.main);
       SupportDisplay.resetAllChildViewParam(main, true);
       // init() must come before anything touches the view fields. CommentInfo() only starts an
       // async request, so the grid gets its adapter later, when the reply arrives.
       init();
       CommentInfo();
       //GridView的水平和垂直间距
       comGrid.setHorizontalSpacing(15);
       comGrid.setVerticalSpacing(15);
       //点击评语添加到输入框
       comGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Three cases by current text. Empty text takes the decoded remark alone. Text
                // whose last character is not in check()'s punctuation set gets a full-width comma
                // first, e.g. "好" becomes "好，" plus the remark. Text ending in such a mark, e.g.
                // "好。", gets the remark appended directly.
                if (CommentActivity.this.edit.getText().toString().equals("")){
                    try {
                        // Remark content arrives URL-encoded, so it is decoded as UTF-8 before
                        // insertion. The cursor then moves to the end so typing continues after
                        // it.
                        CommentActivity.this.edit.setText(URLDecoder.decode(CommentActivity.this.commentList.get(position).Content,"UTF-8"));
                        CommentActivity.this.edit.setSelection(CommentActivity.this.edit.getText().length());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }else if (CommentActivity.this.edit.getText().toString().equals("") || CommentActivity.this.edit.getText().toString().length() == 0 || (CommentActivity.this.check(CommentActivity.this.edit.getText().toString().substring(CommentActivity.this.edit.getText().toString().length()-1,CommentActivity.this.edit.getText().toString().length())) == false)){
                    try {
                        CommentActivity.this.edit.setText(CommentActivity.this.edit.getText()+"，"+URLDecoder.decode(CommentActivity.this.commentList.get(position).Content,"UTF-8"));
                        CommentActivity.this.edit.setSelection(CommentActivity.this.edit.getText().length());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        CommentActivity.this.edit.setText((CommentActivity.this.edit.getText()+URLDecoder.decode(CommentActivity.this.commentList.get(position).Content,"UTF-8")));
                        CommentActivity.this.edit.setSelection(CommentActivity.this.edit.getText().length());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

           }
       });
       //禁止输入<>&字符
       setEditTextInhibitInputSpeChat(edit);
       //限制输入框200字，保留已有的过滤器
       InputFilter[] oldFilters = edit.getFilters();
       InputFilter[] filters = Arrays.copyOf(oldFilters, oldFilters.length + 1);
       // The length filter takes the slot after the copied filters, so the existing ones keep
       // running first.
       filters[oldFilters.length] = new InputFilter.LengthFilter(200);
       edit.setFilters(filters);
       //根据输入框内容显示或隐藏清除按钮
       edit.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {
           }

           @Override
           public void afterTextChanged(Editable s) {
               // Runs after every change, including setText from the grid, the clear button and
               // the initial text, so the clear button tracks the content.
               if (!s.toString().equals("")){
                   deleteEdit.setVisibility(View.VISIBLE);
               }else {
                   deleteEdit.setVisibility(View.GONE);
               }
           }
       });
       deleteEdit.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               edit.setText("");
           }
       });
       //给输入框设置数据
       if (getIntent().getStringExtra("text") != null){
           edit.setText(getIntent().getStringExtra("text"));
           edit.setSelection(getIntent().getStringExtra("text").length());
       }
       //点击确定把edit的值传给评分界面的edit
       submit.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent i = new Intent();
               i.putExtra("comment",edit.getText().toString().trim());
               // The caller receives result code 1 with the trimmed text. Cancel sets no result,
               // so in that case the caller gets RESULT_CANCELED.
               setResult(1,i);
               CommentActivity.this.finish();
           }
       });
       canel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               CommentActivity.this.finish();
           }
       });
    }

    /*
   *  评论信息
    * */
    private void CommentInfo() {
        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        // Without an osveip preference no request is made and the grid stays empty.
        if (userInfo.contains("osveip")){
            String BaseUrl = userInfo.getString("osveip",null);
            String url = "http://";
            url = url + BaseUrl + "/AppDataInterface/HandScore.aspx/SearchRemarkInfo";
            Ion.with(CommentActivity.this)
                    .load(url)
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {
                            // Only the first array element is parsed. An empty array, a null
                            // remarkList or a malformed element throws into the catch, which only
                            // logs, leaving the grid empty.
                            if (e == null){
                                try {
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<CommentInfoModle>() {}.getType();
                                    CommentInfoModle commentInfoModle = gson.fromJson(result.get(0), type);
                                    //得到评语信息
                                    if (commentInfoModle.remarkList.size() != 0){
                                        commentList = commentInfoModle.remarkList;
                                       commentAdapter = new CommentAdapter(CommentActivity.this,commentInfoModle.remarkList,CommentActivity.this);
                                        comGrid.setAdapter(commentAdapter);
                                    }
                                } catch (Exception eJson) {
                                    eJson.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }
    //输入框输入字符串验证
    private boolean check(String s) {
        // Matches any one ASCII or full-width punctuation character in s. The caller passes just
        // the last character, so true means the text already ends in punctuation.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        System.out.println();
        return m.find();
    }
    //初始化
    private void init() {
        edit = (EditText) findViewById(R.id.edit);
        canel = (TextView) findViewById(R.id.canel);
        submit = (TextView) findViewById(R.id.submit);
        comGrid = (GridView) findViewById(R.id.comGrid);
        deleteEdit = (TextView) findViewById(R.id.deleteEdit);
    }
    //禁止输入<>&字符
    public static void setEditTextInhibitInputSpeChat(EditText editText){
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Checks the whole inserted chunk. If it holds any of <, > or &, returning the
                // empty string drops the entire chunk, so pasting "a<b" inserts nothing; null
                // accepts the chunk unchanged.
                String speChat="[<>&]";
                Pattern pattern = Pattern.compile(speChat);
                Matcher matcher = pattern.matcher(source.toString());
                if(matcher.find())return "";
                else return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});

    }
}
