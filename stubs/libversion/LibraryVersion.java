// Stands in for the VoIP engine's media/WebRTC helper (missing engine core; the app also calls it config.SipConfig):
// builds the URL of the WebRTC "webphone" page that VideoCallFragment loads and hands the page's events to the app.
package libversion;

import app.tasks.SipSession;
import app.ui.AppCore;

public class LibraryVersion {
    final SipSession engine;
    final int mediaType;

    public LibraryVersion(SipSession engine, int mediaType) {
        this.engine = engine; this.mediaType = mediaType;
    }

    // the page comes from the "webphoneurl" setting (the web-API stand-in serves one at /webphone); the destination and autostart go in the query
    public String buildWebphoneUrl(String destination, boolean autostart) {
        String base = AppCore.getInstance().getSetting("webphoneurl", false);
        if (base == null || base.length() < 1) return "";
        try {
            return base + (base.contains("?") ? "&" : "?") + "destination=" + java.net.URLEncoder.encode(destination, "UTF-8")
                    + "&autostart=" + autostart + "&mediatype=" + mediaType;
        } catch (java.io.UnsupportedEncodingException e) {
            return base;
        }
    }

    // the page reports in the engine's own notification lines ("STATUS,...", "[HANGUP]_..."): they go to the app
    public void handleWebphoneEvent(String event) {
        if (event == null || event.length() < 1) return;
        if (engine != null && engine.agent != null) engine.agent.sendToListeners(event, 0);
        else AppCore.eventQueue.add(event);
    }
}
