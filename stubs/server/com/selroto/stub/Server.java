/*
 * Stand-in for the servers that the app talks to and that can't be had here, in one process on 127.0.0.1:
 * - the cloud server (user_info pref "ipconfig"): /api/UserLoginApi/*, /api/MarketItemApi/*, /api/SocreInfoApi/*
 *   and /AppDataInterface/HandScore.aspx/* (accounts, the mark sheet market, favourites, scores, ranking);
 * - the exam (OSVE) server (pref "osveip"): /AppDataInterface/UserLogin.aspx/* and HandScore.aspx/* (exam login,
 *   students, mark sheet, binding, scores with signatures, remarks, student photos, server time);
 * - the TCP line socket of socket exams (E_Type "2"), handed to the app as SocketIP "127.0.0.1:PORT".
 * - the outside address service that the app asks for the device's address after login (getIpInfo2.php), reached
 *   through the JVM's proxy setting (http.proxyHost/http.proxyPort pointed at this port);
 * Both HTTP servers share one port; a request is handled by the last segment of its path. State is in memory,
 * seeded from stubs/server/seed.json.
 */
package com.selroto.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both HTTP roles from one handler. Each request's query and body are parsed into a
 * parameter map, then routed by the last path segment while holding the server's lock. The reply
 * is JSON, plain text, a PNG, or an empty 404. Users, sheets, favourites, scores and exams live
 * only in memory: they are seeded from seed.json at start and are not written back. Line-socket
 * clients name their exam with Identity. Scoring, misses and binding over HTTP, and status
 * commands over the socket, then push a Refresh line to every client of that exam.
 */
public class Server implements HttpHandler {
    private static final String QR_KEY = "SCAN_KEY", UTF8 = "UTF-8", LATIN = "ISO-8859-1";
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ServerSocket lineSocket;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final JsonObject seed;
    private final List<JsonObject> users = new ArrayList<>(), sheets = new ArrayList<>(), exams = new ArrayList<>(),
            examScores = new ArrayList<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final Map<String, JsonObject> scores = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    /**
     * Exam slots are laid out from the minute this server started, plus each exam's StartOffset in
     * minutes, not at fixed dates.
     */
    private final long base = System.currentTimeMillis() / 60000 * 60000;
    private int nextId = 1000;

    private Server(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        users.addAll(list(seed, "users"));
        for (JsonObject s : list(seed, "sheets")) addSheet(s);
        for (JsonObject r : list(seed, "scores")) seedScore(r);
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("favourites").entrySet())
            for (JsonElement id : e.getValue().getAsJsonArray()) fav(e.getKey()).add(id.getAsString());
        for (JsonObject x : list(seed, "exams")) {
            for (JsonObject st : list(x, "students")) {
                def(st, "Room_ID", str(x, "Room_ID"));
                def(st, "MS_ID", str(x, "MS_ID"));
                def(st, "IsVirtual", "0");
                def(st, "GroupNumber", "1");
                def(st, "SE_Status", "0");
                def(st, "student_state", "3");
                def(st, "student_score", "");
            }
            exams.add(x);
            schedule(x);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.setExecutor(pool);
        http.start();
        lineSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLines);
    }

    public static Server start(int port) throws IOException {
        InputStream in = new FileInputStream("stubs/server/seed.json");
        try (Reader r = new InputStreamReader(in, UTF8)) {
            return new Server(port, JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return lineSocket.getLocalPort();
    }

    /** What the server holds of a user under a key (e.g. the "IP" that RegLogin reported). */
    public synchronized String userValue(String name, String key) {
        return str(user(name), key);
    }

    /** The last SMS code sent to a phone number (what its owner reads on the phone). */
    public synchronized String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    public void stop() {
        http.stop(0);
        try {
            lineSocket.close();
            for (Client c : clients) c.sock.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.getPort());
        System.out.println("HTTP on 127.0.0.1:" + s.getPort() + ", exam line socket on 127.0.0.1:" + s.getSocketPort());
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Object r;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parse(ex, p, files);
            // The address service's reply echoes back the caller's own loopback address when the
            // app sends ip=myip.
            if ("myip".equals(p.get("ip"))) p.put("ip", ex.getRemoteAddress().getAddress().getHostAddress());
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                r = route(path.substring(path.lastIndexOf('/') + 1), p, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = obj("success", false, "result", "0", "msg", String.valueOf(e));
        }
        byte[] out = r == null ? new byte[0] : r instanceof byte[] ? (byte[]) r : r.toString().getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/png"
                : r instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(r == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The reply of one call: a JsonElement, a String (plain text), a byte[] (image) or null (404). */
    private Object route(String name, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        JsonObject u, s, x, st;
        String id;
        switch (name) {
            // ---- accounts ----
            case "LoginUser":
                u = user(p.get("UserName"));
                if (u == null || !str(u, "UserPassword").equals(p.get("UserPassword"))) return fail("用户名或密码错误");
                return obj("success", true, "msg", "登录成功", "U_ID", str(u, "U_ID"), "U_TrueName", enc(str(u, "U_TrueName")),
                        "nickname", enc(str(u, "nickname")), "TelPhone", str(u, "Telphone"));
            case "RegLogin":
                u = find(users, "U_ID", p.get("UID"));
                if (u == null) return fail("用户不存在");
                u.addProperty("IP", p.get("IP"));
                u.addProperty("cArea", p.get("cArea"));
                return ok("已记录");
            case "getIpInfo2.php":
                // Country, region, city and ISP are fixed texts here, not looked up. Only ip
                // varies, and it carries the value handle put in.
                return obj("code", "0", "data", obj("ip", p.get("ip"), "country", "XX", "area", "", "region", "XX",
                        "city", "内网IP", "isp", "内网IP"));
            case "CheckTelphone":
                return user(p.get("TelMobile")) == null ? ok("该手机号未注册") : fail("该手机号已注册");
            case "SendSMS": {
                String tel = p.get("TelMobile");
                boolean register = "1".equals(p.get("IsReg")), known = user(tel) != null;
                if (register == known) return fail(known ? "该手机号已被注册" : "该手机号未注册");
                // No message is actually sent: the six-digit code is printed to standard output,
                // kept for smsCode(), and also returned as msg.
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(tel, code);
                System.out.println("SMS to " + tel + ": " + code);
                return obj("success", true, "msg", code);
            }
            case "RegeditLogin": {
                String userName = p.get("UserName"), tel = p.get("Telphone"), nick = p.get("nickname");
                if (user(userName) != null || user(tel) != null) return fail("该用户已注册");
                nick = nick == null || nick.isEmpty() ? userName : nick;
                u = obj("U_ID", nextId(), "UserName", userName, "UserPassword", p.get("UserPassword"), "Telphone", tel,
                        "nickname", nick, "U_TrueName", nick, "RegDate", now().substring(0, 10));
                users.add(u);
                return obj("success", true, "msg", "注册成功", "msgUID", str(u, "U_ID"), "msgRID", "R" + str(u, "U_ID"));
            }
            case "RevisePassword":
                u = user(p.get("Telphone"));
                if (u == null) return fail("该手机号未注册");
                u.addProperty("UserPassword", p.get("Password"));
                return ok("密码修改成功");
            case "CheckPassword":
                u = find(users, "U_ID", p.get("UID"));
                return u != null && str(u, "UserPassword").equals(p.get("Password")) ? ok("验证通过") : fail("原密码不正确");
            case "ReviseNickname":
                u = find(users, "U_ID", p.get("UID"));
                if (u == null) return fail("用户不存在");
                u.addProperty("nickname", p.get("nickname"));
                return ok("昵称修改成功");
            case "HandScoreGetPassword":
                u = find(users, "U_ID", p.get("U_ID"));
                return u == null ? obj("result", "0") : obj("result", "1", "Password", desHex(str(u, "UserPassword")));

            // ---- mark sheet market ----
            case "SearchMarksheetKind": {
                JsonArray kinds = new JsonArray(), reply = new JsonArray();
                for (JsonObject k : list(seed, "kinds")) kinds.add(obj("MSK_ID", str(k, "MSK_ID"), "MSK_Kind", enc(str(k, "MSK_Kind"))));
                reply.add(obj("result", "1", "markKindList", kinds));
                return reply;
            }
            case "SearchMarkSheetForHandOsce": {
                String org = p.get("OrgInt"), kind = p.get("MSK_ID"), q = p.get("MS_Name"), who = p.get("U_ID");
                List<JsonObject> hit = new ArrayList<>();
                for (JsonObject m : sheets)
                    if ((org != null ? org.equals(str(m, "OrgInt")) : "1".equals(str(m, "MS_Share")) || str(m, "U_ID").equals(who))
                            && (kind == null || kind.equals("0") || kind.equals(str(m, "MSK_ID")))
                            && (q == null || dec(str(m, "MS_Name")).contains(q))) hit.add(m);
                hit.sort((a, b) -> str(b, "MS_CreateDate").compareTo(str(a, "MS_CreateDate")));
                return sheetList("1", page(hit, p.get("pageIndex"), p.get("pageSize"), 0));
            }
            case "getMarketPw": {
                List<JsonObject> hit = new ArrayList<>();
                for (JsonObject m : sheets) if (str(m, "OrgInt").equals(p.get("OrgID"))) hit.add(m);
                return sheetList(hit.isEmpty() ? "0" : "1", hit);
            }
            case "SearchSingleMarkSheet":
                s = find(sheets, "MS_ID", p.get("MS_ID"));
                return s == null ? sheetList("0", new ArrayList<JsonObject>()) : sheetList("1", Collections.singletonList(s));
            case "SaveMarkSheetFavorite":
                if (find(users, "U_ID", p.get("UID")) == null || find(sheets, "MS_ID", p.get("MS_ID")) == null) return fail("收藏失败");
                fav(p.get("UID")).add(p.get("MS_ID"));
                return ok("收藏成功");
            case "SelectMarkSheetFavorite": {
                List<JsonObject> hit = new ArrayList<>();
                for (String ms : fav(p.get("UID"))) hit.add(find(sheets, "MS_ID", ms));
                return sheetList("1", page(hit, p.get("pageIndex"), p.get("pageSize"), 0));
            }
            case "DelMarkSheetFavorite":
                return fav(p.get("UID")).remove(p.get("MS_ID")) ? ok("删除成功") : fail("未收藏该评分表");
            case "ImportMarksheet": {
                if (find(users, "U_ID", p.get("UID")) == null) return fail("请先登录");
                if (!"xls".equalsIgnoreCase(p.get("FileExt"))) return fail("只支持xls格式的评分表");
                try {
                    s = readXls(Base64.getMimeDecoder().decode(p.get("MarksheetFile")));
                } catch (Exception e) {
                    return fail("评分表格式不正确");
                }
                s.addProperty("U_ID", p.get("UID"));
                fav(p.get("UID")).add(str(addSheet(s), "MS_ID"));
                return obj("success", true);
            }
            case "ShareMarkSheetToCloud":
                s = find(sheets, "MS_ID", p.get("MS_ID"));
                if (s == null) return fail("云端没有这张评分表");
                if ("1".equals(str(s, "MS_Share"))) return fail("该评分表已分享");
                s.addProperty("MS_Share", "1");
                return ok("分享成功");

            // ---- free-practice scores ----
            case "AddSocreInfo":
                if (find(users, "U_ID", p.get("Rater_ID")) == null) return obj("success", "-1", "msg", "请重新登录");
                id = p.get("ScoreInfo_ID") == null || p.get("ScoreInfo_ID").isEmpty() ? nextId() : p.get("ScoreInfo_ID");
                scores.put(id, obj("ScoreInfo_ID", id, "MS_ID", p.get("MS_ID"), "SI_Score", p.get("SI_Score"), "SI_Items", p.get("SI_Items"),
                        "Student_Name", p.get("Student_Name"), "Student_NO", p.get("Student_NO"), "Rater_ID", p.get("Rater_ID"),
                        "Remark", p.get("Remark"), "SI_CreateTime", now()));
                if (p.get("SI_DigitalSignature") != null) images.put("sign/" + id, Base64.getMimeDecoder().decode(p.get("SI_DigitalSignature")));
                if (p.get("SI_Pictur") != null) images.put("face/" + id, Base64.getMimeDecoder().decode(p.get("SI_Pictur")));
                return ok("上传成功");
            case "AddMatchNewScoreInfo":
                id = nextId();
                scores.put(id, obj("ScoreInfo_ID", id, "MS_ID", p.get("MS_ID"), "SI_Score", p.get("CS_Score"), "SI_Items", p.get("CS_Items"),
                        "Student_Name", p.get("Student_ID"), "Rater_ID", p.get("PW_ID"), "SI_CreateTime", now()));
                if (files.containsKey("CS_DigitalSignature")) images.put("sign/" + id, files.get("CS_DigitalSignature"));
                if (files.containsKey("CS_Pictur")) images.put("face/" + id, files.get("CS_Pictur"));
                return obj("result", "1");
            case "SearchSocre": {
                List<JsonObject> hit = new ArrayList<>();
                for (JsonObject r : scores.values()) if (str(r, "Rater_ID").equals(p.get("pwID"))) hit.add(0, r);
                return arr(page(hit, p.get("pageIndex"), p.get("pageSize"), 1));
            }
            case "SearchImg":
                return images.get("sign/" + p.get("ScoreInfo_ID"));
            case "SearchImgFace":
                return images.get("face/" + p.get("ScoreInfo_ID"));
            case "DeleteSocre":
                return scores.remove(p.get("ScoreInfo_ID")) != null ? ok("删除成功") : fail("没有这条成绩");
            case "UpdateScoreRemark":
                s = scores.get(p.get("ScoreInfo_ID"));
                if (s == null) return fail("没有这条成绩");
                s.addProperty("Remark", p.get("Remark"));
                return ok("评语已保存");
            case "SearchUserRankingList": {
                Map<String, Integer> count = new HashMap<>();
                for (JsonObject r : scores.values()) count.merge(str(r, "Rater_ID"), 1, Integer::sum);
                int mine = count.getOrDefault(p.get("U_ID"), 0), rank = 1;
                for (int c : count.values()) if (c > mine) rank++;
                u = find(users, "U_ID", p.get("U_ID"));
                long days = u == null ? 0 : (System.currentTimeMillis()
                        - new SimpleDateFormat("yyyy-MM-dd").parse(str(u, "RegDate")).getTime()) / 86400000 + 1;
                return obj("RegDays", days, "CurUserCount", mine, "PwIndex", rank);
            }

            // ---- exam server ----
            case "HandScoreUserLoginWithTime":
                for (JsonObject e : exams)
                    for (JsonObject j : list(e, "judges"))
                        if (str(j, "U_Name").equals(p.get("U_Name"))) {
                            if (!str(j, "U_PWD").equals(p.get("U_PWD"))) return obj("result", "-2", "message", "密码错误");
                            if (list(e, "students").isEmpty()) return obj("result", "0", "message", "当前没有您的考试");
                            JsonObject r = obj("result", "1", "message", "登录成功", "SocketIP", "127.0.0.1:" + getSocketPort(),
                                    "U_ID", str(j, "U_ID"), "U_TrueName", enc(str(j, "U_TrueName")), "IsMain", str(j, "IsMain"));
                            for (Map.Entry<String, JsonElement> f : e.entrySet())
                                if (f.getValue().isJsonPrimitive()) r.addProperty(f.getKey(), f.getValue().getAsString());
                            for (String k : new String[]{"E_Name", "ES_Name", "Room_Name"}) r.addProperty(k, enc(str(e, k)));
                            Set<String> used = new HashSet<>();
                            for (JsonObject t : list(e, "students")) used.add(str(t, "MS_ID"));
                            r.addProperty("mark_sheet_count", used.size());
                            return r;
                        }
                return user(p.get("U_Name")) != null ? obj("result", "-3", "message", "请使用考官账号登录")
                        : obj("result", "-1", "message", "用户不存在");
            case "SearchStudentInfo": {
                List<JsonObject> rows = new ArrayList<>();
                String q = p.get("search_keyword");
                for (JsonObject t : list(find(exams, "E_ID", p.get("E_ID")), "students"))
                    if (str(t, "Room_ID").equals(p.get("Room_ID")) && (q == null || q.isEmpty()
                            || (str(t, "U_TrueName") + str(t, "U_Name") + str(t, "EStu_ExamNumber")).contains(q))) rows.add(studentOut(t));
                return obj("result", "1", "student_list", arr(page(rows, p.get("page_index"), p.get("page_size"), 1)));
            }
            case "SearchMarkSheet":
                x = find(exams, "EU_ID", p.get("EU_ID"));
                s = x == null ? null : find(sheets, "MS_ID", str(x, "MS_ID"));
                return s == null ? sheetList("0", new ArrayList<JsonObject>()) : sheetList("1", Collections.singletonList(s));
            case "Bindstudent":
                return obj("result", bind(find(exams, "E_ID", p.get("tempExamTableId")), p.get("UserID"), p.get("Room_ID")));
            case "AddScoreInfo": {
                x = find(exams, "E_ID", p.get("E_ID"));
                st = x == null ? null : find(list(x, "students"), "U_ID", p.get("Student_ID"));
                if (st == null) return obj("result", "0", "message", "没有这名考生");
                for (JsonObject r : examScores)
                    if (str(r, "E_ID").equals(p.get("E_ID")) && str(r, "Student_ID").equals(p.get("Student_ID"))
                            && str(r, "Rater_ID").equals(p.get("Rater_ID"))) return obj("result", "-1", "message", "成绩已提交");
                id = nextId();
                JsonObject r = obj("SI_ID", id);
                for (String k : new String[]{"E_ID", "ES_ID", "Room_ID", "Student_ID", "Rater_ID", "SI_Score", "SI_Item", "MS_ID", "EU_ID", "SI_Items", "Remark"})
                    r.addProperty(k, p.get(k));
                examScores.add(r);
                if (files.containsKey("image")) images.put("si/" + id, files.get("image"));
                st.addProperty("student_state", "2");
                st.addProperty("student_score", p.get("SI_Score"));
                if ("2".equals(str(x, "E_Type")) && "0".equals(str(st, "SE_Status"))) st.addProperty("SE_Status", "1"); // scored: 已考
                refresh(str(x, "E_ID"));
                return obj("result", "1");
            }
            case "AddScoreInfoWithMiss":
                x = find(exams, "E_ID", p.get("E_ID"));
                st = x == null ? null : find(list(x, "students"), "U_ID", p.get("Student_U_ID"));
                if (st == null) return obj("result", "0");
                st.addProperty("student_state", "1");
                st.addProperty("SE_Status", "2");
                refresh(str(x, "E_ID"));
                return obj("result", "1");
            case "SearchStudentScore":
                return studentScore(p.get("E_ID"), p.get("Student_U_ID"), p.get("U_ID"));
            case "SearchScoreInfoImage":
                return images.get("si/" + p.get("SI_ID"));
            case "SearchRemarkInfo": {
                JsonArray remarks = new JsonArray(), reply = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("remarks")) remarks.add(obj("Content", enc(e.getAsString())));
                reply.add(obj("result", "1", "remarkList", remarks));
                return reply;
            }
            case "SearchCurrentSystemDatetime":
                // The "server time" is this machine's own clock, formatted as yyyy-MM-dd HH:mm:ss.
                return now();
            case "SearchStudentPhoto":
            case "SearchStudentPhotoFromUserPhoto":
                return photo(p.get("U_ID"), name.endsWith("UserPhoto"));
            default:
                return null;
        }
    }

    private JsonObject studentOut(JsonObject t) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"U_ID", "Exam_StartTime", "Exam_EndTime", "IsVirtual", "MS_ID", "SE_Status", "student_state",
                "student_score", "GroupNumber"}) o.addProperty(k, str(t, k));
        for (String k : new String[]{"U_TrueName", "U_Name", "O_Name", "EStu_ExamNumber"}) o.addProperty(k, enc(str(t, k)));
        return o;
    }

    /** Bindstudent's code: 0 unknown id, 1 bound here, 2 no exam / no free virtual place, 3 in another room. */
    private String bind(JsonObject x, String uid, String room) {
        JsonObject st = x == null ? null : find(list(x, "students"), "U_ID", uid);
        if (st == null) {
            for (JsonObject e : exams) if (find(list(e, "students"), "U_ID", uid) != null) return "2";
            return "0";
        }
        if (!str(st, "Room_ID").isEmpty()) return str(st, "Room_ID").equals(room) ? "1" : "3";
        for (JsonObject slot : list(x, "students"))
            if (str(slot, "Room_ID").equals(room) && "1".equals(str(slot, "IsVirtual")) && !slot.has("Bound")) {
                for (String k : new String[]{"U_ID", "U_TrueName", "U_Name", "O_Name", "EStu_ExamNumber"}) slot.addProperty(k, str(st, k));
                slot.addProperty("Bound", "1");
                x.getAsJsonArray("students").remove(st);
                refresh(str(x, "E_ID"));
                return "1";
            }
        return "2";
    }

    private JsonObject studentScore(String exam, String student, String rater) {
        JsonObject x = find(exams, "E_ID", exam), st = find(list(x, "students"), "U_ID", student), rec = null;
        for (JsonObject r : examScores)
            if (str(r, "E_ID").equals(exam) && str(r, "Student_ID").equals(student) && (rec == null || str(r, "Rater_ID").equals(rater))) rec = r;
        if (st == null || rec == null) return obj("result", "0", "message", "没有该考生的成绩");
        JsonObject md = JsonParser.parseString(str(rec, "SI_Items")).getAsJsonObject();
        JsonArray groups = new JsonArray();
        for (JsonObject g : list(md, "item_list")) {
            JsonArray kids = new JsonArray();
            double sum = 0;
            for (JsonObject c : list(g, "children_item_list")) {
                sum += Math.max(0, number(str(c, "Item_Score")));
                kids.add(obj("MSI_Item", str(c, "MSI_Item"), "MSI_Score", str(c, "MSI_Score"), "Item_Score", str(c, "Item_Score"),
                        "MSIRD_ID", str(c, "MSIRD_ID")));
            }
            groups.add(obj("MSI_Item", str(g, "MSI_Item"), "MSI_Score", str(g, "MSI_Score"), "Item_Score", num(sum),
                    "children_item_list", kids.size() == 0 ? null : kids));
        }
        return obj("result", "1", "SI_ID", str(rec, "SI_ID"), "SI_Score", str(rec, "SI_Score"), "MS_Name", str(md, "MS_Name"),
                "MS_Sum", str(md, "MS_Sum"), "U_Name", enc(str(st, "U_Name")), "EStu_ExamNumber", enc(str(st, "EStu_ExamNumber")),
                "O_Name", enc(str(st, "O_Name")), "item_score_list", groups);
    }

    /** Gives each student of an exam its slot ("MM-dd HH:mm:ss"): by group in grouped exams, else by order in its room. */
    private void schedule(JsonObject x) {
        long len = (long) number(str(x, "Exam_Time_Num")) * 60000;
        long start = base + (long) number(str(x, "StartOffset")) * 60000;
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm:ss");
        Map<String, Integer> next = new HashMap<>();
        for (JsonObject st : list(x, "students")) {
            int n = next.merge(str(st, "Room_ID"), 1, Integer::sum) - 1;
            if ("1".equals(str(x, "IsGroup"))) n = Integer.parseInt(str(st, "GroupNumber")) - 1;
            st.addProperty("Exam_StartTime", f.format(new Date(start + n * len)));
            st.addProperty("Exam_EndTime", f.format(new Date(start + (n + 1) * len)));
        }
    }

    /** Fills the ids, defaults and sums of a sheet given by its names and full marks, URL-encodes its texts, and keeps it. */
    private JsonObject addSheet(JsonObject s) {
        def(s, "MS_ID", nextId());
        def(s, "MS_CreateDate", now());
        def(s, "MS_Share", "0");
        def(s, "MSK_ID", "0");
        def(s, "MarkSheetNumber2", "1");
        s.addProperty("MSK_Kind", enc(str(find(list(seed, "kinds"), "MSK_ID", str(s, "MSK_ID")), "MSK_Kind")));
        s.addProperty("MS_Name", enc(str(s, "MS_Name")));
        double sum = 0;
        for (JsonObject g : list(s, "item_list")) {
            double groupSum = 0;
            def(g, "MSI_ID", nextId());
            g.addProperty("MSI_Item", enc(str(g, "MSI_Item")));
            for (JsonObject c : list(g, "children_item_list")) {
                def(c, "MSI_ID", nextId());
                c.addProperty("MSI_Item", enc(str(c, "MSI_Item")));
                for (String[] d : new String[][]{{"Score_Type", "0"}, {"Item_Score", "-1"}, {"rating", "-1"}, {"detail", ""}, {"yesorno", "-1"}, {"MSIRD_ID", ""}})
                    def(c, d[0], d[1]);
                double full = number(str(c, "MSI_Score"));
                if (!c.has("item_detail_list") && !"0".equals(str(c, "Score_Type"))) {
                    // stars: one entry per star; yes/no: "no" (0, the zeroing answer) then "yes" (full marks)
                    JsonArray details = new JsonArray();
                    int steps = "2".equals(str(c, "Score_Type")) ? 1 : 5;
                    for (int i = steps == 1 ? 0 : 1; i <= steps; i++) details.add(obj("MSIRD_ID", nextId(), "MSIRD_Score", num(full * i / steps)));
                    c.add("item_detail_list", details);
                }
                groupSum += full;
            }
            g.addProperty("MSI_Score", num(groupSum));
            sum += groupSum;
        }
        s.addProperty("MS_Sum", num(sum));
        sheets.add(s);
        return s;
    }

    /** A stored score of the seed: its sheet with the given Item_Score of each sub-item in order, their sum, and a signature. */
    private void seedScore(JsonObject r) throws IOException {
        JsonObject sheet = find(sheets, "MS_ID", str(r, "MS_ID")).deepCopy();
        JsonArray given = r.remove("Item_Score").getAsJsonArray();
        double sum = 0;
        int k = 0;
        for (JsonObject g : list(sheet, "item_list"))
            for (JsonObject c : list(g, "children_item_list")) {
                c.addProperty("Item_Score", given.get(k++).getAsString());
                sum += number(str(c, "Item_Score"));
            }
        String id = nextId();
        r.addProperty("ScoreInfo_ID", id);
        r.addProperty("SI_Score", num(sum));
        r.addProperty("SI_Items", sheet.toString());
        scores.put(id, r);
        // The seeded signature is a drawn zigzag, not a real one. It is the same for a given id on
        // every start, because the Random is seeded with the id's hash.
        BufferedImage img = new BufferedImage(240, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 100);
        g.setColor(Color.BLACK);
        Random line = new Random(id.hashCode());
        for (int x = 20, y = 50, ny; x < 220; x += 20, y = ny) g.drawLine(x, y, x + 20, ny = 20 + line.nextInt(60));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.put("sign/" + id, out.toByteArray());
    }

    /** An imported .xls: title in A1; then rows of group (A, blank = same group), item (B) and full marks (C), up to "总分". */
    private static JsonObject readXls(byte[] data) throws Exception {
        jxl.Sheet sh = jxl.Workbook.getWorkbook(new ByteArrayInputStream(data)).getSheet(0);
        JsonArray groups = new JsonArray();
        JsonArray kids = null;
        for (int r = 1; r < sh.getRows(); r++) {
            String g = cell(sh, 0, r), item = cell(sh, 1, r), score = cell(sh, 2, r);
            if (g.equals("总分")) break;
            if (!score.matches("\\d+(\\.\\d+)?")) continue;
            if (!g.isEmpty() || kids == null) {
                kids = new JsonArray();
                groups.add(obj("MSI_Item", g.isEmpty() ? item : g, "children_item_list", kids));
            }
            kids.add(obj("MSI_Item", item.isEmpty() ? g : item, "MSI_Score", score));
        }
        if (groups.size() == 0) throw new IOException("no items");
        return obj("MS_Name", cell(sh, 0, 0).isEmpty() ? sh.getName() : cell(sh, 0, 0), "item_list", groups);
    }

    private static String cell(jxl.Sheet s, int c, int r) {
        return c < s.getColumns() ? s.getCell(c, r).getContents().trim() : "";
    }

    /**
     * No stored photo exists: any student found in an exam gets a drawn silhouette tinted from the
     * id's hash, a little darker for the UserPhoto variant. An id found in no exam gives null,
     * which handle sends as a 404.
     */
    private byte[] photo(String uid, boolean userPhoto) throws IOException {
        JsonObject st = null;
        for (JsonObject x : exams) if (st == null) st = find(list(x, "students"), "U_ID", uid);
        if (st == null) return null;
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((uid.hashCode() & 255) / 255f, 0.35f, userPhoto ? 0.8f : 0.95f));
        g.fillRect(0, 0, 120, 160);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(35, 25, 50, 60);
        g.fillRoundRect(15, 95, 90, 90, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String desHex(String plain) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(QR_KEY.getBytes(UTF8))));
        StringBuilder hex = new StringBuilder();
        for (byte b : c.doFinal(plain.getBytes(UTF8))) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    // ---- line socket of socket exams ----

    private void acceptLines() {
        try {
            while (true) {
                final Client c = new Client(lineSocket.accept());
                clients.add(c);
                pool.execute(c::read);
            }
        } catch (Exception closed) {
        }
    }

    private class Client {
        final Socket sock;
        final Writer out;
        String exam = "";

        Client(Socket sock) throws IOException {
            this.sock = sock;
            out = new OutputStreamWriter(sock.getOutputStream(), UTF8);
        }

        void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), UTF8))) {
                for (String line; (line = in.readLine()) != null; ) if (!line.trim().isEmpty()) command(this, line.trim());
            } catch (IOException ignored) {
            }
            clients.remove(this);
        }

        synchronized void send(String type, String body) {
            try {
                out.write(obj("CommandType", type, "CommandBody", body) + "\r\n");
                out.flush();
            } catch (IOException e) {
                clients.remove(this);
            }
        }
    }

    /** One line "Command {json}": answered "Received" (body = the command), then "Refresh" to the exam's clients on a change. */
    private synchronized void command(Client c, String line) {
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp), arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        try {
            JsonObject a = arg.isEmpty() ? new JsonObject() : JsonParser.parseString(arg).getAsJsonObject();
            JsonObject x = find(exams, "E_ID", c.exam);
            String sid = str(a, "Student_ID");
            switch (cmd) {
                case "Identity":
                    c.exam = str(a, "ExamId");
                    c.send("Received", cmd + " " + arg);
                    return;
                // Only records the first waiting student's U_ID in the exam's Called field and
                // answers Received. No Refresh goes out, and a student found by no one leaves
                // Called unchanged.
                case "Examination": // calls the first waiting student in
                    for (JsonObject st : list(x, "students"))
                        if ("0".equals(str(st, "SE_Status"))) {
                            x.addProperty("Called", str(st, "U_ID"));
                            break;
                        }
                    c.send("Received", cmd + " " + arg);
                    return;
                case "StudentBegin":
                    status(x, sid, "1");
                    break;
                case "StudentBeginReplace":
                    status(x, str(a, "OldStudent_ID"), "0");
                    status(x, str(a, "NewStudent_ID"), "1");
                    break;
                case "StudentJump": {
                    JsonArray all = x.getAsJsonArray("students");
                    JsonObject st = status(x, sid, "0");
                    all.remove(st);
                    all.add(st);
                    schedule(x);
                    break;
                }
                case "StudentMiss":
                    status(x, sid, "2").addProperty("student_state", "1");
                    break;
                case "StudentFinish":
                    if (!sid.isEmpty()) status(x, sid, "3");
                    else for (JsonObject st : list(x, "students")) if ("1".equals(str(st, "SE_Status"))) st.addProperty("SE_Status", "3");
                    break;
                // Any command other than those listed is answered with ExecuteWebFailed carrying
                // the whole line.
                default:
                    c.send("ExecuteWebFailed", line);
                    return;
            }
            c.send("Received", cmd + " " + arg);
            refresh(c.exam);
        } catch (IllegalArgumentException e) {
            c.send("ExecuteWebFailed", line);
        } catch (RuntimeException e) {
            c.send("ExecuteWebException", line);
        }
    }

    private JsonObject status(JsonObject x, String uid, String value) {
        JsonObject st = find(list(x, "students"), "U_ID", uid);
        if (st == null) throw new IllegalArgumentException("no student " + uid);
        st.addProperty("SE_Status", value);
        return st;
    }

    private void refresh(String exam) {
        for (Client c : clients) if (c.exam.equals(exam)) c.send("Refresh", "");
    }

    // ---- helpers ----

    private static void parse(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
        String raw = body.toString(LATIN), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            form(raw, p);
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : raw.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!m.find()) continue;
            byte[] data = part.substring(head + 4, part.length() - 2).getBytes(LATIN);
            if (part.substring(0, head).contains("filename=")) files.put(m.group(1), data);
            else p.put(m.group(1), new String(data, UTF8));
        }
    }

    private static void form(String s, Map<String, String> p) {
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonObject ok(String msg) {
        return obj("success", true, "msg", msg);
    }

    static JsonObject fail(String msg) {
        return obj("success", false, "msg", msg);
    }

    static JsonObject sheetList(String result, List<JsonObject> l) {
        return obj("result", result, "mark_sheet_list", arr(l));
    }

    static JsonArray arr(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }

    static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        if (o != null && o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonObject find(List<JsonObject> l, String k, String v) {
        for (JsonObject o : l) if (str(o, k).equals(v)) return o;
        return null;
    }

    private JsonObject user(String name) {
        for (JsonObject u : users)
            if (name != null && !name.isEmpty() && (name.equals(str(u, "UserName")) || name.equals(str(u, "Telphone")))) return u;
        return null;
    }

    private Set<String> fav(String uid) {
        return favourites.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    static <T> List<T> page(List<T> l, String index, String size, int first) {
        int n = Integer.parseInt(size), from = Math.min(l.size(), Math.max(0, (Integer.parseInt(index) - first) * n));
        return new ArrayList<>(l.subList(from, Math.min(from + n, l.size())));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static void def(JsonObject o, String k, String v) {
        if (!o.has(k)) o.addProperty(k, v);
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private String nextId() {
        return String.valueOf(++nextId);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
