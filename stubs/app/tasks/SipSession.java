// Stands in for the VoIP engine object (missing engine core: app.tasks.SipSession, also called SipEngine), built on
// the served JAIN-SIP stack over UDP: REGISTER with digest authentication, re-REGISTER before expiry, un-REGISTER,
// calls (INVITE/ACK/BYE/CANCEL with SDP offering the codecs the settings pick, G.711 media, hold re-INVITE, INFO,
// REFER), MESSAGE, SUBSCRIBE/NOTIFY and message-summary (voicemail) NOTIFY.
// It reports to the app in the text lines PhoneService.processNotifications parses ("STATUS,<line>,<state>,...").
package app.tasks;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lanmelio.mizudroid.sipstack.SipStack;

import app.ui.AppCore;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import gov.nist.core.LogLevels;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipSession implements SipListener {
    public static int stopLevel;
    static int stackCount;

    public AppConstants agent;
    public final Lines lines = new Lines();
    public int activeLine = -1;
    public MediaPlayer filePlayer;
    public final Config config = new Config();
    public Object presence, lastMessage;
    public final ApiServer apiServer = new ApiServer();
    public int startCount, failureLevel, reconnectCount;
    public boolean active, credentialsChanged, lastCallConnected;
    public long lastEventTime, startTime;

    final Context context;
    final SipStack facade;
    javax.sip.SipStack stack;
    SipProvider provider;
    AddressFactory af;
    HeaderFactory hf;
    MessageFactory mf;
    String localIp = "127.0.0.1";
    int localPort;
    final List<Account> accounts = new ArrayList<Account>();
    final List<String> extraHeaders = new ArrayList<String>();
    final java.util.Map<String, Dialog> watchers = new java.util.HashMap<String, Dialog>();   // who watches our presence
    final java.util.Map<String, Dialog> requests = new java.util.HashMap<String, Dialog>();   // new peers waiting for the user's Allow
    final java.util.Set<String> watched = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
    Timer timer;
    String lastStatus = "";
    int sessionId = (int) (System.nanoTime() & 0x7fffffff);

    public static class Config { public long lastActivity; }

    /** The SIP stack's logger (its default one needs log4j); the stack may load it outside the app's class loader, so
     *  it only writes errors and warnings to stderr. */
    public static class StackLog implements gov.nist.core.StackLogger {
        public void logStackTrace() { } public void logStackTrace(int l) { } public int getLineCount() { return 0; }
        public void logException(Throwable e) { e.printStackTrace(); }
        public void logDebug(String s) { } public void logDebug(String s, Exception e) { } public void logTrace(String s) { }
        public void logFatalError(String s) { System.err.println("sip stack: " + s); }
        public void logError(String s) { System.err.println("sip stack: " + s); }
        public void logError(String s, Exception e) { System.err.println("sip stack: " + s + " " + e); }
        public void logWarning(String s) { }
        public void logInfo(String s) { } public boolean isLoggingEnabled() { return true; }
        public boolean isLoggingEnabled(int level) { return level <= LogLevels.TRACE_ERROR; }
        public void disableLogging() { } public void enableLogging() { } public void setBuildTimeStamp(String s) { }
        public void setStackProperties(Properties p) { } public String getLoggerName() { return "engine"; }
    }

    /** The engine's webphone API server; this build offers no such server. */
    public class ApiServer {
        public void startServer(int transport) { log(3, "WARNING,webphone API server not available"); }
        public void connectClient() { startServer(0); }
        public void startTcpUdp() { startServer(0); }
        public void handleClient(AsyncTaskWorker task, int id, java.net.Socket socket) {
            try { socket.close(); } catch (Throwable e) { }
        }
    }

    /** The call lines, 1..n. */
    public class Lines {
        final List<Endpoint> list = new ArrayList<Endpoint>();

        public synchronized Endpoint getLine(int line, boolean create) {
            for (Endpoint e : list) if (e.line == (line < 0 ? activeLine : line)) return e;
            if (line < 0) for (Endpoint e : list) if (e.state < 3) return e;
            if (!create) return null;
            int n = 1;
            while (getLine(n, false) != null) n++;
            Endpoint e = new Endpoint(n);
            list.add(e);
            return e;
        }

        public synchronized int getConnectedCallCount() {
            int n = 0;
            for (Endpoint e : list) if (e.state == 2) n++;
            return n;
        }

        synchronized Endpoint byCallId(String id) {
            for (Endpoint e : list) if (e.callId.equals(id)) return e;
            return null;
        }

        synchronized List<Endpoint> all() { return new ArrayList<Endpoint>(list); }

        synchronized void remove(Endpoint e) { list.remove(e); }
    }

    /** One registration: user, password, domain "host[:port]", expiry. */
    class Account {
        String display, user, domain, password, name;
        int expires, authTries, failCount;
        boolean registered, unregistering;
        CallIdHeader callId;
        long cseq = 1, unregCseq;   // unregCseq: the last un-REGISTER's; a REGISTER sent before it is overtaken
        TimerTask refresh;
        long sentAt;
    }

    public SipSession(Context context, SipStack facade) {
        this.context = context;
        this.facade = facade;
    }

    public Context getContext() { return context; }

    public void log(int level, String msg) { if (agent != null) agent.log(level, msg, false); }

    void notify(String line) {
        lastStatus = line;
        lastEventTime = System.currentTimeMillis();
        if (agent != null) agent.sendToListeners(line, 0);
        else AppCore.eventQueue.add(line);
    }

    // ---------------------------------------------------------------- start / stop

    public synchronized void start(boolean restart) {
        if (provider != null) return;
        try {
            if (startCount++ < 1 && agent != null) {   // licence check, then the delayed start-up tasks (licence message)
                new AsyncTaskWorker(agent, 2, AppCore.getInstance().getSetting("licensekey", false));
                new AsyncTaskWorker(agent, 46);
            }
            startTime = System.currentTimeMillis();
            stopLevel = 0;
            if (agent != null) agent.exiting = false;
            presence = AppCore.getInstance().isPresenceAvailable() ? watchers : null;
            Account a = accountFromSettings();
            localIp = localAddressFor(a == null ? "127.0.0.1" : host(a.domain));
            SipFactory sf = SipFactory.getInstance();
            sf.setPathName("gov.nist");
            Properties p = new Properties();
            p.setProperty("javax.sip.STACK_NAME", "engine" + (++stackCount));
            p.setProperty("gov.nist.javax.sip.STACK_LOGGER", StackLog.class.getName());
            p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");   // message-summary (voicemail) NOTIFYs
            stack = sf.createSipStack(p);
            af = sf.createAddressFactory();
            hf = sf.createHeaderFactory();
            mf = sf.createMessageFactory();
            DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(localIp));
            localPort = probe.getLocalPort();
            probe.close();
            provider = stack.createSipProvider(stack.createListeningPoint(localIp, localPort, "udp"));
            provider.addSipListener(this);
            timer = new Timer("engine-timer", true);
            active = true;
            log(5, "EVENT,sip stack started on " + localIp + ":" + localPort);
            if (a != null && !AppCore.getInstance().getSetting("register", false).equals("0")) {
                accounts.add(a);
                sendRegister(a, a.expires);
            }
        } catch (Throwable e) {
            failureLevel++;
            if (agent != null) agent.logException(1, "sip stack start", e);
            notify("STATUS,-1,Start failed: " + e.getMessage());
        }
    }

    public void stop(int level) {
        if (level > stopLevel) stopLevel = level;
        unregister();
        hangupAll();
        waitFor(level >= 2 ? 1500 : 800);
        shutdown(level);
    }

    public synchronized void shutdown(int level) {
        if (timer != null) timer.cancel();
        timer = null;
        if (stack != null) stack.stop();
        stack = null;
        provider = null;
        active = false;
        accounts.clear();
        synchronized (watchers) { watchers.clear(); }   // their dialogs went with the stack
        watched.clear();
        if (agent != null) agent.registered = agent.registering = false;
    }

    public void exit() { if (agent != null) agent.exiting = true; stop(1); }
    public void exitEx() { if (agent != null) agent.exiting = true; stop(2); }
    public void close() { stop(0); }
    public void mightStop() { if (isInCall() == 0) config.lastActivity = 0; }
    public void releaseResources() { mightStop(); }
    public void reset() { failureLevel = 0; reconnectCount = 0; }

    /** Waits up to ms for pending registrations / un-registrations to finish; true when none is left. */
    public boolean waitFor(int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            boolean pending = false;
            synchronized (accounts) { for (Account a : accounts) pending |= a.unregistering || a.sentAt > 0; }
            if (!pending) return true;
            AppConstants.sleepMs(50);
        }
        return false;
    }

    public boolean isReady() { return provider != null; }
    public boolean hasActiveCall() { return isInCall() > 0; }
    public int isInCall() {
        int n = 0;
        for (Endpoint e : lines.all()) if (e.state < 3) n++;
        return n;
    }
    public boolean isLineOpen(int line) { Endpoint e = lines.getLine(line, false); return e != null && e.state < 3; }
    public boolean checkLine(int line, int a, int b, int c, int d) { return isLineOpen(line); }
    public void checkConnection() { if (agent != null && !agent.registered) reRegister(); }
    public int shouldReset() { return provider == null ? 1 : 0; }
    public boolean shouldResetBeforeCall() { return provider == null; }
    public int getSessionId() { return sessionId; }
    public int getMediaSessionId() { return sessionId; }
    public int getRegisterFailCount() { int n = 0; for (Account a : accounts) n += a.failCount; return n; }
    public String getStatus(String line) { return lastStatus; }
    public boolean needRatingRequest() { return lastCallConnected; }
    public void saveSettings(int mode) { AppCore.settingsDirty = true; }
    public String getParam(String name) { return AppCore.getInstance().getSetting(name, false); }
    public void runCommand(String cmd) { log(5, "EVENT,command " + cmd); }
    /** type 0: the push token no longer goes with the registration (re-registers without it). */
    public boolean setPushNotifications(int type, String options) {
        AppCore.pushState = type;
        if (agent != null) agent.pushState = type;
        if (agent != null && agent.registered) reRegister();
        return true;
    }
    public void startTestCall() { call(-1, AppCore.getInstance().getSetting("testnumber", false), 0); }

    public boolean setSpeakerMode(boolean on) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        am.setSpeakerphoneOn(on);
        return true;
    }

    /** Adds "Name: value" to the next requests; an empty value removes the header. */
    public boolean setAccountOption(int line, String header) {
        int i = header.indexOf(':');
        if (i < 1) return false;
        String name = header.substring(0, i).trim() + ":";
        synchronized (extraHeaders) {
            for (int k = extraHeaders.size() - 1; k >= 0; k--) if (extraHeaders.get(k).startsWith(name)) extraHeaders.remove(k);
            if (header.substring(i + 1).trim().length() > 0) extraHeaders.add(header);
        }
        return true;
    }

    /** action 1 starts recording the line's call (line 0: the active one), 0 stops it and writes the file. */
    public boolean configureLine(int line, int action, String s, int x) {
        Endpoint e = lines.getLine(line < 1 ? -1 : line, false);
        if (e == null) return false;
        if (agent != null) agent.recordingActive = action == 1;
        if (e.media == null) return true;
        if (action == 1 && e.media.recIn == null) { e.media.recIn = new java.io.ByteArrayOutputStream(); e.media.recOut = new java.io.ByteArrayOutputStream(); }
        else if (action == 0) saveRecording(e);
        return true;
    }

    void saveRecording(Endpoint e) {
        try {
            e.media.saveRecording(new java.io.File(context.getFilesDir(), "callrecord_" + e.peer.replaceAll("[^0-9A-Za-z+]", "") + "_" + System.currentTimeMillis() + ".wav"));
        } catch (Throwable ex) {
            if (agent != null) agent.logException(2, "save recording", ex);
        }
    }

    // ---------------------------------------------------------------- registration

    Account accountFromSettings() {
        AppCore c = AppCore.getInstance();
        Account a = new Account();
        a.user = c.getSetting("sipusername", false);
        if (a.user.length() < 1) a.user = c.getSetting("username", false);
        a.password = c.getSetting("password", true);
        a.domain = c.getSetting("serveraddress_user", false);
        a.display = c.getSetting("displayname", false);
        a.expires = AppConstants.parseIntDefault(c.getSetting("registerinterval", false), 3600);
        if (a.expires <= 0) a.expires = 3600;   // "-1" (left empty) or 0: the default expiry
        a.name = "";
        if (agent != null) agent.domain = a.domain;
        return a.user.length() > 0 && a.domain.length() > 0 ? a : null;
    }

    static String host(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return i > 0 && hostPort.indexOf(':') == i ? hostPort.substring(0, i) : hostPort;
    }

    static int port(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return i > 0 && hostPort.indexOf(':') == i ? AppConstants.parseIntDefault(hostPort.substring(i + 1), ListeningPoint.PORT_5060) : ListeningPoint.PORT_5060;
    }

    static String localAddressFor(String server) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(InetAddress.getByName(server), ListeningPoint.PORT_5060);
            String ip = s.getLocalAddress().getHostAddress();
            return ip.equals("0.0.0.0") ? "127.0.0.1" : ip;
        } catch (Throwable e) {
            return "127.0.0.1";
        }
    }

    SipURI uri(String user, String hostPort) throws Exception {
        SipURI u = af.createSipURI(user, host(hostPort));
        if (hostPort.indexOf(':') > 0) u.setPort(port(hostPort));
        return u;
    }

    /** "sip:user@host:port", "user@host" or a plain number (on the account's domain). */
    SipURI target(String to) throws Exception {
        String s = to.startsWith("sip:") ? to.substring(4) : to;
        int at = s.indexOf('@');
        return at > 0 ? uri(s.substring(0, at), s.substring(at + 1)) : uri(s, accounts.isEmpty() ? localIp : accounts.get(0).domain);
    }

    void sendRegister(Account a, int expires) {
        try {
            SipURI req = uri(null, a.domain);
            Address me = af.createAddress(uri(a.user, a.domain));
            if (a.display != null && a.display.length() > 0) me.setDisplayName(a.display);
            if (a.callId == null) a.callId = provider.getNewCallId();
            Request r = mf.createRequest(req, Request.REGISTER, a.callId, hf.createCSeqHeader(a.cseq++, Request.REGISTER),
                    hf.createFromHeader(me, Long.toHexString(System.nanoTime())), hf.createToHeader(me, null),
                    Arrays.asList(hf.createViaHeader(localIp, localPort, "udp", null)), hf.createMaxForwardsHeader(70));
            SipURI contact = af.createSipURI(a.user, localIp + ":" + localPort);
            String token = AppConstants.fcmToken.length() > 0 ? AppConstants.fcmToken : AppCore.getInstance().getSetting("fcmtoken", false);
            if (agent != null && agent.pushState != 0 && token.length() > 0 && AppCore.getInstance().isFcmEnabled(false)) {   // RFC 8599 push parameters, unless this engine turned them off
                contact.setParameter("pn-provider", "fcm");
                contact.setParameter("pn-prid", token);
                AppCore.pushState = agent.pushState = 1;
            }
            r.addHeader(hf.createContactHeader(af.createAddress(contact)));
            r.addHeader(hf.createExpiresHeader(expires));
            if (expires == 0) { a.unregistering = true; a.unregCseq = a.cseq - 1; a.sentAt = 0; }
            if (expires > 0 && agent != null) agent.registering = true;
            send(r, a);
        } catch (Throwable e) {
            if (agent != null) agent.logException(2, "register", e);
        }
    }

    void send(Request r, Object owner) throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(r);
        ct.setApplicationData(owner);
        if (owner instanceof Account && !isUnregister(r)) ((Account) owner).sentAt = System.currentTimeMillis();
        ct.sendRequest();
    }

    public void register() { reRegister(); }

    public void reRegister() {
        if (provider == null) { start(false); return; }
        synchronized (accounts) { for (Account a : accounts) { a.authTries = 0; sendRegister(a, a.expires); } }
    }

    public void keepRegistration() { synchronized (accounts) { accounts.clear(); } }

    /** Accounts "disp,user,domain,expire,pwd,ha1,name;..." registered besides the settings' account. */
    public void registerEx(String list) {
        for (String acc : list.split(";")) {
            String[] f = acc.split(",", -1);
            if (f.length < 5 || f[1].length() < 1 || f[2].length() < 1) continue;
            Account a = null;
            synchronized (accounts) { for (Account x : accounts) if (x.user.equals(f[1]) && x.domain.equals(f[2])) a = x; }
            if (a == null) {
                a = new Account();
                a.display = f[0]; a.user = f[1]; a.domain = f[2]; a.password = f[4]; a.name = f.length > 6 ? f[6] : "";
                a.expires = AppConstants.parseIntDefault(f[3], 3600);
                if (a.expires <= 0) a.expires = 3600;
                synchronized (accounts) { accounts.add(a); }
            }
            if (provider != null) sendRegister(a, a.expires);
        }
    }

    public void unregister() { unregister("", "", 0, -1); }

    public boolean unregister(String user, String domain, int x, int line) {
        boolean any = false;
        synchronized (accounts) {
            for (Account a : accounts)
                if (a.registered && (user.length() < 1 || a.user.equals(user))) {
                    if (a.refresh != null) a.refresh.cancel();
                    a.authTries = 0;
                    sendRegister(a, 0);
                    any = true;
                }
        }
        return any;
    }

    public boolean hasCredentialsChanged(String domain, String user) {
        if (credentialsChanged) return true;
        synchronized (accounts) { for (Account a : accounts) if (a.domain.equals(domain) && a.user.equals(user)) return false; }
        return true;
    }
    public boolean isSameAccount(String domain, String user) { return !hasCredentialsChanged(domain, user); }
    public boolean matches(String domain, String user) { return !hasCredentialsChanged(domain, user); }

    public String getRegistrationState(String pwd, String domain, String user, String login, boolean a, boolean b) {
        String u = login != null && login.length() > 0 ? login : user;
        synchronized (accounts) {
            for (Account x : accounts)
                if (x.user.equals(u) && (domain == null || domain.length() < 1 || x.domain.equals(domain)))
                    return x.registered ? "Registered" : x.failCount > 0 ? "Register failed" : "Registering";
        }
        return "";
    }

    /** True for an un-REGISTER (Expires 0): its answer is told apart from a REGISTER's by the request. */
    static boolean isUnregister(Request r) { return r.getExpires() != null && r.getExpires().getExpires() == 0; }

    /** A REGISTER sent before the last un-REGISTER: its answer is neither retried nor counted. */
    static boolean overtaken(Account a, Request r) {
        return !isUnregister(r) && ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber() < a.unregCseq;
    }

    void onRegisterResponse(Account a, Response r, ClientTransaction ct) throws Exception {
        int code = r.getStatusCode();
        if (code < 200) return;
        boolean unreg = isUnregister(ct.getRequest());
        if (overtaken(a, ct.getRequest())) return;
        long rtt = System.currentTimeMillis() - a.sentAt;
        if (!unreg) a.sentAt = 0;
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && a.authTries++ < 2 && a.password.length() > 0) {
            Request req = (Request) ct.getRequest().clone();
            req.removeHeader(ViaHeader.NAME);
            req.addHeader(hf.createViaHeader(localIp, localPort, "udp", null));
            req.setHeader(hf.createCSeqHeader(a.cseq++, Request.REGISTER));
            authorize(req, r, a.user, a.password);
            send(req, a);
            return;
        }
        a.authTries = 0;
        if (unreg) {
            a.unregistering = false;
            a.registered = false;
            updateAgent();
            notify("STATUS,-1,Unregistered.");
            return;
        }
        if (code >= 200 && code < 300) {
            ExpiresHeader eh = r.getExpires();
            ContactHeader ch = (ContactHeader) r.getHeader(ContactHeader.NAME);
            int exp = ch != null && ch.getExpires() > 0 ? ch.getExpires() : eh != null ? eh.getExpires() : a.expires;
            boolean first = !a.registered;
            a.registered = true;
            a.failCount = 0;
            if (agent != null) agent.registerRoundTrip = rtt;
            updateAgent();
            schedule(a, Math.max(5, exp * 9 / 10 - 5));
            notify("STATUS,-1,Registered.");
            // the app keeps "Registered." as its standing status once it has seen the authentication status
            if (first) notify("STATUS,-1,Authenticated successfully.");
            if (presence != null) subscribeList(presenceList());
        } else {
            a.registered = false;
            a.failCount++;
            failureLevel++;
            updateAgent();
            schedule(a, Math.min(300, 30 * a.failCount));
            notify("STATUS,-1,Register Failed: " + code + " " + r.getReasonPhrase());
        }
    }

    void schedule(final Account a, int seconds) {
        if (a.refresh != null) a.refresh.cancel();
        if (timer == null) return;
        a.refresh = new TimerTask() { public void run() { if (provider != null) sendRegister(a, a.expires); } };
        timer.schedule(a.refresh, seconds * 1000L);
    }

    void updateAgent() {
        if (agent == null) return;
        boolean reg = false;
        synchronized (accounts) { for (Account a : accounts) reg |= a.registered; }
        agent.registered = agent.loggedIn = reg;
        agent.registering = false;
        agent.registrationStatus = reg ? 2 : 1;
        AppConstants.connectionState = reg ? 1 : 3;
    }

    /** Adds the digest (RFC 2617, MD5, qop=auth when offered) answer to the challenge in r. */
    void authorize(Request req, Response r, String user, String password) throws Exception {
        boolean proxy = r.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        WWWAuthenticateHeader ch = (WWWAuthenticateHeader) r.getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        String uri = req.getRequestURI().toString(), realm = ch.getRealm(), nonce = ch.getNonce();
        String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(req.getMethod() + ":" + uri);
        AuthorizationHeader ah = proxy ? hf.createProxyAuthorizationHeader("Digest") : hf.createAuthorizationHeader("Digest");
        ah.setUsername(user); ah.setRealm(realm); ah.setNonce(nonce); ah.setURI(req.getRequestURI()); ah.setAlgorithm("MD5");
        if (ch.getOpaque() != null) ah.setOpaque(ch.getOpaque());
        if (ch.getQop() != null && ch.getQop().contains("auth")) {
            String cnonce = Long.toHexString(System.nanoTime());
            ah.setQop("auth"); ah.setCNonce(cnonce); ah.setNonceCount(1);
            ah.setResponse(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2));
        } else ah.setResponse(md5(ha1 + ":" + nonce + ":" + ha2));
        req.setHeader(ah);
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    Account account() { synchronized (accounts) { return accounts.isEmpty() ? null : accounts.get(0); } }

    // ---------------------------------------------------------------- calls

    /** The Settings screen's codec numbers with their payload type and rtpmap; the media here codes G.711 (0, 8) only. */
    static final String[][] CODECS = { { "1", "0", "PCMU/8000" }, { "2", "8", "PCMA/8000" }, { "3", "3", "GSM/8000" },
            { "4", "97", "iLBC/8000" }, { "5", "98", "speex/8000" }, { "6", "99", "speex/16000" }, { "10", "102", "opus/48000/2" },
            { "11", "103", "opus/48000/2" }, { "12", "104", "opus/48000/2" }, { "13", "105", "opus/48000/2" } };

    /** The codecs the settings pick ("codecs": codec numbers in order), none picked: PCMU, PCMA. */
    List<String[]> codecs() {
        List<String[]> l = new ArrayList<String[]>();
        for (String c : AppCore.getInstance().getSetting("codecs", false).split("[,; ]+"))
            for (String[] k : CODECS) if (k[0].equals(c)) l.add(k);
        if (l.isEmpty()) l.addAll(Arrays.asList(CODECS[0], CODECS[1]));
        return l;
    }

    /** The answer's codec: of the offer's payload types, the first that the media codes and the settings pick, else the first it codes. */
    int answerCodec(Endpoint.Sdp offer) {
        int any = -1;
        for (String pt : offer.formats.split(" ")) {
            if (!pt.equals("0") && !pt.equals("8")) continue;
            for (String[] k : codecs()) if (k[1].equals(pt)) return Integer.parseInt(pt);
            if (any < 0) any = Integer.parseInt(pt);
        }
        return any >= 0 ? any : offer.payloadType;
    }

    /** "name/rate" of payload type pt: the peer's rtpmap, else the table's. */
    static String rtpmap(Endpoint e, int pt) {
        for (String l : e.sdp.text.split("\r?\n")) if (l.startsWith("a=rtpmap:" + pt + " ")) return l.substring(l.indexOf(' ') + 1).trim();
        for (String[] k : CODECS) if (k[1].equals(Integer.toString(pt))) return k[2];
        return "";
    }

    /** The offer lists the codecs the settings pick, in order; an answer (or a later offer) carries the one agreed on. */
    String sdp(Endpoint e, String direction) {
        if (e.payloadType < 0 && e.direction == 2 && e.sdp.audioPort > 0) e.payloadType = answerCodec(e.sdp);
        List<String[]> list = e.payloadType < 0 ? codecs() : Arrays.asList(new String[][] { { "", Integer.toString(e.payloadType), rtpmap(e, e.payloadType) } });
        StringBuilder pts = new StringBuilder(), maps = new StringBuilder();
        for (String[] k : list) { pts.append(k[1]).append(' '); maps.append("a=rtpmap:").append(k[1]).append(' ').append(k[2]).append("\r\n"); }
        return "v=0\r\no=- " + sessionId + " " + System.currentTimeMillis() / 1000 + " IN IP4 " + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp
                + "\r\nt=0 0\r\nm=audio " + e.rtpPort + " RTP/AVP " + pts + "101\r\n" + maps
                + "a=rtpmap:101 telephone-event/8000\r\na=" + direction + "\r\n";
    }

    Request newRequest(String method, SipURI to, Endpoint e) throws Exception {
        Account a = account();
        Address me = af.createAddress(a != null ? uri(a.user, a.domain) : af.createSipURI("anonymous", localIp + ":" + localPort));
        if (a != null && a.display != null && a.display.length() > 0) me.setDisplayName(a.display);
        CallIdHeader cid = provider.getNewCallId();
        Request r = mf.createRequest(to, method, cid, hf.createCSeqHeader(1L, method), hf.createFromHeader(me, Long.toHexString(System.nanoTime())),
                hf.createToHeader(af.createAddress(to), null), Arrays.asList(hf.createViaHeader(localIp, localPort, "udp", null)),
                hf.createMaxForwardsHeader(70));
        r.addHeader(hf.createContactHeader(af.createAddress(af.createSipURI(a != null ? a.user : "anonymous", localIp + ":" + localPort))));
        synchronized (extraHeaders) {
            for (String h : extraHeaders) { int i = h.indexOf(':'); r.addHeader(hf.createHeader(h.substring(0, i).trim(), h.substring(i + 1).trim())); }
        }
        if (e != null) e.callId = cid.getCallId();
        return r;
    }

    public boolean makeCall(int line, String callee, String accountId, String payload, int x) { return call(line, callee, 0); }

    public boolean call(int line, String callee, int videodir) {
        if (provider == null || callee == null || callee.length() < 1) return false;
        try {
            Endpoint e = lines.getLine(0, true);
            e.direction = 1;
            e.peer = callee;
            e.media = new CallInfo(agent);
            e.rtpPort = e.media.localPort();
            e.rtcpPort = e.rtpPort + 1;
            Request r = newRequest(Request.INVITE, target(callee), e);
            r.setContent(sdp(e, "sendrecv"), hf.createContentTypeHeader("application", "sdp"));
            e.invite = r;
            e.clientTx = provider.getNewClientTransaction(r);
            e.clientTx.setApplicationData(e);
            e.dialog = e.clientTx.getDialog();
            activeLine = e.line;
            e.clientTx.sendRequest();
            notify("STATUS," + e.line + ",Starting call," + callee + ",,1");
            return true;
        } catch (Throwable ex) {
            if (agent != null) agent.logException(2, "call", ex);
            return false;
        }
    }

    public boolean hangup(int line, String reason) {
        Endpoint e = lines.getLine(line, false);
        if (e == null) return false;
        try {
            if (e.state == 2 && e.dialog != null) {
                Request bye = e.dialog.createRequest(Request.BYE);
                if (reason != null && reason.length() > 0) bye.addHeader(hf.createHeader("Reason", "SIP;text=\"" + reason + "\""));
                e.dialog.sendRequest(provider.getNewClientTransaction(bye));
            } else if (e.direction == 1 && e.clientTx != null) {
                provider.getNewClientTransaction(e.clientTx.createCancel()).sendRequest();
            } else if (e.direction == 2 && e.serverTx != null) {
                e.serverTx.sendResponse(mf.createResponse(reason != null && reason.length() > 0 ? Response.DECLINE : Response.BUSY_HERE, e.invite));
            }
        } catch (Throwable ex) {
            if (agent != null) agent.logException(3, "hangup", ex);
        }
        finish(e, reason == null || reason.length() < 1 ? "Call Finished" : reason);
        return true;
    }

    public void hangupAll() { for (Endpoint e : lines.all()) hangup(e.line, ""); }

    /** Answers the ringing call on line (-1: the ringing one) with SDP. */
    public boolean acceptCall(int line) {
        Endpoint e = ringing(line);
        if (e == null) return false;
        try {
            Response ok = mf.createResponse(Response.OK, e.invite);
            ok.addHeader(hf.createContactHeader(af.createAddress(af.createSipURI(account() != null ? account().user : "anonymous", localIp + ":" + localPort))));
            ok.setContent(sdp(e, "sendrecv"), hf.createContentTypeHeader("application", "sdp"));
            e.serverTx.sendResponse(ok);
            connected(e);
            return true;
        } catch (Throwable ex) {
            if (agent != null) agent.logException(2, "accept", ex);
            return false;
        }
    }

    public boolean rejectCall(int line) { Endpoint e = ringing(line); return e != null && hangup(e.line, "Rejected"); }

    /** Stops ringing locally; the caller keeps hearing the ring until it gives up. */
    public boolean ignoreCall(int line) { Endpoint e = ringing(line); if (e == null) return false; notify("STATUS," + e.line + ",Ignored," + who(e)); return true; }

    Endpoint ringing(int line) {
        for (Endpoint e : lines.all()) if (e.direction == 2 && e.state < 2 && (line < 0 || e.line == line)) return e;
        return null;
    }

    /** Hold toggles: re-INVITE with a=sendonly, again with a=sendrecv. */
    public boolean hold(int line) {
        Endpoint e = lines.getLine(line, false);
        if (e == null || e.dialog == null || e.state != 2) return false;
        try {
            e.onHold = !e.onHold;
            Request r = e.dialog.createRequest(Request.INVITE);
            r.setContent(sdp(e, e.onHold ? "sendonly" : "sendrecv"), hf.createContentTypeHeader("application", "sdp"));
            e.dialog.sendRequest(provider.getNewClientTransaction(r));
            notify("STATUS," + e.line + "," + (e.onHold ? "Hold" : "Speaking") + "," + who(e));
            return true;
        } catch (Throwable ex) {
            if (agent != null) agent.logException(2, "hold", ex);
            return false;
        }
    }

    boolean inDialog(int line, String method, String type, String body) {
        Endpoint e = lines.getLine(line, false);
        if (e == null || e.dialog == null || e.state != 2) return false;
        try {
            Request r = e.dialog.createRequest(method);
            if (body != null) r.setContent(body, hf.createContentTypeHeader(type.split("/")[0], type.split("/")[1]));
            e.dialog.sendRequest(provider.getNewClientTransaction(r));
            return true;
        } catch (Throwable ex) {
            if (agent != null) agent.logException(2, method, ex);
            return false;
        }
    }

    public boolean sendInfo(int line, String content) { return inDialog(line, Request.INFO, "application/dtmf-relay", content); }

    /** type 2: transfer (REFER) of the active line to target, or with no target to the other line's peer; a ringing
     *  incoming call is forwarded instead: 302 to the caller with target as the Contact. */
    public boolean subscribe(int type, String target, int x) {
        if (type != 2) return subscribeList(target);
        Endpoint e = lines.getLine(-1, false);
        if (e == null) return false;
        if (e.direction == 2 && e.state < 2 && target != null && target.length() > 0) {
            try {
                Response moved = mf.createResponse(Response.MOVED_TEMPORARILY, e.invite);
                moved.addHeader(hf.createContactHeader(af.createAddress(target(target))));
                e.serverTx.sendResponse(moved);
                finish(e, "Forwarded to " + target);
                return true;
            } catch (Throwable ex) {
                if (agent != null) agent.logException(2, "forward", ex);
                return false;
            }
        }
        if (target == null || target.length() < 1)
            for (Endpoint o : lines.all()) if (o != e && o.state == 2) target = o.peer;
        if (target == null || target.length() < 1 || e.dialog == null) return false;
        try {
            Request r = e.dialog.createRequest(Request.REFER);
            r.addHeader(hf.createReferToHeader(af.createAddress(target(target))));
            e.dialog.sendRequest(provider.getNewClientTransaction(r));
            notify("STATUS," + e.line + ",Transfer," + target + ",," + e.direction);
            return true;
        } catch (Throwable ex) {
            if (agent != null) agent.logException(2, "transfer", ex);
            return false;
        }
    }

    /** SUBSCRIBE (presence) for each number of the comma list. */
    public boolean subscribeList(String list) {
        if (provider == null || list == null) return false;
        for (String n : list.split(",")) {
            if (n.trim().length() < 1) continue;
            try {
                watched.add(n.trim());
                Request r = newRequest(Request.SUBSCRIBE, target(n.trim()), null);
                r.addHeader(hf.createEventHeader("presence"));
                r.addHeader(hf.createExpiresHeader(3600));
                send(r, null);
            } catch (Throwable ex) {
                if (agent != null) agent.logException(3, "subscribe", ex);
            }
        }
        return true;
    }

    /** The user's Allow: the waiting peer becomes a watcher and sees our status; we watch him too. */
    public void acceptPresence(String number) {
        Dialog d;
        synchronized (watchers) { d = requests.remove(number); if (d != null) watchers.put(number, d); }
        if (d != null) notifyPresence(d, false);
        subscribeList(number);
    }

    /** The numbers whose presence the app shows: the contacts' and the recents'. */
    String presenceList() {
        StringBuilder b = new StringBuilder(agent == null ? "" : agent.subscribeList);
        for (List<String> c : new ArrayList<List<String>>(AppCore.contacts)) for (int i = 3; i < c.size(); i++) b.append(',').append(c.get(i));
        List<List<String>> recents = com.velterel.mizucall.PhoneService.recents;
        if (recents != null) for (List<String> c : new ArrayList<List<String>>(recents)) if (c != null && c.size() > 1) b.append(',').append(c.get(1));
        return b.toString();
    }

    /** NOTIFY of our presence (the setting "presencestatus": Online, Away, DND ...) to every watcher; called on each change. */
    public void sendPresence() {
        synchronized (watchers) { for (Dialog d : watchers.values()) notifyPresence(d, false); }
    }

    void notifyPresence(Dialog d, boolean end) {
        try {
            String s = AppCore.getInstance().getSetting("presencestatus", false);
            boolean open = agent != null && agent.registered && !s.equalsIgnoreCase("offline") && !s.equalsIgnoreCase("invisible");
            boolean pending;
            synchronized (watchers) { pending = !end && requests.containsValue(d); }
            Request n = d.createRequest(Request.NOTIFY);
            n.addHeader(hf.createEventHeader("presence"));
            n.addHeader(hf.createSubscriptionStateHeader(end ? "terminated" : pending ? "pending" : "active"));
            if (!pending) n.setContent("<?xml version=\"1.0\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\"><tuple id=\"t\"><status><basic>"
                    + (open ? "open" : "closed") + "</basic></status>" + (open && s.length() > 0 ? "<note>" + s + "</note>" : "") + "</tuple></presence>",
                    hf.createContentTypeHeader("application", "pidf+xml"));
            d.sendRequest(provider.getNewClientTransaction(n));
        } catch (Throwable ex) {
            if (agent != null) agent.logException(3, "notify presence", ex);
        }
    }

    /** With text: MESSAGE to the line's peer. Without: the line joins the conference (taken off hold): its audio and the
     *  other connected lines' are relayed to each other. */
    public boolean sendMessage(int line, String text, boolean x, int y) {
        Endpoint e = lines.getLine(line, false);
        if (e == null) return false;
        if (text == null || text.length() < 1) {
            for (Endpoint o : lines.all())
                if (o != e && o.state == 2 && o.media != null && e.media != null) {
                    if (o.onHold) hold(o.line);
                    e.media.join(o.media);
                }
            return !e.onHold || hold(e.line);
        }
        return sendChat(e.peer, text) != null;
    }

    /** MESSAGE to peer; returns its Call-ID, or null when it cannot be sent. */
    public String sendChat(String peer, String text) {
        if (provider == null) return null;
        try {
            Request r = newRequest(Request.MESSAGE, target(peer), null);
            r.setContent(text, hf.createContentTypeHeader("text", "plain;charset=UTF-8"));
            String id = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
            send(r, peer + "," + id);
            return id;
        } catch (Throwable ex) {
            if (agent != null) agent.logException(2, "chat", ex);
            return null;
        }
    }

    static { AppConstants.fileTransferOn = true; }   // this engine sends and receives files

    /** Sends a small file to remoteName in a MESSAGE body. */
    public void sendFile(int line, String fileName, String s, String remoteName, int x) {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new java.io.File(fileName).toPath());
            Request r = newRequest(Request.MESSAGE, target(remoteName), null);
            r.addHeader(hf.createContentDispositionHeader("attachment;filename=\"" + new java.io.File(fileName).getName() + "\""));
            r.setContent(data, hf.createContentTypeHeader("application", "octet-stream"));
            send(r, remoteName + ",file");
        } catch (Throwable ex) {
            if (agent != null) agent.logException(2, "send file", ex);
        }
    }

    /** Saves a file that came in a MESSAGE (sendFile) to the app's download folder; the chat line names it and where it is. */
    String saveFile(String name, byte[] data) throws java.io.IOException {
        java.io.File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = context.getFilesDir();
        name = new java.io.File(name.replace("\"", "")).getName();
        java.io.File f = new java.io.File(dir, name);
        for (int i = 1; f.exists(); i++) f = new java.io.File(dir, i + "_" + name);
        java.nio.file.Files.write(f.toPath(), data == null ? new byte[0] : data);
        return "File received: " + name + " saved to " + f.getAbsolutePath();
    }

    public String getHeader(int line, String name) {
        Object m = lastMessage;
        Header h = m instanceof javax.sip.message.Message ? ((javax.sip.message.Message) m).getHeader(name) : null;
        if (h == null) return "";
        String s = h.toString();
        return s.substring(s.indexOf(':') + 1).trim();
    }

    public String getCallInfo(int line, int x) {
        Endpoint e = lines.getLine(line, false);
        if (e == null) return "";
        // one status line (no ", "): the app shows it as the line's status
        return "Line " + e.line + ": " + e.peer + " " + rtpmap(e, e.payloadType).split("/")[0] + " "
                + (e.connectTime > 0 ? (System.currentTimeMillis() - e.connectTime) / 1000 + " s" : "not connected");
    }

    /** "peer,name,direction" after a call's state, as the app reads the fields of a status line. */
    static String who(Endpoint e) { return e.peer + "," + e.peerName.replace(',', ' ') + "," + e.direction; }

    /** Ringing: who(e), then the name the app shows (field 3: the SIP display name, or the number) and the call id. */
    void notifyRinging(Endpoint e) { notify("STATUS," + e.line + ",Ringing," + who(e) + "," + (e.peerName.length() > 0 ? e.peerName.replace(',', ' ') : e.peer) + "," + e.callId); }

    void connected(Endpoint e) {
        e.state = 2;
        e.connectTime = System.currentTimeMillis();
        activeLine = e.line;
        notify("STATUS," + e.line + ",CallConnect," + who(e));
        notify("STATUS," + e.line + ",Speaking," + who(e));
        if (e.media != null && e.sdp.audioPort > 0) {
            e.media.payloadType = e.payloadType;
            if (e.payloadType == 0 || e.payloadType == 8) new AsyncTaskWorker(agent, 17, e.media, e.sdp.host + ":" + e.sdp.audioPort);
            else log(3, "WARNING,no media for codec " + rtpmap(e, e.payloadType) + ": this engine codes G.711 only");
        }
    }

    void finish(Endpoint e, String reason) {
        if (e.state == 3) return;
        boolean wasConnected = e.state == 2;
        lastCallConnected = wasConnected;
        e.state = 3;
        if (e.media != null) { saveRecording(e); e.media.stopMedia(); }
        lines.remove(e);
        if (agent != null) agent.lastCallTime = AppConstants.nowMillis();
        long dur = wasConnected ? System.currentTimeMillis() - e.connectTime : 0;
        notify("STATUS," + e.line + ",CallDisconnect," + who(e));
        if (agent != null) agent.callerName = e.media != null ? e.media.recordFile : "";   // the call log's recording file
        notify("CDR," + e.line + "," + e.peer + "," + e.peerName + "," + e.direction + ",0,0," + dur + ",0," + reason + "," + e.callId);
        if (e.media != null && e.media.recordFile.length() > 0) notify("VREC," + e.line + "," + e.peer + "," + e.direction + "," + e.media.recordFile);
        notify("STATUS," + e.line + ",Call Finished," + who(e));
        notify("STATUS," + e.line + ",Finished," + who(e));
    }

    // ---------------------------------------------------------------- SipListener

    public void processRequest(RequestEvent ev) {
        Request r = ev.getRequest();
        lastMessage = r;
        try {
            ServerTransaction st = ev.getServerTransaction();
            String m = r.getMethod();
            if (m.equals(Request.ACK)) return;
            if (st == null) st = provider.getNewServerTransaction(r);
            String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
            Endpoint e = lines.byCallId(callId);
            if (m.equals(Request.INVITE) && e == null) {
                e = lines.getLine(0, true);
                e.direction = 2;
                e.callId = callId;
                FromHeader f = (FromHeader) r.getHeader(FromHeader.NAME);
                SipURI fu = (SipURI) f.getAddress().getURI();
                e.peer = fu.getUser() == null ? fu.getHost() : fu.getUser();
                e.peerName = f.getAddress().getDisplayName() == null ? "" : f.getAddress().getDisplayName();
                e.invite = r;
                e.serverTx = st;
                e.dialog = st.getDialog();
                if (r.getRawContent() != null) e.sdp = new Endpoint.Sdp(new String(r.getRawContent(), "UTF-8"));
                e.media = new CallInfo(agent);
                e.rtpPort = e.media.localPort();
                e.rtcpPort = e.rtpPort + 1;
                Response ringing = mf.createResponse(Response.RINGING, r);
                ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(Long.toHexString(System.nanoTime()));
                st.sendResponse(ringing);
                e.state = 1;
                notifyRinging(e);
                return;
            }
            if (m.equals(Request.INVITE)) {          // re-INVITE: hold / resume from the peer
                if (r.getRawContent() != null) e.sdp = new Endpoint.Sdp(new String(r.getRawContent(), "UTF-8"));
                Response ok = mf.createResponse(Response.OK, r);
                ok.addHeader(hf.createContactHeader(af.createAddress(af.createSipURI("anonymous", localIp + ":" + localPort))));
                ok.setContent(sdp(e, "sendrecv"), hf.createContentTypeHeader("application", "sdp"));
                st.sendResponse(ok);
                boolean held = e.sdp.text.contains("a=sendonly") || e.sdp.text.contains("a=inactive");
                notify("STATUS," + e.line + "," + (held ? "Hold" : "Speaking") + "," + who(e));
                return;
            }
            Response resp = mf.createResponse(m.equals(Request.REFER) ? Response.ACCEPTED : Response.OK, r);
            if (((ToHeader) resp.getHeader(ToHeader.NAME)).getTag() == null) ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(Long.toHexString(System.nanoTime()));
            if (m.equals(Request.SUBSCRIBE)) resp.addHeader(hf.createExpiresHeader(r.getExpires() == null ? 3600 : r.getExpires().getExpires()));
            st.sendResponse(resp);
            if (m.equals(Request.SUBSCRIBE) && st.getDialog() != null) {   // a watcher of our presence; one we don't watch is a new peer
                Address from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress();
                String who = ((SipURI) from.getURI()).getUser();
                boolean end = r.getExpires() != null && r.getExpires().getExpires() == 0;
                boolean ask;   // a new peer we don't watch waits (pending) for the user's Allow / Block
                synchronized (watchers) {
                    ask = !end && !watchers.containsKey(who) && !watched.contains(who);
                    if (ask) ask = requests.put(who, st.getDialog()) == null;
                    else if (end) { watchers.remove(who); requests.remove(who); }
                    else watchers.put(who, st.getDialog());
                }
                notifyPresence(st.getDialog(), end);
                if (ask) notify("NEWUSER," + who + "," + (from.getDisplayName() == null ? who : from.getDisplayName()) + ",," + from.getURI());
            }
            if (m.equals(Request.BYE) && e != null) finish(e, "Call Finished");
            else if (m.equals(Request.CANCEL)) {
                Endpoint c = lines.byCallId(callId);
                if (c != null && c.serverTx != null) c.serverTx.sendResponse(mf.createResponse(Response.REQUEST_TERMINATED, c.invite));
                if (c != null) finish(c, "Cancelled");
            } else if (m.equals(Request.MESSAGE)) {
                FromHeader f = (FromHeader) r.getHeader(FromHeader.NAME);
                String body = r.getRawContent() == null ? "" : new String(r.getRawContent(), "UTF-8");
                ContentDispositionHeader cd = (ContentDispositionHeader) r.getHeader(ContentDispositionHeader.NAME);
                ContentTypeHeader type = (ContentTypeHeader) r.getHeader(ContentTypeHeader.NAME);
                String file = cd == null ? null : cd.getParameter("filename");   // a file (sendFile): saved, the line tells where
                if (file != null || (type != null && !type.getContentType().equalsIgnoreCase("text"))) body = saveFile(file == null ? "file" : file, r.getRawContent());
                notify("CHAT,-1," + ((SipURI) f.getAddress().getURI()).getUser() + "," + body);
            } else if (m.equals(Request.INFO) && e != null) {
                notify("INFO," + e.line + "," + (r.getRawContent() == null ? "" : new String(r.getRawContent(), "UTF-8")));
            } else if (m.equals(Request.NOTIFY) && r.getHeader(EventHeader.NAME) != null
                    && ((EventHeader) r.getHeader(EventHeader.NAME)).getEventType().equalsIgnoreCase("message-summary")) {
                voicemail(r);
            } else if (m.equals(Request.NOTIFY)) {
                FromHeader f = (FromHeader) r.getHeader(FromHeader.NAME);
                String body = r.getRawContent() == null ? "" : new String(r.getRawContent(), "UTF-8");
                int i = body.indexOf("<note>"), j = body.indexOf("</note>");
                String note = i >= 0 && j > i ? body.substring(i + 6, j) : "Online", n = note.toLowerCase();
                // the app's presence codes: 0 offline, 2 away, 3 busy, 4 DND, 5 online
                int code = !body.contains("<basic>open</basic>") ? 0 : n.contains("away") ? 2 : n.contains("busy") ? 3 : n.contains("dnd") || n.contains("disturb") ? 4 : 5;
                if (body.contains("<basic>")) notify("PRESENCE," + ((SipURI) f.getAddress().getURI()).getUser() + "," + code + "_#_" + (code == 0 ? "Offline" : note));
            } else if (m.equals(Request.REFER) && e != null) {
                ReferToHeader rt = (ReferToHeader) r.getHeader(ReferToHeader.NAME);
                hangup(e.line, "");
                call(-1, rt.getAddress().getURI().toString(), 0);
            }
        } catch (Throwable ex) {
            if (agent != null) agent.logException(3, "process request", ex);
        }
    }

    /** A message-summary NOTIFY (voicemail): its "Voice-Message: new/old" sets the count the app reads, and the MWI line. */
    void voicemail(Request r) throws Exception {
        String body = r.getRawContent() == null ? "" : new String(r.getRawContent(), "UTF-8");
        int n = body.toLowerCase().contains("messages-waiting: yes") ? 1 : 0;
        for (String l : body.split("\r?\n"))
            if (n > 0 && l.toLowerCase().startsWith("voice-message:")) n = AppConstants.parseIntDefault(l.substring(14).split("/")[0], 1);
        if (agent != null) agent.voicemailCount = n;
        notify("MWI,-1," + (n > 0 ? "yes" : "no") + "," + n);
    }

    public void processResponse(ResponseEvent ev) {
        Response r = ev.getResponse();
        lastMessage = r;
        ClientTransaction ct = ev.getClientTransaction();
        Object owner = ct == null ? null : ct.getApplicationData();
        try {
            if (owner instanceof Account) { onRegisterResponse((Account) owner, r, ct); return; }
            CSeqHeader cs = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
            int code = r.getStatusCode();
            if (owner instanceof String && code >= 200) {   // owner: "peer,messageId"
                String[] o = ((String) owner).split(",");
                notify("CHATREPORT,-1," + o[0] + "," + (code < 300 ? "delivered" : "failed") + ",0," + code + "," + o[1]);
            }
            if (!(owner instanceof Endpoint) || !cs.getMethod().equals(Request.INVITE)) return;
            Endpoint e = (Endpoint) owner;
            if (code >= 300 && code < 400 && e.state < 2 && r.getHeader(ContactHeader.NAME) != null) {   // forwarded: call the new target
                finish(e, code + " " + r.getReasonPhrase());
                call(-1, ((ContactHeader) r.getHeader(ContactHeader.NAME)).getAddress().getURI().toString(), 0);
                return;
            }
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && e.state < 2 && account() != null && ct.getRequest().getHeader(code == Response.UNAUTHORIZED ? AuthorizationHeader.NAME : ProxyAuthorizationHeader.NAME) == null) {
                Request req = (Request) ct.getRequest().clone();
                req.removeHeader(ViaHeader.NAME);
                req.addHeader(hf.createViaHeader(localIp, localPort, "udp", null));
                req.setHeader(hf.createCSeqHeader(cs.getSeqNumber() + 1, Request.INVITE));
                authorize(req, r, account().user, account().password);
                e.invite = req;
                e.clientTx = provider.getNewClientTransaction(req);
                e.clientTx.setApplicationData(e);
                e.dialog = e.clientTx.getDialog();
                e.clientTx.sendRequest();
                return;
            }
            if (code == Response.RINGING || code == Response.SESSION_PROGRESS) {
                if (e.state < 1) { e.state = 1; notifyRinging(e); }
            } else if (code >= 200 && code < 300) {
                Dialog d = ev.getDialog() != null ? ev.getDialog() : e.dialog;
                d.sendAck(d.createAck(cs.getSeqNumber()));
                e.dialog = d;
                if (r.getRawContent() != null) e.sdp = new Endpoint.Sdp(new String(r.getRawContent(), "UTF-8"));
                if (e.payloadType < 0) e.payloadType = e.sdp.payloadType;   // the call goes on with the answered codec
                if (e.state < 2) connected(e);
            } else if (code >= 300 && e.state < 2) {
                finish(e, code + " " + r.getReasonPhrase());
                notify("ERROR," + e.line + "," + r.getReasonPhrase() + " (" + code + ")");   // after the call's end: the status the app shows for it
            }
        } catch (Throwable ex) {
            if (agent != null) agent.logException(3, "process response", ex);
        }
    }

    public void processTimeout(TimeoutEvent ev) {
        ClientTransaction ct = ev.getClientTransaction();
        Object owner = ct == null ? null : ct.getApplicationData();
        if (owner instanceof Account) {
            Account a = (Account) owner;
            if (isUnregister(ct.getRequest())) { a.unregistering = false; a.registered = false; updateAgent(); return; }
            if (overtaken(a, ct.getRequest())) return;
            a.sentAt = 0;
            a.registered = false;
            a.failCount++;
            updateAgent();
            schedule(a, Math.min(300, 30 * a.failCount));
            notify("STATUS,-1,Register Failed: no response from " + a.domain);
        } else if (owner instanceof Endpoint) {
            finish((Endpoint) owner, "No response");
        }
    }

    public void processIOException(IOExceptionEvent ev) { log(3, "WARNING,sip io error " + ev.getHost() + ":" + ev.getPort()); }
    public void processTransactionTerminated(TransactionTerminatedEvent ev) { }
    public void processDialogTerminated(DialogTerminatedEvent ev) { }
}
