// Stands in for the VoIP engine's SipStackController (missing engine core): the main-logic controller that starts,
// restarts and feeds the engine.
package app.tasks;

public class SipStackController {
    final AppConstants core;

    public SipStackController(AppConstants core) { this.core = core; }

    public void preInit() {
        core.log(5, "EVENT,main logic preinit", false);
    }

    public void start() {
        SipSession engine = core.sipEngine;
        if (engine != null && engine.startCount < 1) engine.start(false);
    }

    public void restart(boolean reregister, int reason) {
        SipSession engine = core.sipEngine;
        if (engine == null) return;
        core.reconnectReason = reason;
        engine.stop(0);
        engine.start(false);
    }

    // event 27: the contact list changed, so presence subscriptions are refreshed
    public void postEvent(int event, Object data, int line, String s1, String s2) {
        SipSession engine = core.sipEngine;
        if (event == 27 && engine != null) engine.subscribeList(core.subscribeList);
    }
}
