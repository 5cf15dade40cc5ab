package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.R;

import java.net.URLEncoder;

/**
 * Background worker of the service: every half second it does the jobs that the static flags ask
 * for (save settings or the call log, reload settings, a deferred chat message, the splash screen,
 * a log upload) until stopRequested, or until the service it belongs to clears serviceAlive. Its
 * handler takes LogWriterThread's "log file closed" messages and uploads the log.
 */
public final class WorkerThread extends Thread {
    public static volatile boolean callLogChanged, stopRequested, serviceAlive, saveSettings, refreshRequested,
            splashScreenRequested, hasPendingChat, running, started, sendLogRequested;
    public static volatile String pendingChatSender = "", pendingChatMessage = "", logText = "";
    public Handler handler;
    final PhoneService service;

    public WorkerThread(PhoneService service, boolean standalone, int reason) {
        this.service = service;
        setName("WorkerThread " + reason + (standalone ? " standalone" : ""));
    }

    @Override
    public void run() {
        started = running = true;
        stopRequested = false;
        if (service != null) serviceAlive = true;
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message m) {
                if ("ACTION_UploadLog".equals(m.getData().getString("calledfrom"))) uploadLog(m.getData().getString("logfileclosed_msg"));
            }
        };
        handler.post(new Runnable() {
            public void run() {
                if (stopRequested || (service != null && !serviceAlive)) {
                    Looper.myLooper().quit();
                    return;
                }
                try {
                    work();
                } catch (Throwable e) {
                    AppCore.getInstance().logException(2, "WorkerThread", e);
                }
                handler.postDelayed(this, 500);
            }
        });
        Looper.loop();
        running = false;
    }

    void work() {
        AppCore core = AppCore.getInstance();
        if (saveSettings) {
            saveSettings = false;
            AppCore.saveSettingsFile(core.getSettingsFileName());
        }
        if (callLogChanged) {
            callLogChanged = false;
            AppCore.writeListToFile(PhoneService.callLog, core.getCallLogFile(), true, true);
        }
        if (refreshRequested) {
            refreshRequested = false;
            core.refreshState();
        }
        if (hasPendingChat && PhoneService.instance != null) {
            hasPendingChat = false;
            // handed to the main thread: from here onChatReceived would defer it again
            final PhoneService ps = PhoneService.instance;
            final String sender = pendingChatSender, text = pendingChatMessage;
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { ps.onChatReceived(sender, text); } });
        }
        if (splashScreenRequested && PhoneService.instance != null) {
            splashScreenRequested = false;
            core.openUrl(PhoneService.instance, PhoneService.instance.getString(R.string.splash_screen_uri), "splash");
        }
        if (sendLogRequested) {
            sendLogRequested = false;
            AppCore.flushLogs();
        }
    }

    /** Posts logText and the closed log file to the log upload address (setting "loguploaduri"). */
    void uploadLog(String closeMsg) {
        AppCore core = AppCore.getInstance();
        try {
            String uri = core.getSetting("loguploaduri", false);
            if (uri.length() < 5) {
                core.log(2, "ERROR, upload log: no loguploaduri");
                return;
            }
            StringBuilder body = new StringBuilder(logText).append('\n').append(closeMsg).append('\n');
            if (AppCore.fileExists("mizudroidlog.dat"))
                body.append(new String(java.nio.file.Files.readAllBytes(AppCore.file("mizudroidlog.dat").toPath()), "UTF-8"));
            core.log(2, "EVENT, upload log answer " + AppCore.httpRequest(uri + (uri.contains("?") ? "&" : "?") + "user="
                    + URLEncoder.encode(core.getSetting("sipusername", false), "UTF-8"), body.toString()));
        } catch (Throwable e) {
            core.logException(2, "upload log", e);
        } finally {
            AppCore.fileLogEnabled = true;
        }
    }
}
