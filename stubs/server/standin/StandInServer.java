/*
 * Stand-in for the app's back-end server, which can't be had here. The app (service/WebService)
 * posts UTF-8 url-encoded form fields to baseUrl + <name>.xevent and reads one JSON object back
 * (service/DataParser). This server keeps its users' data in memory, loaded at start from a seed
 * file (stubs/server/seed.txt), and computes every answer from that state. JDK 17 only.
 *
 * Run from the project root:  java stubs/server/standin/StandInServer.java [options]
 *   --port N            port on localhost (default 18480, as src/main/assets/conf.properties says)
 *   --seed FILE         seed data file (default stubs/server/seed.txt, relative to the working dir)
 *   --deprecated V      clients whose version is below V get versionValidity DEPRECATED, currentVersion V
 *   --obsolete V        clients whose version is below V get versionValidity OBSOLETE, currentVersion V
 * Tests: StandInServer s = StandInServer.start(18480, "--seed", "..."); ... s.stop();
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StandInServer {
    public static final int DEFAULT_PORT = 18480;
    /** The app leaves category 40 out of its spending lists; here it is the transfer category. */
    static final long TRANSFER = 40;
    /** Transactions per moreTxns page (widened to keep the oldest day whole). */
    static final int PAGE = 25;
    static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    static final Set<String> CALLS = Set.of("mobileData.xevent", "mobilePoll.xevent",
            "mobileUpdateTransaction.xevent", "mobileDismissAlert.xevent", "mobileAlertsViewed.xevent",
            "mobileDismissAdvice.xevent", "mobileAdviceTracking.xevent", "mobileLogout.xevent");

    static final class User { long id; String email, password, guid; }
    static final class Fi { long id, userId; String name, error; int status; Instant refreshed; }
    static final class Account { long id, fiId; String name, subType; int type; BigDecimal balance; }
    static final class Category { long id, parentId; String name; boolean deleted; }
    static final class Tag { long id, userId; String name; }
    static final class Budget { long id, userId, categoryId; BigDecimal amount; String type; }
    static final class Alert {
        long id, userId; Long accountId, categoryId; int type; String typeName, details; LocalDate date;
        boolean viewed, dismissed;
    }
    static final class Advice {
        long id, userId, versionedId, offerId, priority; String name, headline, action, link, link2, image, body;
        LocalDate date; boolean viewed, dismissed; int clicks;
    }
    static final class Txn {
        long id, accountId, categoryId, inferredCategoryId; LocalDate date, originalDate; BigDecimal amount;
        String description, bankDescription, note; boolean pending; TreeSet<Long> tags = new TreeSet<>();
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Fi> fis = new LinkedHashMap<>();
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Category> categories = new LinkedHashMap<>();
    final Map<Long, Tag> tags = new LinkedHashMap<>();
    final Map<Long, Budget> budgets = new LinkedHashMap<>();
    final Map<Long, Alert> alerts = new LinkedHashMap<>();
    final Map<Long, Advice> advices = new LinkedHashMap<>();
    final Map<Long, Txn> txns = new LinkedHashMap<>();
    /** Live tokens and the user each belongs to. */
    final Map<String, Long> sessions = new HashMap<>();
    final List<String> submittedEmails = new ArrayList<>();
    final LocalDate startDay = LocalDate.now();
    final Instant startTime = Instant.now();
    final SecureRandom random = new SecureRandom();
    String deprecatedBelow, obsoleteBelow;
    private HttpServer http;

    // ---------------------------------------------------------------- start, stop, options

    public static void main(String[] args) throws IOException {
        StandInServer s = create(args);
        int port = DEFAULT_PORT;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        s.listen(port);
        System.out.println("Stand-in server listening on http://localhost:" + s.getPort() + "/");
    }

    /** Loads the seed and starts listening on localhost:port (0 picks a free port). */
    public static StandInServer start(int port, String... options) throws IOException {
        StandInServer s = create(options);
        s.listen(port);
        return s;
    }

    private static StandInServer create(String[] options) throws IOException {
        StandInServer s = new StandInServer();
        Path seed = Path.of("stubs", "server", "seed.txt");
        for (int i = 0; i < options.length; i++) {
            String o = options[i];
            if (i + 1 >= options.length) throw new IllegalArgumentException("Option needs a value: " + o);
            String v = options[++i];
            switch (o) {
                case "--port": Integer.parseInt(v); break; // main reads it
                case "--seed": seed = Path.of(v); break;
                case "--deprecated": s.deprecatedBelow = v; break;
                case "--obsolete": s.obsoleteBelow = v; break;
                default: throw new IllegalArgumentException("Unknown option " + o
                        + " (use --port N, --seed FILE, --deprecated VERSION, --obsolete VERSION)");
            }
        }
        s.load(Files.readAllLines(seed, StandardCharsets.UTF_8));
        return s;
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Addresses sent to mobileSubmitEmail, in order. */
    public synchronized List<String> getSubmittedEmails() {
        return new ArrayList<>(submittedEmails);
    }

    // ---------------------------------------------------------------- seed

    private void load(List<String> lines) {
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                loadLine(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed line " + (n + 1) + ": " + line + " (" + e + ")", e);
            }
        }
    }

    private void loadLine(String[] f) {
        switch (f[0]) {
            case "user": {
                User u = new User(); u.id = num(f[1]); u.email = f[2]; u.password = f[3]; u.guid = f[4];
                users.put(u.id, u); break;
            }
            case "fi": {
                Fi x = new Fi(); x.id = num(f[1]); x.userId = num(f[2]); x.name = f[3];
                x.status = (int) num(f[4]); x.refreshed = startTime.minus(Duration.ofMinutes(num(f[5])));
                x.error = f.length > 6 && !f[6].isEmpty() ? f[6] : null;
                fis.put(x.id, x); break;
            }
            case "account": {
                Account a = new Account(); a.id = num(f[1]); a.fiId = num(f[2]); a.name = f[3];
                a.type = (int) num(f[4]); a.subType = f[5]; a.balance = new BigDecimal(f[6]);
                accounts.put(a.id, a); break;
            }
            case "category": {
                Category c = new Category(); c.id = num(f[1]); c.parentId = num(f[2]); c.name = f[3];
                c.deleted = f.length > 4 && f[4].equals("deleted");
                categories.put(c.id, c); break;
            }
            case "tag": {
                Tag t = new Tag(); t.id = num(f[1]); t.userId = num(f[2]); t.name = f[3];
                tags.put(t.id, t); break;
            }
            case "budget": {
                Budget b = new Budget(); b.id = num(f[1]); b.userId = num(f[2]); b.categoryId = num(f[3]);
                b.amount = new BigDecimal(f[4]); b.type = f[5];
                budgets.put(b.id, b); break;
            }
            case "alert": {
                Alert a = new Alert(); a.id = num(f[1]); a.userId = num(f[2]);
                a.accountId = f[3].equals("-") ? null : num(f[3]);
                a.categoryId = f[4].equals("-") ? null : num(f[4]);
                a.type = (int) num(f[5]); a.typeName = f[6]; a.date = seedDate(f[7]);
                a.viewed = f[8].equals("1"); a.details = f[9];
                alerts.put(a.id, a); break;
            }
            case "advice": {
                Advice a = new Advice(); a.id = num(f[1]); a.userId = num(f[2]); a.versionedId = num(f[3]);
                a.offerId = num(f[4]); a.priority = num(f[5]); a.name = f[6]; a.date = seedDate(f[7]);
                a.viewed = f[8].equals("1"); a.headline = f[9]; a.action = f[10]; a.link = f[11];
                a.link2 = f[12]; a.image = f[13]; a.body = f[14];
                advices.put(a.id, a); break;
            }
            case "txn": {
                Txn t = new Txn(); t.id = num(f[1]); t.accountId = num(f[2]);
                t.date = t.originalDate = seedDate(f[3]); t.amount = new BigDecimal(f[4]);
                t.categoryId = t.inferredCategoryId = num(f[5]); t.description = f[6]; t.bankDescription = f[7];
                for (String id : ids(f[8])) t.tags.add(num(id));
                t.note = f[9]; t.pending = f[10].equals("pending");
                if (!accounts.containsKey(t.accountId) || !categories.containsKey(t.categoryId)) {
                    throw new IllegalArgumentException("unknown account or category");
                }
                txns.put(t.id, t); break;
            }
            default: throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    /** "K/D": day D of the month K months before the start day; this month's days stay on or before today. */
    private LocalDate seedDate(String s) {
        String[] p = s.split("/");
        LocalDate month = startDay.withDayOfMonth(1).minusMonths(num(p[0]));
        int day = (int) Math.min(num(p[1]), month.lengthOfMonth());
        if (month.getMonth() == startDay.getMonth() && month.getYear() == startDay.getYear()) {
            day = Math.min(day, startDay.getDayOfMonth());
        }
        return month.withDayOfMonth(day);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII), p);
            String path = ex.getRequestURI().getPath();
            Object answer;
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), p);
            }
            byte[] body = (answer == null ? "No such call: " + path : json(answer)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type",
                    answer == null ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    /** The answer to one call, or null when there is no such call. */
    Map<String, Object> answer(String call, Map<String, String> p) {
        Map<String, Object> out = new LinkedHashMap<>();
        String client = p.getOrDefault("version", "");
        String current = deprecatedBelow == null ? obsoleteBelow : obsoleteBelow == null ? deprecatedBelow
                : compareVersions(deprecatedBelow, obsoleteBelow) > 0 ? deprecatedBelow : obsoleteBelow;
        if (obsoleteBelow != null && compareVersions(client, obsoleteBelow) < 0) {
            out.put("versionValidity", "OBSOLETE");
            out.put("currentVersion", current);
            return out; // the app reads nothing else from an obsolete answer, so nothing is done
        }
        if (deprecatedBelow != null && compareVersions(client, deprecatedBelow) < 0) {
            out.put("versionValidity", "DEPRECATED");
            out.put("currentVersion", current);
        }
        if (call.equals("mobileLogin.xevent")) return login(p, out);
        if (call.equals("mobileSubmitEmail.xevent")) {
            String email = p.getOrDefault("email", "").trim();
            submittedEmails.add(email);
            System.out.println("Submitted email: " + email);
            return type(out, "DISMISS_ALERTS");
        }
        if (!CALLS.contains(call)) return null;
        User u = users.get(parseId(p.get("userid")));
        String token = p.get("token");
        if (u == null || token == null || !Long.valueOf(u.id).equals(sessions.get(token))) {
            return type(out, "TOKEN_INVALID");
        }
        switch (call) {
            case "mobileData.xevent": {
                String dataType = p.get("dataType");
                if ("all".equals(dataType)) return userData(u, p, out);
                if ("moreTxns".equals(dataType)) return moreTransactions(u, p, out);
                return error(type(out, "USER_DATA"), "unknown dataType " + dataType);
            }
            case "mobilePoll.xevent": {
                List<Object> list = new ArrayList<>();
                for (Fi fi : fisOf(u)) {
                    list.add(m("id", fi.id, "status", fi.status, "isTerminal", true,
                            "numAccounts", accountsOf(fi).size()));
                }
                type(out, "POLL").put("fiLoginPollStatusList", list);
                return out;
            }
            case "mobileUpdateTransaction.xevent": return updateTransaction(u, p, type(out, "UPDATE_TRANSACTION"));
            case "mobileDismissAlert.xevent":
            case "mobileAlertsViewed.xevent":
                for (String id : ids(p.get("alertIds"))) {
                    Alert a = alerts.get(parseId(id));
                    if (a == null || a.userId != u.id) continue;
                    if (call.equals("mobileDismissAlert.xevent")) a.dismissed = true; else a.viewed = true;
                }
                return type(out, "DISMISS_ALERTS");
            case "mobileDismissAdvice.xevent": {
                Advice a = advices.get(parseId(p.get("userAdviceId")));
                if (a != null && a.userId == u.id) a.dismissed = true;
                return type(out, "DISMISS_ALERTS");
            }
            case "mobileAdviceTracking.xevent": {
                boolean click = "click".equals(p.get("event"));
                boolean details = "view".equals(p.get("event")) && "details".equals(p.get("format"));
                for (String id : ids(p.get("userAdviceIds"))) {
                    Advice a = advices.get(parseId(id));
                    if (a == null || a.userId != u.id) continue;
                    if (click) a.clicks++;
                    if (click || details) a.viewed = true;
                }
                return type(out, "DISMISS_ALERTS");
            }
            default: // mobileLogout.xevent
                sessions.remove(token);
                return type(out, "LOGOUT");
        }
    }

    private Map<String, Object> login(Map<String, String> p, Map<String, Object> out) {
        type(out, "REGISTER_USER");
        User found = null;
        for (User u : users.values()) {
            if ("true".equals(p.get("demo"))
                    || (u.email.equalsIgnoreCase(p.getOrDefault("username", "").trim())
                        && u.password.equals(p.get("password")))) {
                found = u;
                break;
            }
        }
        if (found != null) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder token = new StringBuilder();
            for (byte x : b) token.append(String.format("%02x", x));
            sessions.put(token.toString(), found.id);
            out.put("token", token.toString());
            out.put("userId", found.id);
            out.put("guid", found.guid);
        }
        return out;
    }

    // ---------------------------------------------------------------- data

    private Map<String, Object> userData(User u, Map<String, String> p, Map<String, Object> out) {
        type(out, "USER_DATA").put("dataType", "all");
        Instant now = Instant.now();
        if ("userInitiated".equals(p.get("refreshType"))) {
            for (Fi fi : fisOf(u)) fi.refreshed = now; // a refresh the user asks for updates every login
        }
        List<Object> fiList = new ArrayList<>(), accountList = new ArrayList<>();
        for (Fi fi : fisOf(u)) {
            Map<String, Object> j = m("fiLoginId", fi.id, "fiName", fi.name,
                    "lastUpdated", ago(Duration.between(fi.refreshed, now)), "mintStatus", fi.status);
            if (fi.error != null) j.put("errorMessage", fi.error);
            fiList.add(j);
            for (Account a : accountsOf(fi)) {
                long count = txns.values().stream().filter(t -> t.accountId == a.id).count();
                accountList.add(m("accountId", a.id, "fiLoginId", fi.id, "accountName", a.name,
                        "accountType", a.type, "subAccountType", a.subType, "balance", a.balance,
                        "numTransactions", count, "isZillow", false));
            }
        }
        out.put("fiLogins", fiList);
        out.put("accounts", accountList);
        List<Object> categoryList = new ArrayList<>();
        for (Category c : categories.values()) {
            categoryList.add(m("id", c.id, "categoryName", c.name, "softDeleted", c.deleted,
                    "depth", c.parentId == 0 ? 1 : 2, "parentId", c.parentId));
        }
        out.put("categories", categoryList);

        LocalDate today = LocalDate.now(), monthStart = today.withDayOfMonth(1);
        List<Txn> thisMonth = new ArrayList<>();
        for (Txn t : txnsOf(u, null)) {
            if (!t.date.isBefore(monthStart) && !t.date.isAfter(monthStart.plusMonths(1).minusDays(1))) {
                thisMonth.add(t);
            }
        }
        List<Object> budgetList = new ArrayList<>();
        BigDecimal totalSpent = BigDecimal.ZERO, totalBudgeted = BigDecimal.ZERO;
        for (Budget b : budgets.values()) {
            if (b.userId != u.id) continue;
            BigDecimal spent = BigDecimal.ZERO;
            for (Txn t : thisMonth) {
                Category c = categories.get(t.categoryId);
                if (c.id == b.categoryId || c.parentId == b.categoryId) spent = spent.subtract(t.amount);
            }
            totalSpent = totalSpent.add(spent);
            totalBudgeted = totalBudgeted.add(b.amount);
            budgetList.add(m("id", b.id, "amount", spent, "budgetAmount", b.amount, "status", 1,
                    "categoryId", b.categoryId, "budgetPerformance", performance(spent, b.amount),
                    "type", b.type, "dateString", DAY.format(monthStart), "paymentDateString", ""));
        }
        out.put("budgets", budgetList);
        out.put("totalBudget", performance(totalSpent, totalBudgeted));
        BigDecimal income = BigDecimal.ZERO, expenses = BigDecimal.ZERO;
        for (Txn t : thisMonth) {
            if (topCategory(t) == TRANSFER) continue;
            if (t.amount.signum() > 0) income = income.add(t.amount); else expenses = expenses.subtract(t.amount);
        }
        out.put("cashFlow", m("expenses", expenses, "income", income));

        List<Object> alertList = new ArrayList<>();
        for (Alert a : alerts.values()) {
            if (a.userId != u.id || a.dismissed) continue;
            alertList.add(m("id", a.id, "accountId", a.accountId, "categoryId", a.categoryId,
                    "alertType", a.type, "details", a.details, "viewed", a.viewed, "date", seconds(a.date),
                    "alertTypeString", a.typeName));
        }
        out.put("alerts", alertList);
        List<Object> adviceList = new ArrayList<>();
        for (Advice a : advices.values()) {
            if (a.userId != u.id || a.dismissed) continue;
            Map<String, Object> j = m("adviceVersionedId", a.versionedId, "name", a.name, "userAdviceId", a.id,
                    "viewed", a.viewed, "headline", a.headline, "callToAction", a.action, "body", a.body,
                    "offerId", a.offerId, "creationTime", seconds(a.date), "priority", a.priority,
                    "offerLink", a.link, "offerLink2", a.link2);
            if (!a.image.isEmpty()) j.put("largeImage", a.image);
            adviceList.add(j);
        }
        out.put("advices", adviceList);

        // The first download sends this month's and last month's transactions; older ones are paged.
        LocalDate earliest = monthStart.minusMonths(1);
        List<Object> txnList = new ArrayList<>();
        for (Txn t : txnsOf(u, null)) {
            if (!t.date.isBefore(earliest)) txnList.add(txnJson(t));
        }
        out.put("transactions", txnList);
        out.put("transactionEarliestContiguousDateString", DAY.format(earliest));
        List<Object> tagList = new ArrayList<>();
        for (Tag t : tags.values()) {
            if (t.userId == u.id) tagList.add(m("id", t.id, "name", t.name));
        }
        out.put("tags", tagList);
        if ("true".equals(p.get("isGuidRequest"))) out.put("guid", u.guid);
        return out;
    }

    /** The newest page of transactions dated on or before untilDate, for one account or all. */
    private Map<String, Object> moreTransactions(User u, Map<String, String> p, Map<String, Object> out) {
        type(out, "USER_DATA").put("dataType", "moreTxns");
        LocalDate until = parseDay(p.get("untilDate"));
        if (until == null) return error(out, "bad untilDate " + p.get("untilDate"));
        Long accountId = p.containsKey("accountId") ? parseId(p.get("accountId")) : null;
        List<Object> page = new ArrayList<>();
        LocalDate earliest = until;
        for (Txn t : txnsOf(u, accountId)) {
            if (t.date.isAfter(until)) continue;
            if (page.size() >= PAGE && t.date.isBefore(earliest)) break;
            page.add(txnJson(t));
            earliest = t.date;
        }
        out.put("transactions", page);
        out.put("transactionEarliestContiguousDateString", DAY.format(earliest));
        return out;
    }

    private Map<String, Object> updateTransaction(User u, Map<String, String> p, Map<String, Object> out) {
        Txn t = txns.get(parseId(p.get("txnId")));
        if (t == null || fis.get(accounts.get(t.accountId).fiId).userId != u.id) {
            return error(out, "unknown transaction " + p.get("txnId"));
        }
        String task = String.valueOf(p.get("task"));
        switch (task) {
            case "category": {
                Category c = categories.get(parseId(p.get("catId")));
                if (c == null || c.deleted) return error(out, "unknown category " + p.get("catId"));
                t.categoryId = c.id;
                break;
            }
            case "date": {
                LocalDate d = parseDay(p.get("date"));
                if (d == null) return error(out, "bad date " + p.get("date"));
                t.date = d;
                break;
            }
            case "description": {
                String merchant = p.getOrDefault("merchant", "").trim();
                if (merchant.isEmpty()) return error(out, "empty description");
                t.description = merchant;
                break;
            }
            case "note":
                t.note = p.getOrDefault("note", "");
                break;
            case "tag": {
                TreeSet<Long> chosen = new TreeSet<>();
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().matches("tag\\d+") || !"2".equals(e.getValue())) continue;
                    Tag tag = tags.get(parseId(e.getKey().substring(3)));
                    if (tag == null || tag.userId != u.id) return error(out, "unknown tag " + e.getKey());
                    chosen.add(tag.id);
                }
                t.tags = chosen;
                break;
            }
            default: return error(out, "unknown task " + task);
        }
        out.put("transaction", txnJson(t));
        return out;
    }

    private Map<String, Object> txnJson(Txn t) {
        Account a = accounts.get(t.accountId);
        boolean spending = t.amount.signum() < 0 && topCategory(t) != TRANSFER;
        return m("id", t.id, "accountId", t.accountId, "description", t.description, "yodDesc", t.bankDescription,
                "amount", t.amount, "categoryId", t.categoryId, "inferredCategoryId", t.inferredCategoryId,
                "datePostedString", DAY.format(t.date), "userNote", t.note,
                "originalDatePostedString", DAY.format(t.originalDate), "type", a.type == 1 || a.type == 3,
                "pending", t.pending, "duplicate", false, "cReport", spending, "mReport", spending,
                "tags", new ArrayList<>(t.tags));
    }

    // ---------------------------------------------------------------- helpers

    private List<Fi> fisOf(User u) {
        List<Fi> list = new ArrayList<>();
        for (Fi fi : fis.values()) if (fi.userId == u.id) list.add(fi);
        return list;
    }

    private List<Account> accountsOf(Fi fi) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) if (a.fiId == fi.id) list.add(a);
        return list;
    }

    /** The user's transactions (of one account when accountId is given), newest first. */
    private List<Txn> txnsOf(User u, Long accountId) {
        List<Txn> list = new ArrayList<>();
        for (Txn t : txns.values()) {
            Account a = accounts.get(t.accountId);
            if (fis.get(a.fiId).userId == u.id && (accountId == null || accountId == a.id)) list.add(t);
        }
        list.sort(Comparator.comparing((Txn t) -> t.date).thenComparing(t -> t.id).reversed());
        return list;
    }

    private long topCategory(Txn t) {
        Category c = categories.get(t.categoryId);
        return c.parentId == 0 ? c.id : c.parentId;
    }

    /** Budget performance codes as the app reads them: 1 under, 2 warning (90% or more), 3 over. */
    private static int performance(BigDecimal spent, BigDecimal budgeted) {
        if (spent.compareTo(budgeted) > 0) return 3;
        return spent.compareTo(budgeted.multiply(new BigDecimal("0.9"))) >= 0 ? 2 : 1;
    }

    private static String ago(Duration d) {
        long min = Math.max(0, d.toMinutes());
        if (min < 60) return min + (min == 1 ? " minute" : " minutes");
        if (min < 24 * 60) return min / 60 + (min / 60 == 1 ? " hour" : " hours");
        return min / 1440 + (min / 1440 == 1 ? " day" : " days");
    }

    private static long seconds(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static Map<String, Object> type(Map<String, Object> out, String type) {
        out.put("responseType", type);
        return out;
    }

    private static Map<String, Object> error(Map<String, Object> out, String message) {
        out.put("error", message);
        return out;
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static String[] ids(String s) {
        return s == null || s.isBlank() ? new String[0] : s.trim().split("[\\s,]+");
    }

    private static long num(String s) {
        return Long.parseLong(s.trim());
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static LocalDate parseDay(String s) {
        try {
            return LocalDate.parse(s.trim(), DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Compares dotted version numbers part by part; a missing or non-numeric part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? parseId(x[i]) : 0, i < y.length ? parseId(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** Writes maps, lists, strings, numbers, booleans and null as JSON; non-ASCII text is escaped. */
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null || v instanceof Boolean || v instanceof Integer || v instanceof Long) {
            sb.append(v);
        } else if (v instanceof BigDecimal) {
            sb.append(((BigDecimal) v).toPlainString());
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
