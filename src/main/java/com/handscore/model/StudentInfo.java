/*
 * Gson target for the room's student list reply. Field names must match the JSON keys exactly, and
 * the fields marked URL-encoded hold percent-encoded text that has to be decoded before it is
 * shown.
 */
package com.handscore.model;

import java.util.List;

/**
 * Reply of SearchStudentInfo: the students of the rater's room.
 */
public class StudentInfo {
    public List<Student> student_list;

    public static class Student {
        public String U_ID;
        public String U_TrueName;      // URL-encoded
        public String U_Name;          // URL-encoded
        public String EStu_ExamNumber; // URL-encoded
        public String O_Name;          // URL-encoded
        public String Exam_StartTime;
        public String Exam_EndTime;
        public String student_state;
        public String student_score;
        public String SE_Status;
        public String IsVirtual;
        public String MS_ID;
        public String GroupNumber;
    }
}
