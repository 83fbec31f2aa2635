/*
 * Stand-in for the app's JSON web service, which can't be had here. It answers
 * "<any base>api/syrinx/<Method>" on 127.0.0.1 from in-memory state loaded from stubs/server/seed.json
 * (users, jobs, items, checklists, photos, options, hire contracts, stock, licence date), applies
 * what the app sends, and serves stored photo files by GET at "<base>api/syrinx/Files/<mbfId>/<name>".
 * Run: main(port [seed file]) or -Dstandin.port / -Dstandin.seed; port 0 picks a free port.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WebService {
    private static final String API = "api/syrinx/";
    private static final String[] NOT_STORED = {"SessionId", "jobChecklistQuestionList", "jobProcessItemList", "jobImageList",
            "completedJobChecklistQuestionList", "completedJobImageList", "jobEmailContacts"};

    private HttpServer server;
    private final JsonObject db;
    private final JsonArray jobs, items, questions, images, contacts;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private int nextId = 9000;

    public static WebService start(int port) throws IOException {
        return start(port, System.getProperty("standin.seed", "stubs/server/seed.json"));
    }

    public static WebService start(int port, String seedFile) throws IOException {
        return new WebService(port, JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8080"));
        WebService ws = args.length > 1 ? start(port, args[1]) : start(port);
        System.out.println("Web-service stand-in on http://127.0.0.1:" + ws.getPort() + "/  (any base path before " + API + ")");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** After stop(): listens again on the same port, keeping its state (the app offline for a while). */
    public void restart() throws IOException {
        server = HttpServer.create(server.getAddress(), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The user a session belongs to, or null once it has ended (for runs and tests that look at the stand-in). */
    public String sessionUser(String sessionId) {
        return sessions.get(sessionId);
    }

    /** The stored job with that mbw id, or null. */
    public JsonObject job(int mbwId) {
        return find(jobs, "mbwId", mbwId);
    }

    /** A job's stored checklist question, or null. */
    public JsonObject question(int mbwId, int questionId) {
        return find(questions, "jobId", mbwId, "questionId", questionId);
    }

    /** The stored file of a job's signature (an image of type 1), or null. */
    public byte[] signature(int mbwId) {
        JsonObject img = find(images, "mbwId", mbwId, "fileTypeId", 1);
        return img == null ? null : files.get(num(img, "mbfID"));
    }

    private WebService(int port, JsonObject seed) throws IOException {
        db = seed;
        jobs = db.getAsJsonArray("Jobs");
        items = db.getAsJsonArray("ProcessItems");
        questions = db.getAsJsonArray("JobChecklistQuestions");
        images = db.getAsJsonArray("JobImages");
        contacts = db.getAsJsonArray("EmailContacts");
        for (JsonElement e : jobs) jobDefaults(e.getAsJsonObject());
        for (JsonElement e : items) itemDefaults(e.getAsJsonObject());
        for (JsonElement e : questions) questionDefaults(e.getAsJsonObject());
        for (JsonElement e : images) def(e.getAsJsonObject(), "mode", "", "details", "");
        for (Map.Entry<String, JsonElement> f : db.getAsJsonObject("Files").entrySet())
            files.put(Integer.valueOf(f.getKey()), Base64.getDecoder().decode(f.getValue().getAsString()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int at = path.indexOf("/" + API);
            if (at < 0) {
                send(ex, 404, "Not found".getBytes(), "text/plain");
                return;
            }
            String base = path.substring(0, at + 1), method = path.substring(at + 1 + API.length());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.startsWith("Files/") && "GET".equals(ex.getRequestMethod())) {
                String[] p = method.split("/");
                byte[] file = p.length > 1 && p[1].matches("\\d+") ? files.get(Integer.valueOf(p[1])) : null;
                log("GET " + method, "-", file == null ? "not found" : file.length + " bytes");
                String type = URLConnection.guessContentTypeFromName(method);
                send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file, type == null ? "application/octet-stream" : type);
                return;
            }
            String urlBase = "http://" + (ex.getRequestHeaders().getFirst("Host") == null ? "127.0.0.1:" + getPort() : ex.getRequestHeaders().getFirst("Host")) + base;
            JsonObject reply = call(method, ex, body, urlBase);
            if (reply == null) {
                send(ex, 404, ("Unknown method " + method).getBytes(), "text/plain");
                return;
            }
            send(ex, 200, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    private static void log(String method, String user, String what) {
        System.out.printf("%tT %-22s user=%-8s %s%n", new Date(), method, user, what);
    }

    // ---- Web methods ----

    private synchronized JsonObject call(String method, HttpExchange ex, byte[] body, String urlBase) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if ("UploadFile".equals(method)) text = ex.getRequestHeaders().getFirst("FileData");
        JsonObject req = text == null || text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        JsonObject r = new JsonObject();
        if (method.equals("CheckConnection")) {
            r.addProperty("serverName", server("ServerName"));
            r.addProperty("databaseName", server("DBName"));
            log(method, "-", "AppId " + ex.getRequestHeaders().getFirst("AppId"));
            return r;
        }
        if (method.equals("Logon")) return logon(req);
        if (method.equals("GetHireInfo")) return hireInfo(req);
        if (method.equals("GetStockInfo")) return stockInfo(req);
        String sid = str(req, "SessionId"), user = sid == null ? null : sessions.get(sid);
        if (!method.matches("Logoff|SynchDAWorkItems|CompletedJobs|MarkAsAcknowledged|MarkAsStarted|MarkEnRoute|UploadFile|RunSProcForData|AddCustomChecklist|CreateOrFindOffHire|CreateVehicleDefect")) {
            log(method, "-", "unknown method");
            return null;
        }
        if (user == null) {
            log(method, "?", "refused: no such session " + sid);
            return error("Your session has expired or is not valid. Please log on again.");
        }
        switch (method) {
            case "Logoff":
                sessions.remove(sid);
                log(method, user, "session ended");
                return r;
            case "SynchDAWorkItems":
                return synch(req, user, urlBase);
            case "CompletedJobs":
                return completedJobs(user, urlBase);
            case "MarkAsAcknowledged":
            case "MarkAsStarted":
            case "MarkEnRoute":
                return mark(method, req, user);
            case "UploadFile":
                return upload(ex, body, req, user);
            case "RunSProcForData":
                return sqlProc(req, user);
            case "AddCustomChecklist":
                return addChecklist(req, user);
            case "CreateOrFindOffHire":
                return offHire(req, user);
            default:
                return vehicleDefect(req, user);
        }
    }

    private JsonObject logon(JsonObject req) {
        String name = str(req, "UserName") == null ? "" : str(req, "UserName").trim();
        JsonObject user = null;
        for (JsonElement u : db.getAsJsonArray("Users"))
            if (str(u.getAsJsonObject(), "UserName").equalsIgnoreCase(name)) user = u.getAsJsonObject();
        JsonObject r = new JsonObject();
        LocalDate expiry = LocalDate.parse(server("LicenceExpiry"));
        String expiryText = expiry.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        if (user == null) {
            log("Logon", name, "refused: unknown user");
            r.addProperty("ErrorMessage", "Unknown user '" + name + "'.");
        } else if (LocalDate.now().isAfter(expiry)) {
            log("Logon", name, "refused: licence expired " + expiryText);
            r.addProperty("ErrorMessage", "The licence expired on " + expiryText + ". Please contact your administrator.");
        } else {
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, str(user, "UserName"));
            r.addProperty("SessionId", sid);
            r.addProperty("ServerName", server("ServerName"));
            r.addProperty("DBName", server("DBName"));
            r.addProperty("WSVersion", server("WSVersion"));
            if (!LocalDate.now().isBefore(expiry.minusDays(30))) r.addProperty("ExpiryWarningDate", expiryText);
            r.addProperty("isLoggedOn", true);
            log("Logon", str(user, "UserName"), "session " + sid + " device " + str(req, "DeviceId"));
            return r;
        }
        r.addProperty("isLoggedOn", false);
        return r;
    }

    private JsonObject synch(JsonObject req, String user, String urlBase) {
        int nJobs = 0, nDone = 0, nItems = 0, nAnswers = 0, nImages = 0;
        for (JsonElement e : arr(req, "Jobs")) {
            JsonObject in = e.getAsJsonObject(), old = job(num(in, "mbwId"), user);
            if (old == null) continue;
            JsonObject job = in.deepCopy();
            for (String k : NOT_STORED) job.remove(k);
            for (String k : new String[]{"UserName", "ContractId"}) if (old.has(k)) job.add(k, old.get(k));
            job.addProperty("mode", "");
            jobs.set(indexOf(jobs, old), job);
            nJobs++;
            if (complete(job)) nDone++;
        }
        for (JsonElement e : arr(req, "ProcessItems")) {
            JsonObject in = e.getAsJsonObject();
            if (job(num(in, "jobId"), user) == null) continue;
            JsonObject item = in.deepCopy();
            item.addProperty("mode", "");
            item.addProperty("isSynced", true);
            JsonObject old = find(items, "jobId", num(in, "jobId"), "docId1", num(in, "docId1"));
            if (old == null) items.add(item); else items.set(indexOf(items, old), item);
            nItems++;
        }
        for (JsonElement e : arr(req, "JobChecklistQuestions")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject q = job(num(in, "jobId"), user) == null ? null : find(questions, "jobId", num(in, "jobId"), "questionId", num(in, "questionId"));
            if (q == null) continue;
            boolean cleared = "D".equals(str(in, "mode"));
            q.addProperty("answerId", cleared ? 0 : num(in, "answerId"));
            q.addProperty("notes", cleared || str(in, "notes") == null ? "" : str(in, "notes"));
            nAnswers++;
        }
        for (JsonElement e : arr(req, "JobImages")) {
            JsonObject in = e.getAsJsonObject();
            if (job(num(in, "mbwId"), user) == null) continue;
            if ("D".equals(str(in, "mode")) && in.has("mbfID")) {
                JsonObject old = find(images, "mbfID", num(in, "mbfID"), "mbwId", num(in, "mbwId"));
                if (old != null) images.remove(old);
                files.remove(num(in, "mbfID"));
            } else if ("A".equals(str(in, "mode")) && num(in, "fileTypeId") == 1 && str(in, "imageString") != null) {
                JsonObject old;
                while ((old = find(images, "mbwId", num(in, "mbwId"), "fileTypeId", 1)) != null) {
                    images.remove(old);
                    files.remove(num(old, "mbfID"));
                }
                JsonObject sig = storeImage(in, Base64.getMimeDecoder().decode(str(in, "imageString")));
                sig.addProperty("details", str(in, "details") == null ? "signature" : str(in, "details"));
            } else continue;
            nImages++;
        }
        JsonObject r = new JsonObject();
        Set<Integer> ids = new HashSet<>();
        JsonArray outJobs = new JsonArray();
        for (JsonElement e : jobs) {
            JsonObject j = e.getAsJsonObject();
            if (!user.equals(str(j, "UserName")) || complete(j)) continue;
            ids.add(num(j, "mbwId"));
            outJobs.add(wireJob(j));
        }
        r.add("Jobs", outJobs);
        r.add("ProcessItems", children(items, "jobId", ids, null));
        r.add("JobImages", children(images, "mbwId", ids, urlBase));
        r.add("SystemOptions", db.getAsJsonArray("SystemOptions"));
        r.add("EmailContacts", children(contacts, "WorkItemId", ids, null));
        r.add("JobChecklistQuestions", children(questions, "jobId", ids, null));
        log("SynchDAWorkItems", user, String.format("in: %d jobs (%d completed), %d items, %d answers, %d images; out: %d jobs %s",
                nJobs, nDone, nItems, nAnswers, nImages, outJobs.size(), ids));
        return r;
    }

    private JsonObject completedJobs(String user, String urlBase) {
        Set<Integer> ids = new HashSet<>();
        JsonArray out = new JsonArray();
        for (JsonElement e : jobs) {
            JsonObject j = e.getAsJsonObject();
            if (!user.equals(str(j, "UserName")) || num(j, "typeId") != 25 || !complete(j)) continue;
            ids.add(num(j, "mbwId"));
            // sent without its completion marks: the app opens only jobs it doesn't see as complete
            JsonObject w = wireJob(j);
            w.addProperty("completeDT", "");
            w.addProperty("isJobComplete", false);
            out.add(w);
        }
        JsonObject r = new JsonObject();
        r.add("Jobs", out);
        r.add("JobChecklistQuestions", children(questions, "jobId", ids, null));
        r.add("JobImages", children(images, "mbwId", ids, urlBase));
        log("CompletedJobs", user, "vehicle checks " + ids);
        return r;
    }

    private JsonObject mark(String method, JsonObject req, String user) {
        JsonObject job = job(num(req, "MbwId"), user);
        if (job == null) {
            log(method, user, "refused: no job " + num(req, "MbwId"));
            return error("Job " + num(req, "MbwId") + " was not found.");
        }
        String pre = method.equals("MarkAsAcknowledged") ? "ack" : method.equals("MarkAsStarted") ? "start" : "enroute";
        boolean set = pre.equals("ack") || req.has("Set") && req.get("Set").getAsBoolean();
        JsonObject r = new JsonObject();
        if (set) {
            job.addProperty(pre + "DT", str(req, "DateAndTime"));
            job.addProperty(pre + "Lat", str(req, "Latitude") == null ? "" : str(req, "Latitude"));
            job.addProperty(pre + "Long", str(req, "Longitude") == null ? "" : str(req, "Longitude"));
        } else {
            job.remove(pre + "DT");
            job.remove(pre + "Lat");
            job.remove(pre + "Long");
        }
        if (set && pre.equals("start")) {
            r.addProperty("StartTime", str(req, "DateAndTime"));
            Date from = clientDate(str(job, "enrouteDT")), to = clientDate(str(req, "DateAndTime"));
            if (from != null && to != null && !to.before(from)) {
                long mins = (to.getTime() - from.getTime()) / 60000;
                r.addProperty("TimeTravelHrs", mins / 60);
                r.addProperty("TimeTravelMins", mins % 60);
            }
        }
        log(method, user, "job " + num(job, "mbwId") + (set ? " set " + str(req, "DateAndTime") : " reset"));
        return r;
    }

    private JsonObject upload(HttpExchange ex, byte[] body, JsonObject req, String user) {
        JsonObject img = req.has("Image") ? req.getAsJsonObject("Image") : null;
        if (img == null || job(num(img, "mbwId"), user) == null) {
            log("UploadFile", user, "refused: no job");
            return error("The photo's job was not found.");
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + (type != null && type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim() : "*****");
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int start = latin.indexOf("\r\n\r\n", latin.indexOf(boundary)), end = latin.lastIndexOf("\r\n" + boundary);
        if (latin.indexOf(boundary) < 0 || start < 0 || end < start + 4) {
            log("UploadFile", user, "refused: no file part");
            return error("No file was received.");
        }
        String head = latin.substring(0, start), name = ex.getRequestHeaders().getFirst("UploadedFile");
        int fn = head.indexOf("filename=\"");
        if (fn >= 0) name = head.substring(fn + 10, head.indexOf('"', fn + 10));
        byte[] data = new byte[end - start - 4];
        System.arraycopy(body, start + 4, data, 0, data.length);
        JsonObject stored = storeImage(img, data);
        stored.addProperty("details", name == null || name.isEmpty() ? "photo" : name);
        JsonObject r = new JsonObject();
        r.addProperty("MbfId", num(stored, "mbfID"));
        log("UploadFile", user, "job " + num(img, "mbwId") + " " + name + " " + data.length + " bytes -> mbfID " + num(stored, "mbfID"));
        return r;
    }

    private JsonObject sqlProc(JsonObject req, String user) {
        if (!"spCqsLOV".equals(str(req, "Name"))) {
            log("RunSProcForData", user, "refused: unknown procedure " + str(req, "Name"));
            return error("Unknown procedure " + str(req, "Name") + ".");
        }
        JsonArray rows = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("Checklists")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("Active").getAsBoolean()) continue;
            JsonArray cols = new JsonArray();
            cols.add(column("CqsId", "Int32", str(c, "CqsId")));
            cols.add(column("Name", "String", str(c, "Name")));
            JsonObject row = new JsonObject();
            row.add("Columns", cols);
            rows.add(row);
        }
        JsonObject r = new JsonObject();
        r.add("sqlValues", rows);
        log("RunSProcForData", user, "spCqsLOV: " + rows.size() + " active checklists");
        return r;
    }

    /** A column as SxSqlRow reads it: the value as text with its type name. */
    private static JsonObject column(String name, String type, String value) {
        JsonObject c = new JsonObject();
        c.addProperty("Name", name);
        c.addProperty("Type", type);
        c.addProperty("Value", value);
        return c;
    }

    private JsonObject addChecklist(JsonObject req, String user) {
        JsonObject job = job(num(req, "MbwId"), user), list = find(db.getAsJsonArray("Checklists"), "CqsId", num(req, "CqsId"), "CqsId", num(req, "CqsId"));
        if (job == null || list == null || !list.get("Active").getAsBoolean()) {
            log("AddCustomChecklist", user, "refused: job " + num(req, "MbwId") + " checklist " + num(req, "CqsId"));
            return error(job == null ? "Job " + num(req, "MbwId") + " was not found." : "Checklist " + num(req, "CqsId") + " is not available.");
        }
        for (JsonElement e : list.getAsJsonArray("Questions")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.addProperty("jobId", num(job, "mbwId"));
            q.addProperty("questionId", nextId++);
            q.addProperty("checkListNo", 999);
            q.addProperty("customChecklistId", num(list, "CqsId"));
            questionDefaults(q);
            questions.add(q);
        }
        log("AddCustomChecklist", user, "'" + str(list, "Name") + "' added to job " + num(job, "mbwId"));
        return new JsonObject();
    }

    private JsonObject hireInfo(JsonObject req) {
        String serial = str(req, "StockSerialNo"), barcode = str(req, "StockBarcode"), rfid = str(req, "StockRFID");
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("Contracts")) {
            JsonObject c = e.getAsJsonObject();
            for (JsonElement le : c.getAsJsonArray("Lines")) {
                JsonObject l = le.getAsJsonObject();
                if (l.has("OffHired") || !(eq(serial, str(l, "SerialNo")) || eq(serial, str(l, "StockNo")) || eq(barcode, str(l, "Barcode")) || eq(rfid, str(l, "RFID"))))
                    continue;
                JsonObject h = new JsonObject();
                for (String k : new String[]{"ContractId", "SiteId", "ContractNo", "SiteName", "CstId", "CstName"}) h.add(k, c.get(k));
                h.addProperty("StockNo", str(l, "SerialNo").isEmpty() ? str(l, "StockNo") : str(l, "SerialNo"));
                h.addProperty("Qty", l.get("Qty").getAsDouble());
                h.addProperty("OffHireStatus", num(l, "OffHireStatus"));
                out.add(h);
            }
        }
        JsonObject r = new JsonObject();
        r.add("HireInfoList", out);
        log("GetHireInfo", "-", (serial != null ? "serial/stock " + serial : barcode != null ? "barcode " + barcode : "RFID " + rfid) + ": " + out.size() + " contract line(s)");
        return r;
    }

    private JsonObject stockInfo(JsonObject req) {
        String part = str(req, "PartialStockName") == null ? "" : str(req, "PartialStockName").trim().toLowerCase(Locale.UK);
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("Stock"))
            if (!part.isEmpty() && str(e.getAsJsonObject(), "StockName").toLowerCase(Locale.UK).contains(part)) out.add(e);
        JsonObject r = new JsonObject();
        r.add("StockInfoList", out);
        log("GetStockInfo", "-", "'" + part + "': " + out.size() + " stock item(s)");
        return r;
    }

    private JsonObject offHire(JsonObject req, String user) {
        JsonObject c = find(db.getAsJsonArray("Contracts"), "ContractId", num(req, "ContractId"), "ContractId", num(req, "ContractId"));
        if (c == null) {
            log("CreateOrFindOffHire", user, "refused: no contract " + num(req, "ContractId"));
            return error("Contract " + num(req, "ContractId") + " was not found.");
        }
        boolean all = req.has("AllItems") && req.get("AllItems").getAsBoolean();
        JsonObject job = null;
        for (JsonElement e : jobs) {
            JsonObject j = e.getAsJsonObject();
            if (user.equals(str(j, "UserName")) && num(j, "typeId") == 6 && num(j, "ContractId") == num(c, "ContractId") && !complete(j)) job = j;
        }
        String found = job == null ? "created" : "found";
        if (job == null) {
            int docId = nextId++;
            job = newJob(user, 6, "Off Hire Collection", "Off hire contract " + str(c, "ContractNo"));
            job.addProperty("docId", docId);
            job.addProperty("docNo", "OH" + docId);
            job.addProperty("ContractId", num(c, "ContractId"));
            job.addProperty("compName", str(c, "CstName"));
            job.addProperty("adrName", str(c, "SiteName"));
            for (String k : new String[]{"adrL1", "adrTown", "adrPostCode", "adrLat", "adrLong"}) if (c.has(k)) job.add(k, c.get(k));
            job.addProperty("prop1Caption", "Contract");
            job.addProperty("prop1Value", str(c, "ContractNo"));
            jobs.add(job);
        }
        int added = 0;
        for (JsonElement le : c.getAsJsonArray("Lines")) {
            JsonObject l = le.getAsJsonObject();
            if (l.has("OffHired") || !(all || eq(str(req, "StockNo"), str(l, "SerialNo")) || eq(str(req, "StockNo"), str(l, "StockNo")))) continue;
            JsonObject stock = find(db.getAsJsonArray("Stock"), "StockNo", str(l, "StockNo"));
            JsonObject item = new JsonObject();
            item.addProperty("jobId", num(job, "mbwId"));
            item.addProperty("docId1", num(l, "LineId"));
            item.addProperty("taskTypeId", 6);
            item.addProperty("stockNo", str(l, "StockNo"));
            item.addProperty("serialNo", str(l, "SerialNo"));
            item.addProperty("barCode", str(l, "Barcode"));
            item.addProperty("rfId", str(l, "RFID"));
            item.addProperty("itemDesc", stock == null ? str(l, "StockNo") : str(stock, "StockDescription"));
            item.addProperty("qtyReq", l.get("Qty").getAsDouble());
            item.addProperty("isHireItem", true);
            itemDefaults(item);
            items.add(item);
            l.addProperty("OffHired", true);
            added++;
        }
        JsonObject r = new JsonObject();
        r.addProperty("OffHireId", num(job, "docId"));
        log("CreateOrFindOffHire", user, found + " job " + num(job, "mbwId") + " doc " + num(job, "docId") + " for " + str(c, "ContractNo") + ", " + added + " item(s) added" + (all ? " (all)" : ""));
        return r;
    }

    private JsonObject vehicleDefect(JsonObject req, String user) {
        String reg = str(req, "RegNo") == null ? "" : str(req, "RegNo").replace(" ", "").toUpperCase(Locale.UK);
        JsonObject veh = null;
        for (JsonElement e : db.getAsJsonArray("Vehicles"))
            if (str(e.getAsJsonObject(), "RegNo").replace(" ", "").equals(reg)) veh = e.getAsJsonObject();
        if (veh == null) {
            log("CreateVehicleDefect", user, "refused: unknown vehicle " + reg);
            return error("Vehicle " + str(req, "RegNo") + " was not found.");
        }
        JsonObject job = newJob(user, 29, "Vehicle Defect", "Defect reported on " + str(veh, "RegNo"));
        job.addProperty("docId", nextId++);
        job.addProperty("docNo", "VD" + num(job, "mbwId"));
        job.addProperty("vehicleRegNo", str(veh, "RegNo"));
        job.addProperty("vehicleSkiId", num(veh, "VehicleSkiId"));
        job.addProperty("compName", server("CompanyName"));
        jobs.add(job);
        JsonObject r = new JsonObject();
        r.addProperty("VehDefectId", num(job, "mbwId"));
        log("CreateVehicleDefect", user, "job " + num(job, "mbwId") + " for " + str(veh, "RegNo"));
        return r;
    }

    // ---- State helpers ----

    private JsonObject newJob(String user, int typeId, String typeDesc, String desc) {
        Date now = new Date();
        JsonObject j = new JsonObject();
        j.addProperty("UserName", user);
        j.addProperty("mbwId", nextId++);
        j.addProperty("typeId", typeId);
        j.addProperty("typeDesc", typeDesc);
        j.addProperty("jobDesc", desc);
        j.addProperty("reqDate", new SimpleDateFormat("yyyyddMM HH:mm:ss", Locale.UK).format(now));
        j.addProperty("reqTime", new SimpleDateFormat("HH:mm", Locale.UK).format(now));
        j.addProperty("raisedDT", new SimpleDateFormat("yyyyddMM hh:mm:ss", Locale.UK).format(now));
        j.addProperty("raisedBy", user);
        for (JsonElement u : db.getAsJsonArray("Users"))
            if (user.equals(str(u.getAsJsonObject(), "UserName"))) j.add("staffName", u.getAsJsonObject().get("StaffName"));
        jobDefaults(j);
        return j;
    }

    private JsonObject storeImage(JsonObject in, byte[] data) {
        JsonObject img = new JsonObject();
        for (String k : new String[]{"mbwId", "fileTypeId", "imageRotation", "piSourceDocItemId", "piSourceDocItemId2", "piSourceDocItemId3", "imageLat", "imageLong"})
            if (in.has(k)) img.add(k, in.get(k));
        img.addProperty("mode", "");
        img.addProperty("mbfID", nextId++);
        files.put(num(img, "mbfID"), data);
        images.add(img);
        return img;
    }

    private static boolean complete(JsonObject j) {
        return !(str(j, "completeDT") == null || str(j, "completeDT").isEmpty()) || j.has("isJobComplete") && j.get("isJobComplete").getAsBoolean();
    }

    private JsonObject job(int mbwId, String user) {
        JsonObject j = find(jobs, "mbwId", mbwId, "mbwId", mbwId);
        return j != null && user.equals(str(j, "UserName")) ? j : null;
    }

    private static JsonObject wireJob(JsonObject j) {
        JsonObject w = j.deepCopy();
        w.remove("UserName");
        w.remove("ContractId");
        return w;
    }

    /** Copies of the records whose key is in ids; stored photos get a URL this server serves. */
    private JsonArray children(JsonArray all, String key, Set<Integer> ids, String urlBase) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            if (!ids.contains(num(o, key))) continue;
            if (urlBase != null && num(o, "fileTypeId") == 2 && files.containsKey(num(o, "mbfID"))) {
                o = o.deepCopy();
                o.addProperty("details", urlBase + API + "Files/" + num(o, "mbfID") + "/" + str(o, "details").replaceAll("[^A-Za-z0-9._-]", "_"));
            }
            out.add(o);
        }
        return out;
    }

    private static void jobDefaults(JsonObject j) {
        def(j, "mode", "", "signedBy", "", "adrPostCode", "", "completeDT", "");
    }

    private static void itemDefaults(JsonObject i) {
        def(i, "mode", "", "isSynced", true, "status", "", "noteData", "", "stockNo", "", "serialNo", "", "barCode", "", "rfId", "", "meterReading", "");
    }

    private void questionDefaults(JsonObject q) {
        def(q, "mode", "", "notes", "", "answerId", 0, "checkListNo", 1);
        if (q.get("answers").isJsonPrimitive()) {
            JsonArray set = db.getAsJsonObject("AnswerSets").getAsJsonArray(q.get("answers").getAsString()).deepCopy();
            for (JsonElement a : set) a.getAsJsonObject().addProperty("QuestionId", num(q, "questionId"));
            q.add("answers", set);
        }
    }

    private static void def(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2)
            if (!o.has((String) kv[i]) || o.get((String) kv[i]).isJsonNull())
                o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
    }

    private static JsonObject find(JsonArray a, Object... kv) {
        outer:
        for (JsonElement e : a) {
            for (int i = 0; i < kv.length; i += 2) {
                JsonElement v = e.getAsJsonObject().get((String) kv[i]);
                if (v == null || !v.getAsString().equals(String.valueOf(kv[i + 1]))) continue outer;
            }
            return e.getAsJsonObject();
        }
        return null;
    }

    private static int indexOf(JsonArray a, JsonObject o) {
        for (int i = 0; i < a.size(); i++) if (a.get(i) == o) return i;
        return -1;
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static int num(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsNumber().intValue() : 0;
    }

    private static boolean eq(String asked, String have) {
        return asked != null && !asked.trim().isEmpty() && asked.trim().equalsIgnoreCase(have);
    }

    private String server(String k) {
        return str(db.getAsJsonObject("Server"), k);
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("ErrorMessage", message);
        return r;
    }

    /** A date as the app writes it ("yyyyddMM hh:mm:ss a", UK), or null. */
    private static Date clientDate(String s) {
        try {
            return s == null ? null : new SimpleDateFormat("yyyyddMM hh:mm:ss a", Locale.UK).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
