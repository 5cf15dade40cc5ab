/*
 * Stand-in for the operator's web API, which cannot be had: new-user sign-up
 * with SMS code check, callback and phone-to-phone requests, credit recharge and credit query,
 * the contacts check and the log upload. One small HTTP server (the JDK's com.sun.net.httpserver)
 * on 127.0.0.1; the app's settings (new_user_reg_uri, callbackuri / phone2phoneuri /
 * creditrechargeuri / creditrequesturi, contactscheckuri) point at it. It keeps its accounts in
 * memory and does each request's work.
 *
 * Requests (GET query or form-encoded POST body; answers are text lines "key:value,key:value", an
 * error answer holds "error"):
 *   /signup?user=&pass=&email=&name=&phone=&question=&answer=  creates the account (question/answer:
 *       the password-recovery pair); a taken user name is refused.
 *       With a phone number it sends an SMS code (lastSmsCode) and answers smsverify:true; the
 *       account works once /smsverify got that code.
 *   /smsverify?user=&code=                   accepts only the code sent to that account.
 *   /callback?user=&pass=&a=&b=  /p2p?...     records the request (requests) and accepts it.
 *   /recharge?user=&pass=&amount=            adds the amount to the account's credit.
 *   /credit?user=&pass=                      answers the credit, e.g. "12.50".
 *   /contacts?numbers=a,b,c                  answers "a:1,c:1" for the numbers that are its users
 *                                            (user name or phone); empty when it knows none.
 *   /rating?a=number                         answers the rate per minute for the number from the
 *                                            longest prefix in rates, e.g. "rate:0.02,message:...".
 *   /log (POST, optional ?user=)             keeps the uploaded log (logs).
 *   /webphone?destination=...                the video call page (setting webphoneurl); hang-up via the JS bridge.
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebApiServer {

    public static final class Account {
        public String user, pass, email, name, phone, question, answer, code = "";
        public int id;
        public double credit;
        public boolean verified;
    }

    public static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Callback and phone-to-phone requests: {kind, user, a, b}. */
    public static final List<String[]> requests = new ArrayList<>();
    /** Uploaded logs: {user, text}. */
    public static final List<String[]> logs = new ArrayList<>();
    /** Rates per minute by number prefix ("" for any other number). */
    public static final Map<String, String> rates = Map.of("", "0.10", "1", "0.02", "44", "0.05");
    /** The last SMS code sent, so a test can play the SMS. */
    public static volatile String lastSmsCode = "";

    private static HttpServer server;
    private static final SecureRandom random = new SecureRandom();

    /** Starts on 127.0.0.1:port (0 = a free port) and returns the port. */
    public static synchronized int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebApiServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String answer;
        int status = HttpURLConnection.HTTP_OK;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            String text = body.toString(StandardCharsets.UTF_8);
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (!ex.getRequestURI().getPath().equals("/log") && (type == null || type.contains("form"))) p.putAll(params(text));
            synchronized (WebApiServer.class) {
                answer = serve(ex.getRequestURI().getPath(), p, text);
            }
        } catch (Throwable t) {
            answer = "error:1,message:" + t;
        }
        if (answer == null) { status = HttpURLConnection.HTTP_NOT_FOUND; answer = "error:1,message:not found"; }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (answer.startsWith("<html>") ? "text/html" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String serve(String path, Map<String, String> p, String body) {
        String user = p.getOrDefault("user", "");
        switch (path) {
            case "/signup": {
                if (!user.matches("[A-Za-z0-9*._-]{2,120}")) return "error:1,message:Invalid user name";
                if (accounts.containsKey(user)) return "error:1,message:User name " + user + " is taken";
                Account a = new Account();
                a.user = user;
                a.pass = p.getOrDefault("pass", "");
                if (a.pass.length() < 1) a.pass = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                a.email = p.getOrDefault("email", "");
                a.name = p.getOrDefault("name", "");
                a.phone = p.getOrDefault("phone", "");
                a.question = p.getOrDefault("question", "");
                a.answer = p.getOrDefault("answer", "");
                a.id = accounts.size() + 1;
                accounts.put(user, a);
                String creds = ",user_id:" + a.id + ",sip_username:" + a.user + ",sip_password:" + a.pass;
                if (a.phone.length() < 1) {
                    a.verified = true;
                    return "message:Account " + a.user + " created" + creds;
                }
                a.code = String.format("%06d", random.nextInt(1000000));
                lastSmsCode = a.code;
                return "message:Code sent to " + a.phone + ",smsverify:true" + creds;
            }
            case "/smsverify": {
                Account a = accounts.get(user);
                if (a == null) return "error:1,message:Unknown user " + user;
                if (a.code.length() < 1 || !a.code.equals(p.get("code"))) return "error:1,message:Wrong code";
                a.verified = true;
                a.code = "";
                return "message:Account " + a.user + " verified,user_id:" + a.id + ",sip_username:" + a.user + ",sip_password:" + a.pass;
            }
            case "/contacts": {
                StringBuilder known = new StringBuilder();
                for (String n : p.getOrDefault("numbers", "").split(",")) {
                    n = n.trim();
                    if (n.length() > 0 && find(n) != null) known.append(known.length() > 0 ? "," : "").append(n).append(":1");
                }
                return known.toString();
            }
            case "/webphone": // the WebRTC web phone page (the maker's) stands here as a plain page using the app's JS bridge
                return "<html><body><p id=\"d\"></p><button onclick=\"AndroidWebphoneJsInterface.jstoandroidEvents('[HANGUP]_')\">Hang up</button>"
                        + "<script>document.getElementById('d').textContent='Video call to '+new URLSearchParams(location.search).get('destination')</script></body></html>";
            case "/rating": {
                String n = p.getOrDefault("a", ""), prefix = "";
                if (n.length() < 1) return "error:1,message:Number missing";
                for (String k : rates.keySet()) if (n.startsWith(k) && k.length() > prefix.length()) prefix = k;
                return "rate:" + rates.get(prefix) + ",message:Calls to " + n + " cost " + rates.get(prefix) + " per minute";
            }
            case "/log":
                logs.add(new String[] { user, body });
                return "OK, log of " + body.length() + " bytes kept";
            default:
        }
        Account a = accounts.get(user);
        String refused = a == null ? "Unknown user " + user : !a.verified ? "Account not verified"
                : p.containsKey("pass") && !a.pass.equals(p.get("pass")) ? "Wrong password" : null;
        switch (path) {
            case "/callback":
            case "/p2p": {
                if (refused != null) return "error:1,message:" + refused;
                String na = p.getOrDefault("a", ""), nb = p.getOrDefault("b", "");
                if (na.length() < 1 || (path.equals("/p2p") && nb.length() < 1)) return "error:1,message:Number missing";
                requests.add(new String[] { path.substring(1), user, na, nb });
                return "message:" + path.substring(1) + " accepted for " + na + (nb.length() > 0 ? " and " + nb : "");
            }
            case "/recharge": {
                if (refused != null) return "error:1,message:" + refused;
                double amount;
                try { amount = Double.parseDouble(p.getOrDefault("amount", "").trim()); }
                catch (NumberFormatException e) { return "error:1,message:Invalid amount"; }
                if (amount <= 0) return "error:1,message:Invalid amount";
                a.credit += amount;
                return "message:Credit is now " + String.format(java.util.Locale.ROOT, "%.2f", a.credit);
            }
            case "/credit":
                if (refused != null) return "error:1,message:" + refused;
                return String.format(java.util.Locale.ROOT, "%.2f", a.credit);
            default:
                return null;
        }
    }

    private static Account find(String number) {
        for (Account a : accounts.values()) {
            if (a.verified && (a.user.equals(number) || a.phone.equals(number))) return a;
        }
        return null;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8).trim());
        }
        return m;
    }
}
