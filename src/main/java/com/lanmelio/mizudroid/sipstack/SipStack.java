/*
 * Wraps a SipSession engine behind null-checked call, line, audio and configuration methods, so
 * that with no engine a caller gets false, 0, -1 or an empty string instead of an exception. start
 * creates the engine and its AppConstants agent, binds the agent to the engine, records the
 * calling thread and then starts the engine. Most other methods forward to engine or engine.agent
 * and return the fallback value when start has not run. The static instance field points at the
 * most recently constructed stack, and stop clears it only while it still points at this object.
 * Many methods catch failures and report them through logMessage.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import app.tasks.AppConstants;
import app.tasks.Endpoint;
import app.util.ErrorReporter;
import app.tasks.SipSession;

import libversion.LibraryVersion;

import app.ui.AppCore;

public final class SipStack {
    public static SipStack instance;
    public Context context = null;
    public SipSession engine = null;
    /**
     * Copy of engine.agent set by start and cleared by stop; getAgent returns it, or creates it,
     * when there is no engine.
     */
    public AppConstants agent = null;
    public LibraryVersion mediaHelper = null;
    /**
     * Only release touches this field, setting it to null.
     */
    public Object listener = null;

    public SipStack() {
        // Only this constructor clears standaloneMode; both register the static instance.
        instance = this;
        AppConstants.standaloneMode = false;
    }

    public SipStack(Context context) {
        this.context = context;
        instance = this; // the service's running stack is the one VideoCallFragment and getSipConfig find
    }

    /**
     * An existing engine and agent are reused, so repeated calls do not replace them, but threadId
     * is overwritten with the current thread each time. Any throwable, from construction or from
     * engine.start, is logged at level 1 and gives false.
     */
    public final boolean start() {
        try {
            if (engine == null)
                engine = new SipSession(context,this);
            if (engine.agent == null) {
                engine.agent = new AppConstants(context, this);
                engine.agent.attach(engine);
            }
            engine.agent.threadId = Thread.currentThread().getId();
            // The field is copied only after the engine has an agent, so it matches engine.agent
            // from here on.
            agent = engine.agent;
            engine.start(false);
            return true;
        }
        catch (Throwable ex) {
            logMessage(1, "SIPStack Start");
        }
        return false;
    }

    /**
     * fullStop selects engine.stop(2), otherwise stop(0). The engine reference itself is kept, so
     * a later start reuses it. Exceptions are swallowed without logging.
     */
    public final void stop(boolean fullStop) {
        try {
            if (engine == null)
                return;
            // Raises the shared static stopLevel to at least 1 without lowering a higher value
            // already set.
            if (SipSession.stopLevel < 1)
                SipSession.stopLevel = 1;
            engine.stop(fullStop ? 2 : 0);
            agent = null;
            // Stopping an older stack this way does not clear the static reference to a newer one.
            if (instance == this)
                instance = null;
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Forwards a fixed 3000 to waitFor and passes its result through; with no engine, or when a
     * throwable is caught and logged at level 2, the result is false.
     */
    public final boolean waitUntilReady(){
        try {
            if (engine == null)
                return false;
            return engine.waitFor(3000);
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack WaitFor");
        }
        return false;
    }

    /**
     * Goes straight to the AppCore singleton, so it works even before start.
     */
    public final boolean setCredentials(String user,String password) {
        return AppCore.getInstance().setCredentials(user,password);
    }

    /**
     * callTimestamp is zeroed before the videoMode check, so a refused call still resets it. Calls
     * are refused while the static videoMode is 0 or 2; with videoMode 1 the engine is called with
     * a fixed first argument of 1 and last argument of -1.
     */
    public final boolean makeCall(String callee, String accountId, String payload)  {
        if (engine == null)
            return false;
        if (engine.agent != null)
            engine.agent.callTimestamp = 0;

        if (AppConstants.videoMode == 0 || AppConstants.videoMode == 2)
            return false;
        return engine.makeCall(1, callee, accountId, payload, -1);
    }

    @Deprecated
    public final boolean placeLegacyCall(int preferredLine, String callee, int videoDir) {
        if (engine == null)
            return false;
        // A videoDir of 1 is refused with a logged error.
        if (videoDir == 1) {
            AppConstants.getInstance().log(2, "ERROR, use the API VideoCall!", false);
            return false;
        }
        // Other videoDir values, such as 0 or 2, reach engine.call unchanged along with the chosen
        // line.
        return engine.call(preferredLine, callee, videoDir);
    }

    public final boolean hangup(int line, String reason) {
        try {
            if (engine == null)
                return false;
            return engine.hangup(line, reason);
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack Hangup");
        }
        return false;
    }

    public final boolean sendInfo(int line, String content) {
        if (engine == null)
            return false;
        return engine.sendInfo(line, content);
    }

    /**
     * Returns false when engine, agent or lines is missing; exceptions inside the lookup are
     * logged through the agent's logException.
     */
    public final boolean isPeerSameVendor() {
        if (engine == null)
            return false;
        try {
            if (engine.agent != null && engine.lines != null) {
                // Every log call here is preceded by a logLevel check, so its message string is
                // built only when that level is enabled.
                if (engine.agent.logLevel >= 5)
                    engine.log(5, "EVENT,apicall API_PeerIsNimbo " + Integer.toString(-1));
                // A positive activeLine is looked up first, otherwise line -1. If that lookup
                // yields null, line -1 is tried again before giving up; for example, activeLine 3
                // with no such line falls back to getLine(-1), and a null there gives false.
                Endpoint endp = engine.lines.getLine(engine.activeLine > 0 ? engine.activeLine : -1, false);
                if (endp == null) {
                    if (engine.agent.logLevel >= 4)
                        engine.log(4, "WARNING,No such line " + Integer.toString(-1) + ". checking the default");
                    endp = engine.lines.getLine(-1, false);
                    if (endp == null) {
                        if (engine.agent.logLevel >= 2)
                            engine.log(2, "WARNING,No such line " + Integer.toString(-1));
                        return false;
                    }
                }

                return endp.isSameVendor();

            }
        }
        catch (Throwable ex) {
            engine.agent.logException(1,"API_PeerIsNimbo",ex);
        }

        return false;
    }

    public final boolean acceptCall(int line) {
        return engine != null && engine.acceptCall(line);
    }

    public final boolean rejectCall(int line) {
        return engine != null && engine.rejectCall(line);
    }

    public final boolean ignoreCall(int line) {
        return engine != null && engine.ignoreCall(line);
    }

    /**
     * Reports the video flag of line -1, and false when the engine or that line is absent; the
     * line is fetched twice.
     */
    public final boolean isVideoCall() {
        return engine != null && engine.lines.getLine(-1, false) != null && engine.lines.getLine(-1, false).video;
    }

    /**
     * engine.exit is called, but the engine field is kept; listener is dropped whether or not an
     * engine exists.
     */
    public final void release() {
        if (engine != null)
            engine.exit();
        listener = null;
    }

    public final boolean hold(int line) {
        if (engine == null)
            return false;
        return engine.hold(line);
    }

    public final boolean configureLine(int line, int action) {
        if (engine == null)
            return false;
        // The empty string and -2 are fixed values for the engine's remaining parameters.
        return engine.configureLine(line,action,"",-2);
    }

    public final boolean subscribe(String target) {
        if (engine == null)
            return false;
        return engine.subscribe(2, target,-2);
    }

    public final boolean sendMessage(int line, String message) {
        if (engine == null)
            return false;
        return engine.sendMessage(line, message,true,-1);
    }

    public final boolean unregister() {
        try {
            if (engine == null)
                return false;
            return engine.unregister("","",0,-1);
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack Unregister");
        }
        return false;
    }

    /**
     * Needs both engine and agent and does nothing otherwise.
     */
    public final void reset() {
        if (engine != null && engine.agent != null)
            engine.reset();
    }

    /**
     * Gives 0 when engine or lines is missing, and also when a throwable is caught and logged.
     */
    public final int getCurrentConnectedCallCount() {
        try {
            return engine == null || engine.lines == null ? 0 : engine.lines.getConnectedCallCount();
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack GetCurrentConnectedCallCount");
        }
        return 0;
    }

    public final boolean checkLine(int line) {
        if (engine == null)
            return false;
        return engine.checkLine(line, -1, 0, -2, -2);
    }

    public final boolean isLineOpen(int line) {
        if (engine == null)
            return false;
        return engine.isLineOpen(line);
    }

    /**
     * Any audioRoute of 8 or more counts as Bluetooth: 10 gives true, 4 gives false.
     */
    public final boolean isBluetoothActive() {
        return engine == null || engine.agent == null || engine.agent.audioRoute < 8 ? false : true;
    }

    /**
     * Enabling sets route 8 unless the route is already 10, which is kept. Disabling turns any
     * route of 8 or more into 4 and leaves lower routes alone. For example, route 10 with enabled
     * false becomes 4, and route 2 with enabled false stays 2.
     */
    public final void setBluetooth(boolean enabled) {
        try {
            if (engine == null || engine.agent == null)
                return;
            engine.agent.log(5,"EVENT,apicall SetBluetooth " + (enabled ? "true" : "false"), false);
            if (enabled) {
                if (engine.agent.audioRoute != 10)
                    engine.agent.audioRoute = 8;
            } else {
                if (engine.agent.audioRoute >= 8)
                    engine.agent.audioRoute = 4;
            }
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack SetBluetooth");
        }
    }

    /**
     * Always returns false without touching the engine.
     */
    public final boolean sendRTPEvent() {
        return false;
    }

    public final void checkConnection() {
        try {
            if (engine == null)
                return ;
            engine.checkConnection();
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack API_CheckConnection");
        }
    }

    /**
     * Needs an agent as well as an engine, even though the call goes to the engine.
     */
    public final boolean setSpeakerMode(boolean on) {
        try {
            if (engine == null || engine.agent == null)
                return false;
            return engine.setSpeakerMode(on);
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack SetSpeakerMode");
        }
        return false;
    }

    public final int shouldReset() {
        try {
            if (engine == null)
                return 0;
            return engine.shouldReset();
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack ShouldReset");
        }
        return 0;
    }

    /**
     * Passes the string "-1" to the engine and gives an empty string when engine or agent is
     * missing.
     */
    public final String getStatus() {
        if (engine == null || engine.agent == null)
            return "";
        return engine.getStatus("-1");
    }

    public final int isInCall() {
        try {
            return engine == null || engine.lines == null ? 0 : engine.isInCall();
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack IsInCall");
        }
        return 0;
    }

    /**
     * The idle change is forwarded with the fixed arguments 10 and true.
     */
    public final boolean setIdle(boolean on) {
        try {
            if (engine == null || engine.agent == null)
                return false;
            return engine.agent.setIdle(on,10,true);
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack SetIdle");
        }
        return false;
    }

    public final boolean isIdle() {
        try {
            return engine == null || engine.agent == null ? false : engine.agent.isIdle();
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack IsIdle");
        }
        return false;
    }

    /**
     * Unlike isIdle, this has no catch, so an exception from the agent reaches the caller.
     */
    public final boolean isActive() {
        return engine == null || engine.agent == null ? false : engine.agent.isActive();
    }

    /**
     * With enable false, any current player is stopped, released and cleared, and true is returned
     * even if nothing was playing. With enable true, an existing player is torn down the same way
     * before a new one is built from the parsed URI. engine.filePlayer is the single player
     * reference, so each call replaces it.
     */
    public final boolean playFile(String uri, boolean enable) {
        if (engine == null)
            return false;
        // progress marker reported in the error log
        int step = 1;
        try {
            if (!enable) {
                if (engine.agent.logLevel >= 5)
                    engine.log(5,"EVENT,stop file playback " + uri);
                step = 2;
                if (engine.filePlayer != null) {
                    // stop and release are caught separately, so a failing stop still lets release
                    // run, and the field is nulled either way.
                    try {
                        engine.filePlayer.stop();
                    } catch (Throwable ignored) {
                    }
                    try {
                        engine.filePlayer.release();
                    } catch (Throwable ignored) {
                    }
                    engine.filePlayer = null;
                }
                return true;
            } else {
                // An empty uri is refused before any existing player is touched, so current
                // playback continues.
                if (uri.length() < 1) {
                    if (engine.agent.logLevel >= 3)
                        engine.log(3,"WARNING,play file null file name");
                    return false;
                }
                if (engine.agent.logLevel >= 5)
                    engine.log(5,"EVENT,play file " + uri);
                step = 2;
                if (engine.filePlayer != null) {
                    try {
                        engine.filePlayer.stop();
                    } catch (Throwable ignored) {
                    }
                    try {
                        engine.filePlayer.release();
                    } catch (Throwable ignored) {
                    }
                    engine.filePlayer = null;
                }

                step = 3;
                Uri fileUri = Uri.parse(uri);
                step = 4;
                if (fileUri == null) {
                    if (engine.agent.logLevel >= 3)
                        engine.log(3,"WARNING,play file cannot create file uri for " + uri);
                    return false;
                }

                step = 5;
                // MediaPlayer.create returns null when it cannot create and prepare the player;
                // the field is then left null and false is returned.
                engine.filePlayer = MediaPlayer.create(engine.getContext(), fileUri);
                if (engine.filePlayer == null)
                    return false;
                step = 6;
                engine.filePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                step = 7;
                engine.filePlayer.setLooping(false);
                step = 8;
                engine.filePlayer.start();
                return true;
            }
        }
        catch (Throwable ex) {
            // step records how far the method got. For example, 5 means MediaPlayer.create threw,
            // and 8 means start threw.
            ErrorReporter.report(step, new StringBuilder("API_PlayFile ("), ")", engine.agent, 3, ex);
        }

        return false;
    }

    /////////////////////////////////////////////////
    ///////// Engine Management Methods  ////////////
    /////////////////////////////////////////////////

    public final AppConstants getAgent(){
        // There are four cases. An engine with an agent returns that agent. An engine without one
        // gets a new agent attached to it, stored only in engine.agent and not in the agent field.
        // With no engine, the cached agent field is returned, or a new one is created and attached
        // to the null engine.
        if (engine != null && engine.agent != null){
            return engine.agent;
        }
        else if (engine != null && engine.agent == null) {
            engine.agent = new AppConstants(context, this);
            engine.agent.threadId = Thread.currentThread().getId();
            engine.agent.attach(engine);
            return engine.agent;
        }
        else if (agent != null) {
            return agent;
        }
        else {
            agent = new AppConstants(context,this);
            agent.threadId = Thread.currentThread().getId();
            agent.attach(engine);
        }
        return agent;
    }

    public final LibraryVersion getMediaHelper(){
        // The helper is built once with the engine at that moment and the value 6; later calls
        // return the same object even if engine has since changed.
        if (mediaHelper != null)
            return mediaHelper;
        mediaHelper = new LibraryVersion(engine,6);
        return mediaHelper;
    }

    public final String getParam(String param) {
        if (engine == null || engine.agent == null)
            return "";
        return engine.getParam(param);
    }

    public final boolean setAccountOption(int option, String options){
        if (engine == null || engine.agent == null)
            return false;
        return engine.setAccountOption(option, options);
    }

    /**
     * Requires engine and agent even though the value is read from AppCore settings, with false as
     * the second argument.
     */
    public final String getConfig(String key) {
        if (engine == null || engine.agent == null)
            return "";
        return AppCore.getInstance().getSetting(key,false);
    }

    public final boolean setPushNotifications(int type, String options){
        try {
            if (engine == null)
                return false;
            return engine.setPushNotifications(type, options);
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack API_SetPushNotifications");
        }
        return false;
    }

    /**
     * -1 means there is no engine or agent, or a throwable was caught. The trace line is assembled
     * only at log level 5 or above.
     */
    public final int getPushNotificationsEx(){
        try {
            if (engine != null && engine.agent != null){
                int pushState = engine.agent.getPushNotifications(false);
                if (engine.agent.logLevel >= 5)
                    engine.agent.trace("apireq1 " + AppConstants.stateText(false) + " " + AppConstants.codeText(pushState));
                return pushState;
            }
        }
        catch (Throwable ex) {
            logMessage(2, "SIPStack API_GetPushNotificationsEx");
        }
        return -1;
    }

    /**
     * Normally the message goes to both AppCore's log and the Android log; if AppCore logging
     * throws, it still reaches the Android log once.
     */
    public final void logMessage(int loglevel, String msg) {
        try {
            AppCore.getInstance().log(loglevel,msg);
            Log.v("AJVoIP",msg);
        }
        catch (Throwable ex) {
            Log.v("AJVoIP",msg);
        }
    }

    /**
     * Takes the message before the level, the reverse of logMessage, and writes only to AppCore.
     */
    public final void logEvent(String message, int level) {
        AppCore.getInstance().log(level, message);
    }

    /**
     * Synchronizes on the shared list so concurrent writers do not collide. Once the list holds
     * more than 390000 entries it is emptied before the new entry is added; for example, with
     * 390001 entries the next call leaves exactly 1.
     */
    public final void addLogEntry(String entry) {
        synchronized (AppCore.logEntries) {
            if (AppCore.logEntries.size() > 390000)
                AppCore.logEntries.clear();
            AppCore.logEntries.add(entry);
        }
    }
}
