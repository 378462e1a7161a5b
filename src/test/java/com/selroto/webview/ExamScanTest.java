package com.selroto.webview;

import com.selroto.handosce.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The scan home of a timetabled exam with anonymous places (exam 103 of the seed, judge4). */
public class ExamScanTest extends ExamBase {

    @Test
    public void homeShowsTheExamAndTheCurrentStudent() throws Exception {
        ScanScoreActivity home = login("judge4");
        assertEquals("护理技能考核", text(home, R.id.ExamName));
        assertEquals("第三站 静脉输液", text(home, R.id.KaoZhan));
        assertEquals("305室", text(home, R.id.FangJian));
        assertEquals("钱考官", text(home, R.id.pingwei));
        assertEquals("第 1 位考生", text(home, R.id.StudentName));
        assertEquals("已开始", text(home, R.id.StudentStatus));
        assertEquals("3 人", text(home, R.id.no_score_student));
        assertEquals("(0)", text(home, R.id.scoredCount));
    }
}
