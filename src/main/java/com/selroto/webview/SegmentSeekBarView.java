/*
 * Builds one horizontal row with a slider, a star bar, a yes/no toggle, a detail label and a score
 * field, and shows only the control chosen by flag. The caller sets flag, childrenItem and, for
 * sliders, progressStep and maxScore before calling init, because init reads them;
 * setMSI_RealScore then fills in any stored score. Each listener turns a user action into a score
 * string, shows it in textValue and hands it to report, which passes it on only when a listener
 * has been set. textValue carries the score in every mode, and detailValue carries the star count
 * or the yes/no word.
 */
package com.selroto.webview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handscore.model.MarkSheetNew;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

/**
 * The scoring control of one sub-item row. By flag (the item's Score_Type) it shows a slider in
 * steps of progressStep up to maxScore (0), one star per detail entry (1), or a yes/no toggle (2),
 * next to the score text. Each change the user makes is reported with the row's group and child
 * ids and a map of Strings: "totalScore" ("" when cleared), and "rating", "detailContent",
 * "yesorno" where the control gives them. Stars count up the item's detail entries; "no" scores
 * the first entry, "yes" full marks. A score that a detail entry holds is reported as that entry's
 * own MSIRD_Score string, since the upload finds the entry by identity (==).
 */
public class SegmentSeekBarView extends LinearLayout {

    /**
     * v is the child that changed (sb, textValue, rateBar or yesOrNo), so the receiver can tell
     * which control the map came from.
     */
    public interface onSegmentSeekBarViewClickListener {
        void onSegmentSeekBarViewClick(int groupId, int childId, View v, HashMap<String, Object> map);
    }

    private final SeekBar sb;
    private final SimpleRatingBar rateBar;
    private final ToggleButton yesOrNo;
    private final EditText textValue;
    private final TextView detailValue;
    /**
     * groupId and childId are not used here; they are only passed back through report so the
     * caller can find the sub-item.
     */
    private int groupId, childId, flag;
    private boolean score;
    /**
     * Both are parsed with new BigDecimal on each slider move, so they must be plain decimal
     * strings; with the default max "0", any slider position reports "0".
     */
    private String progressStep = "1", maxScore = "0";
    private MarkSheetNew.children_item childrenItem;
    private onSegmentSeekBarViewClickListener listener;

    public SegmentSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        sb = new SeekBar(context);
        rateBar = new SimpleRatingBar(context);
        yesOrNo = new ToggleButton(context);
        yesOrNo.setTextOn("是");
        yesOrNo.setTextOff("否");
        yesOrNo.setChecked(false);
        detailValue = new TextView(context);
        textValue = new EditText(context);
        // Accepts digits with an optional decimal point, but no sign.
        textValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        textValue.setEms(3);
        // sb and detailValue both take the leftover width by weight, but init always shows exactly
        // one of them, so the visible one fills the row.
        addView(sb, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rateBar);
        addView(yesOrNo);
        addView(detailValue, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(textValue);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags count, so init's setProgress(0) is never reported.
                if (fromUser) {
                    // The score is step times position, capped at maxScore. With step "0.5" and
                    // max "3", position 4 gives "2" after the trailing zeros are stripped, and
                    // position 7 gives 3.5, which is capped to the maxScore String itself.
                    BigDecimal value = new BigDecimal(progressStep).multiply(BigDecimal.valueOf(progress));
                    String s = value.compareTo(new BigDecimal(maxScore)) >= 0
                            ? maxScore : value.stripTrailingZeros().toPlainString();
                    textValue.setText(s);
                    report(sb, s, null, null, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        textValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only typing counts; the text the slider or the caller sets is not reported again.
                if (flag == 0 && textValue.isFocused()) {
                    // Typed text is reported as it stands, neither checked against maxScore nor
                    // rounded to the step; deleting everything reports "".
                    report(textValue, s.toString(), null, null, null);
                }
            }
        });
        rateBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar bar, float rating, boolean fromUser) {
                // init's setRating(0) does not come from the user, so it is not reported.
                if (!fromUser) {
                    return;
                }
                // The rating is truncated to whole stars. init sets one star per detail entry, so
                // stars - 1 is always a valid index; for example, 3 of 5 entries reports the third
                // entry's MSIRD_Score and "3/5".
                int stars = (int) rating;
                List<MarkSheetNew.detail_item> details = childrenItem.item_detail_list;
                if (stars == 0) {
                    textValue.setText("");
                    detailValue.setText("");
                    // Zero stars clears both texts and reports rating "-1" with an empty total and
                    // detail.
                    report(rateBar, "", "-1", "", null);
                } else {
                    String s = details.get(stars - 1).MSIRD_Score;
                    String detail = stars + "/" + details.size();
                    textValue.setText(s);
                    detailValue.setText(detail);
                    report(rateBar, s, String.valueOf(stars), detail, null);
                }
            }
        });
        yesOrNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton has already switched state when onClick runs, so isChecked is the
                // new choice.
                boolean yes = yesOrNo.isChecked();
                List<MarkSheetNew.detail_item> details = childrenItem.item_detail_list;
                String s = childrenItem.MSI_Score;
                if (!yes) {
                    // "No" takes the first detail entry's score, or "0" when the item has no
                    // entries.
                    s = details != null && !details.isEmpty() ? details.get(0).MSIRD_Score : "0";
                } else if (details != null) {
                    // "Yes" keeps MSI_Score, but replaces it with the String of any detail entry
                    // whose score is equal, so the reported object is that entry's own; if several
                    // are equal, the last one wins. For example, MSI_Score "5" with entries "0"
                    // and "5" reports the second entry's "5".
                    for (MarkSheetNew.detail_item d : details) {
                        if (d.MSIRD_Score.equals(s)) {
                            s = d.MSIRD_Score;
                        }
                    }
                }
                String detail = yes ? "是" : "否";
                textValue.setText(s);
                detailValue.setText(detail);
                report(yesOrNo, s, null, detail, yes ? "1" : "0");
            }
        });
    }

    /**
     * Every map holds "totalScore"; the other keys are added only when non-null, so slider and
     * typed reports carry nothing else. A new map is built for each event.
     */
    private void report(View v, String totalScore, String rating, String detail, String yesorno) {
        if (listener == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("totalScore", totalScore);
        if (rating != null) {
            map.put("rating", rating);
        }
        if (detail != null) {
            map.put("detailContent", detail);
        }
        if (yesorno != null) {
            map.put("yesorno", yesorno);
        }
        listener.onSegmentSeekBarViewClick(groupId, childId, v, map);
    }

    /** Shows the control of the current flag, emptied; the caller then sets the item's values. */
    public void init() {
        sb.setVisibility(flag == 0 ? VISIBLE : GONE);
        rateBar.setVisibility(flag == 1 ? VISIBLE : GONE);
        yesOrNo.setVisibility(flag == 2 ? VISIBLE : GONE);
        detailValue.setVisibility(flag == 0 ? GONE : VISIBLE);
        // The score can be typed only in slider mode; the other modes fill it from code.
        textValue.setEnabled(flag == 0);
        textValue.setText("");
        detailValue.setText("");
        // Neither reset reaches report: setProgress is not from the user, and setChecked does not
        // fire the toggle's click listener.
        sb.setProgress(0);
        yesOrNo.setChecked(false);
        if (flag == 1) {
            // Star mode needs childrenItem with a non-null item_detail_list before init is called.
            rateBar.setNumberOfStars(childrenItem.item_detail_list.size());
            rateBar.setRating(0);
        }
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    /** Whether the sheet is scored strictly; kept for the caller, the control works the same. */
    public void setScore(boolean score) {
        this.score = score;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setProgressStep(String progressStep) {
        this.progressStep = progressStep;
    }

    public void setMaxScore(String maxScore) {
        this.maxScore = maxScore;
    }

    public void setMSI_RealScore(String realScore) {
        // "-1" means not yet scored and shows an empty field. Setting the text here reports
        // nothing unless the field is focused in slider mode.
        textValue.setText("-1".equals(realScore) ? "" : realScore);
    }

    public void setOnSegmentViewClickListener(onSegmentSeekBarViewClickListener listener) {
        this.listener = listener;
    }

    public void setChildrenItem(MarkSheetNew.children_item childrenItem) {
        this.childrenItem = childrenItem;
    }

    /**
     * The getters expose the children themselves; a progress set on sb from outside arrives with
     * fromUser false and is not reported.
     */
    public SeekBar getSb() {
        return sb;
    }

    public TextView getTextValue() {
        return textValue;
    }

    public SimpleRatingBar getRateBar() {
        return rateBar;
    }

    public TextView getDetailValue() {
        return detailValue;
    }

    public ToggleButton getYesOrNo() {
        return yesOrNo;
    }
}
