/*
 * CoopServer: a small working replacement of the cooperative's server, for runs and tests of the
 * app. It speaks the protocol of ../shared/reference/protocol.md on a loopback port: the sign-in
 * service (getCoopAccessMovil, captcha images, login), the params, contacts and map endpoints, and
 * the /hb-hub/ transaction hub (XML requests in a Base64 JSON envelope). Its sign-in part is a plain
 * stand-in: question, answer, captcha word and md5(user + password) are checked against the data
 * file, with no sessions or lock-outs. Everything else is computed from the data file (default
 * stubs/java/backend/coop-data.json), which is loaded at start; changes such as transfers and
 * payments stay in memory and are not written back.
 *
 * Alone: java -cp target/classes backend.CoopServer 8080 [data-file]   (port 0 = any free port)
 * In a test: CoopServer s = CoopServer.start(0, path); BaseURLClass.baseURL = "http://127.0.0.1:" + s.port(); ... s.stop();
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stleary.org.json.JSONArray;
import stleary.org.json.JSONObject;
import stleary.org.json.XML;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoopServer {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** The hub's request is one path segment: its Base64 comes %-escaped ('/' as %2F). */
    private static final Pattern HUB = Pattern.compile("/hb-hub/hbhub/([^/]*)/connect");
    private static final Pattern ACCESS = Pattern.compile("/hb-login/users/([^/]*)/coops/026/getCoopAccessMovil/?");
    private static final Pattern LOGIN = Pattern.compile("/hb-login/users/([^/]*)/coops/026/login/?");
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** Texts of the ErrorCodes codes this server answers (sent as WARN, which TX shows). */
    private static final Map<Integer, String> MESSAGES = Map.ofEntries(
            Map.entry(3, "Transacción no implementada."),
            Map.entry(9, "Socio no identificado."),
            Map.entry(10, "Acceso denegado, consulte a la cooperativa."),
            Map.entry(14, "Data inválida."),
            Map.entry(23, "Cuenta inválida."),
            Map.entry(33, "Cantidad a transferir es mayor al balance disponible."),
            Map.entry(34, "La cuenta no puede realizar/enviar transferencias."),
            Map.entry(36, "La cuenta no acepta recibir transferencias."),
            Map.entry(37, "Cantidad inválida."),
            Map.entry(42, "Fecha de transferencia inválida."),
            Map.entry(45, "Comercio es inválido."),
            Map.entry(46, "Secuencia de pago es inválida."),
            Map.entry(48, "La cantidad a pagar es inválida."),
            Map.entry(52, "Fecha de pago es inválida."),
            Map.entry(53, "La fecha no puede ser menor a la fecha hoy."),
            Map.entry(61, "La cuenta de retiro es inválida."),
            Map.entry(62, "La cuenta de retiro no está autorizada para PagoCoop."),
            Map.entry(66, "No se pudo leer la tarjeta de crédito."),
            Map.entry(70, "El tipo de cuenta no autorizada para pago de tarjeta."),
            Map.entry(71, "El pago es menor al mínimo de la cooperativa."),
            Map.entry(86, "Préstamo ya está pagado."),
            Map.entry(93, "No puede hacerse el pago del préstamo por no tener un tipo de cuenta autorizado."),
            Map.entry(95, "Debe volver a calcular el pago por que el cajero ya cerró la caja por hoy."),
            Map.entry(96, "Debe volver a calcular el pago por que el registro de LMF fue modificado."),
            Map.entry(97, "Cantidad a pagar es mayor que el balance disponible de la cuenta."),
            Map.entry(108, "La cuota del pago es cero o negativa."),
            Map.entry(115, "Fecha no puede ser anterior a fecha contable."),
            Map.entry(117, "Frecuencia de transferencia inválida."),
            Map.entry(120, "No tiene fondos suficientes 'NFS'"),
            Map.entry(134, "El pago excede el balance."),
            Map.entry(999, "Error no codificado"));

    private final HttpServer server;
    private final JSONObject data;
    private int lastReference = 1000;

    private CoopServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** The data file beside this source, relative to the project directory (Maven's working directory). */
    public static final Path DEFAULT_DATA = Path.of("stubs/java/backend/coop-data.json");

    /** Starts on 127.0.0.1:port (0 = any free port) with {@link #DEFAULT_DATA}. */
    public static CoopServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    /** Loads the data file and starts serving on 127.0.0.1:port (0 = any free port). */
    public static CoopServer start(int port, Path dataFile) throws IOException {
        JSONObject data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CoopServer coop = new CoopServer(http, data);
        http.createContext("/", coop::handle);
        http.start();
        return coop;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = args.length > 1 ? Path.of(args[1]) : DEFAULT_DATA;
        CoopServer coop = start(port, file);
        System.out.println("CoopServer on http://127.0.0.1:" + coop.port() + " with " + file);
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = rawParams(ex.getRequestURI().getRawQuery());
        String json = "application/json; charset=utf-8";
        try {
            Matcher m;
            if ((m = HUB.matcher(path)).matches()) {
                send(ex, "text/xml; charset=utf-8", hub(m.group(1)));
            } else if ((m = ACCESS.matcher(path)).matches()) {
                send(ex, json, access(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)));
            } else if ((m = LOGIN.matcher(path)).matches()) {
                send(ex, json, login(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), query));
            } else if (path.equals("/mobile099/captcha")) {
                send(ex, "image/png", captchaPng(base64Text(query.getOrDefault("p", ""))));
            } else if (path.equals("/mobile099/service/params/026/param/COOP_ACCION")) {
                send(ex, "text/plain; charset=utf-8", data.optString("COOP_ACCION", "0"));
            } else if (path.equals("/mobile026/js/hdc/info_json.js")) {
                send(ex, json, contacts());
            } else if (path.equals("/mobile099/service/maps/026/coords")) {
                send(ex, json, coords());
            } else {
                send(ex, "text/xml; charset=utf-8", fail(3, ""));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, json, "{\"RC\":999,\"valid\":\"false\",\"rc\":999}");
        }
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        send(ex, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query values as sent: not form-decoded, so a '+' of Base64 stays a '+'. */
    private static Map<String, String> rawParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    /** Decodes %XX escapes only; '+' stays literal. */
    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The text of an app-made Base64 value (Base64.DEFAULT: may end in a newline). */
    private static String base64Text(String raw) {
        String b64 = percentDecode(raw).replaceAll("[^A-Za-z0-9+/=]", "");
        try {
            return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- sign-in stand-in, params, contacts, map

    private String access(String user) {
        JSONObject m = memberByUser(user);
        if (m == null) {
            return new JSONObject().put("RC", 9).toString();
        }
        return new JSONObject().put("RC", 0)
                .put("userQuest", m.optString("question"))
                .put("userQuestPos", m.optString("questPos"))
                .put("userCaptcha", m.optJSONArray("captchaWords"))
                .toString();
    }

    private String login(String user, Map<String, String> q) {
        JSONObject m = memberByUser(user);
        int rc;
        String answer = percentDecode(q.getOrDefault("questAns", "")).trim();
        if (m == null) {
            rc = 9;
        } else if (!answer.equalsIgnoreCase(m.optString("answer"))
                && !answer.replace('+', ' ').equalsIgnoreCase(m.optString("answer"))) {
            rc = 418;
        } else if (!base64Text(q.getOrDefault("cap", "")).equals(m.optString("captcha"))) {
            rc = 14;
        } else if (!q.getOrDefault("p", "").equalsIgnoreCase(md5(user + m.optString("password")))) {
            rc = 10;
        } else {
            return new JSONObject().put("valid", "true").put("rc", 0)
                    .put("userAccountNum", m.optString("number")).toString();
        }
        return new JSONObject().put("valid", "false").put("rc", rc).toString();
    }

    /** md5 of the whole UTF-8 text, lowercase hex. */
    private static String md5(String in) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(in.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] captchaPng(String word) {
        int width = Math.max(160, 24 + 20 * word.length());
        BufferedImage img = new BufferedImage(width, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(245, 244, 235));
        g.fillRect(0, 0, width, 60);
        Random noise = new Random(word.hashCode());
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(150 + noise.nextInt(90), 150 + noise.nextInt(90), 150 + noise.nextInt(90)));
            g.drawLine(noise.nextInt(width), noise.nextInt(60), noise.nextInt(width), noise.nextInt(60));
        }
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.setColor(new Color(30, 40, 100));
        int x = Math.max(8, (width - g.getFontMetrics().stringWidth(word)) / 2);
        g.drawString(word, x, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private String contacts() {
        JSONArray list = new JSONArray();
        for (JSONObject b : list(data, "branches")) {
            list.put(new JSONObject().put("sucursal", b.optString("sucursal"))
                    .put("direccion1", b.optString("direccion1")).put("direccion2", b.optString("direccion2"))
                    .put("email", b.optString("email")).put("telefono", b.optString("telefono")));
        }
        return list.toString();
    }

    private String coords() {
        JSONArray list = new JSONArray();
        for (JSONObject b : list(data, "branches")) {
            list.put(new JSONObject().put("latitud", b.optDouble("latitud")).put("longitud", b.optDouble("longitud"))
                    .put("contenido", "<p>" + b.optString("sucursal") + "</p>"));
        }
        return list.toString();
    }

    // ---------------------------------------------------------------- hub

    private String hub(String rawB64) {
        String req = "";
        try {
            String b64 = percentDecode(rawB64);
            JSONObject envelope = new JSONObject(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
            JSONObject di = XML.toJSONObject(envelope.optString("xml"), true).optJSONObject("DI");
            if (di == null) {
                return fail(14, "");
            }
            req = di.optString("REQ");
            if (req.equals("ENV")) {
                return ok(el("DBDT", ymd(today())));
            }
            String usr = di.optString("USR").trim();
            JSONObject m = memberByNumber(usr.isEmpty() ? envelope.optString("socio") : usr);
            if (m == null) {
                return fail(9, req);
            }
            switch (req) {
                case "USRSUM":
                    return summary(m, di);
                case "ACTHST":
                    return history(m, di);
                case "LOANPAY":
                    return variant(di, "ATYP", "0") ? loanQuote(m, di) : variant(di, "ATYP", "1") ? loanPay(m, di) : fail(3, req);
                case "PAYTC":
                    return variant(di, "TYPE", "0") ? cardInfo(m, di) : variant(di, "TYPE", "1") ? cardPay(m, di) : fail(3, req);
                case "TX":
                    return transfer(m, di);
                case "POSDAT":
                    return variant(di, "TYPE", "0") ? postDatedList(m) : variant(di, "TYPE", "1") ? postDatedAdd(m, di) : fail(3, req);
                case "PAY":
                    return variant(di, "PAYTYPE", "2") ? merchantList(m) : variant(di, "PAYTYPE", "4") ? merchantPay(m, di)
                            : variant(di, "PAYTYPE", "6") ? merchantHistory(m) : fail(3, req);
                case "STPPAY":
                    return stoppedPayments(m);
                case "ATMANUL":
                    return atmCards(m);
                default:
                    return fail(3, req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fail(14, req);
        }
    }

    private static boolean variant(JSONObject di, String key, String value) {
        return di.optString(key).trim().equals(value);
    }

    private static String ok(String body) {
        return "<DI><RC>0</RC>" + body + "</DI>";
    }

    /** An error reply, with the elements some screens read before RC (see protocol.md §4.1, §4.3, §4.6). */
    private static String fail(int rc, String req) {
        String shape = switch (req) {
            case "USRSUM" -> "<ATOT>0</ATOT><ADATA/><LTOT>0</LTOT><LDATA/><ITOT>0</ITOT><XTRANSF><XCTAS/></XTRANSF>";
            case "ACTHST" -> "<HTOT>0<HDATA/></HTOT>";
            case "TX" -> "<TXTOT><TX><FDSC/><TDSC/><DTL/></TX></TXTOT>";
            case "ATMANUL" -> "<ATMNUM>0</ATMNUM>";
            default -> "";
        };
        return "<DI><RC>" + rc + "</RC>" + el("WARN", MESSAGES.getOrDefault(rc, "Error no codificado")) + shape + "</DI>";
    }

    private String summary(JSONObject m, JSONObject di) {
        List<String> accounts = new ArrayList<>();
        for (JSONObject a : list(m, "accounts")) {
            accounts.add(el("ANUM", a.optString("anum")) + el("ADSC", a.optString("adsc")) + el("ABAL", money(a.optDouble("abal")))
                    + el("AABAL", money(a.optDouble("aabal"))) + el("NXFR", a.optString("nxfr")));
        }
        List<String> loansAndCards = new ArrayList<>();
        for (JSONObject l : list(m, "loans")) {
            loansAndCards.add(el("LOANTYPE", l.optString("type", "P")) + el("ADSC", l.optString("adsc"))
                    + "<ANUM T=\"L\">" + XML.escape(l.optString("anum")) + "</ANUM>" + el("LBAL", money(l.optDouble("lbal"))));
        }
        for (JSONObject c : list(m, "cards")) {
            loansAndCards.add("<LOANTYPE/>" + el("ADSC", c.optString("adsc")) + el("ANUM", c.optString("anum"))
                    + el("LBAL", money(c.optDouble("lbal"))));
        }
        List<String> certificates = new ArrayList<>();
        for (JSONObject i : list(m, "certificates")) {
            certificates.add(el("ANUM", i.optString("anum")) + el("IABAL", money(i.optDouble("iabal")))
                    + el("ADSC", i.optString("adsc"))
                    + el("IMATDT", ymd(dateOf(i, "maturity"))) + el("IRATE", i.optString("rate")));
        }
        List<String> extras = new ArrayList<>();
        for (JSONObject x : list(m, "extraDestinations")) {
            extras.add(el("XANUM", x.optString("xanum")) + el("XDESCR", x.optString("xdescr")));
        }
        return ok(el("IID", di.optString("IID")) + el("ATOT", accounts.size()) + rows("ADATA", accounts)
                + el("LTOT", loansAndCards.size()) + rows("LDATA", loansAndCards)
                + el("ITOT", certificates.size()) + rows("IDATA", certificates)
                + "<XTRANSF>" + rows("XCTAS", extras) + "</XTRANSF>");
    }

    /** ACTHST: an account's or a loan's movements (told apart by ANUM) from STDT to ENDT, oldest first. */
    private String history(JSONObject m, JSONObject di) {
        String anum = di.optString("ANUM").trim();
        LocalDate from = parseYmd(di.optString("STDT"));
        LocalDate to = parseYmd(di.optString("ENDT"));
        if (from == null || to == null) {
            return fail(14, "ACTHST");
        }
        JSONObject account = find(m, "accounts", "anum", anum);
        JSONObject loan = account == null ? find(m, "loans", "anum", anum) : null;
        if (account == null && loan == null) {
            return fail(23, "ACTHST");
        }
        List<JSONObject> moves = sortedByDate(list(account != null ? account : loan, "movements"));
        // Balance after each movement, walking back from the current balance.
        double balance = account != null ? account.optDouble("abal") : loan.optDouble("lbal");
        double[] after = new double[moves.size()];
        for (int i = moves.size() - 1; i >= 0; i--) {
            JSONObject mv = moves.get(i);
            after[i] = balance;
            balance += account != null ? mv.optDouble("debit", 0) - mv.optDouble("credit", 0) : mv.optDouble("principal", 0);
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < moves.size(); i++) {
            JSONObject mv = moves.get(i);
            LocalDate day = dateOf(mv, "");
            if (day.isBefore(from) || day.isAfter(to)) {
                continue;
            }
            String date = ymd(day);
            if (account != null) {
                rows.add(el("CAMT", money(mv.optDouble("debit", 0))) + el("TAMT", money(mv.optDouble("credit", 0)))
                        + el("ABAL", money(after[i])) + el("TDT", date) + el("TDSC", mv.optString("desc"))
                        + el("EDT", date) + el("MEMO", mv.optString("memo")));
            } else {
                rows.add(el("TDT", date) + el("TDSC", mv.optString("desc")) + el("EDT", date)
                        + el("LPRIN", money(mv.optDouble("principal", 0))) + el("LINT", money(mv.optDouble("interest", 0)))
                        + el("ABAL", money(after[i])) + el("MEMO", mv.optString("memo")));
            }
        }
        return ok("<HTOT>" + rows.size() + rows("HDATA", rows) + "</HTOT>");
    }

    /** LOANPAY ATYP 0: the payment quote and the accounts that may pay it. */
    private String loanQuote(JSONObject m, JSONObject di) {
        JSONObject loan = find(m, "loans", "anum", di.optString("ANUM").trim());
        if (loan == null) {
            return fail(23, "LOANPAY");
        }
        double lbal = loan.optDouble("lbal");
        if (lbal <= 0) {
            return fail(86, "LOANPAY");
        }
        List<String> payers = new ArrayList<>();
        for (JSONObject a : sourceAccounts(m)) {
            payers.add(el("ACCTNUM", a.optString("anum")) + el("ACCTDESCR", a.optString("adsc"))
                    + el("ACCTBAL", money(a.optDouble("aabal"))));
        }
        if (payers.isEmpty()) {
            return fail(93, "LOANPAY");
        }
        List<String> seguros = new ArrayList<>();
        for (JSONObject s : list(loan, "seguros")) {
            seguros.add(el("SEGDESCR", s.optString("descr")) + el("SEGAMNT", money(s.optDouble("amount"))));
        }
        double interest = loan.optDouble("int", 0);
        double pay = round2(Math.min(loan.optDouble("pay"), lbal + interest));
        return ok(el("ADSC", loan.optString("adsc")) + el("ANUM", loan.optString("anum")) + el("BAL", money(lbal))
                + el("INT", money(interest)) + el("swINT", loan.optString("swINT", "N"))
                + el("RECARGO", money(loan.optDouble("recargo", 0))) + el("swRECARGO", loan.optString("swRECARGO", "N"))
                + el("ACCION", money(loan.optDouble("accion", 0))) + el("swACCION", loan.optString("swACCION", "N"))
                + el("PAY", money(pay)) + el("FREC", loan.optString("frec", "Mensual"))
                + el("LASTPAYDT", ymd(lastMovementDay(loan))) + el("DUEDT", ymd(nextDay(loan.optInt("dueDay", 1))))
                + el("swSEGURO", loan.optString("swSEGURO", "X")) + "<SEGURO>" + rows("SEGTAG", seguros) + "</SEGURO>"
                + "<ACCTPAY>" + rows("ACCTTAG", payers) + "</ACCTPAY>"
                + el("DBDT", ymd(today())) + el("CRC", crc(loan)));
    }

    /** LOANPAY ATYP 1: pays TAMT from ACCTNUM into the loan (charges first, then interest, then principal). */
    private String loanPay(JSONObject m, JSONObject di) {
        JSONObject loan = find(m, "loans", "anum", di.optString("ANUM").trim());
        if (loan == null) {
            return fail(23, "LOANPAY");
        }
        double lbal = loan.optDouble("lbal");
        if (lbal <= 0) {
            return fail(86, "LOANPAY");
        }
        String dbdt = di.optString("DBDT").trim();
        if (!dbdt.isEmpty() && !dbdt.equals(ymd(today()))) {
            return fail(95, "LOANPAY");
        }
        if (!di.optString("CRC").trim().equals(crc(loan))) {
            return fail(96, "LOANPAY");
        }
        JSONObject account = find(m, "accounts", "anum", di.optString("ACCTNUM").trim());
        if (account == null || !isSource(account)) {
            return fail(93, "LOANPAY");
        }
        double amount = amount(di.optString("TAMT"));
        if (!(amount > 0)) {
            return fail(108, "LOANPAY");
        }
        if (amount > account.optDouble("aabal")) {
            return fail(97, "LOANPAY");
        }
        double accion = charged(loan, "swACCION") ? loan.optDouble("accion", 0) : 0;
        double recargo = charged(loan, "swRECARGO") ? loan.optDouble("recargo", 0) : 0;
        double seguro = 0;
        if (charged(loan, "swSEGURO")) {
            for (JSONObject s : list(loan, "seguros")) {
                seguro += s.optDouble("amount", 0);
            }
        }
        double rest = round2(amount - accion - recargo - seguro);
        if (rest < 0) {
            accion = recargo = seguro = 0;
            rest = amount;
        }
        double interest = round2(Math.min(rest, loan.optDouble("int", 0)));
        double principal = round2(rest - interest);
        if (principal > lbal) {
            return fail(134, "LOANPAY");
        }
        String ref = reference("PR");
        addMovement(account, "Pago préstamo " + mask(loan.optString("anum")), amount, 0, ref);
        loan.put("lbal", round2(lbal - principal));
        loan.put("int", round2(loan.optDouble("int", 0) - interest));
        if (recargo > 0) {
            loan.put("recargo", 0.0);
        }
        add(loan, "movements", new JSONObject().put("date", ymd(today())).put("desc", "Pago en línea")
                .put("principal", principal).put("interest", interest).put("memo", ref));
        JSONObject shares = find(m, "accounts", "adsc", "ACCIONES");
        if (accion > 0 && shares != null) {
            addMovement(shares, "Aportación de acciones", 0, accion, ref);
        }
        return ok(el("DTL", ref));
    }

    /** PAYTC TYPE 0: card detail and the accounts that may pay it. */
    private String cardInfo(JSONObject m, JSONObject di) {
        JSONObject card = find(m, "cards", "anum", di.optString("ANUM").trim());
        if (card == null) {
            return fail(66, "PAYTC");
        }
        List<String> payers = new ArrayList<>();
        for (JSONObject a : sourceAccounts(m)) {
            payers.add(el("CTA", a.optString("anum")) + el("CTADSC", a.optString("adsc")) + el("CTABAL", money(a.optDouble("aabal"))));
        }
        if (payers.isEmpty()) {
            return fail(70, "PAYTC");
        }
        double lbal = card.optDouble("lbal");
        double limit = card.optDouble("limit");
        return ok(el("ADSC", card.optString("adsc")) + el("ANUM", card.optString("anum"))
                + el("LIMCRED", money(limit)) + el("BALACT", money(lbal)) + el("BALAVAIL", money(Math.max(0, limit - lbal)))
                + el("LSTPAY", money(card.optDouble("lastPay", 0))) + el("LSTPAYDT", ymd(dateOf(card, "lastPay")))
                + el("NXTPAY", money(Math.min(card.optDouble("minPay", 0), lbal)))
                + el("NXTPAYDT", ymd(nextDay(card.optInt("dueDay", 1))))
                + "<REGTOT>" + rows("REGCTA", payers) + "</REGTOT>");
    }

    /** PAYTC TYPE 1: pays PAY from ACCTNUM to the card. */
    private String cardPay(JSONObject m, JSONObject di) {
        JSONObject card = find(m, "cards", "anum", di.optString("ANUM").trim());
        if (card == null) {
            return fail(66, "PAYTC");
        }
        JSONObject account = find(m, "accounts", "anum", di.optString("ACCTNUM").trim());
        if (account == null || !isSource(account)) {
            return fail(70, "PAYTC");
        }
        double amount = amount(di.optString("PAY"));
        if (!(amount > 0)) {
            return fail(71, "PAYTC");
        }
        if (amount > account.optDouble("aabal")) {
            return fail(120, "PAYTC");
        }
        if (amount > card.optDouble("lbal")) {
            return fail(134, "PAYTC");
        }
        String ref = reference("TC");
        addMovement(account, "Pago tarjeta " + mask(card.optString("anum")), amount, 0, ref);
        card.put("lbal", round2(card.optDouble("lbal") - amount));
        card.put("lastPay", amount);
        card.put("lastPayDate", ymd(today()));
        return ok(el("DTL", ref));
    }

    /** TX: immediate transfer from FNUM to TNUM (an account, or an extra destination: then only a debit). */
    private String transfer(JSONObject m, JSONObject di) {
        JSONObject from = find(m, "accounts", "anum", di.optString("FNUM").trim());
        String toNum = di.optString("TNUM").trim();
        JSONObject to = find(m, "accounts", "anum", toNum);
        JSONObject extra = to == null ? find(m, "extraDestinations", "xanum", toNum) : null;
        if (from == null || (to == null && extra == null)) {
            return fail(23, "TX");
        }
        if (!isSource(from)) {
            return fail(34, "TX");
        }
        if (to == from || (to != null && !isDestination(to))) {
            return fail(36, "TX");
        }
        double amount = amount(di.optString("TAMT"));
        if (!(amount > 0)) {
            return fail(37, "TX");
        }
        if (amount > from.optDouble("aabal")) {
            return fail(33, "TX");
        }
        String ref = reference("TX");
        addMovement(from, "Transferencia a " + mask(toNum), amount, 0, ref);
        if (to != null) {
            addMovement(to, "Transferencia de " + mask(from.optString("anum")), 0, amount, ref);
        }
        String toDesc = to != null ? to.optString("adsc") : extra.optString("xdescr");
        return ok("<TXTOT><TX>" + el("FDSC", from.optString("adsc")) + el("TDSC", toDesc) + el("DTL", ref) + "</TX></TXTOT>");
    }

    private String postDatedList(JSONObject m) {
        List<JSONObject> transfers = list(m, "postDated");
        transfers.sort(Comparator.comparingInt(t -> t.optInt("seq")));
        List<String> rows = new ArrayList<>();
        for (JSONObject t : transfers) {
            rows.add("<SEQ FR=\"" + t.optInt("frec", 3) + "\">" + t.optInt("seq") + "</SEQ>" + el("FROM", t.optString("from"))
                    + el("TO", t.optString("to")) + el("AMNT", money(t.optDouble("amount")))
                    + el("FECINI", ymd(dateOf(t, "start"))) + el("FECFIN", ymd(dateOf(t, "end"))));
        }
        return ok("<LST>" + rows("POSTREC", rows) + "</LST>");
    }

    private String postDatedAdd(JSONObject m, JSONObject di) {
        String fromNum = di.optString("FROM").trim();
        String toNum = di.optString("TO").trim();
        JSONObject from = find(m, "accounts", "anum", fromNum);
        JSONObject to = find(m, "accounts", "anum", toNum);
        if (from == null || (to == null && find(m, "extraDestinations", "xanum", toNum) == null)) {
            return fail(23, "POSDAT");
        }
        if (!isSource(from)) {
            return fail(34, "POSDAT");
        }
        if (to == from || (to != null && !isDestination(to))) {
            return fail(36, "POSDAT");
        }
        double amount = amount(di.optString("AMNT"));
        if (!(amount > 0)) {
            return fail(37, "POSDAT");
        }
        LocalDate start = parseYmd(di.optString("FECINI"));
        LocalDate end = parseYmd(di.optString("FECFIN"));
        if (start == null || end == null || end.isBefore(start)) {
            return fail(42, "POSDAT");
        }
        if (start.isBefore(today())) {
            return fail(115, "POSDAT");
        }
        int frec = (int) amount(di.optString("FREC"));
        if (frec < 1 || frec > 7) {
            return fail(117, "POSDAT");
        }
        int seq = 0;
        for (JSONObject t : list(m, "postDated")) {
            seq = Math.max(seq, t.optInt("seq"));
        }
        seq++;
        add(m, "postDated", new JSONObject().put("seq", seq).put("from", fromNum).put("to", toNum).put("amount", round2(amount))
                .put("startDate", ymd(start)).put("endDate", ymd(end)).put("frec", frec));
        return ok("<SEQ FR=\"" + frec + "\">" + seq + "</SEQ>");
    }

    /** PAY PAYTYPE 2: fixed, variable and inactive merchant payments (texts must avoid '&', the app strips it). */
    private String merchantList(JSONObject m) {
        Map<String, List<String>> kinds = new HashMap<>();
        for (String kind : List.of("fixed", "variable", "inactive")) {
            kinds.put(kind, new ArrayList<>());
        }
        for (JSONObject p : list(m, "merchantPayments")) {
            JSONObject account = find(m, "accounts", "anum", p.optString("anum"));
            kinds.getOrDefault(p.optString("kind"), new ArrayList<>()).add(payee(p) + el("PAYNAME", p.optString("payname"))
                    + el("PAYINVOICE", p.optString("invoice")) + el("PAYDATE", ymd(dateOf(p, "")))
                    + el("PAYAMOUNT", money(p.optDouble("amount"))) + el("ANUM", p.optString("anum"))
                    + el("ADSC", account == null ? "" : account.optString("adsc")) + el("PAYTRIES", p.optInt("tries"))
                    + el("PAYPROC", p.optInt("proc")) + el("PAYSEQ", p.optString("seq")));
        }
        return ok("<RFIX>" + rows("FIX", kinds.get("fixed")) + "</RFIX><RVAR>" + rows("VAR", kinds.get("variable"))
                + "</RVAR><RINACT>" + rows("INACT", kinds.get("inactive")) + "</RINACT>");
    }

    /** PAY PAYTYPE 4: pays PAYAMOUNT from ANUM to the merchant payment found by PAYSEQ or PAYEE text. */
    private String merchantPay(JSONObject m, JSONObject di) {
        JSONObject p = find(m, "merchantPayments", "seq", di.optString("PAYSEQ").trim());
        if (p == null) {
            p = find(m, "merchantPayments", "payee", di.optString("PAYEE").trim());
        }
        if (p == null) {
            return fail(di.optString("PAYSEQ").isBlank() ? 45 : 46, "PAY");
        }
        JSONObject account = find(m, "accounts", "anum", di.optString("ANUM").trim());
        if (account == null) {
            return fail(61, "PAY");
        }
        if (!isSource(account)) {
            return fail(62, "PAY");
        }
        double amount = amount(di.optString("PAYAMOUNT"));
        if (!(amount > 0)) {
            return fail(48, "PAY");
        }
        LocalDate day = parseYmd(di.optString("PAYDATE"));
        if (day == null) {
            return fail(52, "PAY");
        }
        if (day.isBefore(today())) {
            return fail(53, "PAY");
        }
        if (amount > account.optDouble("aabal")) {
            return fail(120, "PAY");
        }
        String ref = reference("PC");
        addMovement(account, "Pago " + p.optString("payee"), amount, 0, ref);
        add(m, "paymentsMade", new JSONObject().put("seq", p.optString("seq")).put("date", ymd(day))
                .put("amount", round2(amount)).put("anum", account.optString("anum")).put("ref", ref));
        return ok(payee(p) + el("PAYINVOICE", p.optString("invoice")) + el("ADSC", account.optString("adsc"))
                + el("PAYAMOUNT", money(amount)) + el("PAYDATE", ymd(day)) + el("DTL", ref));
    }

    /** PAY PAYTYPE 6: the payments made, newest first. */
    private String merchantHistory(JSONObject m) {
        List<JSONObject> made = sortedByDate(list(m, "paymentsMade"));
        List<String> rows = new ArrayList<>();
        for (int i = made.size() - 1; i >= 0; i--) {
            JSONObject h = made.get(i);
            JSONObject p = find(m, "merchantPayments", "seq", h.optString("seq"));
            JSONObject account = find(m, "accounts", "anum", h.optString("anum"));
            if (p != null) {
                rows.add(el("PAYDATE", ymd(dateOf(h, ""))) + payee(p) + el("PAYINVOICE", p.optString("invoice"))
                        + el("PAYAMOUNT", money(h.optDouble("amount"))) + el("ANUM", h.optString("anum"))
                        + el("ADSC", account == null ? "" : account.optString("adsc")));
            }
        }
        return ok("<RHIST>" + rows("DET", rows) + "</RHIST>");
    }

    private String stoppedPayments(JSONObject m) {
        List<String> checks = new ArrayList<>();
        for (JSONObject c : list(m, "stoppedChecks")) {
            checks.add(el("CHKNUM", c.optString("chknum")) + el("ISDATE", ymd(dateOf(c, "")))
                    + el("CHKAMT", money(c.optDouble("amount"))) + el("COMMENT", c.optString("comment")));
        }
        List<String> ranges = new ArrayList<>();
        for (JSONObject r : list(m, "stoppedRanges")) {
            ranges.add(el("CHKBEG", r.optString("beg")) + el("CHKEND", r.optString("end"))
                    + el("ISDATE", ymd(dateOf(r, ""))) + el("COMMENT", r.optString("comment")));
        }
        return ok("<INDV>" + rows("CHK", checks) + "</INDV><RANGO>" + rows("CHKR", ranges) + "</RANGO>");
    }

    private String atmCards(JSONObject m) {
        List<String> cards = new ArrayList<>();
        for (JSONObject a : list(m, "atmCards")) {
            cards.add(el("ATMNAME", a.optString("name")) + el("ATMCARD", a.optString("card"))
                    + el("ATMLAST", dateOf(a, "last").format(DMY)) + el("ATMDUE", ymd(dateOf(a, "due")))
                    + el("ATMSTAT", a.optString("status", "0")));
        }
        return ok(el("ATMNUM", cards.size()) + rows("ATMREC", cards));
    }

    // ---------------------------------------------------------------- data helpers

    private JSONObject memberByUser(String user) {
        for (JSONObject m : list(data, "members")) {
            if (m.optString("user").equalsIgnoreCase(user.trim())) {
                return m;
            }
        }
        return null;
    }

    private JSONObject memberByNumber(String number) {
        return find(data, "members", "number", number.trim());
    }

    private static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static void add(JSONObject o, String key, JSONObject item) {
        if (o.optJSONArray(key) == null) {
            o.put(key, new JSONArray());
        }
        o.getJSONArray(key).put(item);
    }

    /** The item of o[listKey] whose idKey equals id (ignoring case), or null. */
    private static JSONObject find(JSONObject o, String listKey, String idKey, String id) {
        for (JSONObject item : list(o, listKey)) {
            if (!id.isEmpty() && item.optString(idKey).equalsIgnoreCase(id)) {
                return item;
            }
        }
        return null;
    }

    /** Accounts that may send money: NXFR "" or 2. */
    private static boolean isSource(JSONObject account) {
        String nxfr = account.optString("nxfr");
        return nxfr.isEmpty() || nxfr.equals("2");
    }

    /** Accounts that may receive money: NXFR "" or any number but 0. */
    private static boolean isDestination(JSONObject account) {
        String nxfr = account.optString("nxfr");
        return nxfr.isEmpty() || (nxfr.matches("\\d+") && Integer.parseInt(nxfr) != 0);
    }

    private static List<JSONObject> sourceAccounts(JSONObject m) {
        List<JSONObject> sources = new ArrayList<>();
        for (JSONObject a : list(m, "accounts")) {
            if (isSource(a)) {
                sources.add(a);
            }
        }
        return sources;
    }

    private static boolean charged(JSONObject loan, String flag) {
        String value = loan.optString(flag);
        return value.equals("Y") || value.equals("N");
    }

    /** Records a movement and moves the account's balance and available balance by it. */
    private static void addMovement(JSONObject account, String desc, double debit, double credit, String memo) {
        account.put("abal", round2(account.optDouble("abal") + credit - debit));
        account.put("aabal", round2(account.optDouble("aabal") + credit - debit));
        add(account, "movements", new JSONObject().put("date", ymd(today())).put("desc", desc)
                .put("debit", round2(debit)).put("credit", round2(credit)).put("memo", memo));
    }

    private String reference(String prefix) {
        return prefix + String.format("%06d", ++lastReference);
    }

    /** A token that changes whenever the loan changes; starts with a letter so the app keeps it as text. */
    private static String crc(JSONObject loan) {
        int hash = (loan.optString("anum") + "|" + money(loan.optDouble("lbal")) + "|" + list(loan, "movements").size()).hashCode();
        return "K" + Integer.toHexString(hash).toUpperCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- values and dates

    private static LocalDate today() {
        return LocalDate.now();
    }

    private static String ymd(LocalDate day) {
        return day.format(YMD);
    }

    private static LocalDate parseYmd(String text) {
        try {
            return LocalDate.parse(text.trim(), YMD);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A date of the data file. For prefix "" the keys are "date" (yyyyMMdd), "daysAgo" or "inDays";
     * for prefix "start" they are "startDate", "startDaysAgo" or "startInDays", and so on. Default: today.
     */
    private static LocalDate dateOf(JSONObject o, String prefix) {
        String date = prefix.isEmpty() ? "date" : prefix + "Date";
        String ago = prefix.isEmpty() ? "daysAgo" : prefix + "DaysAgo";
        String in = prefix.isEmpty() ? "inDays" : prefix + "InDays";
        if (o.has(date) && parseYmd(o.optString(date)) != null) {
            return parseYmd(o.optString(date));
        }
        if (o.has(ago)) {
            return today().minusDays(o.optInt(ago));
        }
        return today().plusDays(o.optInt(in, 0));
    }

    private static List<JSONObject> sortedByDate(List<JSONObject> items) {
        items.sort(Comparator.comparing(item -> dateOf(item, "")));
        return items;
    }

    private static LocalDate lastMovementDay(JSONObject loan) {
        List<JSONObject> moves = sortedByDate(list(loan, "movements"));
        return moves.isEmpty() ? today() : dateOf(moves.get(moves.size() - 1), "");
    }

    /** The next date after today that falls on the given day of the month (or the month's last day). */
    private static LocalDate nextDay(int dayOfMonth) {
        LocalDate month = today().withDayOfMonth(1);
        for (int i = 0; i < 2; i++, month = month.plusMonths(1)) {
            LocalDate day = month.withDayOfMonth(Math.min(dayOfMonth, month.lengthOfMonth()));
            if (day.isAfter(today())) {
                return day;
            }
        }
        return month.withDayOfMonth(Math.min(dayOfMonth, month.lengthOfMonth()));
    }

    /** An amount as the app sends it: "," and "$" stripped; NaN when it is not a number. */
    private static double amount(String text) {
        try {
            return Double.parseDouble(text.replace(",", "").replace("$", "").trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String mask(String number) {
        return "******" + (number.length() > 4 ? number.substring(number.length() - 4) : number);
    }

    // ---------------------------------------------------------------- XML writing

    /** {@code <tag>escaped value</tag>}, or {@code <tag/>} for an empty value. */
    private static String el(String tag, Object value) {
        String text = value == null ? "" : String.valueOf(value);
        return text.isEmpty() ? "<" + tag + "/>" : "<" + tag + ">" + XML.escape(text) + "</" + tag + ">";
    }

    /** One {@code <tag>} per row, or a single {@code <tag/>} when there are none. */
    private static String rows(String tag, List<String> rows) {
        if (rows.isEmpty()) {
            return "<" + tag + "/>";
        }
        StringBuilder out = new StringBuilder();
        for (String row : rows) {
            out.append('<').append(tag).append('>').append(row).append("</").append(tag).append('>');
        }
        return out.toString();
    }

    private static String payee(JSONObject p) {
        String id = p.optString("payeeId", p.optString("seq"));
        return "<PAYEE ID=\"" + XML.escape(id) + "\">" + XML.escape(p.optString("payee")) + "</PAYEE>";
    }
}
