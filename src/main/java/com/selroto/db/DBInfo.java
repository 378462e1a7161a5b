/*
 * Holds the database name, the schema version, and the table and column names that DBHelper
 * executes, along with the CREATE statements. The outer class also carries a few public string
 * fields. Most column names are constants, but the create statements spell several of them and the
 * table names out literally, so renaming a constant alone does not change the schema.
 */
package com.selroto.db;

public class DBInfo {

    public static class DB{
        public static final String DB_NAME = "score_hand.db";//数据库名字
        /**
         * Must be raised together with a new case in DBHelper.onUpgrade; an installed file is
         * migrated only when this number exceeds its stored version.
         */
        public static final int VERSION = 5;//数据库版本
    }
    public static class Table{
        public static final String USER_TABLE = "studentinfo";

        public static final String MARKSHEET_TABLE = "marksheet";

        public static final String ID = "_id";

        public static final String NAME = "name";

        public static final String NUMBER = "number";

        public static final String SCORE = "score";

        public static final String IMAGE = "image";

        public static final String MARKDATA = "markdata";

        public static final String PWID = "pw_id";

        public static final String IMAFACE = "image_face";

        public static final String OSCEUSERNAME = "osce_user_name";

        public static final String MARKSHEET = "marksheet";

        public static final String OSCEORIGINALGRADE = "osce_original_grade";

        public static final String OSCETIME = "osce_time";

        public static final String OSCETIME1 = "osce_time_start";

        public static final String STUDENTID = "stu_id";

        public static final String ORGINT = "org_id";

        public static final String MSK_Kind = "msk_kind";

        public static final String MARKSHEETNAME = "marksheet_name";

        public static final String GROUPID = "group_id";

        public static final String DROP_USER_TABLE = "drop table" + USER_TABLE;

        public static final String DROP_MARKSHEET_TABLE = "drop table" + MARKSHEET_TABLE;

        /**
         * UID, CreateTime, SIGNATURESAVE and Remark are the columns DBHelper adds by ALTER TABLE
         * during upgrades. The same names are spliced into the create statements so new installs
         * get them too.
         */
        public static final String UID = "uid";

        public static final String CreateTime = "create_time";

        public static final String SIGNATURESAVE = "signature_save";

        public static final String Remark = "remark";

        /**
         * Full current studentinfo schema. Because of "if not exists", running it against an
         * existing database leaves that table untouched, so it never adds missing columns.
         */
        public static final String CREATR_USER_TABLE = "create table if not exists studentinfo(_id integer primary key autoincrement,name text ,number text ,score text ,markdata BLOB ,image BLOB ,image_face text ,osce_user_name text ,osce_original_grade text ,osce_time text ,osce_time_start text ,upload text ,pw_id text ," +
                "stu_id text ,org_id  text ," +
                "msk_kind  text ,marksheet_name  text ,group_id text ,"+UID+" text ,"+SIGNATURESAVE+" BLOB ,"+
                Remark+" text )";

        /**
         * The marksheet column holds the sheet as a BLOB. create_time is included here for new
         * installs and is added by the upgrade from version 2.
         */
        public static final String CREATR_MARKSHEET_TABLE = "create table if not exists marksheet(_id integer primary key autoincrement,osce_user_name text ,marksheet BLOB ,msk_kind  text ,marksheet_name  text ,group_id text ,"+CreateTime+" text )";

        /*
        * osvestudentinfo表字段
        * */
        public static final String ID_OSVE = "_id";

        public static final String IMAGE_OSVE = "image";

        public static final String Remark_OSVE = "remark";

        public static final String UPLOAD = "upload";

        public static final String E_ID_OSVE = "e_id";

        public static final String ES_ID_OSVE = "es_id";

        public static final String Room_ID_OSVE = "room_id";

        public static final String Student_ID_OSVE = "student_id";

        public static final String Rater_ID_OSVE = "rater_id";

        public static final String SI_Score_OSVE = "si_score";

        public static final String SI_Item_OSVE = "si_item";

        public static final String MS_ID_OSVE = "ms_id";

        public static final String EU_ID_OSVE = "eu_id";

        public static final String SI_Items_OSVE = "si_items";

        public static final String OSVE_TABLE = "osvestudentinfo";

        /**
         * Used both by onCreate and by the version 4 to 5 upgrade step; "if not exists" keeps the
         * second use from failing when the table is already there.
         */
        public static final String CREATR_OSVE_TABLE = "create table if not exists osvestudentinfo(_id integer primary key autoincrement,"+
                E_ID_OSVE+" text ,"+
                ES_ID_OSVE+" text ,"+
                Room_ID_OSVE+" text ,"+
                Student_ID_OSVE+" text ,"+
                Rater_ID_OSVE+" text ,"+
                SI_Score_OSVE+" text ,"+
                SI_Item_OSVE+" text ,"+
                MS_ID_OSVE+" text ,"+
                EU_ID_OSVE+" text ,"+
                SI_Items_OSVE+" text ,"+
                IMAGE_OSVE+" BLOB ,"+
                Remark_OSVE+" text )";
    }

    /**
     * Plain public string fields with no methods or defaults; each stays null until a caller
     * assigns it.
     */
    public String student_state;
    public String student_score;
    public String EStu_ExamNumber;
    public String O_Name;
    public String U_ID;
    public String Exam_StartTime;
    public String Exam_EndTime;
    public String U_Name;
    public String U_TrueName;
}
